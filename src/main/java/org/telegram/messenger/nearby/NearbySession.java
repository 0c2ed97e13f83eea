/*
 * A process-wide session that receives every NearbyMesh callback, caches the latest state, room,
 * inbox, party, receipt and timeline snapshots, and forwards them to the attached screen
 * listeners. It decides whether the mesh transport runs, stops or stays in personal-only mode.
 * That decision combines settings, visible screens, retained owner objects, call and location
 * activity, and two 65-second grace deadlines that are re-checked through runnables posted on a
 * main-looper Handler. Incoming direct signals are filtered here before they are forwarded: call
 * signalling, find invites, typing, shared locations and location stops. Display names and
 * profiles for peers are merged from room, inbox, contact-link and direct-call data, and are
 * rebuilt lazily when a dirty flag or the direct-call presentation changes.
 */
package org.telegram.messenger.nearby;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.ConnectionsClient;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.owpengram.OwpengramServers;

/** Nearby audio/media/message state shared by the visible screen and service. */
public final class NearbySession implements NearbyMesh.Listener {
	/**
	 * All of these are created in the four-argument constructor. partyCalls is also stored into
	 * call.partyCalls.
	 */
	public final NearbyMesh mesh;
	public final NearbyCall call;
	public final NearbyPartyCalls partyCalls;
	public final NearbyLocation location;
	public final NearbyNotifications notifications;
	public final NearbyPartyNotifications partyNotifications;
	public final NearbyDirectCall directCall;
	public final NearbyFinder finder;

	/**
	 * Created lazily by get(). existing() reads it without creating it, so it returns null until
	 * get() has run once.
	 */
	private static NearbySession instance;

	/**
	 * Builds the session through the one-argument constructor. That path passes null connections,
	 * so the default Nearby connections client is used.
	 */
	public static synchronized NearbySession get() {
		if (instance == null) instance = new NearbySession(ApplicationLoader.applicationContext);
		return instance;
	}

	public static synchronized NearbySession existing() {
		return instance;
	}

	// Screens that keep public discovery running while they are shown.
	private final Set<Object> publicScreens = Collections.newSetFromMap(new IdentityHashMap<>());
	// Latest shared location per peer, kept in memory only.
	public final Map<String, JSONObject> locations = new HashMap<>();
	/**
	 * Attached screens. While any are attached, refreshConnectivity treats the transport as live
	 * and canPauseAt refuses to pause.
	 */
	private final Set<NearbyMesh.Listener> listeners = new HashSet<>();
	/**
	 * Run after inbox, room, party, mute and contact-link changes.
	 */
	private final Set<Runnable> inboxObservers = new HashSet<>();
	/**
	 * Maps an owner object to the peer whose chat it shows. Identity keys let two screens on the
	 * same peer be tracked separately, and privateVisible checks the values.
	 */
	private final Map<Object, String> visiblePrivateChats = new IdentityHashMap<>();
	private final NearbyContactAlerts contactAlerts = new NearbyContactAlerts(this);
	/**
	 * recordings, cameras and operations hold owner objects, and release() removes an owner from
	 * all of them. A non-empty operations set keeps the transport live and the service needed.
	 */
	private final Set<Object> recordings = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<Object> cameras = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<Object> operations = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Elapsed-realtime instant before which canPauseAt refuses to pause. Zero means no grace
	 * period is pending; pauseScreen sets it and attach clears it.
	 */
	private long idleDeadline;
	/**
	 * Elapsed-realtime instant until which publicAt stays true after the last public screen or the
	 * room closes.
	 */
	private long publicDeadline;
	private boolean roomVisible;
	private boolean preparingGroupMedia;
	/**
	 * state, identity, peers and messages hold the last onState values, which are replayed to each
	 * listener on attach.
	 */
	private String state = "paused";
	private String identity = "";
	private int peers;
	/**
	 * Incremented on every rebuild of displayProfiles, so a reader can tell that names or profiles
	 * may have changed.
	 */
	public long displayVersion;
	private List<MeshMessage> messages = Collections.emptyList();
	public NearbyParties.Snapshot parties = NearbyParties.Snapshot.empty();
	public MeshTimeline timeline = MeshTimeline.empty();
	public NearbyInbox.Snapshot inbox = NearbyInbox.Snapshot.empty();
	public NearbyReceipts.Snapshot receipts = NearbyReceipts.Snapshot.empty();
	private List<MeshParticipant> participants = Collections.emptyList();
	private final Map<String, MeshParticipant> participantIndex = new HashMap<>();
	private final NearbyNamePolicy.DisplayNames displayNames = new NearbyNamePolicy.DisplayNames();
	/**
	 * Rebuilt by updateDisplayProfiles only when displayDirty is set.
	 */
	private Map<String, JSONObject> displayProfiles = Collections.emptyMap();
	private boolean displayDirty = true;
	/**
	 * The key combines the direct-call peer with its presentation text. A change of peer or
	 * profile content marks the display dirty.
	 */
	private String directPresentationKey = "", directPresentationPeer = "";
	private JSONObject directPresentation;
	/**
	 * The snapshot that inboxProfileIndex was built from. It is compared by reference.
	 */
	private NearbyInbox.Snapshot indexedInbox;
	private final Map<String, NearbyInbox.Peer> inboxProfileIndex = new HashMap<>();
	private List<MeshEvent> events = Collections.emptyList();
	/**
	 * Cached result of people(). Null means it must be recomputed; room, inbox and contact-link
	 * changes clear it.
	 */
	private List<MeshParticipant> projectedPeople;
	/**
	 * Owners that keep public discovery on: owners retained while the room is visible, and group
	 * media preparation.
	 */
	private final Set<Object> publicOperations = Collections.newSetFromMap(
		new IdentityHashMap<>()
	);
	/**
	 * Both runnables are stored in fields so removeCallbacks cancels the same instance that was
	 * posted.
	 */
	private final Runnable publicIdle = this::refreshConnectivity;
	private final Runnable pauseIdle = this::pauseIfIdle;

