/*
 * Keeps a per-peer queue of message ids to relay in a SQLite table. The table orders each peer's
 * queue by insertion sequence, keeps at most one row per peer and message, marks rows once they
 * are delivered, and drops rows when they expire. `retain` adds or re-arms entries, `next` and
 * `finish` walk one peer's pending queue, and `prune` deletes expired rows. The three counters
 * accumulate inserts, completions and expiries.
 */
package org.telegram.messenger.nearby;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

final class NearbyRelaySpool {
    private final MeshStorage storage;
    private boolean ready;
    long completed;
    long deferred;
    long expired;

    NearbyRelaySpool(MeshStorage storage) {
        this.storage = storage;
    }

    /**
     * The schema is created on the first call on this instance. The unique (peer,message)
     * constraint is what makes `retain` idempotent.
     */
    private SQLiteDatabase db() {
        var database = storage.getWritableDatabase();
        if (!ready) {
            database.execSQL("CREATE TABLE IF NOT EXISTS nearby_relay_spool(seq INTEGER PRIMARY KEY AUTOINCREMENT,peer TEXT NOT NULL,message TEXT NOT NULL,history INTEGER NOT NULL,expires INTEGER NOT NULL,delivered INTEGER NOT NULL DEFAULT 0,UNIQUE(peer,message))");
            database.execSQL("CREATE INDEX IF NOT EXISTS nearby_relay_peer_seq ON nearby_relay_spool(peer,delivered,seq)");
            database.execSQL("CREATE INDEX IF NOT EXISTS nearby_relay_expiry ON nearby_relay_spool(expires)");
            ready = true;
        }
        return database;
    }

    /**
     * Returns whether the message is still pending for the peer. A new row counts as deferred. A
     * duplicate history request marks the existing row undelivered again so it is re-sent, and it
     * keeps its original position in the queue. Any other duplicate reports whether that row is
     * still undelivered.
     */
    boolean retain(String peer, MeshMessage message, boolean history) {
        if (peer == null || peer.isEmpty()) {
            throw new IllegalArgumentException("relay peer");
        }
        var values = new ContentValues();
        values.put("peer", peer);
        values.put("message", message.id);
        values.put("history", history ? 1 : 0);
        values.put("expires", message.expires);
        // With CONFLICT_IGNORE, Android returns -1 when the row already exists, so a result of 0
        // or more means a new insert.
        if (db().insertWithOnConflict("nearby_relay_spool", null, values, SQLiteDatabase.CONFLICT_IGNORE) >= 0) {
            deferred++;
            return true;
        }
        if (history) {
            var update = new ContentValues();
            update.put("delivered", 0);
            update.put("history", 1);
            db().update("nearby_relay_spool", update, "peer=? AND message=?", new String[] { peer, message.id });
            return true;
        }
        try (var cursor = db().rawQuery("SELECT delivered FROM nearby_relay_spool WHERE peer=? AND message=?", new String[] { peer, message.id })) {
            return cursor.moveToFirst() && cursor.getInt(0) == 0;
        }
    }

    Item next(String peer) {
        // Returns the pending entry with the lowest sequence for this peer, or null when nothing
        // is pending.
        try (var cursor = db().rawQuery("SELECT message,history FROM nearby_relay_spool WHERE peer=? AND delivered=0 ORDER BY seq LIMIT 1", new String[] { peer })) {
            return cursor.moveToFirst() ? new Item(cursor.getString(0), cursor.getInt(1) != 0) : null;
        }
    }

    void finish(String peer, String message) {
        var values = new ContentValues();
        values.put("delivered", 1);
        // The `delivered=0` condition makes repeated finishes count only once in `completed`.
        completed += db().update("nearby_relay_spool", values, "peer=? AND message=? AND delivered=0", new String[] { peer, message });
    }

    void prune(long now) {
        // Expired rows are removed whether or not they were delivered, and the count is added to
        // `expired`.
        expired += db().delete("nearby_relay_spool", "expires<=?", new String[] { Long.toString(now) });
    }

    static final class Item {
        final String id;
        final boolean history;
        Item(String id, boolean history) {
            this.id = id;
            this.history = history;
        }
    }
}
