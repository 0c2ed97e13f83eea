package org.telegram.SQLite;

import android.database.sqlite.SQLiteStatement;

/** A compiled statement: bind values by 1-based index, then {@link #step()}. */
public class SQLitePreparedStatement {
    private final SQLiteStatement statement;

    SQLitePreparedStatement(SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindInteger(int index, int value) {
        statement.bindLong(index, value);
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    /** Runs the statement once with the bound values, which are then cleared. */
    public void step() throws SQLiteException {
        try {
            statement.execute();
            statement.clearBindings();
        } catch (Exception e) {
            throw new SQLiteException(e);
        }
    }

    public void dispose() {
        statement.close();
    }
}
