/*
 * Keeps time-limited media grants in a SQLite table keyed by hash, peer and scope, and fronts a
 * NearbyPrivateStream that attachStream creates once. The stream gets the grant lookup as a method
 * reference and carries out the transfers; before attachStream every forwarding method returns a
 * neutral default and binaryPeer rejects all peers. observe walks incoming inbox messages and
 * party timelines to request their media, then pumps the stream. close shuts down the stream and
 * the database once.
 */
package org.telegram.messenger.nearby;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.telegram.messenger.StreamingMedia;

final class NearbyPrivateMedia extends SQLiteOpenHelper implements AutoCloseable {
	private final MeshMedia media;
	private final Handler worker;
	private final Executor files;
	private final BiPredicate allowed;
	private final Predicate online;
	private final Runnable changed;
	private NearbyPrivateStream stream;
	/**
	 * Rejects every peer until attachStream installs the real filter.
	 */
	private Predicate binaryPeer = peer -> false;
	private volatile boolean closed;
	NearbyPrivateMedia(Context context, MeshMedia media, Handler worker, Executor files, BiPredicate allowed, Predicate online, Runnable changed) {
		// The database sits in the no-backup directory at schema version 1.
		super(context, new File(context.getNoBackupFilesDir(), "nearby-private-media.db").getAbsolutePath(), null, 1);
		this.media = media;
		this.worker = worker;
		this.files = files;
		this.allowed = allowed;
		this.online = online;
		this.changed = changed;
	}
	void attachStream(Context context, NearbyPrivateStream.Transport transport, Predicate binaryPeer) {
		// Only one stream may be attached in the object's lifetime.
		if (stream != null) throw new IllegalStateException("private stream already attached");
		this.binaryPeer = binaryPeer;
		stream = new NearbyPrivateStream(context, media, worker, files, transport, this::grant, allowed, online, changed);
	}
	/**
	 * Returns the expiry in milliseconds of an unexpired grant for this hash, peer and scope, or 0
	 * if there is none or the object is closed; it shares the lock with close, so it never queries
	 * a closed database.
	 */
	private synchronized long grant(String peer, String hash, String scope) {
		if (closed) return 0;
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT expires FROM grants WHERE hash=? AND peer=? AND scope=? AND expires>?", new String[]{hash, peer, scope, String.valueOf(System.currentTimeMillis())})) {
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		}
	}
	/**
	 * The stream sees the body only when it exists and the sending peer passes the binary filter.
	 */
	boolean receiveBinary(String peer, String binaryPeer, byte[] body) {
		return stream != null && this.binaryPeer.test(peer) && stream.receive(peer, binaryPeer, body);
	}

	boolean expectedBulk(String peer, byte[] body) {
		return stream != null && binaryPeer.test(peer) && stream.expectedBulk(peer, body);
	}

	void pause() { if (stream != null) stream.pause(); }
	void resume() { if (stream != null) stream.resume(); }
	void memoryPressure() { if (stream != null) stream.memoryPressure(); }
	void writable() { if (stream != null) stream.writable(); }
	boolean canReceiveFrom(String peer) { return stream != null && stream.canReceiveFrom(peer); }
	void retryFailed(String peer, String hash, String scope) { if (stream != null) stream.retryFailed(peer, hash, scope); }
	boolean hasActiveBinary() { return stream != null && stream.hasWork(); }

	long calibrationProfileCached() {
		return stream == null ? 0 : stream.calibrationProfileCached();
	}
	long calibrationProfile() {
		return stream == null ? 0 : stream.calibrationProfile();
	}
	long calibrationWindowBytes() {
		return stream == null ? 0 : stream.calibrationWindowBytes();
	}
	double calibrationRttMs() { return stream == null ? 1 : stream.calibrationRttMs(); }
	double compressionDecodeNsPerByte() {
		return stream == null ? 0 : stream.compressionDecodeNsPerByte();
	}
	long compressionProfileEpoch() {
		return stream == null ? 0 : stream.compressionProfileEpoch();
	}
	String streamMetrics() { return stream == null ? "{}" : stream.metrics(); }
	/**
	 * Sets closed first so later grant lookups, want and pump calls do nothing.
	 */
	@Override public synchronized void close() {
		if (closed) return;
		closed = true;
		if (stream != null) stream.close();
		super.close();
	}
	@Override public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE grants(hash TEXT,peer TEXT,scope TEXT,expires INTEGER,PRIMARY KEY(hash,peer,scope))");
	}
	/**
	 * Only version 1 exists, so there is nothing to migrate.
	 */
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	/**
	 * Purges expired rows, then upserts one row per peer; CONFLICT_REPLACE means granting the same
	 * hash, peer and scope again overwrites the expiry, so a peer listed twice ends up with one
	 * row.
	 */
	void grant(JSONObject metadata, Collection<String> peers, String scope, long expires) {
		getWritableDatabase().delete("grants", "expires<=?", new String[]{String.valueOf(System.currentTimeMillis())});
		for (String peer : peers) {
			ContentValues values = new ContentValues();
			values.put("hash", metadata.optString("hash"));
			values.put("peer", peer);
			values.put("scope", scope);
			values.put("expires", expires);
			getWritableDatabase().insertWithOnConflict("grants", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
	}
	/** Requests the media referenced by incoming inbox messages and party timelines. */
	void observe(NearbyInbox.Snapshot inbox, NearbyParties.Snapshot parties) {
		for (NearbyInbox.Message message : inbox.messages) {
			// Outgoing messages are skipped, and direct messages use an empty scope.
			if (!message.outgoing && message.content != null) want(message.peer, "", message.content);
		}
		for (Map.Entry<String, MeshTimeline> entries : parties.timelines.entrySet()) {
			for (MeshTimeline.Entry entry : entries.getValue().entries.values()) {
				// Timeline media uses the party key as scope and the original sender as peer.
				if (MeshContent.media(entry.content)) want(entry.original.sender, entries.getKey(), entry.content);
			}
		}
		pump();
	}
	private void want(String peer, String scope, JSONObject content) {
		// Peers that fail the binary filter are skipped without an error.
		if (!closed && stream != null && binaryPeer.test(peer)) stream.want(peer, scope, content);
	}
	StreamingMedia.Reader playback(String peer, String scope, JSONObject content) throws IOException, NoSuchAlgorithmException {
		// Unlike want, an unusable peer here is an error.
		if (closed || stream == null || !binaryPeer.test(peer)) throw new IOException("video peer unavailable");
		return stream.playback(peer, scope, content);
	}
	void pump() { if (!closed && stream != null) stream.pump(); }

	/** Whether the message kind belongs to the private file transfer. */
	boolean receive(String peer, JSONObject content) {
		// The result depends only on the kind field.
		String kind = content.optString("kind");
		return kind.equals("private_file_get") || kind.equals("private_file_chunk");
	}
}
