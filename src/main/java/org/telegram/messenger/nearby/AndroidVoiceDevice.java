/*
 * Connects a voice engine to the Android microphone and speaker using two threads that run at
 * audio priority. The capture thread reads 16 kHz mono PCM in 320-sample frames from AudioRecord
 * and hands each frame to engine.capture. receive() puts incoming packets in a bounded queue. On
 * each 20 ms tick the playout thread empties that queue into the engine, asks engine.render for
 * one frame and writes it to AudioTrack. Packets the engine sends are counted before they reach
 * the transport, and metrics() reads the shared volatile counters from any thread. Call start()
 * once after construction and close() to stop; the engine is closed only after the last worker
 * thread exits.
 */
package org.telegram.messenger.nearby;

import android.annotation.SuppressLint;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.nearby.media.MediaDurationHistogram;
import org.telegram.messenger.nearby.media.NearbyMediaObserver;
import org.telegram.messenger.nearby.voice.VoiceEngine;

final class AndroidVoiceDevice implements AutoCloseable {
    private final VoiceEngine engine;
    private final boolean captureEnabled;
    /**
     * Holds at most 192 packets, filled by receive() on the transport's thread and drained by the
     * playout thread. It is a raw queue, so entries are cast back to Incoming when polled.
     */
    private final ArrayBlockingQueue incoming = new ArrayBlockingQueue(192);

    /**
     * Runs from failed() on the worker thread that failed, and only while the device is still
     * running.
     */
    private final Runnable failure;

    private volatile boolean running = true;

    private volatile boolean muted;

    /**
     * Set by the capture thread. echoEnabled reflects getEnabled() after enabling was requested,
     * so it stays false if the platform refused or no canceler could be created.
     */
    private volatile boolean echoAvailable, echoEnabled;
    private volatile AudioRecord record;
    private volatile AudioTrack track;

    /**
     * Each counter here has a single writer, the capture or the playout thread, so the non-atomic
     * increments do not race each other; volatile only makes recent values visible to metrics().
     */
    private volatile long capturedFrames, renderedFrames, writtenSamples, expiredPackets, processedPackets;
    private volatile long mutedFrames, captureRapidReads, recordTimestampFrames, recordTimestampNanos;
    private volatile long trackTimestampFrames, trackTimestampNanos, captureMaxGapMs;
    private volatile int captureErrors, playoutErrors, recordTimestampStatus = -1001, trackTimestampStatus = -1001;

    /**
     * Counts worker threads that have not finished yet. The constructor lowers it to 1 when
     * capture is disabled, because only the playout thread will start and call done().
     */
    private final AtomicInteger workers = new AtomicInteger(2);
    private final AtomicLong sentPackets = new AtomicLong();
    private final AtomicLong sentBytes = new AtomicLong();
    private final AtomicLong sentAudio = new AtomicLong();
    private final AtomicLong sentFeedback = new AtomicLong();
    private final AtomicLong receivedPackets = new AtomicLong();
    private final AtomicLong receivedBytes = new AtomicLong();
    private final AtomicLong receivedAudio = new AtomicLong();
    private final AtomicLong receivedFeedback = new AtomicLong();
    private final AtomicLong queueDrops = new AtomicLong();
    /**
     * Duration histograms in milliseconds: packet age when dequeued, capture-to-engine time,
     * engine.render time, and time spent in blocking AudioTrack writes.
     */
    private final MediaDurationHistogram ingressResidence = new MediaDurationHistogram();
    private final MediaDurationHistogram captureEncode = new MediaDurationHistogram();
    private final MediaDurationHistogram decodeMix = new MediaDurationHistogram();
    private final MediaDurationHistogram audioWrite = new MediaDurationHistogram();
    private final Amplitude captureAmplitude = new Amplitude();
    private final Amplitude renderAmplitude = new Amplitude();
    private volatile int peerCount;
    private volatile String lastError = "";
    /**
     * Created by start(). close() interrupts only the playout thread, because it is the one that
     * may be in a long sleep.
     */
    private Thread capture, playout;

