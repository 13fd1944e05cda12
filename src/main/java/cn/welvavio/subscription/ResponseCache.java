/*
 * Caches JSON responses in a SQLite table with one row per owner and key pair. Rows are read back
 * one at a time and wiped for a single owner at once.
 */
package cn.welvavio.subscription;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

final class ResponseCache extends SQLiteOpenHelper {
    ResponseCache(Context context) { super(context, "subscription-cache.db", null, 1); }
    /**
     * The composite primary key lets put replace the existing row for the same owner and key,
     * using CONFLICT_REPLACE.
     */
    @Override public void onCreate(SQLiteDatabase db) { db.execSQL("CREATE TABLE responses (owner TEXT NOT NULL, key TEXT NOT NULL, payload TEXT NOT NULL, updated INTEGER NOT NULL, PRIMARY KEY(owner,key))"); }
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    /**
     * Returns null when no row matches. All three methods are synchronized on this helper, so
     * reads, writes and clears do not interleave.
     */
    synchronized JSONObject get(String owner, String key) {
        try (Cursor cursor = getReadableDatabase().query("responses", new String[]{"payload"}, "owner=? AND key=?", new String[]{owner, key}, null, null, null)) {
            return cursor.moveToFirst() ? Json.parse(cursor.getString(0)) : null;
        }
    }
    synchronized void put(String owner, String key, JSONObject payload) {
        ContentValues values = new ContentValues();
        // The updated column records the write time in milliseconds. Nothing in this class reads
        // it.
        values.put("owner", owner); values.put("key", key); values.put("payload", payload.toString()); values.put("updated", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("responses", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    synchronized void clear(String owner) { getWritableDatabase().delete("responses", "owner=?", new String[]{owner}); }
}
