/*
 * Checks the environment gate for peer video transfers. In the foreground on plain Wi-Fi it allows
 * them. It refuses a cellular network, Wi-Fi that also carries a VPN transport, a discharging
 * battery at 19 %, power-save mode, and a paused interface with no transfers. Each check builds a
 * fresh policy, reads allowed once and closes it. The public network helper is also used by the
 * peers test.
 */
package org.telegram.messenger.nearby;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.telegram.messenger.ApplicationLoader;

/** The environment gate of peer video transfers. */
@RunWith(RobolectricTestRunner.class)
public class TgRuVideoPolicyTest {
    @After
    public void background() {
        // Leaves the shared paused flag set after each test.
        ApplicationLoader.mainInterfacePaused = true;
    }

    @Test
    public void refusesMeteredVpnLowBatteryPowerSaveAndIdleBackground() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationLoader.mainInterfacePaused = false;
        network(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);
        assertTrue(allowed());

        network(ConnectivityManager.TYPE_MOBILE, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertFalse("metered", allowed());
        // The active network is still of Wi-Fi type, but adding the VPN transport alone turns the
        // answer to no.
        network(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_VPN);
        assertFalse("vpn", allowed());
        network(ConnectivityManager.TYPE_WIFI, NetworkCapabilities.TRANSPORT_WIFI);

        // With scale 100 the level is a percentage. The same 19 % passes once the status is
        // charging, so this refusal depends on discharging. The broadcast is sticky, so a policy
        // created afterwards still sees the last value.
        context.sendStickyBroadcast(battery(19, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertFalse("battery 19 %", allowed());
        context.sendStickyBroadcast(battery(19, BatteryManager.BATTERY_STATUS_CHARGING));
        assertTrue("charging", allowed());

        // The battery is left charging here, so only power-save mode changes between the two
        // checks.
        shadowOf(context.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        assertFalse("power save", allowed());
        shadowOf(context.getSystemService(PowerManager.class)).setIsPowerSaveMode(false);

        ApplicationLoader.mainInterfacePaused = true;
        // Every other condition is back to allowed at this point, so the refusal comes from the
        // paused interface alone.
        assertFalse("background without transfers", allowed());
    }

    private static boolean allowed() {
        // A new policy per check with the main-looper handler and a no-op callback. It is closed
        // before returning, so no policy outlives its single read.
        TgRuVideoPolicy policy = new TgRuVideoPolicy(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), () -> {});
        boolean allowed = policy.allowed();
        policy.close();
        return allowed;
    }

    /** Makes the active network one of the given type carrying the given transports. */
    public static void network(int type, int... transports) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Sets both the NetworkInfo type and the capabilities of the active network, so both kinds
        // of query see the same network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Each transport is added in turn, so Wi-Fi plus VPN gives one network carrying both.
        for (int transport : transports) shadowOf(capabilities).addTransportType(transport);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    private static Intent battery(int level, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
    }
}
