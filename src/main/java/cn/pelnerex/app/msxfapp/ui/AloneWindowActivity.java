/*
 * Builds a secondary web window. onCreate reads the url extra; builds the handler, the JavaScript
 * bridge and the web clients; loads the resolved page; styles the toolbar; registers the page's
 * navigation handlers; and finally puts its page-stack controller on the stack. Toolbar changes
 * from the page are posted to the handler. The options menu is built from ActivityToolbar's state,
 * and taps go back to the page by item id. Activity results go to a pending file chooser first,
 * otherwise to the controller.
 */
package cn.pelnerex.app.msxfapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.api.CacheBridge;
import cn.pelnerex.app.msxfapp.api.CacheStorage;
import cn.pelnerex.app.msxfapp.api.DataStorage;
import cn.pelnerex.app.msxfapp.api.MsxfComm;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.common.ToastUtils;
import cn.pelnerex.app.msxfapp.jsbridge.JsBridgeHandler;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;
import cn.pelnerex.app.msxfapp.ui.handler.HandlerFactory;
import cn.pelnerex.app.msxfapp.ui.toolbar.ActivityToolbar;
import cn.pelnerex.app.msxfapp.ui.web.CustomWebChromeClient;
import cn.pelnerex.app.msxfapp.ui.web.CustomWebViewClient;
import cn.pelnerex.app.msxfapp.ui.web.PendingActivityResult;
import cn.pelnerex.app.msxfapp.update.AppUpdater;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 独立窗口
 *
 * The window customWindow.pushWindow opens: its own WebView with the toolbar the page styles
 * through customNavigation.setNavigationBar, and the pushed data handed over by
 * customWindow.getPushWindowData. The toolbar is the window's action bar: its menu, its visibility
 * and a pop menu are set by the page too, and the pushed config styles it when the window opens.
 */
public class AloneWindowActivity extends AppCompatActivity {

    /**
     * Shared app properties: the version for the user agent is read from it, and the final user
     * agent string is written back.
     */
    AppContext appContext = AppContext.getInstance();

    public String tag = "AloneWindowActivity";

    /**
     * Comes from HandlerFactory; JsBridgeHandler, MsxfComm and the toolbar bridge handlers all use
     * it.
     */
    private Handler handler;

    private WebView webView;
    private WebViewJavascriptBridge jsBridge;
    private PageStackController controller;
    private ActivityToolbar navigationBar;
    private MsxfComm msxfComm;

