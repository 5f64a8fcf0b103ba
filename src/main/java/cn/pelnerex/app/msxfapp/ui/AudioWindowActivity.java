/*
 * Hosts a WebView page for audio playback in its own window. onCreate attaches the shared
 * AudioPlayer and shows the floating audio window when allowed. It then wires the WebView to a
 * JavaScript bridge, a toolbar and a PageStackController, and loads the requested page. A
 * main-thread Handler is shared with MsxfComm, JsBridgeHandler and PageStackController, and turns
 * message codes into hiding or closing the window. After creation succeeds the "audioIsShow"
 * property of AppContext reads "yes" until onDestroy sets it to "no".
 */
package cn.pelnerex.app.msxfapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.api.CacheStorage;
import cn.pelnerex.app.msxfapp.api.DataStorage;
import cn.pelnerex.app.msxfapp.api.MsxfComm;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.common.ToastUtils;
import cn.pelnerex.app.msxfapp.floatwindow.AudioFloatManager;
import cn.pelnerex.app.msxfapp.floatwindow.permission.PermissionHelper;
import cn.pelnerex.app.msxfapp.jsbridge.JsBridgeHandler;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;
import cn.pelnerex.app.msxfapp.player.AudioPlayer;
import cn.pelnerex.app.msxfapp.ui.toolbar.ActivityToolbar;
import cn.pelnerex.app.msxfapp.ui.web.CustomWebChromeClient;
import cn.pelnerex.app.msxfapp.ui.web.CustomWebViewClient;
import cn.pelnerex.app.msxfapp.update.AppUpdater;

public class AudioWindowActivity extends AppCompatActivity {

	private WebView webView;

	CustomWebViewClient webViewClient;
	CustomWebChromeClient webChromeClient;
	private WebViewJavascriptBridge bridge;

	ActivityToolbar navigationBar;
	private PageStackController windowController;

	AppContext appContext = AppContext.getInstance();

	private String logTag = "AudioWindowActivity";

	/**
	 * Built while the activity is constructed on the main thread, so its callbacks run there. Code
	 * 1005 hides the task, 1007 closes the window, and other codes are ignored. Returning false
	 * lets Handler's own handleMessage run afterwards.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 1005:
					hideWindow();
					break;
				case 1007:
					exitWindow();
					break;
				default:
					break;
			}
			return false;
		}
	});


	/**
	 * Dismisses the floating window before finishing, so closing this screen also takes down the
	 * overlay.
	 */
	private void releaseAndFinish() {
		AudioFloatManager.getInstance().dismiss(this);
		this.finish();
	}
	
