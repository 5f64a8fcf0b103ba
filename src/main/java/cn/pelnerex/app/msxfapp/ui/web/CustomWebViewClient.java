package cn.pelnerex.app.msxfapp.ui.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;

import java.util.Locale;

/**
 * The windows' WebViewClient: bridge URLs go to the bridge, site pages load in this WebView and
 * off-site links open in the system, as WorkActivity's own client does.
 */
public class CustomWebViewClient extends WebViewClient {

    private final String tag = "CustomWebViewClient";
    private final Activity activity;
    private final WebViewJavascriptBridge bridge;

    public CustomWebViewClient(Context context, Activity activity, WebViewJavascriptBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldInterceptUrl(view, url) || super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldInterceptUrl(view, request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
    }

    private boolean shouldInterceptUrl(WebView view, String url) {
        if (url.startsWith("wvjbscheme")) {
            if (url.indexOf("__bridge_loaded__") > 0) {
                bridge.injectJavascriptFile();
            } else if (url.indexOf("__wvjb_queue_message__") > 0) {
                bridge.flushMessageQueue();
            } else {
                Logger.debug(tag, "UnkownMessage:" + url);
            }
            return true;
        }
        if (isSiteUrl(url)) {
            view.loadUrl(url);
            return true;
        }
        // 非本站链接交给系统打开; this page never loads it, and a link no app handles is dropped.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean isSiteUrl(String url) {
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
        return isHostInDomain(host, "bookapp.example") || isHostInDomain(host, "novelapp.example");
    }

    private boolean isHostInDomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
