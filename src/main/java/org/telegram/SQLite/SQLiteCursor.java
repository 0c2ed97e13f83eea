package org.telegram.SQLite;

import android.database.Cursor;

/** The rows of a query, read forward with {@link #next()}; columns are counted from 0. */
public class SQLiteCursor {
    private final Cursor cursor;

    SQLiteCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    /** Moves to the next row; false when there is none. */
    public boolean next() throws SQLiteException {
        try {
            return cursor.moveToNext();
        } catch (Exception e) {
            throw new SQLiteException(e);
        }
    }

    public int intValue(int column) {
        return cursor.getInt(column);
    }

    public long longValue(int column) {
        return cursor.getLong(column);
    }

    public void dispose() {
        cursor.close();
    }
}
