/*
 * Computes a single allowed flag from device conditions (paused UI without transfers, proxy, an
 * active call service, audio mode, power saving, metered, VPN or non-Wi-Fi/Ethernet network, heat,
 * low battery) and reports each change of it. The constructor registers network, broadcast,
 * audio-mode and thermal listeners, and each of them only calls wake, which folds bursts of events
 * into one refresh posted on the worker handler. refresh recomputes the value through read and
 * runs the changed callback only when the value flips. close undoes whatever registrations
 * succeeded and pins the answer to false; after that, wake and refresh do nothing.
 */
package org.telegram.messenger.nearby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.annotation.RequiresApi;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.voip.VoIPService;

final class TgRuVideoPolicy implements AutoCloseable {
    private final AudioManager audio;
    private final BroadcastReceiver receiver;
    private final Runnable refresh;
    private final Runnable changed;
    private final Context context;
    private final ConnectivityManager connectivity;
    private final ConnectivityManager.NetworkCallback network;
    private final Handler worker;
    private final PowerManager power;
    /**
     * Volatile so that a write made by refresh on the worker thread is visible to callers of
     * allowed() on other threads; it holds the last result of read.
     */
    private volatile boolean allowed;
    /**
     * These flags record which registrations succeeded, so close undoes only those and never
     * unregisters something that was never registered.
     */
    private boolean receiverRegistered;
    private boolean networkRegistered;
    private boolean closed;
    /**
     * Handles returned by the Api29 and Api31 observers; each stays null when its API level or
     * system service is missing, and close skips null ones.
     */
    private AutoCloseable thermal;
    private AutoCloseable modes;

