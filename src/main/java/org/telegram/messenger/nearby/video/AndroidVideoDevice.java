/*
 * Captures camera frames into a hardware encoder and splits each encoded frame into packets for
 * the interested peers. Incoming peer packets are reassembled, ordered and decoded onto per-device
 * Surfaces, and compact feedback in the other direction drives bitrate, frame rate, size and codec
 * choice. Public entry points copy their arguments and post work to one handler thread, which also
 * receives the camera, encoder and decoder callbacks; counters read by metrics() are volatile or
 * atomic so they can be read from other threads. The generation counters epoch and sessionEpoch
 * are bumped on each teardown, so late callbacks from a replaced camera, session or encoder are
 * ignored.
 */
package org.telegram.messenger.nearby.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.Objects;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.nearby.media.MediaDecodeLedger;
import org.telegram.messenger.nearby.media.MediaDurationHistogram;
import org.telegram.messenger.nearby.media.NearbyMediaObserver;

/// Camera capture, hardware video encode/decode and Surface lifecycle. All mutable codec state is
/// confined to one handler thread; public methods only copy their arguments and post.
public final class AndroidVideoDevice implements AutoCloseable {
    /**
     * The index into this array is the codec id carried in packets and used in the capability
     * masks: 0 for AVC, 1 for HEVC and 2 for AV1, so bit 1<<id marks support for that codec.
     */
    private static final String[] MIMES = {
            MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC,
            MediaFormat.MIMETYPE_VIDEO_AV1
    };
    /**
     * Outbound transport, called on the handler thread with one packet per call; one frame may
     * produce several calls per peer.
     */
    public interface Wire {
        void send(String device, byte[] bytes);
    }

    /**
     * Called on the handler thread. format passes the local sensor rotation for self and the
     * rotation carried in the packet for a remote sender.
     */
    public interface Observer {
        void failed(String reason);

        void format(String sender, int width, int height, int hardwareRotation);
    }

    /**
     * Owns all codec, camera and map state; display priority keeps frame handling prompt.
     */
    private final HandlerThread thread = new HandlerThread("tg-video",
            Process.THREAD_PRIORITY_DISPLAY);
    final Handler handler;
    private final Context context;
    /**
     * Time a frame packet waited between its arrival in receive() and its processing on the
     * handler.
     */
    private final MediaDurationHistogram ingressResidence = new MediaDurationHistogram();
    /**
     * Time from queuing a frame into a decoder to releasing its output to the Surface.
     */
    private final MediaDurationHistogram decodeRelease = new MediaDurationHistogram();
    private final AtomicLong ingressOffered = new AtomicLong();
    private final AtomicLong ingressAccepted = new AtomicLong();
    private final AtomicLong ingressRejected = new AtomicLong();
    /**
     * Written only on the handler thread; volatile so metrics() can read them elsewhere without
     * locking.
     */
    private volatile long ingressExpired, completeFrames, decodeSubmitted, decodeExpired,
            decodeDropped, decodeAssociationMissing;
    private volatile long assemblyExpired;
    private volatile long lateParts;
    /**
     * Session id; packets carrying another value are dropped, and every outgoing packet is stamped
     * with it.
     */
    private volatile long room;
    private final String self;
    private final Wire wire;
    /**
     * One Receiver per remote device, created on its first non-feedback packet and closed when the
     * device leaves the peer set.
     */
    final Map<String, Receiver> receivers = new HashMap<>();
    private final Observer observer;
    /**
     * Per peer, the codec bits (2 for HEVC, 4 for AV1) that the peer last reported it can decode
     * in hardware.
     */
    private final Map<String, Integer> codecMasks = new HashMap<>();
    /**
     * Yields an audio load level that VideoRateControl.audioBudget turns into a bitrate ceiling;
     * it stays 0 until audioPressure replaces it.
     */
    private IntSupplier audioPressure = () -> 0;
    // Rate controllers per receiving peer, fed by that peer's feedback.
    final Map<String, VideoRateControl> rates = new HashMap<>();
    /**
     * Per peer, the time of its last feedback: positive when the peer reported a visible Surface,
     * negated when it did not. A negative entry excludes the peer from adaptation and from frame
     * sending.
     */
    final Map<String, Long> interested = new HashMap<>();
    /**
     * Seeded when a peer joins and refreshed on each valid feedback packet.
     */
    final Map<String, Long> feedbackAt = new HashMap<>();
    private final Map<String, Surface> surfaces = new HashMap<>();
    /**
     * Remote devices only; peers() swaps in a new set instead of changing this one.
     */
    Set<String> peers = new HashSet<>();
    /**
     * Receive tasks posted but not yet finished; bounded at 256 before posting.
     */
    private final AtomicInteger incoming = new AtomicInteger();
    boolean sending;
    /**
     * Bumped by every openCamera and stopCamera. Camera, encoder and orientation callbacks capture
     * the value at open time and act only while it still matches.
     */
    int epoch;
    /**
     * The same scheme for capture sessions, so a superseded session configuration closes itself.
     */
    private int sessionEpoch;
    private CameraDevice camera;
    private CameraCaptureSession capture;
    private MediaCodec encoder;
    private Surface input;
    /**
     * Outgoing frame sequence; receivers treat gaps in it as loss and then wait for a key frame.
     */
    private int sequence;
    private long started, lastKey, lastRateChange;
    public volatile long renderedFrames;
    public volatile long waitingKeyFrames;
    public volatile long networkGaps;
    public volatile long decodeOverruns;
    public volatile long receivedBytes;
    /**
     * Latest codec-config output, prepended to each key frame so a receiver can start decoding at
     * any key frame.
     */
    private byte[] config = new byte[0];
    /**
     * Target width derived from the 120 kbit/s starting budget, with a 4:3 height; openCamera
     * replaces both with the closest camera output size.
     */
    private int width = VideoRateControl.width(120000), height = width * 3 / 4;
    private int desiredWidth = width, bitrate = 120000,
            fps = VideoRateControl.fps(120000), codecId;
    /**
     * Hardware capability bits indexed by codec id; bit 0 (AVC) is never set, and a codec that
     * fails at runtime loses its bit.
     */
    private int encodeMask, decodeMask;
    private boolean front = true;
    /**
     * Encoded frames above 256 KiB, config bytes included, are not sent.
     */
    private static final int MAX_FRAME = 262144;


