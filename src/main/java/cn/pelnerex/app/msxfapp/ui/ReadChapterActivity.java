/*
 * Shows a chapter page full-screen in a web view, with the window marked secure, and links it to
 * native code with the same bridge set-up as the layer window. onCreate builds the bridge, web
 * clients and settings, loads the url built from the launch extra, and starts a
 * PageStackController that later receives resume data, scan results and resume events. Page script
 * can read one-shot push data, close the reader and hand data to the controller, or load another
 * route in place through redirectTo. onDestroy unregisters those handler names and destroys the
 * web view.
 */
package cn.pelnerex.app.msxfapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.api.CacheBridge;
import cn.pelnerex.app.msxfapp.api.CacheStorage;
import cn.pelnerex.app.msxfapp.api.DataStorage;
import cn.pelnerex.app.msxfapp.api.MsxfComm;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.common.ToastUtils;
import cn.pelnerex.app.msxfapp.storage.local.CacheStore;
import cn.pelnerex.app.msxfapp.jsbridge.JsBridgeHandler;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;
import cn.pelnerex.app.msxfapp.update.AppUpdater;
import cn.pelnerex.app.msxfapp.ui.handler.HandlerFactory;
import cn.pelnerex.app.msxfapp.ui.web.CustomWebChromeClient;
import cn.pelnerex.app.msxfapp.ui.web.CustomWebViewClient;
import cn.pelnerex.app.msxfapp.ui.web.PendingActivityResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;

public class ReadChapterActivity extends AppCompatActivity {

    AppContext appContext = AppContext.getInstance();

    public String tag = "ReadChapterActivity";

    private Handler handler;

    private WebView webView;
    private WebViewJavascriptBridge jsBridge;
    private PageStackController controller;

    CustomWebViewClient webViewClient;
    CustomWebChromeClient webChromeClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_FULLSCREEN hides the status bar.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        setContentView(R.layout.activity_reader);

        webView = findViewById(R.id.reader_webview);

        // The same handler is shared by JsBridgeHandler, MsxfComm, PageStackController and
        // closeReader.
        HandlerFactory handlerFactory = new HandlerFactory(this, this);
        handler = handlerFactory.handler;

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String config = intent.getStringExtra("config");

        // The bridge must exist before the web view client, and both clients before
        // initWebSettings installs them.
        jsBridge = new WebViewJavascriptBridge(this, webView);

        webViewClient = new CustomWebViewClient(this, this, jsBridge);
        webChromeClient = new CustomWebChromeClient(this, this);

        initWebSettings();

        // 注册js桥接方法
        new JsBridgeHandler(this, handler, jsBridge);

        webView.loadUrl(buildUrl(url));

        registerJsHandlers();

