/*
 * Asks the app's server for three kinds of data and acts on each reply: image URLs to preload,
 * page or settings JSON to cache, and welcome-back images to save and record. Every request is
 * built the same way. The provider's parameters and the user token are combined, each value is
 * percent-encoded, and a sign computed over them is added last before the result goes to
 * HttpUtil.request. That call returns once the request is queued, so the public methods return
 * before any reply arrives. The callbacks run later, off the calling thread, and do their
 * downloads there through downloadBitmap.
 */
package cn.pelnerex.app.msxfapp.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.AppException;
import cn.pelnerex.app.msxfapp.common.AppInfoProvider;
import cn.pelnerex.app.msxfapp.common.BitmapSaver;
import cn.pelnerex.app.msxfapp.common.FileUtils;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.Md5Util;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.download.WelcomeImage;
import cn.pelnerex.app.msxfapp.data.db.WelcomeStore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

public class ApiClient {

    /**
     * Requests the AppCacheImg list and saves each image not yet on disk under the preloadImages
     * directory. A reply with a nonzero errCode only logs errMsg, and an empty reply does nothing.
     */
    public static void preloadImages(final AppContext context) throws AppException {
        try {
            ApiCallback callback = new ApiCallback() {
                @Override
                public void onFailure(JSONObject jsonObject) {
                    Logger.log("ApiClient", "onFailure");
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if(jsonObject != null && !jsonObject.isEmpty()) {
                        // getIntValue gives 0 when errCode is missing, so a reply without it
                        // counts as success.
                        int errCode = jsonObject.getIntValue("errCode");
                        if(errCode == 0) {
                            JSONObject dataJo = jsonObject.getJSONObject("data");
                            JSONArray urls = dataJo.getJSONArray("urls");
                            String directory = FileUtils.getDirPath(context, "preloadImages");

                            for(int i = 0; i < urls.size(); ++i) {
                                String pic = urls.getString(i);
                                if(!StringUtils.isEmpty(pic)) {
                                    // Naming the file by the MD5 of its URL maps the same URL to
                                    // the same file, so a URL saved on an earlier run is not
                                    // fetched again.
                                    String fileName = directory + Md5Util.md5(pic) + ".jpg";
                                    if(!FileUtils.exists(fileName)) {
                                        // A failed download or save is printed, and the loop goes
                                        // on to the next URL.
                                        try {
                                            // This blocks for up to three tries with pauses, on
                                            // the thread running the callback.
                                            Bitmap bitmap = downloadBitmap(pic);
                                            BitmapSaver.save(context, fileName, bitmap, 100);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            Logger.log("ApiClient", "errMsg: " + jsonObject.getString("errMsg"));
                        }
                    }
                }
            };
            // A new object, so the token and later keys can be added alongside the provider's
            // values.
            JSONObject params = new JSONObject();

            AppInfoProvider provider = AppInfoProvider.getInstance(context);
            JSONObject inner = provider.getParams();
            Iterator<String> it = inner.keySet().iterator();
            while(it.hasNext()) {
                String key = it.next();
                String value = inner.getString(key);
                // Null or empty values become "" so every key is still sent and signed.
                if(StringUtils.isEmpty(value)) {
                    value = "";
                }
                params.put(key, value);
            }
            // The provider's object is emptied once its values are copied.
            inner.clear();

            String token = context.getProperty("cn_app_user_token");
            // With no stored token the key is still sent, with an empty value.
            if(TextUtils.isEmpty(token)) {
                token = "";
            }

            params.put("token", token);

            // Each value is percent-encoded in RFC 3986 style: in the URLEncoder output, * becomes
            // %2A, + becomes %20 and %7E goes back to ~, so "a b*~" becomes "a%20b%2A~".
            JSONObject encodedParams = new JSONObject();
            Iterator<String> it2 = params.keySet().iterator();
            while(it2.hasNext()) {
                String key = it2.next();
                String value = params.getString(key);
                if(!TextUtils.isEmpty(value)) {
                    value = URLEncoder.encode(value, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
                }
                else {
                    value = "";
                }
                encodedParams.put(key, value);
            }
            HttpUtil httpUtil = new HttpUtil();
            // The sign covers the encoded values. It must be computed before "sign" is added, or
            // the sign would be part of its own input.
            String sign = httpUtil.createSign("https://api.app.example/apk/AppCacheImg", encodedParams);

            encodedParams.put("sign", sign);

            // Returns at once; the reply reaches callback later.
            httpUtil.request("https://api.app.example/apk/AppCacheImg", encodedParams, callback);
        }
        catch(Exception e) {
            // Only failures while building the request land here; network errors reach the
            // callback's onFailure.
            Logger.log("ApiClient", "Exception: " + e.getMessage());
            throw AppException.network(e);
        }
    }

    /**
     * Fetches one page's data and caches it. pageId picks the cache key and endpoint: "boy" gives
     * BOOKSTORE_PAGE_BOY at home/data, and "discovery" gives BOOKSTORE_PAGELIST_DISCOVERY at
     * homelist/data. Matching is case-sensitive. A null pageId makes the switch throw, which
     * surfaces as AppException.network.
     */
    public static void fetchPageData(final AppContext context, String pageId) throws AppException {
        try {
            String key = null, url = null;
            switch(pageId) {
                case "mm": case "boy": case "dm": case "xy":
                    key = "BOOKSTORE_PAGE_" + pageId.toUpperCase();
                    url = "https://api.app.example/home/data";
                    break;
                case "discovery":
                    key = "BOOKSTORE_PAGELIST_" + pageId.toUpperCase();
                    url = "https://api.app.example/homelist/data";
                    break;
                case "bookshelf":
                    key = "BOOKSHELF_PAGE_1";
                    url = "https://api.app.example/shelf/gets";
                    break;
                case "settings":
                    key = "APP_SETTINGS";
                    url = "https://api.app.example/setting/data";
                    break;
            }
            // An unlisted pageId leaves key null, so nothing is sent.
            if(TextUtils.isEmpty(key)) {
                return;
            }
            // Copied to a final local because the callback class reads it.
            final String finalCacheKey = key;
            ApiCallback callback = new ApiCallback() {
                @Override
                public void onFailure(JSONObject jsonObject) {
                    Logger.log("ApiClient", "onFailure");
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if(jsonObject != null && !jsonObject.isEmpty()) {
                        // A nonzero errCode logs errMsg and leaves the cache untouched.
                        if(jsonObject.getIntValue("errCode") != 0) {
                            Logger.log("ApiClient", "errMsg: " + jsonObject.getString("errMsg"));
                            return;
                        }
                        // Any JSON type is stored through its string form; a reply without data
                        // changes nothing.
                        Object obj = jsonObject.get("data");
                        if(obj == null) {
                            return;
                        }
                        CacheStorage storage = new CacheStorage(context);
                        // The data is stored first. Then the key is queued in CACHE_QUEUE, where a
                        // page can read it through CacheBridge.getItems.
                        storage.setItem(finalCacheKey, obj.toString(), "31536000");
                        CacheBridge cacheBridge = new CacheBridge(context);
                        cacheBridge.pushItem("CACHE_QUEUE", finalCacheKey);
                    }
                }
            };
            JSONObject params = new JSONObject();
            AppInfoProvider provider = AppInfoProvider.getInstance(context);
            JSONObject inner = provider.getParams();
            Iterator<String> it = inner.keySet().iterator();
            while(it.hasNext()) {
                String k = it.next();
                String v = inner.getString(k);
                if(StringUtils.isEmpty(v)) {
                    v = "";
                }
                params.put(k, v);
            }
            inner.clear();
            String token = context.getProperty("cn_app_user_token");
            if(TextUtils.isEmpty(token)) {
                token = "";
            }
            params.put("token", token);
            // Added before encoding so that the sign covers it. Only discovery sends its id as
            // homeListModuleKey; the other ids go as pageId.
            params.put(pageId.equalsIgnoreCase("discovery") ? "homeListModuleKey" : "pageId", pageId);
            JSONObject encodedParams = new JSONObject();
            Iterator<String> it2 = params.keySet().iterator();
            while(it2.hasNext()) {
                String k = it2.next();
                String v = params.getString(k);
                if(!TextUtils.isEmpty(v)) {
                    v = URLEncoder.encode(v, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
                }
                else {
                    v = "";
                }
                encodedParams.put(k, v);
            }
            HttpUtil httpUtil = new HttpUtil();
            // Same signing rule as preloadImages: the sign covers the encoded params, page key
            // included, and is added afterwards.
            String sign = httpUtil.createSign(url, encodedParams);
            encodedParams.put("sign", sign);
            // The URL chosen by the switch is both signed and requested, so the two must stay the
            // same.
            httpUtil.request(url, encodedParams, callback);
        }
        catch(Exception e) {
            Logger.log("ApiClient", "Exception: " + e.getMessage());
            throw AppException.network(e);
        }
    }

    /**
     * Fetches the app settings as fetchPageData does, stored under "APP_SETTINGS".
     */
    public static void fetchSettings(final AppContext context) throws AppException {
        fetchPageData(context, "settings");
    }

    /**
     * Fetches the welcome-back entries. For each entry with a download URL whose image is not yet
     * saved, it downloads the image into the wellcomeback directory and records the entry in
     * WelcomeStore.
     */
    public static void cacheWellcomeBackImages(final AppContext context) throws AppException {
        try {
            ApiCallback callback = new ApiCallback() {
                @Override
                public void onFailure(JSONObject jsonObject) {
                    Logger.log("ApiClient", "onFailure");
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if(jsonObject != null && !jsonObject.isEmpty()) {
                        int errCode = jsonObject.getIntValue("errCode");
                        if(errCode == 0) {
                            // data must be an array here; each element is read as one
                            // WelcomeImage.
                            JSONArray jArray = jsonObject.getJSONArray("data");
                            for(int i = 0; i < jArray.size(); ++i) {
                                JSONObject json = jArray.getJSONObject(i);
                                WelcomeImage wi = WelcomeImage.fromJson(json);
                                String directory = FileUtils.getDirPath(context, "wellcomeback");
                                String pic = wi.getDownloadUrl();
                                // An entry without a URL is skipped; later entries are still handled.
                                if(StringUtils.isEmpty(pic)) {
                                    continue;
                                }
                                // Hyphens are dropped from both dates, so keyId 7 with dates "1-2"
                                // and "3-4" gives "7-12-34", saved as 7-12-34.jpg.
                                String fileName = wi.getKeyId() + "-" + wi.getStartDate().replace("-", "") + "-" + wi.getEndDate().replace("-", "");
                                List<File> files = FileUtils.listFiles(directory);
                                // Every listed file is compared, ignoring case. A match skips only
                                // this entry, whose image is already saved.
                                boolean saved = false;
                                for(File file : files) {
                                    saved |= file.getName().equalsIgnoreCase(fileName + ".jpg");
                                }
                                if(saved) {
                                    continue;
                                }
                                try {
                                    Bitmap bitmap = downloadBitmap(pic);
                                    BitmapSaver.save(context, directory + fileName + ".jpg", bitmap, 100);
                                    // fileName is added only after the image is saved, so
                                    // WelcomeStore records an entry only when its file was
                                    // written. A failed download leaves the store as it was.
                                    json.put("fileName", fileName + ".jpg");
                                    WelcomeStore store = WelcomeStore.getInstance(context);
                                    store.save(json);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        else {
                            Logger.log("ApiClient", "errMsg: " + jsonObject.getString("errMsg"));
                        }
                    }
                }
            };
            JSONObject params = new JSONObject();

            AppInfoProvider provider = AppInfoProvider.getInstance(context);
            JSONObject inner = provider.getParams();
            Iterator<String> it = inner.keySet().iterator();
            while(it.hasNext()) {
                String key = it.next();
                String value = inner.getString(key);
                if(StringUtils.isEmpty(value)) {
                    value = "";
                }
                params.put(key, value);
            }
            inner.clear();

            String token = context.getProperty("cn_app_user_token");
            if(TextUtils.isEmpty(token)) {
                token = "";
            }

            params.put("token", token);

            JSONObject encodedParams = new JSONObject();
            Iterator<String> it2 = params.keySet().iterator();
            while(it2.hasNext()) {
                String key = it2.next();
                String value = params.getString(key);
                if(!TextUtils.isEmpty(value)) {
                    value = URLEncoder.encode(value, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
                }
                else {
                    value = "";
                }
                encodedParams.put(key, value);
            }
            HttpUtil httpUtil = new HttpUtil();
            String sign = httpUtil.createSign("https://api.app.example/apk/wellbackimg2", encodedParams);

            encodedParams.put("sign", sign);

            // This URL must match the one passed to createSign above, since the sign includes it.
            httpUtil.request("https://api.app.example/apk/wellbackimg2", encodedParams, callback);
        }
        catch(Exception e) {
            Logger.log("ApiClient", "Exception: " + e.getMessage());
            throw AppException.network(e);
        }
    }

    /**
     * Tries up to 3 times with a 1-second pause between tries. After the third failure it throws
     * AppException.http for a malformed URL and AppException.network for an I/O error. It blocks
     * the calling thread, so it must not run on the main thread. An interrupt during a pause ends
     * the tries at once with that exception, the interrupt kept.
     */
    public static Bitmap downloadBitmap(String imageUrl) throws AppException {
        Bitmap bitmap = null;
        int count = 0;
        // At most three tries: every path through the body returns, or throws once count reaches
        // 3.
        while(count < 3) {
            try {
                // Each try opens a fresh connection.
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Reads time out after 5000 ms; a timeout is an IOException and counts as a failed
                // try.
                connection.setReadTimeout(5000);
                InputStream inputStream = connection.getInputStream();
                // A stream that BitmapFactory cannot decode gives null, which is returned without
                // another try.
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                return bitmap;
            } catch (MalformedURLException e) {
                count++;
                // count holds the failed tries; the third failure throws instead of pausing.
                if(count >= 3) {
                    e.printStackTrace();
                    throw AppException.http(e);
                }
                try {
                    Thread.sleep(1000);    //休眠1秒
                } catch (InterruptedException e2) {
                    // Cancelled: keep the interrupt and stop trying.
                    Thread.currentThread().interrupt();
                    // The URL error, not the interrupt, is what is thrown.
                    throw AppException.http(e);
                }
            } catch (IOException e) {
                count++;
                if(count >= 3) {
                    e.printStackTrace();
                    throw AppException.network(e);
                }
                try {
                    Thread.sleep(1000);    //休眠1秒
                } catch (InterruptedException e2) {
                    Thread.currentThread().interrupt();
                    throw AppException.network(e);
                }
            }
        }
        return bitmap;
    }

}