    /**
     * rotation is the value carried in each outgoing frame, recomputed from sensor orientation,
     * device rotation and lens facing.
     */
    int sensorRotation, deviceRotation, rotation = 90;
    private OrientationEventListener orientationListener;
    boolean cameraFront;
    private boolean disableAutoRotateCrop;
    public volatile int
            currentBitrate = 120000,
            currentFps = 24,
            currentWidth = 640,
            currentHeight = 480;
    public volatile boolean hardwareEncoder;
    public volatile String encoderName = "";
    public volatile long encodedFrames, encodedBytes, droppedFrames;

    /**
     * Starts the worker thread at once, then queues capability probing and the first feedback
     * tick, so both run before any work posted later.
     */
    public AndroidVideoDevice(@NonNull Context context, long room, String self, Wire wire,
                              Observer observer) {
        this.context = context.getApplicationContext();
        this.room = room;
        this.self = self;
        this.wire = wire;
        this.observer = observer;
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(this::codecs);
        handler.post(tick);
    }

    /**
     * Posted so the supplier is swapped on the handler thread, where adapt reads it.
     */
    public void audioPressure(IntSupplier supplier) {
        handler.post(() -> audioPressure = supplier);
    }

    /**
     * Fills encodeMask and decodeMask with hardware-accelerated HEVC and AV1 support. Below API 29
     * hardware status cannot be queried, so nothing is set and only AVC is used; probing errors
     * are swallowed, which leaves the masks partial.
     */
    private void codecs() {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !info.isHardwareAccelerated()) continue;
                // Starting at 1 keeps AVC out of the masks; AVC is what adapt and openCamera fall
                // back to when no other bit is available.
                for (int i = 1; i < MIMES.length; i++)
                    for (String type : info.getSupportedTypes())
                        if (type.equalsIgnoreCase(MIMES[i]))
                            if (info.isEncoder()) encodeMask |= 1 << i;
                            else decodeMask |= 1 << i;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the counters from the caller's thread while the handler keeps updating them, so values
     * can be mutually inconsistent; the JSON marks the snapshot as approximate and reports
     * end-to-end latency as unavailable.
     */
    public JSONObject metrics() {
        JSONObject o = new JSONObject();
        try {
            o.put("schema", 1).put("snapshot_approximate", true)
                    .put("data_ingress_offered", ingressOffered.get())
                    .put("data_ingress_accepted", ingressAccepted.get())
                    .put("data_ingress_rejected", ingressRejected.get())
                    .put("data_ingress_expired", ingressExpired)
                    .put("complete_frames", completeFrames)
                    .put("decode_submitted", decodeSubmitted)
                    .put("decode_expired", decodeExpired).put("decode_dropped", decodeDropped)
                    .put("surface_released", renderedFrames)
                    .put("decode_association_missing", decodeAssociationMissing)
                    .put("assembly_expired", assemblyExpired).put("late_parts", lateParts)
                    .put("ingress_residence", new JSONObject(ingressResidence.snapshot().asMap()))
                    .put("decode_to_release", new JSONObject(decodeRelease.snapshot().asMap()))
                    .put("qa_trace_enabled", false)
                    .put("e2e", new JSONObject().put("available", false)
                            .put("reason",
                                    "wire_stamp_is_encode_ready_not_capture_and_sink_is_surface_release"));
        } catch (JSONException ignored) {
        }
        return o;
    }

    /**
     * Copying the collection and removing self on the caller's thread keeps later changes by the
     * caller from racing the handler.
     */
    public void peers(Collection<String> devices) {
        Set<String> copy = new HashSet<>(devices);
        copy.remove(self);
        handler.post(() -> {
            peers = copy;
            // Drops the state of departed peers; newcomers get a feedback time of now.
            codecMasks.keySet().retainAll(copy);
            rates.keySet().retainAll(copy);
            interested.keySet().retainAll(copy);
            feedbackAt.keySet().retainAll(copy);
            for (String peer : copy)
                if (!feedbackAt.containsKey(peer))
                    feedbackAt.put(peer, SystemClock.elapsedRealtime());
            // Iterates over a copy because removing from receivers while looping over it would
            // fail.
            for (String peer : new ArrayList<>(receivers.keySet()))
                if (!copy.contains(peer))
                    receivers.remove(peer).close();
        });
    }

    /**
     * Switches to a new room id, so incoming packets with the old id are dropped. Each receiver
     * clears its partial frames and queues and waits for a key frame; zeroing reported lets the
     * urgent report pass its throttle at once. lastKey is cleared so requestKey is not held back
     * by its 500 ms limit.
     */
    public void rebindRoom(long randomId) {
        handler.post(() -> {
            if (closed || room == randomId) return;
            room = randomId;
            for (Receiver r : receivers.values()) {
                r.assembler.clear();
                r.complete.clear();
                r.needKey = true;
                r.last = -1;
                r.queued = null;
                r.queuedBytes = null;
                r.decodeQueue.clear();
                r.reported = 0;
                r.report(true);
            }
            lastKey = 0;
            requestKey();
        });
    }

