/*
 * Gives page scripts a key/value cache backed by CacheStore. Each method gets the store for the
 * held context and forwards one call, and setItem also passes an expiry. When called from script,
 * @JavascriptInterface methods run on a WebView background thread.
 */
package cn.pelnerex.app.msxfapp.api;

import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.storage.local.CacheStore;

/**
 * CacheStorage
 * @see JavascriptInterface
 */
public class CacheStorage {

    private Context context;

    public CacheStorage(Context ctx) {
        this.context = ctx;
    }

    /**
     * 设置缓存数据
     * @param key
     * @param value
     * @param expire
     */
    @JavascriptInterface
    public void setItem(String key, String value, String expire) {
        // expire arrives from script as a string and is converted with StringUtils.toInt before it
        // reaches the store.
        int expireTimeout = StringUtils.toInt(expire);
        CacheStore cacheStore = CacheStore.getInstance(this.context);
        cacheStore.put(key, value, expireTimeout);
    }

    /**
     * 获取缓存数据
     * @param key
     * @return
     */
    @JavascriptInterface
    public String getItem(String key) {
        CacheStore cacheStore = CacheStore.getInstance(this.context);
        return cacheStore.get(key);
    }

    /**
     * 删除磁盘缓存
     * @param key
     */
    @JavascriptInterface
    public void removeItem(String key) {
        CacheStore cacheStore = CacheStore.getInstance(this.context);
        cacheStore.remove(key);
    }

    /**
     * 清除磁盘缓存
     */
    @JavascriptInterface
    public void clearItem() {
        CacheStore cacheStore = CacheStore.getInstance(this.context);
        cacheStore.clear();
    }
}
