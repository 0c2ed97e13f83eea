/*
 * Keeps an Android foreground service running while the nearby session needs background work, and
 * stops it once settings or session state no longer call for it. apply() and prepareMedia() start
 * or stop the service from outside. onStartCommand() checks the session and settings, posts the
 * notification through updateForeground(), and registers the service as listener on the session's
 * call and location parts. Callers of prepareMedia() wait in a shared static set, which is
 * resolved when the service starts, fails, is stopped, is destroyed or after five seconds.
 */
package org.telegram.messenger.nearby;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageNotificationGroup;
import org.telegram.messenger.R;
import org.telegram.ui.LaunchActivity;

public final class NearbyService extends Service implements NearbyCall.Listener, NearbyLocation.Listener {
    /**
     * Main-looper handler shared by all instances; prepareMedia reposts itself here before
     * touching the preparations set, and timeouts and ringing refreshes run on it.
     */
    private static final Handler preparationMain = new Handler(Looper.getMainLooper());
    /**
     * Static so that waiting callers outlive any single service instance and are resolved by
     * whichever instance starts; each entry removes itself in finish, so its callback runs once.
     */
    private static final Set<MediaPreparation> preparations = new HashSet<>();

    private NearbySession session;
    /**
     * -1 matches no real type mask, so the first startForeground on API 29+ is never skipped.
     */
    private int postedTypes = -1;
    /**
     * Whether the last posted foreground type included location; once true, the
     * background-location permission check and optional-location retry are bypassed.
     */
    private boolean locationForeground;
    private boolean observing;
    /**
     * Last call notification passed to startForeground, compared by reference to skip reposting
     * the same object; null while the background notification is shown.
     */
    private Notification postedCall;
    private String ringingId = "";
    private long lastRingingPost;
    /**
     * Deferred repost scheduled by the ringing throttle; it does nothing if the service stopped
     * observing or the call is no longer busy.
     */
    private final Runnable refreshRinging = () -> {
        if (observing && session != null && session.directCall.busy()) updateForeground();
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Runs the service when consent is given, the user is visible, and either always-on is set or
     * a live session needs the service; otherwise it is stopped. A null context falls back to the
     * application context, and a refused start is only logged.
     */
    public static void apply(Context context) {
        if (context == null) context = ApplicationLoader.applicationContext;
        var running = NearbySession.existing();
        var needed = NearbySettings.consent() && NearbySettings.visible() && (NearbySettings.always() || running != null && running.needsService());
        if (!needed) context.stopService(new Intent(context, NearbyService.class));
        else {
            try {
                ContextCompat.startForegroundService(context, new Intent(context, NearbyService.class));
            } catch (RuntimeException e) {
                FileLog.e(e);
            }
        }
    }

    /**
     * Runs ready once the service is in the foreground with microphone use, or failed otherwise;
     * calls from other threads are reposted to the main looper so the set is touched there.
     */
    public static void prepareMedia(Context context, Runnable ready, Runnable failed) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            preparationMain.post(() -> prepareMedia(context, ready, failed));
            return;
        }
        var preparation = new MediaPreparation(ready, failed);
        preparations.add(preparation);
        // Five seconds without a result counts as failure.
        preparationMain.postDelayed(preparation.timeout, 5_000);
        var running = NearbySession.existing();
        // The preparation is already registered and timed, so finish(false) here also removes it
        // and cancels its timeout.
        if (running == null || !running.needsService() || !running.usesMicrophone() || !NearbySettings.consent() || !NearbySettings.visible()) {
            preparation.finish(false);
            return;
        }
        try {
            ContextCompat.startForegroundService(context, new Intent(context, NearbyService.class));
        } catch (RuntimeException e) {
            FileLog.e(e);
            preparation.finish(false);
        }
    }

    private static void finishPreparations(boolean success) {
        // Iterates a copy because finish removes each entry from the set during the loop.
        for (var preparation : new ArrayList<>(preparations)) preparation.finish(success);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may restart this sticky service without the UI, so app initialisation is
        // ensured first.
        ApplicationLoader.postInitApplication();
        session = NearbySession.get();
        // The notification's Stop action also clears always-on and personal background receive, so
        // a later apply() does not start the service again.
        if (intent != null && "stop".equals(intent.getAction())) {
            disableBackground();
            finishPreparations(false);
            unobserve();
            stopFeatures();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!session.needsService() || !NearbySettings.consent() || !NearbySettings.visible()) {
            finishPreparations(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // A false result means updateForeground already tore everything down and stopped the
        // service.
        if (!updateForeground()) return START_NOT_STICKY;
        // The flag keeps repeated start commands from attaching the listeners twice.
        if (!observing) {
            observing = true;
            session.call.attach(this);
            session.location.attach(this);
        }
        session.refreshConnectivity();
        // Posted so waiting callers are resolved after this start completes; they succeed only if
        // the session uses the microphone.
        preparationMain.post(() -> {
            var running = session;
            finishPreparations(running != null && running.usesMicrophone());
        });
        return START_STICKY;
    }

    /**
     * Posts the direct-call notification when one exists, else a background notification with Open
     * and Stop actions, with foreground types chosen from what the session uses. Returns true when
     * posted or deliberately skipped; on any other failure it fails preparations, detaches, stops
     * features and the service, and returns false.
     */
    private boolean updateForeground() {
        var manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("tg_nearby", LocaleController.getString(R.string.TgNearbyTitle), NotificationManager.IMPORTANCE_LOW));
        }
        // Request codes 951 and 952 keep the open and stop PendingIntents distinct.
        var open = PendingIntent.getActivity(this, 951, new Intent(this, LaunchActivity.class).setAction(Intent.ACTION_MAIN).putExtra("open_nearby", true).addCategory(Intent.CATEGORY_LAUNCHER), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        var stop = PendingIntent.getService(this, 952, new Intent(this, NearbyService.class).setAction("stop"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        var builder = new NotificationCompat.Builder(this, "tg_nearby").setSmallIcon(R.drawable.notification).setContentTitle(LocaleController.getString(R.string.TgNearbyTitle)).setContentText(LocaleController.getString(session.mesh.personalOnly() ? R.string.TgNearbyPersonalBackground : R.string.TgNearbyBackground)).setContentIntent(open).setOngoing(true).setSilent(true).addAction(0, LocaleController.getString(R.string.Stop), stop).setCategory(NotificationCompat.CATEGORY_SERVICE).setDeleteIntent(MessageNotificationGroup.dismissIntent());
        MessageNotificationGroup.apply(builder);
        var background = builder.build();
        var call = session.directCall.foregroundNotification();
        var callNotification = call != null;
        if (call == null) call = background;
        var incoming = session.directCall.protocol.state() == DirectCallProtocol.State.INCOMING;
        preparationMain.removeCallbacks(refreshRinging);
        // Throttle reposting the same ringing call notification.
        var elapsed = SystemClock.elapsedRealtime() - lastRingingPost;
        // Example: the same incoming call was posted 600 ms ago, so the repost is deferred by 900
        // ms instead of posting now.
        if (incoming && session.directCall.id().equals(ringingId) && elapsed < 1_500) {
            preparationMain.postDelayed(refreshRinging, 1_500 - elapsed);
            return true;
        }
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // Media playback is added only while the call component is watching.
                var types = session.call.watching() ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
                var coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Optional location is dropped when the UI is paused, location is not yet in the
                // foreground type and background location is not granted.
                var backgroundDenied = !locationForeground && ApplicationLoader.mainInterfacePaused && checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED;
                // Active session location always requires the type; otherwise it needs coarse
                // permission and either an existing location foreground or location enabled.
                var location = session.location.active() || coarse && !backgroundDenied && (locationForeground || NearbyRequirements.locationEnabled(this));
                if (location) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                // The microphone type needs API 30, and the camera type is added only alongside
                // the microphone.
                if (Build.VERSION.SDK_INT >= 30 && session.usesMicrophone()) {
                    types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                    if (session.usesCamera()) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                }
                // Skips reposting when the same call notification is already shown with the same
                // types.
                if (callNotification && postedCall == call && postedTypes == types) return true;
                try {
                    startForeground(951, call, types);
                } catch (SecurityException e) {
                    // Retry without the location type when only optional location was requested.
                    if (!location || locationForeground || session.location.active()) throw e;
                    FileLog.e(e);
                    location = false;
                    types &= ~ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                    startForeground(951, call, types);
                }
                postedTypes = types;
                // Newly gaining the location type resumes mesh discovery.
                var becameForeground = location && !locationForeground;
                locationForeground = location;
                if (becameForeground) session.mesh.resumeDiscovery();
            } else {
                if (callNotification && postedCall == call) return true;
                startForeground(951, call);
            }
            MessageNotificationGroup.sync();
            // Background notifications are not remembered, so switching back to a call
            // notification always posts it.
            postedCall = callNotification ? call : null;
            ringingId = incoming ? session.directCall.id() : "";
            if (incoming) lastRingingPost = SystemClock.elapsedRealtime();
            return true;
        } catch (Exception e) {
            FileLog.e(e);
        }
        finishPreparations(false);
        unobserve();
        stopFeatures();
        stopSelf();
        return false;
    }

    private static void disableBackground() {
        // Turns off the two background flags read elsewhere when deciding to keep running.
        NearbySettings.preferences().edit().putBoolean("always", false).putBoolean("personal_receive_background", false).apply();
    }

    private void stopFeatures() {
        session.directCall.end();
        session.call.stop();
        session.location.stop();
        session.mesh.stop();
    }

    private void unobserve() {
        // Guard keeps detach from running twice across stop, timeout and destroy paths.
        if (!observing) return;
        observing = false;
        session.call.detach(this);
        session.location.detach(this);
    }

    @Override
    public void changed() {
        if (!observing) return;
        if (session.needsService()) updateForeground();
        else {
            stopSelf();
            session.pauseScreen();
        }
    }

    @Override
    public void video(String userId, Bitmap frame) {
    }

    @Override
    public boolean rendersVideo() {
        return false;
    }

    @Override
    public void error(String text) {
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        disableBackground();
        finishPreparations(false);
        unobserve();
        stopFeatures();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        preparationMain.removeCallbacks(refreshRinging);
        finishPreparations(false);
        unobserve();
        stopForeground(true);
        MessageNotificationGroup.sync();
        super.onDestroy();
    }

    /**
     * A single prepareMedia request pairing its two callbacks with its own timeout runnable.
     */
    private static final class MediaPreparation {
        private final Runnable ready;
        private final Runnable failed;
        private final Runnable timeout = () -> finish(false);

        private MediaPreparation(Runnable ready, Runnable failed) {
            this.ready = ready;
            this.failed = failed;
        }

        private void finish(boolean success) {
            // Removal from the set makes finish idempotent: a timeout after success, or a second
            // finishPreparations, does nothing.
            if (!preparations.remove(this)) return;
            preparationMain.removeCallbacks(timeout);
            (success ? ready : failed).run();
        }
    }

}
