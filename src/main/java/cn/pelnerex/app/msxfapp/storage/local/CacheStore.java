package cn.pelnerex.app.msxfapp.storage.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Persistent key/value strings that expire: an entry put with n seconds (n > 0) is gone once
 * n seconds have passed. An entry put with 0 or fewer seconds does not expire.
 */
public class CacheStore {

    private static final String PREFS_NAME = "msxfapp_cache_store";
    private static final String VALUE = "value";
    private static final String EXPIRE_AT = "expireAt";

    private static CacheStore instance;

    private final SharedPreferences prefs;

    private CacheStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CacheStore getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new CacheStore(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Stores the value for the given seconds; a null value removes the key.
     */
    public void put(String key, String value, int seconds) {
        if (key == null) {
            return;
        }
        if (value == null) {
            remove(key);
            return;
        }
        JSONObject entry = new JSONObject();
        entry.put(VALUE, value);
        entry.put(EXPIRE_AT, seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0L);
        prefs.edit().putString(key, entry.toJSONString()).apply();
    }

    /**
     * The value, or null when there is none or it has expired (an expired entry is removed).
     */
    public String get(String key) {
        if (key == null) {
            return null;
        }
        String raw = prefs.getString(key, null);
        if (raw == null) {
            return null;
        }
        try {
            JSONObject entry = JSON.parseObject(raw);
            long expireAt = entry.getLongValue(EXPIRE_AT);
            if (expireAt > 0 && System.currentTimeMillis() >= expireAt) {
                remove(key);
                return null;
            }
            return entry.getString(VALUE);
        } catch (RuntimeException e) {
            remove(key);
            return null;
        }
    }

    public void remove(String key) {
        if (key == null) {
            return;
        }
        prefs.edit().remove(key).apply();
    }

    public void clear() {
        prefs.edit().clear().apply();
    }
}
