/*
 * Gives page scripts set, get and remove access to DataStore. Each call gets the store for the
 * held context and forwards one operation.
 */
package cn.pelnerex.app.msxfapp.api;

import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.pelnerex.app.msxfapp.storage.local.DataStore;

/**
 * DataStorage
 * @see JavascriptInterface
 */
public class DataStorage {

    private final Context context;

    public DataStorage(Context context) {
        this.context = context;
    }


    /**
     * 设置DataStore
     * @param key
     * @param value
     */
    @JavascriptInterface
    public void setItem(String key, String value) {
        // Unlike CacheStorage.setItem, values stored here take no expiry timeout.
        DataStore dataStore = DataStore.getInstance(this.context);
        dataStore.put(key, value);
    }

    /**
     * 获取DataStore
     * @param key
     * @return
     */
    @JavascriptInterface
    public String getItem(String key) {
        DataStore dataStore = DataStore.getInstance(this.context);
        return dataStore.get(key);
    }

    /**
     * 删除DataStore
     * @param key
     */
    @JavascriptInterface
    public void removeItem(String key) {
        DataStore dataStore = DataStore.getInstance(this.context);
        dataStore.remove(key);
    }

}
