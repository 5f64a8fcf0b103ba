package cn.pelnerex.app.msxfapp.api;

import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.pelnerex.app.msxfapp.data.db.CacheStore2;

public class CacheBridge {

    private final Context context;

    public CacheBridge(Context context) {
        this.context = context;
    }

    /**
     * ApiClient also calls this directly to queue cache keys.
     */
    @JavascriptInterface
    public void pushItem(String key, String value) {
        CacheStore2 store2 = CacheStore2.getInstance(context);
        store2.pushItem(key, value);
    }

    @JavascriptInterface
    public String getItems(String key) {
        CacheStore2 store2 = CacheStore2.getInstance(context);
        return store2.getItems(key).toJSONString();
    }

    @JavascriptInterface
    public void removeItemById(String id) {
        // A non-numeric id throws NumberFormatException.
        int _id = Integer.parseInt(id);
        CacheStore2 store2 = CacheStore2.getInstance(context);
        store2.removeItemById(_id);
    }

    @JavascriptInterface
    public void removeItemByKey(String key) {
        CacheStore2 store2 = CacheStore2.getInstance(context);
        store2.removeItemByKey(key);
    }

    @JavascriptInterface
    public void clearItem() {
        CacheStore2 store2 = CacheStore2.getInstance(context);
        store2.clear();
    }
}