    /**
     * Compared by identity, so passing the same Surface again does nothing. For self, capture is
     * reconfigured to add or drop the preview; for a remote peer, the decoder bound to the old
     * Surface is closed and an urgent report asks the sender for a key frame.
     */
    public void surface(String device, Surface value) {
        handler.post(() -> {
            if (closed) return;
            if (surfaces.get(device) == value) return;
            if (value == null) surfaces.remove(device);
            else surfaces.put(device, value);
            if (device.equals(self)) {
                if (camera != null && input != null) configureCamera();
            } else {
                Receiver r = receivers.get(device);
                if (r != null) {
                    r.closeDecoder();
                    r.assembler.clear();
                    r.complete.clear();
                    r.needKey = true;
                    r.last = -1;
                    r.reported = 0;
                    r.report(true);
                }
            }
        });
    }

    /**
     * Always tears down first, so toggling or switching lens restarts capture and encoding from
     * scratch; started records when sending began.
     */
    public void camera(boolean enabled, boolean useFront) {
        handler.post(() -> {
            if (closed) return;
            stopCamera();
            sending = enabled;
            front = useFront;
            if (enabled) {
                started = SystemClock.elapsedRealtime();
                openCamera();
            }
        });
    }

    /**
     * May be called from any thread. Parsing and the self and room filters run here, and only
     * packets that pass are posted. Kind 1 packets are frame parts and kind 2 are feedback; only
     * frame parts count in the ingress metrics.
     */
    public void receive(@NonNull String device, byte[] data) {
        if (self.equals(device)) return;
        final VideoPacket packet;
        try {
            packet = VideoPacket.parse(data);
        } catch (IllegalArgumentException invalid) {
            return;
        }
        if (packet.room != room) return;
        final boolean frame = packet.kind == 1;
        if (frame) ingressOffered.incrementAndGet();
        // Account before posting so a callback storm cannot create unbounded handler tasks.
        if (incoming.incrementAndGet() > 256) {
            // The slot is given back because no task will run to release it.
            incoming.decrementAndGet();
            if (frame) ingressRejected.incrementAndGet();
            return;
        }
        final long enqueuedAt = SystemClock.elapsedRealtime();
        // post returns false once the looper has quit, as after close; the slot is then released
        // and the frame counted as rejected.
        if (!handler.post(() -> {
            try {
                final long startedAt = SystemClock.elapsedRealtime();
                // Checked again on the handler thread because the room or peer set may have
                // changed while the task waited.
                if (closed || packet.room != room || !peers.contains(device)) {
                    if (frame) ingressExpired++;
                    return;
                }
                long waited = startedAt - enqueuedAt;
                // A packet that waited more than 150 ms in the queue is discarded as too old for
                // live video.
                if (waited > 150) {
                    if (frame) ingressExpired++;
                    return;
                }
                if (frame) ingressResidence.record(waited);
                // Kinds other than 2 go to the sender's Receiver, which is created on demand.
                if (packet.kind == 2) feedback(device, packet);
                else {
                    Receiver r = receivers.get(device);
                    if (r == null) {
                        r = new Receiver(device);
                        receivers.put(device, r);
                    }
                    r.receive(packet);
                }
            } finally {
                // The finally block releases the slot even if processing throws.
                incoming.decrementAndGet();
            }
        })) {
            incoming.decrementAndGet();
            if (frame) ingressRejected.incrementAndGet();
            return;
        }
        if (frame) ingressAccepted.incrementAndGet();
    }

    /// Receiver-to-sender control: delivery counters, decode time, flags and byte count.
    private void feedback(String device, VideoPacket packet) {
        byte[] b = packet.payload;
        // Payload layout written by Receiver.report: received, lost and decode ms as ints, one
        // flags byte, then a byte count as an int, 17 bytes in a single part.
        if (b.length != 17 || packet.parts != 1) return;
        ByteBuffer buffer = ByteBuffer.wrap(b);
        int received = buffer.getInt(), lost = buffer.getInt(), feedbackDecodeMs = buffer.getInt();
        int feedbackFlags = buffer.get() & 255;
        int feedbackBytes = buffer.getInt();
        // Implausible counters reject the whole packet, so none of the per-peer state below
        // changes.
        if (received < 0 || received > 500 || lost < 0 || lost > 10_000 || feedbackDecodeMs < 0
                || feedbackBytes < 0) return;
        // packet.stamp echoes the sender's own frame stamp that the receiver last saw, so age
        // approximates the time from encoding to feedback on this device's clock.
        long now = SystemClock.elapsedRealtime(), age = now - packet.stamp;
        // Flag bits 3 and 4 carry the peer's decodeMask shifted left by 2; shifting back and
        // masking with 6 recovers HEVC (2) and AV1 (4). For example, flags 27 (binary 11011) give
        // 6, both codecs.
        codecMasks.put(device, feedbackFlags >> 2 & 6);
        // Bit 1 means the peer has a valid Surface; the sign of the stored time records that.
        interested.put(device, (feedbackFlags & 2) != 0 ? now : -now);
        feedbackAt.put(device, now);
        // A peer that is visible (bit 1) and waiting for a key frame (bit 0) triggers a throttled
        // sync-frame request.
        if ((feedbackFlags & 3) == 3) requestKey();
        // Rate control is fed only when the age is plausible and the report covers at least one
        // frame.
        if (age >= 0 && age <= 10_000 && received + lost != 0) {
            rates.computeIfAbsent(device, d -> new VideoRateControl()).report(received, lost, feedbackDecodeMs, age);
            adapt(now);
        }
    }

