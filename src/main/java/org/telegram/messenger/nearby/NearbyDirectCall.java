/*
 * Runs a one-to-one nearby voice or video call. A DirectCallProtocol state machine decides the
 * call state; this class turns the protocol's outgoing events into "direct_call" JSON envelopes
 * sent over the mesh and feeds incoming envelopes back into it. When the protocol turns ACTIVE, it
 * starts the shared session call's media, and it stops that media when the protocol ends. While
 * the protocol is busy, a 500 ms main-thread tick drives protocol.tick, the notification and the
 * incoming-call screen. Local mute and video changes go out as numbered "media" signals, and a
 * remote change is applied only when its number grows.
 */
package org.telegram.messenger.nearby;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.ui.NearbyDirectCallActivity;

public final class NearbyDirectCall implements NearbyCall.Listener {
	public interface Listener {
		void changed();
	}

	public final DirectCallProtocol protocol;
	private final Context context;
	private final NearbySession session;
	private final NearbyCallNotifications notifications;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Set<Listener> listeners = new LinkedHashSet<>();
	/**
	 * failure holds the last end reason, displayedIncoming the call id whose incoming screen was
	 * already shown, and mediaToken the call id that the media sequence fields belong to.
	 */
	private String failure = "", displayedIncoming = "", mediaToken = "";
	private long remoteMediaSequence, localMediaSequence;
	/**
	 * starting is true while session media is being prepared, and stopping is true while ended()
	 * stops the session call; both make changed() ignore the callbacks those steps cause.
	 */
	private boolean localMuted, localVideo, remoteMuted, remoteVideo, reserved, reservedCamera, starting, stopping;
	/**
	 * Peer and call id for which the cached contact was resolved; a mismatch makes contact()
	 * resolve it again.
	 */
	private String contactPeer = "", contactToken = "";
	private NearbyContactLinks.CallContact contact;
	private boolean contactAttested;
	/**
	 * Filled only while receive() hands an envelope to the protocol, so contact() can use the
	 * certificate that came with it.
	 */
	private String pendingPeer = "", pendingToken = "";
	private NearbyContactLinks.CallContact pendingContact;
	/**
	 * -1 means no preferred account.
	 */
	private int preferredAccount = -1;
	/**
	 * cameraRequest is a generation counter: each increment makes pending camera callbacks from
	 * setVideo do nothing.
	 */
	private long preferredUser, cameraRequest;
	/**
	 * True only inside start(), so the caller's preferred account and user survive the contact
	 * cache reset.
	 */
	private boolean selectingOutbound;

	public NearbyDirectCall(Context context, NearbySession session) {
		this.context = context.getApplicationContext();
		this.session = session;
		notifications = new NearbyCallNotifications(this.context);
		protocol = new DirectCallProtocol(new DirectCallProtocol.Delegate() {
			@Override
			public void send(String peer, String callId, String event, boolean video) {
				try {
					sendSignal(peer, callId, event, video);
				} catch (Exception error) {
					FileLog.e(error);
				}
			}

			@Override
			public boolean available(String peer, boolean video) {
				// A call is possible only with privacy consent and a reachable peer, and only if
				// no session call runs or the running one is already private, and no regular VoIP
				// call is active.
				return privacy() && NearbyDirectCall.this.available(peer, video) && (!session.call.active() || !session.call.privatePeer().isEmpty()) && VoIPService.getSharedInstance() == null;
			}

			@Override
			public void changed() {
				stateChanged();
			}

			@Override
			public void ended(String reason) {
				failure = reason;
				reserved = reservedCamera = false;
				// Bumping cameraRequest cancels any pending camera start from setVideo.
				cameraRequest++;
				starting = false;
				// stopping suppresses the changed() callback that stopping the session call
				// produces, so it does not end the protocol a second time.
				stopping = true;
				if (!session.call.privatePeer().isEmpty()) session.call.stop();
				stopping = false;
				notifications.cancel();
				main.removeCallbacks(tick);
			}
		});
		// Subscribes to session call changes, which arrive through changed() below.
		session.call.attach(this);
	}

	private void sendSignal(String peer, String callId, String event, boolean video) throws JSONException {
		session.mesh.sendDirectSignal(peer, signalContent(peer, callId, event, video));
	}

	JSONObject signalContent(String peer, String callId, String event, boolean video) throws JSONException {
		var out = new JSONObject().put("kind", "direct_call").put("v", 1)
			.put("id", callId).put("event", event).put("video", video).put("at", System.currentTimeMillis());
		// Media state is attached only to signals of the current media call, and only after the
		// first local media change has been numbered.
		if (callId.equals(mediaToken) && localMediaSequence > 0L) out.put("media_seq", localMediaSequence)
			.put("media_video", localVideo).put("media_muted", localMuted);
		// Handshake signals of the current call carry the local identity certificate
		if (peer.equals(peer()) && callId.equals(id()) && busy() &&
			(event.equals("invite") || event.equals("ringing") || event.equals("accept") || event.equals("ready"))) {
			var active = contact();
			var card = active == null ? null : active.localCertificate();
			if (card != null) out.put("identity_certificate", card).put("recipient_user", Long.toString(active.user));
		}
		return out;
	}

