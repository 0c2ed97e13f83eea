/*
 * Keeps the nearby mesh data in a SQLite database: the public message history, per-message local
 * overrides, posting-quota records, room join/leave events, private messages, and the device
 * signing key pair. Triggers on the messages table keep history_log and the history_version
 * revision in step with every insert, delete or update. In-memory caches (parsed messages,
 * deletion flags, the last history page) stay valid only while that revision is unchanged, so each
 * history read first calls syncHistoryCaches. savePublic runs save and posted in one transaction
 * and tracks whether it opened that transaction, so a rollback also drops the caches.
 */
package org.telegram.messenger.nearby;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.telegram.messenger.ApplicationLoader;

final class MeshStorage extends SQLiteOpenHelper {
	// Bounded LRU of parsed messages keyed by ID.
	private final Map<String, MeshMessage> verified = new LinkedHashMap<String, MeshMessage>(256, .75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			// Runs after each put. Because the map is access-ordered (third constructor argument
			// true), the entry dropped when size reaches 4097 is the least recently read or
			// written one.
			return size() > 4096;
		}
	};
	/**
	 * Memo of publiclyDeleted results per message ID, access-ordered and bounded at 4096 like
	 * verified; it is cleared whenever the revision changes or prune deletes rows.
	 */
	private final Map<String, Boolean> deletionCache = new LinkedHashMap<String, Boolean>(256, .75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > 4096;
		}
	};
	/**
	 * Both hold -1 when unknown. history_version.revision starts at 0 and only increments, so -1
	 * never matches a real revision and forces the next sync or page to rebuild.
	 */
	private long knownHistoryRevision = -1, cachedRevision = -1;
	/**
	 * Last result of page(); reused only while cachedRevision and cachedLimit both match the
	 * current call.
	 */
	private List cachedPage;
	private int cachedLimit;
	/**
	 * ownedHistoryTransaction is set while savePublic holds the outermost transaction it opened.
	 * historyTransactionPending marks that the caches were touched while a transaction was open,
	 * so they must be dropped once it ends, in case it rolled back.
	 */
	private boolean ownedHistoryTransaction, historyTransactionPending;

	MeshStorage(Context c) {
		// Stored in the no-backup files directory; schema version 9 is what onUpgrade migrates
		// toward.
		super(c, new File(c.getNoBackupFilesDir(), "tg_nearby.db").getAbsolutePath(), null, 9);
	}

	private void invalidateHistoryCaches() {
		verified.clear();
		deletionCache.clear();
		cachedPage = null;
		knownHistoryRevision = cachedRevision = -1;
	}

	// Database mutations made outside of this object or receiving rollback must
	// not leave stale entries in the RAM cache.
	private long syncHistoryCaches(SQLiteDatabase db) {
		boolean transaction = db.inTransaction();
		// A transaction this object did not open may still roll back rows the caches would
		// reflect. Caches are dropped now and flagged to be dropped again when it closes.
		if (transaction && !ownedHistoryTransaction) {
			invalidateHistoryCaches();
			historyTransactionPending = true;
		} else if (historyTransactionPending && !transaction) {
			invalidateHistoryCaches();
			historyTransactionPending = false;
		}
		// Read inside any open transaction, so the transaction's own uncommitted trigger bumps are
		// seen.
		long revision = DatabaseUtils.longForQuery(db, "SELECT revision FROM history_version WHERE id=1", null);
		// Unlike invalidateHistoryCaches, this records the new revision, so page() can cache a
		// fresh result for it.
		if (knownHistoryRevision != revision) {
			verified.clear();
			deletionCache.clear();
			cachedPage = null;
			knownHistoryRevision = revision;
		}
		return revision;
	}

	/**
	 * Queries the table directly, without syncing or using the caches.
	 */
	boolean contains(String id) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT 1 FROM messages WHERE id=?", new String[] {id})) {
			return c.moveToFirst();
		}
	}

	MeshMessage get(String id) {
		SQLiteDatabase db = getReadableDatabase();
		syncHistoryCaches(db);
		return getCurrent(db, id);
	}

	/**
	 * The caller must already have synced. A cached message counts only while it is live at the
	 * current time; otherwise the frame is parsed again, and a row that fails to parse reads as
	 * absent (null).
	 */
	private MeshMessage getCurrent(SQLiteDatabase db, String id) {
		MeshMessage cached = verified.get(id);
		if (cached != null && cached.live(System.currentTimeMillis()))
			return cached;
		try (Cursor c = db.rawQuery("SELECT frame FROM messages WHERE id=?", new String[] {id})) {
			return c.moveToFirst() ? decode(c.getBlob(0)) : null;
		}
	}

	/**
	 * Every successful parse is stored in verified, which lets later lookups skip parsing. Any
	 * exception from parse turns into null.
	 */
	private MeshMessage decode(byte[] frame) {
		try {
			MeshMessage message = MeshMessage.parse(frame, System.currentTimeMillis());
			verified.put(message.id, message);
			return message;
		} catch (Exception ignore) {
			return null;
		}
	}

	// Select the newest root messages up to the limit, plus every direct reply
	// to them, ordered by creation time.
	List page(int limit) {
		SQLiteDatabase db = getReadableDatabase();
		long revision = syncHistoryCaches(db);
		// For example, page(50) followed by page(100) at the same revision rebuilds, because the
		// limit differs.
		if (cachedPage != null && cachedRevision == revision && cachedLimit == limit)
			return cachedPage;
		List result = new ArrayList();
		// Roots are rows with an empty target, so replies are never roots. The limit is an int
		// concatenated into the SQL.
		String roots = "SELECT id FROM messages WHERE target='' ORDER BY created DESC,id DESC LIMIT " + limit;
		// Takes the chosen roots plus the rows whose target is one of them, oldest first. A reply
		// to a reply is not included, and rows that fail to decode are skipped.
		try (Cursor c = db.rawQuery("SELECT id,frame FROM messages WHERE id IN (" + roots +
				") OR target IN (" + roots + ") ORDER BY created,id", null)) {
			while (c.moveToNext()) {
				MeshMessage message = verified.get(c.getString(0));
				if (message == null)
					message = decode(c.getBlob(1));
				if (message != null)
					result.add(message);
			}
		}
		cachedRevision = revision;
		cachedLimit = limit;
		// Wrapped as unmodifiable because the same list object is returned to every caller until
		// the revision or limit changes.
		return cachedPage = Collections.unmodifiableList(result);
	}

	/**
	 * A message counts as publicly deleted when some row targeting it decodes, has the same
	 * sender, expires no earlier, and carries a content action of "delete". An original that is
	 * absent or fails to decode returns false without being memoized.
	 */
	boolean publiclyDeleted(String id) {
		SQLiteDatabase db = getReadableDatabase();
		syncHistoryCaches(db);
		Boolean hidden = deletionCache.get(id);
		if (hidden != null)
			return hidden;
		MeshMessage original = getCurrent(db, id);
		if (original == null)
			return false;
		try (Cursor c = db.rawQuery("SELECT id,frame FROM messages WHERE target=?", new String[] {id})) {
			while (c.moveToNext())
				try {
					MeshMessage reply = verified.get(c.getString(0));
					if (reply == null)
						reply = decode(c.getBlob(1));
					// Only the original author can retract the entire post.
					if (reply != null && reply.sender.equals(original.sender) && reply.expires >= original.expires &&
							"delete".equals(MeshContent.read(reply.text).optString("action"))) {
						deletionCache.put(id, true);
						return true;
					}
				} catch (Exception ignore) {
				}
		}
		deletionCache.put(id, false);
		return false;
	}

	/**
	 * Quota rows are keyed by message ID, or by "album:" plus the album key for albums. The two
	 * indexes serve postingWait's per-sender time window and duplicate-digest lookups. Plain
	 * CREATE is used, so this runs only on creation or on an upgrade from below version 5.
	 */
	private void createQuota(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE nearby_quota(id TEXT PRIMARY KEY,sender TEXT NOT NULL,at INTEGER NOT NULL,digest TEXT NOT NULL)");
		db.execSQL("CREATE INDEX nearby_quota_sender_at ON nearby_quota(sender,at)");
		db.execSQL("CREATE INDEX nearby_quota_duplicate ON nearby_quota(sender,digest,at)");
	}

	private void createAlbumMembers(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS nearby_album_members(id TEXT PRIMARY KEY," +
				"album TEXT NOT NULL,total INTEGER NOT NULL,at INTEGER NOT NULL)");
		db.execSQL("CREATE INDEX IF NOT EXISTS nearby_album_members_album ON nearby_album_members(album)");
		db.execSQL("CREATE INDEX IF NOT EXISTS nearby_album_members_at ON nearby_album_members(at)");
	}

	private void createLocal(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS message_local(id TEXT PRIMARY KEY, hidden INTEGER NOT NULL DEFAULT 0," +
				"pinned INTEGER NOT NULL DEFAULT 0,text TEXT,expires INTEGER NOT NULL)");
	}

	/**
	 * Builds the version-9 schema directly. createHistory must run after messages exists, because
	 * it copies existing message IDs and attaches triggers to that table.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createLocal(db);
		createQuota(db);
		createAlbumMembers(db);
		db.execSQL("CREATE TABLE messages(id TEXT PRIMARY KEY, created INTEGER NOT NULL, expires INTEGER NOT NULL, frame BLOB NOT NULL," +
				"target TEXT NOT NULL DEFAULT '')");
		db.execSQL("CREATE INDEX messages_created ON messages(created,id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS messages_target ON messages(target)");
		db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY, at INTEGER, login TEXT, joined INTEGER, identity TEXT NOT NULL)");
		db.execSQL("CREATE TABLE private_messages(id TEXT PRIMARY KEY, created INTEGER, frame BLOB)");
		createHistory(db);
		createHistoryUpdate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps are cumulative: a database at version 1 runs every block in turn.
		if (oldVersion < 2) {
			db.execSQL("ALTER TABLE messages ADD COLUMN expires INTEGER NOT NULL DEFAULT 0");
			// Existing rows get an expiry 86,400,000 ms (24 hours) after creation.
			db.execSQL("UPDATE messages SET expires=created+86400000");
			// Created without the identity column; the version-4 step below adds it.
			db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY, at INTEGER, login TEXT, joined INTEGER)");
			db.execSQL("CREATE TABLE private_messages(id TEXT PRIMARY KEY, created INTEGER, frame BLOB)");
		}
		if (oldVersion < 3)
			createLocal(db);
		if (oldVersion < 5)
			createQuota(db);
		if (oldVersion < 4) {
			// Old events are discarded rather than kept under the empty default identity.
			db.execSQL("DELETE FROM events");
			db.execSQL("ALTER TABLE events ADD COLUMN identity TEXT NOT NULL DEFAULT ''");
		}
		if (oldVersion < 6) {
			db.execSQL("ALTER TABLE messages ADD COLUMN target TEXT NOT NULL DEFAULT ''");
			db.execSQL("CREATE INDEX messages_target ON messages(target)");
			// Fills in target from each stored frame's content, falling back to the "poll" key.
			// Frames that fail to parse keep the empty default.
			try (Cursor c = db.rawQuery("SELECT id,frame FROM messages", null)) {
				while (c.moveToNext())
					try {
						MeshMessage message = MeshMessage.parse(c.getBlob(1), System.currentTimeMillis());
						JSONObject json = MeshContent.read(message.text);
						String target = json.optString("target", json.optString("poll"));
						if (!target.isEmpty()) {
							ContentValues value = new ContentValues();
							value.put("target", target);
							db.update("messages", value, "id=?", new String[] {c.getString(0)});
						}
					} catch (Exception ignore) {
					}
			}
		}
		if (oldVersion < 7)
			createHistory(db);
		if (oldVersion < 8)
			createAlbumMembers(db);
		if (oldVersion < 9)
			createHistoryUpdate(db);
	}

	// Durable append/prune log of message IDs; history pages are always
	// intersected with the live retained rows.
	private void createHistory(SQLiteDatabase db) {
		// AUTOINCREMENT means seq values are never reused and sqlite_sequence keeps the highest
		// one issued, which historyWatermark reads.
		db.execSQL("CREATE TABLE history_log(seq INTEGER PRIMARY KEY AUTOINCREMENT,id TEXT UNIQUE NOT NULL)");
		db.execSQL("INSERT INTO history_log(id) SELECT id FROM messages ORDER BY created,id");
		db.execSQL("CREATE TABLE history_version(id INTEGER PRIMARY KEY,epoch TEXT NOT NULL,revision INTEGER NOT NULL)");
		// The epoch is a random UUID made when the table is created. A recreated database
		// therefore gives a different historyVersion string even at the same revision.
		db.execSQL("INSERT INTO history_version VALUES(1,?,0)", new Object[] {UUID.randomUUID().toString()});
		// Because these are triggers, changes to messages made by any code, not just this class,
		// bump the revision that syncHistoryCaches watches.
		db.execSQL("CREATE TRIGGER history_insert AFTER INSERT ON messages BEGIN INSERT INTO history_log(id) " +
				"VALUES(new.id); UPDATE history_version SET revision=revision+1 WHERE id=1; END");
		db.execSQL("CREATE TRIGGER history_delete AFTER DELETE ON messages BEGIN DELETE FROM history_log " +
				"WHERE id=old.id; UPDATE history_version SET revision=revision+1 WHERE id=1; END");
	}

	// Any update of a message bumps the history revision; changing a message ID
	// is rejected.
	private void createHistoryUpdate(SQLiteDatabase db) {
		db.execSQL("CREATE TRIGGER history_update AFTER UPDATE ON messages BEGIN UPDATE history_version " +
				"SET revision=revision+1 WHERE id=1; END");
		// history_log is keyed by message ID, so an ID change would leave its log entry pointing
		// at a missing row. The BEFORE trigger aborts the whole statement instead.
		db.execSQL("CREATE TRIGGER history_immutable_id BEFORE UPDATE OF id ON messages WHEN new.id IS NOT old.id " +
				"BEGIN SELECT RAISE(ABORT,'Immutable message ID'); END");
	}

	/**
	 * Returns "epoch:revision", for example a UUID followed by ":42". It relies on row 1, which is
	 * inserted when the table is created.
	 */
	String historyVersion() {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT epoch,revision FROM history_version WHERE id=1", null)) {
			c.moveToFirst();
			return c.getString(0) + ":" + c.getLong(1);
		}
	}

	/**
	 * The highest seq ever issued, or 0 before any insert. Removing log rows does not lower it.
	 */
	long historyWatermark() {
		return DatabaseUtils.longForQuery(getReadableDatabase(),
				"SELECT COALESCE((SELECT seq FROM sqlite_sequence WHERE name='history_log'),0)", null);
	}

	/**
	 * Maps message ID to seq for log entries in (afterSeq, atSeq], ascending, capped at limit, and
	 * kept only where the message is unexpired and created within the retention window. For
	 * example, afterSeq 10, atSeq 20 and limit 5 give at most five entries with seq 11 to 20.
	 * Caches are not used.
	 */
	LinkedHashMap historyPage(long afterSeq, long atSeq, int limit, long now) {
		LinkedHashMap result = new LinkedHashMap();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT h.id,h.seq FROM history_log h JOIN messages m ON " +
				"m.id=h.id WHERE h.seq>? AND h.seq<=? AND m.expires>? AND m.created>=? ORDER BY h.seq LIMIT ?",
				new String[] {afterSeq + "", atSeq + "", now + "", (now - NearbySettings.retention()) + "",
						limit + ""})) {
			while (c.moveToNext())
				result.put(c.getString(0), c.getLong(1));
		}
		return result;
	}

	void load(MeshLedger ledger, long now) {
		// Prunes first so expired or out-of-window rows never reach the ledger.
		prune(now);
		// The inner query picks the 1000 newest rows; the outer query hands them over oldest
		// first. Frames that fail to parse are skipped.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT frame FROM (SELECT frame,created,id FROM messages " +
				"ORDER BY created DESC,id DESC LIMIT 1000) ORDER BY created,id", null)) {
			while (c.moveToNext())
				try {
					ledger.add(MeshMessage.parse(c.getBlob(0), now), now);
				} catch (Exception ignore) {
				}
		}
	}

	/**
	 * Maps message ID to its override flags and text; text is null when no edited text is stored.
	 */
	Map local() {
		Map result = new HashMap();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT id,hidden,pinned,text FROM message_local", null)) {
			while (c.moveToNext())
				result.put(c.getString(0), new MeshTimeline.Local(c.getInt(1) != 0, c.getInt(2) != 0,
						c.isNull(3) ? null : c.getString(3)));
		}
		return result;
	}

	void local(MeshMessage message, String action, String text) {
		ContentValues values = new ContentValues();
		values.put("id", message.id);
		values.put("expires", message.expires);
		// CONFLICT_IGNORE creates a default row only when none exists, so the update below always
		// has a row to change. expires is copied so prune removes the override together with the
		// message.
		getWritableDatabase().insertWithOnConflict("message_local", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		values = new ContentValues();
		if (action.equals("hide"))
			values.put("hidden", 1);
		else if (action.equals("edit"))
			values.put("text", text);
		else if (action.equals("pin"))
			values.put("pinned", 1);
		else if (action.equals("unpin"))
			values.put("pinned", 0);
		else if (action.equals("restore")) {
			values.putNull("text");
			values.put("hidden", 0);
		}
		getWritableDatabase().update("message_local", values, "id=?", new String[] {message.id});
	}

	boolean prune(long now) {
		// Cached messages are dropped here directly. The row deletes below also fire triggers,
		// which bump the revision and empty the other caches on the next sync.
		verified.values().removeIf(it -> !it.live(now) || it.created < now - NearbySettings.retention());
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		int count;
		try {
			// One transaction. Messages are removed when expired, older than retention, or created
			// more than 120,000 ms in the future; for example, with now = 1,000,000, anything
			// created after 1,120,000 goes. Events are trimmed by age, or all of them go when room
			// events are off.
			count = db.delete("message_local", "expires<=?", new String[] {now + ""}) +
					db.delete("messages", "expires <= ? OR created < ? OR created > ?", new String[] {now + "",
							(now - NearbySettings.retention()) + "", (now + 120_000) + ""}) +
					(NearbySettings.roomEvents() ? db.delete("events", "at < ?",
							new String[] {(now - NearbySettings.retention()) + ""}) :
							db.delete("events", null, null)) +
					db.delete("private_messages", "created < ?", new String[] {(now - NearbySettings.retention()) + ""});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Deleting local overrides, events or private messages bumps no revision, so the deletion
		// memo is cleared explicitly here.
		if (count != 0)
			deletionCache.clear();
		return count != 0;
	}

	// True if the sender already has a quota entry for this album.
	boolean continuingAlbum(String owner, JSONObject json) {
		if (!NearbyMediaAlbum.valid(json))
			return false;
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM nearby_quota WHERE sender=? AND id=? LIMIT 1",
				new String[] {owner, "album:" + NearbyMediaAlbum.key(owner, json)})) {
			return cursor.moveToFirst();
		}
	}

	/**
	 * Returns the milliseconds owner must wait before posting this content, or 0. It checks in
	 * order: content that is not counted, a repeated album part, an album size conflict, the
	 * per-minute rate, and duplicate content.
	 */
	long postingWait(String owner, JSONObject json, long now, NearbyBusiness.Limits limits) {
		if (!NearbyPostingPolicy.counted(json))
			return 0;
		String album = NearbyMediaAlbum.valid(json) ? "album:" + NearbyMediaAlbum.key(owner, json) : "";
		if (!album.isEmpty()) {
			try (Cursor member = getReadableDatabase().rawQuery("SELECT at FROM nearby_album_members WHERE id=?",
					new String[] {NearbyMediaAlbum.partKey(owner, json)})) {
				if (member.moveToFirst())
					return Math.max(1, member.getLong(0) + 7 * 86_400_000L - now);
			}
		}
		if (!album.isEmpty()) {
			try (Cursor cursor = getReadableDatabase().rawQuery("SELECT total FROM nearby_album_members WHERE album=? LIMIT 1",
					new String[] {album})) {
				// Any recorded part of this album carries the total it announced; a different
				// album_count blocks posting for the full 7 days.
				if (cursor.moveToFirst() && cursor.getInt(0) != json.optInt("album_count"))
					return 7 * 86_400_000L;
			}
		}
		long wait = 0;
		// Parts of an album already in the quota are not counted against the rate again.
		if (!continuingAlbum(owner, json)) {
			ArrayList<Long> counted = new ArrayList<>();
			counted.add(now);
			try (Cursor cursor = getReadableDatabase().rawQuery("SELECT at FROM nearby_quota " +
					"WHERE sender=? AND at>? AND at<? AND id<>? ORDER BY at", new String[] {owner,
							now - 60_000 + "", now + 60_000 + "", album})) {
				while (cursor.moveToNext())
					counted.add(cursor.getLong(0));
			}
			Collections.sort(counted);
			// A window of limits.messages+1 posts spanning under 60 s exceeds the rate. For
			// example, with messages=3 and times now-50s, now-40s, now-10s and now, at i=0 the
			// span is 50 s, so the wait is 10 s.
			for (int i = 0; i + limits.messages < counted.size(); i++)
				if (counted.get(i + limits.messages) - counted.get(i) < 60_000)
					wait = Math.max(wait, counted.get(i) + 60_000 - now);
		}
		String digest = NearbyPostingPolicy.duplicate(json);
		// An empty digest means this content is not checked for duplicates.
		if (!digest.isEmpty()) {
			try (Cursor cursor = getReadableDatabase().rawQuery("SELECT at FROM nearby_quota WHERE sender=? AND digest=? " +
					"AND at>? AND at<? AND id<>? ORDER BY at", new String[] {owner, digest, now -
							limits.repeatSeconds * 1_000L + "", now + limits.repeatSeconds * 1_000L + "", album})) {
				while (cursor.moveToNext())
					wait = Math.max(wait, cursor.getLong(0) + limits.repeatSeconds * 1_000L - now);
			}
		}
		return Math.max(0, wait);
	}

	/**
	 * Records a counted post. A whole album shares one quota row, and CONFLICT_IGNORE keeps the
	 * first row for each key, so later parts do not add rate entries.
	 */
	void posted(MeshMessage message, JSONObject json) {
		if (!NearbyPostingPolicy.counted(json))
			return;
		SQLiteDatabase db = getWritableDatabase();
		boolean album = NearbyMediaAlbum.valid(json);
		String key = album ? "album:" + NearbyMediaAlbum.key(message.sender, json) : "";
		ContentValues values = new ContentValues();
		values.put("id", album ? key : message.id);
		values.put("sender", message.sender);
		long anchor = message.created;
		values.put("at", album ? NearbyMediaAlbum.at(json, anchor) : anchor);
		values.put("digest", NearbyPostingPolicy.duplicate(json));
		db.insertWithOnConflict("nearby_quota", null, values, SQLiteDatabase.CONFLICT_IGNORE);
		if (album) {
			values = new ContentValues();
			values.put("id", NearbyMediaAlbum.partKey(message.sender, json));
			values.put("album", key);
			values.put("total", json.optInt("album_count"));
			values.put("at", message.created);
			db.insertWithOnConflict("nearby_album_members", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			// The part with index 0 sets the album's digest whatever order the parts arrived in.
			if (json.optInt("album_index") == 0) {
				values = new ContentValues();
				values.put("digest", NearbyPostingPolicy.duplicate(json));
				db.update("nearby_quota", values, "id=?", new String[] {key});
			}
		}
		// The cutoff uses wall-clock time, not message time, and keeps 7 days of quota and
		// album-part rows.
		long cutoff = System.currentTimeMillis() - 7 * 86_400_000L;
		db.delete("nearby_quota", "at<?", new String[] {cutoff + ""});
		db.delete("nearby_album_members", "at<?", new String[] {cutoff + ""});
	}

	void event(String identity, String login, boolean joined, long at) {
		// Nothing is stored when room events are off or the identity is blocked.
		if (!NearbySettings.roomEvents() || NearbySettings.blocked(identity))
			return;
		ContentValues v = new ContentValues();
		v.put("identity", identity);
		v.put("at", at);
		v.put("login", login);
		v.put("joined", joined? 1 : 0);
		getWritableDatabase().insert("events", null, v);
		// Keeps only the 500 newest events by id.
		getWritableDatabase().execSQL("DELETE FROM events WHERE id NOT IN " +
				"(SELECT id FROM events ORDER BY id DESC LIMIT 500)");
	}

	List events() {
		List result = new ArrayList();
		if (!NearbySettings.roomEvents())
			return result;
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT at,identity,login,joined FROM events ORDER BY id", null)) {
			// Blocked identities are also filtered on read, so events recorded before a block are
			// hidden too.
			while (cursor.moveToNext())
				if (!NearbySettings.blocked(cursor.getString(1)))
					result.add(new MeshEvent(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
						cursor.getInt(3) != 0));
		}
		return result;
	}

	void savePrivate(MeshMessage message) {
		ContentValues v = new ContentValues();
		v.put("id", message.id);
		v.put("created", message.created);
		v.put("frame", message.wire());
		// A duplicate ID is ignored; afterwards only the 100 newest rows by created are kept. This
		// table has no history triggers.
		getWritableDatabase().insertWithOnConflict("private_messages", null, v, SQLiteDatabase.CONFLICT_IGNORE);
		getWritableDatabase().execSQL("DELETE FROM private_messages WHERE id NOT IN " +
				"(SELECT id FROM private_messages ORDER BY created DESC LIMIT 100)");
	}

	/**
	 * Uses the same parsed-message cache as the public history. Non-live rows are skipped here but
	 * left in the table.
	 */
	List privateMessages(long now) {
		List result = new ArrayList();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT id,frame FROM private_messages ORDER BY created", null))
		{
			while (c.moveToNext())
				try {
					MeshMessage message = verified.get(c.getString(0));
					if (message == null)
						message = decode(c.getBlob(1));
					if (message != null && message.live(now))
						result.add(message);
				} catch (Exception ignore) {
				}
		}
		return result;
	}

	void savePublic(MeshMessage message, JSONObject json, long now) {
		SQLiteDatabase db = getWritableDatabase();
		boolean wasTransaction = db.inTransaction(), wasOwned = ownedHistoryTransaction;
		// Caches left over from an earlier foreign transaction are dropped before this one begins.
		if (!wasTransaction && historyTransactionPending) {
			invalidateHistoryCaches();
			historyTransactionPending = false;
		}
		db.beginTransaction();
		// Only the outermost transaction marks ownership; when nested inside a caller's
		// transaction, the previous flag stays and is restored afterwards.
		if (!wasTransaction)
			ownedHistoryTransaction = true;
		try {
			save(message, now);
			posted(message, json);
			db.setTransactionSuccessful();
		} catch (Throwable error) {
			try {
				db.endTransaction();
			} finally {
				invalidateHistoryCaches();
				ownedHistoryTransaction = wasOwned;
				historyTransactionPending = db.inTransaction();
			}
			throw error;
		}
		// endTransaction can itself throw, for example when the commit fails, and gets the same
		// cleanup.
		try {
			db.endTransaction();
		} catch (Throwable error) {
			invalidateHistoryCaches();
			ownedHistoryTransaction = wasOwned;
			historyTransactionPending = db.inTransaction();
			throw error;
		}
		ownedHistoryTransaction = wasOwned;
		historyTransactionPending = db.inTransaction();
	}

	void save(MeshMessage message, long now) {
		SQLiteDatabase db = getWritableDatabase();
		// Inside savePublic's own transaction this sync does not invalidate; inside a foreign one
		// it does.
		long before = syncHistoryCaches(db);
		ContentValues value = new ContentValues();
		value.put("id", message.id);
		value.put("created", message.created);
		value.put("expires", message.expires);
		value.put("frame", message.wire());
		JSONObject json = MeshContent.read(message.text);
		// Stores the reply or poll target that page and publiclyDeleted query by.
		value.put("target", json.optString("target", json.optString("poll")));
		// A new row can change publiclyDeleted for itself and for its target, so both memo entries
		// go before the insert.
		deletionCache.remove(message.id);
		deletionCache.remove(json.optString("target"));
		// Throws on a duplicate ID, leaving the caches as they were.
		db.insertOrThrow("messages", null, value);
		long after = DatabaseUtils.longForQuery(db, "SELECT revision FROM history_version WHERE id=1", null);
		// The insert trigger adds exactly 1. Any other difference means something else changed
		// history, so the caches cannot be trusted.
		if (after == before + 1)
			verified.put(message.id, message);
		else {
			verified.clear();
			deletionCache.clear();
		}
		knownHistoryRevision = after;
		cachedPage = null;
		// Caches updated inside a transaction are dropped at the next sync after it ends.
		historyTransactionPending = db.inTransaction();
	}

	/**
	 * Synchronized so concurrent first calls cannot create two keys or two files.
	 */
	static synchronized KeyPair identity() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
			NoSuchProviderException, UnrecoverableKeyException, CertificateException, InvalidKeySpecException {
		// On API 23 and above, a P-256 signing key is generated once in AndroidKeyStore and
		// reloaded by alias. The private key returned is a keystore handle.
		if (Build.VERSION.SDK_INT >= 23) {
			KeyStore store = KeyStore.getInstance("AndroidKeyStore");
			store.load(null);
			if (!store.containsAlias("tg_nearby_identity_v1")) {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
				generator.initialize(new KeyGenParameterSpec.Builder("tg_nearby_identity_v1",
						KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
						.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
						.setDigests(KeyProperties.DIGEST_SHA256).build());
				generator.generateKeyPair();
			}
			return new KeyPair(store.getCertificate("tg_nearby_identity_v1").getPublicKey(),
					(PrivateKey) store.getKey("tg_nearby_identity_v1", null));
		}
		// Older devices keep the pair in a file: an unsigned-short length and the X.509 public
		// key, then a length and the PKCS#8 private key, read back as EC keys.
		AtomicFile file = new AtomicFile(new File(ApplicationLoader.applicationContext.getNoBackupFilesDir(), "nearby-identity"));
		if (file.getBaseFile().exists())
			try (DataInputStream input = new DataInputStream(file.openRead())) {
				byte[] public1 = new byte[input.readUnsignedShort()];
				input.readFully(public1);
				byte[] private1 = new byte[input.readUnsignedShort()];
				input.readFully(private1);
				KeyFactory factory = KeyFactory.getInstance("EC");
				return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(public1)), factory.generatePrivate(
						new PKCS8EncodedKeySpec(private1)));
			}
		KeyPair pair = MeshMessage.newIdentity();
		// AtomicFile writes to a temporary file; finishWrite replaces the base file, and failWrite
		// discards a partial write.
		FileOutputStream output = file.startWrite();
		try {
			DataOutputStream data = new DataOutputStream(output);
			byte[] public1 = pair.getPublic().getEncoded();
			byte[] private1 = pair.getPrivate().getEncoded();
			data.writeShort(public1.length);
			data.write(public1);
			data.writeShort(private1.length);
			data.write(private1);
			data.flush();
			file.finishWrite(output);
		} catch (Exception error) {
			file.failWrite(output);
			throw error;
		}
		return pair;
	}
}
