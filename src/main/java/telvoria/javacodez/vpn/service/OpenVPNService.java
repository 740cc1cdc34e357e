/*
 * Tracks connection state for its clients. A bind with one specific action returns a LocalBinder
 * exposing this instance. A start command with another action picks a profile from the stored
 * .ovpn files and marks the service connected, and stop marks it off and ends the service. Every
 * change goes through tell to each registered EventReceiver.
 */
package telvoria.javacodez.vpn.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.StringDecoder;
import unnamed.VpnStatus;

/**
 * Keeps the VPN's state, profiles and receivers. The tunnel itself (the native OpenVPN core and the
 * phone's VPN interface) is not rebuilt.
 */
public class OpenVPNService extends VpnService {
    public static int classLoadMarker;
    /**
     * Notified in insertion order; adding one receiver twice makes it hear each event twice.
     */
    public final ArrayList<EventReceiver> eventReceivers = new ArrayList<>();
    /**
     * Null until a start finds a profile, then kept for later starts.
     */
    public Profile currentProfile;
    public VpnStatus lastStatus;
    public boolean active;

    public interface EventReceiver {
        void onVpnStopped();
        void onLogEvent(LogEntry entry);
        void onStateChanged(ConnectionEvent event);
        PendingIntent getNotificationIntent(int type);
    }

    public static class Profile {
        public final String name;

        public Profile(String name) {
            this.name = name;
        }
    }

    public static class ProfileList extends ArrayList<Profile> {
    }

    public static class LogEntry {
        public final String text;

        public LogEntry(String text) {
            this.text = text;
        }
    }

    public static class ConnectionEvent {
        public final VpnStatus status;
        public final String text;

        public ConnectionEvent(VpnStatus status, String text) {
            this.status = status;
            this.text = text;
        }
    }

    public class LocalBinder extends Binder {
        public final OpenVPNService service = OpenVPNService.this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only the matching action yields the local binder; other binds get VpnService's default.
        if (StringDecoder.decode(3293519627783751967L).equals(intent.getAction())) {
            return new LocalBinder();
        }
        return super.onBind(intent);
    }

    public void addEventReceiver(EventReceiver receiver) {
        eventReceivers.add(receiver);
    }

    public ProfileList getProfiles() {
        ProfileList profiles = new ProfileList();
        String[] names = getFilesDir().list();
        // Example: b.ovpn, a.ovpn and notes.txt sort to a.ovpn, b.ovpn, notes.txt and yield
        // profiles a and b; 5 is the length of .ovpn.
        Arrays.sort(names);
        for (String name : names) {
            if (name.endsWith(".ovpn")) {
                profiles.add(new Profile(name.substring(0, name.length() - 5)));
            }
        }
        return profiles;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (StringDecoder.decode(3293517089458080031L).equals(intent.getAction())) {
            ProfileList profiles = getProfiles();
            // The first profile by name is chosen only when none is set yet.
            if (currentProfile == null && !profiles.isEmpty()) {
                currentProfile = profiles.get(0);
            }
            if (currentProfile == null) {
                tell("No profile to start", null);
            } else {
                active = true;
                lastStatus = VpnStatus.CONNECTED;
                // The reconnect extra only changes the message wording.
                boolean reconnect = intent.getBooleanExtra(StringDecoder.decode(3293516956314093855L), false);
                tell((reconnect ? "Reconnected to " : "Connected to ") + currentProfile.name, lastStatus);
            }
        }
        // The system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    public void stop(int flags, String reason, String detail, Throwable error, EventReceiver requester) {
        active = false;
        // A flags value of exactly 16 records CANCELLED; any other value records DISCONNECTED.
        lastStatus = flags == 16 ? VpnStatus.CANCELLED : VpnStatus.DISCONNECTED;
        tell(reason, lastStatus);
        // The requester hears onVpnStopped only after all receivers got the stop events.
        if (requester != null) {
            requester.onVpnStopped();
        }
        stopSelf();
    }

    private void tell(String text, VpnStatus status) {
        // For each receiver the log entry comes before the state change, so every receiver sees
        // both in that order.
        for (EventReceiver receiver : eventReceivers) {
            receiver.onLogEvent(new LogEntry(text));
            if (status != null) {
                receiver.onStateChanged(new ConnectionEvent(status, text));
            }
        }
    }
}
