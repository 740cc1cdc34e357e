/*
 * Bound-only service whose binder hands clients the service instance itself, so they can set
 * listener on it directly.
 */
package telvoria.javacodez.vpn.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class InjectorService extends Service {
    public Listener listener;

    public interface Listener {
    }

    public class LocalBinder extends Binder {
        public final InjectorService service = InjectorService.this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a fresh binder, all pointing at this one service.
        return new LocalBinder();
    }
}
