/*
 * Shows a web page in a window pinned to the bottom of the screen and sized from launch extras,
 * with an optional native title bar and close control, and links the page to native code through a
 * JavaScript bridge. onCreate reads the extras, sizes and styles the window, builds the bridge,
 * web clients, settings and JS handlers, loads the url, and last starts a PageStackController that
 * later receives resume data, scan results and resume events. The close button, a downward fling
 * and the page's closeLayerWindow call all end in closeLayer. onDestroy removes the handler names
 * registered in onCreate and tears the web view down.
 */
package cn.pelnerex.app.msxfapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.api.CacheBridge;
import cn.pelnerex.app.msxfapp.api.CacheStorage;
import cn.pelnerex.app.msxfapp.api.DataStorage;
import cn.pelnerex.app.msxfapp.api.MsxfComm;
import cn.pelnerex.app.msxfapp.common.AppInfoProvider;
import cn.pelnerex.app.msxfapp.common.IconSpan;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.StringUtils;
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

import java.lang.reflect.Field;

public class LayerActivity extends BaseActivity {

    /**
     * Shared application object; it supplies appVersionName for the user agent and receives the
     * finished user agent string.
     */
    AppContext appContext = AppContext.getInstance();

    public String tag = "LayerActivity";

    private Handler handler;

    private WebView webView;
    private WebViewJavascriptBridge jsBridge;
    private PageStackController controller;

    CustomWebViewClient webViewClient;
    CustomWebChromeClient webChromeClient;

