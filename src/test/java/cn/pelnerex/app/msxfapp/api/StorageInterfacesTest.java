/*
 * Tests the dataStorage, cacheStorage and queueStorage interfaces a new window adds, and provides
 * static helpers that MsxfCommTest also uses. reopenStores mimics a process restart, window opens
 * a fresh AloneWindowActivity, and js fetches an interface by its page name. Each test reaches the
 * stores only through the page objects, checking persistence across reopenStores, expiry driven by
 * Robolectric's clock, or queue order.
 */
package cn.pelnerex.app.msxfapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.QueuedWork;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;

import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.data.db.CacheQueueStore;
import cn.pelnerex.app.msxfapp.storage.local.CacheStore;
import cn.pelnerex.app.msxfapp.storage.local.DataStore;
import cn.pelnerex.app.msxfapp.ui.AloneWindowActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/** The page's dataStorage, cacheStorage and queueStorage, as a window of the app adds them. */
@RunWith(RobolectricTestRunner.class)
// CacheStore's System.currentTimeMillis, instrumented, follows Robolectric's clock.
@Config(instrumentedPackages = "cn.pelnerex.app.msxfapp.storage")
public class StorageInterfacesTest {

    /** As a new process would: writes on disk, cached preferences and stores dropped. */
    public static void reopenStores() {
        // Finishes pending SharedPreferences apply() writes so they are on disk before the caches
        // go.
        QueuedWork.waitToFinish();
        // Drops Robolectric's cached SharedPreferences, so the next read loads from the file.
        ShadowContextImpl.reset();
        // Clearing the static field named "instance" makes each store's getInstance build a new
        // object that reads from disk.
        for (Class<?> store : new Class<?>[]{DataStore.class, CacheStore.class, CacheQueueStore.class}) {
            ReflectionHelpers.setStaticField(store, "instance", null);
        }
    }

    /** The WebView of a new window, opened as pushWindow opens it. */
    public static WebView window() {
        // The url extra "/detail" is the same one pushWindow passes.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AloneWindowActivity.class).putExtra("url", "/detail");
        return Robolectric.buildActivity(AloneWindowActivity.class, intent).setup().get().findViewById(R.id.webview);
    }

    /** The page's window.name object. */
    public static <T> T js(WebView page, String name) {
        // An unchecked cast to the caller's type: a wrong type throws ClassCastException at the
        // assignment, and an unknown name gives null.
        return (T) shadowOf(page).getJavascriptInterface(name);
    }

    @Before
    public void setUp() {
        reopenStores();
    }

    @Test
    public void dataStorageKeepsValuesUntilRemoved() {
        ((DataStorage) js(window(), "dataStorage")).setItem("shelf", "[1,2]");
        reopenStores();
        DataStorage storage = js(window(), "dataStorage");
        assertEquals("[1,2]", storage.getItem("shelf"));

        storage.removeItem("shelf");
        reopenStores();
        assertNull(((DataStorage) js(window(), "dataStorage")).getItem("shelf"));
    }

    @Test
    public void cacheStorageItemsExpireAfterTheirSeconds() {
        CacheStorage cache = js(window(), "cacheStorage");
        // Lifetimes are seconds as text: "2", "3600", and "" for no expiry.
        cache.setItem("short", "a", "2");
        cache.setItem("long", "b", "3600");
        cache.setItem("noExpiry", "c", "");
        // With a 2 s lifetime the item is still there 1999 ms later and gone after one more
        // millisecond, so at exactly set time plus 2000 ms it counts as expired.
        SystemClock.sleep(1999);
        assertEquals("a", cache.getItem("short"));
        SystemClock.sleep(1);
        assertNull(cache.getItem("short"));
        assertEquals("b", cache.getItem("long"));

        cache.removeItem("long");
        assertNull(cache.getItem("long"));
        // An item set without seconds is still returned 400 days later.
        SystemClock.sleep(400L * 86400 * 1000);
        assertEquals("c", cache.getItem("noExpiry"));
        cache.clearItem();
        assertNull(cache.getItem("noExpiry"));
    }

    @Test
    public void queueStorageKeepsPushOrderAndDeletes() {
        CacheBridge queue = js(window(), "queueStorage");
        // A key never pushed gives "[]" rather than null.
        assertEquals("[]", queue.getItems("q"));
        for (String value : new String[]{"first", "second", "third"}) {
            queue.pushItem("q", value);
            // Pushing to a second key in between shows that getItems returns only the asked key's
            // rows.
            queue.pushItem("other", value);
        }
        JSONArray rows = JSON.parseArray(queue.getItems("q"));
        assertEquals(3, rows.size());
        assertEquals("q", rows.getJSONObject(0).getString("key"));
        assertEquals("second", rows.getJSONObject(1).getString("value"));
        // Ids grow with push order, and rows come back in that order.
        assertTrue(rows.getJSONObject(0).getIntValue("id") < rows.getJSONObject(1).getIntValue("id"));

        // Deleting the middle row leaves the other two in place, and a new push goes after them.
        queue.removeItemById(rows.getJSONObject(1).getString("id"));
        queue.pushItem("q", "fourth");
        rows = JSON.parseArray(queue.getItems("q"));
        assertEquals("first", rows.getJSONObject(0).getString("value"));
        assertEquals("third", rows.getJSONObject(1).getString("value"));
        assertEquals("fourth", rows.getJSONObject(2).getString("value"));

        // removeItemByKey empties only "q", so "other" keeps its three rows until clearItem
        // empties every key.
        queue.removeItemByKey("q");
        assertEquals("[]", queue.getItems("q"));
        assertEquals(3, JSON.parseArray(queue.getItems("other")).size());
        queue.clearItem();
        assertEquals("[]", queue.getItems("other"));
    }
}
