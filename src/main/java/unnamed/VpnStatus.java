/*
 * States that OpenVPNService records in lastStatus and sends to receivers.
 */
package unnamed;

public enum VpnStatus {
    CONNECTED, CANCELLED, DISCONNECTED
}