    /**
     * Wraps the transport so every packet the engine emits is counted by total, size and kind
     * before it is sent; the lambda runs on whatever thread the engine sends from.
     */
    AndroidVoiceDevice(VoiceEngine.Transport transport, Runnable failure, boolean captureEnabled) {
        engine = new VoiceEngine((peer, bytes) -> {
            sentPackets.incrementAndGet();
            sentBytes.addAndGet(bytes.length);
            countKind(bytes, sentAudio, sentFeedback);
            transport.send(peer, bytes);
        });
        this.failure = failure;
        this.captureEnabled = captureEnabled;
        // Must match the number of threads start() launches, otherwise done() would never reach
        // zero and the engine would stay open.
        workers.set(captureEnabled ? 2 : 1);
    }

    void measurementObserver(NearbyMediaObserver observer) {
        // Gives the engine the same elapsedRealtime clock that the capture and playout loops use
        // for their timestamps.
        engine.measurementObserver(observer, android.os.SystemClock::elapsedRealtime);
    }

    int pressure() {
        return engine.pressure(android.os.SystemClock.elapsedRealtime());
    }

    void start() {
        capture = new Thread(this::capture, "tg-nearby-opus-capture");
        playout = new Thread(this::play, "tg-nearby-opus-playout");
        // The capture thread object is always built, but it runs only when capture is enabled.
        if (captureEnabled) capture.start();
        playout.start();
    }

    void peers(Collection<String> values) { peerCount = values.size(); engine.peers(values); }

    /**
     * The capture loop checks this flag on every iteration, so a change takes effect within about
     * one 20 ms frame.
     */
    void mute(boolean value) { muted = value; }

    void receive(String peer, byte[] bytes) {
        // Oversized packets and packets arriving after close() are rejected before any counting,
        // so they do not appear in the rx totals.
        if (!running || bytes.length > 5140) return;
        receivedPackets.incrementAndGet();
        receivedBytes.addAndGet(bytes.length);
        countKind(bytes, receivedAudio, receivedFeedback);
        Incoming packet = new Incoming(peer, bytes);
        // When the queue is full, the oldest packet is evicted and counted as a drop, then the new
        // one is offered again. The retry fails only if another producer refilled the slot, and
        // that failure is counted as a drop of the new packet.
        if (!incoming.offer(packet)) {
            if (incoming.poll() != null) queueDrops.incrementAndGet();
            if (!incoming.offer(packet)) queueDrops.incrementAndGet();
        }
    }

    // Packets start with the "TVB1" magic; byte 5 holds the packet kind.
    private static void countKind(byte[] bytes, AtomicLong audio, AtomicLong feedback) {
        // Short or unmarked packets are counted only in the byte and packet totals; a kind other
        // than 0 or 1 goes into neither per-kind counter.
        if (bytes.length < 32 || bytes[0] != 'T' || bytes[1] != 'V' || bytes[2] != 'B' || bytes[3] != '1') return;
        byte kind = bytes[5];
        if (kind == 0) audio.incrementAndGet();
        else if (kind == 1) feedback.incrementAndGet();
    }

