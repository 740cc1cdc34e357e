package net.openvpn.openvpn;

/** Stand-in for the OpenVPN core's JNI class, a native library that no registry serves. */
public class ClientAPI_OpenVPNClient {
    /** The expiry time the core was built with, in seconds, 0 for none; only a test sets it. */
    public static int expireTime;

    public static int app_expire() {
        return expireTime;
    }
}
