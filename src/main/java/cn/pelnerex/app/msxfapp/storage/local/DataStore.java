/*
 * Lazily creates one process-wide store over a private SharedPreferences file. put, get and remove
 * all ignore a null key. Writes go through apply, so they return before the disk write finishes,
 * while later reads in the process already see the new value.
 */
package cn.pelnerex.app.msxfapp.storage.local;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent key/value strings, kept until removed.
 */
public class DataStore {

    private static final String PREFS_NAME = "msxfapp_data_store";

    private static DataStore instance;

    private final SharedPreferences prefs;

    private DataStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized DataStore getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            // Holding the application context lets the singleton outlive whichever activity first
            // asked for it.
            instance = new DataStore(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Stores the value; a null value removes the key.
     */
    public void put(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            remove(key);
            return;
        }
        // The in-memory map changes at once; the file is written in the background.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * The stored value, or null when there is none.
     */
    public String get(String key) {
        if (key == null) {
            return null;
        }
        return prefs.getString(key, null);
    }

    public void remove(String key) {
        if (key == null) {
            return;
        }
        prefs.edit().remove(key).apply();
    }
}
