/*
 * Stores video source records in a local SQLite database, one row per owner and document. Records
 * are immutable. registered and retryAfter return copies with a new refresh deadline, which
 * callers write back with put, replacing the row for the same owner and document. Lookups by
 * document, by ticket or by due refresh time each return at most one owner-scoped row. due picks
 * the earliest refresh at or before the current time.
 */
package org.telegram.messenger.nearby;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.json.JSONObject;

final class TgRuVideoInventory extends SQLiteOpenHelper {
    static final class Record {
        /**
         * refresh is an absolute wall-clock time in milliseconds; message is the only int field
         * and is read back with getInt.
         */
        final long owner, document, channel, size, refresh; final int message;
        final String path, ticket;
        Record(long owner, long document, long channel, int message, long size,
                String path, String ticket, long refresh) {
            this.owner = owner; this.document = document; this.channel = channel;
            this.message = message; this.size = size; this.path = path;
            this.ticket = ticket; this.refresh = refresh;
        }
        JSONObject ref() {
            try {
                // document_id is written as a decimal string, while channel_id and message_id stay
                // JSON numbers. Keys are constant and values are plain numbers, so the catch turns
                // only unexpected JSONException into an unchecked error.
                return new JSONObject().put("document_id", Long.toString(document))
                        .put("channel_id", channel).put("message_id", message);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        Record registered(String ticket) {
            // 12L * 60 * 60 * 1000 is 43,200,000 ms, so a newly registered source is due again
            // after 12 hours; the L keeps the product in long arithmetic.
            return new Record(owner, document, channel, message, size, path, ticket,
                    System.currentTimeMillis() + 12L * 60 * 60 * 1000);
        }
        /**
         * delay is relative to now, and the old ticket is kept, so the source stays findable by
         * ticket while it waits.
         */
        Record retryAfter(long delay) {
            return new Record(owner, document, channel, message, size, path, ticket,
                    System.currentTimeMillis() + delay);
        }
    }
    TgRuVideoInventory(Context context) {
        // The no-backup directory keeps this database out of automatic backups.
        this(context, new File(context.getNoBackupFilesDir(), "tgru-video-sources.db"));
    }
    TgRuVideoInventory(Context context, File database) {
        super(context, database.getAbsolutePath(), null, 1);
    }
    @Override public void onCreate(SQLiteDatabase db) {
        // PRIMARY KEY(owner,document) makes put's CONFLICT_REPLACE overwrite an existing source
        // instead of adding a row; the two indexes serve byTicket and due.
        db.execSQL("CREATE TABLE sources(owner INTEGER NOT NULL,document INTEGER NOT NULL,channel INTEGER NOT NULL,message INTEGER NOT NULL,size INTEGER NOT NULL,path TEXT NOT NULL,ticket TEXT NOT NULL,refresh INTEGER NOT NULL,PRIMARY KEY(owner,document))");
        db.execSQL("CREATE INDEX source_ticket ON sources(owner,ticket)");
        db.execSQL("CREATE INDEX source_refresh ON sources(owner,refresh)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The schema exists only as version 1, and a version change makes opening the database
        // throw instead of migrating.
        throw new IllegalStateException("unsupported video inventory schema");
    }
    /**
     * Column positions must match the SELECT order in one.
     */
    private static Record row(Cursor cursor) {
        return new Record(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
                cursor.getInt(3), cursor.getLong(4), cursor.getString(5),
                cursor.getString(6), cursor.getLong(7));
    }
    private Record one(String where, String... arguments) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT owner,document,channel,message,size,path,ticket,refresh FROM sources WHERE " +
                where + " LIMIT 1", arguments)) {
            return cursor.moveToFirst() ? row(cursor) : null;
        }
    }
    Record byDocument(long owner, long document) {
        return one("owner=? AND document=?", Long.toString(owner), Long.toString(document));
    }
    Record byTicket(long owner, String ticket) {
        return one("owner=? AND ticket=?", Long.toString(owner), ticket);
    }
    Record due(long owner) {
        // ORDER BY sits inside the where text so it comes before LIMIT 1 and yields the
        // soonest-due row. Values are bound as strings, but SQLite applies the INTEGER column
        // affinity, so refresh<=? compares as numbers.
        return one("owner=? AND refresh<=? ORDER BY refresh", Long.toString(owner),
                Long.toString(System.currentTimeMillis()));
    }
    boolean any(long owner) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM sources WHERE owner=? LIMIT 1", new String[] {Long.toString(owner)})) {
            return cursor.moveToFirst();
        }
    }
    void put(Record source) {
        ContentValues values = new ContentValues();
        values.put("owner", source.owner); values.put("document", source.document);
        values.put("channel", source.channel); values.put("message", source.message);
        values.put("size", source.size); values.put("path", source.path);
        values.put("ticket", source.ticket); values.put("refresh", source.refresh);
        getWritableDatabase().insertWithOnConflict("sources", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }
    void remove(long owner, long document) {
        getWritableDatabase().delete("sources", "owner=? AND document=?",
                new String[] {Long.toString(owner), Long.toString(document)});
    }
}
