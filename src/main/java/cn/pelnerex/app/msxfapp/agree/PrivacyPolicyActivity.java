/*
 * Shows one agreement, either the terms or the privacy policy, inside a WebView under a white
 * toolbar. onCreate picks the agreement type from the launching intent, moves the web view below
 * the toolbar and loads a bundled HTML page. Each time a page finishes loading, loadAgreement asks
 * the server for the agreement text. On a successful reply the text is escaped and passed to the
 * page's setAgreeContent function. The agreementType and webView fields are shared by these steps,
 * and onDestroy tears the web view down and sets it to null so that late replies are dropped.
 */
package cn.pelnerex.app.msxfapp.agree;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pelnerex.app.macolib.StatusBarHelper;
import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.api.ApiCallback;
import cn.pelnerex.app.msxfapp.api.HttpUtil;
import cn.pelnerex.app.msxfapp.common.AppInfoProvider;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.StringUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

/**
 * 同意和隐私政策条款页面
 */
public class PrivacyPolicyActivity extends AppCompatActivity {
    private static final String TAG = PrivacyPolicyActivity.class.getSimpleName();

    AppContext appContext = AppContext.getInstance();
    private WebView webView;
    /**
     * onCreate always overwrites this value before the page load starts, so this initial value
     * never reaches the request.
     */
    private String agreementType = "user_id";

