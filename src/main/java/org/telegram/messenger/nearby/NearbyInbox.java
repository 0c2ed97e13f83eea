/*
 * Keeps nearby private chats in an SQLite database in the no-backup files directory. It stores
 * peers, inbox messages, per-message actions (edits, deletes, pins, reactions and collaborative
 * changes), local per-message overrides, per-chat state and tombstones for erased message ids.
 * Outgoing work is written as rows with status 0 and a retry time. pending() turns due rows into
 * Delivery frames and pushes their retry 15 seconds ahead. receive() stores incoming frames and
 * answers through a Sender with ack or reject frames that flip those statuses. Triggers bump one
 * revision counter on relevant changes, so snapshot() can reuse a cached Snapshot until the data
 * or the blocked token changes.
 */
package org.telegram.messenger.nearby;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.util.Collections;
import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.Emoji;

/**
 * Relies on SQLiteOpenHelper to open the database lazily on first use and to pick onCreate or
 * onUpgrade from the schema version. The cache fields below are plain instance fields, touched
 * only from snapshot() and invalidateSnapshot().
 */
public final class NearbyInbox extends SQLiteOpenHelper {
    /**
     * Source handed to NearbySettings.blockedPeopleToken when building snapshots; the token it
     * yields is what snapshotBlocked is compared against.
     */
    private final SharedPreferences blockedPreferences;
    /**
     * Last built snapshot, reused by snapshot() while snapshotRevision and snapshotBlocked still
     * match.
     */
    private Snapshot cachedSnapshot;
    /**
     * -1 means no cached snapshot, because stored revisions start at 0 and only grow.
     */
    private long snapshotRevision = -1;
    /**
     * Blocked-people token used for the cached snapshot, compared by reference rather than by
     * contents.
     */
    private Set snapshotBlocked;

    /**
     * Uses the default cursor factory and the shared NearbySettings preferences for the blocked
     * list.
     */
    NearbyInbox(Context context) {
        this(context, null, NearbySettings.preferences());
    }

    NearbyInbox(Context context, SQLiteDatabase.CursorFactory factory, SharedPreferences blockedPreferences) {
        // Files in the no-backup directory are excluded from Android backups. Schema version 7
        // must match the highest step handled in onUpgrade.
        super(context, new File(context.getNoBackupFilesDir(), "nearby-private-v3.db").getAbsolutePath(), factory, 7);
        // Fails at construction rather than later, when snapshot() first reads the blocked token.
        this.blockedPreferences = Objects.requireNonNull(blockedPreferences);
    }

    /**
     * Actions are keyed per peer by their own id, and target names the message they act on. status
     * 0 means not yet acknowledged, and retry holds the earliest millisecond time pending() may
     * send the row again. message_view holds at most one local override row per message.
     */
    private void createActions(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE actions(peer TEXT NOT NULL,id TEXT NOT NULL,target TEXT NOT NULL,action TEXT NOT NULL,value TEXT NOT NULL,entities TEXT,at INTEGER NOT NULL,expires INTEGER NOT NULL,target_outgoing INTEGER NOT NULL,outgoing INTEGER NOT NULL,status INTEGER NOT NULL DEFAULT 0,retry INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(peer,id))");
        // Serves the expires<=now deletes in prune().
        db.execSQL("CREATE INDEX actions_expiry ON actions(expires)");
        db.execSQL("CREATE TABLE message_view(peer TEXT NOT NULL,target TEXT NOT NULL,hidden INTEGER NOT NULL DEFAULT 0,pinned INTEGER NOT NULL DEFAULT 0,text TEXT,expires INTEGER NOT NULL,PRIMARY KEY(peer,target))");
    }

    /**
     * chat_state holds at most one row per peer, created on demand by ensureChat. Tombstones
     * remember erased message ids until they expire, so receive() treats a redelivered copy as a
     * duplicate.
     */
    private void createChatState(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE chat_state(peer TEXT PRIMARY KEY,pinned INTEGER NOT NULL DEFAULT 0,archived INTEGER NOT NULL DEFAULT 0,marked_unread INTEGER NOT NULL DEFAULT 0,hidden INTEGER NOT NULL DEFAULT 0,has_chat INTEGER NOT NULL DEFAULT 0,activity_at INTEGER NOT NULL DEFAULT 0,draft TEXT NOT NULL DEFAULT '',draft_reply TEXT NOT NULL DEFAULT '',draft_quote TEXT NOT NULL DEFAULT '',draft_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE inbox_tombstones(peer TEXT NOT NULL,id TEXT NOT NULL,expires INTEGER NOT NULL,PRIMARY KEY(peer,id))");
        db.execSQL("CREATE INDEX inbox_tombstones_expiry ON inbox_tombstones(expires)");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The snapshot version step runs last because its triggers attach to peers, inbox,
        // actions, message_view and chat_state, and a trigger cannot be created on a table that
        // does not yet exist.
        NearbyGreetingUsage.create(db);
        createChatState(db);
        createActions(db);
        db.execSQL("CREATE TABLE peers(id TEXT PRIMARY KEY, display TEXT NOT NULL, received TEXT, shared TEXT, share_version INTEGER NOT NULL DEFAULT 0, receive_version INTEGER NOT NULL DEFAULT 0, share_pending INTEGER NOT NULL DEFAULT 0, contact INTEGER NOT NULL DEFAULT 0, blocked INTEGER NOT NULL DEFAULT 0, retry INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE inbox(peer TEXT NOT NULL,id TEXT NOT NULL,text TEXT NOT NULL,at INTEGER NOT NULL,expires INTEGER NOT NULL,outgoing INTEGER NOT NULL,status INTEGER NOT NULL DEFAULT 0,unread INTEGER NOT NULL DEFAULT 0,retry INTEGER NOT NULL DEFAULT 0,reply TEXT NOT NULL DEFAULT '',quote TEXT NOT NULL DEFAULT '',content TEXT,PRIMARY KEY(peer,id))");
        // Matches the outgoing, status and retry filter that pending() uses to find unsent
        // messages.
        db.execSQL("CREATE INDEX inbox_pending ON inbox(outgoing,status,retry)");
        db.execSQL("CREATE INDEX inbox_expiry ON inbox(expires)");
        createSnapshotVersion(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            createActions(db);
            db.execSQL("ALTER TABLE inbox ADD COLUMN reply TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE inbox ADD COLUMN quote TEXT NOT NULL DEFAULT ''");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE inbox ADD COLUMN content TEXT");
        }
        if (oldVersion < 4) {
            createChatState(db);
        }
        // Databases older than version 2 already got the entities column from createActions in the
        // first block, so adding it again would fail as a duplicate column.
        if (oldVersion >= 2 && oldVersion < 5) {
            db.execSQL("ALTER TABLE actions ADD COLUMN entities TEXT");
        }
        if (oldVersion < 6) {
            NearbyGreetingUsage.create(db);
        }
        if (oldVersion < 7) {
            // Must stay after all other steps because its triggers name columns added by them,
            // such as inbox.content and actions.entities.
            createSnapshotVersion(db);
        }
    }

    /**
     * The CHECK(id=1) constraint keeps the counter to a single row, starting at revision 0. Each
     * column list names the columns whose change should invalidate snapshots. Retry timers, share
     * and receive versions and action status are left out, so the bookkeeping writes in pending()
     * do not force a rebuild.
     */
    private void createSnapshotVersion(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE snapshot_version(id INTEGER PRIMARY KEY CHECK(id=1),revision INTEGER NOT NULL)");
        db.execSQL("INSERT INTO snapshot_version(id,revision) VALUES(1,0)");
        snapshotTriggers(db, "peers", new String[] {"rowid", "id", "display", "received", "shared", "contact", "blocked", "share_pending"});
        snapshotTriggers(db, "inbox", new String[] {"peer", "id", "text", "at", "expires", "outgoing", "status", "unread", "reply", "quote", "content"});
        snapshotTriggers(db, "actions", new String[] {"peer", "id", "target", "action", "value", "entities", "at", "target_outgoing", "outgoing"});
        snapshotTriggers(db, "message_view", new String[] {"peer", "target", "hidden", "pinned", "text"});
        snapshotTriggers(db, "chat_state", new String[] {"peer", "pinned", "archived", "marked_unread", "hidden", "has_chat", "activity_at", "draft", "draft_reply", "draft_quote", "draft_at"});
    }

    /**
     * Creates an INSERT and a DELETE trigger that always bump the revision, plus an UPDATE trigger
     * guarded by a WHEN clause. For message_view the clause reads "new.peer IS NOT old.peer OR
     * new.target IS NOT old.target OR …". IS NOT is used so that a change between NULL and a value
     * also counts. Triggers are named like snapshot_inbox_INSERT.
     */
    private void snapshotTriggers(SQLiteDatabase db, String table, String[] columns) {
        String name = "snapshot_" + table;
        for (String operation : new String[] {"INSERT", "DELETE"}) {
            db.execSQL("CREATE TRIGGER " + name + "_" + operation + " AFTER " + operation + " ON " + table + " BEGIN UPDATE snapshot_version SET revision=revision+1 WHERE id=1; END");
        }
        StringBuilder changed = new StringBuilder();
        for (String column : columns) {
            if (changed.length() > 0) {
                changed.append(" OR ");
            }
            changed.append("new.").append(column).append(" IS NOT old.").append(column);
        }
        db.execSQL("CREATE TRIGGER " + name + "_UPDATE AFTER UPDATE ON " + table + " WHEN " + changed + " BEGIN UPDATE snapshot_version SET revision=revision+1 WHERE id=1; END");
    }

    /**
     * Returns null both for a missing value and for text that does not parse. Callers therefore
     * treat corrupt stored JSON the same as an absent profile.
     */
    private static JSONObject object(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (Exception e) {
            return null;
        }
    }

    private boolean exists(String id) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM peers WHERE id=?", new String[]{id})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * Checks the preference-level block list first, then the peers.blocked column. A peer with no
     * stored row counts as not blocked unless the preference list names it.
     */
    private boolean blocked(String peer) {
        if (NearbySettings.blocked(peer)) {
            return true;
        }
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT blocked FROM peers WHERE id=?", new String[]{peer})) {
            return cursor.moveToFirst() && cursor.getInt(0) != 0;
        }
    }

