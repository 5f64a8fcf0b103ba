/*
 * Hosts the app's web interface in one WebView and connects the page to native features. onCreate
 * builds the WebView, exposes four JavaScript interfaces and a message bridge, then loads either a
 * start page or a book page chosen from the launching intent. Native work the page asks for
 * reaches messageHandler as numbered messages: sharing, status bar colour, brightness,
 * keep-screen-on, hiding the keyboard and toasts. Keyboard, network and pause/resume events go
 * back to the page through jsBridge.callHandler. A page file input is answered through
 * uploadCallback after a popup lets the user pick the camera or the album, and onActivityResult or
 * a cancel delivers the result.
 */
package cn.pelnerex.app.msxfapp.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.pelnerex.app.macolib.StatusBarUtils;
import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.api.CacheStorage;
import cn.pelnerex.app.msxfapp.api.DataStorage;
import cn.pelnerex.app.msxfapp.api.MsxfComm;
import cn.pelnerex.app.msxfapp.api.Third;
import cn.pelnerex.app.msxfapp.result.model.StatusResult;
import cn.pelnerex.app.msxfapp.common.DialogUtils;
import cn.pelnerex.app.msxfapp.common.KeyboardUtils;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.MediaUtils;
import cn.pelnerex.app.msxfapp.common.PopupWindowHelper;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.common.UpdateCallback;
import cn.pelnerex.app.msxfapp.common.UpdateChecker;
import cn.pelnerex.app.msxfapp.jsbridge.JsBridgeHandler;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;
import cn.pelnerex.app.msxfapp.permission.PermissionActivity;
import cn.pelnerex.app.msxfapp.permission.PermissionChecker;
import cn.pelnerex.app.msxfapp.service.NetworkReceiver;
import cn.pelnerex.app.msxfapp.service.NetworkStateService;

import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMEmoji;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMMin;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.media.UMusic;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launching intent's data decides the first URL, and the activity keeps the single WebView in
 * a static field so static helpers can reach it.
 */
public class WorkActivity extends BaseActivity {
    /**
     * This field is static so that goToUrl and pageReload can reach it. It is null before onCreate
     * and after onDestroy, so those methods may only be called while a WorkActivity is alive.
     */
    private static WebView webView;
    private static String logTag = "WorkActivity";

    private WebViewJavascriptBridge jsBridge;
    private JsBridgeHandler jsHandler;
    /**
     * Stays false until the first onPageFinished; appStatusChange reads it and sends nothing to
     * the page before that.
     */
    private boolean pageFinished = false;
    /**
     * The pending answer to the page's file input. At most one is kept, and
     * uploadCallbackAboveLReceiveValue clears it after delivering a value so it is answered only
     * once.
     */
    private ValueCallback<Uri[]> uploadCallback;
    /**
     * The URIs the next call to uploadCallbackAboveLReceiveValue hands to the page; null means the
     * page gets nothing.
     */
    private Uri[] uploadUris = null;
    /**
     * Set by takePhoto before the camera opens and read back in onActivityResult, because the
     * camera writes to this URI rather than returning one.
     */
    private Uri cameraUri;

    AppContext appContext = AppContext.getInstance();

    /**
     * Created once, on the first finished page, by registerBroadcast; while it is non-null a
     * second registration is skipped.
     */
    private NetworkReceiver networkReceiver;

