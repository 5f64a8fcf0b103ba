package cn.pelnerex.app.msxfapp.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alibaba.fastjson.JSONObject;

/**
 * Welcome images that have been downloaded, one row per keyid, in SQLite.
 */
public class WelcomeStore extends SQLiteOpenHelper {

    private static final String DB_NAME = "msxfapp_welcome.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "welcome_image";

    private static WelcomeStore instance;

    private WelcomeStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized WelcomeStore getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new WelcomeStore(app != null ? app : context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (keyid TEXT PRIMARY KEY, start_date TEXT, end_date TEXT, file_name TEXT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Stores one entry as the server sent it (keyid, startDate, endDate, ... plus the local
     * fileName), replacing an earlier entry with the same keyid. Returns false when it has no
     * keyid or was not stored.
     */
    public synchronized boolean save(JSONObject entry) {
        if (entry == null) {
            return false;
        }
        String keyId = entry.getString("keyid");
        if (keyId == null || keyId.length() == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put("keyid", keyId);
        values.put("start_date", entry.getString("startDate"));
        values.put("end_date", entry.getString("endDate"));
        values.put("file_name", entry.getString("fileName"));
        values.put("data", entry.toJSONString());
        return getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }
}