    /// Chooses the shared encoder profile from the weakest current receiver.
    final void adapt(long now) {
        // Starts from the audio-derived ceiling and every local hardware codec. Each interested
        // peer then narrows the mask to its decode bits and lowers the bitrate to its own
        // controller's value; a peer with no interest entry counts as interested.
        int bitrate = VideoRateControl.audioBudget(audioPressure.getAsInt()), mask = encodeMask;
        boolean active = false;
        for (String peer : peers) {
            if (interested.getOrDefault(peer, now) < 0) {
                continue;
            }
            active = true;
            mask &= codecMasks.getOrDefault(peer, 0);
            bitrate = Math.min(bitrate, rates.computeIfAbsent(peer, ignored -> new VideoRateControl()).bitrate());
        }
        // With no interested peer or no running encoder, the profile is left as it is.
        if (!active || encoder == null) return;
        // The bitrate changes live without restarting the encoder; a rejected change is ignored.
        if (bitrate != this.bitrate) {
            this.bitrate = bitrate;
            Bundle parameters = new Bundle();
            parameters.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            try {
                encoder.setParameters(parameters);
            } catch (Exception ignored) {
            }
        }
        int nextFps = VideoRateControl.fps(bitrate), nextWidth = VideoRateControl.width(bitrate);
        // Hysteresis on growth: a larger width is held back while the bitrate is below 90 kbit/s
        // for widths under 320, or below 240 kbit/s otherwise.
        if (nextWidth > desiredWidth
                && bitrate < (desiredWidth < 320 ? 90_000 : 240_000))
            nextWidth = desiredWidth;
        // Prefers HEVC, then AV1, then AVC: mask 6 gives 1, mask 4 gives 2 and mask 0 gives 0.
        int nextCodec = (mask & 2) != 0 ? 1 : ((mask & 4) != 0 ? 2 : 0);
        boolean nextSize = desiredWidth != nextWidth;
        currentBitrate = this.bitrate;
        // Restarts are limited to one per 5 s, except a switch to AVC, which applies at once; with
        // size, fps and codec unchanged nothing restarts. For example, an fps change 2 s after the
        // last restart is skipped, and after 6 s it restarts capture.
        if ((now - lastRateChange <= 5_000 && !(nextCodec == 0 && codecId != 0)) || (!nextSize && this.fps == nextFps && codecId == nextCodec)) return;
        lastRateChange = now;
        desiredWidth = width = nextWidth;
        height = width * 3 / 4;
        this.fps = nextFps;
        codecId = nextCodec;
        // stopCamera clears sending, so the flag is saved and restored around the restart.
        boolean wasSending = sending;
        stopCamera();
        sending = wasSending;
        openCamera();
    }

    /**
     * At most one sync-frame request per 500 ms; lastKey moves only when the request succeeds.
     */
    private void requestKey() {
        if (encoder == null || SystemClock.elapsedRealtime() - lastKey < 500) return;
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            encoder.setParameters(params);
            lastKey = SystemClock.elapsedRealtime();
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        // New generation; callbacks from this open act only while epoch still equals it.
        final int generation = ++epoch;
        try {
            CameraManager manager =
                    (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String candidate = null;
            // Takes the first camera with the requested facing, or else the first camera listed.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics info = manager.getCameraCharacteristics(id);
                if (candidate == null) candidate = id;
                if (Objects.equals(info.get(CameraCharacteristics.LENS_FACING),
                        front ? CameraCharacteristics.LENS_FACING_FRONT
                                : CameraCharacteristics.LENS_FACING_BACK)) {
                    candidate = id;
                    break;
                }
            }
            if (candidate == null) throw new IllegalStateException("No camera");
            CameraCharacteristics info = manager.getCameraCharacteristics(candidate);
            sensorRotation = info.get(CameraCharacteristics.SENSOR_ORIENTATION) == null ? 0 : info.get(CameraCharacteristics.SENSOR_ORIENTATION);
            cameraFront = Objects.equals(info.get(CameraCharacteristics.LENS_FACING), CameraCharacteristics.LENS_FACING_FRONT);
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // The display rotation index is turned into negative degrees and normalized.
            deviceRotation = windowManager == null ? 0 : VideoGeometry.normalize(-90 * windowManager.getDefaultDisplay().getRotation());
            rotation = VideoGeometry.encodedRotation(sensorRotation, deviceRotation, cameraFront);
            // Reset on each open and set only when the camera lists the NONE rotate-and-crop mode,
            // which configureCamera then requests.
            disableAutoRotateCrop = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                int[] rotateAndCrop = info.get(CameraCharacteristics.SCALER_AVAILABLE_ROTATE_AND_CROP_MODES);
                if (rotateAndCrop != null) {
                    for (int value : rotateAndCrop) {
                        if (value == CameraMetadata.SCALER_ROTATE_AND_CROP_NONE) {
                            disableAutoRotateCrop = true;
                            break;
                        }
                    }
                }
            }
            // Tied to this generation; its updates are posted to the handler and dropped once the
            // camera is reopened or stopped.
            orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override public void onOrientationChanged(int orientation) {
                    // For example, 50 degrees gives 95/90*90 = 90, and 316 gives 361/90*90 = 360
                    // before normalizing.
                    if (orientation == ORIENTATION_UNKNOWN) return;
                    // Snap the reported angle to the nearest quarter turn.
                    final int value = VideoGeometry.normalize((orientation + 45) / 90 * 90);
                    handler.post(() -> {
                        if (generation != epoch || deviceRotation == value) return;
                        deviceRotation = value;
                        rotation = VideoGeometry.encodedRotation(sensorRotation, value, cameraFront);
                    });
                }
            };
            if (orientationListener.canDetectOrientation()) orientationListener.enable();
            StreamConfigurationMap map = info.get(
                    CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Picks the output size whose width is closest to the target, keeping the first on
            // ties; the height comes from that size, so the aspect ratio may differ from 4:3. With
            // a 320 target and sizes 352 and 320, 320 wins.
            Size[] sizes = map.getOutputSizes(MediaCodec.class);
            if (sizes != null && sizes.length > 0) {
                Size selected = sizes[0];
                for (Size option : sizes)
                    if (Math.abs(option.getWidth() - width)
                            < Math.abs(selected.getWidth() - width)) selected = option;
                width = selected.getWidth();
                height = selected.getHeight();
            }
            MediaFormat format =
                    MediaFormat.createVideoFormat(MIMES[codecId], width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // A key frame every 2 seconds, in addition to explicit requests.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            if (codecId == 0)
                format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // With no B-frames, output order matches capture order, so each frame can be sent
                // as soon as it is encoded.
                format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
                format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, fps);
            }
            encoder = MediaCodec.createEncoderByType(MIMES[codecId]);
            encoderName = encoder.getName();
            // Reported as hardware only on API 29 and above; older versions always report false.
            hardwareEncoder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && encoder.getCodecInfo().isHardwareAccelerated();
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface is created between configure and start, and the camera renders
            // into it.
            input = encoder.createInputSurface();
            MediaCodec.Callback callback = new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(@NonNull MediaCodec codec,
                                                   int index) {
                }

