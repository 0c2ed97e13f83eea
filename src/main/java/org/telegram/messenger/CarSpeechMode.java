/*
 * Tracks whether a driving context is active: car UI mode, a projection or native car connection,
 * or a manual switch in the "speech" preferences. It calls SpeechNotifications.modeChanged when
 * any of these changes. initialize registers, once, a CarConnection observer and a receiver for
 * entering and leaving car mode. check runs a callback on the UI thread once the connection type
 * is first known, or after one second at most.
 */
package org.telegram.messenger;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;

import androidx.car.app.connection.CarConnection;

import java.util.ArrayList;

public final class CarSpeechMode {
    private static boolean started;
    private static boolean known;
    /**
     * Last connection type from the observer. It keeps its default until the first report.
     */
    private static volatile int connection;
    private static Boolean lab;
    /**
     * Callbacks from check that wait for the first connection report. Each one removes itself when
     * it runs.
     */
    static final ArrayList<Runnable> waiters = new ArrayList<>();

    static void initialize() {
        if (started) {
            return;
        }
        started = true;
        Context context = ApplicationLoader.applicationContext;
        try {
            new CarConnection(context).getType().observeForever(state -> {
                // A null state counts as not connected.
                connection = state == null ? CarConnection.CONNECTION_TYPE_NOT_CONNECTED : state;
                known = true;
                // Iterates over a copy because each waiter removes itself from the list while
                // running.
                for (Runnable ready : new ArrayList<>(waiters)) {
                    ready.run();
                }
                SpeechNotifications.modeChanged();
            });
            IntentFilter filter = new IntentFilter(UiModeManager.ACTION_ENTER_CAR_MODE);
            filter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SpeechNotifications.modeChanged();
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            // If setup throws, the type is marked known so check stops deferring callbacks.
            known = true;
            FileLog.e(e);
        }
    }

    /**
     * Runs on the UI thread. If the connection type has not arrived and the mode is not already
     * active, the callback is parked in waiters and also posted for one second later. Whichever
     * fires first, the observer or the timer, runs it. The remove check makes it run only once.
     */
    static void check(final Runnable runnable) {
        AndroidUtilities.runOnUIThread(() -> {
            initialize();
            if (!known && !active()) {
                final Runnable waiter = new Runnable() {
                    @Override
                    public void run() {
                        if (!waiters.remove(this)) {
                            return;
                        }
                        // Cancels the one-second post when the observer ran the waiter first.
                        AndroidUtilities.cancelRunOnUIThread(this);
                        runnable.run();
                    }
                };
                waiters.add(waiter);
                AndroidUtilities.runOnUIThread(waiter, 1000);
                return;
            }
            runnable.run();
        });
    }

    static boolean active() {
        UiModeManager manager = (UiModeManager) ApplicationLoader.applicationContext.getSystemService(Context.UI_MODE_SERVICE);
        // The manual switch wins. A missing UiModeManager counts as normal mode.
        return manualEnabled() || active(manager == null ? Configuration.UI_MODE_TYPE_NORMAL : manager.getCurrentModeType(), connection);
    }

    public static boolean manualEnabled() {
        return ApplicationLoader.applicationContext.getSharedPreferences("speech", Context.MODE_PRIVATE).getBoolean("driving_manual", false);
    }

    public static void setManualEnabled(boolean value) {
        ApplicationLoader.applicationContext.getSharedPreferences("speech", Context.MODE_PRIVATE).edit().putBoolean("driving_manual", value).apply();
        // Posts modeChanged to the UI thread, where the other calls are also made.
        AndroidUtilities.runOnUIThread(SpeechNotifications::modeChanged);
    }

    /**
     * Active in car UI mode or with a projection or native connection. For example, normal mode
     * with a projection connection returns true.
     */
    static boolean active(int modeType, int connectionType) {
        return modeType == Configuration.UI_MODE_TYPE_CAR ||
                connectionType == CarConnection.CONNECTION_TYPE_PROJECTION ||
                connectionType == CarConnection.CONNECTION_TYPE_NATIVE;
    }

}
