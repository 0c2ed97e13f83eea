/*
 * Runs a private group call for one party group. start checks membership, derives the room id,
 * limits mesh private media to the group roster and starts the call. A heartbeat on the main
 * looper rechecks membership and sends presence every 8 seconds. Incoming private_group_call
 * messages from group members update a per-sender Presence map, which accepts, muted and video
 * read to decide how each peer is treated. When the call listener reports that the call ended or
 * moved to another room, the code sends an inactive presence and clears the roster and the
 * heartbeat.
 */
package org.telegram.messenger.nearby;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.telegram.messenger.FileLog;

public final class NearbyPartyCalls implements NearbyCall.Listener {
    private final NearbySession session;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map remote = new ConcurrentHashMap<>();
    /**
     * Volatile because accepts may read it off the main thread; it is always replaced by a new
     * unmodifiable set and never changed in place.
     */
    private volatile Set roster = Collections.emptySet();
    private String party = "";
    private String group = "";
    private String room = "";
    private String fingerprint = "";
    /**
     * Group epoch captured at start; reconcile ends the call when the party's current epoch for
     * the group differs.
     */
    private long epoch;
    /**
     * Last sent timestamp, kept so outgoing at values strictly increase.
     */
    private long lastAt;

    public NearbyPartyCalls(NearbySession session) {
        this.session = session;
        session.call.attach(this);
    }