        // Created last. onResume, onActivityResult and closeReadChapter depend on it.
        controller = new PageStackController(this, this, handler, jsBridge);
        controller.setUp();
        controller.start();
    }

    /**
     * Posts message 1004 on the shared handler, then finishes. Only closeReadChapter calls it.
     */
    private void closeReader() {
        Message message = new Message();
        message.what = 1004;
        handler.sendMessage(message);
        this.finish();
    }

    private String buildUrl(String url) {
        // A missing url opens the root route; a route may be shorter than a scheme.
        url = url == null ? "" : url;
        if (!url.startsWith("http") && !url.startsWith("file")) {
            AppUpdater appUpdater = AppUpdater.getInstance(this);
            String upgradedDir = appUpdater.getUpgradedDir();
            if (!StringUtils.isEmpty(upgradedDir)) {
                url = upgradedDir + "/index.html#" + url;
            } else {
                url = "file:///android_asset/apphtml/index.html#" + url;
            }
        }

        Logger.debug(tag, "fullUrl: " + url);

        return url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings() {
        WebSettings webSettings = webView.getSettings();

        webSettings.setDefaultTextEncodingName("UTF-8");

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);//播放音频，多媒体需要用户手动？设置为false为可自动播放

        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextZoom(100);
        String userAgentString = webSettings.getUserAgentString();
        String appBundleVersion = appContext.getProperty("appVersionName");
        userAgentString = userAgentString + " xsBookStore/" + appBundleVersion;
        webSettings.setUserAgentString(userAgentString);
        appContext.setProperty("cn_app_useragent", userAgentString);
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);

        // Both scroll bars are always off here.
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Alpha 0 makes the web view fully transparent wherever the page draws nothing.
        webView.setBackgroundColor(Color.parseColor("#00000000"));

        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversalObject");

        webView.addJavascriptInterface(new DataStorage(this), "dataStorage");
        webView.addJavascriptInterface(new CacheStorage(this), "cacheStorage");
        webView.addJavascriptInterface(new CacheBridge(this), "queueStorage");
        webView.addJavascriptInterface(new MsxfComm(this, handler), "msxfAPI");

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * These names mirror unregisterJsHandlers. setNavigationBar is registered with an empty body,
     * so it does nothing and never answers.
     */
    private void registerJsHandlers() {
        jsBridge.registerHandler("customWindow.getPushWindowData", (data, callback) -> {
            getPushWindowData(data, callback);
        });

        jsBridge.registerHandler("reader.closeReadChapter", (data, callback) -> {
            closeReadChapter(data, callback);
        });

        jsBridge.registerHandler("customWindow.redirectTo", (data, callback) -> {
            redirectTo(data, callback);
        });

        jsBridge.registerHandler("customNavigation.setNavigationBar", (data, callback) -> {

        });
    }

    //处理JS内部的自定义协议
    private void getPushWindowData(Object data, WebViewJavascriptBridge.BridgeCallback callback) {
        // One-shot read: a non-empty value is removed, so the next call gets no data.
        CacheStore cacheStore = CacheStore.getInstance(appContext);
        String pushWindowData = cacheStore.get("event_on_pushwindow_data_key");
        Logger.debug(tag, "customWindow.getPushWindowData: " + pushWindowData);

        // 获取后清空
        if (!StringUtils.isEmpty(pushWindowData)) {
            cacheStore.remove("event_on_pushwindow_data_key");
        }

        // Answered with no data when none is kept, so the page does not wait for ever.
        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 200);
            jsonObject.put("msg", "");
            jsonObject.put("data", pushWindowData);
            callback.onResult(jsonObject);
        }
    }

    /**
     * The "data" string reaches controller.setResumeData before closeReader. If parsing throws,
     * the reader stays open, and the callback is never answered.
     */
    private void closeReadChapter(Object data, WebViewJavascriptBridge.BridgeCallback callback) {
        try {
            JSONObject paramObj = JSON.parseObject(JSON.toJSONString(data));

            // 回写数据
            String readerOnResumeData = paramObj == null ? null : paramObj.getString("data");

            if (!StringUtils.isEmpty(readerOnResumeData)) {
                controller.setResumeData(readerOnResumeData);
            }

            closeReader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs data carrying a non-empty "url"; otherwise a toast is shown and the page is left
     * unchanged. A non-empty "data" object is appended as url parameters, and on an encoding error
     * the url is used without them. The result goes through buildUrl, so routes resolve to
     * index.html, and loads in this same web view. The callback is never answered.
     */
    private void redirectTo(Object data, WebViewJavascriptBridge.BridgeCallback callback) {
        JSONObject paramObj = JSON.parseObject(JSON.toJSONString(data));

        String pageUrl = paramObj.getString("url");
        if (StringUtils.isEmpty(pageUrl)) {
            ToastUtils.show(appContext, "页面URL不能为空，请重试");
            return;
        }

        Logger.debug(tag, "orig url: " + pageUrl);

        JSONObject param = paramObj.getJSONObject("data");
        if (param != null && !param.isEmpty()) {
            try {
                pageUrl = StringUtils.appendUrlParams(pageUrl, param);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        Logger.debug(tag, "param url: " + pageUrl);
        Logger.debug(tag, "paramObj: " + param);

        webView.loadUrl(buildUrl(pageUrl));
    }

    /**
     * Removes exactly the names added in registerJsHandlers.
     */
    private void unregisterJsHandlers() {
        jsBridge.removeHandler("customWindow.getPushWindowData");
        jsBridge.removeHandler("reader.closeReadChapter");
        jsBridge.removeHandler("customWindow.redirectTo");
        jsBridge.removeHandler("customNavigation.setNavigationBar");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pending callback takes every result. Otherwise request 10001's codedContent text is
        // passed to controller.setScanResult.
        if (PendingActivityResult.pendingCallback != null) {
            webChromeClient.onActivityResult(requestCode, resultCode, data);
        } else {
            switch (requestCode) {
                case 10001:
                    if (data != null) {
                        String result = data.getStringExtra("codedContent");
                        if (!TextUtils.isEmpty(result)) {
                            controller.setScanResult(result); // 回写数据
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent only; the page is not reloaded.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();

        controller.onResume();
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Handlers go first, then the clients are detached before the web view is blanked, cleared
        // and destroyed.
        unregisterJsHandlers();

        if (webView != null) {
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