    /**
     * Peer ids must be exactly 16 lowercase hex characters. An existing row only has its cleaned
     * display replaced. A new row is refused once 512 peers are stored, so updates to known peers
     * never hit the cap.
     */
    void remember(String id, JSONObject display) throws IOException, JSONException {
        if (!id.matches("[a-f0-9]{16}")) {
            throw new IOException("peer");
        }
        ContentValues values = new ContentValues();
        values.put("display", NearbyProfile.clean(display, false).toString());
        if (exists(id)) {
            getWritableDatabase().update("peers", values, "id=?", new String[]{id});
        } else if (count("peers") >= 512L) {
            throw new IOException("contact storage full");
        } else {
            values.put("id", id);
            getWritableDatabase().insertOrThrow("peers", null, values);
        }
    }

    /**
     * Unlike remember, never creates a peer row; it only refreshes the display of a peer already
     * stored.
     */
    void observe(String id, JSONObject display) throws IOException, JSONException {
        if (exists(id)) {
            remember(id, display);
        }
    }

    /**
     * The table name is concatenated into the SQL, and every call in this class passes a constant
     * name.
     */
    private long count(String table) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * Drops rows whose expires is at or before now from all four expiring tables. Inbox rows are
     * also dropped once older than the retention window by their own time. With retention R, a
     * message at now−R−1 goes even if its expires is later.
     */
    void prune(long now) {
        getWritableDatabase().delete("inbox_tombstones", "expires<=?", new String[] {String.valueOf(now)});
        getWritableDatabase().delete("actions", "expires<=?", new String[] {String.valueOf(now)});
        getWritableDatabase().delete("message_view", "expires<=?", new String[] {String.valueOf(now)});
        getWritableDatabase().delete("inbox", "expires<=? OR at<?", new String[] {String.valueOf(now), String.valueOf(now - NearbySettings.retention())});
    }

    /**
     * Trims the text and rejects it when empty or over 4096 UTF-8 bytes. It prunes before checking
     * the block and the 2000-row inbox cap, so expired rows free space first. The cap counts
     * messages across all peers. The new row gets a random UUID id, and status and retry default
     * to 0, so the next pending() call picks it up.
     */
    void send(String peer, JSONObject peerDisplay, String text, String reply, String quote, long now) throws IOException, JSONException {
        String clean = text.trim();
        if (clean.isEmpty() || clean.getBytes(StandardCharsets.UTF_8).length > 4096) {
            throw new IOException("text");
        }
        prune(now);
        if (blocked(peer)) {
            throw new IOException("blocked");
        }
        // Creates the peer row if needed, and can throw for a malformed id or a full peer table
        // before anything is inserted.
        remember(peer, peerDisplay);
        if (count("inbox") >= 2000L) {
            throw new IOException("inbox full");
        }
        ContentValues values = new ContentValues();
        values.put("peer", peer);
        values.put("id", UUID.randomUUID().toString());
        values.put("text", clean);
        values.put("at", now);
        values.put("expires", now + NearbySettings.retention());
        values.put("outgoing", 1);
        values.put("reply", reply);
        // Truncates by UTF-16 units; a 200-character quote keeps its first 160.
        values.put("quote", quote.length() > 160 ? quote.substring(0, 160) : quote);
        getWritableDatabase().insertOrThrow("inbox", null, values);
        // Passing incoming=false unhides the chat and moves its activity time but leaves the
        // archived flag alone.
        touchChat(peer, now, false);
    }

