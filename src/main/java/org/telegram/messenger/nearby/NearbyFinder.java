/*
 * Runs a live session in which two devices locate each other. Local location fixes, compass
 * heading, barometric pressure and ambient temperature go into a FindSession as samples, and the
 * peer's samples are turned back into public fields and guidance for the UI. The session state in
 * protocol drives the rest: sync() starts the sensors when a new session id becomes active and
 * tears them down when it is not. A main-thread tick runs every 500 or 1000 ms to apply stop
 * conditions, resend samples and retry radio ranging. receive() either routes "find_ranging"
 * payloads to the ranging link or passes protocol messages to FindSession and then reads the
 * peer's latest sample. Every update ends in changed(), which writes trace events and notifies
 * listeners. Location, sensor and tick callbacks are all delivered on the main looper.
 */
package org.telegram.messenger.nearby;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.SharedConfig;

public final class NearbyFinder implements LocationListener, SensorEventListener {
    /**
     * Observers that are notified after each update. showing() lets a listener report that it is
     * currently displaying a given peer, and defaults to false.
     */
    public interface Listener {
        void changed();
        default boolean showing(String peer) {return false;}
    }

    private final Context context;
    private final LocationManager locations;
    private final SensorManager sensors;
    private final FindSession.Wire wire;
    private final FindTrace trace;
    private final FusedLocationProviderClient fused;
    public final FindSession protocol;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Listener> listeners = new HashSet<>();
    private final float[] matrix = new float[9];
    private final float[] remapped = new float[9];
    private final float[] angles = new float[3];

    /**
     * All timestamps are SystemClock.elapsedRealtime milliseconds. remoteSeq is -1 until a peer
     * sample has been consumed. sent is the time of the last outgoing sample, and 0 makes the next
     * check send one at once.
     */
    private long remoteSeq = -1, sent, compassAt, rotationAt, directSince, heightOriginAt, remoteCompassAt;
    private long remotePressureAt, remoteTemperatureAt, temperatureAt;
    private long lastTrace, pressureAt, rangeProgressAt, rangeRetryAt;
    /**
     * sensorSession holds the protocol id the sensors were started for, and is empty when nothing
     * is running. tracedState is the last protocol state written to the trace.
     */
    private String sensorSession = "", tracedState = "";
    /**
     * rangeEpoch counts ranging restarts within a session. Outgoing ranging messages carry it, so
     * each side can drop traffic from an older ranging attempt.
     */
    private int remoteRangeVersion, remoteBleVersion, rangeEpoch, rangeAttempts, magneticAccuracy, sensorAccuracy;
    private boolean remoteRanging, direct, remoteTrueNorth, headingTrueNorth, hasRotationVector;
    private boolean primaryCompassReliable;
    public FindGeometry.Fix own, remote;
    private FindRange ownRange, remoteRange;
    private FindRangingLink rangingLink;
    private AndroidFindRanging ranging;
    private FindBleRanging bleRanging;
    public boolean sensorsRunning, flat;
    private String remoteModel = "";
    public String rangingState = "";
    /**
     * heading is a smoothed value in [0, 360) degrees. It is referenced to true north while
     * headingTrueNorth is set and to magnetic north otherwise.
     */
    public double heading = Double.NaN, pressure = Double.NaN;
    private float declination;
    private double magneticStrength = Double.NaN;
    public String sensorError = "";
    public double remoteHeading = Double.NaN;
    public boolean compassReliable, remoteCompassReliable;
    public double headingAccuracy = Double.NaN, remoteHeadingAccuracy = Double.NaN;
    public double temperature = Double.NaN, remoteTemperature = Double.NaN;
    public final FindFixGuard ownGuard = new FindFixGuard(), remoteGuard = new FindFixGuard();
    private double remotePressure = Double.NaN, pressureOrigin = Double.NaN, remotePressureOrigin = Double.NaN;
    private Predicate<String> directLookup;
    /**
     * heightError starts at 20. checkRelative() replaces it once a height origin is captured.
     */
    private double heightOrigin = Double.NaN, heightError = 20;
    /**
     * gravity is a low-pass filtered accelerometer reading and magnetic is the latest magnetometer
     * reading. Both are null until their first event and are cleared again by stopSensors().
     */
    private float[] gravity, magnetic;