	/**
	 * Passing null connections selects the default Nearby client with no supplied identity key.
	 */
	public NearbySession(Context context) {
		this(context, null, null);
	}

	/**
	 * The trailing && binds tighter than the ||s, so that term holds only for an active call with
	 * no private peer. Example: the room closes at t, so publicDeadline is t+65000;
	 * publicAt(t+64999) is true, while publicAt(t+65000) is false unless another reason holds.
	 */
	boolean publicAt(long now) {
		return roomVisible || !publicScreens.isEmpty() || NearbySettings.always() ||
			now < publicDeadline || location.isPublic() || !publicOperations.isEmpty() ||
			call.active() && call.privatePeer().isEmpty();
	}

	/**
	 * Starts the transport whenever consent, visibility and a reason to be live all hold. Without
	 * consent or visibility it always stops. When not live it stops only if canPauseAt agrees;
	 * otherwise the transport is left as it is until the grace period ends.
	 */
	public void refreshConnectivity() {
		NearbyAutoContacts.refresh(this, false);
		long now = SystemClock.elapsedRealtime();
		mesh.setPersonalOnly(!publicAt(now));
		boolean live = publicAt(now) || personalStandby() || acceptingFindInForeground() ||
			!listeners.isEmpty() || hasOperations() || location.active() || call.active() ||
			directCall.busy();
		if (NearbySettings.consent() && NearbySettings.visible()) {
			if (live) mesh.start();
			else if (!live && canPauseAt(now)) mesh.stop();
		} else mesh.stop();
		// Removing and then reposting keeps at most one pending callback. That callback runs again
		// at publicDeadline so public mode ends on time.
		main.removeCallbacks(publicIdle);
		if (publicDeadline > now) main.postDelayed(publicIdle, publicDeadline - now);
	}

	/**
	 * needsService covers location, calls and the always-on setting. Pausing therefore also
	 * requires that none of those is active.
	 */
	boolean canPauseAt(long now) {
		return !publicAt(now) && !acceptingFindInForeground() && !needsService() &&
			listeners.isEmpty() && now >= idleDeadline;
	}

	public boolean canPause() {
		return canPauseAt(SystemClock.elapsedRealtime());
	}

	/**
	 * Posted by pauseScreen when the grace period ends. refreshConnectivity may already stop the
	 * transport, and the second check stops it in the remaining case.
	 */
	private void pauseIfIdle() {
		refreshConnectivity();
		if (canPause()) mesh.stop();
	}

	/**
	 * A pending deadline is kept rather than extended. Example: a first call at now=1000 sets
	 * 66000, and a call at 31000 posts pauseIdle for 35000 ms. Once the deadline has passed,
	 * Math.max makes the delay 0. Only attach resets the deadline to zero.
	 */
	public void pauseScreen() {
		main.removeCallbacks(pauseIdle);
		long now = SystemClock.elapsedRealtime();
		if (listeners.isEmpty() && idleDeadline == 0) {
			// Grace period before the transport may be stopped.
			idleDeadline = now + 65000;
		}
		refreshConnectivity();
		// While screens are attached no pause is scheduled. attach also cancels any pending pause.
		if (!listeners.isEmpty()) return;
		main.postDelayed(pauseIdle, Math.max(0, idleDeadline - now));
	}

	/**
	 * Cancels a pending pause and grace period, then replays every cached snapshot so a new screen
	 * renders without waiting for the next mesh callback. Room events are withheld when the
	 * setting is off.
	 */
	public void attach(NearbyMesh.Listener listener) {
		main.removeCallbacks(pauseIdle);
		idleDeadline = 0;
		listeners.add(listener);
		listener.onTimeline(timeline);
		listener.onState(state, identity, peers, messages);
		listener.onRoom(participants, NearbySettings.roomEvents() ? events : Collections.emptyList());
		listener.onInbox(inbox);
		listener.onParties(parties);
	}

