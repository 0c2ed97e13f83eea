/*
 * Stores and coordinates nearby "parties" in a local SQLite database. A party is an owner-run set
 * of members whose configuration JSON lists sub-groups, and each post is sealed once per group
 * member. Outgoing work always passes through the outbox table. Invites, accepts, leaves, group
 * controls and posts queue JSON payloads there, pending hands due rows to connected peers, and
 * receive applies incoming party_ kinds and deletes acknowledged rows. The owner is the only
 * writer of configs: transition raises revision and epochs and sends each member a copy trimmed to
 * its own groups. identity must run before any method that uses self or the key pairs, and
 * snapshot rebuilds its read model only after a write has set dirty.
 */
package org.telegram.messenger.nearby;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;

public final class NearbyParties extends SQLiteOpenHelper {
    /**
     * One day in milliseconds, used for the seven-day expiry of control payloads, receipts and
     * coordinator message lifetimes.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * Cache from message id to parsed MeshMessage. snapshot fills it, message reads it, and prune
     * evicts entries that are no longer live.
     */
    private final Map verified = new HashMap();
    /**
     * In-memory cache from peer id to public key, backed by the peer_keys table; learnKey stops
     * admitting new peers once it holds 1024.
     */
    private final Map keys = new HashMap();

    /**
     * Fingerprint of the identity public key, set by identity; every membership and ownership
     * check compares against it.
     */
    private String self;
    private KeyPair identity;
    private KeyPair encryption;
    /**
     * Last built Snapshot; dirty starts true and is set by each write to parties, history or local
     * rows, so the next snapshot call rebuilds instead of returning this.
     */
    private Snapshot cached;
    private boolean dirty = true;

    NearbyParties(Context context) {
        // The database lives in the no-backup files directory at schema version 1, and onUpgrade
        // is empty, so any schema change needs a new file name or upgrade code.
        super(context, new File(context.getNoBackupFilesDir(), "nearby-parties-v1.db").getAbsolutePath(), null, 1);
    }

    /**
     * Installs both key pairs and derives self, then rewrites legacy outbox rows; the identity
     * pair makes the message frames, the encryption pair seals and opens them.
     */
    void identity(KeyPair identity, KeyPair encryption) throws IOException, NoSuchAlgorithmException, JSONException {
        this.identity = identity;
        self = MeshMessage.fingerprint(identity.getPublic());
        this.encryption = encryption;
        migratePending();
    }

    /**
     * Turns each queued party_request row into a party_direct row. The old row is deleted, and
     * queue then stamps a new random event id and the party id while keeping the expiry and the
     * recipient taken from meta.to. The whole loop runs in one transaction, so a throw such as
     * "outbox full" leaves every row as it was.
     */
    private void migratePending() throws IOException, JSONException {
        getWritableDatabase().beginTransaction();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,party,payload,expires FROM outbox WHERE kind='party_request'", null)) {
            while (cursor.moveToNext()) {
                JSONObject event = new JSONObject(cursor.getString(2));
                event.put("kind", "party_direct");
                getWritableDatabase().delete("outbox", "id=?", new String[]{cursor.getString(0)});
                queue(cursor.getString(1), event.getJSONObject("meta").getString("to"), event, cursor.getLong(3));
            }
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * Returns a mutable copy of the group roster, or an empty list for an unknown group; active
     * throws "not joined" unless this device is a member of an active party.
     */
    List recipients(String partyId, String groupId) throws IOException, JSONException {
        return new ArrayList((Collection) active(partyId).groupMembers.getOrDefault(groupId, Collections.EMPTY_LIST));
    }

    /**
     * Returns the stored message for a receipt only when four things hold: the conversation key
     * "party:<party>:<group>" matches the message content, the message is not a timeline
     * operation, the party has state 1, and the party's epoch rules accept the sender-to-recipient
     * pair. Otherwise it returns null.
     */
    MeshMessage receiptMessage(String conversation, String id, String recipient) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        MeshMessage message = message(id);
        if (message == null)
            return null;
        JSONObject content = MeshContent.read(message.text);
        if (conversation.equals("party:" + content.optString("party") + ":" + content.optString("group")) && !MeshTimeline.operation(content)) {
            Party party = party(content.optString("party"));
            if (party != null && party.state == 1 && party.accepts(meta(message, content, recipient), message.sender, recipient))
                return message;
        }
        return null;
    }