    /**
     * Back navigation goes through the web view's own history first, and the activity finishes
     * only when there is nothing left to go back to.
     */
    private void goBackOrFinish() {
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            finishActivity();
        }
    }

    /**
     * 退出Activity, 关闭当前Webview
     */
    private void finishActivity() {
        this.finish();
    }

    /**
     * 配置WebView并加载本地协议页面
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {

        WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");

        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);

        // These two settings make the page follow its viewport meta tag and open zoomed out to fit
        // its content width. Text zoom 100 stops the system font scale from resizing the text.
        settings.setUseWideViewPort(true);   /*关键点*/
        settings.setLoadWithOverviewMode(true); /*关键点*/
        settings.setTextZoom(100);

        // Appends a fixed app tag and the appVersionName property to the default user agent
        // string.
        settings.setUserAgentString( settings.getUserAgentString() + " XSBookStore/" + appContext.getProperty("appVersionName"));

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Removes three bridge object names that some older system WebView builds register by
        // themselves, so the loaded page cannot reach objects under those names.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversalObject");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            private  void reloadAgreement() {
                try {
                    // Reads the activity field, so the request uses the type that onCreate chose
                    // from the intent.
                    loadAgreement(agreementType);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            // This runs after every finished load, including later loads such as going back, so
            // the agreement is requested again each time.
            @Override
            public void onPageFinished(WebView view, String url) {
                // 页面加载完成后请求协议内容
                runOnUiThread(() -> reloadAgreement());
                super.onPageFinished(view, url);
            }



            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });

        // The script built in loadAgreement later calls setAgreeContent in whatever page is loaded
        // here.
        webView.loadUrl("file:///android_asset/privacy_policy.html");
    }

    private void onBackClicked(View view) {
        goBackOrFinish();
    }

    /*
     * 解决ToolBar补位的问题
     */
    private void adjustToolbarMargin() {

        try {
            final FrameLayout flContainer = findViewById(R.id.webviewFrame);
            if(flContainer == null) {
                return;
            }

            final TypedValue tv = new TypedValue();
            int toolbarHeight;

            // The top margin is the theme's actionBarSize when it resolves. Otherwise it is 56
            // density-independent pixels, for example 56 × 3.0 = 168 px at density 3.
            if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
                toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, appContext.getResources().getDisplayMetrics());
            } else {
                AppInfoProvider appInfoProvider = AppInfoProvider.getInstance(this);
                toolbarHeight = (int) (appInfoProvider.getDensity() * 56);
            }

            // The copied params get only a top margin; the left, right and bottom margins are set
            // to 0 whatever they were before.
            FrameLayout.LayoutParams flparams = new FrameLayout.LayoutParams(flContainer.getLayoutParams());
            flparams.setMargins(0, toolbarHeight, 0, 0);
            flContainer.setLayoutParams(flparams);

        } catch (Exception ex) {
            // Any failure while resizing is printed, and the layout stays as it was.
            ex.printStackTrace();
        }
    }


    private static String escapeJsString(String value) {
        // The 16 spare characters leave room for a few escapes; each escape adds 5 characters, so
        // the builder may still grow.
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x7F || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 请求协议内容并填充到页面
     */
    public void loadAgreement(final String agreementType) throws UnsupportedEncodingException {
        // The callback only logs failures and non-zero error codes. The page changes only for a
        // successful reply with non-empty content.
        ApiCallback apiCallback = new ApiCallback() {
            @Override
            public void onFailure(JSONObject jsonObject) {
                Logger.debug(TAG, "onFailure");
            }

            private  void setAgreementContent(String content) {
            	String script = "setAgreeContent('" + escapeJsString(content) + "');";
                // The page may have closed, and its web view gone, before the reply came.
                if (webView != null) {
                    webView.evaluateJavascript(script, null);
                }
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                if(jsonObject==null || jsonObject.isEmpty()) {
                    return;
                }

                // getIntValue returns 0 when errCode is absent, so a reply without that key is
                // handled as a success.
                int errCode = jsonObject.getIntValue("errCode");
                if(errCode==0) {

                    JSONObject data = jsonObject.getJSONObject("data");
                    if(data.isEmpty())
                        return ;

                    String content = data.getString("content");
                    if(!TextUtils.isEmpty(content)) {
                        // evaluateJavascript must run on the main thread, and the thread this
                        // callback runs on is not fixed here, so the update is posted to the main
                        // thread.
                        runOnUiThread(() -> setAgreementContent(content));
                    }

                } else
                {
                    String errMsg = jsonObject.getString("errMsg");
                    Logger.debug(TAG, "errMsg: " + errMsg);
                }
            }
        };

        JSONObject params = new JSONObject();
        params.put("agreementType", agreementType);

        AppInfoProvider appInfoProvider = AppInfoProvider.getInstance(appContext);
        JSONObject appInfo = appInfoProvider.getParams();
        // Every app info entry is copied, with null or empty values stored as empty strings. An
        // entry keyed agreementType replaces the value put above, and the token put below
        // overrides any app info token.
        for(String key : appInfo.keySet()) {
            String val = appInfo.getString(key);
            if(StringUtils.isEmpty(val))
                val = "";
            params.put(key, val);
        }
        // Empties the object that getParams returned, once its entries have been copied.
        appInfo.clear();

        String token = appContext.getProperty("cn_app_user_token");
        if(TextUtils.isEmpty(token))
            token = "";
        params.put("token", token);

        JSONObject encodedParams = new JSONObject();
        // Values are encoded in RFC 3986 style. URLEncoder's + for a space becomes %20, * becomes
        // %2A, and %7E turns back into ~, so 'a b*~' becomes 'a%20b%2A~'. Empty values stay empty.
        for(String key : params.keySet()) {
            String val = params.getString(key);
            String newVal = "";
            if(!TextUtils.isEmpty(val)) {
                newVal = URLEncoder.encode(val, "UTF-8")
                        .replace("*", "%2A")
                        .replace("+", "%20")
                        .replace("%7E", "~");
            }
            encodedParams.put(key, newVal);
        }

        String apiurl = "https://api.example/agreement/doc";
        HttpUtil client = new HttpUtil();
        // The signature covers the url and the encoded values, and sign is added only afterwards,
        // so sign itself is not part of what it covers.
        String sign = client.createSign(apiurl, encodedParams);
        encodedParams.put("sign", sign);
        client.request(apiurl, encodedParams, apiCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agree_privacy_policy);
        // webView must be assigned here before setupWebView runs at the end of onCreate.
        webView = findViewById(R.id.web_view_container);

        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The toolbar shows its own title view instead of the action bar title.
        Objects.requireNonNull(actionBar).setDisplayShowTitleEnabled(false);

        toolbar.setBackgroundColor(Color.parseColor("#FFFFFF"));
        toolbar.setNavigationIcon(R.drawable.navigation_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClicked(v);
            }
        });

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        Intent intent = getIntent();
        String agreeType = intent.getStringExtra("agreeType");
        // 'terms' in any letter case selects the terms title and the type user_id. Any other
        // value, or no extra at all, selects the privacy title and user_privacy.
        if("terms".equalsIgnoreCase(agreeType)) {
            toolbarTitle.setText(R.string.privacy_page_terms_title);
            agreementType = "user_id";
        } else {
            toolbarTitle.setText(R.string.privacy_page_priv_title);
            agreementType = "user_privacy";
        }

        toolbarTitle.setTextColor(Color.parseColor("#000000"));

        // 状态栏设置
        StatusBarHelper.setColor(this, Color.parseColor("#FFFFFF"));
        StatusBarHelper.setLightMode(this, true);

        // The margin is set first, then setupWebView configures the web view and starts the page
        // load.
        adjustToolbarMargin();
        setupWebView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The clients are detached first, so loading the blank page below cannot fire
        // onPageFinished and start another request. Setting the field to null makes any late reply
        // skip evaluateJavascript.
        if (webView != null) {
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.stopLoading();

            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }
}