    TgRuVideoPolicy(Context context, Handler worker, Runnable changed) {
        // Skips changed when the recomputed value equals the stored one, so repeated wakes with no
        // real change, such as frequent battery broadcasts, trigger no callback.
        this.refresh = () -> {
            if (closed) return;
            boolean value = read();
            if (value == allowed) return;
            allowed = value;
            changed.run();
        };
        // Every callback only calls wake, so the recheck runs on the worker handler rather than on
        // the thread that delivers the network event.
        this.network = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) { wake(); }
            @Override
            public void onLost(Network network) { wake(); }
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { wake(); }
        };
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { wake(); }
        };
        this.context = context;
        this.worker = worker;
        this.changed = changed;
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Any RuntimeException during registration closes the object at once, so a half-registered
        // policy is torn down and allowed() then returns false.
        try {
            if (connectivity != null) {
                // From API 24 the default-network callback follows whichever network is active;
                // older releases instead watch every network that has internet capability.
                if (Build.VERSION.SDK_INT >= 24) connectivity.registerDefaultNetworkCallback(network);
                else {
                    NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
                    connectivity.registerNetworkCallback(request, network);
                }
                networkRegistered = true;
            }
            // Battery, power-save and phone-state broadcasts all feed wake; phone-state changes
            // matter because a call switches the audio mode away from normal, which read rejects.
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
            receiverRegistered = true;
            // Audio-mode changes only get a listener from API 31; below that, checkLegacyAudio
            // lets callers force a refresh instead.
            if (Build.VERSION.SDK_INT >= 31 && audio != null) modes = Api31.observe(audio, worker, this::wake);
            if (Build.VERSION.SDK_INT >= 29 && power != null) thermal = Api29.observe(power, worker, this::wake);
            // The initial value is set without calling changed, so the first notification reports
            // a later transition.
            allowed = read();
        } catch (RuntimeException exception) { close(); }
    }

    /**
     * Also checks closed, so the answer is false from the moment close begins, even before allowed
     * is cleared.
     */
    boolean allowed() { return !closed && allowed; }

    /**
     * Removing before posting keeps at most one pending refresh in the queue, so three broadcasts
     * in quick succession lead to a single read.
     */
    void wake() {
        if (closed) return;
        worker.removeCallbacks(refresh);
        worker.post(refresh);
    }

    /**
     * Runs refresh directly on the calling thread, unlike wake; from API 31 it does nothing
     * because the audio-mode listener already covers mode changes.
     */
    void checkLegacyAudio() {
        if (Build.VERSION.SDK_INT < 31) refresh.run();
    }

    /**
     * Returns true only when every gate below passes; any RuntimeException from a system service
     * counts as not allowed.
     */
    private boolean read() {
        try {
            // While the main interface is paused, the value can only be true if
            // TgRuVideoPeers.hasTransfers() reports true.
            if (ApplicationLoader.mainInterfacePaused && !TgRuVideoPeers.hasTransfers()) return false;
            if (SharedConfig.isProxyEnabled() || VoIPService.getSharedInstance() != null) return false;
            if (audio != null && audio.getMode() != AudioManager.MODE_NORMAL) return false;
            // A missing ConnectivityManager or PowerManager blocks, as do power-save mode and a
            // metered active network.
            if (connectivity == null || power == null || power.isPowerSaveMode() || connectivity.isActiveNetworkMetered()) return false;
            // Only Wi-Fi or Ethernet without a VPN
            if (Build.VERSION.SDK_INT >= 23) {
                // From API 23 only the active network's capabilities are checked, and a null
                // result blocks.
                NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
                if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false;
                if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return false;
            } else {
                NetworkInfo active = connectivity.getActiveNetworkInfo();
                if (active == null || !active.isConnected() || active.getType() != ConnectivityManager.TYPE_WIFI && active.getType() != ConnectivityManager.TYPE_ETHERNET) return false;
                // Before API 23 the active network's capabilities cannot be looked up this way, so
                // a VPN on any known network blocks.
                for (Network candidate : connectivity.getAllNetworks()) {
                    NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(candidate);
                    if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false;
                }
            }
            // Thermal status MODERATE or hotter blocks on API 29 and later.
            if (Build.VERSION.SDK_INT >= 29 && Api29.hot(power)) return false;
            // Charging, or at least 20% battery left
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Battery data comes from the sticky ACTION_BATTERY_CHANGED intent; if it is null the
            // battery rule is skipped and the result is true.
            if (battery != null) {
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Compares in long arithmetic: level 19 of scale 100 gives 1900 < 2000 and blocks,
                // while level 20 gives 2000 and passes; an unknown level or a non-positive scale
                // blocks unless the status is charging or full.
                if (!charging && (level < 0 || scale <= 0 || level * 100L < scale * 20L)) return false;
            }
            return true;
        } catch (RuntimeException ignored) { return false; }
    }

    @Override
    public void close() {
        // A second call returns immediately, so closing twice is harmless.
        if (closed) return;
        closed = true;
        allowed = false;
        // Drops any pending refresh; a refresh already running stops at its own closed check.
        worker.removeCallbacks(refresh);
        if (networkRegistered) {
            // Each unregister is wrapped on its own so that one failure does not stop the
            // remaining cleanup.
            try { connectivity.unregisterNetworkCallback(network); } catch (RuntimeException ignored) {}
        }
        if (receiverRegistered) {
            try { context.unregisterReceiver(receiver); } catch (RuntimeException ignored) {}
        }
        // Built from the current fields, so observers that were never created are null here and
        // the loop skips them.
        AutoCloseable[] closeables = {modes, thermal};
        for (AutoCloseable closeable : closeables) if (closeable != null) {
            try { closeable.close(); } catch (Exception ignored) {}
        }
    }

    @RequiresApi(29)
    private abstract static class Api29 {
        /**
         * MODERATE or any higher thermal status counts as hot.
         */
        static boolean hot(PowerManager power) {
            return power.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_MODERATE;
        }

        /**
         * The executor posts each status change to the worker handler; the returned AutoCloseable
         * removes the same listener instance.
         */
        static AutoCloseable observe(PowerManager power, Handler worker, Runnable changed) {
            PowerManager.OnThermalStatusChangedListener listener = status -> changed.run();
            power.addThermalStatusListener(worker::post, listener);
            return () -> power.removeThermalStatusListener(listener);
        }
    }

    @RequiresApi(31)
    private abstract static class Api31 {
        /**
         * Same pattern as Api29.observe, for audio mode changes: each callback is posted to the
         * worker, and the returned handle removes the same listener.
         */
        static AutoCloseable observe(AudioManager audio, Handler worker, Runnable changed) {
            AudioManager.OnModeChangedListener listener = mode -> changed.run();
            audio.addOnModeChangedListener(worker::post, listener);
            return () -> audio.removeOnModeChangedListener(listener);
        }
    }
}