    /**
     * Stays null unless scrollEnabled is true, so every use must check that flag first.
     */
    private GestureDetector gestureDetector; //定义手势
    /**
     * True only when windowConfig.scrollEnabled is exactly "YES". It turns on fling-to-close and
     * the vertical scroll bar, and initWebSettings reads it, so it must be set before that method
     * runs.
     */
    private boolean scrollEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_layer);

        webView = findViewById(R.id.layer_webview);

        // The same handler is shared by JsBridgeHandler, MsxfComm, PageStackController and
        // closeLayer.
        HandlerFactory handlerFactory = new HandlerFactory(this, this);
        handler = handlerFactory.handler;

        AppInfoProvider appInfoProvider = AppInfoProvider.getInstance(this);

        int screenWidth = appInfoProvider.getScreenWidth();
        int windowHeight = 0;

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        String windowConfigJson = intent.getStringExtra("windowConfig");
        String titleConfigJson = intent.getStringExtra("titleConfig");
        String hideTitle = intent.getStringExtra("hideTitle");
        String hasGestureClose = intent.getStringExtra("hasGestureClose");

        // Without windowConfig the window is 400 dp tall and scrolling stays off. With it, both
        // values come from its fields, and either may be null.
        String windowConfigHeight = "400";
        String windowConfigScrollEnabled = "";
        if (!StringUtils.isEmpty(windowConfigJson)) {
            JSONObject windowConfig = JSON.parseObject(windowConfigJson);
            windowConfigHeight = windowConfig.getString("height");
            windowConfigScrollEnabled = windowConfig.getString("scrollEnabled");
        }

        // "height" is an integer string in dp. A missing value falls back to 400 dp, and a
        // non-numeric one makes Integer.parseInt throw, so onCreate fails. Example: "300" at
        // density 3.0 gives 900 px.
        if (!StringUtils.isEmpty(windowConfigHeight)) {
            windowHeight = dpToPx(Integer.parseInt(windowConfigHeight));
        } else {
            windowHeight = dpToPx(400);
        }

        if ("YES".equals(windowConfigScrollEnabled)) {
            scrollEnabled = true;
        }

        // A hidden title adds 44 dp, the height the title text gets below, and titleConfig is then
        // ignored. Example: 400 dp at density 2.0 gives 800 + 88 = 888 px. With neither extra, the
        // title views keep their layout defaults.
        if ("YES".equals(hideTitle)) {
            windowHeight += dpToPx(44);
        } else if (!StringUtils.isEmpty(titleConfigJson)) {
            JSONObject titleConfig = JSON.parseObject(titleConfigJson);
            String backgroundColor = titleConfig.getString("backgroundColor");
            if (!StringUtils.isEmpty(backgroundColor)) {
                LinearLayout layer_TitleBox_Frame = findViewById(R.id.layer_TitleBox_Frame);
                // "transparent" is matched by name because Color.parseColor does not know it. Any
                // other value must be a form parseColor accepts, or it throws
                // IllegalArgumentException.
                if (backgroundColor.equals("transparent")) {
                    layer_TitleBox_Frame.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    layer_TitleBox_Frame.setBackgroundColor(Color.parseColor(backgroundColor));
                }
            }

            String titleFontSize = titleConfig.getString("titleFontSize");
            String title = titleConfig.getString("title");
            String titleAlign = titleConfig.getString("titleAlign");
            TextView layer_TitleBox_Title = findViewById(R.id.layer_TitleBox_Title);
            // The title is as wide as the screen minus the 54 dp that the close control gets
            // below.
            layer_TitleBox_Title.setWidth(screenWidth - dpToPx(54));
            layer_TitleBox_Title.setHeight(dpToPx(44));
            layer_TitleBox_Title.setTextColor(Color.BLACK);
            layer_TitleBox_Title.setText(title);
            // Without a font size or alignment the title keeps its default size and is centred.
            if (!StringUtils.isEmpty(titleFontSize)) {
                layer_TitleBox_Title.setTextSize(Float.parseFloat(titleFontSize));
            }
            if ("left".equals(titleAlign)) {
                layer_TitleBox_Title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else {
                layer_TitleBox_Title.setGravity(Gravity.CENTER);
            }

            String closeTitle = titleConfig.getString("closeTitle");
            String closeTitleFontSize = titleConfig.getString("closeTitleFontSize");
            String closeIcon = titleConfig.getString("closeIcon");
            final TextView layer_TitleBox_Close = findViewById(R.id.layer_TitleBox_Close);
            layer_TitleBox_Close.setGravity(Gravity.CENTER);
            layer_TitleBox_Close.setTextColor(Color.BLACK);
            layer_TitleBox_Close.setWidth(dpToPx(54));
            layer_TitleBox_Close.setHeight(dpToPx(44));

            // An icon takes precedence over closeTitle. Its name is lower-cased and prefixed, so
            // "Close" looks up R.drawable.navigation_close.
            if (!StringUtils.isEmpty(closeIcon)) {
                String iconKey = "navigation_" + closeIcon.toLowerCase();
                final int resDrawable = getDrawableId(iconKey);

                // resDrawable is -1 when getDrawableId finds no field, and it is passed on as it
                // is.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resDrawable);
                IconSpan span = new IconSpan(this, bitmap, DynamicDrawableSpan.ALIGN_BASELINE);

                // The span covers all four characters (0 to 4), so the close control shows the
                // bitmap in place of the placeholder text.
                SpannableString ss = new SpannableString("icon");
                ss.setSpan(span, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                layer_TitleBox_Close.setText(ss);
            } else {
                // A fixed default label is used when the page gives neither an icon nor a
                // closeTitle.
                if (StringUtils.isEmpty(closeTitle)) {
                    closeTitle = "关闭";
                }

                layer_TitleBox_Close.setText(closeTitle);
                if (!StringUtils.isEmpty(closeTitleFontSize)) {
                    layer_TitleBox_Close.setTextSize(Float.parseFloat(closeTitleFontSize));
                }
            }

            layer_TitleBox_Close.setOnClickListener(view -> onCloseClicked(view));
        }

        // Runs after every height adjustment above, so the hidden-title extra is included.
        this.setWindowSize(screenWidth, windowHeight);

        if (scrollEnabled) {
            initGestureDetector();
        }

        // Order matters: the web view client needs the bridge, and initWebSettings installs both
        // clients and hands the handler to MsxfComm, so all of them must exist first.
        jsBridge = new WebViewJavascriptBridge(this, webView);

        webViewClient = new CustomWebViewClient(this, this, jsBridge);
        webChromeClient = new CustomWebChromeClient(this, this);

        initWebSettings();

        // 注册js桥接方法
        new JsBridgeHandler(this, handler, jsBridge);

        webView.loadUrl(buildUrl(url));

        registerJsHandlers();

        // Created last. onResume, onActivityResult and closeLayerWindow all use controller, so it
        // must be set before any of them runs.
        controller = new PageStackController(this, this, handler, jsBridge);
        controller.setUp();
        controller.start();
    }

    /**
     * Posts message 1004 on the shared handler before finishing. All three close paths go through
     * here.
     */
    private void closeLayer() {
        Message message = new Message();
        message.what = 1004;
        handler.sendMessage(message);
        this.finish();
    }

    /**
     * Looks the name up as a public static field of R.drawable by reflection and returns its int
     * value. A missing or unreadable field prints the stack trace and yields -1.
     */
    private int getDrawableId(String name) {
        try {
            Field field = R.drawable.class.getField(name);
            return field.getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException | SecurityException e) {
            e.printStackTrace();
        }

        return -1;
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

    /**
     * The result is truncated toward zero. Example: 54 dp at density 2.75 is 148.5, which becomes
     * 148 px.
     */
    private int dpToPx(int dp) {
        AppInfoProvider appInfoProvider = AppInfoProvider.getInstance(this);
        return (int) (dp * appInfoProvider.getDensity());
    }

    /**
     * Called only when scrollEnabled is true, so gestureDetector is only non-null in that case.
     */
    private void initGestureDetector() {
        // 实例化手势
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                // Flings slower than 100 px/s vertically are consumed and do nothing.
                float absVelocityY = Math.abs(velocityY);

                if (absVelocityY < 100) {
                    return true;
                }

                // y is positive when the finger moved down. Example: a fling from rawY 300 to 560
                // gives 260 > 200, which closes the layer. An upward move over 200 px is consumed
                // without closing, and anything else goes to the default handling.
                float y = up.getRawY() - down.getRawY();

                if (y > 200) {
                    closeLayer();
                    return true;
                } else if (down.getRawY() - up.getRawY() > 200) {
                    return true;
                }

                return super.onFling(down, up, velocityX, velocityY);
            }
        });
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
        // The app version is appended as " xsBookStore/<version>", and the full string is stored
        // under cn_app_useragent so other code can read the same value.
        String userAgentString = webSettings.getUserAgentString();
        String appBundleVersion = appContext.getProperty("appVersionName");
        userAgentString = userAgentString + " xsBookStore/" + appBundleVersion;
        webSettings.setUserAgentString(userAgentString);
        appContext.setProperty("cn_app_useragent", userAgentString);
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);

        // The vertical scroll bar shows only in scrolling mode; the horizontal one is always off.
        if (this.scrollEnabled) {
            webView.setVerticalScrollBarEnabled(true);
        } else {
            webView.setVerticalScrollBarEnabled(false);
        }
        webView.setHorizontalScrollBarEnabled(false);

        webView.setBackgroundColor(Color.parseColor("#FFFFFF"));

        // Three interface names are removed first, then four Java objects are exposed to page
        // script under the global names given.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversalObject");

        webView.addJavascriptInterface(new DataStorage(this), "dataStorage");
        webView.addJavascriptInterface(new CacheStorage(this), "cacheStorage");
        webView.addJavascriptInterface(new CacheBridge(this), "queueStorage");
        webView.addJavascriptInterface(new MsxfComm(this, handler), "msxfAPI");

        // The clients are installed last, after every setting is in place.
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Each name here must match one in unregisterJsHandlers, or it stays registered after destroy.
     */
    private void registerJsHandlers() {
        jsBridge.registerHandler("customWindow.getPushWindowData", (data, callback) -> {
            getPushWindowData(data, callback);
        });

        jsBridge.registerHandler("customLayerWindow.closeLayerWindow", (data, callback) -> {
            closeLayerWindow(data, callback);
        });

        jsBridge.registerHandler("customLayerWindow.setOnResumeEventId", (data, callback) -> {
            setOnResumeEventId(data, callback);
        });

        jsBridge.registerHandler("customNavigation.setNavigationBar", (data, callback) -> {
            setNavigationBar(data, callback);
        });
    }

    //处理JS内部的自定义协议
    private void getPushWindowData(Object data, WebViewJavascriptBridge.BridgeCallback callback) {
        // Push data is read once. A non-empty value is removed after reading, so the next call
        // gets no data.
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
     * data is round-tripped through JSON text so that any incoming shape becomes a JSONObject. A
     * non-empty "data" string is handed to controller.setResumeData before the close. The callback
     * is never answered, and if parsing throws, the trace is printed and the layer stays open.
     */
    private void closeLayerWindow(Object data, WebViewJavascriptBridge.BridgeCallback callback) {
        try {
            JSONObject paramObj = JSON.parseObject(JSON.toJSONString(data));

            // 回写数据
            String layerWindowOnResumeData = paramObj == null ? null : paramObj.getString("data");

            if (!StringUtils.isEmpty(layerWindowOnResumeData)) {
                controller.setResumeData(layerWindowOnResumeData);
            }

            closeLayer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only logs. It is registered so that calls from the page find a handler.
     */
    private void setOnResumeEventId(Object data, WebViewJavascriptBridge.BridgeCallback callback) {
        Logger.debug(tag, "customLayerWindow.setOnResumeEventId 占位用的空方法");
    }

    /**
     * Only logs, like setOnResumeEventId.
     */
    private void setNavigationBar(Object data, WebViewJavascriptBridge.BridgeCallback callback) {
        Logger.debug(tag, "customNavigation.setNavigationBar 占位用的空方法");
    }

    private void onCloseClicked(View view) {
        closeLayer();
    }

    /**
     * Removes exactly the four names added in registerJsHandlers.
     */
    private void unregisterJsHandlers() {
        jsBridge.removeHandler("customWindow.getPushWindowData");
        jsBridge.removeHandler("customLayerWindow.closeLayerWindow");
        jsBridge.removeHandler("customLayerWindow.setOnResumeEventId");
        jsBridge.removeHandler("customNavigation.setNavigationBar");
    }

    /**
     * Pins the window to the bottom and zeroes the decor padding, so the given width and height
     * are used in full.
     */
    private void setWindowSize(int width, int height) {
        //获取页面显示，窗口
        Window window = this.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.getDecorView().setPadding(0, 0, 0, 0);
        //修改宽高
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.height = height;
        windowParams.width = width;

        window.setAttributes(windowParams);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // While a pending callback is set, every result goes to the chrome client, whatever its
        // request code. Otherwise only 10001 is handled; it reads codedContent, the extra
        // ScanActivity puts on its result, and passes non-empty text to the controller.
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
        // Only later getIntent calls see the new extras. onCreate has already read the old ones,
        // so the page is not reloaded.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {
        // The null check matters because onDestroy clears webView.
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();

        // Runs after super.onResume, and relies on onCreate having created controller.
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
        // The JS handlers are removed while the bridge and web view still exist.
        unregisterJsHandlers();

        if (webView != null) {
            // The clients are detached first, so the blank load and stop below raise no callbacks
            // into this activity's clients.
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.removeAllViews();
            webView.destroy();
            // Clearing the field makes the onResume and onPause guards skip the destroyed view.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only gets touches no view consumed. The detector's result is
        // ignored, and super's result is returned.
        if (scrollEnabled) {
            gestureDetector.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }
}
