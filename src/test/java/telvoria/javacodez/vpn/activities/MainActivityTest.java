/*
 * Robolectric tests for MainActivity's service bindings, VPN start and stop, config loading,
 * dialogs, toasts, the file picker and the expiry date. Setup builds real OpenVPNService and
 * InjectorService instances and registers their binders with the shadow application, so the
 * activity's binds reach them. A Recorder subclass logs each callback as a string, so tests can
 * assert the exact order of events. Start intents are taken from the shadow and delivered by hand.
 */
package telvoria.javacodez.vpn.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dev.warpvip.net.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.openvpn.openvpn.ClientAPI_OpenVPNClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import telvoria.javacodez.vpn.service.InjectorService;
import telvoria.javacodez.vpn.service.OpenVPNService;
import unnamed.StringDecoder;
import unnamed.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Records callbacks as strings: bound, stopped, the log text, or the status followed by the
     * text.
     */
    public static class Recorder extends MainActivity {
        final List<String> events = new ArrayList<>();

        @Override
        public void onVpnBound() { events.add("bound"); }

        @Override
        public void onVpnStopped() { events.add("stopped"); }

        @Override
        public void onLogEvent(OpenVPNService.LogEntry entry) { events.add(entry.text); }

        @Override
        public void onStateChanged(OpenVPNService.ConnectionEvent event) { events.add(event.status + " " + event.text); }
    }

    private Application app;
    private OpenVPNService vpn;
    private InjectorService injector;
    private Recorder activity;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        vpn = Robolectric.buildService(OpenVPNService.class).create().get();
        injector = Robolectric.buildService(InjectorService.class).create().get();
        // This action is the one OpenVPNService.onBind answers with its LocalBinder.
        Intent bindVpn = new Intent(app, OpenVPNService.class).setAction(StringDecoder.decode(3293519627783751967L));
        Intent bindInjector = new Intent(app, InjectorService.class);
        // Registering the binders before the activity is built lets bindService in onCreate
        // connect to these instances.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindVpn, bindVpn.getComponent(), vpn.onBind(bindVpn));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindInjector, bindInjector.getComponent(), injector.onBind(bindInjector));
        activity = Robolectric.buildActivity(Recorder.class).setup().get();
        // Drops any service starts recorded during setup, so start() reads only the intent that
        // startVpn sends.
        shadowOf(app).clearStartedServices();
    }

    private void start(boolean fromReconnect) {
        activity.startVpn(fromReconnect);
        // Robolectric only records started services, so the captured start intent is handed to
        // onStartCommand directly.
        vpn.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    @Test
    public void launchBindsBothServices() {
        assertSame(vpn, activity.vpnService);
        // The activity must be the only receiver, registered once.
        assertEquals(List.of(activity), vpn.eventReceivers);
        assertEquals(List.of("bound"), activity.events);
        assertSame(activity, injector.listener);
    }

    @Test
    public void unbindTwiceUnbindsOnce() {
        activity.unbindFromVpn();
        // The second call must have no effect: only one connection is unbound.
        activity.unbindFromVpn();
        assertNull(activity.vpnService);
        assertTrue(vpn.eventReceivers.isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void unbindAfterServiceWentAway() {
        // Simulates the system dropping the service; unbinding must still release the connection
        // exactly once.
        activity.vpnConnection.onServiceDisconnected(null);
        activity.unbindFromVpn();
        assertEquals(List.of(activity.vpnConnection), shadowOf(app).getUnboundServiceConnections());
    }

    @Test
    public void startUsesFirstProfileByName() throws Exception {
        // notes.txt lacks the .ovpn suffix and is ignored; sorting makes a the first profile,
        // though b.ovpn was created first.
        for (String name : new String[] {"b.ovpn", "a.ovpn", "notes.txt"}) {
            new File(app.getFilesDir(), name).createNewFile();
        }
        start(false);
        // A second start keeps profile a and only switches the wording to Reconnected.
        start(true);
        assertTrue(activity.isVpnRunning());
        assertEquals(VpnStatus.CONNECTED, activity.getVpnStatus());
        assertEquals("a", activity.getCurrentProfile().name);
        assertEquals(2, activity.getVpnInfo().size());
        // Each tell yields the log text first, then the status plus the text.
        assertEquals(List.of("bound", "Connected to a", "CONNECTED Connected to a",
                "Reconnected to a", "CONNECTED Reconnected to a"), activity.events);
    }

    @Test
    public void startWithNoProfileStaysOff() {
        // With no .ovpn file stored, only a log line is sent and no state change follows.
        start(false);
        assertFalse(activity.isVpnRunning());
        assertNull(activity.getCurrentProfile());
        assertEquals(List.of("bound", "No profile to start"), activity.events);
    }

    @Test
    public void stopDisconnectsOrCancels() throws Exception {
        new File(app.getFilesDir(), "a.ovpn").createNewFile();
        start(false);
        activity.events.clear();
        // stop notifies every receiver before calling the requester, so the reason and
        // DISCONNECTED entries come before stopped.
        activity.stopVpn(false);
        assertFalse(activity.isVpnRunning());
        String reason = StringDecoder.decode(3293486689679558943L);
        assertEquals(List.of(reason, "DISCONNECTED " + reason, "stopped"), activity.events);
        activity.stopVpn(true);
        // stopVpn(true) is expected to end with CANCELLED.
        assertEquals(VpnStatus.CANCELLED, activity.getVpnStatus());
    }

    @Test
    public void configComesFromStoredArchiveElseDefault() throws Exception {
        // With no stored archive the array is empty.
        assertEquals(0, activity.loadConfigArray().length());
        File file = new File(app.getFilesDir(), StringDecoder.decode(3293519829647214879L));
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(StringDecoder.decode(3293519778107607327L)));
            // The entry starts with a byte-order mark and a space and ends with a newline, which
            // loading must tolerate.
            zip.write(("\uFEFF {\"" + StringDecoder.decode(3293519752337803551L) + "\": [\"server\"]}\n").getBytes("UTF-8"));
        }
        // Counting this process's open file descriptors before and after loading checks that the
        // archive streams get closed.
        int fds = new File("/proc/self/fd").list().length;
        assertEquals("server", activity.loadConfigArray().getString(0));
        assertEquals(fds, new File("/proc/self/fd").list().length);
        // Overwriting the file with plain text makes the archive unreadable; both loaders must
        // then return null rather than the default.
        Files.write(file.toPath(), "not an archive".getBytes());
        assertNull(activity.loadConfigJson());
        assertNull(activity.loadConfigArray());
    }

    /**
     * Shows a dialog, checks its title and OK button, taps OK and idles the main looper so the
     * dismissal and callback run before the test asserts that it closed.
     */
    private AlertDialog showDialog(String err, Runnable onOk) {
        activity.showAlertDialog(err, "Title", onOk);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Title", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return dialog;
    }

    @Test
    public void alertDialogShowsMessageAndRunsOk() {
        boolean[] ran = {false};
        AlertDialog dialog = showDialog("Message", () -> ran[0] = true);
        assertEquals("Message", ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertTrue(ran[0]);
        // A null message hides the message view, and a null onOk must not break the tap.
        assertEquals(View.GONE, showDialog(null, null).findViewById(android.R.id.message).getVisibility());
    }

    @Test
    public void toastShowsText() {
        activity.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileDialogPicksAFile() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Tree: a.ovpn and folder b at the root, with c and c.ovpn inside b.
        new File(root, "b/c").mkdirs();
        new File(root, "a.ovpn").createNewFile();
        new File(root, "b/c.ovpn").createNewFile();
        // The title resource ends up as the picker's title, as checked below.
        activity.openFileDialog(3, R.string.ok);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
        assertEquals("OK", dialog.getTitle());
        ListView list = dialog.getListView();
        assertEquals("a.ovpn", list.getItemAtPosition(0));
        // The list is sorted a.ovpn, b, so position 1 opens folder b, which lists c and c.ovpn.
        list.performItemClick(null, 1, 0);
        assertEquals(2, list.getCount());
        // Position 1 is now c.ovpn, a file, so the picker returns its path.
        list.performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(new File(root, "b/c.ovpn").getPath(), shadowOf(dialog).getResultIntent().getStringExtra(FileDialog.RESULT_PATH));
    }

    @Test
    public void expireDateFormatsSecondsOrNull() {
        // An expireTime of 0 yields null.
        assertNull(MainActivity.getExpireDate());
        // expireTime is in seconds, so 2000000000 becomes 2000000000000 milliseconds for the Date.
        ClientAPI_OpenVPNClient.expireTime = 2000000000;
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(2000000000000L)), MainActivity.getExpireDate());
        // Reset because the field is static and would otherwise leak into other tests.
        ClientAPI_OpenVPNClient.expireTime = 0;
    }
}