    /**
     * Fused-provider results go through the same onLocationChanged() path as the LocationManager
     * providers, so every fix from either source gets the same age, mock, ordering and accuracy
     * filtering.
     */
    private final LocationCallback fusedCallback = new LocationCallback() {
        @Override public void onLocationResult(LocationResult result) {
            for (Location location : result.getLocations()) onLocationChanged(location);
        }
    };

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Ends an active session while the app UI is paused, a passcode is shown or pending,
            // private messages are disallowed, or the peer is blocked.
            if (protocol.active() && (ApplicationLoader.mainInterfacePaused || AndroidUtilities.needShowPasscode() ||
                    SharedConfig.isWaitingForPasscodeEnter || !NearbySettings.allowPrivateMessages() ||
                    NearbySettings.blocked(protocol.peer))) protocol.stop("background", now());
            // The protocol advances its own timers first, so sync() below sees the resulting
            // state.
            protocol.tick(now());
            sync();
            // BLE and platform ranging start only after the peer has advertised ranging and this
            // device allows it.
            if (protocol.active() && remoteRanging && rangingAllowed()) {
                ensureBle();
                ensureRanging();
            }
            // Watchdog for the initiator, used only with a peer at ranging version 2 or higher. It
            // fires after 12 s without ranging progress and once the backoff time has passed. The
            // next retry waits min(60000, 12000 << min(3, attempts)) ms: 24 s after attempt 1, 48
            // s after attempt 2, then 60 s from attempt 3 on.
            if (protocol.active() && protocol.initiated && remoteRangeVersion >= 2 && ranging != null &&
                    now() - rangeProgressAt >= 12000 && now() >= rangeRetryAt) {
                stopRanging();
                rangeEpoch++;
                rangeAttempts++;
                ensureRanging();
                rangeRetryAt = now() + Math.min(60000, 12000L << Math.min(3, rangeAttempts));
                // A sample goes out immediately so the peer learns the new range_epoch without
                // waiting for the periodic send.
                protocol.sample(sample(), now());
                trace.event("ranging_retry", "attempt", rangeAttempts);
            }
            // Samples are sent every 500 ms until the first peer sample arrives, then every 1000
            // ms.
            if (protocol.active() && now() - sent >= (protocol.remote == null ? 500 : 1000)) {
                sent = now();
                protocol.sample(sample(), now());
            }
            if (rangingLink != null) rangingLink.tick(now());
            // Ranging is torn down as soon as the direct link drops or the RANGING permission is
            // lost.
            if (!rangingAllowed() && ranging != null) stopRanging();
            // Readings are expired by age: the peer compass after 5 s, the local compass after 3
            // s, and pressure after 5 s.
            if (now() - remoteCompassAt > 5000) remoteCompassReliable = false;
            if (now() - compassAt > 3000) compassReliable = false;
            if (now() - pressureAt > 5000) pressure = Double.NaN;
            changed();
            // schedule() re-posts the tick only while the protocol is busy, which ends the loop
            // once the session is idle.
            schedule();
        }
    };

    public NearbyFinder(Context context, FindSession.Wire wire) {
        // The application context is kept rather than the caller's context. It is used for
        // permissions, the trace, the fused client and the window service.
        this.context = context.getApplicationContext();
        this.wire = wire;
        trace = new FindTrace(this.context);
        locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        fused = LocationServices.getFusedLocationProviderClient(this.context);
        protocol = new FindSession(wire);
    }

    /**
     * The predicate tells whether the peer currently has a direct link. sync() feeds its result
     * into link().
     */
    public void directLookup(Predicate<String> lookup) {directLookup = lookup;}
    public JSONObject rangingDiagnostics() {return ranging == null ? new JSONObject() : ranging.diagnostics();}

    /**
     * The new listener is called once right away, so it starts with the current state.
     */
    public void attach(Listener listener) {listeners.add(listener); listener.changed();}
    public void detach(Listener listener) {listeners.remove(listener);}

    public boolean showing(String peer) {
        for (Listener listener : listeners) if (listener.showing(peer)) return true;
        return false;
    }

    public void request(String to) {
        // Requests to blocked peers, or made while private messages are disallowed, are dropped
        // without a trace event.
        if (NearbySettings.blocked(to) || !NearbySettings.allowPrivateMessages()) return;
        boolean accepted = protocol.request(to, now());
        schedule();
        changed();
        trace.event("local_request",
                "accepted", accepted,
                "invitations_allowed", NearbySettings.allowFindRequests());
    }

    public void accept() {
        if (protocol.accept(now())) {
            trace.event("local_accept");
            schedule();
            changed();
        }
    }

    /**
     * Only records the screen's view of the session in the trace. It changes no state.
     */
    public void screenAction(boolean peerMatch, boolean online, boolean resumed, boolean pending) {
        trace.event("screen_action",
                "state", protocol.state.name(),
                "peer_match", peerMatch,
                "online", online,
                "resumed", resumed,
                "pending", pending);
    }

    public void stop() {
        trace.event("local_stop");
        protocol.stop("stopped", now());
        sync();
        changed();
    }

    public void blocked(String peer) {
        // Stops only when the blocked peer is the one in the current session.
        if (peer.equals(protocol.peer)) stop();
    }

    /**
     * Returns true when the message was consumed. find_ranging messages always count as consumed,
     * even when they are dropped.
     */
    public boolean receive(String from, JSONObject message) {
        if ("find_ranging".equals(message.optString("kind"))) {
            if (protocol.active() && protocol.peer.equals(from) &&
                    protocol.id.equals(message.optString("id")) &&
                    !NearbySettings.blocked(from) && NearbySettings.allowPrivateMessages() && rangingAllowed()) {
                int epoch = message.optInt("epoch", 0);
                // The epoch must be between 0 and 1,000,000 and not older than the local one. The
                // initiator accepts only its current epoch, while the responder may jump forward.
                // For example, a responder at epoch 2 that receives epoch 4 stops ranging, adopts
                // 4 and starts again.
                if (epoch >= 0 && epoch <= 1_000_000 && epoch >= rangeEpoch && (!protocol.initiated || epoch == rangeEpoch)) {
                    if (epoch > rangeEpoch) {
                        stopRanging();
                        rangeEpoch = epoch;
                    }
                    // ensureRanging() runs first so a rangingLink exists for this epoch before the
                    // payload is handed to it.
                    ensureRanging();
                    if (rangingLink != null) rangingLink.receive(from, message, now());
                }
            }
            return true;
        }
        boolean peerAllowed = !NearbySettings.blocked(from) && NearbySettings.allowPrivateMessages();
        boolean findAllowed = NearbySettings.allowFindRequests();
        String before = protocol.state.name();
        String op = message.optString("op");
        boolean peerMatch = from.equals(protocol.peer);
        boolean sessionMatch = message.optString("id").equals(protocol.id);
        // trace.begin is called both before and after protocol.receive, so a trace starts whether
        // the session was already busy or became busy through this message.
        if (protocol.busy()) trace.begin(protocol.initiated);
        if (!protocol.receive(from, message, now(), peerAllowed, findAllowed)) return false;
        if (protocol.busy()) trace.begin(protocol.initiated);
        // Any op outside the known set is traced as "unknown", so arbitrary strings never reach
        // the trace.
        if (!Arrays.asList("request", "accept", "ready", "stop", "sample").contains(op)) {
            op = "unknown";
        }
        trace.event("protocol_receive",
                "op", op,
                "before", before,
                "after", protocol.state.name(),
                "peer_match", peerMatch,
                "session_match", sessionMatch,
                "peer_allowed", peerAllowed,
                "invitations_allowed", findAllowed,
                "initiator", protocol.initiated,
                "decision", protocol.decision);
        sync();
        readRemote();
        // The first sample of a newly active session goes out immediately instead of waiting for
        // the tick.
        if (protocol.active() && sent == 0) {
            sent = now();
            protocol.sample(sample(), sent);
        }
        schedule();
        changed();
        return true;
    }

    /**
     * elapsedRealtime is monotonic and is not affected by wall-clock changes. Every age and
     * freshness check in this class compares against it.
     */
    private static long now() {return SystemClock.elapsedRealtime();}

    /**
     * Keeps at most one tick pending. The delay is 500 ms while the session is active and 1000 ms
     * while it is only busy, and nothing is posted when the session is idle.
     */
    private void schedule() {
        main.removeCallbacks(tick);
        if (protocol.busy()) main.postDelayed(tick, protocol.active() ? 500 : 1000);
    }

    private void sync() {
        // The direct-link state counts as connected only while a session is busy and the lookup
        // confirms the peer.
        if (directLookup != null) link(protocol.busy() && directLookup.test(protocol.peer));
        if (protocol.active()) {
            // A new session id clears all per-session fixes, peer data and ranging bookkeeping
            // before the sensors restart. If startSensors() throws, the error is recorded as
            // "permission".
            if (!protocol.id.equals(sensorSession)) {
                stopSensors();
                sensorSession = protocol.id;
                remoteSeq = -1;
                remote = null;
                own = null;
                resetMeasurements();
                try {startSensors();} catch (Exception e) {FileLog.e(e); sensorError = "permission";}
            }
        } else {
            stopSensors();
            remote = null;
            own = null;
            remoteSeq = -1;
            sensorSession = "";
            resetMeasurements();
        }
    }

    /**
     * Clears peer-derived data, height baselines, ranging counters and both fix guards. Local
     * sensor readings are cleared separately in stopSensors().
     */
    private void resetMeasurements() {
        heightOrigin = pressureOrigin = remotePressureOrigin = remotePressure = Double.NaN;
        remoteHeading = remoteTemperature = temperature = remoteHeadingAccuracy = Double.NaN;
        remotePressureAt = remoteTemperatureAt = temperatureAt = 0;
        rangeAttempts = remoteRangeVersion = rangeEpoch = 0;
        remoteRanging = false;
        remoteBleVersion = 0;
        remoteModel = "";
        rangeProgressAt = rangeRetryAt = 0;
        remoteCompassReliable = false;
        ownGuard.reset();
        remoteGuard.reset();
        heightOriginAt = remoteCompassAt = 0;
        remoteRange = ownRange = null;
    }

    public void link(boolean connected) {
        if (direct != connected) trace.event("direct_link", "connected", connected);
        // directSince marks when the link came up. checkRelative() passes how long the link has
        // been up to FindFixGuard.
        if (connected && !direct) directSince = now();
        direct = connected;
    }

    public boolean positionSuspect() {
        return ownGuard.suspect(now()) || remoteGuard.suspect(now());
    }

    public FindGeometry.Guidance guidance() {
        // GPS guidance is dropped while either position is suspect. Any fresh range from either
        // side is preferred over it.
        FindGeometry.Guidance gps = positionSuspect() ? null : FindGeometry.between(own, remote, now());
        FindRange range = FindRange.best(ownRange, remoteRange, now());
        if (range == null) return gps;
        FindGeometry.Guidance radio = range.guidance(now(), heading, compassReliable);
        // The local model is passed only on devices made by Google and is empty elsewhere.
        FindRssiCalibration.apply(radio, "Google".equals(Build.MANUFACTURER) ? Build.MODEL : "", remoteModel);
        // The radio result can take its bearing from the GPS guidance, and it takes its height and
        // height uncertainty from GPS when GPS guidance exists.
        FindGeometry.borrowBearing(radio, gps);
        if (gps != null) {
            radio.height = gps.height;
            radio.heightUncertainty = gps.heightUncertainty;
        }
        return radio;
    }

    public double magneticHeading() {
        // Removes the declination when heading is true-north based. For example, heading 10 with
        // declination 15 gives (10 - 15 + 360) % 360 = 355. The result is NaN when the compass has
        // not updated for 5 s.
        return Double.isFinite(heading) && now() - compassAt < 5000 ? (heading - (headingTrueNorth ? declination : 0) + 360) % 360 : Double.NaN;
    }

    public double geographicHeading() {
        // Returns a value only when the heading is true-north referenced, the compass updated
        // within 3 s, and the own fix is valid and not suspect.
        return headingTrueNorth && now() - compassAt < 3000 && own != null && own.valid(now()) &&
                !ownGuard.suspect(now()) ? heading : Double.NaN;
    }

    public double peerHeading() {return now() - remoteCompassAt < 6000 ? remoteHeading : Double.NaN;}
    /**
     * Compares the peer heading with a local heading in the same reference as the peer's.
     */
    public double peerHeadingTurn() {return FindGeometry.turn(peerHeading(), remoteTrueNorth ? heading : magneticHeading());}
    public boolean comparableHeadings() {
        // A peer heading referenced to true north is comparable only when the local heading is
        // also true-north based.
        return Double.isFinite(peerHeading()) && Double.isFinite(magneticHeading()) &&
                (!remoteTrueNorth || headingTrueNorth);
    }
    public double peerPressure() {return now() - remotePressureAt < 6000 && validPressure(remotePressure) ? remotePressure : Double.NaN;}
    public double ambientTemperature() {
        return now() - temperatureAt < 15000 ? temperature : Double.NaN;
    }

    private boolean rangingAllowed() {
        // Ranging needs API level 36, a direct link and the RANGING permission.
        return Build.VERSION.SDK_INT >= 36 && direct && context.checkSelfPermission("android.permission.RANGING") == PackageManager.PERMISSION_GRANTED;
    }

    private void ensureBle() {
        // Creates BLE ranging at most once per session, and only when the peer advertised BLE
        // version 1 or higher.
        if (bleRanging != null || remoteBleVersion < 1 || !protocol.active() || !rangingAllowed()) return;
        String session = protocol.id;
        bleRanging = new FindBleRanging(context, session, protocol.initiated, remoteBleVersion >= 2, trace, new FindBleRanging.Listener() {
            @Override public void measured(FindRange range) {
                // Each callback checks the captured session id, so late callbacks from an earlier
                // session are ignored.
                if (!protocol.active() || !session.equals(protocol.id)) return;
                ownRange = FindRange.best(ownRange, range, now());
                // A range update sends a sample at most once every 400 ms, sharing the sent
                // timestamp with the periodic send.
                if (now() - sent >= 400) {
                    sent = now();
                    protocol.sample(sample(), sent);
                }
                changed();
            }

            @Override public void linked(BluetoothDevice device) {
                if (!protocol.active() || !session.equals(protocol.id)) return;
                trace.event("ble_target_ready");
                // When a BLE target is found, the initiator restarts platform ranging under a new
                // epoch. ensureRanging() then passes the BLE device along, and the new epoch goes
                // out in a sample.
                if (protocol.initiated) {
                    stopRanging();
                    rangeEpoch++;
                    ensureRanging();
                    protocol.sample(sample(), now());
                }
            }

            @Override public void lost() {
                if (protocol.active() && session.equals(protocol.id)) trace.event("ble_target_lost");
            }
        });
    }

    private void ensureRanging() {
        // Does nothing when ranging already exists. Callers call stopRanging() first when they
        // want a restart.
        if (ranging != null || !protocol.active() || !rangingAllowed()) return;
        // The epoch is captured so every message from this link carries the epoch it was created
        // in, even after rangeEpoch moves on.
        int epoch = rangeEpoch;
        rangeProgressAt = now();
        rangingLink = new FindRangingLink(protocol.peer, protocol.id, (to, message) -> {
            try {
                message.put("epoch", epoch);
                wire.send(to, message);
            } catch (Exception ignore) {}
        }, data -> {
            if (ranging != null) ranging.receive(data);
        });
        // With a version 3 peer, roles swap on odd epochs. An initiator at epoch 1 ranges as
        // responder, and at epoch 2 as initiator again.
        boolean rotated = remoteRangeVersion >= 3 && (rangeEpoch & 1) == 1;
        boolean initiator = protocol.initiated ^ rotated;
        trace.event("ranging_create",
                "initiator", initiator,
                "epoch", rangeEpoch);
        // The flag rangeEpoch > 0 is true for every attempt after the first. The BLE device is
        // passed when BLE ranging exists.
        ranging = new AndroidFindRanging(context, protocol.peer, initiator, rangeEpoch > 0,
                bleRanging == null ? null : bleRanging.device(), trace, new AndroidFindRanging.Listener() {
            @Override public void send(byte[] data) {
                // If the link refuses the data, rangingState becomes "overloaded".
                if (rangingLink != null && !rangingLink.send(data, now())) rangingState = "overloaded";
            }

            @Override public void measured(FindRange range) {
                ownRange = FindRange.best(ownRange, range, now());
                // A measurement counts as progress. It resets the watchdog clock and the retry
                // backoff counter.
                rangeProgressAt = now();
                rangeAttempts = 0;
                changed();
            }

            @Override public void state(String value) {rangingState = value; changed();}
        });
    }

    private void stopRanging() {
        // The link is closed before the ranging object. Both are nulled so ensureRanging() can
        // build fresh ones.
        if (rangingLink != null) {
            rangingLink.close();
            rangingLink = null;
        }
        if (ranging != null) {
            ranging.close();
            ranging = null;
        }
        rangingState = "";
    }

    private void startSensors() {
        sensorError = "";
        sensorsRunning = true;
        // Resetting sent makes the first sample of the session go out without delay.
        sent = 0;
        boolean providerStarted = false;
        // Before API level 23, permissions are granted at install, so only later versions check
        // fine or coarse location at runtime.
        boolean permission = Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (permission) {
            // Both the GPS and network providers request 1 s updates alongside the fused client.
            // onLocationChanged() drops fixes that are older than the current one or much less
            // accurate than a recent one.
            for (String provider : Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                try {
                    if (locations.isProviderEnabled(provider)) {
                        locations.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                        providerStarted = true;
                    }
                } catch (RuntimeException e) {FileLog.e(e);}
            }
            try {
                fused.requestLocationUpdates(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
                        .setMinUpdateIntervalMillis(500)
                        .setMaxUpdateDelayMillis(0)
                        .setWaitForAccurateLocation(false)
                        .build(), fusedCallback, Looper.getMainLooper())
                        .addOnFailureListener(e -> {
                            // A fused failure is reported only if no fix has arrived yet.
                            if (sensorsRunning && own == null) sensorError = "location_disabled";
                        });
            } catch (RuntimeException e) {FileLog.e(e);}
        }
        // The error reflects the LocationManager providers only. A later accepted fix clears it.
        if (!providerStarted) sensorError = permission ? "location_disabled" : "permission";
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        hasRotationVector = rotation != null;
        // Rotation, accelerometer and magnetometer are sampled every 50 ms, the barometer every
        // 200 ms and temperature every 1 s. All events are delivered on the main handler.
        if (rotation != null) sensors.registerListener(this, rotation, 50_000, main);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // The accelerometer and magnetometer are registered only as a pair, because the fallback
        // heading needs both.
        if (accelerometer != null && magnetometer != null) {
            sensors.registerListener(this, accelerometer, 50_000, main);
            sensors.registerListener(this, magnetometer, 50_000, main);
        }
        Sensor barometer = sensors.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (barometer != null) sensors.registerListener(this, barometer, 200_000, main);
        Sensor ambient = sensors.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (ambient != null) sensors.registerListener(this, ambient, 1_000_000, main);
        trace.event("sensor_capabilities",
                "rotation", hasRotationVector,
                "pressure", barometer != null,
                "ambient_temperature", ambient != null);
    }

    private void stopSensors() {
        // Ranging and BLE are always closed. Location and sensor listeners are removed only if
        // they were started.
        stopRanging();
        if (bleRanging != null) {
            bleRanging.close();
            bleRanging = null;
        }
        if (sensorsRunning) {
            try { locations.removeUpdates(this); } catch (RuntimeException ignore) {}
            try { fused.removeLocationUpdates(fusedCallback); } catch (RuntimeException ignore) {}
            sensors.unregisterListener(this);
        }
        sensorsRunning = false;
        temperature = headingAccuracy = pressure = heading = Double.NaN;
        primaryCompassReliable = compassReliable = false;
        magnetic = gravity = null;
        magneticAccuracy = sensorAccuracy = 0;
        magneticStrength = Double.NaN;
        headingTrueNorth = false;
        // The tick is cancelled only when no session is busy, so a pending session keeps ticking.
        if (!protocol.busy()) main.removeCallbacks(tick);
    }

    @Override public void onLocationChanged(Location location) {
        if (!protocol.active() || !sensorsRunning) return;
        // The fix age comes from elapsedRealtimeNanos, the same clock as now(). Fixes from the
        // future, older than 10 s, or without accuracy are rejected.
        long age = now() - location.getElapsedRealtimeNanos() / 1_000_000L;
        if (age < 0 || age > 10_000 || !location.hasAccuracy()) return;
        FindGeometry.Fix fix = new FindGeometry.Fix(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(),
                location.hasAltitude() ? location.getAltitude() : Double.NaN,
                Build.VERSION.SDK_INT >= 26 && location.hasVerticalAccuracy() ?
                        location.getVerticalAccuracyMeters() : Double.NaN,
                now() - age,
                location.hasSpeed() ? location.getSpeed() : Double.NaN,
                Build.VERSION.SDK_INT >= 26 && location.hasSpeedAccuracy() ?
                        location.getSpeedAccuracyMetersPerSecond() : Double.NaN);
        if (!fix.valid(now())) return;
        // A mock fix marks the local guard distrusted and discards the current fix and height
        // origin.
        if (location.isFromMockProvider()) {
            ownGuard.distrust(now());
            own = null;
            heightOrigin = Double.NaN;
            changed();
            return;
        }
        // A fix that is not newer than the current one is dropped, which handles out-of-order
        // delivery from the three sources.
        if (own != null && fix.received <= own.received) return;
        // A valid fix younger than 5 s is kept over one more than twice as inaccurate. For
        // example, with a 5 m fix 2 s old, a 12 m fix is dropped and a 9 m fix is taken.
        if (own != null && own.valid(now()) && now() - own.received < 5000 && fix.accuracy > own.accuracy * 2.0) return;
        // Mock fixes already returned above, so the mock argument is always false here.
        if (!ownGuard.accept(fix, location.isFromMockProvider(), now())) {
            own = null;
            heightOrigin = Double.NaN;
            changed();
            return;
        }
        own = fix;
        // The declination is computed at the fix position and current wall time. onSensorChanged()
        // adds it to turn magnetic readings into true-north ones.
        declination = new GeomagneticField((float) own.lat, (float) own.lon,
                Double.isFinite(own.altitude) ? (float) own.altitude : 0f, System.currentTimeMillis()).getDeclination();
        sensorError = "";
        checkRelative();
        changed();
    }

    /**
     * Builds the outgoing sample. Each field is added only when it is fresh, and a JSON failure
     * returns whatever was built so far.
     */
    private JSONObject sample() {
        JSONObject message = new JSONObject();
        try {
            if (own != null && own.valid(now())) {
                message.put("lat", own.lat).put("lon", own.lon).put("accuracy", own.accuracy).put("age", now() - own.received);
            }
            if (own != null && own.valid(now()) && Double.isFinite(own.altitude) && Double.isFinite(own.verticalAccuracy)) {
                message.put("alt", own.altitude).put("va", own.verticalAccuracy);
            }
            if (own != null && own.valid(now()) && Double.isFinite(own.speed) && Double.isFinite(own.speedAccuracy)) {
                message.put("speed", own.speed).put("speed_accuracy", own.speedAccuracy);
            }
            if (Double.isFinite(pressure) && now() - pressureAt < 5000) message.put("pressure", pressure).put("pressure_age", now() - pressureAt);
            // The heading is always sent as magnetic with true_north false. heading_accuracy is
            // 180 when unknown.
            if (Double.isFinite(magneticHeading())) {
                message.put("heading", magneticHeading()).put("heading_accuracy", Double.isFinite(headingAccuracy) ? headingAccuracy : 180.0)
                        .put("heading_reliable", compassReliable).put("heading_age", now() - compassAt)
                        .put("true_north", false);
            }
            if (Double.isFinite(ambientTemperature())) {
                message.put("temperature", temperature).put("temperature_age", now() - temperatureAt);
            }
            // Advertises this device's capabilities, ranging version 3 and BLE version 2.
            // readRemote() on the peer reads them.
            message.put("position_suspect", ownGuard.suspect(now()))
                    .put("ranging", rangingAllowed()).put("ranging_v", 3)
                    .put("ble_v", 2)
                    .put("model", "Google".equals(Build.MANUFACTURER) ? Build.MODEL : "")
                    .put("range_epoch", rangeEpoch);
            if (ownRange != null && ownRange.fresh(now())) {
                message.put("range", ownRange.metres).put("range_confidence", ownRange.confidence)
                        .put("range_technology", ownRange.technology)
                        .put("range_age", now() - ownRange.measured)
                        .put("range_beacon", ownRange.beacon);
                if (Double.isFinite(ownRange.error)) message.put("range_error", ownRange.error);
            }
        } catch (Exception ignore) {}
        return message;
    }

    private void readRemote() {
        // Each peer sample is processed once, keyed by remoteSequence.
        if (protocol.remote == null) {remote = null; return;}
        if (remoteSeq == protocol.remoteSequence) return;
        remoteSeq = protocol.remoteSequence;
        JSONObject message = protocol.remote;
        long age = message.optLong("age", 0);
        remoteRanging = message.optBoolean("ranging");
        remoteRangeVersion = message.optInt("ranging_v", 1);
        remoteBleVersion = message.optInt("ble_v", 0);
        remoteModel = message.optString("model", "");
        // A model string longer than 64 characters is discarded.
        if (remoteModel.length() > 64) remoteModel = "";
        if (remoteRanging) ensureBle();
        int epoch = message.optInt("range_epoch", 0);
        // Only the responder follows the peer's epoch, and only forward up to 1,000,000.
        if (!protocol.initiated && epoch > rangeEpoch && epoch <= 1_000_000) {
            stopRanging();
            rangeEpoch = epoch;
        }
        if (remoteRanging) ensureRanging();
        long rangeAge = message.optLong("range_age", -1);
        // A peer range is used only when it belongs to the current epoch. Its time is moved back
        // by its age, capped at 60 s, and by protocol.sampleDelay.
        remoteRange = rangeAge >= 0 && epoch == rangeEpoch ? new FindRange(
                message.optDouble("range", Double.NaN),
                message.optDouble("range_error", Double.NaN),
                Double.NaN,
                message.optInt("range_technology"),
                message.optInt("range_confidence"),
                now() - Math.min(60_000, rangeAge) - protocol.sampleDelay,
                message.optBoolean("range_beacon")) : null;
        if (remoteRange != null && remoteRange.fresh(now())) {
            rangeProgressAt = now();
            rangeAttempts = 0;
        }
        // The fix's received time is moved back by the reported age and the sample delay. It is
        // accepted only for ages from 0 to 15 s.
        FindGeometry.Fix incoming = new FindGeometry.Fix(message.optDouble("lat", Double.NaN),
                message.optDouble("lon", Double.NaN), message.optDouble("accuracy", Double.NaN),
                message.optDouble("alt", Double.NaN), message.optDouble("va", Double.NaN),
                now() - age - protocol.sampleDelay,
                message.optDouble("speed", Double.NaN), message.optDouble("speed_accuracy", Double.NaN));
        boolean valid = age >= 0 && age <= 15_000 && incoming.valid(now());
        // A peer that flags its own position as suspect marks the remote guard distrusted before
        // the fix is checked.
        if (message.optBoolean("position_suspect")) remoteGuard.distrust(now());
        remote = valid && remoteGuard.accept(incoming, false, now()) ? incoming : null;
        remoteHeading = message.optDouble("heading", Double.NaN);
        remoteHeadingAccuracy = message.optDouble("heading_accuracy", Double.NaN);
        if (!Double.isFinite(remoteHeading) || remoteHeading < 0 || remoteHeading >= 360) {
            remoteHeading = Double.NaN;
        }
        // The peer compass counts as reliable only with a heading in [0, 360), an accuracy from 0
        // to 30 degrees, and the peer's own flag, which is assumed true when missing.
        remoteCompassReliable = Double.isFinite(remoteHeading) && remoteHeadingAccuracy >= 0 && remoteHeadingAccuracy <= 30 &&
                message.optBoolean("heading_reliable", true);
        remoteTrueNorth = message.optBoolean("true_north");
        // Reported ages are clamped to the range 0 to 60 s before timestamps are moved back.
        remoteCompassAt = now() - protocol.sampleDelay - Math.max(0, Math.min(60_000, message.optLong("heading_age", 0)));
        remotePressure = message.optDouble("pressure", Double.NaN);
        remotePressureAt = now() - protocol.sampleDelay - Math.max(0, Math.min(60_000, message.optLong("pressure_age", 0)));
        remoteTemperature = message.optDouble("temperature", Double.NaN);
        // Temperatures outside -80 to 80 are discarded.
        if (remoteTemperature < -80 || remoteTemperature > 80) remoteTemperature = Double.NaN;
        remoteTemperatureAt = now() - protocol.sampleDelay -
                Math.max(0, Math.min(60_000, message.optLong("temperature_age", 0)));
        checkRelative();
    }

    private void checkRelative() {
        // Positions that contradict the direct link, given how long it has been up, are both
        // discarded and both guards distrusted.
        if (FindFixGuard.contradictsDirectLink(own, remote, direct, now() - directSince, now())) {
            ownGuard.distrust(now());
            remoteGuard.distrust(now());
            remote = null;
            own = null;
        }
        if (positionSuspect()) {
            heightOrigin = Double.NaN;
            return;
        }
        FindGeometry.Guidance relation = FindGeometry.between(own, remote, now());
        // The height origin is captured once per origin. This needs a GPS height difference with
        // at most 12 m uncertainty and valid pressure on both sides. heightError adds 2 to that
        // uncertainty, so 8 gives 10.
        if (!Double.isFinite(heightOrigin) && relation != null && Double.isFinite(relation.height) &&
                relation.heightUncertainty <= 12 && validPressure(pressure) && validPressure(remotePressure)) {
            pressureOrigin = pressure;
            remotePressureOrigin = remotePressure;
            heightOrigin = relation.height;
            heightError = relation.heightUncertainty + 2;
            heightOriginAt = now();
        }
    }

    /**
     * Accepts only plausible pressures from 300 to 1100.
     */
    private static boolean validPressure(double value) {return Double.isFinite(value) && value >= 300 && value <= 1100;}

    @Override public void onSensorChanged(SensorEvent event) {
        if (!sensorsRunning || !protocol.active()) return;
        if (event.sensor.getType() == Sensor.TYPE_PRESSURE) {
            if (validPressure(event.values[0])) {
                // Pressure is smoothed with weights 0.8 and 0.2. For example, 1000 followed by a
                // reading of 1005 gives 1001.
                pressure = Double.isFinite(pressure) ? pressure * .8 + event.values[0] * .2 : event.values[0];
                pressureAt = now();
            }
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE) {
            if (Double.isFinite(event.values[0]) && event.values[0] >= -80 && event.values[0] <= 80) {
                temperature = event.values[0];
                temperatureAt = now();
            }
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            // A field magnitude outside 15 to 100 marks the compass unreliable immediately.
            double strength = Math.sqrt(event.values[0] * event.values[0] +
                    event.values[1] * event.values[1] + event.values[2] * event.values[2]);
            magneticStrength = strength;
            if (strength < 15 || strength > 100) compassReliable = false;
            magnetic = event.values.clone();
            magneticAccuracy = event.accuracy;
        }
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(matrix, event.values);
            sensorAccuracy = event.accuracy;
            // values[4], when present and non-negative, is the heading accuracy in radians.
            // Otherwise the error is estimated from the reported accuracy status.
            headingAccuracy = event.values.length >= 5 && event.values[4] >= 0 ? Math.toDegrees(event.values[4]) :
                    FindCompass.estimatedError(sensorAccuracy);
            primaryCompassReliable = FindCompass.reliable(sensorAccuracy, headingAccuracy, magneticStrength);
            rotationAt = now();
            // When the rotation vector is unreliable but the magnetometer accuracy is at least
            // medium, the matrix is rebuilt from gravity and the magnetic field.
            if (!primaryCompassReliable && magneticAccuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM &&
                    gravity != null && magnetic != null &&
                    SensorManager.getRotationMatrix(matrix, null, gravity, magnetic)) {
                sensorAccuracy = magneticAccuracy;
                headingAccuracy = FindCompass.estimatedError(sensorAccuracy);
            }
        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                if (gravity == null) gravity = event.values.clone();
                else for (int i = 0; i < 3; i++) gravity[i] = gravity[i] * .8f + event.values[i] * .2f;
            }
            // Accelerometer and magnetometer events do not drive the heading while a reliable
            // rotation vector event arrived within 1 s. The accelerometer still updates gravity
            // before this check.
            if (hasRotationVector && primaryCompassReliable && now() - rotationAt < 1000) return;
            sensorAccuracy = magneticAccuracy;
            headingAccuracy = FindCompass.estimatedError(sensorAccuracy);
            if (gravity == null || magnetic == null || !SensorManager.getRotationMatrix(matrix, null, gravity, magnetic)) return;
        }
        // Align the sensor axes with the current display rotation.
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // At ROTATION_90 the device Y axis serves as X and minus X serves as Y. The other branches
        // follow the same pattern.
        int axisX = SensorManager.AXIS_X, axisY = SensorManager.AXIS_Y;
        if (rotation == Surface.ROTATION_90) {
            axisX = SensorManager.AXIS_Y; axisY = SensorManager.AXIS_MINUS_X;
        } else if (rotation == Surface.ROTATION_180) {
            axisX = SensorManager.AXIS_MINUS_X; axisY = SensorManager.AXIS_MINUS_Y;
        } else if (rotation == Surface.ROTATION_270) {
            axisX = SensorManager.AXIS_MINUS_Y; axisY = SensorManager.AXIS_X;
        }
        SensorManager.remapCoordinateSystem(matrix, axisX, axisY, remapped);
        SensorManager.getOrientation(remapped, angles);
        double measured = FindCompass.heading(remapped);
        if (Double.isFinite(measured)) {
            boolean geographic = own != null && own.valid(now()) && !ownGuard.suspect(now());
            // Switching between magnetic and true-north reference resets the smoothing, so values
            // in the two references are never blended.
            if (geographic != headingTrueNorth) heading = Double.NaN;
            headingTrueNorth = geographic;
            measured = (measured + (headingTrueNorth ? declination : 0) + 360) % 360;
            // Each new reading moves the heading a quarter of the FindGeometry.turn difference
            // toward the measurement, kept within [0, 360).
            heading = Double.isFinite(heading) ? (heading + FindGeometry.turn(measured, heading) * .25 + 360) % 360 : measured;
            // The device counts as flat while pitch and roll both stay under 60 degrees.
            flat = Math.abs(angles[1]) < Math.toRadians(60) && Math.abs(angles[2]) < Math.toRadians(60);
            // Reliability is recomputed on each heading update, which clears flags set false by
            // accuracy or field-strength checks.
            compassReliable = FindCompass.reliable(sensorAccuracy, headingAccuracy, magneticStrength);
            compassAt = now();
            changed();
        }
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if ((sensor.getType() == Sensor.TYPE_ROTATION_VECTOR || sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) &&
                accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) compassReliable = false;
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override public void onProviderEnabled(String provider) {
        // A re-enabled GPS or network provider is registered again. A SecurityException ends the
        // session.
        if (sensorsRunning && (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider))) {
            try {
                locations.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                sensorError = "";
            }
            catch (SecurityException e) {stop();}
        }
    }

    @Override public void onProviderDisabled(String provider) {
        // Disabling any provider discards the own fix, whichever provider produced it.
        own = null;
        changed();
    }

    private void changed() {
        // While busy, protocol state changes are traced and at most one detailed sample event is
        // written per second. When the session ends, an open trace is closed with the protocol's
        // reason.
        if (protocol.busy()) {
            trace.begin(protocol.initiated);
            String state = protocol.state.name();
            if (!state.equals(tracedState)) {
                tracedState = state;
                trace.event("protocol", "state", state);
            }
            if (now() - lastTrace >= 1000) {
                lastTrace = now();
                FindGeometry.Guidance relation = guidance();
                trace.event("sample",
                        "direct", direct,
                        "ranging_state", rangingState,
                        "ranging_allowed", rangingAllowed(),
                        "sensors", sensorsRunning,
                        "sensor_error", sensorError,
                        "compass_reliable", compassReliable,
                        "compass_error_deg", headingAccuracy,
                        "magnetic_accuracy", magneticAccuracy,
                        "magnetic_field_ut", magneticStrength,
                        "heading_available", Double.isFinite(magneticHeading()),
                        "remote_heading_available", Double.isFinite(peerHeading()),
                        "peer_sample_delay_ms", protocol.sampleDelay,
                        "barometer_available", Double.isFinite(pressure),
                        "peer_barometer_available", Double.isFinite(peerPressure()),
                        "remote_compass_reliable", remoteCompassReliable,
                        "position_suspect", positionSuspect(),
                        "own_fix_age_ms", own == null ? -1 : now() - own.received,
                        "remote_fix_age_ms", remote == null ? -1 : now() - remote.received,
                        "source", relation == null ? "none" : relation.radio ? "radio" : "gps",
                        "source_technology", relation == null ? -1 : relation.technology,
                        "distance_m", relation == null ? Double.NaN : relation.distance,
                        "rssi_calibrated", relation != null && relation.calibrated,
                        "uncertainty_m", relation == null ? Double.NaN : relation.uncertainty,
                        "radio", rangingDiagnostics());
            }
        } else if (trace.active()) {
            trace.end(protocol.reason);
            tracedState = "";
        }
        // Listeners are iterated over a copy, so they may attach or detach during their callback.
        for (Listener listener : new ArrayList<>(listeners)) listener.changed();
    }
}
