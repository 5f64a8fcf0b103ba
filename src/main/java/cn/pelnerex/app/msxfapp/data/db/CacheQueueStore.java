/*
 * One process-wide SQLiteOpenHelper, built on the application context, owns the cache_queue table.
 * Every access method is synchronized on that single instance, so pushes, reads and deletes from
 * different threads run one at a time. AUTOINCREMENT ids only grow and are not reused after
 * deletes, so ordering by id gives push order. A consumer can read a key's rows with getItems and
 * drop each one by its id once handled.
 */
package cn.pelnerex.app.msxfapp.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A queue of key/value rows in SQLite. Each pushed row gets an increasing id; rows of one key
 * come back in push order.
 */
public class CacheQueueStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "msxfapp_cache_queue.db";
    /**
     * Raising this runs onUpgrade, which drops every queued row.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE = "cache_queue";

    private static CacheQueueStore instance;

    private CacheQueueStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * The first caller's context decides the database's context; later contexts are ignored.
     */
    public static synchronized CacheQueueStore getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new CacheQueueStore(app != null ? app : context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // "key" is quoted because KEY is an SQL keyword; the index serves the lookups and deletes
        // by key.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, \"key\" TEXT NOT NULL, value TEXT)");
        db.execSQL("CREATE INDEX " + TABLE + "_key ON " + TABLE + " (\"key\")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate: the table and its rows are discarded and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Adds a row and returns its id, or -1 when it was not stored (a null key).
     */
    public synchronized long pushItem(String key, String value) {
        // The key column is NOT NULL, so a null key is rejected here instead of failing the
        // insert.
        if (key == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        // The column name is quoted here too, since ContentValues keys are written into the INSERT
        // as column names.
        values.put("\"key\"", key);
        values.put("value", value);
        // insert returns -1 when SQLite refuses the row.
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The key's rows in push order as [{id, key, value}, ...]; empty when there are none.
     */
    public synchronized JSONArray getItems(String key) {
        JSONArray items = new JSONArray();
        if (key == null) {
            return items;
        }
        // try-with-resources closes the cursor even if building the JSON throws.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, \"key\", value FROM " + TABLE + " WHERE \"key\" = ? ORDER BY id ASC", new String[]{key})) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("id", cursor.getLong(0));
                item.put("key", cursor.getString(1));
                item.put("value", cursor.getString(2));
                items.add(item);
            }
        }
        return items;
    }

    public synchronized void removeItemById(int id) {
        // An id that is not present deletes nothing.
        getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
    }

    public synchronized void removeItemByKey(String key) {
        if (key == null) {
            return;
        }
        getWritableDatabase().delete(TABLE, "\"key\" = ?", new String[]{key});
    }

    public synchronized void clear() {
        // Deletes every row but keeps the table; AUTOINCREMENT continues counting from the highest
        // id issued, not from 1.
        getWritableDatabase().delete(TABLE, null, null);
    }
}