    /**
     * Stores the content's summary as the message text through send(). It then locates the new row
     * as the peer's outgoing message with the highest rowid, which is the one send() just
     * inserted, and attaches the full content JSON in a separate update.
     */
    String sendContent(String peer, JSONObject peerDisplay, JSONObject content, long now) throws IOException, JSONException {
        MeshContent.validate(content);
        // Only content that NearbyAttachments accepts for private chats may be sent; validation by
        // MeshContent alone is not enough.
        if (!NearbyAttachments.content(content)) {
            throw new IOException("private content");
        }
        send(peer, peerDisplay, NearbyAttachments.summary(content),
                content.optString("reply"), content.optString("quote"), now);
        String id;
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM inbox WHERE peer=? AND outgoing=1 ORDER BY rowid DESC LIMIT 1",
                new String[]{peer})) {
            if (!cursor.moveToFirst()) {
                throw new IOException("message not saved");
            }
            id = cursor.getString(0);
        }
        ContentValues values = new ContentValues();
        values.put("content", content.toString());
        getWritableDatabase().update("inbox", values, "peer=? AND id=?", new String[]{peer, id});
        return id;
    }

    // Reserves a greeting slot and stores the message in the same transaction.
    boolean sendGreeting(String owner, String peer, JSONObject peerDisplay, JSONObject content, long now)
        throws IOException, JSONException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, InvalidKeySpecException {
        // getWritableDatabase hands the same database object to sendContent, so its writes join
        // this transaction. Returning false, or any exception from sendContent, ends the
        // transaction without success. The slot reservation and the message are then rolled back
        // together.
        SQLiteDatabase db = getWritableDatabase();
        boolean finished;
        db.beginTransaction();
        try {
            NearbyGreetingUsage.Slot slot = NearbyGreetingUsage.reserve(db, owner, peer, now);
            if (slot == null) {
                return false;
            }
            String id = sendContent(peer, peerDisplay, content, now);
            NearbyGreetingUsage.record(db, owner, peer, id, slot, now);
            // True when this reservation took the last remaining slot.
            finished = slot.remaining == 0;
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs only after a successful commit, outside the transaction.
        NearbyGreetingUsage.sent(finished);
        return true;
    }

    /**
     * Refuses blocked peers and makes sure the peer row exists. The share version is max(now,
     * previous+1), so it rises even if the clock moves back: previous 1000 and now 900 give 1001.
     * A null profile clears the share but leaves the contact flag as it was. share_pending=1 with
     * retry=0 makes the next pending() call send a contact frame.
     */
    void share(String peer, JSONObject peerDisplay, JSONObject shared, long now) throws IOException, JSONException {
        if (blocked(peer)) {
            throw new IOException("blocked");
        }
        remember(peer, peerDisplay);
        long version;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT share_version FROM peers WHERE id=?", new String[]{peer})) {
            // A row is present because remember just wrote it.
            cursor.moveToFirst();
            version = Math.max(now, cursor.getLong(0) + 1);
        }
        ContentValues values = new ContentValues();
        if (shared == null) {
            values.putNull("shared");
        } else {
            values.put("shared", NearbyProfile.clean(shared, true).toString());
        }
        values.put("share_version", version);
        values.put("share_pending", 1);
        values.put("retry", 0);
        if (shared != null) {
            values.put("contact", 1);
        }
        getWritableDatabase().update("peers", values, "id=?", new String[]{peer});
    }

    /**
     * The new certificate's payload must name the given issuer, user id and key fingerprint, or
     * nothing is written. Inside one transaction it walks every peer with a shared profile. It
     * swaps in the new certificate only where the stored one differs but binds to the same three
     * values, then re-queues that share with a higher version. Rows with unparseable JSON, no
     * certificate, an identical certificate or an unreadable payload are skipped.
     */
    void renewSharedCertificate(String issuer, String userId, String fingerprint,
            JSONObject certificate, long now) throws IOException, JSONException {
        // The emptiness checks short-circuit, so certificatePayload is not evaluated when an
        // argument is missing. Its exceptions for a bad new certificate propagate before any
        // transaction starts.
        if (issuer == null || issuer.isEmpty() || userId == null || userId.isEmpty()
            || fingerprint == null || fingerprint.isEmpty()
                || !certificateBinding(certificatePayload(certificate), issuer, userId, fingerprint)) {
            throw new IOException("certificate binding");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            try (Cursor cursor = db.rawQuery(
                    "SELECT id,shared,share_version FROM peers WHERE shared IS NOT NULL", null)) {
                while (cursor.moveToNext()) {
                    JSONObject shared = object(cursor.getString(1));
                    if (shared == null) {
                        continue;
                    }
                    JSONObject current = shared.optJSONObject("identity_certificate");
                    // Equality is judged by the JSON string form.
                    if (current == null || current.toString().equals(certificate.toString())) {
                        continue;
                    }
                    JSONObject currentPayload;
                    try {
                        // Any failure decoding an old certificate, including invalid Base64, only
                        // skips that peer rather than aborting the batch.
                        currentPayload = certificatePayload(current);
                    } catch (Exception skipped) {
                        continue;
                    }
                    if (!certificateBinding(currentPayload, issuer, userId, fingerprint)) {
                        continue;
                    }
                    shared.put("identity_certificate", NearbyProfile.copy(certificate));
                    ContentValues values = new ContentValues();
                    values.put("shared", shared.toString());
                    // Same version rule as share(): strictly above the stored version and never
                    // below now.
                    values.put("share_version", Math.max(now, cursor.getLong(2) + 1));
                    values.put("share_pending", 1);
                    values.put("retry", 0);
                    db.update("peers", values, "id=?", new String[]{cursor.getString(0)});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rejects a null certificate or one whose serialized form exceeds 6200 characters. It decodes
     * the "payload" field as unwrapped Base64, caps the result at 4096 bytes and parses those
     * bytes as UTF-8 JSON. A missing payload field throws JSONException from getString.
     */
    private static JSONObject certificatePayload(JSONObject certificate)
            throws IOException, JSONException {
        if (certificate == null || certificate.toString().length() > 6200) {
            throw new IOException("certificate");
        }
        byte[] payload = Base64.decode(certificate.getString("payload"), Base64.NO_WRAP);
        if (payload.length > 4096) {
            throw new IOException("certificate payload");
        }
        return new JSONObject(new String(payload, StandardCharsets.UTF_8));
    }

    /**
     * All three fields must match exactly. optString yields "" for a missing field, and the caller
     * has already rejected empty arguments, so a missing field never matches.
     */
    private static boolean certificateBinding(JSONObject payload, String issuer,
            String userId, String fingerprint) {
        return issuer.equals(payload.optString("iss"))
                && userId.equals(payload.optString("user_id"))
                && fingerprint.equals(payload.optString("key_sha256"));
    }

    /**
     * Calls remember first so the update has a row to change. It does not check whether the peer
     * is blocked.
     */
    void contact(String peer, JSONObject display, boolean value) throws IOException, JSONException {
        remember(peer, display);
        ContentValues values = new ContentValues();
        values.put("contact", value ? 1 : 0);
        getWritableDatabase().update("peers", values, "id=?", new String[]{peer});
    }

    /**
     * The preference list changes first. If remember then throws for a bad id or a full peer
     * table, that preference change stays in place while the row is not updated.
     */
    void block(String peer, JSONObject display, boolean value) throws IOException, JSONException {
        NearbySettings.setBlocked(peer, value);
        remember(peer, display);
        ContentValues values = new ContentValues();
        values.put("blocked", value ? 1 : 0);
        getWritableDatabase().update("peers", values, "id=?", new String[]{peer});
    }

    /**
     * Clears unread on every message from the peer that has it set, and clears a manual
     * marked_unread flag. Both updates always run, and the result is true when either changed a
     * row.
     */
    boolean read(String peer) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        boolean changed = getWritableDatabase().update("inbox", values, "peer=? AND unread=1", new String[] {peer}) > 0;
        values.clear();
        values.put("marked_unread", 0);
        return getWritableDatabase().update("chat_state", values, "peer=? AND marked_unread=1", new String[] {peer}) > 0 || changed;
    }

    /**
     * CONFLICT_IGNORE leaves an existing row and its values untouched, so this only supplies a
     * default row for a peer that has none.
     */
    private void ensureChat(String peer) {
        ContentValues values = new ContentValues();
        values.put("peer", peer);
        getWritableDatabase().insertWithOnConflict("chat_state", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Makes the chat visible and marks that it has content. An incoming message also unarchives it
     * unless the peer is muted. activity_at only moves forward: stored 5000 and at 4000 leave
     * 5000.
     */
    private void touchChat(String peer, long at, boolean incoming) {
        ensureChat(peer);
        ContentValues values = new ContentValues();
        values.put("hidden", 0);
        values.put("has_chat", 1);
        if (incoming && !NearbySettings.privateMuted(peer)) {
            values.put("archived", 0);
        }
        getWritableDatabase().update("chat_state", values, "peer=?", new String[] { peer });
        getWritableDatabase().execSQL("UPDATE chat_state SET activity_at=MAX(activity_at,?) WHERE peer=?", new Object[] { at, peer });
    }

    /**
     * Accepts only known peers and seven action names, and applies everything in one transaction.
     * The "read" action works through read() and leaves values empty, so chat_state is not updated
     * again. For "clear" and "delete", a value of "true" also queues deletions for the peer. Any
     * other value wipes only the local copy.
     */
    void chatAction(String peer, String action, String value, long now) throws IOException, JSONException {
        if (!exists(peer)) {
            throw new IOException("unknown peer");
        }
        if (!java.util.Arrays.asList("pin", "archive", "unread", "read", "draft", "clear", "delete").contains(action)) {
            throw new IOException("chat action");
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ensureChat(peer);
            ContentValues values = new ContentValues();
            if (action.equals("pin")) {
                values.put("pinned", Boolean.parseBoolean(value) ? 1 : 0);
            } else if (action.equals("archive")) {
                values.put("archived", Boolean.parseBoolean(value) ? 1 : 0);
            } else if (action.equals("unread")) {
                values.put("marked_unread", 1);
            } else if (action.equals("read")) {
                read(peer);
            } else if (action.equals("draft")) {
                // The draft value is a JSON object. An empty text resets draft_at to 0 and does
                // not unhide the chat, while a non-empty draft brings the chat back into the list.
                JSONObject draft = new JSONObject(value);
                String text = draft.optString("text");
                String reply = draft.optString("reply");
                String quote = draft.optString("quote");
                if (text.getBytes(StandardCharsets.UTF_8).length > 4096
                        || reply.length() > 64 || quote.length() > 160) {
                    throw new IOException("draft");
                }
                values.put("draft", text);
                values.put("draft_reply", reply);
                values.put("draft_quote", quote);
                values.put("draft_at", text.isEmpty() ? 0 : now);
                if (!text.isEmpty()) {
                    values.put("hidden", 0);
                    values.put("has_chat", 1);
                }
            } else {
                // "clear" queues delete_batch actions for the stored ids. "delete" also includes
                // tombstoned ids, and deleteMessages turns it into delete_chat actions so the peer
                // erases messages already gone here.
                if (Boolean.parseBoolean(value)) {
                    ArrayList<String> ids = new ArrayList<>();
                    boolean locallyDeleted = action.equals("delete");
                    // UNION removes duplicate ids that appear both in the inbox and as tombstones.
                    try (Cursor cursor = db.rawQuery(locallyDeleted
                        ? "SELECT id FROM inbox WHERE peer=? UNION SELECT id FROM inbox_tombstones WHERE peer=?"
                        : "SELECT id FROM inbox WHERE peer=?", locallyDeleted
                        ? new String[] { peer, peer } : new String[] { peer })) {
                        while (cursor.moveToNext()) {
                            ids.add(cursor.getString(0));
                        }
                    }
                    // deleteMessages opens its own transaction, which nests inside this one and
                    // commits only when this outer transaction does.
                    deleteMessages(peer, ids, true, now, locallyDeleted);
                }
                // Remaining messages become tombstones before the chat is cleared.
                db.execSQL("INSERT OR REPLACE INTO inbox_tombstones(peer,id,expires) SELECT peer,id,expires FROM inbox WHERE peer=?",
                    new Object[] { peer });
                db.delete("inbox", "peer=?", new String[] { peer });
                // Unsent outgoing delete and delete_batch rows, and every delete_chat row, survive
                // the clear so pending() can still deliver them and repeated chat deletions stay
                // recognised.
                db.delete("actions",
                    "peer=? AND action!='delete_chat' AND NOT (outgoing=1 AND status=0 AND action IN ('delete','delete_batch'))",
                    new String[] { peer });
                db.delete("message_view", "peer=?", new String[] { peer });
                values.put("marked_unread", 0);
                values.put("draft", "");
                values.put("draft_reply", "");
                values.put("draft_quote", "");
                values.put("draft_at", 0);
                // has_chat stays 1 after a clear, so an emptied chat still has its chat_state row
                // marked as having a chat.
                values.put("has_chat", 1);
                // A full delete also hides the chat and drops its pin and archive flags; a clear
                // keeps them.
                if (action.equals("delete")) {
                    values.put("hidden", 1);
                    values.put("pinned", 0);
                    values.put("archived", 0);
                }
            }
            if (values.size() > 0) {
                db.update("chat_state", values, "peer=?", new String[] { peer });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns 0 when no stored message matches peer, id and direction.
     */
    long receiptExpiry(String peer, String id, boolean outgoing) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT expires FROM inbox WHERE peer=? AND id=? AND outgoing=?", new String[] { peer, id, outgoing ? "1" : "0" })) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Same as the full overload with a callback that ignores accepted messages.
     */
    boolean receive(String peer, JSONObject peerDisplay, JSONObject frame, long now, Sender sender) throws Exception {
        return receive(peer, peerDisplay, frame, now, sender, message -> {});
    }

    /**
     * Returns false only for a frame kind it does not handle, and true otherwise. Invalid frames
     * throw IOException. The order matters: a refused dm gets a reject, then any frame from a
     * blocked peer is silently dropped. Acks and rejects only flip statuses without touching the
     * peer row, and only action, dm and contact frames call remember and prune.
     */
    boolean receive(String peer, JSONObject peerDisplay, JSONObject frame, long now, Sender sender,
                    Received receivedMessage) throws Exception {
        String kind = frame.optString("kind");
        if (!java.util.Arrays.asList("dm", "dm_ack", "dm_reject", "dm_action", "dm_action_ack", "contact", "contact_ack").contains(kind)) {
            return false;
        }
        if ("dm".equals(kind) && (!NearbySettings.allowPrivateMessages() || blocked(peer))) {
            // A reject is sent only when the id has the 36-character shape of a UUID string, so
            // malformed ids get no reply.
            if (frame.optString("id").matches("[a-f0-9-]{36}")) {
                sender.send(peer, new JSONObject().put("kind", "dm_reject").put("id", frame.getString("id")));
            }
            return true;
        }
        if (blocked(peer)) {
            return true;
        }
        // Marks one still-pending outgoing message as failed (status 2). readSnapshot reports it
        // as failed, and action("retry") returns it to status 0.
        if ("dm_reject".equals(kind)) {
            ContentValues values = new ContentValues();
            values.put("status", 2);
            getWritableDatabase().update("inbox", values, "peer=? AND id=? AND outgoing=1 AND status=0", new String[]{peer, frame.optString("id")});
            return true;
        }
        // Status 1 removes the action from pending(), whose query only selects status 0.
        if ("dm_action_ack".equals(kind)) {
            ContentValues values = new ContentValues();
            values.put("status", 1);
            getWritableDatabase().update("actions", values, "peer=? AND id=? AND outgoing=1", new String[]{peer, frame.optString("id")});
            return true;
        }
        // Checks the action name and the UUID-shaped target and id. The time must be at most 2
        // minutes ahead of now and at most 7 days (604800000 ms) behind. Expiry must be after both
        // now and at, and no more than 7 days after at. An edit must have mine set, meaning the
        // sender edits its own message. For example, at=now−1000 with expires=at+604800001 is
        // rejected.
        if ("dm_action".equals(kind)) {
            remember(peer, peerDisplay);
            prune(now);
            String action = frame.optString("action");
            String value = frame.optString("value");
            String target = frame.optString("target");
            String id = frame.optString("id");
            long at = frame.optLong("at");
            long expires = frame.optLong("expires");
            if (!java.util.Arrays.asList("edit", "delete", "delete_batch", "pin", "unpin", "reaction", "vote", "todo").contains(action)
                    || !target.matches("[a-f0-9-]{36}") || !id.matches("[a-f0-9-]{36}") || at > now + 120000 || at < now - 604800000L
                    || expires <= now || expires <= at || expires - at > 604800000L || action.equals("edit") && !frame.optBoolean("mine")) {
                throw new IOException("message action");
            }
            if (action.equals("delete") || action.equals("delete_batch")) {
                // A delete carries its single target, while a batch carries a JSON array of up to
                // 64 ids. An empty array is allowed only when it also erases the chat. Every id is
                // checked before anything is erased.
                boolean erasesChat = action.equals("delete_batch") && frame.optBoolean("delete_chat");
                JSONArray ids = action.equals("delete") ? new JSONArray().put(target) : new JSONArray(value);
                if (ids.length() == 0 && !erasesChat || ids.length() > 64) {
                    throw new IOException("delete batch");
                }
                for (int i = 0; i < ids.length(); i++) {
                    if (!ids.getString(i).matches("[a-f0-9-]{36}")) {
                        throw new IOException("delete id");
                    }
                }
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    for (int i = 0; i < ids.length(); i++) {
                        // Tombstones take the frame's expiry, so later copies of these ids count
                        // as duplicates until then.
                        eraseMessage(peer, ids.getString(i), expires);
                    }
                    // The delete_chat row is keyed by the frame id. A repeated frame hits the
                    // existing key, the insert returns −1, and the chat is not hidden a second
                    // time. The chat is hidden only when it has no draft and no messages remain.
                    if (erasesChat) {
                        ContentValues values = new ContentValues();
                        values.put("peer", peer);
                        values.put("id", id);
                        values.put("target", id);
                        values.put("action", "delete_chat");
                        values.put("value", "");
                        values.put("at", at);
                        values.put("expires", expires);
                        values.put("target_outgoing", 0);
                        values.put("outgoing", 0);
                        values.put("status", 1);
                        if (db.insertWithOnConflict("actions", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                            ensureChat(peer);
                            db.execSQL("UPDATE chat_state SET hidden=1,pinned=0,archived=0,marked_unread=0 WHERE peer=? AND draft='' AND NOT EXISTS(SELECT 1 FROM inbox WHERE peer=?)",
                                new Object[] { peer, peer });
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else {
                // Entities on an edit are passed to NearbyRichText.read together with the text
                // before the action is stored. The store refuses new actions once it holds 4000.
                validateAction(action, value);
                JSONArray sourceEntities = null;
                if (action.equals("edit") && frame.has("entities")) {
                    sourceEntities = frame.getJSONArray("entities");
                    NearbyRichText.read(new JSONObject().put("text", value).put("entities", sourceEntities));
                }
                JSONArray receivedEntities = sourceEntities;
                if (count("actions") >= 4000L) {
                    throw new IOException("actions full");
                }
                ContentValues values = new ContentValues();
                values.put("peer", peer);
                values.put("id", id);
                values.put("target", target);
                values.put("action", action);
                values.put("value", value);
                values.put("at", at);
                values.put("expires", expires);
                // The sender's mine flag is flipped into local terms: the sender's own message is
                // incoming here, so target_outgoing becomes 0.
                values.put("target_outgoing", frame.optBoolean("mine") ? 0 : 1);
                values.put("outgoing", 0);
                if (receivedEntities != null) {
                    values.put("entities", receivedEntities.toString());
                }
                // A repeated action id is ignored. The pin state is recomputed only when a pin or
                // unpin row was actually added.
                if (getWritableDatabase().insertWithOnConflict("actions", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1
                        && (action.equals("pin") || action.equals("unpin"))) {
                    refreshPin(peer, target, expires);
                }
            }
            // Acknowledged even when the action was a duplicate, so the sender stops retrying it.
            sender.send(peer, new JSONObject().put("kind", "dm_action_ack").put("id", id));
            return true;
        }
        if ("dm_ack".equals(kind)) {
            ContentValues values = new ContentValues();
            values.put("status", 1);
            getWritableDatabase().update("inbox", values, "peer=? AND id=? AND outgoing=1", new String[]{peer, frame.optString("id")});
            return true;
        }
        // Clears share_pending only when the acknowledged version equals the current
        // share_version. With share_version 2000, an ack for v=1500 leaves the newer share
        // pending.
        if ("contact_ack".equals(kind)) {
            ContentValues values = new ContentValues();
            values.put("share_pending", 0);
            getWritableDatabase().update("peers", values, "id=? AND share_version=?", new String[]{peer, String.valueOf(frame.optLong("v"))});
            return true;
        }
        // Reached only by dm and contact frames. Either one may create the peer row, and can throw
        // when the id is malformed or the peer table is full.
        remember(peer, peerDisplay);
        prune(now);
        if ("dm".equals(kind)) {
            JSONObject content = frame.optJSONObject("content");
            // Attached content gets the same checks as in sendContent.
            if (content != null) {
                MeshContent.validate(content);
                if (!NearbyAttachments.content(content)) {
                    throw new IOException("private content");
                }
            }
            String id = frame.optString("id");
            String text = frame.optString("text");
            long at = frame.optLong("at");
            long messageExpires = frame.optLong("expires");
            // The id must be UUID-shaped and the text non-blank and at most 4096 UTF-8 bytes. The
            // time must be within 2 minutes ahead and the retention window behind. Expiry must be
            // after now and after at, and no more than 7 days after at.
            if (!id.matches("[a-f0-9-]{36}") || text.trim().isEmpty() || text.getBytes(StandardCharsets.UTF_8).length > 4096
                    || at > now + 120000 || at < now - NearbySettings.retention() || messageExpires <= now
                    || messageExpires <= at || messageExpires - at > 604800000L) {
                throw new IOException("private message");
            }
            boolean duplicate;
            // Matches both live and tombstoned ids, so redelivered or already erased messages are
            // acknowledged without being stored again.
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM inbox WHERE peer=? AND id=? UNION ALL SELECT 1 FROM inbox_tombstones WHERE peer=? AND id=? LIMIT 1", new String[] { peer, id, peer, id })) {
                duplicate = cursor.moveToFirst();
            }
            if (!duplicate) {
                // At the inbox cap the message is neither stored nor acknowledged, so the sender's
                // row stays pending and is offered again after its retry time.
                if (count("inbox") >= 2000L) {
                    return true;
                }
                ContentValues values = new ContentValues();
                values.put("peer", peer);
                values.put("id", id);
                values.put("text", text);
                values.put("at", at);
                values.put("expires", messageExpires);
                values.put("outgoing", 0);
                values.put("unread", 1);
                String reply = frame.optString("reply");
                String quote = frame.optString("quote");
                // A reply id over 64 characters is dropped entirely, while a long quote is cut to
                // 160 characters.
                values.put("reply", reply.length() > 64 ? "" : reply);
                values.put("quote", quote.length() > 160 ? quote.substring(0, 160) : quote);
                if (content != null) {
                    values.put("content", content.toString());
                }
                getWritableDatabase().insertOrThrow("inbox", null, values);
                // Mirrors the stored row for the callback, which runs only for newly stored
                // messages.
                Message delivered = new Message(peer, id, text, at, false, false);
                delivered.unread = true;
                delivered.expires = messageExpires;
                delivered.content = content;
                // Activity uses the later of the message time and now, so a message dated 5
                // seconds ago still moves the chat to now.
                touchChat(peer, Math.max(at, now), true);
                receivedMessage.accepted(delivered);
            }
            sender.send(peer, new JSONObject().put("kind", "dm_ack").put("id", id));
            return true;
        }
        // Contact frames need a positive version no more than 2 minutes ahead of now. The profile
        // is stored only when the version beats receive_version, and a null profile clears it. The
        // ack always echoes the frame's version, so even a stale frame lets the sender clear its
        // matching pending share.
        long version = frame.optLong("v");
        if (version <= 0 || version > now + 120000) {
            throw new IOException("profile version");
        }
        long storedVersion;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT receive_version FROM peers WHERE id=?", new String[]{peer})) {
            // The row exists because remember ran above.
            cursor.moveToFirst();
            storedVersion = cursor.getLong(0);
        }
        if (version > storedVersion) {
            JSONObject profile = frame.isNull("profile") ? null : NearbyProfile.clean(frame.getJSONObject("profile"), true);
            ContentValues values = new ContentValues();
            if (profile == null) {
                values.putNull("received");
            } else {
                values.put("received", profile.toString());
            }
            values.put("receive_version", version);
            getWritableDatabase().update("peers", values, "id=?", new String[]{peer});
        }
        sender.send(peer, new JSONObject().put("kind", "contact_ack").put("v", version));
        return true;
    }

    /**
     * Works in three passes. Contact shares come first and stop at 8 deliveries. Unacknowledged
     * actions then fill up to 16 in total, and unacknowledged messages fill what remains of the
     * 16. Every row handed out gets retry=now+15000, so it is not offered again for 15 seconds
     * unless an ack changes it first. Peers missing from allowed are skipped with their retry
     * untouched.
     */
    List pending(Set allowed, long now) throws JSONException {
        prune(now);
        ArrayList<Delivery> deliveries = new ArrayList<>();
        // This pass relies only on the peers.blocked column, while the later passes also consult
        // the preference list through blocked().
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id,shared,share_version FROM peers WHERE share_pending=1 AND blocked=0 AND retry<=? ORDER BY retry LIMIT 512", new String[]{String.valueOf(now)})) {
            while (cursor.moveToNext() && deliveries.size() < 8) {
                String peer = cursor.getString(0);
                if (!allowed.contains(peer)) {
                    continue;
                }
                deliveries.add(new Delivery(peer, new JSONObject().put("kind", "contact").put("v", cursor.getLong(2)).put("profile", cursor.isNull(1) ? JSONObject.NULL : new JSONObject(cursor.getString(1)))));
                ContentValues values = new ContentValues();
                values.put("retry", now + 15000L);
                getWritableDatabase().update("peers", values, "id=?", new String[]{peer});
            }
        }
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT peer,id,target,action,value,at,expires,target_outgoing,entities FROM actions WHERE outgoing=1 AND status=0 AND retry<=? ORDER BY retry,at LIMIT 4000", new String[]{String.valueOf(now)})) {
            while (cursor.moveToNext() && deliveries.size() < 16) {
                String peer = cursor.getString(0);
                if (!allowed.contains(peer) || blocked(peer)) {
                    continue;
                }
                // Locally stored delete_chat rows go out as delete_batch with delete_chat set,
                // which is the form receive() recognises as erasing the chat.
                boolean erasesChat = "delete_chat".equals(cursor.getString(3));
                JSONObject action = new JSONObject().put("kind", "dm_action").put("id", cursor.getString(1))
                    .put("target", cursor.getString(2)).put("action", erasesChat ? "delete_batch" : cursor.getString(3))
                    .put("value", cursor.getString(4)).put("at", cursor.getLong(5))
                    .put("expires", cursor.getLong(6)).put("mine", cursor.getInt(7) != 0);
                if (erasesChat) {
                    action.put("delete_chat", true);
                }
                // Only edits carry rich-text entities.
                if ("edit".equals(cursor.getString(3)) && !cursor.isNull(8)) {
                    action.put("entities", new JSONArray(cursor.getString(8)));
                }
                deliveries.add(new Delivery(peer, action));
                ContentValues values = new ContentValues();
                values.put("retry", now + 15000L);
                getWritableDatabase().update("actions", values, "peer=? AND id=?", new String[]{peer, cursor.getString(1)});
            }
        }
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT peer,id,text,at,expires,reply,quote,content FROM inbox WHERE outgoing=1 AND status=0 AND retry<=? ORDER BY retry,at LIMIT 2000", new String[]{String.valueOf(now)})) {
            while (cursor.moveToNext() && deliveries.size() < 16) {
                String peer = cursor.getString(0);
                if (!allowed.contains(peer) || blocked(peer)) {
                    continue;
                }
                deliveries.add(new Delivery(peer, new JSONObject().put("kind", "dm").put("id", cursor.getString(1))
                        .put("text", cursor.getString(2)).put("at", cursor.getLong(3))
                        .put("expires", cursor.getLong(4)).put("reply", cursor.getString(5))
                        .put("quote", cursor.getString(6))
                        .put("content", cursor.isNull(7) ? JSONObject.NULL : new JSONObject(cursor.getString(7)))));
                ContentValues values = new ContentValues();
                values.put("retry", now + 15000L);
                getWritableDatabase().update("inbox", values, "peer=? AND id=?", new String[]{peer, cursor.getString(1)});
            }
        }
        return deliveries;
    }

    /**
     * Collaborative actions are checked by NearbyAttachments first. An edit needs non-blank text
     * of at most 4096 UTF-8 bytes. A reaction may be empty to clear it, or one of
     * MeshContent.REACTIONS. Otherwise it needs at most 32 characters and must be a valid emoji
     * with or without U+FE0F selectors. Other action names pass unchecked here.
     */
    private void validateAction(String action, String value) throws Exception {
        if (NearbyAttachments.collaborative(action)) {
            NearbyAttachments.validateAction(action, value);
        }
        if (action.equals("edit") && (value.trim().isEmpty() || value.getBytes(StandardCharsets.UTF_8).length > 4096)) {
            throw new IOException("edit");
        }
        if (action.equals("reaction") && !value.isEmpty() && !MeshContent.REACTIONS.contains(value) && (value.length() > 32 || !Emoji.isValidEmoji(value) && !Emoji.isValidEmoji(value.replace("\uFE0F", "")))) {
            throw new IOException("reaction");
        }
    }

    /**
     * Applies a local user's action to a stored message and fails with "message expired" when the
     * message is gone. outgoing chooses between telling the peer and changing only the local view.
     * Only edit, pin and unpin can be local, and they go to message_view with the message's
     * expiry; other local actions throw. Shared actions are queued under the 4000-row cap.
     */
    void action(String peer, String target, String action, String value, boolean outgoing, long now) throws Exception {
        boolean own;
        long targetExpiry;
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT outgoing,expires FROM inbox WHERE peer=? AND id=?", new String[]{peer, target})) {
            if (!cursor.moveToFirst()) {
                throw new IOException("message expired");
            }
            own = cursor.getInt(0) != 0;
            targetExpiry = cursor.getLong(1);
        }
        if (action.equals("edit") && !own) {
            throw new IOException("not author");
        }
        validateAction(action, value);
        if (action.equals("delete")) {
            // The outgoing flag decides whether deleteMessages also queues a delete_batch for the
            // peer.
            deleteMessages(peer, java.util.Collections.singletonList(target), outgoing, now);
        } else if (action.equals("retry")) {
            // Only the user's own messages from peers that are not blocked can be retried. The
            // update affects only rows in the failed status 2, resetting them so pending() sends
            // them on its next call.
            if (!own || blocked(peer)) {
                throw new IOException("retry");
            }
            ContentValues values = new ContentValues();
            values.put("status", 0);
            values.put("retry", 0);
            getWritableDatabase().update("inbox", values, "peer=? AND id=? AND outgoing=1 AND status=2", new String[]{peer, target});
        } else if (outgoing || java.util.Arrays.asList("edit", "pin", "unpin").contains(action)) {
            if (!outgoing) {
                ContentValues view = new ContentValues();
                view.put("peer", peer);
                view.put("target", target);
                view.put("expires", targetExpiry);
                // Creates the override row if missing; an existing row keeps its expiry and other
                // fields.
                getWritableDatabase().insertWithOnConflict("message_view", null, view, SQLiteDatabase.CONFLICT_IGNORE);
                view = new ContentValues();
                if (action.equals("delete")) {
                    view.put("hidden", 1);
                } else if (action.equals("edit")) {
                    view.put("text", value);
                } else if (action.equals("pin")) {
                    view.put("pinned", 1);
                } else if (action.equals("unpin")) {
                    view.put("pinned", 0);
                }
                getWritableDatabase().update("message_view", view, "peer=? AND target=?", new String[]{peer, target});
                return;
            }
            if (!java.util.Arrays.asList("edit", "pin", "unpin", "reaction", "vote", "todo").contains(action)
                    || count("actions") >= 4000L) {
                throw new IOException("action");
            }
            // The queued action takes the target message's expiry, so prune() drops both together.
            queueAction(peer, target, action, value, own, now, targetExpiry);
            if (action.equals("pin") || action.equals("unpin")) {
                refreshPin(peer, target, targetExpiry);
            }
        } else {
            throw new IOException("local action");
        }
    }

    /**
     * The newest pin or unpin for the target, by time and then id, decides the state in
     * message_view. Without any such action the view is left as it is.
     */
    private void refreshPin(String peer, String target, long expires) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT action FROM actions WHERE peer=? AND target=? AND action IN ('pin','unpin') ORDER BY at DESC,id DESC LIMIT 1", new String[]{peer, target})) {
            if (cursor.moveToFirst()) {
                setPin(peer, target, "pin".equals(cursor.getString(0)), expires);
            }
        }
    }

    /**
     * Same insert-then-update pattern as local overrides, so an existing override keeps its text,
     * hidden flag and expiry.
     */
    private void setPin(String peer, String target, boolean pinned, long expires) {
        ContentValues view = new ContentValues();
        view.put("peer", peer);
        view.put("target", target);
        view.put("expires", expires);
        getWritableDatabase().insertWithOnConflict("message_view", null, view, SQLiteDatabase.CONFLICT_IGNORE);
        ContentValues values = new ContentValues();
        values.put("pinned", pinned ? 1 : 0);
        getWritableDatabase().update("message_view", values, "peer=? AND target=?", new String[]{peer, target});
    }

    /**
     * Creates an outgoing row with a fresh id and at=now. status and retry default to 0, so
     * pending() sends it on its next call.
     */
    private void queueAction(String peer, String target, String action, String value, boolean targetOutgoing, long now, long expires) {
        ContentValues values = new ContentValues();
        values.put("peer", peer);
        values.put("id", UUID.randomUUID().toString());
        values.put("target", target);
        values.put("action", action);
        values.put("value", value);
        values.put("at", now);
        values.put("expires", expires);
        values.put("target_outgoing", targetOutgoing ? 1 : 0);
        values.put("outgoing", 1);
        getWritableDatabase().insertOrThrow("actions", null, values);
    }

    /**
     * Creates the tombstone or extends it to the later expiry: stored 5000 and given 3000 stay
     * 5000. It then removes the message, its override and every non-delete action on it. Delete
     * actions are kept so pending deletions are still delivered.
     */
    private void eraseMessage(String peer, String target, long expires) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT OR IGNORE INTO inbox_tombstones(peer,id,expires) VALUES(?,?,?)",
            new Object[] { peer, target, expires });
        db.execSQL("UPDATE inbox_tombstones SET expires=MAX(expires,?) WHERE peer=? AND id=?",
            new Object[] { expires, peer, target });
        db.delete("inbox", "peer=? AND id=?", new String[] { peer, target });
        db.delete("message_view", "peer=? AND target=?", new String[] { peer, target });
        db.delete("actions", "peer=? AND target=? AND action NOT IN ('delete','delete_batch','delete_chat')",
            new String[] { peer, target });
    }

    /**
     * Never erases the whole chat; chatAction reaches the private overload for that.
     */
    void deleteMessages(String peer, List ids, boolean outgoing, long now) throws JSONException {
        deleteMessages(peer, ids, outgoing, now, false);
    }

    /**
     * Removes duplicate ids while keeping their order, and skips ids that are unknown or already
     * expired. In chat mode an id may exist only as a tombstone, and the later of the two expiries
     * is used. With outgoing set, the erased ids are batched 64 per action, named after the first
     * id and expiring at the batch's latest expiry. For example, 130 ids give batches of 64, 64
     * and 2.
     */
    private void deleteMessages(String peer, List ids, boolean outgoing, long now,
                                boolean erasesChat) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String actionType = erasesChat ? "delete_chat" : "delete_batch";
            JSONArray pending = new JSONArray();
            // A chat deletion's batches never expire before 7 days from now, even when every
            // erased message expires sooner.
            long pendingExpires = erasesChat ? now + 604800000L : 0;
            boolean wroteChatAction = false;
            java.util.LinkedHashSet<String> uniqueIds = new java.util.LinkedHashSet<>(ids);
            for (String id : uniqueIds) {
                long expires;
                try (Cursor cursor = db.rawQuery(erasesChat
                        ? "SELECT MAX(expires) FROM (SELECT expires FROM inbox WHERE peer=? AND id=? UNION ALL SELECT expires FROM inbox_tombstones WHERE peer=? AND id=?)"
                        : "SELECT expires FROM inbox WHERE peer=? AND id=?",
                        erasesChat ? new String[] { peer, id, peer, id } : new String[] { peer, id })) {
                    if (!cursor.moveToFirst() || cursor.isNull(0)) {
                        continue;
                    }
                    expires = cursor.getLong(0);
                }
                // Messages already past their expiry are neither erased here nor announced.
                if (expires <= now) {
                    continue;
                }
                eraseMessage(peer, id, expires);
                if (outgoing) {
                    pending.put(id);
                    pendingExpires = Math.max(pendingExpires, expires);
                    if (pending.length() == 64) {
                        queueAction(peer, pending.getString(0), actionType, pending.toString(), true, now, pendingExpires);
                        // Records that a full batch went out, so no extra empty chat deletion is
                        // queued when nothing remains.
                        wroteChatAction = true;
                        pending = new JSONArray();
                        pendingExpires = erasesChat ? now + 604800000L : 0;
                    }
                }
            }
            if (pending.length() > 0) {
                queueAction(peer, pending.getString(0), actionType, pending.toString(), true, now, pendingExpires);
            } else if (erasesChat && !wroteChatAction) {
                // A chat deletion is queued even when no message was erased.
                queueAction(peer, UUID.randomUUID().toString(), actionType, "[]", true, now, pendingExpires);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears all three cache fields together so that no partial match can reuse a stale snapshot.
     */
    private void invalidateSnapshot() {
        cachedSnapshot = null;
        snapshotRevision = -1;
        snapshotBlocked = null;
    }

    /**
     * The trigger-maintained counter for the single row with id 1.
     */
    private long snapshotVersion(SQLiteDatabase db) {
        return android.database.DatabaseUtils.longForQuery(db,
            "SELECT revision FROM snapshot_version WHERE id=1", null);
    }

    /**
     * Inside an open transaction the snapshot is read directly and not cached, because the
     * uncommitted changes it sees might still be rolled back. Otherwise a cached snapshot is
     * returned when both the revision and the blocked token match. On a miss, the revision, the
     * token and the rows are read inside one transaction, so the stored revision describes exactly
     * the rows read.
     */
    Snapshot snapshot() {
        SQLiteDatabase db = getReadableDatabase();
        Set blocked = NearbySettings.blockedPeopleToken(blockedPreferences);
        if (db.inTransaction()) {
            invalidateSnapshot();
            return readSnapshot(db, blocked);
        }
        long revision = snapshotVersion(db);
        // The cache is reused while neither the database revision nor the blocked token changed.
        Snapshot cached = cachedSnapshot;
        if (cached != null && revision == snapshotRevision && blocked == snapshotBlocked) {
            return cached;
        }
        invalidateSnapshot();
        // Holds the revision read and the row reads together, so no other writer can commit
        // between them.
        db.beginTransactionNonExclusive();
        Snapshot snapshot;
        long freshRevision;
        Set freshBlocked;
        try {
            freshRevision = snapshotVersion(db);
            freshBlocked = NearbySettings.blockedPeopleToken(blockedPreferences);
            snapshot = readSnapshot(db, freshBlocked);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The cache is filled only after the transaction ends without an exception.
        snapshotRevision = freshRevision;
        snapshotBlocked = freshBlocked;
        cachedSnapshot = snapshot;
        return snapshot;
    }

    /**
     * Builds a snapshot in several steps. It loads peers newest first, merges chat_state into
     * them, and groups actions and local overrides by "peer:message id". Actions are ordered by
     * time and then id, so later ones win. It then builds up to 2000 messages ordered by time and
     * counts each peer's unread messages from them. The trailing 0 in the peer query is a
     * placeholder unread count that is filled in at the end.
     */
    private Snapshot readSnapshot(SQLiteDatabase db, Set blockedSnapshot) {
        ArrayList<Peer> peerSnapshot = new ArrayList<>();
        ArrayList<Message> messageSnapshot = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT id,display,received,shared,contact,blocked,share_pending,0 FROM peers ORDER BY rowid DESC", null)) {
            while (cursor.moveToNext()) {
                peerSnapshot.add(new Peer(cursor.getString(0), object(cursor.getString(1)), object(cursor.getString(2)), object(cursor.getString(3)), cursor.getInt(4) != 0, cursor.getInt(5) != 0, cursor.getInt(6) != 0, cursor.getInt(7)));
            }
        }
        HashMap<String, Peer> index = new HashMap<>();
        for (Peer peer : peerSnapshot) {
            index.put(peer.id, peer);
        }
        try (Cursor cursor = db.rawQuery("SELECT peer,pinned,archived,marked_unread,hidden,has_chat,activity_at,draft,draft_reply,draft_quote,draft_at FROM chat_state", null)) {
            while (cursor.moveToNext()) {
                Peer peer = index.get(cursor.getString(0));
                if (peer != null) {
                    peer.pinned = cursor.getInt(1) != 0;
                    peer.archived = cursor.getInt(2) != 0;
                    peer.markedUnread = cursor.getInt(3) != 0;
                    peer.hidden = cursor.getInt(4) != 0;
                    peer.hasChat = cursor.getInt(5) != 0;
                    peer.activityAt = cursor.getLong(6);
                    peer.draft = cursor.getString(7);
                    peer.draftReply = cursor.getString(8);
                    peer.draftQuote = cursor.getString(9);
                    peer.draftAt = cursor.getLong(10);
                }
            }
        }
        HashMap<String, java.util.List<JSONObject>> actions = new HashMap<>();
        HashMap<String, MeshTimeline.Local> local = new HashMap<>();
        try (Cursor cursor = db.rawQuery("SELECT peer,target,action,value,target_outgoing,outgoing,at,entities FROM actions ORDER BY at,id", null)) {
            while (cursor.moveToNext()) {
                try {
                    // An action whose stored entities fail to parse is left out of the snapshot
                    // entirely.
                    actions.computeIfAbsent(cursor.getString(0) + ":" + cursor.getString(1), ignored -> new ArrayList<>()).add(new JSONObject().put("action", cursor.getString(2)).put("value", cursor.getString(3)).put("mine", cursor.getInt(4) != 0).put("out", cursor.getInt(5) != 0).put("at", cursor.getLong(6)).put("entities", cursor.isNull(7) ? JSONObject.NULL : new JSONArray(cursor.getString(7))));
                } catch (Exception ignored) {
                }
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT peer,target,hidden,pinned,text FROM message_view", null)) {
            while (cursor.moveToNext()) {
                local.put(cursor.getString(0) + ":" + cursor.getString(1), new MeshTimeline.Local(cursor.getInt(2) != 0, cursor.getInt(3) != 0, cursor.isNull(4) ? null : cursor.getString(4)));
            }
        }
        try (Cursor cursor = db.rawQuery("SELECT peer,id,text,at,outgoing,status,reply,quote,unread,expires,content FROM inbox WHERE expires>0 ORDER BY at,id LIMIT 2000", null)) {
            while (cursor.moveToNext()) {
                // Incoming messages from blocked peers are hidden, while the user's own outgoing
                // messages to them stay visible.
                if (blockedSnapshot.contains(cursor.getString(0)) && cursor.getInt(4) == 0) {
                    continue;
                }
                String conversationKey = cursor.getString(0) + ":" + cursor.getString(1);
                String displayText = cursor.getString(2);
                boolean outgoing = cursor.getInt(4) != 0;
                boolean deleted = false;
                boolean pinned = false;
                String editedText = displayText;
                JSONArray editedEntities = null;
                boolean edited = false;
                HashMap<Boolean, String> reactions = new HashMap<>();
                for (JSONObject action : actions.getOrDefault(conversationKey, java.util.Collections.emptyList())) {
                    // An action's mine flag says whose message it targets. Comparing it with the
                    // row's direction keeps actions on an incoming message from applying to an
                    // outgoing row with the same key, and the reverse.
                    if (action.optBoolean("mine") != outgoing) {
                        continue;
                    }
                    String type = action.optString("action");
                    deleted |= type.equals("delete");
                    // Pin and unpin are applied in time order, so pin at 10 and then unpin at 20
                    // leave the message unpinned.
                    if (type.equals("pin")) {
                        pinned = true;
                    }
                    if (type.equals("unpin")) {
                        pinned = false;
                    }
                    if (type.equals("edit")) {
                        editedText = action.optString("value");
                        editedEntities = action.optJSONArray("entities");
                        edited = true;
                    }
                    if (type.equals("reaction")) {
                        // Reactions are keyed by who sent them, so each side contributes at most
                        // one reaction, its latest.
                        reactions.put(action.optBoolean("out"), action.optString("value"));
                    }
                }
                MeshTimeline.Local override = local.get(conversationKey);
                // A delete action or a hidden local override removes the message from the
                // snapshot.
                if (deleted || override != null && override.hidden) {
                    continue;
                }
                // Local edited text overrides remote edits and drops their entities.
                if (override != null && override.text != null) {
                    editedText = override.text;
                    editedEntities = null;
                    edited = true;
                }
                displayText = editedText;
                // Delivered means the peer acknowledged the message (status 1).
                Message message = new Message(cursor.getString(0), cursor.getString(1), displayText, cursor.getLong(3), outgoing, cursor.getInt(5) == 1);
                // changedAt becomes the newest edit time among matching edits, or stays at the
                // send time when there are none.
                for (JSONObject action : actions.getOrDefault(conversationKey, java.util.Collections.emptyList())) {
                    if (action.optBoolean("mine") == outgoing && action.optString("action").equals("edit")) {
                        message.changedAt = Math.max(message.changedAt, action.optLong("at"));
                    }
                }
                message.failed = cursor.getInt(5) == 2;
                message.unread = cursor.getInt(8) != 0;
                message.expires = cursor.getLong(9);
                message.edited = edited;
                // Whenever a local override row exists, its pinned flag replaces the state derived
                // from actions.
                message.pinned = override == null ? pinned : override.pinned;
                message.reply = cursor.getString(6);
                message.quote = cursor.getString(7);
                message.content = cursor.isNull(10) ? null : object(cursor.getString(10));
                // Edited text replaces the text of the stored content, or of a new text container.
                if (edited) {
                    try {
                        if (message.content == null) {
                            message.content = MeshContent.of("text");
                        }
                        message.content.put("text", displayText);
                        if (editedEntities == null) {
                            message.content.remove("entities");
                        } else {
                            message.content.put("entities", editedEntities);
                        }
                    } catch (Exception ignored) {
                    }
                }
                // The user's own reaction counts once, and the peer's reaction counts once. When
                // both pick the same emoji, that emoji gets a count of 2.
                message.myReaction = reactions.getOrDefault(Boolean.TRUE, "");
                for (String reaction : reactions.values()) {
                    if (!reaction.isEmpty()) {
                        message.reactions.put(reaction, (Integer) message.reactions.getOrDefault(reaction, 0) + 1);
                    }
                }
                if (message.content != null) {
                    // Collaborative state is rebuilt from scratch. Actions by the user are
                    // attributed to "self" and the peer's to the peer id. The flag passed tells
                    // whether the actor also wrote the message. An action that fails to apply is
                    // skipped.
                    NearbyAttachments.stripProjection(message.content);
                    // Replay collaborative actions onto the stripped content.
                    for (JSONObject action : actions.getOrDefault(conversationKey,
                            java.util.Collections.emptyList())) {
                        if (action.optBoolean("mine") != outgoing
                                || !NearbyAttachments.collaborative(action.optString("action"))) {
                            continue;
                        }
                        try {
                            NearbyAttachments.apply(message.content,
                                action.optBoolean("out") ? "self" : message.peer,
                                action.optBoolean("out") == outgoing,
                                action.optString("action"), action.optString("value"),
                                action.optLong("at"));
                        } catch (Exception ignored) {
                        }
                    }
                }
                messageSnapshot.add(message);
            }
        }
        HashMap<String, Peer> peersById = new HashMap<>();
        for (Peer peer : peerSnapshot) {
            peersById.put(peer.id, peer);
        }
        // Only messages that made it into the snapshot count, so hidden, deleted or blocked
        // messages add nothing to a peer's unread total.
        for (Message message : messageSnapshot) {
            if (message.unread && peersById.containsKey(message.peer)) {
                peersById.get(message.peer).unread++;
            }
        }
        return new Snapshot(peerSnapshot, messageSnapshot);
    }

    /**
     * Used by receive() to send dm_ack, dm_reject, dm_action_ack and contact_ack frames back to
     * the peer.
     */
    public interface Sender {
        void send(String peer, JSONObject payload);
    }

    /**
     * Called once for each newly stored incoming message, never for duplicates or refused frames.
     */
    public interface Received {
        void accepted(Message message);
    }

    /**
     * One frame from pending() that the caller should transmit to the named peer.
     */
    public static final class Delivery {
        public final String peer;
        public final JSONObject data;

        Delivery(String peer, JSONObject data) {
            this.peer = peer;
            this.data = data;
        }
    }

    /**
     * The final fields come from the peers row. The mutable ones are filled from chat_state and
     * the unread count while a snapshot is built, so a peer with no chat_state row keeps the
     * defaults.
     */
    public static final class Peer {
        public final String id;
        public final JSONObject display;
        public final JSONObject received;
        public final JSONObject shared;
        public final boolean contact;
        public final boolean blocked;
        public final boolean sharingPending;
        public int unread;
        public boolean pinned;
        public boolean archived;
        public boolean markedUnread;
        public boolean hidden;
        public boolean hasChat;
        public long activityAt;
        public String draft = "";
        public String draftReply = "";
        public String draftQuote = "";
        public long draftAt;

        Peer(String id, JSONObject display, JSONObject received, JSONObject shared, boolean contact, boolean blocked, boolean pending, int unread) {
            this.id = id;
            this.display = display;
            this.received = received;
            this.shared = shared;
            this.contact = contact;
            this.blocked = blocked;
            sharingPending = pending;
            this.unread = unread;
        }

        /**
         * Prefers the profile the peer sent over the display profile, and falls back to the peer
         * id when the chosen profile has no name.
         */
        public String name() {
            JSONObject profile = received == null ? display : received;
            return profile.optString("name", id);
        }

        /**
         * Falls back to "seed:" followed by the peer id when the chosen profile has no avatar.
         */
        public String avatar() {
            JSONObject profile = received == null ? display : received;
            return profile.optString("avatar", "seed:" + id);
        }
    }

    /**
     * In snapshots, text already holds the edited text when the message was edited. changedAt
     * starts at the send time and moves to the newest edit time.
     */
    public static final class Message {
        public final String peer;
        public final String id;
        public final String text;
        public final long at;
        public final boolean outgoing;
        public final boolean delivered;
        public boolean failed;
        public boolean unread;
        public long expires;
        public long changedAt;
        public boolean edited;
        public boolean pinned;
        public String reply = "";
        public String quote = "";
        public String myReaction = "";
        /**
         * A TreeMap keeps reaction keys in sorted order for display.
         */
        public final java.util.Map reactions = new java.util.TreeMap<>();
        public JSONObject content;

        Message(String peer, String id, String text, long at, boolean outgoing, boolean delivered) {
            this.peer = peer;
            this.id = id;
            this.text = text;
            this.at = at;
            this.outgoing = outgoing;
            this.delivered = delivered;
            changedAt = at;
        }
    }

    /**
     * Wraps the lists in unmodifiable views and precomputes, for each peer, the latest message
     * change and the latest send time.
     */
    public static final class Snapshot {
        public final List<Peer> peers;
        public final List<Message> messages;
        /** The merge that NearbyPeerActivity.mergeChats last prepared for the conversation screen. */
        public JSONObject preparedMerge;
        private final Map changes = new HashMap<>();
        private final Map sentAt = new HashMap<>();

        Snapshot(List peers, List messages) {
            this.peers = Collections.unmodifiableList(peers);
            this.messages = Collections.unmodifiableList(messages);
            for (Message message : this.messages) {
                // A peer with messages at 100 (edited at 150) and at 120 gets a latest change of
                // 150 and a latest send time of 120.
                changes.put(message.peer, Math.max((Long) changes.getOrDefault(message.peer, 0L), message.changedAt));
                sentAt.put(message.peer, Math.max((Long) sentAt.getOrDefault(message.peer, 0L), message.at));
            }
        }

        /**
         * 0 for a peer with no messages in the snapshot.
         */
        public long latestMessageChange(String peerId) {
            return (Long) changes.getOrDefault(peerId, 0L);
        }

        public long latestMessageAt(String peerId) {
            return (Long) sentAt.getOrDefault(peerId, 0L);
        }

        /**
         * Linear search over the peers; returns null when no peer has the id.
         */
        public Peer peer(String id) {
            for (Peer peer : peers) {
                if (peer.id.equals(id)) {
                    return peer;
                }
            }
            return null;
        }

        /**
         * A snapshot with no peers or messages, whose lookups return 0 or null.
         */
        public static Snapshot empty() {
            return new Snapshot(new ArrayList<>(), new ArrayList<>());
        }
    }
}
