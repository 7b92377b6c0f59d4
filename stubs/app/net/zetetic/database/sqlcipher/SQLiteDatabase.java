/*
 * Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:sqlcipher-android). SQLCipher's native
 * library does not load on a desktop JVM, so this class hands each call on to Android's own
 * SQLiteDatabase. The passphrase is accepted and not applied: the file is plain SQLite here.
 * Only the members MessageDatabase calls exist.
 */
package net.zetetic.database.sqlcipher;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;

public final class SQLiteDatabase {
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    public static SQLiteDatabase openOrCreateDatabase(
            String path, byte[] password, CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                path, null, errorHandler));
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }
}
