/*
 * Base activity that binds to the OpenVPN service, receives its events and exposes helpers for
 * starting, stopping and inspecting the VPN. The flow runs from bindVpnService to vpnConnection,
 * which stores the service, registers this activity as an event receiver and calls the onVpnBound
 * hook; unbindFromVpn undoes these steps. The status getters return null or false until the binder
 * arrives. Configuration JSON comes from a zip in the app's files directory, or from the bundled
 * default when that file is absent.
 */
package telvoria.javacodez.vpn.activities;

import telvoria.javacodez.vpn.service.InjectorService;
import telvoria.javacodez.vpn.service.OpenVPNService;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dev.warpvip.net.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.openvpn.openvpn.ClientAPI_OpenVPNClient;

import org.json.JSONArray;
import org.json.JSONObject;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.util.Zip4jUtil;

import unnamed.BaseActivity;
import unnamed.DefaultConfig;
import unnamed.StreamUtils;
import unnamed.StringDecoder;
import unnamed.VpnStatus;

/**
 * The listener and receiver callbacks are empty, so subclasses override only the events they need.
 */
public abstract class BaseVpnActivity extends BaseActivity implements
        InjectorService.Listener,
        OpenVPNService.EventReceiver {
    /**
     * Passed to stop when not connecting; the connecting case passes 16 instead.
     */
    public static final int DEFAULT_FLAG = 0;
    public InjectorService injectorService;
    /**
     * Stays null until the binder arrives and is reset on disconnect or unbind, so every getter
     * below checks it first.
     */
    public OpenVPNService vpnService = null;
    /**
     * Records whether bindService was called, so unbindFromVpn calls unbindService only for a
     * connection that was bound; Android throws IllegalArgumentException for an unbound one.
     */
    public boolean vpnBound;
    public ServiceConnection vpnConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast to LocalBinder only works when the service runs in the same process.
            BaseVpnActivity.this.vpnService = ((OpenVPNService.LocalBinder) binder).service;
            Log.d(StringDecoder.decode(3293520654280935711L), StringDecoder.decode(3293520576971524383L) + vpnService.toString());

            // The receiver is registered before the hook runs, so code in onVpnBound already gets
            // service events.
            vpnService.addEventReceiver(BaseVpnActivity.this);
            onVpnBound();
        }

        public void onServiceDisconnected(ComponentName arg) {
            Log.d(StringDecoder.decode(3293520448122505503L), StringDecoder.decode(3293520370813094175L));
            // Only the reference is dropped; vpnBound stays true, so a later unbindFromVpn still
            // calls unbindService.
            vpnService = null;
        }
    };

    public ServiceConnection injectorConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            injectorService = ((InjectorService.LocalBinder) binder).service;
            // The service holds a single listener field, so the activity that connected last
            // receives the injector events.
            injectorService.listener = BaseVpnActivity.this;
        }

        public void onServiceDisconnected(ComponentName arg) {
            injectorService = null;
        }
    };

    static {
        StringDecoder.decode(3293511987036932383L);
    }

    /**
     * The native value is in seconds; zero or negative means no expiry and gives null.
     */
    public static String getExpireDate() {
        // reading a static field makes sure OpenVPNService is initialized before the native call
        int classLoadMarker = OpenVPNService.classLoadMarker;
        int appExpire = ClientAPI_OpenVPNClient.app_expire();
        // Multiplying by the long 1000L avoids int overflow: 1700000000 * 1000 would wrap as an
        // int but gives the correct milliseconds as a long.
        final Date expireTime = appExpire > 0 ? new Date(appExpire * 1000L) : null;
        return expireTime != null ? DateFormat.getDateTimeInstance().format(expireTime) : null;
    }

    public void bindVpnService() {
        // The flag is set even if the bind later fails, so unbinding is still attempted.
        vpnBound = true;
        bindService(new Intent(this, OpenVPNService.class).setAction(StringDecoder.decode(3293519627783751967L)), vpnConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }

    public void onVpnBound() {
    }

    public void unbindFromVpn() {
        Log.d(StringDecoder.decode(3293519520409569567L), StringDecoder.decode(3293519443100158239L));
        if (this.vpnService != null) {
            // The activity leaves the receiver list before unbinding, so the service stops calling
            // back into it.
            this.vpnService.eventReceivers.remove(this);
            Log.d(StringDecoder.decode(3293487467068639519L), String.format(StringDecoder.decode(3293487402644130079L), vpnService.eventReceivers.size()));
        }
        if (vpnBound) unbindService(this.vpnConnection);
        vpnBound = false;
        this.vpnService = null;
    }

    public void stopVpn(boolean connecting) {
        if (this.vpnService != null) {
            // Nothing happens while unbound.
            this.vpnService.stop(connecting ? 16 : DEFAULT_FLAG, StringDecoder.decode(3293486689679558943L), null, null, this);
        }
    }

    @Override
    public void onVpnStopped() {
    }

    /**
     * Returns null on any failure, such as an unreadable zip, a missing entry or invalid JSON;
     * callers must check for it.
     */
    public JSONObject loadConfigJson() {
        JSONObject config;
        File configFile = new File(this.getFilesDir(), StringDecoder.decode(3293519829647214879L));
        try {
            if (configFile.exists()) {

                ZipFile file = new ZipFile(configFile);
                String entryName = StringDecoder.decode(3293519778107607327L);
                // A failed check throws into the catch below, so the method returns null.
                if (!Zip4jUtil.isStringNotNullAndNotEmpty(entryName)) {
                    throw new ZipException("input file name is emtpy or null, cannot get FileHeader");
                }
                // try-with-resources closes the entry stream even when JSON parsing throws.
                try (InputStream stream = file.getInputStream(file.getFileHeader(entryName))) {
                    config = new JSONObject(StreamUtils.normalize(readStream(stream)));
                }

            } else {

                config = new JSONObject(StreamUtils.normalize(DefaultConfig.CONFIG_JSON));

            }
            return config;
        } catch (Exception ignored) {
        }

        return null;
    }

    public JSONArray loadConfigArray() {
        try {
            // A null config causes a NullPointerException here, which is caught, so the result is
            // null as well.
            return loadConfigJson().getJSONArray(StringDecoder.decode(3293519752337803551L));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Prefers the service's current profile, then the first listed profile; returns null when
     * unbound or when no profiles exist.
     */
    public OpenVPNService.Profile getCurrentProfile() {
        if (vpnService != null) {
            if (this.vpnService.currentProfile != null) {
                return this.vpnService.currentProfile;
            }
            ArrayList<OpenVPNService.Profile> profiles = vpnService.getProfiles();
            if (profiles.size() >= 1) {
                return profiles.get(0);
            }
        }
        return null;
    }

    public OpenVPNService.ProfileList getVpnInfo() {
        return vpnService != null ? vpnService.getProfiles() : null;
    }

    public VpnStatus getVpnStatus() {
        return vpnService != null ? vpnService.lastStatus : null;
    }

    public boolean isVpnRunning() {
        return vpnService != null && vpnService.active;
    }

    @Override
    public void onLogEvent(OpenVPNService.LogEntry logMessage) {
    }

    @Override
    public void onStateChanged(OpenVPNService.ConnectionEvent state) {
    }

    @Override
    public PendingIntent getNotificationIntent(int type) {
        return null;
    }

    /**
     * The OK button runs onOk if it is given; the message is set only when err is non-null.
     */
    public void showAlertDialog(String err, String title, final Runnable onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (onOk != null) onOk.run();
            }
        });
        if (err != null) builder.setMessage(err);
        builder.show();
    }

    /**
     * The chosen path comes back through onActivityResult under requestCode; the title is resolved
     * from a string resource.
     */
    public void openFileDialog(int requestCode, int titleId) {
        Intent intent = new Intent(this, FileDialog.class);
        intent.putExtra(StringDecoder.decode(3293514594082081055L), Environment.getExternalStorageDirectory().getAbsolutePath());
        intent.putExtra(StringDecoder.decode(3293514546837440799L), false);
        intent.putExtra(StringDecoder.decode(3293514482412931359L), 1);
        intent.putExtra(StringDecoder.decode(3293514417988421919L), false);
        intent.putExtra(StringDecoder.decode(3293514314909206815L), getResources().getString(titleId));
        startActivityForResult(intent, requestCode);
    }


    /**
     * Starts the service with an intent rather than through the binding, so it works before
     * vpnService is set; the boolean extra tells the service whether this is a reconnect.
     */
    public void startVpn(boolean fromReconnect) {
        Log.d(StringDecoder.decode(3293516848939911455L), StringDecoder.decode(3293516771630500127L));
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(StringDecoder.decode(3293517089458080031L));
        intent.putExtra(StringDecoder.decode(3293516956314093855L), fromReconnect);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Reads in chunks of 1024 characters with the platform default charset until read returns -1.
     * Errors are swallowed, so a failing stream yields the text read so far, possibly empty. The
     * stream is not closed here; the caller owns it.
     */
    public String readStream(InputStream is) {
        StringBuilder sb = new StringBuilder();
        Reader r;
        int i;
        try {
            r = new BufferedReader(new InputStreamReader(is));
            char[] buf = new char[1024];
            while ((i = r.read(buf, 0, 1024)) > 0) {
                sb.append(buf, 0, i);
            }
        } catch (Exception ignored) {
        }
        return sb.toString();
    }

    public String getStringResource(int id) {
        return this.getResources().getString(id);
    }

    /**
     * Always uses the long duration.
     */
    public void showToast(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