                @Override
                public void onOutputBufferAvailable(@NonNull MediaCodec codec,
                                                    int index, @NonNull MediaCodec.BufferInfo info) {
                    try {
                        // Output from a stale generation, or produced while not sending, is
                        // released without being sent.
                        if (generation != epoch || !sending) return;
                        ByteBuffer output = codec.getOutputBuffer(index);
                        if (output == null || info.size <= 0) return;
                        ((Buffer) output).position(info.offset);
                        ((Buffer) output).limit(info.offset + info.size);
                        byte[] frame = new byte[info.size];
                        output.get(frame);
                        // Config buffers are stored rather than sent; they reach peers inside the
                        // next key frame.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                            config = frame;
                        else {
                            boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                            if (key && config.length > 0) {
                                byte[] complete = new byte[config.length + frame.length];
                                System.arraycopy(config, 0, complete, 0, config.length);
                                System.arraycopy(frame, 0, complete, config.length, frame.length);
                                frame = complete;
                            }
                            // Oversized frames are dropped and a key frame is requested instead.
                            if (frame.length > MAX_FRAME) {
                                droppedFrames++;
                                requestKey();
                                return;
                            }
                            encodedFrames++;
                            encodedBytes += frame.length;
                            long stamp = SystemClock.elapsedRealtime();
                            // Splits the frame into parts, each carrying room, kind 1, sequence,
                            // stamp, key flag, size, rotation and codec id.
                            List<byte[]> packets = VideoPacket.pack(room,
                                    1,
                                    ++sequence, stamp, key ? 1 : 0, width,
                                    height, rotation, codecId, frame);
                            for (String peer : peers) {
                                // Non-AVC frames go only to peers whose reported mask has that
                                // codec's bit; AVC frames go to every peer.
                                if (codecId != 0 && (codecMasks.getOrDefault(peer, 0) & (1 << codecId)) == 0) continue;
                                // A peer with no interest entry gets a default equal to stamp, so
                                // it counts as recently interested and receives frames.
                                long seen = interested.getOrDefault(peer, stamp);
                                // Frames are sent only while the peer's last feedback was positive
                                // and at most 3 s old.
                                if (seen >= 0 && stamp - seen <= 3000)
                                    for (byte[] part : packets) wire.send(peer, part);
                            }
                        }
                    } catch (Exception ignored) {
                        // Any failure while packing or sending counts as a dropped frame; the
                        // finally block always returns the buffer.
                        droppedFrames++;
                    } finally {
                        try {
                            codec.releaseOutputBuffer(index, false);
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                public void onError(@NonNull MediaCodec codec,
                                    @NonNull MediaCodec.CodecException error) {
                    // Errors from a superseded encoder are ignored.
                    if (generation == epoch)
                        fail("encoder: " + error.getDiagnosticInfo());
                }

                @Override
                public void onOutputFormatChanged(@NonNull MediaCodec codec,
                                                  @NonNull MediaFormat newFormat) {
                }
            };
            // From API 23 the callbacks run on the worker handler; the overload taking a handler
            // needs API 23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) encoder.setCallback(callback, handler);
            else encoder.setCallback(callback);
            encoder.start();
            // Opening is asynchronous; onOpened may arrive after a newer open or a close, and the
            // device is then closed at once.
            manager.openCamera(candidate, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice device) {
                    if (generation != epoch || closed) {
                        device.close();
                        return;
                    }
                    camera = device;
                    configureCamera();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice device) {
                    // The device is always closed; only the current generation reports failure.
                    device.close();
                    if (generation == epoch)
                        fail("camera disconnected");
                }

                @Override
                public void onError(@NonNull CameraDevice device, int error) {
                    device.close();
                    if (generation == epoch) fail("camera error " + error);
                }
            }, handler);
            // Published before the camera opens, so they reflect the requested format even if
            // opening fails later.
            currentWidth = width;
            currentHeight = height;
            currentFps = fps;
            observer.format(self, width, height, sensorRotation);
        } catch (Exception e) {
            // If HEVC or AV1 fails to set up, that codec's bit is cleared from encodeMask and
            // capture is retried with AVC, forcing sending back on; an AVC failure is reported.
            // The recursion ends because codecId becomes 0.
            if (codecId != 0) {
                encodeMask &= ~(1 << codecId);
                codecId = 0;
                stopCamera();
                sending = true;
                openCamera();
            } else fail("camera: " + e.getClass().getSimpleName());
        }
    }

    private void configureCamera() {
        configureCamera(true);
    }

    /**
     * Builds one repeating record request aimed at the encoder input and, when includePreview is
     * set, at the local preview Surface.
     */
    private void configureCamera(boolean includePreview) {
        // Invalidates any session configuration still in flight.
        final int generation = ++sessionEpoch;
        final CameraDevice device = camera;
        Surface encoderInput = input;
        if (device == null || encoderInput == null || closed) return;
        if (capture != null) {
            capture.close();
            capture = null;
        }
        Surface preview = includePreview ? surfaces.get(self) : null;
        // An invalid preview Surface is left out instead of failing the session.
        if (preview != null && !preview.isValid()) preview = null;
        final Surface localPreview = preview;
        final CaptureRequest.Builder builder;
        final List<Surface> outputs = new ArrayList<>();
        try {
            outputs.add(encoderInput);
            if (localPreview != null) outputs.add(localPreview);
            builder = device.createCaptureRequest(
                    CameraDevice.TEMPLATE_RECORD);
            for (Surface output : outputs) builder.addTarget(output);
            builder.set(CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            // Turn off automatic rotate-and-crop where the camera supports that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && disableAutoRotateCrop)
                builder.set(CaptureRequest.SCALER_ROTATE_AND_CROP,
                        CaptureRequest.SCALER_ROTATE_AND_CROP_NONE);
            // Characteristics are read again here because openCamera keeps no copy of them.
            CameraCharacteristics info = ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
                    .getCameraCharacteristics(device.getId());
            Range<Integer>[] ranges = info.get(
                    CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (ranges != null && ranges.length > 0) {
                Range<Integer> selected = ranges[0];
                for (Range<Integer> range : ranges) {
                    // Scores a range as twice the upper-bound distance plus the lower-bound
                    // distance from the target. At 24 fps, [15,30] scores 21, [30,30] scores 18
                    // and [24,24] scores 0, so [24,24] is chosen.
                    if (Math.abs(range.getUpper() - fps) * 2 + Math.abs(range.getLower() - fps)
                            < Math.abs(selected.getUpper() - fps) * 2
                            + Math.abs(selected.getLower() - fps)) selected = range;
                }
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, selected);
            }
        } catch (Exception e) {
            // Synchronous setup errors follow the same path as the asynchronous failures.
            captureFailed(generation, device, localPreview, "capture session");
            return;
        }
        try {
            device.createCaptureSession(outputs,
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            // A session that arrives after a newer configuration or a new camera
                            // is closed and not used.
                            if (generation != sessionEpoch || camera != device) {
                                session.close();
                                return;
                            }
                            capture = session;
                            try {
                                session.setRepeatingRequest(builder.build(), null, handler);
                            } catch (Exception error) {
                                captureFailed(generation, device, localPreview, "capture request");
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            session.close();
                            captureFailed(generation, device, localPreview, "capture surfaces");
                        }
                    }, handler);
        } catch (Exception e) {
            captureFailed(generation, device, localPreview, "capture session");
        }
    }

    /**
     * Stale generations are ignored. A failure with a preview retries once without it so encoding
     * continues; that retry has no preview, so a second failure ends in fail.
     */
    private void captureFailed(int generation, CameraDevice device, Surface preview,
                               String reason) {
        if (generation != sessionEpoch || camera != device || closed) return;
        if (preview != null) configureCamera(false);
        else fail(reason);
    }

    /**
     * Capture is torn down before the observer is told, so the observer sees a stopped device.
     */
    private void fail(String reason) {
        stopCamera();
        observer.failed(reason);
    }

    /**
     * Bumping both counters first turns every callback from the old camera, session, encoder and
     * orientation listener into a no-op. The session closes before its device, and the encoder
     * stops before its input surface is released; config is cleared so a new encoder never sends
     * the old parameter sets.
     */
    private void stopCamera() {
        epoch++;
        sessionEpoch++;
        sending = false;
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        if (capture != null) {
            capture.close();
            capture = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception ignored) {
            }
            encoder.release();
            encoder = null;
        }
        if (input != null) {
            input.release();
            input = null;
        }
        config = new byte[0];
    }

    /**
     * Set only on the handler thread by close and checked by the posted tasks and callbacks.
     */
    boolean closed;

    @Override
    public void close() {
        handler.post(() -> {
            if (closed) return;
            closed = true;
            stopCamera();
            for (Receiver receiver : receivers.values()) receiver.close();
            receivers.clear();
            surfaces.clear();
            handler.removeCallbacksAndMessages(null);
            thread.quitSafely();
        });
    }

    public void measurementObserver(NearbyMediaObserver observer) {
    }

    /**
     * Every 500 ms each receiver may send a non-urgent report, which report itself limits to one
     * per second; the tick stops rescheduling once closed.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            for (Receiver receiver : receivers.values()) receiver.report(false);
            handler.postDelayed(this, 500);
        }
    };

    /**
     * Per remote device, parts are assembled into frames, held in complete to restore order, gated
     * on key frames in decode, and paired with decoder input buffers in pump. received, lost,
     * decodeMs and bytes build up between feedback reports.
     */
    final class Receiver {
        final String peer;
        final VideoPacket.Assembler assembler = new VideoPacket.Assembler();
        /**
         * Decoder input buffer indices from onInputBufferAvailable that are waiting for frames.
         */
        final ArrayDeque<Integer> inputs = new ArrayDeque<>();
        MediaCodec decoder;
        /**
         * Matches presentation times to queue times for up to 32 frames in the decoder.
         */
        final MediaDecodeLedger decodeStarted = new MediaDecodeLedger(32);
        /**
         * last is the highest sequence delivered or skipped, -1 meaning none yet; w, h and codec
         * describe the current decoder.
         */
        int last = -1, w, h, codec;
        /**
         * stamp is the latest sender stamp, echoed in feedback and 0 until a packet arrives;
         * decoderBorn is when the current decoder was configured.
         */
        long stamp, reported, decoderBorn;
        boolean needKey = true;
        /**
         * Frames waiting for an input buffer, oldest first.
         */
        final ArrayDeque<Complete> decodeQueue = new ArrayDeque<>();
        final class Complete {
            final VideoPacket packet;
            final byte[] bytes;
            /**
             * When the frame became complete; used for gap waits and expiry.
             */
            final long at = SystemClock.elapsedRealtime();
            Complete(VideoPacket value, byte[] frame) {
                packet = value;
                bytes = frame;
            }
        }
        /**
         * Assembled frames keyed by sequence so drain hands them out in order.
         */
        final TreeMap<Integer, Complete> complete = new TreeMap<>();
        boolean drainScheduled;
        int received, lost, decodeMs, bytes;

        Receiver(String device) {
            peer = device;
        }

        /**
         * Hands frames from complete to decode in sequence order, waiting briefly on a gap.
         */
        void drain() {
            // Deliver a short burst in order; a missing part must not stall all following frames.
            while (!complete.isEmpty()) {
                Complete next = complete.firstEntry().getValue();
                int expected = last >= 0 ? last + 1 : next.packet.sequence;
                // Waits on a gap only while the first held frame is under 60 ms old and fewer than
                // 4 frames are held. With last 10 and only sequence 12 held for 20 ms, drain waits
                // and retries in 60 ms; once 4 frames are held, it moves on and decode counts the
                // gap.
                if (expected < next.packet.sequence
                        && SystemClock.elapsedRealtime() - next.at < 60 && complete.size() < 4) {
                    if (!drainScheduled) {
                        drainScheduled = true;
                        handler.postDelayed(() -> {
                            drainScheduled = false;
                            if (!owner().closed) drain();
                        }, 60);
                    }
                    break;
                }
                complete.pollFirstEntry();
                // Frames at or below last have been overtaken and are discarded.
                if (next.packet.sequence > last) decode(next.packet, next.bytes);
            }
        }

        void receive(VideoPacket packet) {
            // Parts at or below last belong to frames already delivered or skipped.
            if (packet.sequence <= last) {
                lateParts++;
                return;
            }
            receivedBytes += packet.payload.length;
            bytes += packet.payload.length;
            stamp = packet.stamp;
            // The observer is told only when size or rotation changes.
            if (displayW != packet.width || displayH != packet.height || displayRotation != packet.rotation) {
                displayW = packet.width;
                displayH = packet.height;
                displayRotation = packet.rotation;
                observer.format(peer, packet.width, packet.height, packet.rotation);
            }
            Surface target = surfaces.get(peer);
            // With no visible Surface nothing is assembled; last moves up so the rest of this
            // frame's parts count as late, and decoding must resume at a key frame.
            if (target == null || !target.isValid()) {
                assembler.clear();
                needKey = true;
                last = packet.sequence;
                report(false);
                return;
            }
            // The delta of the assembler's expiry count goes to the global metric, while the
            // assembler's own count is kept for the next report.
            int assemblyExpiredBefore = assembler.expired;
            byte[] assembled = assembler.receive(packet, SystemClock.elapsedRealtime());
            assemblyExpired += assembler.expired - assemblyExpiredBefore;
            if (assembled == null) return;
            completeFrames++;
            // A frame with the same sequence replaces the one already held.
            complete.put(packet.sequence, new Complete(packet, assembled));
            drain();
        }

        /**
         * Counts gaps as loss, drops non-key frames while a key frame is needed, rebuilds the
         * decoder on key frames that change format, and queues accepted frames for pump.
         */
        void decode(VideoPacket packet, byte[] data) {
            Surface target = surfaces.get(peer);
            if (target == null || !target.isValid()) return;
            boolean key = (packet.flags & 1) != 0;
            // With last 10 and sequence 13, 2 frames are counted lost. A key frame that also
            // changes size or codec is not counted as loss, but any gap still demands a key frame.
            if (last >= 0 && packet.sequence != last + 1) {
                if (!key || (w == packet.width && h == packet.height && codec == packet.codec)) {
                    int missing = Math.max(0, packet.sequence - last - 1);
                    lost += missing;
                    networkGaps += Math.max(0, packet.sequence - last - 1);
                }
                needKey = true;
            }
            last = packet.sequence;
            // Non-key frames cannot be decoded after a gap, so they are dropped and an urgent
            // report asks for a key frame.
            if (needKey && !key) {
                droppedFrames++;
                waitingKeyFrames++;
                report(true);
                return;
            }
            // The decoder is only created or replaced at a key frame, when none exists or size or
            // codec changed.
            if (key && (decoder == null || w != packet.width || h != packet.height || codec != packet.codec)) {
                closeDecoder();
                w = packet.width;
                h = packet.height;
                codec = packet.codec;
                rotate = packet.rotation;
                try {
                    decoder = MediaCodec.createDecoderByType(MIMES[codec]);
                    MediaFormat format =
                            MediaFormat.createVideoFormat(MIMES[codec], w, h);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
                    }
                    format.setInteger(MediaFormat.KEY_PRIORITY, 0);
                    // The decoder renders straight into the peer's Surface.
                    decoder.configure(format, target, null, 0);
                    decoderBorn = SystemClock.elapsedRealtime();
                    MediaCodec.Callback callback = new MediaCodec.Callback() {
                        @Override
                        public void onInputBufferAvailable(@NonNull MediaCodec codec,
                                                           int index) {
                            // Callbacks from a decoder that has since been closed are ignored by
                            // identity.
                            if (codec == decoder) {
                                inputs.add(index);
                                pump();
                            }
                        }

                        @Override
                        public void onOutputBufferAvailable(@NonNull MediaCodec codec,
                                                            int index, @NonNull MediaCodec.BufferInfo info) {
                            try {
                                if (codec != decoder) {
                                    codec.releaseOutputBuffer(index, false);
                                    return;
                                }
                                long completedAt = SystemClock.elapsedRealtime();
                                // The ledger matches output to input by presentation time;
                                // unmatched output is counted as missing.
                                boolean associated = decodeStarted.remove(info.presentationTimeUs);
                                if (associated) {
                                    // The first 1.5 s of a decoder's life is left out of decodeMs;
                                    // the maximum per report is kept, capped at 10 s.
                                    if (completedAt - decoderBorn > 1500) {
                                        decodeMs = Math.max(decodeMs, (int)Math.min(10_000,
                                                completedAt - decodeStarted.removedStarted));
                                    }
                                } else decodeAssociationMissing++;
                                // Passing true renders the buffer to the Surface.
                                codec.releaseOutputBuffer(index, true);
                                long releasedAt = SystemClock.elapsedRealtime();
                                if (associated) decodeRelease.record(releasedAt
                                        - decodeStarted.removedStarted);
                                renderedFrames++;
                                // received counts rendered frames for the next feedback.
                                received++;
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onError(@NonNull MediaCodec codec,
                                            @NonNull MediaCodec.CodecException error) {
                            if (codec == decoder) {
                                // Clears this codec's decode bit so later reports advertise it no
                                // more and senders stop using it; AVC (0) is never cleared.
                                int failedCodec = Receiver.this.codec;
                                if (failedCodec > 0) owner().decodeMask &= ~(1 << failedCodec);
                                closeDecoder();
                                needKey = true;
                                report(true);
                            }
                        }

                        @Override
                        public void onOutputFormatChanged(@NonNull MediaCodec codec,
                                                          @NonNull MediaFormat newFormat) {
                        }
                    };
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        decoder.setCallback(callback, handler);
                    else decoder.setCallback(callback);
                    decoder.start();
                } catch (Exception ignored) {
                    // Creation failures clear the codec bit and wait for a key frame in the same
                    // way.
                    if (codec > 0) owner().decodeMask &= ~(1 << codec);
                    closeDecoder();
                    needKey = true;
                    report(true);
                    return;
                }
            }
            // Overrun when 4 frames are waiting or the oldest is over 150 ms old: the queue is
            // flushed and counted lost. A key frame survives the flush and is queued, since
            // decoding can restart from it.
            if (decodeQueue.size() >= 4 || (!decodeQueue.isEmpty()
                    && SystemClock.elapsedRealtime() - decodeQueue.peekFirst().at > 150)) {
                lost += decodeQueue.size();
                decodeDropped += decodeQueue.size();
                decodeOverruns++;
                decodeQueue.clear();
                needKey = true;
                if (!key) {
                    report(true);
                    return;
                }
            }
            // An accepted frame ends the wait for a key frame.
            needKey = false;
            decodeQueue.addLast(new Complete(packet, data));
            pump();
        }

        /**
         * Pairs waiting frames with free input buffers in order until either runs out.
         */
        void pump() {
            while (decoder != null && !decodeQueue.isEmpty() && !inputs.isEmpty()) {
                Complete next = decodeQueue.removeFirst();
                VideoPacket packet = next.packet;
                // A frame older than 150 ms flushes the whole queue and triggers a key-frame wait.
                if (SystemClock.elapsedRealtime() - next.at > 150) {
                    lost++;
                    decodeExpired++;
                    decodeDropped += decodeQueue.size();
                    needKey = true;
                    decodeQueue.clear();
                    report(true);
                    return;
                }
                int index = inputs.removeFirst();
                try {
                    ByteBuffer buffer = decoder.getInputBuffer(index);
                    ((Buffer) buffer).clear();
                    buffer.put(next.bytes);
                    // Stamp milliseconds become microseconds, e.g. 1234 ms gives 1,234,000 us; the
                    // decoder returns the value on output, where it keys the ledger lookup.
                    long presentationUs = packet.stamp * 1000L;
                    long queuedAt = SystemClock.elapsedRealtime();
                    decodeStarted.put(presentationUs, packet.sequence, packet.stamp, queuedAt);
                    decoder.queueInputBuffer(index, 0, next.bytes.length,
                            presentationUs, 0);
                    decodeSubmitted++;
                } catch (Exception ignored) {
                    // Any input failure closes the decoder, so decoding resumes only at the next
                    // key frame.
                    needKey = true;
                    lost++;
                    decodeOverruns++;
                    closeDecoder();
                    report(true);
                    return;
                }
            }
        }

        /**
         * Sends feedback to the peer in the layout the sender's feedback method parses.
         */
        void report(boolean urgent) {
            long now = SystemClock.elapsedRealtime();
            // Urgent reports need 300 ms since the last one, others 1000 ms; nothing is sent
            // before the first packet sets stamp.
            if (now - reported < (urgent ? 300 : 1000) || stamp == 0) return;
            reported = now;
            Surface target = surfaces.get(peer);
            boolean visible = target != null && target.isValid();
            // Bit 0 requests a key frame (only while visible), bit 1 marks a valid Surface, and
            // bits 3 and 4 carry decodeMask.
            int flags = (visible ? 2 : 0) | (needKey && visible ? 1 : 0)
                    | decodeMask << 2;
            byte[] payload = ByteBuffer
                    .allocate(17).putInt(received).putInt(lost + assembler.expired).putInt(decodeMs)
                    .put((byte) flags)
                    .putInt(bytes).array();
            // Kind 2 packet whose sequence field carries last (at least 0) and whose stamp echoes
            // the sender's latest stamp.
            for (byte[] part : (List<byte[]>) VideoPacket.pack(room, 2, Math.max(0, last), stamp,
                    0, 0, 0, 0, payload))
                wire.send(peer, part);
            // Counters start again for the next interval.
            received = lost = decodeMs = bytes = 0;
            assembler.expired = 0;
        }

        /**
         * The field is nulled before stopping so callbacks that compare codec to decoder ignore
         * the old instance; buffers, ledger and queue are cleared with it.
         */
        void closeDecoder() {
            MediaCodec old = decoder;
            if (old != null) {
                decoder = null;
                try {
                    old.stop();
                } catch (Exception ignored) {
                }
                old.release();
            }
            inputs.clear();
            decodeStarted.clear();
            decodeQueue.clear();
            queued = null;
            queuedBytes = null;
        }

        void close() {
            closeDecoder();
            assembler.clear();
            complete.clear();
        }

        private AndroidVideoDevice owner() {
            return AndroidVideoDevice.this;
        }

        VideoPacket queued;
        byte[] queuedBytes;
        /**
         * displayRotation, displayW and displayH hold the format last passed to the observer, for
         * change detection.
         */
        int displayRotation, rotate;
        int displayW, displayH;
    }
}