    /**
     * scope has the form "<party>:<group>", and the limit of 2 keeps any later colons in the group
     * part. The result is true only when both self and peer are in that group of a joined party.
     * Any exception, such as an unknown party or a party not joined, yields false; for example "P"
     * alone gives one part and therefore false.
     */
    boolean mediaAllowed(String scope, String peer) {
        try {
            String[] parts = scope.split(":", 2);
            Party party = active(parts[0]);
            if (parts.length == 2 && party.member(parts[1], self) && party.member(parts[1], peer))
                return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Holds each party's full config JSON. state is 0 when invited, 2 after accepting while
        // waiting for a config, 1 when active, and -1 after leaving, declining or closing.
        db.execSQL("CREATE TABLE parties(id TEXT PRIMARY KEY,owner TEXT NOT NULL,config TEXT NOT NULL,state INTEGER NOT NULL)");
        // Encoded public keys learned from nearby peers, decoded as X.509 EC keys in key.
        db.execSQL("CREATE TABLE peer_keys(peer TEXT PRIMARY KEY,key BLOB NOT NULL)");
        // Owner-side invitations not yet answered; invite counts them against the 32-member limit.
        db.execSQL("CREATE TABLE invitations(party TEXT,peer TEXT,PRIMARY KEY(party,peer))");
        // Incoming event ids per peer. They let receive re-acknowledge duplicates without applying
        // them again, until prune drops them after seven days.
        db.execSQL("CREATE TABLE receipts(peer TEXT,event TEXT,expires INTEGER,PRIMARY KEY(peer,event))");
        // Message frames by id. pending is 0 when delivered or when there is nobody else to
        // deliver to, 1 while outbox copies await acknowledgement, and 2 once reconcilePending
        // dropped them as failed.
        db.execSQL("CREATE TABLE history(id TEXT PRIMARY KEY,party TEXT NOT NULL,grp TEXT NOT NULL,frame BLOB NOT NULL,expires INTEGER NOT NULL,created INTEGER NOT NULL,pending INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE INDEX history_group ON history(party,grp,created)");
        // Coordinator index of the metadata first seen for each message id, used to reject
        // conflicting copies and to check who may act on a target.
        db.execSQL("CREATE TABLE accepted(id TEXT PRIMARY KEY,party TEXT,grp TEXT,author TEXT,kind TEXT,target TEXT,expires INTEGER)");
        // Per-device overrides (hidden, pinned, edited text) applied when timelines are projected,
        // kept until the target message expires.
        db.execSQL("CREATE TABLE local(id TEXT PRIMARY KEY,hidden INTEGER NOT NULL DEFAULT 0,pinned INTEGER NOT NULL DEFAULT 0,text TEXT,expires INTEGER NOT NULL)");
        // Queued outgoing payloads; retry is the earliest time pending may send the row again, and
        // 0 means it is due at once.
        db.execSQL("CREATE TABLE outbox(id TEXT PRIMARY KEY,party TEXT NOT NULL,peer TEXT NOT NULL,kind TEXT NOT NULL,message TEXT NOT NULL,payload TEXT NOT NULL,retry INTEGER NOT NULL DEFAULT 0,expires INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX outbox_retry ON outbox(retry)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Row count of a whole table, used for capacity limits; every caller passes a fixed table
     * name.
     */
    private long count(String table) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * Parses a member id list in order. Each id must be 16 lowercase hex characters and appear
     * once, or it throws "member id". More than 32 valid ids throws "members full", because that
     * check runs only after the whole array is read.
     */
    static List ids(JSONArray array) throws IOException, JSONException {
        List items = new ArrayList();
        for (int i = 0; i < array.length(); ++i) {
            String output = array.getString(i);
            if (!output.matches("[a-f0-9]{16}") || items.contains(output))
                throw new IOException("member id");
            items.add(output);
        }
        if (items.size() > 32)
            throw new IOException("members full");
        return items;
    }

    /**
     * Accepts only the lowercase 8-4-4-4-12 hex form, so an uppercase UUID or null is rejected.
     */
    private static boolean uuid(String value) {
        return value != null && value.matches("[a-f0-9]{8}(-[a-f0-9]{4}){3}-[a-f0-9]{12}");
    }

    /**
     * Trims the value and requires 1 to 40 characters with no ISO control characters; "  Picnic "
     * returns "Picnic", while "   " throws "title".
     */
    private static String title(String value) throws IOException {
        String output = value.trim();
        if (output.isEmpty() || output.length() > 40) throw new IOException("title");
        for (int i = 0; i < output.length(); ++i)
            if (Character.isISOControl(output.charAt(i)))
                throw new IOException("title");
        return output;
    }

    /**
     * Does nothing when the cached key has the same encoding, or when 1024 peers are cached and
     * this peer is new. A changed key for a known peer replaces both the cache entry and the table
     * row.
     */
    void learnKey(String peer, PublicKey publicKey) {
        PublicKey current = (PublicKey) keys.get(peer);
        if ((current != null && Arrays.equals(current.getEncoded(), publicKey.getEncoded())) || (keys.size() >= 1024 && !keys.containsKey(peer)))
            return;
        keys.put(peer, publicKey);
        ContentValues value = new ContentValues();
        value.put("peer", peer);
        value.put("key", publicKey.getEncoded());
        getWritableDatabase().insertWithOnConflict("peer_keys", null, value, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Own id maps to the own encryption public key, so post can seal a copy for itself. Any other
     * peer is looked up in the cache and then the table, and an unknown peer throws. invite and
     * group call this only to make sure each recipient's key is known.
     */
    private PublicKey key(String peer) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        if (peer.equals(self))
            return encryption.getPublic();
        PublicKey key = (PublicKey) keys.get(peer);
        if (key != null)
            return key;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT key FROM peer_keys WHERE peer=?", new String[]{peer})) {
            if (!cursor.moveToFirst())
                throw new IOException("recipient must be seen nearby first");
            PublicKey output = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(cursor.getBlob(0)));
            keys.put(peer, output);
            return output;
        }
    }

    /**
     * Raw stored config JSON, throwing for an unknown id; party below returns null instead of
     * throwing.
     */
    private JSONObject config(String partyId) throws IOException, JSONException {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT config FROM parties WHERE id=?", new String[]{partyId})) {
            if (!cursor.moveToFirst())
                throw new IOException("unknown party");
            return new JSONObject(cursor.getString(0));
        }
    }

    private Party party(String partyId) throws IOException, JSONException {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT config,state FROM parties WHERE id=?", new String[]{partyId})) {
            return cursor.moveToFirst() ? new Party(new JSONObject(cursor.getString(0)), cursor.getInt(1)) : null;
        }
    }

    /**
     * Returns the party only if it has state 1 and lists self as a member; the owner of a closed
     * party fails this because closing stores state -1.
     */
    private Party active(String partyId) throws IOException, JSONException {
        Party party = party(partyId);
        if (party == null || party.state != 1 || !party.members.contains(self))
            throw new IOException("not joined");
        return party;
    }