	/**
	 * Resolves the linked contact for the current peer and call, caching it until either changes.
	 * A certificate received with an envelope wins unless an attested contact already exists or an
	 * account is preferred; with a preference, it is taken only if its account matches and its
	 * user matches or no user was given. For example, with preferredAccount 1 and preferredUser 0,
	 * a pending contact on account 1 is attested, and one on account 2 is ignored.
	 */
	private NearbyContactLinks.CallContact contact() {
		if (!peer().equals(contactPeer) || !id().equals(contactToken)) {
			contactPeer = peer();
			contactToken = id();
			contact = null;
			contactAttested = false;
			if (!selectingOutbound) {
				preferredAccount = -1;
				preferredUser = 0L;
			}
		}
		if (pendingContact != null && peer().equals(pendingPeer) && id().equals(pendingToken) &&
			(contact == null || !contactAttested && preferredAccount < 0)) {
			if (preferredAccount >= 0) {
				if (pendingContact.account == preferredAccount && (preferredUser == 0L || pendingContact.user == preferredUser)) {
					contact = pendingContact;
					contactAttested = true;
				}
			} else {
				contact = pendingContact;
				contactAttested = true;
			}
		}
		// A cached contact that no longer yields a card for this peer is dropped, and the lookup
		// below runs again.
		if (contact != null && contact.card(peer(), "") == null) contact = null;
		if (contact == null) contact = NearbyContactLinks.callContact(session, peer(), preferredAccount, preferredUser);
		return contact;
	}

	JSONObject verifiedProfile(String peer) {
		var contact = contact();
		return contact == null ? null : contact.card(peer(), peer);
	}

	public JSONObject profile() {
		return session.displayProfile(peer());
	}

	/**
	 * Sends a "media" signal only for an ACTIVE call whose session call is private with this peer,
	 * and only when video or mute changed. The first call always sends, because the sequence is
	 * still 0 and becomes 1.
	 */
	private void mediaChanged() {
		if (protocol.state() != DirectCallProtocol.State.ACTIVE || !session.call.privatePeer().equals(peer())) return;
		boolean video = session.call.videoEnabled(), muted = session.call.muted();
		if (localMediaSequence > 0L && localVideo == video && localMuted == muted) return;
		localVideo = video;
		localMuted = muted;
		localMediaSequence++;
		try {
			sendSignal(peer(), id(), "media", protocol.video());
		} catch (Exception error) {
			FileLog.e(error);
		}
		var changedListeners = new ArrayList<>(listeners);
		for (var listener : changedListeners) listener.changed();
	}

	public boolean remoteVideo() {
		return remoteVideo;
	}

	private boolean privacy() {
		return NearbySettings.consent() && NearbySettings.visible() && NearbySettings.allowPrivateMessages();
	}

	/**
	 * A peer missing from the participant list is never available. A listed peer needs a route,
	 * either allowed by the protocol or by a direct mesh connection, plus private messaging,
	 * direct-call version 1 or higher, voice version exactly 1, and a mode other than 2; video
	 * also needs video version 2 or higher.
	 */
	public boolean available(String peer, boolean video) {
		if (NearbySettings.blocked(peer) || !NearbySettings.rich()) return false;
		for (Object item : session.participants()) {
			MeshParticipant participant = (MeshParticipant) item;
			if (!peer.equals(participant.id)) continue;
			return (protocol.allowsRoute(peer, protocol.id(), participant.direct, !participant.endpoint.isEmpty()) ||
				session.mesh.canConnectDirect(peer)) &&
				participant.privateMessaging && participant.directCallVersion >= 1 &&
				participant.voiceVersion == 1 &&
				participant.mode != 2 &&
				(!video || participant.videoVersion >= 2);
		}
		return false;
	}

	public Notification foregroundNotification() {
		return busy() ? notifications.current() : null;
	}

	/**
	 * A reservation counts only while the protocol is busy.
	 */
	public boolean mediaReserved() {
		return reserved && busy();
	}

	public boolean videoReserved() {
		return mediaReserved() && reservedCamera;
	}

	public boolean busy() {
		return protocol != null && protocol.busy();
	}

	public String peer() {
		return protocol.peer();
	}

	public String id() {
		return protocol.id();
	}

	public String failure() {
		return failure;
	}

