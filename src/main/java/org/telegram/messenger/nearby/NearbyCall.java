/*
 * Runs one nearby call over the mesh, whether a public group, a one-to-one, a party or a stream.
 * start, startPrivate, startParty, startStream and watchStream all end in startSession.
 * startSession sets the room and derives a room token from its SHA-256 hash, takes audio focus and
 * the call audio mode, holds a Wi-Fi lock, and starts the voice and video devices. Outgoing media
 * goes through sendMedia, which routes by private peer or party; incoming media enters receive,
 * which filters by peer, room token and stream rights before passing it to a device or to a JPEG
 * decode on the playback thread. update swaps in each new participant list and may move, end or
 * restrict the call. A generation counter, bumped by startSession and stop, lets late callbacks
 * from an earlier session discard themselves.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.telegram.messenger.nearby.video.AndroidVideoDevice;
import org.telegram.messenger.nearby.video.VideoPacket;
import org.telegram.messenger.nearby.voice.VoiceDatagram;
import org.telegram.messenger.nearby.voice.VoicePacket;

public final class NearbyCall {
	/**
	 * Receives state changes, error keys such as "audio" or "stream limit", decoded frames and
	 * per-peer format changes; rendersVideo decides whether JPEG frames are decoded for this
	 * listener at all.
	 */
	public interface Listener {
		void changed();
		void error(String message);
		boolean rendersVideo();
		void video(String id, Bitmap frame);
		default void videoFormat(String id, int width, int height, int fps) {}
	}
	private final Context context;
	private final NearbyMesh mesh;
	final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * One worker with room for a single queued task; AbortPolicy makes any further submission
	 * throw instead of waiting.
	 */
	private final ThreadPoolExecutor capture = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.AbortPolicy());
	/**
	 * One worker with a 24-task queue; when full the oldest queued task is dropped, so the newest
	 * incoming frames win, and running on one thread serialises access to sequences.
	 */
	private final ThreadPoolExecutor playback = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(24), new ThreadPoolExecutor.DiscardOldestPolicy());
	/**
	 * Last accepted sequence per "peerId:type" key, read and written only inside playback tasks,
	 * which is why stop clears it by queuing the clear there.
	 */
	private final java.util.Map<String, Long> sequences = new HashMap<>();
	/**
	 * Ids already warned about for an unsupported version, with video warnings stored as "video:"
	 * plus the id, so each warning fires once per session; cleared in startSession.
	 */
	private final java.util.Set<String> incompatible = new HashSet<>();
	final java.util.Set<Listener> listeners = new CopyOnWriteArraySet<>();
	private final java.util.concurrent.atomic.AtomicBoolean decodingVideo = new java.util.concurrent.atomic.AtomicBoolean();
	/**
	 * Current room id; empty means no call, and active() is exactly that test.
	 */
	private volatile String call = "";
	private volatile java.util.List<MeshParticipant> people = Collections.emptyList();
	/**
	 * Set only for a one-to-one call; while set, acceptsPeer admits just this peer and sendMedia
	 * uses the direct route.
	 */
	private volatile String privatePeer = "";
	/**
	 * Set only for a party call; peers are then admitted through partyCalls.accepts.
	 */
	private volatile String privateParty = "";
	NearbyPartyCalls partyCalls;
	/**
	 * Id index of the last list given to update, replaced whole so other threads always see a
	 * complete map.
	 */
	private volatile java.util.Map<String, MeshParticipant> peopleById = Collections.emptyMap();
	private long startedElapsed;
	private volatile String streamOwner = "";
	/**
	 * streamStarted and streamUntil are wall-clock milliseconds as advertised on the mesh, while
	 * streamDeadline is the same end moment on the elapsedRealtime clock used for the timers.
	 */
	private long streamStarted;
	private long streamUntil;
	private long streamDeadline;
	/**
	 * elapsedRealtime when a watched stream's host first vanished from the participant list, 0
	 * while the host is present.
	 */
	private long hostMissingSince;
	/**
	 * Posted for the stream deadline; ends the call and reports "stream limit" if a stream is
	 * still running.
	 */
	private final Runnable streamExpiry = () -> {
		if (streaming()) {
			stop();
			notifyError("stream limit");
		}
	};
	/**
	 * Posted one minute before the deadline, on the host only, to report "stream minute".
	 */
	private final Runnable streamWarning = () -> {
		if (streaming()) notifyError("stream minute");
	};
	/**
	 * Host-side grants per viewer: bit 1 allows speaking and bit 2 showing video, so 3 is both;
	 * viewers read the host's advertised copy instead.
	 */
	private final java.util.Map<String, Integer> streamSpeakers = new ConcurrentHashMap<>();
	private Camera camera;
	private SurfaceTexture texture;
	private volatile boolean muted;
	volatile boolean video;
	private volatile AndroidVoiceDevice voice;
	private volatile AndroidVideoDevice videoDevice;
	private boolean captureMicrophone;
	private boolean frontCamera = true;
	/**
	 * First 8 bytes of the SHA-256 of the room id, read big-endian; prefixed to every voice frame
	 * and checked on receipt so frames from another room are dropped.
	 */
	private volatile long voiceRoomToken;
	private WifiManager.WifiLock callWifi;
	/**
	 * Last width, height and fps announced per peer, as int[3].
	 */
	final java.util.Map<String, int[]> videoFormats = new HashMap<>();
	private final java.util.concurrent.atomic.AtomicLong sequence = new java.util.concurrent.atomic.AtomicLong();
	private AudioManager manager;
	/**
	 * Audio mode and speakerphone state captured in startSession and put back by stop.
	 */
	private int oldMode;
	private boolean oldSpeaker;
	private android.media.AudioDeviceCallback routeCallback;
	private android.media.AudioManager.OnCommunicationDeviceChangedListener communicationRouteListener;
	/**
	 * Communication device in use before the call; left null when the mode was normal, so stop
	 * clears the route instead of restoring one.
	 */
	private AudioDeviceInfo previousRoute;
	/**
	 * Permanent or transient focus loss ends the call on the main thread; a duckable transient
	 * loss is ignored.
	 */
	private final android.media.AudioManager.OnAudioFocusChangeListener focusListener = change -> {
		if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			main.post(NearbyCall.this::stop);
		}
	};
	public NearbyCall(Context context, NearbyMesh mesh) {
		this.context = context;
		this.mesh = mesh;
		// Lets each single worker thread exit after 30 idle seconds.
		playback.allowCoreThreadTimeOut(true);
		capture.allowCoreThreadTimeOut(true);
	}
	public String privateParty() {
		return privateParty;
	}
	public boolean includesPeer(String id) {
		MeshParticipant participant = peopleById.get(id);
		return participant != null && acceptsPeer(participant);
	}
	/**
	 * Holds a Wi-Fi lock during the call: low-latency mode from API 29, high-performance before.
	 * Reference counting is off so one release drops it, and any runtime failure releases what was
	 * created and the call continues without a lock.
	 */
	private void acquireCallWifi() {
		try {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifi == null) return;
			int mode = Build.VERSION.SDK_INT >= 29 ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			callWifi = wifi.createWifiLock(mode, "tg-nearby-active-call");
			callWifi.setReferenceCounted(false);
			callWifi.acquire();
		} catch (RuntimeException error) {
			releaseCallWifi();
		}
	}
	/**
	 * Clears the field before releasing and swallows release errors, so stop always proceeds.
	 */
	private void releaseCallWifi() {
		WifiManager.WifiLock lock = callWifi;
		callWifi = null;
		if (lock != null && lock.isHeld()) try { lock.release(); } catch (RuntimeException ignored) {}
	}
	/**
	 * Creates the video device lazily and only during a call, bound to the current room token. Its
	 * frame sink and observer capture the generation at creation, so output arriving after stop or
	 * from a new session is dropped. Its audio pressure is the larger of the mesh's and the voice
	 * device's, and the peer list is filled immediately.
	 */
	private void ensureVideoDevice() {
		if (videoDevice != null || !active()) return;
		long generation = this.generation;
		videoDevice = new AndroidVideoDevice(context, voiceRoomToken, mesh.localIdentity(),
			(peer, frame) -> { if (generation == this.generation) sendMedia(peer, 3, frame); },
			new AndroidVideoDevice.Observer() {
				@Override public void format(String peer, int width, int height, int fps) {
					main.post(() -> {
						if (generation != NearbyCall.this.generation || NearbySettings.blocked(peer)) return;
						int[] format = videoFormats.get(peer);
						// Listeners hear only about real changes: a repeat of 640x480 at 15 fps
						// for the same peer is silent.
						if (format == null || format[0] != width || format[1] != height || format[2] != fps) {
							videoFormats.put(peer, new int[]{width, height, fps});
							for (Listener listener : listeners) {
								listener.videoFormat(peer, width, height, fps);
							}
						}
					});
				}
				// Turns video off, republishes the media flags and reports "video", but only for
				// the session that created the device.
				@Override public void failed(String reason) {
					main.post(() -> {
						if (generation == NearbyCall.this.generation) {
							video = false;
							publishMedia();
							notifyError("video");
							changed();
							org.telegram.messenger.FileLog.e("Nearby video: " + reason);
						}
					});
				}
			});
		videoDevice.audioPressure(() -> {
			AndroidVoiceDevice activeVoice = voice;
			return Math.max(mesh.mediaPressure(), activeVoice == null ? 0 : activeVoice.pressure());
		});
		videoDevice.measurementObserver(null);
		updateVideoPeers();
	}
	/**
	 * Gives the device every accepted peer with video version 2 or newer, a known endpoint and a
	 * mode other than 2; no one else is sent video.
	 */
	private void updateVideoPeers() {
		if (videoDevice == null) return;
		java.util.ArrayList<String> eligible = new java.util.ArrayList<>();
		for (MeshParticipant participant : people) {
			if (acceptsPeer(participant) && participant.videoVersion >= 2
				&& !participant.endpoint.isEmpty() && participant.mode != 2) eligible.add(participant.id);
		}
		videoDevice.peers(eligible);
	}
	/**
	 * May create the video device as a side effect; does nothing when no call is active.
	 */
	public void videoSurface(String id, android.view.Surface surface) {
		ensureVideoDevice();
		if (videoDevice != null) videoDevice.surface(id, surface);
	}
	public java.util.Map<String, int[]> videoFormats() {
		return new HashMap<>(videoFormats);
	}
	/**
	 * Diagnostic snapshot; device fields fall back to zero, empty or JSON null without a device,
	 * and accepted_peers excludes the local id. A JSON error is swallowed, so a partly filled
	 * object can come back.
	 */
	public org.json.JSONObject videoMetrics() {
		org.json.JSONObject payload = new org.json.JSONObject();
		try {
			AndroidVideoDevice device = videoDevice;
			payload.put("transport", mesh.mediaMetrics())
				.put("video_pipeline", device == null ? org.json.JSONObject.NULL : device.metrics())
				.put("audio", voice == null ? org.json.JSONObject.NULL : voice.metrics())
				.put("group_tag", Long.toHexString(voiceRoomToken)).put("participants", people.size())
				.put("accepted_peers", people.stream().filter(item -> !item.id.equals(mesh.localIdentity()) && acceptsPeer(item)).count())
				.put("codec", device == null ? "" : device.encoderName)
				.put("call_seconds", elapsedSeconds())
				.put("encoded_frames", device == null ? 0L : device.encodedFrames)
				.put("encoded_bytes", device == null ? 0L : device.encodedBytes)
				.put("received_bytes", device == null ? 0L : device.receivedBytes)
				.put("rendered_frames", device == null ? 0L : device.renderedFrames)
				.put("dropped_frames", device == null ? 0L : device.droppedFrames)
				.put("network_gaps", device == null ? 0L : device.networkGaps)
				.put("decode_overruns", device == null ? 0L : device.decodeOverruns)
				.put("waiting_key_frames", device == null ? 0L : device.waitingKeyFrames)
				.put("width", device == null ? 0 : device.currentWidth)
				.put("height", device == null ? 0 : device.currentHeight)
				.put("bitrate", device == null ? 0 : device.currentBitrate)
				.put("fps_target", device == null ? 0 : device.currentFps);
		} catch (org.json.JSONException ignored) {}
		return payload;
	}
	/**
	 * Calls changed at once so a new listener starts from the current state.
	 */
	public void attach(Listener listener) { listeners.add(listener); listener.changed(); }
	public void detach(Listener listener) { listeners.remove(listener); }
	/**
	 * Session counter bumped by every startSession and stop; async work compares a captured copy
	 * with it.
	 */
	volatile long generation;
	public String privatePeer() { return privatePeer; }
	/**
	 * Gathers the rooms of other reachable, unblocked peers that are in public group calls (not
	 * personal-only and not streaming) and lets GroupCallRoom.select choose between them and the
	 * desired room.
	 */
	private String advertisedGroup(String desired) {
		java.util.ArrayList<String> groups = new java.util.ArrayList<>();
		for (MeshParticipant participant : people) {
			if (!participant.id.equals(mesh.localIdentity()) && !participant.endpoint.isEmpty()
				&& !participant.personalOnly && participant.streamOwner.isEmpty() && !NearbySettings.blocked(participant.id)) {
				groups.add(participant.call);
			}
		}
		return GroupCallRoom.select(desired, groups);
	}
	public String groupToJoin() {
		// Only a running public call is offered as the desired room; an empty choice yields a
		// fresh random UUID, which names a new room.
		String desired = active() && privatePeer.isEmpty() && !streaming() ? call : "";
		String group = advertisedGroup(desired);
		return group.isEmpty() ? java.util.UUID.randomUUID().toString() : group;
	}
	public boolean active() { return !call.isEmpty(); }
	public String id() { return call; }
	public boolean muted() { return muted; }
	public boolean videoEnabled() { return video; }
	public boolean streaming() { return active() && !streamOwner.isEmpty(); }
	public boolean watching() { return streaming() && !streamOwner.equals(mesh.localIdentity()); }
	public boolean capturingMicrophone() { return active() && captureMicrophone; }
	/**
	 * Returns the host only while it is in the same room and still names itself as owner; null
	 * means the viewer gets no rights.
	 */
	private MeshParticipant streamHost() {
		MeshParticipant host = peopleById.get(streamOwner);
		return host == null || !call.equals(host.call) || !host.id.equals(host.streamOwner) ? null : host;
	}
	/**
	 * Permission mask, 1 for speaking and 2 for video: 3 outside a stream and for the owner, the
	 * local grants on the host, the host's advertised grants on a viewer, and 0 if that host is
	 * gone. A viewer granted 1 can unmute, but canShowVideo is false.
	 */
	public int streamPermission(String peer) {
		if (!streaming()) return 3;
		if (peer.equals(streamOwner)) return 3;
		if (!watching()) return streamSpeakers.getOrDefault(peer, 0);
		MeshParticipant host = streamHost();
		return host == null ? 0 : host.streamSpeakers.getOrDefault(peer, 0);
	}
	public boolean canSpeak() { return !streaming() || (streamPermission(mesh.localIdentity()) & 1) != 0; }
	public boolean canShowVideo() { return !streaming() || (streamPermission(mesh.localIdentity()) & 2) != 0; }
	/**
	 * Only the host grants, and only to a 16-hex-digit id other than its own. 0 revokes, 3 gives
	 * speech and video, and any other nonzero value is stored as 1, so 2 becomes speech only; the
	 * map is then pushed to the mesh.
	 */
	public void grantSpeaker(String id, int permission) {
		if (!streaming() || watching() || id.equals(mesh.localIdentity()) || !id.matches("[a-f0-9]{16}")) return;
		if (permission == 0) streamSpeakers.remove(id);
		else streamSpeakers.put(id, permission == 3 ? 3 : 1);
		mesh.setStreamSpeakers(streamSpeakers);
		changed();
	}
	public void enableMicrophone() {
		if (!canSpeak()) return;
		// A voice device built without capture is closed and replaced so the new one is created
		// with the microphone on, then unmuted.
		if (!captureMicrophone) {
			AndroidVoiceDevice old = voice;
			voice = null;
			if (old != null) old.close();
			captureMicrophone = true;
			startAudio();
		}
		mute(false);
	}
	public long elapsedSeconds() {
		return active() ? Math.max(0, (android.os.SystemClock.elapsedRealtime() - startedElapsed) / 1000) : 0;
	}
	public boolean frontCamera() { return frontCamera; }
	public boolean canFlipCamera() { return Camera.getNumberOfCameras() > 1; }
	public boolean speaker() { return manager != null && manager.isSpeakerphoneOn(); }
	public java.util.List<AudioDeviceInfo> audioRoutes() {
		return Build.VERSION.SDK_INT >= 31 && manager != null
			? manager.getAvailableCommunicationDevices() : Collections.emptyList();
	}
	public AudioDeviceInfo audioRoute() {
		return Build.VERSION.SDK_INT >= 31 && manager != null ? manager.getCommunicationDevice() : null;
	}
	/**
	 * Reports "audio route" when the system refuses the device but notifies listeners either way;
	 * it does nothing below API 31 or with no call.
	 */
	public void routeAudio(AudioDeviceInfo route) {
		if (Build.VERSION.SDK_INT >= 31 && active() && manager != null) {
			if (!manager.setCommunicationDevice(route)) notifyError("audio route");
			changed();
		}
	}
	/**
	 * On API 31+ it routes to the built-in speaker or earpiece when one is listed; otherwise, and
	 * on older versions, it falls back to setSpeakerphoneOn.
	 */
	public void speaker(boolean value) {
		if (!active() || manager == null) return;
		if (Build.VERSION.SDK_INT >= 31) {
			for (AudioDeviceInfo route : audioRoutes()) {
				int desired = value ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
				if (route.getType() == desired) { routeAudio(route); return; }
			}
		}
		manager.setSpeakerphoneOn(value);
		changed();
	}
	/**
	 * Toggles the facing and reapplies the camera; if that throws, the old facing is restored and
	 * reapplied, and the first error is rethrown.
	 */
	public void flipCamera() throws IOException {
		if (!video || !canFlipCamera()) return;
		boolean previous = frontCamera;
		frontCamera = !frontCamera;
		try { setVideo(true); }
		catch (Exception error) {
			frontCamera = previous;
			try { setVideo(true); } catch (Exception ignored) {}
			throw error;
		}
	}
	public void watchStream(MeshParticipant host) throws IOException, NoSuchAlgorithmException {
		// Accepts only a host that owns its stream, in a room starting with "s:", with an end time
		// still in the future.
		if (!host.id.equals(host.streamOwner) || !host.call.startsWith("s:") || host.streamUntil <= System.currentTimeMillis()) {
			throw new IOException("stream ended");
		}
		startSession(host.call, false, host.id, host.streamStarted, host.streamUntil);
	}
	/**
	 * Hosts a stream in a new "s:" room owned by this device, open for the stream minutes of this
	 * device's business tier. Returns the room.
	 */
	public String startStream(boolean withVideo) throws IOException, NoSuchAlgorithmException {
		String room = "s:" + java.util.UUID.randomUUID();
		long now = System.currentTimeMillis();
		// Minutes become milliseconds, so a 30-minute tier gives until = now + 1,800,000.
		startSession(room, withVideo, mesh.localIdentity(), now, now + NearbyBusiness.own().streamMinutes * 60_000L);
		return room;
	}
	public void start(String room, boolean withVideo) throws IOException, NoSuchAlgorithmException {
		// Joins a public group already advertised nearby, so devices share one room; the given
		// room is used only when there is none.
		String group = advertisedGroup("");
		startSession(group.isEmpty() ? room : group, withVideo, "", 0, 0);
	}

	public void startPrivate(String room, String peerId, boolean withVideo)
		throws IOException, NoSuchAlgorithmException {
		// Needs an idle call and a direct, reachable, unblocked peer. privatePeer is set before
		// startSession so its speaker choice and its public advertising see a private call, and it
		// is reset if startup fails.
		if (active()) throw new IOException("call active");
		MeshParticipant target = peopleById.get(peerId);
		if (target == null || !target.direct || target.endpoint.isEmpty() || NearbySettings.blocked(peerId)) {
			throw new IOException("peer offline");
		}
		privatePeer = peerId;
		mesh.setDirectMediaPeer(peerId);
		try { startSession(room, withVideo, "", 0, 0); }
		catch (Exception error) { privatePeer = ""; mesh.setDirectMediaPeer(""); throw error; }
	}
	void startParty(String call, boolean withVideo) throws IOException, NoSuchAlgorithmException {
		if (active()) throw new IOException("call active");
		// Set before startSession for the same reason as privatePeer, and cleared again if startup
		// throws.
		privateParty = call;
		try { startSession(call, withVideo, "", 0, 0); }
		catch (Exception error) { privateParty = ""; throw error; }
	}
	/**
	 * Only public group and stream calls advertise mute and video flags on the mesh.
	 */
	final void publishMedia() {
		if (privatePeer.isEmpty() && privateParty.isEmpty()) mesh.setCallMedia(muted, video);
	}
	/**
	 * Kind 2 carries voice and kind 3 video. A party drops peers partyCalls doesn't accept, and a
	 * private call sends only to its peer over the direct route.
	 */
	private void sendMedia(String peer, int kind, byte[] payload) {
		if (!privateParty.isEmpty() && (partyCalls == null || !partyCalls.accepts(peer, privateParty))) return;
		if (privatePeer.isEmpty()) mesh.sendRouted(peer, kind, payload);
		else if (privatePeer.equals(peer)) mesh.sendDirectRouted(peer, kind, payload);
	}
	/**
	 * When a call is already active, it only turns on video if asked and returns, so a second
	 * start never switches rooms. Otherwise it records room and stream data, claims audio and
	 * Wi-Fi, starts the devices and advertises the call. Any failure after audio focus runs stop
	 * and rethrows as "voice start".
	 */
	private void startSession(String room, boolean withVideo, String ownerId,
			long createdAt, long until) throws IOException, NoSuchAlgorithmException {
		if (!NearbySettings.rich()) throw new IOException("economy");
		if (active()) {
			if (withVideo && !video) setVideo(true);
			return;
		}
		generation++;
		incompatible.clear();
		call = room;
		hostMissingSince = 0;
		streamOwner = ownerId;
		streamStarted = createdAt;
		streamUntil = until;
		voiceRoomToken = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256")
			.digest(room.getBytes(StandardCharsets.UTF_8))).getLong();
		// Stream viewers start muted.
		muted = watching();
		manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		oldMode = manager.getMode();
		oldSpeaker = manager.isSpeakerphoneOn();
		// Refusal comes before the mode and speaker are changed, so only the room is cleared.
		if (manager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			call = "";
			throw new IOException("audio focus");
		}
		startedElapsed = android.os.SystemClock.elapsedRealtime();
		frontCamera = true;
		if (Build.VERSION.SDK_INT >= 31) {
			previousRoute = oldMode == AudioManager.MODE_NORMAL ? null : manager.getCommunicationDevice();
			communicationRouteListener = route -> { if (active()) changed(); };
			manager.addOnCommunicationDeviceChangedListener(context.getMainExecutor(), communicationRouteListener);
		}
		manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		// Speaker for group calls or any video call; the earpiece only for an audio-only private
		// call.
		manager.setSpeakerphoneOn(privatePeer.isEmpty() || withVideo);
		if (Build.VERSION.SDK_INT >= 23) {
			routeCallback = new android.media.AudioDeviceCallback() {
				@Override public void onAudioDevicesAdded(AudioDeviceInfo[] devices) { if (active()) changed(); }
				@Override public void onAudioDevicesRemoved(AudioDeviceInfo[] devices) { if (active()) changed(); }
			};
			manager.registerAudioDeviceCallback(routeCallback, main);
		}
		captureMicrophone = !watching();
		try {
			mesh.setRealtimeActive(true);
			acquireCallWifi();
			ensureVideoDevice();
			startAudio();
			if (streaming()) {
				// With streamUntil 10 minutes ahead, the deadline is 600,000 ms away: expiry is
				// posted at 600,000 ms and the host's warning at 540,000 ms, and Math.max keeps
				// both delays non-negative when less remains.
				streamDeadline = android.os.SystemClock.elapsedRealtime()
					+ Math.max(0, streamUntil - System.currentTimeMillis());
				mesh.setStream(call, streamOwner, streamStarted, streamUntil);
				main.postDelayed(streamExpiry, Math.max(0, streamDeadline - android.os.SystemClock.elapsedRealtime()));
				if (!watching()) main.postDelayed(streamWarning,
					Math.max(0, streamDeadline - android.os.SystemClock.elapsedRealtime() - 60_000));
			} else if (privatePeer.isEmpty() && privateParty.isEmpty()) mesh.setCall(call);
			if (withVideo) setVideo(true);
			publishMedia();
			changed();
		} catch (Exception | LinkageError error) { stop(); throw new IOException("voice start", error); }
	}
	/**
	 * Always refreshes the list and index. During a call it may stop (economy mode, a host gone
	 * for 180 s or moved), move a public call to a converged room, or drop a viewer's capture or
	 * video after a revoke. It then refreshes the device peer lists and the listeners.
	 */
	public void update(java.util.List<MeshParticipant> value) {
		people = new ArrayList<>(value);
		Map<String, MeshParticipant> byId = new HashMap<>();
		for (MeshParticipant participant : value) byId.put(participant.id, participant);
		peopleById = java.util.Collections.unmodifiableMap(byId);
		if (!active()) return;
		if (active() && !NearbySettings.rich()) { stop(); return; }
		if (privatePeer.isEmpty() && privateParty.isEmpty() && !streaming()) {
			String converged = advertisedGroup(call);
			// Moving rooms recomputes the token and rebinds the video device without restarting
			// capture; the voice sink reads voiceRoomToken for each frame, so audio follows at
			// once.
			if (!converged.equals(call)) {
				try {
					voiceRoomToken = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256")
						.digest(converged.getBytes(StandardCharsets.UTF_8))).getLong();
				} catch (NoSuchAlgorithmException error) { throw new AssertionError(error); }
				call = converged;
				if (videoDevice != null) videoDevice.rebindRoom(voiceRoomToken);
				mesh.setCall(call);
				publishMedia();
				android.util.Log.i("NearbyCall", "Public group converged; media capture preserved");
			}
		}
		if (watching()) {
			MeshParticipant host = peopleById.get(streamOwner);
			// The first miss stamps the time, and a later update stops once 180,000 ms have
			// passed; a host that is present but elsewhere or no longer owner ends watching at
			// once.
			if (host == null) {
				long now = android.os.SystemClock.elapsedRealtime();
				if (hostMissingSince == 0) hostMissingSince = now;
				else if (now - hostMissingSince >= 180_000) { stop(); return; }
			} else {
				hostMissingSince = 0;
				if (!call.equals(host.call) || !streamOwner.equals(host.streamOwner)) { stop(); return; }
			}
		}
		if (watching()) {
			// After the host revokes speech, the voice device is rebuilt without capture, muted,
			// and the flags republished.
			if (!canSpeak() && captureMicrophone) {
				AndroidVoiceDevice old = voice;
				voice = null;
				if (old != null) old.close();
				captureMicrophone = false;
				muted = true;
				startAudio();
				publishMedia();
			}
			if (!canShowVideo() && video) try { setVideo(false); } catch (Exception ignored) {}
		}
		updateVoicePeers();
		updateVideoPeers();
		changed();
	}
	/**
	 * Only peers with voice version 1 get audio; any other version is reported once per session.
	 */
	private void updateVoicePeers() {
		AndroidVoiceDevice device = voice;
		if (device == null) return;
		java.util.ArrayList<String> eligible = new java.util.ArrayList<>();
		for (MeshParticipant participant : people) {
			if (!acceptsPeer(participant) || participant.endpoint.isEmpty() || participant.mode == 2) {
				continue;
			}
			if (participant.voiceVersion == 1) {
				eligible.add(participant.id);
			} else if (incompatible.add(participant.id)) {
				notifyError("voice version");
			}
		}
		device.peers(eligible);
	}
	/**
	 * Never self or blocked peers. A private call admits only its peer with an endpoint, and a
	 * party admits what partyCalls accepts.
	 */
	private boolean acceptsPeer(MeshParticipant participant) {
		if (participant.id.equals(mesh.localIdentity()) || NearbySettings.blocked(participant.id)) return false;
		if (!privatePeer.isEmpty()) {
			return active() && privatePeer.equals(participant.id) && !participant.endpoint.isEmpty();
		}
		if (!privateParty.isEmpty()) {
			return partyCalls != null && partyCalls.accepts(participant.id, privateParty);
		}
		// Public peers must be in the same room: outside a stream they must not be streaming,
		// inside one they must name the same owner.
		if (!call.equals(participant.call)) return false;
		return !streaming() ? participant.streamOwner.isEmpty() :
			streamOwner.equals(participant.streamOwner);
	}
	/**
	 * Builds a voice device for the current generation; its failure callback reports "audio" and
	 * stops only if that session is still current. Peers and mute state are set before start.
	 */
	private void startAudio() {
		final long session = generation;
		voice = new AndroidVoiceDevice((peer, payload) -> {
			// Drops frames from an older session or after stop. The header adds 12 bytes, 4 for
			// the marker and 8 for the token, so a 100-byte payload goes out as 112.
			if (session != generation || !active()) return;
			// Voice frames carry a marker and the room token ahead of the payload.
			sendMedia(peer, 2, ByteBuffer.allocate(12 + payload.length)
				.putInt(0xFFFF564F).putLong(voiceRoomToken).put(payload).array());
		}, () -> main.post(() -> {
			if (session == generation) {
				notifyError("audio");
				stop();
			}
		}), captureMicrophone);
		voice.measurementObserver(null);
		updateVoicePeers();
		voice.mute(muted);
		voice.start();
	}
	/**
	 * Muting is always allowed; unmuting is refused without the speak right.
	 */
	public void mute(boolean value) {
		if (!value && !canSpeak()) return;
		muted = value;
		if (voice != null) voice.mute(value);
		publishMedia();
		changed();
	}
	/**
	 * Throws when a stream viewer lacks the video bit, and is ignored with no call. Turning video
	 * on warns once for each accepted peer below video version 2.
	 */
	public void setVideo(boolean value) throws IOException {
		if (value && !canShowVideo()) throw new IOException("viewer camera disabled");
		if (!active()) return;
		ensureVideoDevice();
		video = value;
		videoDevice.camera(value, frontCamera);
		if (value) for (MeshParticipant participant : people) {
			if (acceptsPeer(participant) && !participant.endpoint.isEmpty()
				&& participant.videoVersion < 2 && incompatible.add("video:" + participant.id)) notifyError("video version");
		}
		publishMedia();
		changed();
	}
	public void receive(String peerId, int type, byte[] payload) {
		String expected = call;
		// Drops everything when idle and anything from self, from blocked senders or from peers
		// not accepted.
		if (expected.isEmpty() || peerId.equals(mesh.localIdentity()) || NearbySettings.blocked(peerId)) return;
		MeshParticipant participant = peopleById.get(peerId);
		if (participant == null || !acceptsPeer(participant)) return;
		try {
			// In a stream, a sender without the video bit may only pass video packets of kind 2.
			if (streaming() && type == 3 && (streamPermission(peerId) & 2) == 0 && VideoPacket.parse(payload).kind != 2) return;
			if (type == 2) {
				// At least 13 bytes, so the 12-byte header leaves a body; at most 5152.
				if (payload.length < 13 || payload.length > 5152) return;
				ByteBuffer buffer = ByteBuffer.wrap(payload);
				if (buffer.getInt() != 0xFFFF564F || buffer.getLong() != voiceRoomToken) return;
				byte[] json = new byte[buffer.remaining()];
				buffer.get(json);
				// A sender without the speak bit gets through only if every unpacked packet is
				// kind 1; one other kind drops the whole datagram.
				if (streaming() && (streamPermission(peerId) & 1) == 0) {
					for (VoicePacket packet : VoiceDatagram.unpack(json)) {
						if (packet.kind != 1) return;
					}
				}
				AndroidVoiceDevice device = voice;
				if (device != null) device.receive(peerId, json);
				return;
			}
			if (type == 3 && VideoPacket.matches(payload)) {
				AndroidVideoDevice device = videoDevice;
				// Rechecks the room, since call may have changed since entry.
				if (device != null && expected.equals(call)) device.receive(peerId, payload);
				return;
			}
			// Other payloads are read on the playback thread as room id, sequence, orientation and
			// then JPEG bytes. A wrong room, an orientation other than 0/90/180/270, or a sequence
			// not above the last for that peer and type is dropped, so after 7 both 5 and 7 are
			// ignored. Only type 3 with a rendering listener is decoded.
			playback.execute(() -> {
				try {
					DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
					String roomId = input.readUTF();
					long messageSequence = input.readLong();
					int orientation = input.readUnsignedShort();
					if (roomId.equals(call) && Arrays.asList(0, 90, 180, 270).contains(orientation)) {
						String key = peerId + ":" + type;
						if (messageSequence <= sequences.getOrDefault(key, 0L)) return;
						sequences.put(key, messageSequence);
						byte[] jpeg = new byte[input.available()];
						input.readFully(jpeg);
						if (type == 3 && listeners.stream().anyMatch(Listener::rendersVideo))
							decodeVideo(peerId, jpeg, orientation, roomId, generation, -1);
					}
				} catch (Exception error) {
					main.post(() -> notifyError("call playback"));
				}
			});
		} catch (IllegalArgumentException ignored) {}
	}
	/**
	 * Reads the bounds first and rejects either side outside 1..1280 before decoding fully, then
	 * rotates by orientation. Delivery is skipped and the bitmap recycled if the session or room
	 * changed, the peer got blocked, or, when cameraSession is 0 or more, the camera restarted or
	 * video went off.
	 */
	private void decodeVideo(String peerId, byte[] jpeg, int orientation, String expected, long session, long cameraSession) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
		if(bounds.outWidth <= 0 || bounds.outWidth > 1280 || bounds.outHeight <= 0 || bounds.outHeight > 1280) return;
		Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (decoded == null) return;
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		Bitmap frame = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
		if (frame != decoded) decoded.recycle();
		main.post(() -> {
			if (session != generation || NearbySettings.blocked(peerId) || !expected.equals(call) || (cameraSession >= 0 && (cameraSession != cameraGeneration || !video))) { frame.recycle(); return; }
			java.util.ArrayList<Listener> renderers = new java.util.ArrayList<>();
			for (Listener listener : listeners) if (listener.rendersVideo()) renderers.add(listener);
			if (renderers.isEmpty()) {
				frame.recycle();
				return;
			}
			// Every renderer but the last gets its own copy and the last takes the original, so 3
			// renderers cost 2 copies and no bitmap is shared.
			for (int index = 0; index < renderers.size(); index++) {
				renderers.get(index).video(peerId,
					index == renderers.size() - 1 ? frame : frame.copy(Bitmap.Config.ARGB_8888, false));
			}
		});
	}
	private volatile long cameraGeneration;
	private void stopCamera() {
		// Invalidates decodes tied to the camera session that is ending.
		cameraGeneration++;
		video = false;
		if (camera != null) {
			try { camera.setPreviewCallback(null); camera.stopPreview(); } catch (Exception ignored) {}
			camera.release();
			camera = null;
		}
		if (texture != null) { texture.release(); texture = null; }
	}
	/**
	 * Always drops the realtime flag and the Wi-Fi lock, even when idle; the rest runs only during
	 * a call. Bumping generation first makes in-flight device and decode callbacks discard
	 * themselves.
	 */
	public void stop() {
		mesh.setRealtimeActive(false);
		releaseCallWifi();
		if (!active()) return;
		generation++;
		captureMicrophone = false;
		streamSpeakers.clear();
		call = "";
		streamOwner = "";
		streamUntil = 0;
		streamDeadline = 0;
		streamStarted = 0;
		main.removeCallbacks(streamExpiry);
		main.removeCallbacks(streamWarning);
		muted = false;
		stopCamera();
		if (videoDevice != null) { videoDevice.close(); videoDevice = null; }
		videoFormats.clear();
		AndroidVoiceDevice old = voice;
		voice = null;
		if (old != null) old.close();
		playback.getQueue().clear();
		capture.getQueue().clear();
		decodingVideo.set(false);
		// Queued as a task so the clear runs on the playback thread after the task in progress.
		playback.execute(sequences::clear);
		if (manager != null) {
			if (Build.VERSION.SDK_INT >= 23 && routeCallback != null) {
				manager.unregisterAudioDeviceCallback(routeCallback);
				routeCallback = null;
			}
			if (Build.VERSION.SDK_INT >= 31) {
				if (communicationRouteListener != null) {
					manager.removeOnCommunicationDeviceChangedListener(communicationRouteListener);
					communicationRouteListener = null;
				}
				try {
					// Restores the earlier route, or clears it when there was none, or when
					// setCommunicationDevice refuses or rejects the device.
					if (previousRoute == null || !manager.setCommunicationDevice(previousRoute)) manager.clearCommunicationDevice();
				} catch (IllegalArgumentException error) { manager.clearCommunicationDevice(); }
				previousRoute = null;
			}
			// From API 31 the route is restored above, so the old speakerphone flag is only put
			// back on older versions.
			if (Build.VERSION.SDK_INT < 31) manager.setSpeakerphoneOn(oldSpeaker);
			manager.setMode(oldMode);
			manager.abandonAudioFocus(focusListener);
		}
		// Only public group and stream calls advertised a call, so only they clear it and the
		// media flags; a direct call clears its direct peer.
		boolean wasInternal = !privateParty.isEmpty(); privateParty = "";
		boolean wasDirect = !privatePeer.isEmpty(); privatePeer = "";
		if (wasDirect) mesh.setDirectMediaPeer("");
		if (!wasDirect && !wasInternal) { mesh.setCall(""); mesh.setCallMedia(false, false); }
		startedElapsed = 0;
		changed();
	}
	/**
	 * Listeners are called from a snapshot, so adding or removing one during a callback doesn't
	 * change this round.
	 */
	final void changed() { for (Listener listener : new ArrayList<>(listeners)) listener.changed(); }
	final void notifyError(String message) { for (Listener listener : new ArrayList<>(listeners)) listener.error(message); }
}