    /**
     * Checks a config before writing it: the id formats, epoch and revision at least 1, at most 12
     * groups, the owner among the members, valid titles, and each group roster and group owner
     * within the party members. The 32-party limit applies only to new ids, so replacing a known
     * party always passes it. The JSON is written as given, with the chosen state.
     */
    private void store(JSONObject config, int state) throws IOException, JSONException {
        Party party = new Party(config, state);
        if (!uuid(party.id) || !uuid(party.general) || !party.owner.matches("[a-f0-9]{16}") || party.epoch < 1 || party.revision < 1 || party.groups.size() > 12 || !party.members.contains(party.owner))
            throw new IOException("config");
        title(party.title);
        for (String group : party.groups.keySet()) {
            if (!uuid(group)) throw new IOException("group");
            title(party.groups.get(group));
            if (!party.members.containsAll((Collection) party.groupMembers.get(group)) || !party.members.contains(party.groupOwners.get(group)))
                throw new IOException("group members");
        }
        if (party(party.id) == null && count("parties") >= 32)
            throw new IOException("too many parties");
        dirty = true;
        ContentValues value = new ContentValues();
        value.put("id", party.id);
        value.put("owner", party.owner);
        value.put("config", config.toString());
        value.put("state", state);
        getWritableDatabase().insertWithOnConflict("parties", null, value, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Changes only the state column, keeping the stored config.
     */
    private void setState(String partyId, int state) {
        dirty = true;
        ContentValues value = new ContentValues();
        value.put("state", state);
        getWritableDatabase().update("parties", value, "id=?", new String[]{partyId});
    }

    /**
     * Silently skips self as recipient and fails at 8192 queued rows. It writes a new random event
     * id and the party id into the caller's payload, which the acknowledgement later echoes back.
     * The message column holds meta.id, or is empty when there is no meta, so only message-bearing
     * rows can settle a history entry on ack.
     */
    private void queue(String partyId, String recipient, JSONObject payload, long expires) throws IOException, JSONException {
        if (recipient.equals(self))
            return;
        if (count("outbox") >= 8192)
            throw new IOException("outbox full");
        String event = java.util.UUID.randomUUID().toString();
        payload.put("event", event).put("party", partyId);
        ContentValues value = new ContentValues();
        value.put("id", event);
        value.put("party", partyId);
        value.put("peer", recipient);
        value.put("kind", payload.optString("kind"));
        value.put("message", payload.has("meta") ? payload.getJSONObject("meta").optString("id") : "");
        value.put("payload", payload.toString());
        value.put("expires", expires);
        getWritableDatabase().insertOrThrow("outbox", null, value);
    }

    /**
     * Copies the config and removes every group whose roster lacks the recipient, so each member
     * learns only its own groups; an invitee, being in no roster yet, receives no groups.
     */
    private JSONObject forPeer(JSONObject config, String recipient) throws IOException, JSONException {
        JSONObject output = NearbyProfile.copy(config);
        JSONObject groups = output.getJSONObject("groups");
        for (Iterator iterator = groups.keys(); iterator.hasNext(); ) {
            if (!ids(groups.getJSONObject((String) iterator.next()).getJSONArray("members")).contains(recipient))
                iterator.remove();
        }
        return output;
    }

    /**
     * Queues one party_config per recipient, each trimmed by forPeer and expiring after seven
     * days; queue skips self.
     */
    private void configuration(JSONObject config, Collection recipients) throws IOException, JSONException {
        for (Object recipientObject : recipients) {
            String recipient = (String) recipientObject;
            queue(config.getString("id"), recipient,
                    new JSONObject().put("kind", "party_config").put("config", forPeer(config, recipient)),
                    System.currentTimeMillis() + 7 * DAY);
        }
    }

    /**
     * Builds a new party with random party and general-group ids, self as owner and only member, a
     * localized general-group title, and epoch and revision 1. The party is stored and the
     * deduplicated invitees invited in one transaction, so any failing invite, for example for a
     * peer with no known key, rolls back the whole creation.
     */
    String create(String input, List invitees) throws IOException, JSONException {
        String partyId = java.util.UUID.randomUUID().toString();
        String general = java.util.UUID.randomUUID().toString();
        JSONObject groupValue = new JSONObject()
                .put("title", LocaleController.getString(R.string.TgNearbyPartyGeneral))
                .put("owner", self)
                .put("members", new JSONArray().put(self));
        JSONObject config = new JSONObject()
                .put("id", partyId)
                .put("owner", self)
                .put("title", title(input))
                .put("general", general)
                .put("epoch", 1)
                .put("revision", 1)
                .put("members", new JSONArray().put(self))
                .put("groups", new JSONObject().put(general, groupValue));
        getWritableDatabase().beginTransaction();
        try {
            store(config, 1);
            for (Object item : new HashSet(invitees))
                invite(partyId, (String) item);
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }
        return partyId;
    }

    /**
     * Only the owner may invite, and only a well-formed id that is not yet a member. Members plus
     * open invitations must stay below 32: 30 members and 2 invitations gives 32 and throws "party
     * full". The invitation row ignores duplicates, but each call queues a fresh party_invite.
     */
    @SneakyThrows
    void invite(String partyId, String recipient) {
        Party party = active(partyId);
        if (!self.equals(party.owner) || !recipient.matches("[a-f0-9]{16}") || party.members.contains(recipient))
            throw new IOException("invite");
        long pending;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM invitations WHERE party=?", new String[]{partyId})) {
            cursor.moveToFirst();
            pending = cursor.getLong(0);
        }
        if (party.members.size() + pending >= 32)
            throw new IOException("party full");
        key(recipient);
        ContentValues value = new ContentValues();
        value.put("party", partyId);
        value.put("peer", recipient);
        getWritableDatabase().insertWithOnConflict("invitations", null, value, SQLiteDatabase.CONFLICT_IGNORE);
        JSONObject config = forPeer(config(partyId), recipient);
        queue(partyId, recipient, new JSONObject().put("kind", "party_invite").put("config", config), System.currentTimeMillis() + 7 * DAY);
    }

    /**
     * Allowed only from state 0. Approving sets state 2 and sends party_join; declining sets -1
     * and sends party_decline, both to the owner. State 2 then takes the owner's next party_config
     * regardless of its revision.
     */
    @SneakyThrows
    void accept(String partyId, boolean approved) {
        Party party = party(partyId);
        if (party == null || party.state != 0)
            throw new IOException("no invitation");
        int state = approved ? 2 : -1;
        setState(partyId, state);
        queue(partyId, party.owner, new JSONObject().put("kind", approved ? "party_join" : "party_decline"), System.currentTimeMillis() + 7 * DAY);
    }

    /**
     * Owner-only removal of another current member; membership rewrites the rosters and sends the
     * new config, including to the removed peer.
     */
    @SneakyThrows
    void remove(String partyId, String peer) {
        Party party = active(partyId);
        if (!self.equals(party.owner) || peer.equals(self) || !party.members.contains(peer))
            throw new IOException("remove");
        membership(partyId, peer, false);
    }

    /**
     * For the owner, leaving closes the party. The config gets closed, revision + 1 and epoch + 1,
     * the party's queued rows are cleared, the config is stored as state -1 and sent to every
     * member. For a member, it sets state -1, clears the queued rows and notifies the owner.
     * Clearing always happens before the new rows are queued, so the new rows survive.
     */
    @SneakyThrows
    void leave(String partyId) {
        Party party = active(partyId);
        if (self.equals(party.owner)) {
            JSONObject config = config(partyId)
                    .put("closed", true)
                    .put("revision", party.revision + 1)
                    .put("epoch", party.epoch + 1);
            getWritableDatabase().delete("outbox", "party=?", new String[]{partyId});
            store(config, -1);
            configuration(config, party.members);
        } else {
            setState(partyId, -1);
            getWritableDatabase().delete("outbox", "party=?", new String[]{partyId});
            queue(partyId, party.owner, new JSONObject().put("kind", "party_leave"), System.currentTimeMillis() + 7 * DAY);
        }
    }

    /**
     * Owner-side step that turns an edited config into the next revision. For each group, the
     * group epoch rises by one when the roster list differs, including a mere reorder, and never
     * falls below 1; a new group has no earlier roster, so it starts at 0 + 1 = 1. Retained
     * members keep their admission epochs. Newcomers get the new group epoch in joined and the
     * next party epoch in joined_global. For example, a roster change moves epoch 3 to 4 and a
     * newcomer is admitted at 4, so messages stamped 3 never reach them.
     */
    private void transition(JSONObject config, Collection recipients) throws IOException, JSONException {
        Party current = party(config.getString("id"));
        JSONObject groups = config.getJSONObject("groups");
        for (Iterator iterator = groups.keys(); iterator.hasNext(); ) {
            String group = (String) iterator.next();
            JSONObject value = groups.getJSONObject(group);
            List before = (List) current.groupMembers.get(group);
            List after = ids(value.getJSONArray("members"));
            long epoch = ((Long) current.groupEpochs.getOrDefault(group, 0L));
            if (!Objects.equals(before, after))
                ++epoch;
            epoch = Math.max(1, epoch);
            value.put("epoch", epoch);
            JSONArray joined = new JSONArray();
            JSONArray legacy = new JSONArray();
            for (Object item : after) {
                String peer = (String) item;
                boolean retained = current.member(group, peer);
                joined.put(retained ? current.joined(group, peer, false) : epoch);
                legacy.put(retained ? current.joined(group, peer, true) : current.epoch + 1);
            }
            value.put("joined", joined).put("joined_global", legacy);
        }
        // Revision and party epoch both advance on every transition, even when no group roster
        // changed.
        config.put("revision", current.revision + 1).put("epoch", current.epoch + 1);
        store(config, 1);
        // drop queued older configs before queueing the new one
        getWritableDatabase().delete("outbox", "party=? AND kind='party_config'", new String[]{current.id});
        // Reloads the just-stored party so pending copies are checked against the new rosters and
        // epochs.
        reconcilePending(party(current.id));
        configuration(config, recipients);
    }

    /**
     * Re-checks each queued party_direct and party_commit row of the party. Rows the party still
     * accepts stay. Others are deleted, and their history entry moves from pending 1 to 2, which
     * snapshot reports as failed. When the party is not in state 1, every such row is dropped.
     */
    private void reconcilePending(Party party) throws JSONException {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id,peer,payload,message FROM outbox WHERE party=? AND kind IN ('party_direct','party_commit')",
                new String[]{party.id})) {
            while (cursor.moveToNext()) {
                JSONObject meta = new JSONObject(cursor.getString(2)).getJSONObject("meta");
                if (party.state == 1 &&
                        party.accepts(meta, meta.optString("from"), cursor.getString(1)))
                    continue;
                getWritableDatabase().delete("outbox", "id=?", new String[]{cursor.getString(0)});
                ContentValues value = new ContentValues();
                value.put("pending", 2);
                getWritableDatabase().update("history", value, "id=? AND pending=1", new String[]{cursor.getString(3)});
                dirty = true;
            }
        }
    }

    /**
     * Rewrites membership: adding needs room under 32 and puts the peer only into the general
     * group, while removing takes the peer out of every roster. Groups the removed peer owned pass
     * to the party owner. The peer is added to the recipients so a removed member also receives
     * its final, group-less config. Any invitation row for the peer is deleted afterwards.
     */
    private void membership(String partyId, String peer, boolean add) throws IOException, JSONException {
        Party current = party(partyId);
        JSONObject config = config(partyId);
        LinkedHashSet members = new LinkedHashSet(current.members);
        if (add) {
            if (members.size() >= 32) throw new IOException("party full");
            members.add(peer);
        } else
            members.remove(peer);
        config.put("members", new JSONArray(members));
        JSONObject groups = config.getJSONObject("groups");
        for (Iterator iterator = groups.keys(); iterator.hasNext(); ) {
            String groupId = (String) iterator.next();
            JSONObject group = groups.getJSONObject(groupId);
            LinkedHashSet roster = new LinkedHashSet(ids(group.getJSONArray("members")));
            if (add && groupId.equals(current.general))
                roster.add(peer);
            if (!add)
                roster.remove(peer);
            group.put("members", new JSONArray(roster));
            if (group.optString("owner").equals(peer) && !add)
                group.put("owner", current.owner);
        }
        LinkedHashSet recipients = new LinkedHashSet(members);
        recipients.add(peer);
        transition(config, recipients);
        getWritableDatabase().delete("invitations", "party=? AND peer=?", new String[]{partyId, peer});
    }

    /**
     * Replaces any existing row with the same id, so saving a message again overwrites its frame
     * and pending flag.
     */
    private void save(String partyId, String group, MeshMessage message, int pending) {
        dirty = true;
        ContentValues value = new ContentValues();
        value.put("id", message.id);
        value.put("party", partyId);
        value.put("grp", group);
        value.put("frame", message.wire());
        value.put("expires", message.expires);
        value.put("created", message.created);
        value.put("pending", pending);
        getWritableDatabase().insertWithOnConflict("history", null, value, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the cached copy when it is still live, otherwise parses the stored frame against the
     * current time, which may throw; it returns null when no row exists and does not fill the
     * cache.
     */
    MeshMessage message(String id) throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        MeshMessage message = (MeshMessage) verified.get(id);
        if (message != null && message.live(System.currentTimeMillis()))
            return message;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT frame FROM history WHERE id=?", new String[]{id})) {
            return cursor.moveToFirst() ? MeshMessage.parse(cursor.getBlob(0), System.currentTimeMillis()) : null;
        }
    }

    /**
     * Builds the routing context stored outside the seal. post passes it to PartyCipher.seal and
     * deliver compares it field by field with the outer meta, so both sides must build it from
     * this method. v defaults to 1 when the content lacks it.
     */
    private JSONObject meta(MeshMessage message, JSONObject content, String recipient) throws JSONException {
        return new JSONObject()
                .put("v", content.optInt("v", 1))
                .put("id", message.id)
                .put("party", content.getString("party"))
                .put("group", content.getString("group"))
                .put("epoch", content.getLong("epoch"))
                .put("from", message.sender)
                .put("to", recipient)
                .put("kind", content.optString("kind"))
                .put("action", content.optString("action"))
                .put("target", content.optString("target"))
                .put("at", message.created)
                .put("expires", message.expires);
    }

    /**
     * Posts with the current wall-clock time as the creation instant.
     */
    void post(String partyId, String groupId, JSONObject input) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        post(partyId, groupId, input, System.currentTimeMillis());
    }

    // Lifetime and clock-skew bounds for coordinated party messages.
    private static final long MAX_LIFETIME = 7 * DAY;
    private static final long MAX_FUTURE = 2 * 60 * 1000L;

    /**
     * Copies input and stamps party, group, current group epoch, v 2 and login, then validates it
     * and allows only the listed public kinds. Lifetime is the retention setting, except for
     * timeline operations. Those take the target's remaining life, so an edit of a message
     * expiring in 3 hours also lives 3 hours.
     */
    void post(String partyId, String groupId, JSONObject input, long now) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        Party party = active(partyId);
        if (!party.member(groupId, self))
            throw new IOException("not group member");
        JSONObject content = NearbyProfile.copy(input)
                .put("party", partyId)
                .put("group", groupId)
                .put("epoch", party.groupEpochs.get(groupId))
                .put("v", 2)
                .put("login", NearbySettings.login());
        MeshContent.validate(content);
        if (!Arrays.asList("text", "media", "message_action", "poll", "todo", "contact", "geo").contains(content.optString("kind")))
            throw new IOException("private type");
        long lifetime = NearbySettings.retention();
        if (MeshTimeline.operation(content)) {
            MeshMessage target = message(content.optString("target"));
            if (target == null) throw new IOException("expired target");
            lifetime = target.expires - now;
        }
        // One frame is made with the identity pair, then sealed separately for each roster member,
        // self included. All sealing finishes before the transaction starts, so an encryption or
        // unknown-key failure stores nothing.
        MeshMessage message = MeshMessage.create(identity, MeshContent.encode(content), now, lifetime);
        List pairs = new ArrayList();
        for (Object member : (List) party.groupMembers.get(groupId)) {
            JSONObject context = meta(message, content, (String) member);
            pairs.add(new JSONObject()
                    .put("kind", "party_direct")
                    .put("meta", context)
                    .put("sealed", PartyCipher.seal(encryption, key((String) member), context, message.wire())));
        }
        getWritableDatabase().beginTransaction();
        try {
            // A single-member group has no one to deliver to, so the message starts settled (0);
            // otherwise it waits (1) until acknowledgements remove every queued copy.
            save(partyId, groupId, message, ((List) party.groupMembers.get(groupId)).size() <= 1 ? 0 : 1);
            for (Object pair : pairs)
                queue(partyId, ((JSONObject) pair).getJSONObject("meta").getString("to"), (JSONObject) pair, message.expires);
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    /**
     * The roster always includes self and must lie within the party members. Each other member's
     * key must already be known, or key throws before anything is queued.
     */
    @SneakyThrows
    void group(String partyId, String title, List members) {
        Party party = active(partyId);
        LinkedHashSet roster = new LinkedHashSet(members);
        roster.add(self);
        if (!party.members.containsAll(roster))
            throw new IOException("not party member");
        for (Object item : roster)
            if (!((String) item).equals(self))
                key((String) item);
        control(party, new JSONObject()
                .put("op", "create")
                .put("group", java.util.UUID.randomUUID().toString())
                .put("title", title(title))
                .put("members", new JSONArray(roster)));
    }

    @SneakyThrows
    void groupMembers(String partyId, String groupId, List members) {
        // Deduplicates the requested roster while keeping its order; applyControl checks rights
        // and roster rules on the owner's side.
        control(active(partyId), new JSONObject().put("op", "members").put("group", groupId).put("members", new JSONArray(new LinkedHashSet(members))));
    }

    @SneakyThrows
    void leaveGroup(String partyId, String groupId) {
        // Requests removal of self from the group, applied directly by the owner or sent to the
        // owner.
        control(active(partyId), new JSONObject().put("op", "leave").put("group", groupId));
    }

    /**
     * The owner applies a group command at once; any other member queues it as party_control to
     * the owner, who applies it on receipt.
     */
    private void control(Party party, JSONObject command) throws IOException, JSONException {
        if (self.equals(party.owner))
            applyControl(party, self, command);
        else
            queue(party.id, party.owner, new JSONObject().put("kind", "party_control").put("command", command), System.currentTimeMillis() + 7 * DAY);
    }

    /**
     * Runs on the owner, with sender being self or the member who sent the command; the sender
     * must belong to an active party. create does nothing if the group id exists, allows at most
     * 12 groups, requires the sender in the roster and makes the sender group owner. members is
     * limited to the party owner or group owner and must keep the group owner in the roster. leave
     * does nothing for a non-member. Every accepted change goes through transition to all party
     * members.
     */
    private void applyControl(Party party, String sender, JSONObject command) throws IOException, JSONException {
        if (party.state != 1 || !party.members.contains(sender))
            throw new IOException("not member");
        String op = command.optString("op");
        String id = command.optString("group");
        if (!uuid(id)) throw new IOException("group id");
        JSONObject config = config(party.id);
        JSONObject groups = config.getJSONObject("groups");
        if (op.equals("create")) {
            if (groups.has(id)) return;
            if (groups.length() >= 12) throw new IOException("groups full");
            List members = ids(command.getJSONArray("members"));
            if (!members.contains(sender) || !party.members.containsAll(members))
                throw new IOException("roster");
            groups.put(id, new JSONObject().put("title", title(command.getString("title"))).put("owner", sender).put("members", new JSONArray(members)));
        } else {
            if (!groups.has(id)) throw new IOException("group");
            JSONObject group = groups.getJSONObject(id);
            if (op.equals("members")) {
                if (!sender.equals(party.owner) && !sender.equals(group.optString("owner")))
                    throw new IOException("not group admin");
                List members = ids(command.getJSONArray("members"));
                if (!party.members.containsAll(members) || !members.contains(group.optString("owner")))
                    throw new IOException("roster");
                group.put("members", new JSONArray(members));
            } else if (op.equals("leave")) {
                List members = ids(group.getJSONArray("members"));
                if (!members.remove(sender)) return;
                group.put("members", new JSONArray(members));
                // A leaving group owner hands the group to the first remaining member, or to the
                // party owner when the roster becomes empty.
                if (sender.equals(group.optString("owner")))
                    group.put("owner", members.isEmpty() ? party.owner : members.get(0));
            } else throw new IOException("group operation");
        }
        transition(config, party.members);
    }

    /**
     * The target must still exist and belong to this party and group. Edits, and requested
     * operations other than reactions and collaborative ones, need self as author. An unrequested
     * operation only writes a local override. A requested one posts a message_action carrying the
     * value as emoji for reactions and as text otherwise.
     */
    void action(String partyId, String groupId, String target, String operation, String value, boolean requested) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        MeshMessage message = message(target);
        if (message == null) throw new IOException("expired");
        JSONObject content = MeshContent.read(message.text);
        if (!partyId.equals(content.optString("party")) || !groupId.equals(content.optString("group")))
            throw new IOException("wrong group");
        boolean shared = requested && !operation.equals("reaction") && !NearbyAttachments.collaborative(operation);
        if ((operation.equals("edit") || shared) && !message.sender.equals(self))
            throw new IOException("not author");
        if (!requested) {
            local(message, operation, value);
            return;
        }
        JSONObject action = MeshContent.of("message_action")
                .put("target", target)
                .put("action", operation)
                .put(operation.equals("reaction") ? "emoji" : "text", value);
        MeshContent.validate(action);
        post(partyId, groupId, action);
    }

    /**
     * Creates the override row with the target's expiry if missing, so prune drops it with the
     * message, then sets the field for delete, edit, pin or unpin.
     */
    private void local(MeshMessage message, String operation, String value) {
        dirty = true;
        ContentValues key = new ContentValues();
        key.put("id", message.id);
        key.put("expires", message.expires);
        getWritableDatabase().insertWithOnConflict("local", null, key, SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues field = new ContentValues();
        if (operation.equals("delete"))
            field.put("hidden", 1);
        else if (operation.equals("edit"))
            field.put("text", value);
        else if (operation.equals("pin"))
            field.put("pinned", 1);
        else if (operation.equals("unpin"))
            field.put("pinned", 0);
        getWritableDatabase().update("local", field, "id=?", new String[]{message.id});
    }

    /**
     * Records the first-seen metadata for a message id. post sends one copy per member under the
     * same id, so a repeat with identical party, group, author, kind and target is accepted. A
     * repeat differing in any of those throws "metadata conflict", and the index holds at most
     * 6000 rows.
     */
    private void index(JSONObject meta) throws IOException, JSONException {
        String id = meta.getString("id");
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT party,grp,author,kind,target FROM accepted WHERE id=?", new String[]{id})) {
            if (cursor.moveToFirst()) {
                if (!cursor.getString(0).equals(meta.getString("party")) ||
                        !cursor.getString(1).equals(meta.getString("group")) ||
                        !cursor.getString(2).equals(meta.getString("from")) ||
                        !cursor.getString(3).equals(meta.getString("kind")) ||
                        !cursor.getString(4).equals(meta.optString("target")))
                    throw new IOException("metadata conflict");
                return;
            }
        }
        if (count("accepted") >= 6000)
            throw new IOException("coordinator full");
        ContentValues value = new ContentValues();
        value.put("id", id);
        value.put("party", meta.getString("party"));
        value.put("grp", meta.getString("group"));
        value.put("author", meta.getString("from"));
        value.put("kind", meta.getString("kind"));
        value.put("target", meta.optString("target"));
        value.put("expires", meta.getLong("expires"));
        getWritableDatabase().insertOrThrow("accepted", null, value);
    }

    /**
     * Owner-side check of a party_request before relaying it. The party must be active, and the
     * sender must match meta.from with both ends in the group. Other rules: the epoch equals the
     * party epoch, the id is 64 hex characters, "at" is at most two minutes ahead, and the
     * lifetime is positive and at most seven days. For example, at = 1000 with expires = 1000 + 8
     * days is rejected.
     */
    private void coordinate(Party party, String sender, JSONObject envelope, long now) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject meta = envelope.getJSONObject("meta");
        String recipient = meta.getString("to");
        String group = meta.getString("group");
        if (party.state != 1 || !party.id.equals(meta.getString("party")) || !sender.equals(meta.getString("from")) || !party.member(group, sender) || !party.member(group, recipient) || meta.getLong("epoch") != party.epoch || !meta.getString("id").matches("[a-f0-9]{64}") || meta.getLong("at") > now + MAX_FUTURE || meta.getLong("expires") <= now || meta.getLong("expires") <= meta.getLong("at") || meta.getLong("expires") - meta.getLong("at") > MAX_LIFETIME)
            throw new IOException("private scope");
        String kind = meta.getString("kind");
        if (!kind.equals("text") && !kind.equals("message_action"))
            throw new IOException("kind");
        // Only edit, delete and reaction may be relayed, and the target must be indexed in the
        // same party and group; edit and delete also require the sender to have written the
        // target.
        if (kind.equals("message_action")) {
            String operation = meta.optString("action");
            if (!Arrays.asList("edit", "delete", "reaction").contains(operation))
                throw new IOException("action");
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT party,grp,author FROM accepted WHERE id=?", new String[]{meta.optString("target")})) {
                if (!cursor.moveToFirst() || !party.id.equals(cursor.getString(0)) || !group.equals(cursor.getString(1)) || (!operation.equals("reaction") && !sender.equals(cursor.getString(2))))
                    throw new IOException("action author");
            }
        }
        JSONObject sealed = envelope.getJSONObject("sealed");
        if (sealed.optString("data").length() > 6500 || sealed.optString("nonce").length() > 24)
            throw new IOException("cipher size");
        // Indexing runs before delivery or forwarding, so a later conflicting copy of the same id
        // is refused.
        index(meta);
        if (recipient.equals(self)) {
            deliver(party, envelope, now);
        } else {
            // Forwards the unchanged meta and sealed data as party_commit, expiring with the
            // message itself.
            queue(party.id, recipient, new JSONObject().put("kind", "party_commit").put("meta", meta).put("sealed", sealed), meta.getLong("expires"));
        }
    }

    /**
     * Checks that the envelope is addressed to self and accepted by the party's epoch rules. It
     * then decrypts with the own encryption key and the sender's public key and parses the frame.
     * It rebuilds meta from the decrypted content and requires every field to equal the outer meta
     * when both are compared as strings. For example, an outer epoch 5 against inner content epoch
     * 4 throws "inner context".
     */
    private void deliver(Party party, JSONObject envelope, long now) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject meta = envelope.getJSONObject("meta");
        String sender = meta.getString("from");
        String group = meta.getString("group");
        if (party.state != 1 || !meta.getString("to").equals(self) || !party.accepts(meta, sender, self) || !party.id.equals(meta.getString("party")))
            throw new IOException("recipient");
        MeshMessage message = MeshMessage.parse(PartyCipher.open(encryption, key(sender), meta, envelope.getJSONObject("sealed")), now);
        JSONObject content = MeshContent.read(message.text);
        MeshContent.validate(content);
        JSONObject expected = meta(message, content, self);
        if (!Arrays.asList("text", "media", "message_action", "poll", "todo", "contact", "geo").contains(content.optString("kind")))
            throw new IOException("kind");
        for (Iterator iterator = expected.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            // A sender writing v1 may omit v from the outer meta; it is skipped only when the
            // inner content is also version 1.
            if (key.equals("v") && !meta.has("v") && expected.optInt("v") == 1)
                continue;
            if (!String.valueOf(expected.get(key)).equals(String.valueOf(meta.opt(key))))
                throw new IOException("inner context");
        }
        // Received copies are stored as settled, since this device has nothing left to deliver for
        // them.
        save(party.id, group, message, 0);
    }

    /**
     * Returns false only for kinds without the party_ prefix. Every other envelope is handled or
     * throws, and a throw happens before the acknowledgement, so the sender keeps the row and
     * retries.
     */
    boolean receive(String ingressPeer, JSONObject envelope, long now, NearbyInbox.Sender sender) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String kind = envelope.optString("kind");
        if (!kind.startsWith("party_")) return false;
        String peer = ingressPeer;
        String partyId = envelope.optString("party");
        String event = envelope.optString("event");
        if (!uuid(partyId)) throw new IOException("party");
        // An ack deletes only the row matching event, peer and party. When it carried a message id
        // and no other outbox row for that message remains, the history entry moves from pending 1
        // to 0. Acks for unknown events still return true.
        if (kind.equals("party_ack")) {
            String message = "";
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT message FROM outbox WHERE id=? AND peer=? AND party=?", new String[]{event, peer, partyId})) {
                if (cursor.moveToFirst()) message = cursor.getString(0);
            }
            getWritableDatabase().delete("outbox", "id=? AND peer=? AND party=?", new String[]{event, peer, partyId});
            if (!message.isEmpty()) {
                boolean remaining;
                try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM outbox WHERE message=?", new String[]{message})) {
                    remaining = cursor.moveToFirst();
                }
                if (!remaining) {
                    ContentValues value = new ContentValues();
                    value.put("pending", 0);
                    getWritableDatabase().update("history", value, "id=? AND pending=1", new String[]{message});
                    dirty = true;
                }
            }
            return true;
        }
        if (!uuid(event)) throw new IOException("event");
        boolean known;
        // Events already receipted from this peer are acknowledged again without being applied a
        // second time.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM receipts WHERE peer=? AND event=?", new String[]{peer, event})) {
            known = cursor.moveToFirst();
        }
        if (known) {
            sender.send(peer, ack(partyId, event));
            return true;
        }
        // The party is read before the transaction, so each case below sees the state from before
        // this event.
        Party party = party(partyId);
        getWritableDatabase().beginTransaction();
        try {
            switch (kind) {
                // Only the config's own owner may invite, the id must match and the party must be
                // open. An unknown party is stored as state 0, and so is one previously left under
                // the same owner. A known party of the same owner stays as it is, and a different
                // owner throws.
                case "party_invite": {
                    JSONObject config = envelope.getJSONObject("config");
                    if (!peer.equals(config.optString("owner")) || !partyId.equals(config.optString("id")) || config.optBoolean("closed"))
                        throw new IOException("inviter");
                    if (party == null || (party.owner.equals(peer) && party.state == -1)) store(config, 0);
                    else if (!party.owner.equals(peer)) throw new IOException("owner changed");
                    break;
                }
                // A join from an existing member just resends the config, for example after a lost
                // config; otherwise the peer needs an open invitation and is added through
                // membership.
                case "party_join":
                    if (party == null || party.state != 1 || !party.owner.equals(self)) throw new IOException("owner");
                    if (party.members.contains(peer))
                        configuration(config(partyId), Collections.singleton(peer));
                    else {
                        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM invitations WHERE party=? AND peer=?", new String[]{partyId, peer})) {
                            if (!cursor.moveToFirst()) throw new IOException("not invited");
                        }
                        membership(partyId, peer, true);
                    }
                    break;
                // The owner drops the invitation; anyone else ignores the decline, which is still
                // receipted and acknowledged.
                case "party_decline":
                    if (party != null && party.owner.equals(self)) getWritableDatabase().delete("invitations", "party=? AND peer=?", new String[]{partyId, peer});
                    break;
                case "party_request":
                    if (party == null || !party.owner.equals(self)) throw new IOException("owner");
                    coordinate(party, peer, envelope, now);
                    break;
                case "party_control":
                    if (party == null || !party.owner.equals(self)) throw new IOException("owner");
                    applyControl(party, peer, envelope.getJSONObject("command"));
                    break;
                case "party_commit":
                    // A commit must arrive from the owner, who relays other members' sealed
                    // copies.
                    if (party == null || !party.owner.equals(peer)) throw new IOException("coordinator");
                    deliver(party, envelope, now);
                    break;
                case "party_direct":
                    // A direct copy must arrive from the peer named as its author.
                    if (party == null || !peer.equals(envelope.getJSONObject("meta").optString("from"))) throw new IOException("author");
                    deliver(party, envelope, now);
                    break;
                case "party_leave":
                    if (party == null || !party.owner.equals(self) || peer.equals(self)) throw new IOException("leave");
                    if (party.members.contains(peer)) membership(partyId, peer, false);
                    break;
                case "party_config": {
                    // Configs come only from the owner and are refused while the invitation is
                    // unanswered (state 0).
                    if (party == null || !party.owner.equals(peer) || party.state == 0) throw new IOException("not accepted");
                    JSONObject next = envelope.getJSONObject("config");
                    Party updated = new Party(next, 1);
                    if (!party.id.equals(updated.id) || !party.owner.equals(updated.owner)) throw new IOException("owner changed");
                    // A config is applied when its revision is newer, or when the party is in
                    // state 2 awaiting its first config even at the same revision. The new state
                    // is 1 if self is listed and the party is not closed, else -1. A party already
                    // left stays left: state -1 with a config listing self is skipped.
                    if (updated.revision > party.revision || party.state == 2) {
                        int state = updated.members.contains(self) && !next.optBoolean("closed") ? 1 : -1;
                        if (party.state != -1 || state != 1) {
                            store(next, state);
                            reconcilePending(party(partyId));
                        }
                    }
                    break;
                }
                default:
                    throw new IOException("operation");
            }
            // Receipts are capped at 20000 and kept seven days; the receipt and the applied change
            // commit together, and the ack is sent only after the commit.
            if (count("receipts") >= 20000)
                throw new IOException("receipts full");
            ContentValues receipt = new ContentValues();
            receipt.put("peer", peer);
            receipt.put("event", event);
            receipt.put("expires", now + 7 * DAY);
            getWritableDatabase().insertWithOnConflict("receipts", null, receipt, SQLiteDatabase.CONFLICT_IGNORE);
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }
        sender.send(peer, ack(partyId, event));
        return true;
    }

    private JSONObject ack(String partyId, String event) throws JSONException {
        return new JSONObject().put("kind", "party_ack").put("party", partyId).put("event", event);
    }

    /**
     * Prunes first, then scans up to 8192 due rows in insertion order and returns at most 8 for
     * peers currently in range. Each returned row's retry moves 15 seconds ahead, so it is offered
     * again only if no ack has deleted it by then; rows for absent peers keep their retry.
     */
    List pending(Set peers, long now) throws JSONException {
        prune(now);
        List out = new ArrayList();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,peer,payload FROM outbox WHERE retry<=? ORDER BY rowid LIMIT 8192", new String[]{String.valueOf(now)})) {
            while (cursor.moveToNext() && out.size() < 8) {
                if (!peers.contains(cursor.getString(1))) continue;
                out.add(new NearbyInbox.Delivery(cursor.getString(1), new JSONObject(cursor.getString(2))));
                ContentValues value = new ContentValues();
                value.put("retry", now + 15000);
                getWritableDatabase().update("outbox", value, "id=?", new String[]{cursor.getString(0)});
            }
        }
        return out;
    }

    /**
     * Evicts non-live cached messages, deletes history past its own expiry or retention, and
     * deletes expired rows from the other tables by their expires column.
     */
    void prune(long now) {
        verified.values().removeIf(new Predicate() {
            public boolean test(Object next) {
                return NearbyParties.isStale(now, (MeshMessage) next);
            }
        });
        // Drop history past its expiry or older than the retention setting.
        boolean deleted = getWritableDatabase().delete("history", "expires<=? OR created<?", new String[]{String.valueOf(now), String.valueOf(now - NearbySettings.retention())}) > 0;
        dirty |= deleted;
        for (String table : new String[]{"outbox", "local", "accepted", "receipts"})
            getWritableDatabase().delete(table, "expires<=?", new String[]{String.valueOf(now)});
    }

    /**
     * Stale means the message no longer reports itself live at the given time.
     */
    public static boolean isStale(long now, MeshMessage message) {
        return !message.live(now);
    }

    /**
     * Returns the cached snapshot unless a write has marked it dirty. Parties are listed by rowid
     * descending, and replace-on-conflict gives a rewritten party a new rowid, which lists it
     * first. Rows that fail to parse are skipped.
     */
    Snapshot snapshot() {
        if (!dirty && cached != null)
            return cached;
        List parties = new ArrayList();
        Map linear = new HashMap();
        Map locals = new HashMap();
        Set pending = new HashSet();
        Set failed = new HashSet();
        long now = System.currentTimeMillis();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT config,state FROM parties ORDER BY rowid DESC", null)) {
            while (cursor.moveToNext())
                try {
                    parties.add(new Party(new JSONObject(cursor.getString(0)), cursor.getInt(1)));
                } catch (Exception ignored) {
                }
        }
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,hidden,pinned,text FROM local", null)) {
            while (cursor.moveToNext())
                locals.put(cursor.getString(0), new MeshTimeline.Local(cursor.getInt(1) != 0, cursor.getInt(2) != 0, cursor.isNull(3) ? null : cursor.getString(3)));
        }
        // Frames are grouped by "party:group" in creation order with id as tiebreak. Parsed frames
        // go into the verified cache, and frames that fail to parse are skipped. pending 1 and 2
        // feed the pending and failed id sets.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT party,grp,frame,pending,id FROM history ORDER BY created,id", null)) {
            while (cursor.moveToNext())
                try {
                    MeshMessage message = (MeshMessage) verified.get(cursor.getString(4));
                    if (message == null) {
                        message = MeshMessage.parse(cursor.getBlob(2), now);
                        verified.put(message.id, message);
                    }
                    ((List) linear.computeIfAbsent(cursor.getString(0) + ":" + cursor.getString(1), new Function() {
                        public Object apply(Object ignored) {
                            return newList((String) ignored);
                        }
                    })).add(message);
                    if (cursor.getInt(3) == 1) pending.add(message.id);
                    if (cursor.getInt(3) == 2) failed.add(message.id);
                } catch (Exception ignored) {
                }
        }
        Map timelines = new HashMap();
        for (Object entry : linear.entrySet())
            timelines.put(((Map.Entry) entry).getKey(), MeshTimeline.project((List) ((Map.Entry) entry).getValue(), locals));
        cached = new Snapshot(parties, timelines, pending, failed);
        dirty = false;
        return cached;
    }

    /**
     * List factory for computeIfAbsent; the key argument is not used.
     */
    public static List newList(String ignored) {
        return new ArrayList();
    }

    /**
     * Read-only parsed view of one stored config together with its local state.
     */
    public static final class Party {
        public final String id;
        public final String owner;
        public final String title;
        public final String general;
        public final long epoch;
        public final long revision;
        public final int state;
        public final List<String> members;
        public final Map<String, String> groups;
        public final Map<String, List<String>> groupMembers;
        public final Map<String, String> groupOwners;
        public final Map groupEpochs;
        private final Map admissions = new HashMap();
        private final Map legacyAdmissions = new HashMap();

        /**
         * Parsing runs ids on the party and every group roster, so malformed or oversized member
         * lists throw here. A group without its own epoch inherits the party epoch. Titles and
         * owners go into TreeMaps, so iteration follows sorted group ids.
         */
        Party(JSONObject config, int state) throws IOException, JSONException {
            id = config.getString("id");
            owner = config.getString("owner");
            title = config.getString("title");
            general = config.getString("general");
            epoch = config.getLong("epoch");
            revision = config.getLong("revision");
            this.state = state;
            members = Collections.unmodifiableList(ids(config.getJSONArray("members")));
            Map epochs = new HashMap();
            Map groups = new TreeMap();
            Map roles = new TreeMap();
            Map roster = new HashMap();
            JSONObject source = config.getJSONObject("groups");
            for (Iterator iterator = source.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                JSONObject value = source.getJSONObject(key);
                admissions.put(key, joinedMap(value, "joined"));
                legacyAdmissions.put(key, joinedMap(value, "joined_global"));
                epochs.put(key, value.optLong("epoch", epoch));
                groups.put(key, value.getString("title"));
                roles.put(key, value.getString("owner"));
                roster.put(key, Collections.unmodifiableList(ids(value.getJSONArray("members"))));
            }
            this.groups = Collections.unmodifiableMap(groups);
            groupMembers = Collections.unmodifiableMap(roster);
            groupOwners = Collections.unmodifiableMap(roles);
            groupEpochs = Collections.unmodifiableMap(epochs);
        }

        /**
         * The object form is returned as is. When neither form exists the result is null, and
         * joined then treats every member as admitted at epoch 1. For example, members ["a","b"]
         * with [3] become {"a":3,"b":1}.
         */
        private static JSONObject joinedMap(JSONObject group, String name) throws JSONException {
            JSONObject value = group.optJSONObject(name);
            if (value != null) return value;
            JSONArray legacy = group.optJSONArray(name);
            if (legacy == null) return null;
            // Array form is matched to the member list by position; missing entries default to epoch one.
            JSONArray members = group.getJSONArray("members");
            JSONObject output = new JSONObject();
            for (int member = 0; member < members.length(); ++member)
                output.put(members.getString(member), legacy.optLong(member, 1));
            return output;
        }

        /**
         * Admission epoch of a member in a group, from joined_global for v1 checks and joined
         * otherwise, defaulting to 1.
         */
        long joined(String group, String member, boolean legacy) {
            JSONObject source = (JSONObject) (legacy ? legacyAdmissions : admissions).get(group);
            return source == null ? 1 : source.optLong(member, 1);
        }

        /**
         * Both ends must be in the group. The message epoch must be at least the later of their
         * two admission epochs and at most the current epoch: the party epoch for v1, the group
         * epoch for v2. With group epoch 4, sender admitted at 2 and recipient at 4, epoch 3
         * fails, 4 passes and 5 fails.
         */
        boolean accepts(JSONObject meta, String sender, String recipient) {
            String group = meta.optString("group");
            boolean legacy = meta.optInt("v", 1) < 2;
            long messageEpoch = meta.optLong("epoch");
            return member(group, sender) && member(group, recipient) &&
                    messageEpoch >= Math.max(joined(group, sender, legacy), joined(group, recipient, legacy)) &&
                    messageEpoch <= (legacy ? epoch : ((Long) groupEpochs.getOrDefault(group, 0L)));
        }

        /**
         * False for an unknown group as well as for a peer missing from its roster.
         */
        public boolean member(String group, String peer) {
            List members = (List) groupMembers.get(group);
            return members != null && members.contains(peer);
        }
    }

    /**
     * Immutable read model handed out by snapshot: parties, per-group timelines keyed
     * "party:group", and the pending and failed message id sets.
     */
    public static final class Snapshot {
        public final List<Party> parties;
        public final Map<String, MeshTimeline> timelines;
        public final Set pending;
        public final Set failed;

        Snapshot(List parties, Map timelines, Set pending, Set failed) {
            this.parties = Collections.unmodifiableList(parties);
            this.timelines = Collections.unmodifiableMap(timelines);
            this.pending = Collections.unmodifiableSet(pending);
            this.failed = Collections.unmodifiableSet(failed);
        }

        /**
         * Linear search by party id; returns null when absent.
         */
        public Party party(String id) {
            for (Object item : parties)
                if (((Party) item).id.equals(id))
                    return (Party) item;
            return null;
        }

        /**
         * Groups with no stored messages get an empty timeline instead of null.
         */
        public MeshTimeline timeline(String party, String group) {
            return timelines.getOrDefault(party + ":" + group, MeshTimeline.empty());
        }

        /**
         * Snapshot with no parties, timelines or message states.
         */
        public static Snapshot empty() {
            return new Snapshot(new ArrayList(), new HashMap(), new HashSet(), new HashSet());
        }
    }
}
