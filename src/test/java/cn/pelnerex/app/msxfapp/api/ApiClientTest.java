/*
 * Robolectric tests of HttpUtil and ApiClient against a TestBackend rule that serves scripted
 * replies. They cover form encoding, reply shapes, failures, signing, the guide's page preload
 * into CacheStore and CacheQueueStore, and image caching to files and WelcomeStore. Each test
 * scripts replies with reply or route, makes the call, reads sent requests with take, lets the
 * callbacks finish with awaitCalls and then checks the stores. Replies reach the tests through the
 * Answers queue, in arrival order.
 */
package cn.pelnerex.app.msxfapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.database.DatabaseUtils;
import android.graphics.Bitmap;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.AppException;
import cn.pelnerex.app.msxfapp.common.FileUtils;
import cn.pelnerex.app.msxfapp.common.Md5Util;
import cn.pelnerex.app.msxfapp.data.db.CacheQueueStore;
import cn.pelnerex.app.msxfapp.data.db.WelcomeStore;
import cn.pelnerex.app.msxfapp.storage.local.CacheStore;
import cn.pelnerex.app.msxfapp.ui.GuideActivity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * The tests' api.app.example and res.example addresses are answered by this backend, as the
     * Host header and hit counts show.
     */
    @Rule
    public TestBackend api = new TestBackend();

    private final AppContext app = AppContext.getInstance();

    @Before
    public void emptyStores() {
        // Both stores are singletons that outlive a test, so they are emptied first; otherwise the
        // guide and error-reply tests would see earlier entries.
        CacheStore.getInstance(app).clear();
        CacheQueueStore.getInstance(app).clear();
    }

    /**
     * One queue takes both success and failure replies, so a test reads them in arrival order
     * whatever the outcome.
     */
    private static class Answers extends LinkedBlockingQueue<JSONObject> implements ApiCallback {
        public void onSuccess(JSONObject jo) {
            add(jo);
        }

        public void onFailure(JSONObject jo) {
            add(jo);
        }

        JSONObject next() throws InterruptedException {
            // poll waits up to five seconds and gives null on timeout, so a missing reply makes
            // the assertion that follows fail.
            return poll(5, TimeUnit.SECONDS);
        }
    }

    /**
     * A real 2×2 PNG, so the app's image handling gets decodable content and writes a non-empty
     * file.
     */
    private static MockResponse image() {
        Buffer png = new Buffer();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        return new MockResponse().setBody(png);
    }

    @Test
    public void requestPostsTheEncryptedFormAndHandsBackTheDecryptedReply() throws Exception {
        api.reply("/t", 7, "why", "{\"k\":\"v\"}");
        // JSONObject(true) keeps insertion order, so the expected form lists b before a; the
        // already-escaped "x%20y" is expected unchanged and the empty a is still sent as "a=".
        JSONObject params = new JSONObject(true);
        params.put("b", "x%20y");
        params.put("a", "");
        Answers answers = new Answers();
        new HttpUtil().request("https://api.app.example/t", params, answers);
        assertEquals("b=x%20y&a=", TestBackend.form(api.take()));
        JSONObject reply = answers.next();
        assertEquals(7, reply.getIntValue("errCode"));
        assertEquals("why", reply.getString("errMsg"));
        assertEquals("v", reply.getJSONObject("data").getString("k"));
    }

    @Test
    public void replyDataIsAnArrayOrElseTheRawText() throws Exception {
        Answers answers = new Answers();
        // An array in data comes back as a JSONArray, here of size 2; the raw route's plain string
        // data is handed over unchanged.
        api.reply("/t", 0, "", "[1,2]");
        new HttpUtil().postForm("https://api.app.example/t", new JSONObject(), answers);
        assertEquals(2, ((JSONArray) answers.next().get("data")).size());
        api.route("/t", new MockResponse().setBody("{\"errCode\":0,\"data\":\"plain\"}"));
        new HttpUtil().postForm("https://api.app.example/t", new JSONObject(), answers);
        assertEquals("plain", answers.next().get("data"));
    }

    @Test
    public void anErrorStatusAnUnreadableReplyOrARefusedConnectionFailsWith500() throws Exception {
        Answers answers = new Answers();
        // A 404 reports "HTTP 404" as errMsg, a non-JSON body gives errCode 500, and after the
        // server shuts down the refused connection also gives 500.
        api.route("/t", new MockResponse().setResponseCode(404));
        new HttpUtil().request("https://api.app.example/t", new JSONObject(), answers);
        assertEquals("HTTP 404", answers.next().getString("errMsg"));
        api.route("/t", new MockResponse().setBody("<html>"));
        new HttpUtil().request("https://api.app.example/t", new JSONObject(), answers);
        assertEquals(500, answers.next().getIntValue("errCode"));
        api.server.shutdown();
        new HttpUtil().request("https://api.app.example/t", new JSONObject(), answers);
        assertEquals(500, answers.next().getIntValue("errCode"));
    }

    @Test
    public void createSignHashesTheSortedParamsAndTheAppKey() {
        JSONObject params = new JSONObject();
        params.put("b", "2");
        params.put("a", "1");
        params.put("Z", "");
        String key = "appPkz=rIxzBnccGBn2I1vDKTSLoLKgMIJoEiXHqHZlG63aq1O0nyTC6K+nh6TiYJwMHBeF";
        // Keys are sorted with uppercase first, empty values kept, then joined after "u?" with the
        // app key last: b=2, a=1, Z="" give "u?Z=&a=1&b=2&" followed by the key.
        assertEquals(Md5Util.md5("u?Z=&a=1&b=2&" + key), new HttpUtil().createSign("u", params));
        // With null params only "u?" and the key are hashed.
        assertEquals(Md5Util.md5("u?" + key), new HttpUtil().createSign("u", null));
    }

    @Test
    public void theGuidePreloadsEachPageIntoTheCacheAndQueuesItsKey() throws Exception {
        // Each row pairs a cache key with the path that serves it; the three bookstore pages share
        // one path.
        String[][] pages = {{"BOOKSTORE_PAGE_MM", "/home/data"}, {"BOOKSTORE_PAGE_BOY", "/home/data"},
                {"BOOKSTORE_PAGE_DM", "/home/data"}, {"BOOKSHELF_PAGE_1", "/shelf/gets"},
                {"BOOKSTORE_PAGELIST_DISCOVERY", "/homelist/data"}, {"APP_SETTINGS", "/setting/data"}};
        for (String[] page : pages) {
            api.reply(page[1], 0, "", "{\"at\":\"" + page[1] + "\"}");
        }
        // Setting up GuideActivity starts the preload; take then reads one request per page.
        Robolectric.buildActivity(GuideActivity.class).setup();
        String forms = "";
        for (String[] page : pages) {
            RecordedRequest sent = api.take();
            assertEquals("api.app.example", sent.getHeader("Host"));
            // Each request is written as "path?form&", so a contains check on "pageId=mm&" only
            // matches when the whole value is mm.
            forms += sent.getPath() + "?" + TestBackend.form(sent) + "&";
        }
        // Lets the reply callbacks finish before the stores are read.
        api.awaitCalls();
        for (String id : new String[]{"mm", "boy", "dm", "bookshelf", "settings"}) {
            assertTrue(forms, forms.contains("pageId=" + id + "&"));
        }
        assertTrue(forms, forms.contains("/homelist/data?") && forms.contains("homeListModuleKey=discovery&"));
        String queue = CacheQueueStore.getInstance(app).getItems("CACHE_QUEUE").toJSONString();
        for (String[] page : pages) {
            // Each key holds its path's reply data as text, and the queue lists every key.
            assertEquals("{\"at\":\"" + page[1] + "\"}", CacheStore.getInstance(app).get(page[0]));
            assertTrue(queue, queue.contains("\"" + page[0] + "\""));
        }
    }

    @Test
    public void anUnknownPageSendsNothingAndAnErrorReplyStoresNothing() throws Exception {
        // A page id with no mapping sends no request at all.
        ApiClient.fetchPageData(app, "nope");
        assertEquals(0, api.server.getRequestCount());
        api.reply("/shelf/gets", 1, "no", "{}");
        ApiClient.fetchPageData(app, "bookshelf");
        assertEquals("/shelf/gets", api.take().getPath()); // the first request: "nope" sent none
        api.awaitCalls();
        // errCode 1 counts as an error reply: nothing is cached and nothing is queued.
        assertNull(CacheStore.getInstance(app).get("BOOKSHELF_PAGE_1"));
        assertTrue(CacheQueueStore.getInstance(app).getItems("CACHE_QUEUE").isEmpty());
    }

    @Test
    public void preloadImagesSavesEachImageOnce() throws Exception {
        String a = "https://res.example/a.jpg";
        api.route("/a.jpg", image());
        api.route("/b.jpg", image());
        api.reply("/apk/AppCacheImg", 0, "", "{\"urls\":[\"" + a + "\",\"https://res.example/b.jpg\"]}");
        // The second round finds the files already saved and requests neither image again.
        for (int i = 0; i < 2; i++) {
            ApiClient.preloadImages(app);
            api.take();
            api.awaitCalls();
        }
        assertEquals(1, api.hits("/a.jpg"));
        assertEquals(1, api.hits("/b.jpg"));
        String path = FileUtils.getDirPath(app, "preloadImages") + Md5Util.md5(a) + ".jpg";
        assertTrue(new File(path).length() > 0);
        assertEquals("file://" + path, new MsxfComm(app, null).loadImageSrc(a));
    }

    @Test
    public void cacheWellcomeBackImagesSavesAndRecordsEachImage() throws Exception {
        api.route("/w.jpg", image());
        api.route("/v.jpg", image());
        String entry = "{\"keyid\":\"7\",\"startDate\":\"2024-01-02\",\"endDate\":\"2024-02-03\",\"downloadUrl\":\"https://res.example/w.jpg\"}";
        // one entry without a URL, then 8, listed after 7 once both are saved
        api.reply("/apk/wellbackimg2", 0, "", "[{\"keyid\":\"6\"}," + entry.replace("7", "8").replace("w.jpg", "v.jpg") + "," + entry + "]");
        ApiClient.cacheWellcomeBackImages(app);
        api.take();
        api.awaitCalls();
        // The file name joins the keyid with the start and end dates written without dashes.
        assertTrue(new File(FileUtils.getDirPath(app, "wellcomeback") + "7-20240102-20240203.jpg").length() > 0);
        // The entry with keyid 6 has no downloadUrl, so only two rows are recorded, 8 before 7.
        assertEquals("8-20240102-20240203.jpg,7-20240102-20240203.jpg", DatabaseUtils.stringForQuery(
                WelcomeStore.getInstance(app).getReadableDatabase(), "SELECT group_concat(file_name) FROM welcome_image", null));
        // A second pass over the same list downloads nothing new: each image is hit once in total.
        ApiClient.cacheWellcomeBackImages(app);
        api.take();
        api.awaitCalls();
        assertEquals(1, api.hits("/w.jpg"));
        assertEquals(1, api.hits("/v.jpg"));
    }

    @Test
    public void downloadBitmapTriesThreeTimesThenThrows() throws Exception {
        // No route serves this path, so three requests reach the backend before AppException is
        // thrown.
        assertThrows(AppException.class, () -> ApiClient.downloadBitmap("https://res.example/none.jpg"));
        assertEquals(3, api.hits("/none.jpg"));
    }
}
