/*
 * Binds to the VPN service through the base class and to InjectorService when created, and
 * releases both bindings when destroyed, before the base teardown runs.
 */
package telvoria.javacodez.vpn.activities;

import telvoria.javacodez.vpn.service.InjectorService;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends BaseVpnActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindVpnService();
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        bindService(new Intent(this, InjectorService.class), injectorConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindFromVpn();
        unbindService(injectorConnection);
        super.onDestroy();
    }
}