    CustomWebViewClient webViewClient;
    CustomWebChromeClient webChromeClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alone_window);
        webView = findViewById(R.id.webview);

        String url = getIntent().getStringExtra("url");
        // Without a url the window closes at once, before the bridge, toolbar or controller exist.
        if (StringUtils.isEmpty(url)) {
            ToastUtils.show(this, "界面加载失败，请重试");
            this.finish();
            return;
        }

        HandlerFactory handlerFactory = new HandlerFactory(this, this);
        handler = handlerFactory.handler;

        jsBridge = new WebViewJavascriptBridge(this, webView);

        // The clients are created before initWebSettings, which installs them; the WebViewClient
        // gets the bridge so that bridge URLs reach it.
        webViewClient = new CustomWebViewClient(this, this, jsBridge);
        webChromeClient = new CustomWebChromeClient(this, this);

        initWebSettings();

        // 注册js桥接方法
        new JsBridgeHandler(this, handler, jsBridge);

        webView.loadUrl(resolveUrl(url));

        navigationBar = new ActivityToolbar(this, this, jsBridge);

        // 默认白色工具栏, its back button closes the window; the page restyles it through
        // customNavigation.setNavigationBar. An opaque colour also moves the page below the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.navigation_back);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        // Any pushed config is applied after this, so its values override the white default.
        navigationBar.setToolbarColor("#FFFFFF", 1f, null);

        String config = getIntent().getStringExtra("config");
        if (!StringUtils.isEmpty(config)) {
            // config is JSON object text, styled through the same path the page's setNavigationBar
            // uses.
            navigationBar.setNavigationBar(JSON.parseObject(config));
        }

        registerJsHandlers();

        // setUp places this window above the last resumed one, and start hooks the keyboard
        // listener; both use the bridge built above.
        controller = new PageStackController(this, this, handler, jsBridge);
        controller.setUp();
        controller.start();
    }

    /**
     * 处理url: pages of the app (no http or file scheme) are routes of the app page, the page
     * bundle's when there is one, as in the other windows.
     */
    private String resolveUrl(String url) {
        // Example: "/detail?id=3" becomes "<web root>/index.html#/detail?id=3". Any url that
        // starts with http or file passes through unchanged.
        if (!url.startsWith("http") && !url.startsWith("file")) {
            url = AppUpdater.getInstance(this).getWebRoot() + "/index.html#" + url;
        }
        Logger.debug(tag, "fullUrl: " + url);
        return url;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings() {
        WebSettings webSettings = webView.getSettings();

        webSettings.setDefaultTextEncodingName("UTF-8");

        // Scripts are needed for the bridge and the exposed interfaces; file access lets pages
        // load from the unpacked bundle in the files folder.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Fixed at 100 so the system font-size setting does not scale the page text.
        webSettings.setTextZoom(100);
        String userAgentString = webSettings.getUserAgentString();
        String appBundleVersion = appContext.getProperty("appVersionName");
        // The app's version name follows a fixed marker at the end of the default agent; the full
        // string is stored as cn_app_useragent for other code to reuse.
        userAgentString = userAgentString + " xsBookStore/" + appBundleVersion;
        webSettings.setUserAgentString(userAgentString);
        appContext.setProperty("cn_app_useragent", userAgentString);
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Removes interfaces that older system WebViews register by themselves, leaving only the
        // objects added below.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversalObject");

        webView.addJavascriptInterface(new DataStorage(this), "dataStorage");
        webView.addJavascriptInterface(new CacheStorage(this), "cacheStorage");
        webView.addJavascriptInterface(new CacheBridge(this), "queueStorage");
        // Kept in a field because getPushWindowData reads the pushed data through it.
        msxfComm = new MsxfComm(this, handler);
        webView.addJavascriptInterface(msxfComm, "msxfAPI");

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    private void registerJsHandlers() {
        jsBridge.registerHandler("customWindow.getPushWindowData", (data, callback) -> {
            getPushWindowData(data, callback);
        });

        jsBridge.registerHandler("customNavigation.setNavigationBar", (data, callback) -> {
            // Each toolbar change is posted to the handler, so it runs after the bridge call
            // returns, on the handler's thread.
            handler.post(() -> navigationBar.setNavigationBar(data));
        });

        jsBridge.registerHandler("customNavigation.setOptionMenu", (data, callback) -> {
            handler.post(() -> navigationBar.setOptionMenuConfig(data));
        });

        jsBridge.registerHandler("customNavigation.setOptionMenuVisible", (data, callback) -> {
            handler.post(() -> navigationBar.setOptionMenuVisible(getStatus(data)));
        });

        jsBridge.registerHandler("customNavigation.setToolbarVisible", (data, callback) -> {
            handler.post(() -> navigationBar.setToolbarVisible(getStatus(data)));
        });

        jsBridge.registerHandler("customNavigation.showPopMenu", (data, callback) -> {
            handler.post(() -> navigationBar.showPopMenu(data));
        });
    }

    /**
     * Serializes and reparses data so it can be read as a JSON object whatever form it came in; an
     * absent status gives null.
     */
    private String getStatus(Object data) {
        return JSON.parseObject(JSON.toJSONString(data)).getString("status");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When the page has hidden the menu, no items are added; returning true still lets the
        // menu show.
        if (!navigationBar.menuHidden) {
            navigationBar.buildOptionMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        JSONObject callbackParam = new JSONObject();
        // The page gets the tapped item's id under index, e.g. {"index":2}; returning true marks
        // every item as handled here.
        callbackParam.put("index", item.getItemId());
        jsBridge.callHandler("customNavigation.setOptionMenuOnClickLinstener", callbackParam.toJSONString());
        return true;
    }

    // pushWindow keeps the data in the cache for this window; it is handed over once, later asks get none
    private void getPushWindowData(Object data, WebViewJavascriptBridge.BridgeCallback callback) {
        String pushWindowData = msxfComm.getPushWindowDataSync();

        // Answered with no data when none is kept, so the page does not wait for ever.
        if (callback != null) {
            // The reply always carries code 200, even when data is null.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", 200);
            jsonObject.put("msg", "");
            jsonObject.put("data", pushWindowData);
            callback.onResult(jsonObject);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A pending file chooser comes first: while its callback is set, any result, whatever its
        // request code, goes to the chrome client.
        if (PendingActivityResult.pendingCallback != null) {
            webChromeClient.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 10001 && data != null) {
            String result = data.getStringExtra("codedContent");
            if (!TextUtils.isEmpty(result)) {
                controller.setScanResult(result); // 回写数据
            }
        }
    }

    @Override
    protected void onResume() {
        // The WebView is resumed before and paused before the activity itself, so the page runs
        // only while the window is active.
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();

        // Makes this window the top of the stack and delivers, once, any data a closed window left
        // for it.
        if (controller != null) {
            controller.onResume();
        }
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
        // Detaches the clients so no callback reaches this activity, blanks the page and stops
        // loading, then destroys the view; nulling the field makes onResume and onPause skip it.
        if (webView != null) {
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