	/**
	 * Removing a listener does not itself re-evaluate connectivity; a later refreshConnectivity or
	 * pauseScreen does.
	 */
	public void detach(NearbyMesh.Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns a copy, so callers cannot alter the cached roster.
	 */
	public List<MeshParticipant> participants() {
		return new ArrayList<>(participants);
	}

	/**
	 * The projection is cached until invalidated. The local participant maps to an empty key and
	 * every other participant to its contact person key. The returned list is a copy.
	 */
	public List<MeshParticipant> people() {
		if (projectedPeople == null) projectedPeople = NearbyPeople.project(participants,
			participant -> participant.id.equals(identity()) ? "" :
				NearbyContactLinks.personKey(this, participant));
		return new ArrayList<>(projectedPeople);
	}

	/**
	 * Strips a leading "tg-": "tg-abc" becomes "abc". The field itself keeps the prefix, and
	 * listeners receive it in that form.
	 */
	public String identity() {
		return identity.startsWith("tg-") ? identity.substring(3) : identity;
	}

	public void retain(Object owner) {
		operations.add(owner);
		// An owner retained while the room is visible also keeps public discovery on until it is
		// released, even after the room closes.
		if (roomVisible) publicOperations.add(owner);
	}

	/**
	 * Removing an owner that is absent has no effect. pauseScreen then starts or keeps the grace
	 * period and re-evaluates the transport.
	 */
	public void release(Object owner) {
		operations.remove(owner);
		publicOperations.remove(owner);
		recordings.remove(owner);
		cameras.remove(owner);
		pauseScreen();
	}

	public void recording(Object owner, boolean video) {
		retain(owner);
		recordings.add(owner);
		if (video) cameras.add(owner);
	}

	/**
	 * Calls failed synchronously when a preparation is already pending, a direct call is busy, a
	 * private call peer is set, or a VoIP call exists. Otherwise a private owner is held as a
	 * recording and as a public operation for the whole preparation.
	 */
	public void prepareGroupMedia(boolean video, Runnable ready, Runnable failed) {
		if (preparingGroupMedia || directCall.busy() || !call.privatePeer().isEmpty() ||
			VoIPService.getSharedInstance() != null) {
			failed.run();
			return;
		}
		preparingGroupMedia = true;
		Object owner = new Object();
		recording(owner, video);
		publicOperations.add(owner);
		refreshConnectivity();
		// Used by both outcomes in finally blocks. The flag and owner are therefore cleared, and
		// the service re-applied, even if the caller's callback throws.
		Runnable release = () -> { preparingGroupMedia = false; release(owner); NearbyService.apply(ApplicationLoader.applicationContext); };
		NearbyService.prepareMedia(ApplicationLoader.applicationContext, () -> {
			try { ready.run(); } finally { release.run(); }
		}, () -> {
			try { failed.run(); } finally { release.run(); }
		});
	}

	public boolean usesMicrophone() {
		return !recordings.isEmpty() || call.capturingMicrophone() ||
			directCall != null && directCall.mediaReserved();
	}

	public boolean usesCamera() {
		return !cameras.isEmpty() || call.videoEnabled() ||
			directCall != null && directCall.videoReserved();
	}

	public boolean hasOperations() {
		return !operations.isEmpty();
	}

	/**
	 * Requires all four settings, so the transport keeps running in the background only for
	 * receiving private messages.
	 */
	public boolean personalStandby() {
		return NearbySettings.consent() && NearbySettings.visible() &&
			NearbySettings.personalReceiveBackground() && NearbySettings.allowPrivateMessages();
	}

	public boolean needsService() {
		return NearbySettings.always() || personalStandby() || location.active() ||
			call.active() || directCall.busy() || hasOperations();
	}

	/**
	 * True only while the main interface is in the foreground.
	 */
	private boolean acceptingFindInForeground() {
		return NearbySettings.consent() && NearbySettings.visible() &&
			NearbySettings.allowFindRequests() && NearbySettings.allowPrivateMessages() &&
			!ApplicationLoader.mainInterfacePaused;
	}

	/**
	 * Elapsed-realtime instant before which the identity scan is skipped.
	 */
	private long nextIdentityRefresh;
	/**
	 * Runs only in the foreground, at most once every 60 s, and only when the inbox has peers. The
	 * throttle is set before scanning, so accounts that fail are not retried until the next
	 * window.
	 */
	private void refreshSharedIdentities() {
		if (ApplicationLoader.mainInterfacePaused ||
			SystemClock.elapsedRealtime() < nextIdentityRefresh || inbox.peers.isEmpty()) return;
		nextIdentityRefresh = SystemClock.elapsedRealtime() + 60000;
		// Accounts that are not activated, are on the official server, or whose issuer cannot be
		// read are skipped.
		for (int i = 0; i < UserConfig.MAX_ACCOUNT_COUNT; i++) {
			if (!UserConfig.getInstance(i).isClientActivated() ||
				OwpengramServers.serverIsOfficialTelegram(i)) continue;
			String issuer;
			try {
				issuer = NearbyIdentityCertificates.issuer(i);
			} catch (Exception ignored) {
				continue;
			}
			String account = Long.toString(UserConfig.getInstance(i).getClientUserId());
			boolean needed = false;
			// A peer's certificate payload is Base64 JSON. A match on this account's issuer and
			// user id means a peer holds this account's identity, so it is renewed. Malformed
			// entries are skipped by the catch.
			for (NearbyInbox.Peer peer : inbox.peers) {
				try {
					if (peer.shared == null) continue;
					JSONObject signed = peer.shared.optJSONObject("identity_certificate");
					if (signed == null) continue;
					JSONObject payload = new JSONObject(new String(
						Base64.decode(signed.getString("payload"), Base64.NO_WRAP),
						StandardCharsets.UTF_8));
					if (issuer.equals(payload.optString("iss")) &&
						account.equals(payload.optString("user_id"))) {
						needed = true;
						break;
					}
				} catch (Exception ignored) {
				}
			}
			// An effectively final copy of i for the callback.
			int accountIndex = i;
			if (needed) {
				NearbyIdentityCertificates.prepare(i, () -> {
					JSONObject certificate = NearbyIdentityCertificates.cached(accountIndex);
					if (certificate != null) mesh.renewSharedIdentity(certificate);
				}, true);
			}
		}
	}

	/**
	 * Hiding the screen starts the pause grace period. Showing it restarts discovery, refreshes
	 * shared identities and, with consent, re-applies the service.
	 */
	public void foreground(boolean visible) {
		if (visible) {
			refreshConnectivity();
			mesh.resumeDiscovery();
			refreshSharedIdentities();
		} else pauseScreen();
		if (visible && NearbySettings.consent()) NearbyService.apply(ApplicationLoader.applicationContext);
	}

	/**
	 * A public-screen deadline starts only when this removal empties the set and the room is not
	 * visible; showRoom sets the room's own deadline. Removing an unknown owner leaves the
	 * deadline unchanged.
	 */
	public void showPublicScreen(Object owner, boolean visible) {
		if (visible) publicScreens.add(owner);
		else if (publicScreens.remove(owner) && publicScreens.isEmpty() && !roomVisible) {
			// Keep public discovery running for a while after the last screen closes.
			publicDeadline = SystemClock.elapsedRealtime() + 65000;
		}
		refreshConnectivity();
	}

	/**
	 * Runs the observer once immediately so it starts from current state.
	 */
	public void observeInbox(Runnable observer) {
		inboxObservers.add(observer);
		observer.run();
	}

	public void removeInboxObserver(Runnable observer) {
		inboxObservers.remove(observer);
	}

	private void changedInbox() {
		// Iterates a copy so an observer may remove itself while running.
		for (Runnable observer : new ArrayList<>(inboxObservers)) observer.run();
	}

	/**
	 * The local identity never counts as an online peer.
	 */
	public boolean online(String peer) {
		return participantIndex.containsKey(peer) && !peer.equals(identity());
	}

	public MeshParticipant participant(String peer) {
		return participantIndex.get(peer);
	}

	/**
	 * True only for a shown chat while the app is in the foreground and not waiting for a
	 * passcode.
	 */
	public boolean privateVisible(String peer) {
		return visiblePrivateChats.containsValue(peer) && !ApplicationLoader.mainInterfacePaused &&
			!AndroidUtilities.needShowPasscode() && !SharedConfig.isWaitingForPasscodeEnter;
	}

	public void showPrivate(Object owner, String peer) {
		visiblePrivateChats.put(owner, peer);
		readPrivate(peer);
	}

	public void hidePrivate(Object owner) {
		visiblePrivateChats.remove(owner);
	}

	/**
	 * Does nothing unless the chat is actually visible. This lets onInbox call it for every shown
	 * chat.
	 */
	public void readPrivate(String peer) {
		if (!privateVisible(peer)) return;
		notifications.cancel(peer);
		mesh.markPrivateRead(peer);
	}

	public void mutePrivate(String peer, boolean muted) {
		NearbySettings.setPrivateMuted(peer, muted);
		if (muted) notifications.cancel(peer);
		changedInbox();
	}

	/**
	 * A null previous entry means a new id, which counts as changed. Otherwise the identity key
	 * hash and the profile JSON text are compared.
	 */
	private static boolean samePresentation(MeshParticipant previous,
		MeshParticipant participant) {
		return previous != null && previous.identityKeyHash.equals(participant.identityKeyHash) &&
			previous.profile.toString().equals(participant.profile.toString());
	}

	/**
	 * Order-insensitive comparison by id. String.valueOf turns a null received profile into
	 * "null", so two nulls compare equal.
	 */
	private static boolean sameInboxProfiles(NearbyInbox.Snapshot first,
		NearbyInbox.Snapshot second) {
		if (first.peers.size() != second.peers.size()) return false;
		Map<String, NearbyInbox.Peer> index = new HashMap<>();
		for (NearbyInbox.Peer peer : first.peers) index.put(peer.id, peer);
		for (NearbyInbox.Peer peer : second.peers) {
			NearbyInbox.Peer previous = index.get(peer.id);
			if (previous == null ||
				!String.valueOf(previous.received).equals(String.valueOf(peer.received)) ||
				!previous.display.toString().equals(peer.display.toString())) return false;
		}
		return true;
	}

	/**
	 * Closing a visible room starts the 65 s public deadline. Opening it clears the deadline and
	 * dismisses room notifications.
	 */
	public void showRoom(boolean visible) {
		if (roomVisible && !visible) {
			publicDeadline = SystemClock.elapsedRealtime() + 65000;
		}
		roomVisible = visible;
		if (visible) {
			publicDeadline = 0;
			notifications.cancelRoom();
		}
		refreshConnectivity();
	}

	/**
	 * Muting also dismisses any find notification.
	 */
	public void muteRoom(boolean muted) {
		NearbySettings.setRoomMuted(muted);
		if (muted) {
			notifications.cancelRoom();
			notifications.cancelFind();
		}
	}

	/**
	 * The business account comes from the live participant, else from the stored business_peer_
	 * preference, defaulting to "". The call roster is updated whether the peer is blocked or
	 * unblocked.
	 */
	public void block(String peer, boolean blocked) {
		MeshParticipant current = participant(peer);
		NearbyBusinessFeatures.block(current != null ?
			current.business.account : NearbySettings.preferences().getString(
			"business_peer_" + peer, ""), blocked);
		mesh.blockPrivate(peer, blocked);
		if (blocked) {
			finder.blocked(peer);
			directCall.blocked(peer);
			locations.remove(peer);
			location.block(peer);
			notifications.cancel(peer);
			notifications.privacyChanged();
			// Stop a voice message from the blocked peer that is still playing.
			MessageObject voice = MediaController.getInstance().getPlayingMessageObject();
			if (voice != null && voice.messageOwner.params != null &&
				peer.equals(voice.messageOwner.params.get("nearby_sender"))) {
				MediaController.getInstance().cleanupPlayer(true, true);
			}
		}
		call.update(participants);
	}

	@Override
	public void onState(String newState, String newIdentity, int newPeers,
		List<MeshMessage> newMessages) {
		// Messages are compared by reference, so a new list object always counts as a change.
		if (state.equals(newState) && identity.equals(newIdentity) && peers == newPeers &&
			messages == newMessages) return;
		// The local entry in the display profiles is keyed by identity, so a new identity forces a
		// rebuild.
		if (!identity.equals(newIdentity)) displayDirty = true;
		state = newState;
		identity = newIdentity;
		peers = newPeers;
		messages = newMessages;
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) {
			listener.onState(newState, newIdentity, newPeers, newMessages);
		}
	}