    /**
     * Every member derives the same id from the party id, group and group epoch through a
     * name-based UUID, so a new group epoch gives a new room with no exchange needed.
     */
    static String roomId(NearbyParties.Party party, String group) {
        return "p:" + UUID.nameUUIDFromBytes((party.id + ":" + group + ":" +
                party.groupEpochs.getOrDefault(group, 0L)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws IOException unless the party has state 1 and this identity is in the group, or if a
     * call is already active.
     */
    public void start(String partyId, String groupId, boolean video) throws IOException,
            NoSuchAlgorithmException {
        NearbyParties.Party item = session.parties.party(partyId);
        if (item == null || item.state != 1 ||
                !item.member(groupId, session.identity())) {
            throw new IOException("not joined");
        }
        if (session.call.active()) {
            throw new IOException("call active");
        }
        party = partyId;
        group = groupId;
        epoch = (Long) item.groupEpochs.getOrDefault(groupId, 0L);
        room = roomId(item, groupId);
        roster = Collections.unmodifiableSet(new HashSet((Collection) item.groupMembers.get(groupId)));
        fingerprint = "";
        session.mesh.setPrivateMediaPeers(roster);
        // If startParty fails, the room and the media-peer restriction are cleared before the
        // exception is passed on, so no half-started state is left.
        try {
            session.call.startParty(room, video);
        } catch (Exception ex) {
            room = "";
            roster = Collections.emptySet();
            session.mesh.setPrivateMediaPeers(roster);
            throw ex;
        }
        // Removed before posting so only one heartbeat chain runs.
        main.removeCallbacks(heartbeat);
        main.post(heartbeat);
    }

    public boolean belongs(String partyId, String groupId) {
        return !room.isEmpty() && party.equals(partyId) && group.equals(groupId) &&
                session.call.id().equals(room);
    }

    public String title() {
        NearbyParties.Party item = session.parties.party(party);
        if (item == null) {
            return "";
        }
        // The general group shows the party title; other groups use their own name and fall back
        // to the party title.
        if (item.general.equals(group)) {
            return item.title;
        }
        return item.groups.getOrDefault(group, item.title);
    }

    /**
     * A peer counts only if it is on the roster, not blocked, its latest presence names this call
     * id and it was heard from within 25 s. For example, heard at elapsed 100000 and checked at
     * 126000 gives 26000, so it is rejected until its next heartbeat.
     */
    public boolean accepts(String identity, String callId) {
        Presence presence = (Presence) remote.get(identity);
        return roster.contains(identity) && presence != null && callId.equals(presence.room) &&
                SystemClock.elapsedRealtime() - presence.seen < 25000 && !NearbySettings.blocked(identity);
    }

    public boolean muted(String identity) {
        Presence presence = (Presence) remote.get(identity);
        return presence != null && presence.muted;
    }

    public boolean video(String identity) {
        Presence presence = (Presence) remote.get(identity);
        return presence != null && presence.video && accepts(identity, room);
    }

    /**
     * Ends the call when the party is gone, this identity left the group or the group epoch moved
     * on; otherwise it reloads the roster from current membership.
     */
    public void reconcile() {
        if (room.isEmpty()) {
            return;
        }
        NearbyParties.Party item = session.parties.party(party);
        if (item == null || item.state != 1 ||
                !item.member(group, session.identity()) ||
                epoch != (Long) item.groupEpochs.getOrDefault(group, 0L)) {
            roster = Collections.emptySet();
            session.mesh.setPrivateMediaPeers(roster);
            session.call.stop();
            return;
        }
        roster = Collections.unmodifiableSet(new HashSet((Collection) item.groupMembers.get(group)));
        session.mesh.setPrivateMediaPeers(roster);
    }

    /**
     * Returns true for every private_group_call message, accepted or not, and false for any other
     * kind. A message is accepted only if both sides are group members, the sender is not blocked,
     * at is within 30 s of the local clock and the room matches the id this device derives.
     */
    public boolean receive(String sender, JSONObject object) {
        if (!"private_group_call".equals(object.optString("kind"))) {
            return false;
        }
        NearbyParties.Party item = session.parties.party(object.optString("party"));
        String targetGroup = object.optString("group");
        long at = object.optLong("at");
        if (item != null && item.state == 1 &&
                item.member(targetGroup, sender) && item.member(targetGroup, session.identity()) &&
                !NearbySettings.blocked(sender) &&
                Math.abs(System.currentTimeMillis() - at) <= 30000 &&
                roomId(item, targetGroup).equals(object.optString("room"))) {
            Presence previous = (Presence) remote.get(sender);
            // Out-of-order or repeated presence with a timestamp no newer than the stored one is
            // dropped.
            if (previous != null && at <= previous.at) {
                return true;
            }
            Presence next = new Presence();
            next.room = object.optBoolean("active") ? object.optString("room") : "";
            next.at = at;
            next.seen = SystemClock.elapsedRealtime();
            next.muted = object.optBoolean("muted");
            next.video = object.optBoolean("video");
            // Entries not heard from for over 60 s are pruned on each accepted message.
            remote.entrySet().removeIf(entry ->
                    SystemClock.elapsedRealtime() - ((Presence) ((Map.Entry) entry).getValue()).seen > 60000);
            remote.put(sender, next);
            if (!room.isEmpty()) {
                session.call.update(session.participants());
                // A peer that has just entered this room is answered at once, so it does not wait
                // up to 8 s for the next heartbeat.
                if (next.room.equals(room) && (previous == null || !previous.room.equals(room))) {
                    broadcast(true);
                }
            }
        }
        return true;
    }

    private void broadcast(boolean active) {
        if (room.isEmpty()) {
            return;
        }
        try {
            // Keeps at strictly increasing even if the clock stalls or steps back: with lastAt
            // 5000 and clock 4990 it sends 5001, which receivers would otherwise drop as not
            // newer.
            long now = Math.max(System.currentTimeMillis(), lastAt + 1);
            lastAt = now;
            JSONObject message = new JSONObject()
                    .put("kind", "private_group_call")
                    .put("party", party)
                    .put("group", group)
                    .put("room", room)
                    .put("at", now)
                    .put("active", active)
                    .put("muted", session.call.muted())
                    .put("video", session.call.videoEnabled());
            // Sent only to roster members other than this identity that are online and not
            // blocked; send failures are logged and the rest of the message is skipped.
            for (String peer : (Set<String>) roster) {
                if (!peer.equals(session.identity()) && !NearbySettings.blocked(peer) &&
                        session.online(peer)) {
                    session.mesh.sendPrivate(peer, message);
                }
            }
        } catch (Exception ex) {
            FileLog.e(ex);
        }
    }

    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (room.isEmpty()) {
                return;
            }
            reconcile();
            // Rechecked because reconcile may have ended the call; the chain reschedules only
            // while a room is set.
            if (!room.isEmpty()) {
                broadcast(true);
                session.call.update(session.participants());
                main.postDelayed(this, 8000);
            }
        }
    };

    @Override
    public void changed() {
        if (room.isEmpty()) {
            return;
        }
        // The call ended or switched rooms, so peers get an inactive presence before local state
        // is cleared.
        if (!session.call.active() || !room.equals(session.call.id())) {
            broadcast(false);
            room = "";
            roster = Collections.emptySet();
            session.mesh.setPrivateMediaPeers(roster);
            main.removeCallbacks(heartbeat);
            return;
        }
        // The fingerprint joins room, mute and video flags, so a presence goes out only when one
        // of them changes.
        String current = room + ":" + session.call.muted() + ":" + session.call.videoEnabled();
        if (!current.equals(fingerprint)) {
            fingerprint = current;
            broadcast(true);
        }
    }

    @Override
    public void error(String message) {
    }

    @Override
    public boolean rendersVideo() {
        return false;
    }

    @Override
    public void video(String identity, Bitmap bitmap) {
    }

    /**
     * room is empty when the sender reported inactive; at is the sender's wall-clock time, and
     * seen is local elapsed time used for expiry.
     */
    private static final class Presence {
        String room;
        long at;
        long seen;
        boolean muted;
        boolean video;
    }
}