    /**
     * Builds a snapshot from fields read one at a time, so values may be slightly inconsistent
     * with each other. The state keys start with stopped and unknown defaults and are overwritten
     * below when a live device exists. A JSONException returns whatever was already filled in.
     */
    JSONObject metrics() {
        JSONObject out = new JSONObject();
        try {
            out.put("running", running).put("capture_enabled", captureEnabled)
                    .put("muted", muted).put("peers", peerCount)
                    .put("echo_canceler_available", echoAvailable).put("echo_canceler_enabled", echoEnabled)
                    .put("captured_frames", capturedFrames).put("muted_frames", mutedFrames)
                    .put("rendered_frames", renderedFrames).put("written_samples", writtenSamples)
                    .put("tx_packets", sentPackets.get()).put("tx_audio_packets", sentAudio.get())
                    .put("tx_feedback_packets", sentFeedback.get()).put("tx_bytes", sentBytes.get())
                    .put("rx_packets", receivedPackets.get()).put("rx_audio_packets", receivedAudio.get())
                    .put("rx_feedback_packets", receivedFeedback.get()).put("rx_bytes", receivedBytes.get())
                    .put("processed_packets", processedPackets).put("queue_packets", incoming.size())
                    .put("queue_drops", queueDrops.get()).put("expired_packets", expiredPackets)
                    .put("capture_errors", captureErrors).put("playout_errors", playoutErrors)
                    .put("last_error", lastError)
                    .put("capture_max_gap_ms", captureMaxGapMs)
                    .put("capture_rapid_reads", captureRapidReads)
                    .put("recording_state", AudioRecord.RECORDSTATE_STOPPED)
                    .put("play_state", AudioTrack.PLAYSTATE_STOPPED)
                    .put("client_silenced_known", false).put("client_silenced", false);
            captureAmplitude.append(out, "capture");
            renderAmplitude.append(out, "render");
            // The JSON keys follow engine.statistics' index layout, not index order; for example,
            // jitter_max_queued comes from slot 6. The array must have at least 12 entries.
            long[] pipeline = engine.statistics();
            out.put("decoded_normal", pipeline[0])
                    .put("decoded_fec", pipeline[1])
                    .put("decoded_dred", pipeline[2])
                    .put("decoded_plc", pipeline[3])
                    .put("late_packets", pipeline[4])
                    .put("duplicate_frames", pipeline[5])
                    .put("jitter_target_ms", pipeline[7])
                    .put("jitter_resets", pipeline[8])
                    .put("jitter_max_queued", pipeline[6])
                    .put("source_clock_delay_ms", pipeline[9])
                    .put("sequence_ahead", pipeline[10])
                    .put("playout_wait_ms", pipeline[11]);
            // Needs at least 16 entries; slots 8 to 11 are the decoder counts and 12 to 15 the
            // discard reasons.
            long[] typed = engine.pipelineStatistics();
            org.json.JSONObject pipelineJson = new org.json.JSONObject();
            pipelineJson.put("schema", 1).put("snapshot_approximate", true)
                    .put("frame_offered", typed[0]).put("frame_accepted", typed[1]).put("frame_expired", typed[2])
                    .put("frame_direct_played", typed[3]).put("frame_adaptation_discarded", typed[4]).put("frame_queued", typed[5]).put("frame_late", typed[6]).put("frame_duplicates", typed[7])
                    .put("frame_terminal_discarded", typed[12]).put("frame_source_reset_discarded", typed[13])
                    .put("frame_playout_stall_discarded", typed[14]).put("frame_decode_invalid_discarded", typed[15])
                    .put("decode_normal", typed[8]).put("decode_fec", typed[9]).put("decode_dred", typed[10]).put("decode_plc", typed[11])
                    .put("ingress_residence", new org.json.JSONObject(ingressResidence.snapshot().asMap()))
                    .put("capture_encode", new org.json.JSONObject(captureEncode.snapshot().asMap()))
                    .put("jitter_residence", new org.json.JSONObject(engine.jitterResidence().asMap()))
                    .put("decode_mix", new org.json.JSONObject(decodeMix.snapshot().asMap()))
                    .put("audiotrack_write", new org.json.JSONObject(audioWrite.snapshot().asMap()))
                    .put("rendered_frames_semantics", "playout_ticks_including_silence")
                    .put("e2e", new org.json.JSONObject().put("available", false)
                            .put("reason", "sample_index_source_no_clock_mapping_or_hardware_sink_timestamp"))
                    .put("qa_trace_enabled", false)
                    .put("record_hardware_timestamp", new org.json.JSONObject().put("status", recordTimestampStatus).put("frames", recordTimestampFrames).put("nano_time", recordTimestampNanos).put("clock", "monotonic_nanos"))
                    .put("track_hardware_timestamp", new org.json.JSONObject().put("status", trackTimestampStatus).put("frames", trackTimestampFrames).put("nano_time", trackTimestampNanos).put("clock", "monotonic_nanos"));
            out.put("pipeline", pipelineJson);
            // Copies the volatile references once, so a worker's finally block setting them to
            // null cannot cause a failure between the null check and the calls.
            // IllegalStateException is caught because a device may be released at the same moment.
            AudioRecord recorder = record;
            AudioTrack player = track;
            if (recorder != null) {
                try {
                    out.put("recording_state", recorder.getRecordingState());
                    // isClientSilenced requires API 29 and getRoutedDevice requires API 23, so
                    // older devices simply omit these keys.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        AudioRecordingConfiguration active = recorder.getActiveRecordingConfiguration();
                        if (active != null) {
                            out.put("client_silenced_known", true).put("client_silenced", active.isClientSilenced());
                        }
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AudioDeviceInfo device = recorder.getRoutedDevice();
                        if (device != null) out.put("record_device_type", device.getType());
                    }
                } catch (IllegalStateException ignored) {
                }
            }
            if (player != null) {
                try {
                    out.put("play_state", player.getPlayState());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        AudioDeviceInfo device = player.getRoutedDevice();
                        if (device != null) out.put("play_device_type", device.getType());
                    }
                } catch (IllegalStateException ignored) {
                }
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    private void failed(String stage, Throwable error) {
        // After close() has cleared running, errors caused by stopping the devices are neither
        // counted nor reported, and the failure callback does not run.
        if (!running) return;
        if ("capture".equals(stage)) captureErrors++;
        else playoutErrors++;
        lastError = stage + ": " + error.getClass().getSimpleName() + ": " + error.getMessage();
        String text = "Nearby voice " + stage + " failed";
        if (BuildVars.LOGS_ENABLED) FileLog.e(text, error);
        else Log.e("NearbyVoice", text, error);
        failure.run();
    }

    @SuppressLint("MissingPermission")
    private void capture() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        AudioRecord microphone = null;
        AcousticEchoCanceler echo = null;
        NoiseSuppressor noise = null;
        try {
            // 1280 bytes is the floor: 640 16-bit samples, or 40 ms at 16 kHz, which is two
            // frames.
            int bytes = Math.max(1280, AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
            microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes);
            // Thrown as an IOException so that setup failures follow the same failed() and cleanup
            // path as runtime errors.
            if (microphone.getState() != AudioRecord.STATE_INITIALIZED) throw new IOException("microphone");
            // Published only after initialization succeeds, so metrics() and close() never touch
            // an unusable recorder.
            record = microphone;
            echoAvailable = AcousticEchoCanceler.isAvailable();
            // Effects attach to the microphone's audio session; create may return null, in which
            // case the effect is skipped.
            if (echoAvailable && (echo = AcousticEchoCanceler.create(microphone.getAudioSessionId())) != null) {
                echo.setEnabled(true);
                echoEnabled = echo.getEnabled();
            }
            if (NoiseSuppressor.isAvailable() && (noise = NoiseSuppressor.create(microphone.getAudioSessionId())) != null) noise.setEnabled(true);

            // 320 samples is one 20 ms frame at 16000 Hz; fill counts how many samples of the
            // current frame have been read so far.
            short[] samples = new short[320];
            int fill = 0;
            long previousCaptureTick = 0;
            boolean capturing = false;
            microphone.startRecording();
            capturing = true;

            while (running) {
                if (muted) {
                    // Stops the microphone while muted and discards any partial frame, then feeds
                    // the engine a zeroed frame flagged as muted about every 20 ms, paced by the
                    // sleep.
                    if (capturing) {
                        microphone.stop();
                        capturing = false;
                        fill = 0;
                    }
                    Arrays.fill(samples, (short) 0);
                    long now = SystemClock.elapsedRealtime();
                    mutedFrames++;
                    captureAmplitude.sample(samples, now);
                    engine.capture(samples, now, true);
                    Thread.sleep(20);
                    continue;
                }
                if (!capturing) { microphone.startRecording(); capturing = true; }
                // A blocking read into the remaining part of the frame; close() stopping the
                // recorder can make it return early.
                int read = microphone.read(samples, fill, 320 - fill);
                // Checked before inspecting read, so an early return caused by shutdown is not
                // reported as an error.
                if (!running) break;
                if (read <= 0) throw new IOException("AudioRecord read: " + read);
                // Partial reads accumulate; for example, reads of 200 and then 120 samples
                // complete one frame.
                if ((fill += read) < 320) continue;
                fill = 0;
                capturedFrames++;
                long now = SystemClock.elapsedRealtime();
                // The gap is skipped for the first frame. A gap under 5 ms means frames arrived
                // back-to-back from buffered audio.
                if (previousCaptureTick != 0) {
                    long gap = now - previousCaptureTick;
                    captureMaxGapMs = Math.max(captureMaxGapMs, gap);
                    if (gap < 5) captureRapidReads++;
                }
                previousCaptureTick = now;
                // Mute may have been switched on during the blocking read, so the frame is zeroed
                // rather than sending live audio.
                if (muted) Arrays.fill(samples, (short) 0);
                captureAmplitude.sample(samples, now);
                engine.capture(samples, now, muted);
                // The measured time starts when the frame completed, so it includes amplitude
                // sampling as well as engine.capture.
                captureEncode.record(SystemClock.elapsedRealtime() - now);
            }
        } catch (Exception | LinkageError error) {
            failed("capture", error);
        } finally {
            if (microphone != null) {
                // stop may throw if recording never started, so it is guarded, while release still
                // runs.
                try { microphone.stop(); } catch (Exception ignored) {}
                microphone.release();
            }
            // Cleared before done(), so metrics() stops querying a released recorder.
            record = null;
            if (echo != null) echo.release();
            if (noise != null) noise.release();
            // Signals this thread's exit; if playout has already finished, this call closes the
            // engine.
            done();
        }
    }