    /**
     * Reports the outcome of every share started by share() to the user as a toast; onStart does
     * nothing.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            DialogUtils.showToast(WorkActivity.this, "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            DialogUtils.showToast(WorkActivity.this, "分享失败" + t.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            DialogUtils.showToast(WorkActivity.this, "取消分享");
        }

        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }
    };

    /**
     * Runs on the thread that created the activity, so work posted by the JavaScript interfaces
     * and the bridge handler (all of them receive this handler) reaches the UI thread here.
     * msg.what selects the action and the Bundle holds its arguments.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case 998:
                    share(bundle);
                    break;
                case 999:
                    changeStatusColor(bundle);
                    break;
                case 1000:
                    checkAppUpdate();
                    break;
                case 1001: //设置屏幕亮度
                    setAppBrightness(bundle);
                    break;
                case 1002: //屏幕常亮 设置
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 1003: //取消 屏幕常亮 设置
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    break;
                case 1004: //隐藏软键盘
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    View decorView = getWindow().peekDecorView();
                    if (null != decorView) {
                        inputManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                    }
                    break;
                case 889:
                    // For 889 the payload is msg.obj, not the Bundle, and it must be a Map. An
                    // empty message from StatusResult falls back to a fixed "processing" toast.
                    StatusResult statusResult = new StatusResult((Map) msg.obj);
                    String errorMsg = statusResult.getMessage();
                    if (!StringUtils.isEmpty(errorMsg)) {
                        DialogUtils.showToast(WorkActivity.this, errorMsg);
                    } else {
                        DialogUtils.showToast(WorkActivity.this, "正在处理中...");
                    }
                    break;
            }
            // With a Handler.Callback, returning false lets Handler.handleMessage run as well;
            // that method has no override here, so the result is the same. Unknown what values do
            // nothing.
            return false;
        }
    });

    /**
     * Runs the update check only when the listed permission is already granted. Otherwise it opens
     * the permission screen and returns, and this method does not retry the check afterwards.
     */
    private void checkAppUpdate() {
        String[] perms = new String[]{Manifest.permission.READ_CONTACTS};
        PermissionChecker checker = new PermissionChecker(appContext);
        if (checker.lacksPermissions(perms)) {
            startPermissionActivity(perms);
            return;
        }
        try {
            UpdateChecker updateChecker = new UpdateChecker(appContext);
            // The callback ignores the result, so any reaction to an available update has to come
            // from UpdateChecker itself. Exceptions thrown while setting up the check are logged
            // and swallowed.
            updateChecker.check(new UpdateCallback() {
                @Override
                public void onResult(String result) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides where each navigation goes: bridge signals go to jsBridge, the app's own sites load
     * in this WebView, and any other link goes to the system.
     */
    public class MsxfWebViewClient extends WebViewClient {

        /**
         * Returns true for every URL, so the WebView never loads a link on its own. Site links are
         * loaded again explicitly with view.loadUrl.
         */
        private boolean shouldInterceptUrl(WebView view, String url) {
            boolean handled = true;
            if (url.startsWith("wvjbscheme")) {
                // The bridge script signals through wvjbscheme URLs. "__bridge_loaded__" makes the
                // bridge inject its JavaScript and "__wvjb_queue_message__" makes it pull queued
                // messages. indexOf > 0 holds whenever the marker occurs at all, because the URL
                // begins with the scheme name.
                if (url.indexOf("__bridge_loaded__") > 0) {
                    jsBridge.injectJavascriptFile();
                } else if (url.indexOf("__wvjb_queue_message__") > 0) {
                    jsBridge.flushMessageQueue();
                } else {
                    Logger.debug(logTag, "UnkownMessage:" + url);
                }
                return handled;
            }

            if (isSiteUrl(url)) {
                view.loadUrl(url);
            } else {
                // 非本站链接交给系统打开; this page never loads it, and a link no app handles
                // is dropped.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }

            return handled;
        }

        public static boolean isSiteUrl(String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme == null || host == null) {
                return false;
            }
            scheme = scheme.toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            // The dot in isHostInDomain keeps look-alike hosts out: "evilbookapp.example" neither
            // equals "bookapp.example" nor ends with ".bookapp.example".
            return isHostInDomain(host, "bookapp.example") || isHostInDomain(host, "novelapp.example");
        }

        private static boolean isHostInDomain(String host, String domain) {
            return host.equals(domain) || host.endsWith("." + domain);
        }

        /**
         * Passes through to the default WebViewClient behaviour, which cancels the load when a
         * certificate error occurs.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs on every finished page, not only the first. registerBroadcast's null check
            // keeps the receiver and service from being started twice.
            pageFinished = true;
            //开启网络监听
            registerBroadcast();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

        }

        /**
         * The String overload is the one called on older API levels. Both overloads send the URL
         * through the same helper, so the routing is the same on every version.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (shouldInterceptUrl(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * On API 24 and later the request overload is used and it takes its URL string from
         * request.getUrl().
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (shouldInterceptUrl(view, url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    public class MsxfChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Logger.debug(logTag, consoleMessage.message() + " line:" + consoleMessage.lineNumber());
            return true;
        }


        /**
         * Cancelling the JsResult closes the script's alert at once so the page keeps running, and
         * the text is shown as a toast instead of a dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.cancel();
            DialogUtils.showToast(appContext, message);
            return true;
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // WebView expects each file-chooser callback to be answered exactly once, so a
            // still-pending one gets null before the new one is stored.
            if (uploadCallback != null) {
                uploadCallback.onReceiveValue(null);
                uploadCallback = null;
            }

            uploadCallback = valueCallback;
            showPopupWindow();
            // Returning true tells WebView the chooser is handled here; the answer comes later
            // from the popup or from onActivityResult.
            return true;
        }
    }

    /**
     * Shows the bottom popup with camera, album and cancel buttons. Each path ends up calling
     * uploadCallbackAboveLReceiveValue, either directly or after an activity result.
     */
    private void showPopupWindow() {
        PopupWindowHelper popup = new PopupWindowHelper.Builder()
                .setContext(this)
                .setContentView(R.layout.popup_upload_pic)
                .setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setFocusable(true)
                .setOutsideTouchable(true)
                .setBackgroundAlpha(this, 0.7f)
                .build()
                .showAtLocation(R.layout.work, Gravity.BOTTOM, 0, 0);

        //拍照
        popup.getView(R.id.pop_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is dismissed before the camera opens, and the callback stays pending
                // until onActivityResult for request 5173 answers it.
                popup.dismiss();
                takePhoto();
            }
        });

        //相册
        popup.getView(R.id.pop_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                openAlbum();
            }
        });

        //取消
        popup.getView(R.id.pop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                // Cancelling answers the page with null right away, so the page's file input is
                // not left waiting.
                uploadUris = null;
                uploadCallbackAboveLReceiveValue();
            }
        });

