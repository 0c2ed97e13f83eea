package org.telegram.SQLite;

import android.database.sqlite.SQLiteStatement;

import java.io.File;

/** An SQLite database file opened (and created if missing) over android.database.sqlite. */
public class SQLiteDatabase {
    final android.database.sqlite.SQLiteDatabase database;

    public SQLiteDatabase(String path) throws SQLiteException {
        try {
            File parent = new File(path).getParentFile();
            if (parent != null) parent.mkdirs();
            database = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null);
        } catch (Exception e) {
            throw new SQLiteException(e);
        }
    }

    /** Runs a query whose "?" placeholders take args in order; the caller disposes the cursor. */
    public SQLiteCursor queryFinalized(String sql, Object... args) throws SQLiteException {
        try {
            String[] values = new String[args.length];
            for (int i = 0; i < args.length; i++) values[i] = args[i] == null ? null : String.valueOf(args[i]);
            return new SQLiteCursor(database.rawQuery(sql, values));
        } catch (Exception e) {
            throw new SQLiteException(e);
        }
    }

    /** Compiles a statement to bind and step; the caller disposes it. */
    public SQLitePreparedStatement executeFast(String sql) throws SQLiteException {
        try {
            SQLiteStatement statement = database.compileStatement(sql);
            return new SQLitePreparedStatement(statement);
        } catch (Exception e) {
            throw new SQLiteException(e);
        }
    }

    public void close() {
        database.close();
    }
}