    @SuppressLint("MissingPermission")
    private void play() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        AudioTrack speaker = null;
        long nextRender;
        long renderFrames = 0;
        try {
            int bytes = Math.max(1280, AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
            speaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bytes, AudioTrack.MODE_STREAM);
            if (speaker.getState() != AudioTrack.STATE_INITIALIZED) throw new IOException("speaker");
            track = speaker;
            // 640 frames keeps the track's buffer at 40 ms. On API 31 and above, the 320-frame
            // threshold lets playback start after one 20 ms frame instead of waiting for a fuller
            // buffer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) speaker.setBufferSizeInFrames(640);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                speaker.setStartThresholdInFrames(320);
            }
            speaker.play();

            short[] samples = new short[320];
            // Deadlines are absolute and advance by 20 ms each tick, so time spent working does
            // not accumulate as drift.
            nextRender = SystemClock.elapsedRealtime();
            while (running) {
                long now = SystemClock.elapsedRealtime();
                if (now < nextRender) {
                    // An interrupt from close() ends this sleep with InterruptedException;
                    // failed() then ignores it because running is already false.
                    Thread.sleep(nextRender - now);
                    continue;
                }

                // Drains up to the queue's full capacity each tick. A packet queued at 1000 ms and
                // dequeued at 1350 ms has age 350, so it is counted as expired and never reaches
                // the engine.
                for (int i = 0; i < 192; i++) {
                    Incoming packet = (Incoming) incoming.poll();
                    if (packet == null) break;
                    long age = now - packet.at;
                    if (age > 300) expiredPackets++;
                    else {
                        ingressResidence.record(age);
                        // Passes the original arrival time, not the dequeue time, so the engine
                        // sees how long the packet waited.
                        engine.receive(packet.peer, packet.bytes, packet.at);
                        processedPackets++;
                    }
                }

                // renderFrames is a 1-based local tick index passed to the engine; renderedFrames
                // counts the same ticks for metrics, silent ones included.
                renderFrames++;
                long renderStart = SystemClock.elapsedRealtime();
                engine.render(samples, now, renderFrames);
                long renderDone = SystemClock.elapsedRealtime();
                decodeMix.record(renderDone - renderStart);
                renderedFrames++;
                renderAmplitude.sample(samples, now);
                long writeStart = SystemClock.elapsedRealtime();
                int offset = 0;
                // Loops over partial writes until the whole frame is written; pause and flush in
                // close() can cut a write short, which the running check absorbs.
                while (running && offset < samples.length) {
                    int wrote = speaker.write(samples, offset, samples.length - offset);
                    if (!running) break;
                    if (wrote <= 0) throw new IOException("AudioTrack write: " + wrote);
                    offset += wrote;
                    writtenSamples += wrote;
                }
                long writeDone = SystemClock.elapsedRealtime();
                audioWrite.record(writeDone - writeStart);
                // Example: a tick that ends at 1250 ms with nextRender at 1120 ms is 130 ms
                // behind, so the deadline resets to 1250 instead of rendering about six frames
                // back-to-back.
                nextRender += 20;
                // Drop the backlog instead of catching up after a long stall.
                if (SystemClock.elapsedRealtime() - nextRender > 100) nextRender = SystemClock.elapsedRealtime();
            }
        } catch (Exception | LinkageError error) {
            failed("playout", error);
        } finally {
            if (speaker != null) {
                try { speaker.stop(); } catch (Exception ignored) {}
                speaker.release();
            }
            track = null;
            // Releases the track before done(), so the engine is closed only after neither thread
            // can call render or capture.
            done();
        }
    }

    private void done() {
        if (workers.decrementAndGet() == 0) engine.close();
    }

    @Override
    public void close() {
        // Clearing running first makes both loops exit and makes failed() ignore errors from the
        // stops below. Stopping the recorder unblocks read, pausing and flushing the track
        // unblocks write, and the interrupt wakes the playout sleep. The method does not wait for
        // the threads; the engine is closed later by done().
        running = false;
        incoming.clear();
        AudioRecord microphone = record;
        if (microphone != null) {
            try { microphone.stop(); } catch (Exception ignored) {}
        }
        AudioTrack speaker = track;
        if (speaker != null) {
            try {
                speaker.pause();
                speaker.flush();
            } catch (Exception ignored) {}
        }
        Thread thread = playout;
        if (thread != null) thread.interrupt();
    }

    /**
     * A level meter that samples at most one frame per 100 ms. It is written by a single worker
     * thread and read by metrics().
     */
    private static final class Amplitude {
        volatile int peak;
        volatile int maxPeak;
        volatile double rms;
        volatile double maxRms;
        volatile long windows;
        volatile long signalWindows;
        private long next;

        void sample(short[] samples, long now) {
            // next starts at 0, so the first frame is always sampled.
            if (now < next) return;
            next = now + 100;
            int largest = 0;
            long square = 0;
            for (short sample : samples) {
                largest = Math.max(largest, Math.abs(sample));
                // A long accumulator is needed because 320 squared full-scale samples, about
                // 3.4e11, would overflow an int.
                square += (long) sample * sample;
            }
            peak = largest;
            // Example: a frame where every sample is ±1000 gives an rms of 1000.
            rms = Math.sqrt((double) square / samples.length);
            maxPeak = Math.max(maxPeak, peak);
            maxRms = Math.max(maxRms, rms);
            windows++;
            // Zeroed muted frames count as windows without signal, so signal windows compared with
            // all windows shows how much of the time had audio.
            if (largest > 0) signalWindows++;
        }

        void append(JSONObject out, String prefix) throws JSONException {
            out.put(prefix + "_peak", peak).put(prefix + "_peak_max", maxPeak)
                    .put(prefix + "_rms", rms).put(prefix + "_rms_max", maxRms)
                    .put(prefix + "_sampled_windows", windows).put(prefix + "_signal_windows", signalWindows);
        }
    }

    private static final class Incoming {
        final String peer;
        final byte[] bytes;
        /**
         * Stamped when receive() builds the packet; the playout thread uses it to compute age
         * against the 300 ms expiry limit.
         */
        final long at = SystemClock.elapsedRealtime();

        Incoming(String peer, byte[] bytes) {
            this.peer = peer;
            this.bytes = bytes;
        }
    }
}
