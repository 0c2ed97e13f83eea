/*
 * Runs one platform ranging session against a single peer and carries its out-of-band bytes
 * through a listener. The constructor registers a capabilities callback on the main looper. When a
 * reported availability map contains the value 3 and no session exists yet, start() builds a
 * device handle around the inner Link transport, picks an initiator or responder config and starts
 * the session. Session callbacks turn platform events into state strings and each result into a
 * FindRange, and only ranges that FindRange.fresh accepts reach listener.measured. Link sends the
 * platform's outgoing bytes to listener.send and buffers peer bytes from receive() until the
 * platform registers for them.
 */
package org.telegram.messenger.nearby;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.ranging.RangingConfig;
import android.ranging.RangingData;
import android.ranging.RangingDevice;
import android.ranging.RangingManager;
import android.ranging.RangingMeasurement;
import android.ranging.RangingPreference;
import android.ranging.RangingSession;
import android.ranging.oob.DeviceHandle;
import android.ranging.oob.TransportHandle;

import java.time.Duration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public final class AndroidFindRanging implements AutoCloseable {
    /**
     * The listener gets state strings such as "opened", "measuring:" plus a technology, or
     * "unavailable", along with accepted ranges and copies of outgoing transport data of at most
     * 16384 bytes each.
     */
    public interface Listener {
        void state(String state);

        void measured(FindRange range);

        void send(byte[] data);
    }

    /**
     * Platform callbacks and every Link queue operation are posted to this main-looper handler, so
     * the counters and Link fields are touched from that one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String peer;
    private final boolean initiator;
    private final boolean fallback;
    private final Listener listener;
    private final FindTrace trace;
    private final BluetoothDevice bluetoothDevice;
    private final RangingManager manager;
    private final Link link = new Link();
    private final RangingManager.RangingCapabilitiesCallback capabilities;
    private RangingSession session;
    /**
     * Set once by close(), and every callback checks it first, so platform events that arrive
     * after closing produce no state, trace or measurement.
     */
    private volatile boolean closed;
    /**
     * Counts every result that carried a distance, while accepted counts only those that passed
     * the freshness check, so diagnostics can show how many were rejected.
     */
    private long results;
    private long accepted;
    private long lastAge;
    /**
     * Stays NaN until the first result, which keeps last_distance_m out of diagnostics because
     * org.json refuses non-finite doubles.
     */
    private double lastDistance = Double.NaN;
    private int lastConfidence;
    private int lastTechnology;

    // Ranging starts from the capability callback once a technology becomes available.
    public AndroidFindRanging(
            Context context, String peer, boolean initiator, boolean fallback, BluetoothDevice bluetoothDevice,
            FindTrace trace, Listener listener
    ) {
        this.listener = listener;
        this.peer = peer;
        this.initiator = initiator;
        this.fallback = fallback;
        this.trace = trace;
        this.bluetoothDevice = bluetoothDevice;
        manager = context.getSystemService(RangingManager.class);
        // The platform calls this through main::post, so it runs on the main thread. A session is
        // started at most once because start() returns when session is set, and a later loss of
        // availability only reports "unavailable" without stopping a running session.
        capabilities = value -> {
            if (closed) return;
            trace.event("capabilities", "availability", String.valueOf(value.getTechnologyAvailability()));
            boolean available = value.getTechnologyAvailability().containsValue(3);
            if (available && session == null) start();
            else if (!available) state("unavailable");
        };
        // With no ranging service the object reports "unsupported" and registers nothing, and
        // close() then skips unregistering.
        if (manager == null) state("unsupported");
        else try{
            // A missing permission surfaces as SecurityException and becomes "permission". Any
            // other runtime failure is traced by class name and reported as "unavailable".
            manager.registerCapabilitiesCallback(main::post, capabilities);
        }catch(SecurityException error){
            state("permission");
        }catch(RuntimeException error){
            trace.event("ranging_error", "type", error.getClass().getSimpleName());
            state("unavailable");
        }
    }

    /**
     * Returns a snapshot of the counters and last result. A JSONException is swallowed, so the
     * caller may receive a partly filled object.
     */
    public JSONObject diagnostics(){
        JSONObject object=new JSONObject();
        try{
            object.put("results",results).put("accepted",accepted).put("age_ms",lastAge).put("confidence",lastConfidence).put("technology",lastTechnology);
            if(Double.isFinite(lastDistance)) object.put("last_distance_m",lastDistance);
        }catch(JSONException ignored){
        }
        return object;
    }

    /**
     * Runs on whichever thread calls it: the constructor's thread for early failures and the main
     * thread for platform callbacks.
     */
    private void state(String state) {
        trace.event("ranging_state", "state", state);
        listener.state(state);
    }

    // The error is twice the distance standard deviation when the platform exposes it.
    static FindRange measurement(RangingData data) {
        if (data == null || data.getDistance() == null) return null;
        RangingMeasurement data_distance = data.getDistance();
        RangingMeasurement data_azimuth = data.getAzimuth();
        double error = Double.NaN;
        try{
            if((Boolean)data.getClass().getMethod("hasDistanceStandardDeviation").invoke(data)){
                error=(Double)data.getClass().getMethod("getDistanceStandardDeviationMeters").invoke(data)*2;
            }
        }catch(ReflectiveOperationException ignored){
        }
        return measurement(
                data_distance.getMeasurement(), error, data_azimuth == null ? Double.NaN : data_azimuth.getMeasurement(),
                data_azimuth == null ? 0 : data_azimuth.getConfidence(), data.getRangingTechnology(),
                data_distance.getConfidence(), data.getTimestampMillis()
        );
    }

    /**
     * Keeps the azimuth only when its confidence is at least 1. For example, azimuth 30 with
     * confidence 0 becomes NaN, while confidence 2 keeps 30. The other values pass through
     * unchanged.
     */
    static FindRange measurement(double distance, double error, double azimuth, int azimuth_confidence, int technology, int confidence, long time) {
        return new FindRange(
                distance, error, azimuth_confidence >= 1 ? azimuth : Double.NaN,
                technology, confidence, time
        );
    }

    private void start() {
        // Makes repeated capability callbacks harmless and blocks any start after close.
        if (closed || session != null) return;
        trace.event("ranging_strategy", "fallback", fallback);
        try {
            // The UUID is name-based on the peer's UTF-8 bytes, so the same peer string always
            // yields the same device id.
            RangingDevice device = RangingDeviceBuilderFactory.newBuilder()
                    .setUuid(UUID.nameUUIDFromBytes(peer.getBytes(StandardCharsets.UTF_8))).build();
            DeviceHandle.Builder deviceHandle = DeviceHandleBuilderFactory.newBuilder(
                    device, link
            );
            // setBluetoothDevice is called by name, so on platforms without it the handle is built
            // without a Bluetooth target and the trace records false.
            if (bluetoothDevice != null) try {
                deviceHandle.getClass().getMethod("setBluetoothDevice", BluetoothDevice.class).invoke(deviceHandle, bluetoothDevice);
                trace.event("ranging_ble_target", "provided", true);
            } catch (ReflectiveOperationException not_available) {
                trace.event("ranging_ble_target", "provided", false);
            }
            DeviceHandle handle = deviceHandle.build();
            // The initiator asks for intervals between 200 ms and 2 s, ranging mode 3 and security
            // level 0. The responder config only wraps the handle.
            RangingConfig config = initiator ? (SlowestIntervalConversion.set(FastestIntervalConversion.set(
                    InitiatorConfigBuilderFactory.newBuilder().addDeviceHandle(handle), Duration.ofMillis(200)),
                    Duration.ofSeconds(2))
                    .setRangingMode(3)
                    .setSecurityLevel(0).build()) : ResponderConfigBuilderFactory.newBuilder(handle).build();

            // Callbacks are posted to the main handler, and each one drops its event once closed
            // is set.
            session = manager.createRangingSession(main::post, new RangingSession.Callback() {

                public void onOpened() {
                    if (!closed) state("opened");
                }

                public void onOpenFailed(int reason) {
                    if (!closed) state("unavailable:" + reason);
                }

                public void onClosed(int reason) {
                    if (!closed) state("closed:" + reason);
                }

                public void onStarted(RangingDevice peer, int technology) {
                    if (!closed) state("measuring:" + technology);
                }

                public void onStopped(RangingDevice peer, int reason) {
                    if (!closed) state("stopped:" + reason);
                }

                // Results without a distance are only traced. Otherwise the counters and last
                // values are updated before the freshness check, so diagnostics also reflect
                // rejected results, and only fresh ones increment accepted and reach the listener.
                public void onResults(RangingDevice peer, RangingData value) {
                    if (closed) return;
                    FindRange data = measurement(value);
                    if (data == null) trace.event("ranging_result", "distance_missing", true);
                    else {
                        results++;
                        // If elapsedRealtime is 10500 and the measurement time is 10200, lastAge
                        // becomes 300 ms.
                        lastAge = SystemClock.elapsedRealtime() - data.measured;
                        lastConfidence = data.confidence;
                        lastTechnology = data.technology;
                        lastDistance = data.metres;
                        boolean fresh = data.fresh(SystemClock.elapsedRealtime());
                        trace.event("ranging_result", "distance_m", data.metres, "error_m", data.error, "age_ms", lastAge, "confidence", lastConfidence, "technology", lastTechnology, "accepted", fresh);
                        if (fresh) {
                            accepted++;
                            listener.measured(data);
                        }
                    }
                }
            });
            // The role follows the initiator flag. Angle of arrival and sensor fusion are switched
            // off, and notification type 1 is requested.
            session.start(RangingPreferenceBuilderFactory.newBuilder(initiator ? RangingPreference.DEVICE_ROLE_INITIATOR : RangingPreference.DEVICE_ROLE_RESPONDER, config)
                    .setSessionConfig(SessionConfigBuilderFactory.newBuilder().setAngleOfArrivalNeeded(false)
                            .setSensorFusionParams(SensorFusionParamsBuilderFactory.newBuilder().setSensorFusionEnabled(false).build())
                            .setDataNotificationConfig(DataNotificationConfigBuilderFactory.newBuilder()
                                    .setNotificationConfigType(1).build()).build()).build());
        } catch (RuntimeException error) {
            // If the failure comes from session.start, session has already been assigned, so later
            // capability callbacks will not try start() again.
            trace.event("ranging_error", "type", error.getClass().getSimpleName());
            state("unavailable");
        }
    }

    public void receive(byte[] data) {
        // Peer bytes are taken only while open and when they are no larger than 16384 bytes.
        // Anything else is dropped silently, and the clone lets the caller reuse its buffer.
        if (!closed && data != null && data.length <= 16384) {
            trace.event("oob_receive", "bytes", data.length);
            link.receive(data.clone());
        }
    }

    @Override
    public void close() {
        // Repeated calls return at once. closed is set before teardown, so callbacks fired by stop
        // or close are ignored. Unregister, stop and close each have their own catch, so one
        // failure does not skip the later steps.
        if (closed) return;
        closed = true;
        trace.event("ranging_close", "diagnostics", diagnostics());
        if (manager != null) try {
            manager.unregisterCapabilitiesCallback(capabilities);
        } catch (RuntimeException stale) {
        }
        if (session != null) {
            try {
                session.stop();
            } catch (RuntimeException already_closed) {
            }
            try {
                session.close();
            } catch (RuntimeException already_closed) {

            }
            session = null;
        }
        // Clearing is posted, so receive and registration tasks already queued run first. Their
        // deliveries still check closed before reaching the platform.
        link.close();
    }

    /**
     * The transport the platform uses for out-of-band messages. Outgoing data goes to
     * listener.send, and incoming data waits in a queue of at most 16 messages until a receive
     * callback is registered.
     */
    private final class Link implements TransportHandle, AutoCloseable {
        private final ArrayDeque<byte[]> waiting = new ArrayDeque<>();
        private Executor executor;
        private TransportHandle.ReceiveCallback callback;

        /**
         * Registration is posted so that it is ordered with receive(). The waiting queue is then
         * flushed in arrival order before any newer message.
         */
        public void registerReceiveCallback(Executor executor, TransportHandle.ReceiveCallback receiver) {
            main.post(() -> {
                if (closed) return;
                this.executor = executor;
                callback = receiver;
                while (!waiting.isEmpty()) deliver(waiting.removeFirst());
            });
        }

        /**
         * Oversized or null data is dropped. The copy is made before posting, so the platform may
         * reuse its buffer right away.
         */
        public void sendData(byte[] data) {
            if (data == null || data.length > 16384) return;
            byte[] copy = data.clone();
            main.post(() -> {
                if (!closed) {
                    trace.event("oob_send", "bytes", copy.length);
                    listener.send(copy);
                }
            });
        }

        /**
         * Runs on the main thread. While no callback is set, messages beyond the 16th waiting one
         * are discarded.
         */
        void receive(byte[] data) {
            main.post(() -> {
                if (callback == null) {
                    if (waiting.size() < 16) waiting.addLast(data);
                } else deliver(data);
            });
        }

        /**
         * Reads the receiver when it is queued, and rechecks closed on the executor thread, so
         * nothing is delivered to the platform after close.
         */
        private void deliver(byte[] data) {
            ReceiveCallback receiver = callback;
            executor.execute(() -> {
                if (!closed) receiver.onReceiveData(data);
            });
        }

        /**
         * Clearing runs on the main thread like every other access to these fields, so it never
         * races with registration or queuing.
         */
        public void close() {
            main.post(() -> {
                waiting.clear();
                callback = null;
                executor = null;
            });
        }
    }
}
