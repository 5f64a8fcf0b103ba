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
import cn.pelnerex.app.msxfapp.ui.WorkActivity;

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
        interceptUrl(view, url);
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        interceptUrl(view, request.getUrl().toString());
        return true;
    }

    /**
     * Every URL is handled here, so the WebView never loads one by itself.
     */
    private void interceptUrl(WebView view, String url) {
        if (url.startsWith("wvjbscheme")) {
            if (url.indexOf("__bridge_loaded__") > 0) {
                bridge.injectJavascriptFile();
            } else if (url.indexOf("__wvjb_queue_message__") > 0) {
                bridge.flushMessageQueue();
            } else {
                Logger.debug(tag, "UnkownMessage:" + url);
            }
            return;
        }
        if (WorkActivity.MsxfWebViewClient.isSiteUrl(url)) {
            view.loadUrl(url);
            return;
        }
        // 非本站链接交给系统打开; this page never loads it, and a link no app handles is dropped.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