        // Closed by a touch outside or the back key: the page's file input gets nothing too.
        popup.setOnCancelListener(() -> {
            uploadUris = null;
            uploadCallbackAboveLReceiveValue();
        });
    }

    /**
     * Only a back-key press (ACTION_DOWN) is sent to handleBackKey; every other key event goes to
     * the default dispatch. An exception, such as one after onDestroy has cleared webView, is
     * logged and the event is reported as not handled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            boolean canBack = webView.canGoBack();
            int keyCode = event.getKeyCode();
            return ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
                    ? handleBackKey(canBack) : super.dispatchKeyEvent(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Moves back through WebView history unless the current URL contains "/initialization". On
     * that start page the exit dialog is shown even if history exists, so the user cannot go back
     * past it.
     */
    private boolean handleBackKey(boolean canBack) {
        if (canBack && !webView.getUrl().contains("/initialization")) {
            webView.goBack();
            return false;
        } else {
            //退出模式
            DialogUtils.showExitDialog(this);
            return true;
        }
    }

    /**
     * Sets up the WebView that the whole activity relies on. It must run before the bridge is
     * built and before any URL is loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initView() {
        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setTextZoom(100);

        // The app version name is appended to the default user agent, and the result is also
        // stored as an app property under a fixed key.
        String userAgent = webSettings.getUserAgentString() + " BookStoreApp/" + appContext.getProperty("appVersionName");
        webSettings.setUserAgentString(userAgent);
        appContext.setProperty("cn_pelnerex_app_useragent", userAgent);

        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // A transparent background lets the window background show through until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色

        // 添加js交互接口类
        webView.addJavascriptInterface(new DataStorage(this), "dataStorage");
        // Each object becomes a global JavaScript name in the page. The last two also get
        // messageHandler, so native work they trigger can be posted to the UI thread.
        webView.addJavascriptInterface(new CacheStorage(this), "cacheStorage");
        webView.addJavascriptInterface(new MsxfComm(this, messageHandler), "msxfAPI");
        webView.addJavascriptInterface(new Third(this, messageHandler), "thirdAPI");
        // The custom clients route navigation and bridge signals, console output, alerts and file
        // choosers through the classes above.
        webView.setWebViewClient(new MsxfWebViewClient());
        webView.setWebChromeClient(new MsxfChromeClient());
    }

    /**
     * The page sends brightness on a 0-255 scale and the window expects 0.0-1.0. For example, a
     * value of 128 becomes 128 / 255f ≈ 0.502. A Bundle with no "value" key gives 0.
     */
    @SuppressWarnings("ConstantConditions")
    private void setAppBrightness(Bundle bundle) {
        int bright = bundle.getInt("value");
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        float value = bright / 255f;
        layoutParams.screenBrightness = value;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Builds one share from the Bundle the page sent. shareType chooses the media object and
     * platformString chooses either one target or the picker panel. Any exception is logged and
     * the share is dropped.
     */
    private void share(Bundle bundle) {
        try {
            String shareTitle = bundle.getString("shareTitle");
            String shareUrl = bundle.getString("shareUrl");
            String shareDescr = bundle.getString("shareDescr");
            String sharePic = bundle.getString("sharePic");
            String shareType = bundle.getString("shareType");
            String streamDataUrl = bundle.getString("streamDataUrl");

            // A missing shareType falls back to a web-link share, and a missing picture falls back
            // to a fixed logo URL, so umImage always has a source.
            if (TextUtils.isEmpty(shareType)) {
                shareType = "web";
            }

            if (TextUtils.isEmpty(sharePic)) {
                sharePic = "https://resource.bookapp.example/images/icon/app_logo.png";
            }
            String platform = bundle.getString("platformString");
            ShareAction shareAction = new ShareAction(WorkActivity.this)
                    .setCallback(shareListener);

            UMImage umImage = new UMImage(WorkActivity.this, sharePic);

            // All type comparisons ignore case, so "PicText" matches. The audio and video types
            // take their stream from streamDataUrl, and the mini-program type also reads "path"
            // and "userName" from the Bundle.
            if (shareType.equalsIgnoreCase("pic") || shareType.equalsIgnoreCase("pictext")) {
                umImage.setThumb(new UMImage(WorkActivity.this, sharePic));
                shareAction.withText(shareDescr).withMedia(umImage);
            } else if (shareType.equalsIgnoreCase("audio")) {
                UMusic music = new UMusic(streamDataUrl);
                music.setTitle(shareTitle);
                music.setThumb(umImage);
                music.setDescription(shareDescr);
                music.setmTargetUrl(shareUrl);
                shareAction.withMedia(music);
            } else if (shareType.equalsIgnoreCase("video")) {
                UMVideo video = new UMVideo(streamDataUrl);
                video.setTitle(shareTitle);//视频的标题
                video.setThumb(umImage);//视频的缩略图
                video.setDescription(shareDescr);//视频的描述
                shareAction.withMedia(video);
            } else if (shareType.equalsIgnoreCase("weixinEmoji")) {
                UMEmoji umEmoji = new UMEmoji(WorkActivity.this, sharePic);
                umEmoji.setThumb(umImage);
                shareAction.withMedia(umEmoji);
            } else if (shareType.equalsIgnoreCase("weixinApp")) {
                String path = bundle.getString("path");
                String userName = bundle.getString("userName");
                UMMin umMin = new UMMin(shareUrl);
                umMin.setThumb(umImage);
                umMin.setTitle(shareTitle);
                umMin.setDescription(shareDescr);
                umMin.setPath(path);
                umMin.setUserName(userName);
                shareAction.withMedia(umMin);
            } else {
                UMWeb web = new UMWeb(shareUrl);
                web.setTitle(shareTitle);
                web.setDescription(shareDescr);
                web.setThumb(umImage);
                shareAction.withMedia(web);
            }


            // A name that matches none of the branches below keeps the SHARE_MEDIA.WEIXIN default.
            // For example, "Qzone" maps to QZONE, while "foo" shares to WEIXIN.
            if (!TextUtils.isEmpty(platform)) {
                SHARE_MEDIA share_media = SHARE_MEDIA.WEIXIN;
                if (platform.equalsIgnoreCase("qq")) {
                    share_media = SHARE_MEDIA.QQ;
                } else if (platform.equalsIgnoreCase("qzone")) {
                    share_media = SHARE_MEDIA.QZONE;
                } else if (platform.equalsIgnoreCase("weixinTimeLine")) {
                    share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
                } else if (platform.equalsIgnoreCase("weixinFavorite")) {
                    share_media = SHARE_MEDIA.WEIXIN_FAVORITE;
                } else if (platform.equalsIgnoreCase("alipaySession")) {
                    share_media = SHARE_MEDIA.ALIPAY;
                } else if (platform.equalsIgnoreCase("SMS")) {
                    share_media = SHARE_MEDIA.SMS;
                } else if (platform.equalsIgnoreCase("Email")) {
                    share_media = SHARE_MEDIA.EMAIL;
                } else if (platform.equalsIgnoreCase("DingDing")) {
                    share_media = SHARE_MEDIA.DINGTALK;
                } else if (platform.equalsIgnoreCase("sina")) {
                    share_media = SHARE_MEDIA.SINA;
                }

                shareAction.setPlatform(share_media).share();

            } else {
                // With no platform named, a panel with these ten targets opens and the user
                // chooses.
                shareAction.setDisplayList(SHARE_MEDIA.QQ,
                        SHARE_MEDIA.WEIXIN,
                        SHARE_MEDIA.SINA,
                        SHARE_MEDIA.QZONE,
                        SHARE_MEDIA.WEIXIN_CIRCLE,
                        SHARE_MEDIA.WEIXIN_FAVORITE,
                        SHARE_MEDIA.ALIPAY,
                        SHARE_MEDIA.DOUBAN,
                        SHARE_MEDIA.DINGTALK,
                        SHARE_MEDIA.EMAIL
                ).open();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goShareToSend() {
    }

    public static void goToUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Does nothing below API 23 or when either colour is missing. Only fontColor exactly "black"
     * (case-sensitive) turns on dark status bar icons. Color.parseColor throws
     * IllegalArgumentException for a string it cannot read, and that exception is not caught here.
     */
    private void changeStatusColor(Bundle bundle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String statusColor = bundle.getString("statusColor");
            String fontColor = bundle.getString("fontColor");
            if (!TextUtils.isEmpty(statusColor) && !TextUtils.isEmpty(fontColor)) {
                if (fontColor.equals("black")) {
                    StatusBarUtils.setStatusBarColor(this, Color.parseColor(statusColor));
                    StatusBarUtils.setDarkFont(this, true);
                } else {
                    StatusBarUtils.setStatusBarColor(this, Color.parseColor(statusColor));
                    StatusBarUtils.setDarkFont(this, false);
                }
            }
        }
    }


    /**
     * Tells the page whenever the soft keyboard opens or closes, through the bridge's
     * "onKeyboardListener" handler.
     */
    private void keyboardListenerHandler() {
        KeyboardUtils.setListener(this, new KeyboardUtils.KeyboardListener() {
            @Override
            public void onKeyboardShow(int height) {
                try {
                    // The latest keyboard height is also kept in DataStorage, so the page can read
                    // it later through the dataStorage interface.
                    new DataStorage(WorkActivity.this).setItem("config_keyboard_height", String.valueOf(height));
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", "show");
                    jsonObject.put("height", height);
                    jsBridge.callHandler("onKeyboardListener", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onKeyboardHide(int height) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("status", "hide");
                    // On hide the height goes out as the string "0", while the show event sends a
                    // number.
                    jsonObject.put("height", "0");
                    jsBridge.callHandler("onKeyboardListener", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Item ids 1 and 2 are the values onOptionsItemSelected switches on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 1, "刷新").setIcon(R.drawable.menu_refresh);
        menu.add(0, 2, 2, "退出").setIcon(R.drawable.menu_quit);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                webView.reload();
                break;
            case 2:
                DialogUtils.showExitDialog(this);
                break;
        }
        // Returns false even after handling an item, so the default menu handling continues.
        return false;
    }

    /**
     * Replaces the stored intent so later getIntent calls see the newest launch. The URL chosen in
     * onCreate is not loaded again here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Order matters here: initView sets webView, the bridge and handler need that webView, and
     * both exist before loadUrl so the page's first bridge signal can be served.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.work);

        initView();

        jsBridge = new WebViewJavascriptBridge(this, webView);
        jsHandler = new JsBridgeHandler(this, messageHandler, jsBridge);
        webView.loadUrl(getOpenUrl());
        // 版本变化时清理缓存
        String installCode = appContext.getProperty("msxfapp_install_code");
        // The code saved on the last run is compared with the current version code. For example, a
        // stored "12" and a current "13" clear the WebView cache and history, then "13" is saved.
        // On a first run the stored value is empty, so nothing is cleared.
        String versionCode = appContext.getProperty("appVersionCode");
        if (!StringUtils.isEmpty(installCode) && !installCode.equals(versionCode)) {
            webView.clearCache(true);
            webView.clearHistory();
        }

        if (!StringUtils.isEmpty(versionCode)) {
            appContext.setProperty("msxfapp_install_code", versionCode);
        }

        //监听键盘事件
        keyboardListenerHandler();

        // Asks for the phone, network, location and Wi-Fi permissions at start-up if any are
        // missing. The page loads whether or not they are granted.
        commonPermission();
    }

    /**
     * Opens the permission screen once for the whole list when at least one permission is missing,
     * and does nothing otherwise.
     */
    public void commonPermission() {
        String[] perms = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE};
        PermissionChecker checker = new PermissionChecker(this);
        if (checker.lacksPermissions(perms)) {
            startPermissionActivity(perms);
        }
    }

    /**
     * Chooses the first page from the launching intent's data URI. Path "/openbook" with bookid=42
     * gives ".../book/42". Any other path, a missing bookid, no data or an exception gives the
     * initialization page.
     */
    private String getOpenUrl() {
        String regularUrl = "https://apphtml4.bookapp.example/initialization";
        try {
            Uri uri = getIntent().getData();
            if (uri != null && !StringUtils.isEmpty(uri.getPath())) {
                String uriPath = uri.getPath();
                switch (uriPath) {
                    case "/openbook":
                        String bookId = uri.getQueryParameter("bookid");
                        if (!TextUtils.isEmpty(bookId)) {
                            regularUrl = "https://apphtml4.bookapp.example/book/" + bookId;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return regularUrl;
    }


    public static void pageReload() {
        webView.reload();
    }

    /**
     * Starts sending network changes to the page through "onNetworkStatusChangeListener", with
     * isConnected as 1 or 0 and the current network type. It also starts NetworkStateService, and
     * onDestroy stops both.
     */
    private void registerBroadcast() {
        if (networkReceiver != null) {
            return;
        }
        networkReceiver = new NetworkReceiver(this, new NetworkReceiver.NetworkListener() {
            @Override
            public void onConnected() {
                try {
                    String networkType = appContext.getNetworkType();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("isConnected", 1);
                    jsonObject.put("networkType", networkType);
                    jsBridge.callHandler("onNetworkStatusChangeListener", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onDisconnected() {
                try {
                    String networkType = appContext.getNetworkType();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("isConnected", 0);
                    jsonObject.put("networkType", networkType);
                    jsBridge.callHandler("onNetworkStatusChangeListener", jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        networkReceiver.register();
        Intent serviceIntent = new Intent(this, NetworkStateService.class);
        startService(serviceIntent);
    }

    private void unregisterBroadcast() {
        if (networkReceiver != null) {
            networkReceiver.unregister();
        }
    }

    /**
     * WebView is paused before the activity's own pause. The page then gets "pause", but only once
     * the first page has finished loading.
     */
    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
        MobclickAgent.onPause(this);
        appStatusChange("pause");
    }

    @Override
    protected void onResume() {
        if (webView != null) {
            webView.onResume();
        }

        super.onResume();
        // A file chooser that is still pending when the activity returns is answered here with the
        // current uploadUris, so the page is not left waiting. Results from onActivityResult
        // arrive before onResume and have already cleared the callback.
        uploadCallbackAboveLReceiveValue();
        MobclickAgent.onResume(this);

        appStatusChange("active");
    }

    /**
     * Sends {"appStatus": status} to the page's "onAppStatusChangeListener" handler. Calls made
     * before pageFinished are dropped rather than queued.
     */
    private void appStatusChange(String status) {
        if (!pageFinished) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("appStatus", status);
            jsBridge.callHandler("onAppStatusChangeListener", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While a page file input is waiting, the request code decides how the result becomes upload
     * URIs. Otherwise 10001 carries a scan result to jsHandler, and every other code goes to the
     * share SDK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (uploadCallback != null) {
            switch (requestCode) {
                // Camera result: the photo at cameraUri is decoded. A bitmap wider than 50 px is
                // re-saved through MediaUtils.saveBitmap and that new URI is sent. A narrower one,
                // such as 40 px, is sent as the original cameraUri. Any exception sends null.
                case 5173:
                    try {
                        Bitmap bitmap = MediaUtils.getBitmap(cameraUri, this);
                        int width = bitmap.getWidth();
                        if (width > 50) {
                            uploadUris = new Uri[]{MediaUtils.saveBitmap(this, bitmap)};
                        } else {
                            uploadUris = new Uri[]{cameraUri};
                        }
                        uploadCallbackAboveLReceiveValue();
                    } catch (Exception e) {
                        uploadUris = null;
                        uploadCallbackAboveLReceiveValue();
                        Logger.debug(logTag, "相机拍照 回调 Exception");
                        e.printStackTrace();
                    }
                    break;
                // Request 5174 comes from recordVideo, and the page always receives nothing for
                // it.
                case 5174:
                    uploadUris = null;
                    uploadCallbackAboveLReceiveValue();
                    break;
                // Album result: the same width rule as the camera case applies to the picked
                // image's URI. A null intent leaves the callback for the cancel check below.
                case 5175:
                    if (intent != null) {
                        try {
                            Uri uri = intent.getData();
                            Bitmap bitmap = MediaUtils.getBitmap(uri, this);
                            int width = bitmap.getWidth();
                            if (width > 50) {
                                uploadUris = new Uri[]{MediaUtils.saveBitmap(this, bitmap)};
                            } else {
                                uploadUris = new Uri[]{uri};
                            }
                            uploadCallbackAboveLReceiveValue();
                        } catch (Exception e) {
                            uploadUris = null;
                            uploadCallbackAboveLReceiveValue();
                            Logger.debug(logTag, "打开相册 回调 Exception");
                            e.printStackTrace();
                        }
                    }
                    break;
                case 5176:
                    onActivityResultAboveL(requestCode, resultCode, intent);
                    break;
                default:
                    break;
            }
            // A cancel always clears uploadUris. The callback is cleared after its first delivery,
            // so this call reaches the page only when the case above delivered nothing.
            if (resultCode == Activity.RESULT_CANCELED) {
                uploadUris = null;
                uploadCallbackAboveLReceiveValue();
            }
        } else {
            if (requestCode == 10001) {
                if (intent != null) {
                    String codedContent = intent.getStringExtra("codedContent");
                    if (!TextUtils.isEmpty(codedContent)) {
                        jsHandler.handleScanResult(codedContent);
                    }
                }
            } else {
                // The share SDK needs these results to finish shares that were sent to other apps.
                UMShareAPI.get(this).onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Hands the page either uploadUris or null, then drops the callback so it is never answered
     * twice. When no callback is pending it does nothing.
     */
    private void uploadCallbackAboveLReceiveValue() {
        if (uploadCallback != null) {
            if (uploadUris != null) {
                uploadCallback.onReceiveValue(uploadUris);
            } else {
                uploadCallback.onReceiveValue(null);
            }

            uploadCallback = null;
        }
    }

    /**
     * Converts a picker result into URIs. Anything other than request 5176 with RESULT_OK answers
     * the page with null.
     */
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        uploadUris = null;
        if (requestCode == 5176 && resultCode == RESULT_OK) {
            // An OK result without an intent is treated as a camera capture written to cameraUri.
            if (intent == null) {
                uploadUris = new Uri[]{cameraUri};
            } else {

                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // A single data string replaces the clip-data list. For example, two clip items
                // plus a data string send only the data-string URI. With neither present,
                // cameraUri is used.
                if (clipData != null) {
                    uploadUris = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        uploadUris[i] = item.getUri();
                    }
                }
                if (dataString != null) {
                    uploadUris = new Uri[]{Uri.parse(dataString)};
                }
                if (uploadUris == null) {
                    uploadUris = new Uri[]{cameraUri};
                }
            }
        }

        uploadCallbackAboveLReceiveValue();
    }

    /**
     * The target file is created under the app's external "camera" directory and named by the
     * current time in milliseconds. cameraUri is set before the permission check so
     * onActivityResult can read it.
     */
    private void takePhoto() {
        String photoPath = getExternalFilesDir("camera") + File.separator + System.currentTimeMillis() + ".jpg";
        cameraUri = MediaUtils.getUriForFile(this, new File(photoPath));
        String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        PermissionChecker checker = new PermissionChecker(this);
        // When a permission is missing, the permission screen opens instead of the camera and this
        // tap does not open the camera.
        if (checker.lacksPermissions(perms)) {
            startPermissionActivity(perms);
        } else {
            MediaUtils.takePhoto(this, cameraUri, 5173);
        }
    }

    /**
     * Needs both storage permissions before opening the album with request code 5175, which
     * onActivityResult handles.
     */
    private void openAlbum() {
        String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        PermissionChecker checker = new PermissionChecker(this);
        if (checker.lacksPermissions(perms)) {
            startPermissionActivity(perms);
        } else {
            MediaUtils.openAlbum(this, 5175);
        }
    }

    /**
     * Asks the system to record a video at quality 1 for at most 10 seconds. The result arrives
     * under 5174, and onActivityResult answers the page with nothing for it.
     */
    private void recordVideo() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
        startActivityForResult(intent, 5174);
    }

    /**
     * Tears the WebView down and stops network monitoring when the activity ends.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The clients are detached first so no navigation or chrome callback reaches this
            // activity while the page is blanked and stopped.
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
            // Nulling the static field makes the null checks in onPause and onResume skip the
            // WebView, and makes dispatchKeyEvent fail into its catch.
            webView = null;
        }

        //关闭网络监听
        Intent serviceIntent = new Intent(this, NetworkStateService.class);
        // The service and receiver started by registerBroadcast are stopped here.
        // unregisterBroadcast skips the receiver when no page ever finished loading.
        stopService(serviceIntent);
        unregisterBroadcast();

    }

    /**
     * Every permission request in this activity goes through here with request code 6000,
     * whichever feature asked for it.
     */
    public void startPermissionActivity(String[] permissions) {
        PermissionActivity.start(this, 6000, permissions);
    }
}