	@Override
	public void onRoom(List<MeshParticipant> newParticipants, List<MeshEvent> newEvents) {
		if (newParticipants.size() != participantIndex.size()) {
			Log.i("NearbyMesh", "roster participants=" + newParticipants.size() + " background=" +
				ApplicationLoader.mainInterfacePaused + " public=" + !mesh.personalOnly());
		}
		// Changed when the size differs or any participant's key hash or profile differs from the
		// indexed entry.
		boolean changed = newParticipants.size() != participantIndex.size();
		if (!changed) {
			for (MeshParticipant participant : newParticipants) {
				if (!samePresentation(participantIndex.get(participant.id), participant)) {
					changed = true;
					break;
				}
			}
		}
		if (changed) displayDirty = true;
		participants = newParticipants;
		participantIndex.clear();
		for (MeshParticipant participant : newParticipants) participantIndex.put(participant.id, participant);
		projectedPeople = null;
		NearbyAutoContacts.refresh(this, false);
		events = NearbySettings.roomEvents() ? newEvents : Collections.emptyList();
		long now = System.currentTimeMillis();
		// Drop expired locations and business locations; the current ones are re-added below.
		locations.entrySet().removeIf(entry -> entry.getValue().optLong("until") < now ||
			"public_business".equals(entry.getValue().optString("scope")));
		for (MeshParticipant participant : newParticipants) {
			if (NearbyBusinessFeatures.usable(participant, now) && participant.businessGeo != null &&
				NearbyBusinessFeatures.validGeo(participant.businessGeo, now, participant.business.until)) {
				locations.put(participant.id, participant.businessGeo);
			}
		}
		call.update(newParticipants);
		directCall.update(newParticipants);
		NearbyBusiness.refreshIfNeeded();
		contactAlerts.update();
		// Tells the finder whether its current peer is present with a direct link.
		finder.link(newParticipants.stream().anyMatch(participant ->
			participant.id.equals(finder.protocol.peer) && participant.direct));
		// Notifications are reconciled only on change. Listeners and inbox observers are informed
		// on every roster update.
		if (changed) notifications.reconcile(inbox);
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) {
			listener.onRoom(newParticipants, events);
		}
		changedInbox();
	}

	/**
	 * Contact links can change names and person keys, so the display and people caches are
	 * invalidated and every consumer is refreshed.
	 */
	public void contactsLinked() {
		contactAlerts.update();
		displayDirty = true;
		projectedPeople = null;
		notifications.reconcile(inbox);
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) listener.onRoom(participants, events);
		changedInbox();
	}

	private void updateDisplayProfiles() {
		String activeDirectPeer = directCall != null && directCall.busy() ? directCall.peer() : "";
		JSONObject currentDirectPresentation = activeDirectPeer.isEmpty() ? null :
			// During a direct call the peer is shown with its verified call profile.
			directCall.verifiedProfile("seed:" + activeDirectPeer);
		// Uses the presentation's text, so a changed profile under the same peer still differs.
		String currentDirectKey = activeDirectPeer + ":" + currentDirectPresentation;
		if (!currentDirectKey.equals(directPresentationKey)) {
			directPresentationKey = currentDirectKey;
			directPresentation = currentDirectPresentation;
			directPresentationPeer = activeDirectPeer;
			displayDirty = true;
		}
		if (!displayDirty) return;
		displayDirty = false;
		// Order is self, direct-call peer, sorted room ids, then inbox ids. LinkedHashSet drops
		// duplicates and keeps each first position, and names reaches displayNames in this order.
		Set<String> peers = new LinkedHashSet<>();
		if (!identity().isEmpty()) peers.add(identity());
		if (directPresentation != null) peers.add(directPresentationPeer);
		List<String> activeIds = new ArrayList<>(participantIndex.keySet());
		Collections.sort(activeIds);
		peers.addAll(activeIds);
		for (NearbyInbox.Peer record : inbox.peers) peers.add(record.id);

		Map<String, JSONObject> raw = new HashMap<>();
		Map<String, String> names = new LinkedHashMap<>();
		for (String peer : peers) {
			JSONObject profile = rawDisplayProfile(peer);
			raw.put(peer, profile);
			names.put(peer, profile.optString("name", peer));
		}
		displayNames.update(names);
		Map<String, JSONObject> updated = new HashMap<>();
		// Each profile is copied and its name replaced with the display name, leaving the source
		// profiles untouched.
		for (Map.Entry<String, JSONObject> entry : raw.entrySet()) {
			JSONObject copy = NearbyProfile.copy(entry.getValue());
			try {
				copy.put("name", displayNames.name(entry.getKey(), copy.optString("name")));
			} catch (Exception impossible) {
				throw new IllegalStateException(impossible);
			}
			updated.put(entry.getKey(), copy);
		}
		displayProfiles = updated;
		displayVersion++;
	}

	/**
	 * A supplied identity key is used only together with supplied connections. With null
	 * connections the default client is created and the key is dropped.
	 */
	NearbySession(Context context, ConnectionsClient connections, KeyPair identityKey) {
		this(context, connections == null ?
			Nearby.getConnectionsClient(context.getApplicationContext()) : connections,
			connections == null ? null : identityKey,
			new AndroidNearbySdkEnvironment(context));
	}

	/**
	 * mesh is given this session as its listener. finder sends through mesh.sendPrivate, and its
	 * direct lookup succeeds only for a room participant with a direct link and a non-empty
	 * endpoint. The finder callback dismisses the find notification once the protocol leaves
	 * INVITED. The transport starts in personal-only mode until refreshConnectivity decides
	 * otherwise.
	 */
	NearbySession(Context context, ConnectionsClient connections, KeyPair identityKey,
		NearbySdkEnvironment platform) {
		Objects.requireNonNull(platform);
		Objects.requireNonNull(connections);
		partyNotifications = new NearbyPartyNotifications(context);
		notifications = new NearbyNotifications(context, this::displayName, this::displayProfile);
		mesh = new NearbyMesh(context, this, connections, identityKey, platform);
		call = new NearbyCall(context, mesh);
		call.partyCalls = partyCalls = new NearbyPartyCalls(this);
		location = new NearbyLocation(context, mesh);
		directCall = new NearbyDirectCall(context, this);
		mesh.setPersonalOnly(true);
		finder = new NearbyFinder(context, mesh::sendPrivate);
		finder.directLookup(peer -> participants.stream().anyMatch(participant ->
			participant.id.equals(peer) && participant.direct && !participant.endpoint.isEmpty()));
		finder.attach(() -> {
			if (finder.protocol.state != FindSession.State.INVITED) notifications.cancelFind();
		});
	}

	/**
	 * Returns a copy that callers may edit. Peers outside the last rebuild fall back to their raw
	 * profile.
	 */
	public JSONObject displayProfile(String peer) {
		updateDisplayProfiles();
		JSONObject profile = displayProfiles.get(peer);
		return NearbyProfile.copy(profile == null ? rawDisplayProfile(peer) : profile);
	}

	public String displayName(String peer, String advertised) {
		updateDisplayProfiles();
		JSONObject profile = displayProfiles.get(peer);
		return profile == null ? displayNames.name(peer, advertised) : profile.optString(
			"name", advertised);
	}

	/**
	 * Priority is: self (room profile or public card); the direct-call presentation with an avatar
	 * from the room, inbox or seed; the contact card; the inbox received profile; the room
	 * profile; the inbox display. Otherwise a placeholder is built. Example: an unknown peer p1
	 * yields name p1 and avatar seed:p1.
	 */
	private JSONObject rawDisplayProfile(String peer) {
		indexInbox();
		MeshParticipant participant = participantIndex.get(peer);
		if (peer.equals(identity())) return participant == null ? NearbyProfile.publicCard() :
			participant.profile;
		if (peer.equals(directPresentationPeer) && directPresentation != null) {
			JSONObject profile = NearbyProfile.copy(directPresentation);
			NearbyInbox.Peer stored = inboxProfileIndex.get(peer);
			String avatar = participant != null ? participant.profile.optString("avatar") :
				stored == null ? "seed:" + peer : stored.display.optString("avatar");
			try {
				profile.put("avatar", avatar);
			} catch (Exception ignored) {
			}
			return profile;
		}
		JSONObject linked = NearbyContactLinks.card(this, peer);
		if (linked != null) return linked;
		NearbyInbox.Peer stored = inboxProfileIndex.get(peer);
		if (stored != null && stored.received != null) return stored.received;
		if (participant != null) return participant.profile;
		if (stored != null) return stored.display;
		try {
			return new JSONObject().put("name", peer).put("avatar", "seed:" + peer);
		} catch (Exception impossible) {
			throw new IllegalStateException(impossible);
		}
	}

	/**
	 * Rebuilt only when the inbox snapshot object changes.
	 */
	private void indexInbox() {
		if (indexedInbox == inbox) return;
		indexedInbox = inbox;
		inboxProfileIndex.clear();
		for (NearbyInbox.Peer record : inbox.peers) {
			inboxProfileIndex.put(record.id, record);
		}
	}

	@Override
	public void onError(String error) {
		// Each forward iterates a copy of the listener set, so a listener may detach itself during
		// dispatch.
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) listener.onError(error);
	}

	@Override
	public void onQueued() {
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) listener.onQueued();
	}

	@Override
	public void onPairingClosed(String peer) {
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) {
			listener.onPairingClosed(peer);
		}
	}

	@Override
	public void onSent(String messageId) {
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) listener.onSent(messageId);
	}

	@Override
	public void onMediaReady() {
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) listener.onMediaReady();
	}

	@Override
	public void onDirect(String peer, JSONObject signal) {
		if (NearbySettings.blocked(peer)) return;
		// Call and party-call signals claimed by their handlers are consumed and not forwarded.
		if (directCall.receive(peer, signal)) return;
		if (partyCalls.receive(peer, signal)) return;
		// Typing indicators are only passed on to listeners, never stored.
		if ("dm_typing".equals(signal.optString("kind"))) {
			// Typing is dropped unless private messages are allowed, its timestamp is within 15 s
			// of the local clock, and the peer is online.
			if (!NearbySettings.allowPrivateMessages() ||
				Math.abs(System.currentTimeMillis() - signal.optLong("at")) > 15000 ||
				!online(peer)) return;
		} else {
			String previousInvite = finder.protocol.id;
			if (finder.receive(peer, signal)) {
				FindSession after = finder.protocol;
				// Notifies only for a newly invited find id. If a find screen already shows the
				// peer, the notification is cancelled instead.
				if (after.state == FindSession.State.INVITED && !after.id.equals(previousInvite)) {
					String name = displayName(peer, peer);
					if (!finder.showing(peer)) notifications.findInvite(peer, name);
					else notifications.cancelFind();
				}
			} else {
				String kind = signal.optString("kind");
				if ("geo_stop_ack".equals(kind)) {
					location.acknowledgeStop(peer, signal.optString("track"));
					return;
				}
				if ("geo".equals(kind)) {
					String scope = signal.optString("scope");
					if (scope.equals("dm") && !NearbySettings.allowPrivateMessages()) return;
					// Example: "party:abc:def" splits into party, abc, def, and both the sender
					// and self must be members of def in active party abc. "party:abc" gives two
					// parts and is dropped. An empty scope is accepted.
					if (scope.startsWith("party:")) {
						String[] parts = scope.split(":", 3);
						NearbyParties.Party party = parts.length == 3 ? parties.party(parts[1]) : null;
						if (party == null || party.state != 1 || !party.member(parts[2], peer) || !party.member(parts[2], identity())) return;
					} else if (!scope.isEmpty() && !scope.equals("dm")) return;
					long now = System.currentTimeMillis();
					double latitude = signal.optDouble("lat", Double.NaN);
					double longitude = signal.optDouble("lon", Double.NaN);
					// Rejects invalid coordinates, an at stamp more than 2 minutes off, an until
					// outside (now, now+24 h], and any track the peer stopped within the last 24
					// h.
					if (Double.isNaN(latitude) || Double.isNaN(longitude) ||
						Math.abs(latitude) > 90 || Math.abs(longitude) > 180 ||
						Math.abs(now - signal.optLong("at")) > 120000 ||
						signal.optLong("until") <= now ||
						signal.optLong("until") > now + 24 * 60 * 60 * 1000 ||
						NearbySettings.preferences().getLong(
							"stopped_geo:" + peer + ":" + signal.optString("track"), 0) > now) return;
					JSONObject old = locations.get(peer);
					// Within one track, a sequence at or below the stored one is stale and
					// ignored.
					if (old != null && old.optString("track").equals(signal.optString("track")) &&
						old.optLong("sequence") >= signal.optLong("sequence")) return;
					try {
						// The start time is inherited from the stored entry of the same track,
						// otherwise taken from at.
						if (!signal.has("started")) {
							signal.put("started", old != null && old.optString("track").equals(
								signal.optString("track")) ? old.optLong(
								"started", old.optLong("at")) : signal.optLong("at"));
						}
					} catch (Exception ignored) {
					}
					// Cap the map so peers cannot grow it without bound.
					if (locations.size() >= 1000 && !locations.containsKey(peer)) return;
					locations.put(peer, signal);
					if (!signal.optBoolean("live")) mesh.rememberPrivate(peer, signal);
				} else if ("geo_stop".equals(kind)) {
					String track = signal.optString("track");
					// The track must be 36 characters of lowercase hex or dashes, because it
					// becomes part of a preference key.
					if (!track.matches("[a-f0-9-]{36}")) return;
					long now = System.currentTimeMillis();
					SharedPreferences preferences = NearbySettings.preferences();
					SharedPreferences.Editor editor = preferences.edit();
					// Expired stop markers are pruned before the new one is written, so the
					// preferences do not accumulate them.
					for (Map.Entry<String, ?> old : preferences.getAll().entrySet()) {
						if (old.getKey().startsWith("stopped_geo:") &&
							old.getValue() instanceof Long && (long) old.getValue() <= now) editor.remove(old.getKey());
					}
					editor.putLong("stopped_geo:" + peer + ":" + track, now + 24 * 60 * 60 * 1000).apply();
					JSONObject old = locations.get(peer);
					if (old != null && old.optString("track").equals(track)) locations.remove(peer);
					try { mesh.sendPrivate(peer, new JSONObject().put("kind", "geo_stop_ack").put("track", track)); } catch (Exception ignored) {}
				} else return;
			}
		}
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) listener.onDirect(peer, signal);
	}

	@Override
	public void onParties(NearbyParties.Snapshot value) {
		// Compared by reference. Each party seen with state 1 gets a join timestamp once, which is
		// never overwritten.
		if (parties == value) return;
		for (NearbyParties.Party party : value.parties) {
			if (party.state == 1 &&
				!NearbySettings.preferences().contains("party_joined_" + party.id)) {
				NearbySettings.preferences().edit().putLong("party_joined_" + party.id,
					System.currentTimeMillis()).apply();
			}
		}
		parties = value;
		partyCalls.reconcile();
		partyNotifications.reconcile(value);
		changedInbox();
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) listener.onParties(value);
	}

	@Override
	public void onReceipts(NearbyReceipts.Snapshot value) {
		if (receipts == value) return;
		receipts = value;
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) listener.onReceipts(value);
	}

	@Override
	public void onPartyCreated(String chatId) {
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) listener.onPartyCreated(chatId);
	}

	@Override
	public void onPartySent(String partyId, String messageId, String media) {
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) {
			listener.onPartySent(partyId, messageId, media);
		}
	}

	@Override
	public void onTimeline(MeshTimeline value) {
		// Forwarded on every call, with no duplicate check.
		timeline = value;
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) listener.onTimeline(value);
	}

	@Override
	public void onInbox(NearbyInbox.Snapshot value) {
		if (inbox == value) return;
		// Display profiles are rebuilt only when inbox profiles changed, but the people projection
		// is always reset.
		boolean profilesChanged = !sameInboxProfiles(inbox, value);
		if (profilesChanged) displayDirty = true;
		projectedPeople = null;
		inbox = value;
		refreshSharedIdentities();
		// Marks every visible chat read; copying into a HashSet handles each peer once.
		for (String peer : new HashSet<>(visiblePrivateChats.values())) readPrivate(peer);
		notifications.reconcile(inbox);
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) listener.onInbox(value);
		changedInbox();
	}

	@Override
	public void onPublicReceived(MeshMessage message) {
		if (NearbySettings.blocked(message.sender)) return;
		// The sender's own messages never notify. Others notify unless the room is visible in an
		// unlocked foreground.
		if (!message.sender.equals(identity()) && (!roomVisible || ApplicationLoader.mainInterfacePaused ||
			AndroidUtilities.needShowPasscode() || SharedConfig.isWaitingForPasscodeEnter)) {
			notifications.publicReceived(message);
		}
	}

	@Override
	public void onPrivateReceived(NearbyInbox.Message message) {
		// A visible chat is marked read at once; otherwise a notification is raised against the
		// current inbox.
		if (privateVisible(message.peer)) readPrivate(message.peer);
		else notifications.received(inbox, message);
	}

	@Override
	public void onPrivateSent(String peer, String messageId) {
		for (NearbyMesh.Listener listener : new ArrayList<>(listeners)) {
			listener.onPrivateSent(peer, messageId);
		}
	}

	@Override
	public void onRouted(String sender, int operation, byte[] data) {
		// Routed payloads are handed only to the call.
		call.receive(sender, operation, data);
	}
}
