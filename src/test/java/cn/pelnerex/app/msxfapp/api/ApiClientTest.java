package cn.pelnerex.app.msxfapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.graphics.Bitmap;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.AppException;
import cn.pelnerex.app.msxfapp.common.FileUtils;
import cn.pelnerex.app.msxfapp.common.Md5Util;
import cn.pelnerex.app.msxfapp.data.db.CacheStore2;
import cn.pelnerex.app.msxfapp.data.db.WelcomeStore;
import cn.pelnerex.app.msxfapp.storage.local.CacheStore;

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
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Rule
    public TestBackend api = new TestBackend();

    private final AppContext app = AppContext.getInstance();

    @Before
    public void emptyStores() {
        // The stores are singletons that outlive a test's application.
        CacheStore.getInstance(app).clear();
        CacheStore2.getInstance(app).clear();
    }

    private static class Answers extends LinkedBlockingQueue<JSONObject> implements ApiCallback {
        public void onSuccess(JSONObject jo) {
            add(jo);
        }

        public void onFailure(JSONObject jo) {
            add(jo);
        }

        JSONObject next() throws InterruptedException {
            return poll(5, TimeUnit.SECONDS);
        }
    }

    private static MockResponse image() {
        Buffer png = new Buffer();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        return new MockResponse().setBody(png);
    }

    @Test
    public void requestPostsTheEncryptedFormAndHandsBackTheDecryptedReply() throws Exception {
        api.reply("/t", 7, "why", "{\"k\":\"v\"}");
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
        api.reply("/t", 0, "", "[1,2]");
        new HttpUtil().postForm("https://api.app.example/t", new JSONObject(), answers);
        assertEquals(2, ((JSONArray) answers.next().get("data")).size());
        api.route("/t", new MockResponse().setBody("{\"errCode\":0,\"data\":\"plain\"}"));
        new HttpUtil().postForm("https://api.app.example/t", new JSONObject(), answers);
        assertEquals("plain", answers.next().get("data"));
    }

    @Test
    public void aRefusedConnectionFailsWith500() throws Exception {
        api.server.shutdown();
        Answers answers = new Answers();
        new HttpUtil().request("https://api.app.example/t", new JSONObject(), answers);
        assertEquals(500, answers.next().getIntValue("errCode"));
    }

    @Test
    public void buildSignedUrlHashesTheSortedParamsAndTheAppKey() {
        JSONObject params = new JSONObject();
        params.put("b", "2");
        params.put("a", "1");
        params.put("Z", "");
        String key = "appKey=sKekOwtxDLr3B0mXEZCLdUJjGZDqOwBIaTHbR19fa3C6ixBV1D+tw7JyJRdGSFcN";
        assertEquals(Md5Util.md5("u?Z=&a=1&b=2&" + key), new HttpUtil().buildSignedUrl("u", params));
        assertEquals(Md5Util.md5("u?" + key), new HttpUtil().buildSignedUrl("u", null));
    }

    @Test
    public void fetchPageDataCachesEachPageAndQueuesItsKey() throws Exception {
        String[] ids = {"mm", "boy", "dm", "xy", "discovery", "bookshelf", "settings"};
        String[] keys = {"BOOKSTORE_PAGE_MM", "BOOKSTORE_PAGE_BOY", "BOOKSTORE_PAGE_DM", "BOOKSTORE_PAGE_XY",
                "BOOKSTORE_PAGELIST_DISCOVERY", "BOOKSHELF_PAGE_1", "APP_SETTINGS"};
        for (String path : new String[]{"/home/data", "/homelist/data", "/shelf/gets", "/setting/data"}) {
            api.reply(path, 0, "", "{\"at\":\"" + path + "\"}");
        }
        for (int i = 0; i < ids.length; i++) {
            if (i < 6) {
                ApiClient.fetchPageData(app, ids[i]);
            } else {
                ApiClient.fetchSettings(app);
            }
            RecordedRequest sent = api.take();
            assertEquals("api.app.example", sent.getHeader("Host"));
            String form = TestBackend.form(sent);
            assertTrue(form, form.contains((i == 4 ? "homeListModuleKey=" : "pageId=") + ids[i]));
            api.awaitCalls();
            assertEquals("{\"at\":\"" + sent.getPath() + "\"}", CacheStore.getInstance(app).get(keys[i]));
            assertEquals(keys[i], CacheStore2.getInstance(app).getItems("CACHE_QUEUE").getJSONObject(i).getString("value"));
        }
    }

    @Test
    public void anUnknownPageSendsNothingAndAnErrorReplyStoresNothing() throws Exception {
        ApiClient.fetchPageData(app, "nope");
        assertEquals(0, api.server.getRequestCount());
        api.reply("/shelf/gets", 1, "no", "{}");
        ApiClient.fetchPageData(app, "bookshelf");
        api.take();
        api.awaitCalls();
        assertNull(CacheStore.getInstance(app).get("BOOKSHELF_PAGE_1"));
        assertTrue(CacheStore2.getInstance(app).getItems("CACHE_QUEUE").isEmpty());
    }

    @Test
    public void preloadImagesSavesEachImageOnce() throws Exception {
        String a = "https://res.example/a.jpg";
        api.route("/a.jpg", image());
        api.route("/b.jpg", image());
        api.reply("/apk/AppCacheImg", 0, "", "{\"urls\":[\"" + a + "\",\"https://res.example/b.jpg\"]}");
        for (int i = 0; i < 2; i++) {
            ApiClient.preloadImages(app);
            api.take();
            api.awaitCalls();
        }
        assertEquals(1, api.hits("/a.jpg"));
        assertEquals(1, api.hits("/b.jpg"));
        assertTrue(new File(FileUtils.getDirPath(app, "preloadImages") + Md5Util.md5(a) + ".jpg").length() > 0);
    }

    @Test
    public void cacheWellcomeBackImagesSavesAndRecordsEachImage() throws Exception {
        api.route("/w.jpg", image());
        api.reply("/apk/wellbackimg2", 0, "", "[{\"keyid\":\"7\",\"startDate\":\"2024-01-02\",\"endDate\":\"2024-02-03\","
                + "\"downloadUrl\":\"https://res.example/w.jpg\"}]");
        ApiClient.cacheWellcomeBackImages(app);
        api.take();
        api.awaitCalls();
        assertTrue(new File(FileUtils.getDirPath(app, "wellcomeback") + "7-20240102-20240203.jpg").length() > 0);
        try (Cursor c = WelcomeStore.getInstance(app).getReadableDatabase().rawQuery("SELECT file_name FROM welcome_image", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("7-20240102-20240203.jpg", c.getString(0));
        }
        ApiClient.cacheWellcomeBackImages(app);
        api.take();
        api.awaitCalls();
        assertEquals(1, api.hits("/w.jpg"));
    }

    @Test
    public void downloadBitmapTriesThreeTimesThenThrows() throws Exception {
        try {
            ApiClient.downloadBitmap("https://res.example/none.jpg");
            fail();
        } catch (AppException e) {
            assertEquals(3, api.hits("/none.jpg"));
        }
    }
}