	/**
	 * 处理url
	 *
	 * @param url
	 *            要处理的url
	 */
	private String resolveUrl(String url) {
		// Anything starting with "http" (so also https) or "file" passes unchanged. Other values
		// become the fragment of the bundled page apphtml/index.html, e.g. "book/12" ends with
		// "index.html#book/12". The url must not be null.
		if (!url.startsWith("http") && !url.startsWith("file")) {
			StringUtils.isEmpty(AppUpdater.getInstance(this)
					.getDownloadPath());
			url = "file:///android_asset/apphtml/index.html#" + url;
		}
		Logger.debug(logTag, "fullUrl: " + url);
		return url;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView() {
		WebSettings settings = this.webView.getSettings();
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
		settings.setMediaPlaybackRequiresUserGesture(true);
		settings.setDomStorageEnabled(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setTextZoom(100);

		// 设置标识名&版本号
		String userAgent = settings.getUserAgentString();
		userAgent += " xsBookStore/"
				+ appContext
				.getProperty("appVersionName");
		settings.setUserAgentString(userAgent);
		appContext.setProperty("cn_app_useragent", userAgent);

		settings.setLoadsImagesAutomatically(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setDatabaseEnabled(true);

		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		this.webView.setBackgroundColor(Color.TRANSPARENT);
		// 删除接口
		this.webView.removeJavascriptInterface("searchBoxJavaBridge_");
		this.webView.removeJavascriptInterface("accessibility");
		this.webView.removeJavascriptInterface("accessibilityTraversalObject");


		// 添加接口
		this.webView.addJavascriptInterface(
				new DataStorage(this), "dataStorage");
		this.webView.addJavascriptInterface(
				new CacheStorage(this), "cacheStorage");
		this.webView.addJavascriptInterface(
				new MsxfComm(this, handler), "msxfAPI");

		// Both clients are created in onCreate before this method runs; calling it any earlier
		// would install null clients.
		this.webView.setWebViewClient(webViewClient);
		this.webView.setWebChromeClient(webChromeClient);
	}



	private void registerHandlers() {
		bridge.registerHandler("customNavigation.setNavigationBar",
				(data, callback) -> handleNavigationBarMessage(data, callback));
	}

	private void handleNavigationBarMessage(Object data, WebViewJavascriptBridge.BridgeCallback callback) {
		// Posts to the main-thread handler so the toolbar update runs on the UI thread, whichever
		// thread the bridge delivers on.
		this.handler.post(
				new Runnable() {
					@Override
					public void run() {
						applyNavigationBar(data);
					}
				}
		);
	}

	/**
	 * 应用设置工具栏
	 */
	private void applyNavigationBar(Object data) {
		this.navigationBar.setNavigationBar(data);
	}


	private void showFloatWindow() {
		// 开启悬浮框
		if (PermissionHelper.getInstance().hasPermission(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			AudioFloatManager.getInstance().show(this);
		}
	}


	private void attachPlayer() {
		AudioPlayer.getInstance().attach(this);
	}

	private void setupPlayback() {
		attachPlayer();
		showFloatWindow();
	}

	private void unregisterHandlers() {
		bridge.removeHandler("customNavigation.setNavigationBar");
	}

	public void exitWindow() {
		Logger.debug(logTag, "exitWindow");
		releaseAndFinish();
	}

	public void hideWindow() {
		Logger.debug(logTag, "hideWindow");
		// Moves the whole task to the background instead of finishing, so the activity and its
		// loaded page stay alive.
		this.moveTaskToBack(true);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alone_window);
		webView = findViewById(R.id.webview);

		Intent intent = getIntent();

		String url = intent.getStringExtra("url");
		String action = intent.getStringExtra("action");
		Logger.debug(logTag, "onCreate action: " + action);
		// Only an intent with action "show", as sent by BroadCast's resume broadcast, may arrive
		// without a url. Any other empty url shows a toast and closes the window.
		if (StringUtils.isEmpty(url) && !"show".equals(action)) {
			ToastUtils.show(this, "界面加载失败，请重试");
			releaseAndFinish();
			return;
		}

		// 隐藏toolbar
		FrameLayout toolbarFrame = findViewById(R.id.toolbarFrame);
		if (null != toolbarFrame) {
			toolbarFrame.setVisibility(View.GONE);
		}


		// 设置播放
		setupPlayback();

		appContext.setProperty("audioIsShow", "yes");

		// Order matters from here: the bridge must exist before the clients take it, and the
		// clients before configureWebView installs them. The toolbar must exist before
		// registerHandlers, whose messages call into it.
		bridge = new WebViewJavascriptBridge(this, webView);

		webViewClient = new CustomWebViewClient(this, this, bridge);
		webChromeClient = new CustomWebChromeClient(this, this);

		configureWebView();
		new JsBridgeHandler(this, handler, bridge);

		// "show" may come with no url: the window opens with nothing to load.
		if (!StringUtils.isEmpty(url)) {
			this.webView.loadUrl(this.resolveUrl(url));
		}

		this.navigationBar = new ActivityToolbar(this, this, bridge);

		this.registerHandlers();

		// PageStackController gets the same handler and bridge. setUp runs before start, and its
		// onResume is driven from this activity's onResume.
		this.windowController = new PageStackController(this, this, handler, bridge);

		this.windowController.setUp();

		this.windowController.start();
	}

	// 注意顺序
	protected void onDestroy() {
		// Clients are detached first so teardown fires no page callbacks. The page is blanked and
		// stopped before history and cache are cleared and the view destroyed. The field is then
		// nulled so onPause and onResume skip it.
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
		appContext.setProperty("audioIsShow", "no");
		// A window that finished in onCreate never made its bridge.
		if (bridge != null) {
			unregisterHandlers();
		}
		super.onDestroy();
	}

	/**
	 * Only replaces the stored intent so later getIntent calls see it; the new url is not loaded
	 * here.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	protected void onPause() {
		if (this.webView != null) {
			this.webView.onPause();
		}
		super.onPause();
	}

	protected void onResume() {
		if (this.webView != null) {
			this.webView.onResume();
		}
		super.onResume();
		// windowController is set whenever this runs, because an onCreate that calls finish goes
		// straight to onDestroy without reaching onResume.
		this.windowController.onResume();
	}
}
