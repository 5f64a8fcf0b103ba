/*
 * Lets WebView JavaScript, and ApiClient directly, push, read and remove CacheQueueStore entries
 * by key. Each call looks the store up with the held context, so the bridge keeps no other state.
 * getItems hands back the list as JSON text.
 */
package cn.pelnerex.app.msxfapp.api;

import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.pelnerex.app.msxfapp.data.db.CacheQueueStore;

public class CacheBridge {

    private final Context context;

    public CacheBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void pushItem(String key, String value) {
        CacheQueueStore store = CacheQueueStore.getInstance(context);
        store.pushItem(key, value);
    }

    @JavascriptInterface
    public String getItems(String key) {
        CacheQueueStore store = CacheQueueStore.getInstance(context);
        return store.getItems(key).toJSONString();
    }

    @JavascriptInterface
    public void removeItemById(String id) {
        // A non-numeric id throws NumberFormatException before the store is reached.
        int rowId = Integer.parseInt(id);
        CacheQueueStore store = CacheQueueStore.getInstance(context);
        store.removeItemById(rowId);
    }

    @JavascriptInterface
    public void removeItemByKey(String key) {
        CacheQueueStore store = CacheQueueStore.getInstance(context);
        store.removeItemByKey(key);
    }

    @JavascriptInterface
    public void clearItem() {
        CacheQueueStore store = CacheQueueStore.getInstance(context);
        store.clear();
    }
}