	/**
	 * Refuses when a call is already busy or permissions are missing. The media reservation is set
	 * before protocol.start, which may call back into the delegate, and it is rolled back if the
	 * start fails.
	 */
	public boolean start(String peer, boolean video, int account, long userId) {
		if (busy()) return false;
		failure = "";
		if (!hasMediaPermissions(video)) return false;
		session.mesh.prepareDirect(peer);
		preferredAccount = account;
		preferredUser = userId;
		reserved = true;
		reservedCamera = video;
		selectingOutbound = true;
		boolean started;
		try {
			started = protocol.start(peer, video, SystemClock.elapsedRealtime());
		} finally {
			// Reset in finally so a throwing start cannot leave later contact lookups keeping the
			// outbound preference.
			selectingOutbound = false;
		}
		if (started) schedule();
		else reserved = reservedCamera = false;
		return started;
	}

	private boolean hasMediaPermissions(boolean video) {
		// Below API 23 permissions are granted at install; otherwise audio is always required and
		// the camera only for video.
		return Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
			PackageManager.PERMISSION_GRANTED && (!video || context.checkSelfPermission(android.Manifest.permission.CAMERA) ==
			PackageManager.PERMISSION_GRANTED);
	}

	public boolean accept() {
		if (!hasMediaPermissions(protocol.video())) return false;
		if (protocol.state() != DirectCallProtocol.State.INCOMING) return false;
		reserved = true;
		reservedCamera = protocol.video();
		protocol.accept(SystemClock.elapsedRealtime());
		schedule();
		return true;
	}

	public boolean setVideo(boolean video) {
		if (protocol.state() != DirectCallProtocol.State.ACTIVE || !session.call.active()) return false;
		// Turning video off also bumps the counter, so an earlier pending turn-on becomes stale.
		long request = ++cameraRequest;
		if (!video) {
			reservedCamera = false;
			try {
				session.call.setVideo(false);
				NearbyService.apply(context);
				return true;
			} catch (Exception error) {
				FileLog.e(error);
				return false;
			}
		}
		if (!available(peer(), true) || !hasMediaPermissions(true)) return false;
		var token = id();
		reservedCamera = true;
		NearbyService.prepareMedia(context, () -> {
			// Runs only if no newer setVideo call happened, the call id is unchanged and the call
			// is still ACTIVE.
			if (request != cameraRequest || !token.equals(id()) || protocol.state() != DirectCallProtocol.State.ACTIVE) return;
			try {
				session.call.setVideo(true);
			} catch (Exception error) {
				reservedCamera = false;
				FileLog.e(error);
				NearbyService.apply(context);
			}
		}, () -> {
			// The second callback clears the camera reservation only for the same request and
			// call.
			if (request == cameraRequest && token.equals(id())) {
				reservedCamera = false;
				NearbyService.apply(context);
			}
		});
		return true;
	}

	public void end() {
		protocol.end("ended", SystemClock.elapsedRealtime());
	}

	public void blocked(String peer) {
		if (busy() && peer.equals(peer())) protocol.end("blocked", SystemClock.elapsedRealtime());
	}

	/**
	 * Returns false only for envelopes of another kind. Every direct_call envelope is consumed,
	 * even when it is dropped for its version, a blocked sender, a missing route or privacy.
	 */
	public boolean receive(String peer, JSONObject envelope) {
		if (!"direct_call".equals(envelope.optString("kind"))) return false;
		if (envelope.optInt("v") != 1) return true;
		if (NearbySettings.blocked(peer)) {
			blocked(peer);
			return true;
		}
		boolean routeAvailable = false;
		for (Object item : session.participants()) {
			MeshParticipant participant = (MeshParticipant) item;
			if (!peer.equals(participant.id)) continue;
			// The route check uses the envelope's call id; a sender missing from the participant
			// list leaves routeAvailable false and the envelope is dropped.
			routeAvailable = protocol.allowsRoute(peer, envelope.optString("id"), participant.direct, !participant.endpoint.isEmpty());
			break;
		}
		if (!routeAvailable) return true;
		if (!privacy()) {
			if (busy()) protocol.end("privacy", SystemClock.elapsedRealtime());
			return true;
		}
		pendingPeer = peer;
		pendingToken = envelope.optString("id");
		pendingContact = NearbyContactLinks.callContact(session, peer, envelope.optJSONObject("identity_certificate"), envelope.optLong("recipient_user"));
		try {
			protocol.receive(peer, pendingToken, envelope.optString("event"), envelope.optBoolean("video"),
				SystemClock.elapsedRealtime());
			// Resolves the contact while the pending certificate is still set, since the finally
			// block clears it.
			if (busy() && peer.equals(peer()) && id().equals(pendingToken)) contact();
		} finally {
			pendingContact = null;
			pendingToken = "";
			pendingPeer = "";
		}
		if (protocol.state() == DirectCallProtocol.State.ACTIVE && peer.equals(peer()) &&
			id().equals(envelope.optString("id"))) {
			long sequence = envelope.optLong("media_seq");
			// Only a larger sequence is applied: after sequence 4, a late sequence 3 is ignored,
			// and an envelope without media_seq reads as 0 and never applies.
			if (sequence > remoteMediaSequence) {
				remoteMediaSequence = sequence;
				remoteVideo = envelope.optBoolean("media_video");
				remoteMuted = envelope.optBoolean("media_muted");
				var changedListeners = new ArrayList<>(listeners);
				for (var listener : changedListeners) listener.changed();
			}
		}
		if (busy()) schedule();
		return true;
	}

	/**
	 * The participant list is not used; the method only ends the call if its peer has become
	 * blocked.
	 */
	public void update(List<MeshParticipant> participants) {
		if (busy() && NearbySettings.blocked(peer())) blocked(peer());
	}

	private void schedule() {
		// Removing first keeps at most one tick pending.
		main.removeCallbacks(tick);
		if (busy()) main.postDelayed(tick, 500L);
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Ends the call when privacy settings no longer allow it; otherwise it advances the
			// protocol. The tick reposts itself only while the call stays busy, and it reapplies
			// the service when notifications.show returns true.
			if (!busy()) return;
			if (!privacy()) protocol.end("privacy", SystemClock.elapsedRealtime());
			else protocol.tick(SystemClock.elapsedRealtime());
			if (busy()) {
				if (notifications.show(NearbyDirectCall.this, session)) NearbyService.apply(context);
				showIncoming();
				main.postDelayed(this, 500L);
			}
		}
	};

	private void stateChanged() {
		if (busy()) session.mesh.prepareDirect(peer());
		// A new call id resets both media sequences and flags; remote video is assumed from
		// whether the call is a video call.
		if (!id().equals(mediaToken)) {
			mediaToken = id();
			remoteMediaSequence = localMediaSequence = 0L;
			localMuted = localVideo = remoteMuted = false;
			remoteVideo = protocol.video();
		}
		if (busy()) notifications.show(this, session); else notifications.cancel();
		session.refreshConnectivity();
		NearbyService.apply(context);
		// Starts session media once per activation; starting also keeps changed() from ending the
		// call before the session call is up.
		if (protocol.state() == DirectCallProtocol.State.ACTIVE && !session.call.active() && !starting) {
			starting = true;
			var token = protocol.id();
			NearbyService.prepareMedia(context, () -> {
				if (!token.equals(protocol.id()) || protocol.state() != DirectCallProtocol.State.ACTIVE) return;
				try {
					session.call.startPrivate(token, protocol.peer(), protocol.video());
				} catch (Exception | LinkageError error) {
					FileLog.e(error);
					protocol.end("media", SystemClock.elapsedRealtime());
				} finally {
					starting = false;
				}
				// Sends the first numbered media state once the private session call has started.
				mediaChanged();
				var changedListeners = new ArrayList<>(listeners);
				for (var listener : changedListeners) listener.changed();
			}, () -> {
				// Ends the call only if preparation failed for the same call and it is still busy.
				if (token.equals(protocol.id()) && busy()) {
					starting = false;
					protocol.end("media", SystemClock.elapsedRealtime());
				}
			});
		}
		var changedListeners = new ArrayList<>(listeners);
		for (var listener : changedListeners) listener.changed();
		showIncoming();
	}

	private void showIncoming() {
		// The screen is shown once per call id, and only while the main interface is not paused;
		// ticks retry until NearbyDirectCallActivity.showIncoming returns true.
		if (protocol.state() != DirectCallProtocol.State.INCOMING || id().equals(displayedIncoming) || ApplicationLoader.mainInterfacePaused) return;
		if (NearbyDirectCallActivity.showIncoming(id())) displayedIncoming = id();
	}

	/**
	 * Notifies the new listener at once so it starts from the current state.
	 */
	public void attach(Listener listener) {
		listeners.add(listener);
		listener.changed();
	}

	public void detach(Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public void changed() {
		// If the protocol is ACTIVE but the session call stopped, the call ends with "media";
		// otherwise local media changes are forwarded.
		if (protocol == null || starting || stopping) return;
		if (protocol.state() == DirectCallProtocol.State.ACTIVE && !session.call.active()) protocol.end("media", SystemClock.elapsedRealtime());
		else mediaChanged();
	}

	@Override
	public boolean rendersVideo() {
		return false;
	}

	@Override
	public void video(String peer, Bitmap bitmap) {
		// Frames are not rendered here, so each bitmap is recycled as soon as it arrives.
		bitmap.recycle();
	}

	@Override
	public void error(String message) {
	}
}
