/*
 * Sends a WebView's console output to Logger, turns JavaScript alerts into toasts, and runs the
 * page's file input through the system picker. Between onShowFileChooser and onActivityResult the
 * page's callback is parked in PendingActivityResult's static field. The host activity must
 * forward its onActivityResult here for the page to get its files, and at most one callback waits
 * at a time.
 */
package cn.pelnerex.app.msxfapp.ui.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.pelnerex.app.msxfapp.common.DialogUtils;
import cn.pelnerex.app.msxfapp.common.Logger;

/**
 * The windows' WebChromeClient. A page's file input opens the system picker; the window's
 * onActivityResult answers it through onActivityResult, with null when nothing was picked.
 */
public class CustomWebChromeClient extends WebChromeClient {

    /**
     * Marks the picker's result; onActivityResult reads URIs only for this code.
     */
    private static final int FILE_CHOOSER_REQUEST = 5176;

    private final String tag = "CustomWebChromeClient";
    private final Context context;
    private final Activity activity;

    public CustomWebChromeClient(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger.debug(tag, consoleMessage.message() + " line:" + consoleMessage.lineNumber());
        // Returning true marks the message as handled, so WebView does not log it a second time.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Cancelling completes the alert at once so the page's script resumes; returning true
        // keeps WebView from showing its own dialog.
        result.cancel();
        DialogUtils.showToast(context, message);
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        // Only one chooser is kept; an earlier one still waiting is answered with null.
        answer(null);
        // Kept static so whichever instance receives the activity result can answer it.
        PendingActivityResult.pendingCallback = valueCallback;
        // createIntent builds the picker from the page's accept types and multiple flag. Returning
        // true commits this client to calling the callback later, even with null.
        activity.startActivityForResult(fileChooserParams.createIntent(), FILE_CHOOSER_REQUEST);
        return true;
    }

    /**
     * Any call answers a waiting chooser: with URIs only for this request code, RESULT_OK and
     * non-null data, otherwise with null, which the page sees as a cancel.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] uris = null;
        if (requestCode == FILE_CHOOSER_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            ClipData clipData = data.getClipData();
            // A single pick arrives in getData and takes priority; several picks come as ClipData,
            // e.g. three items give a three-element array.
            if (data.getData() != null) {
                uris = new Uri[]{data.getData()};
            } else if (clipData != null) {
                uris = new Uri[clipData.getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = clipData.getItemAt(i).getUri();
                }
            }
        }
        answer(uris);
    }

    private void answer(Uri[] uris) {
        // Clearing after answering keeps the callback from being called twice, since WebView
        // expects one value per chooser.
        if (PendingActivityResult.pendingCallback != null) {
            PendingActivityResult.pendingCallback.onReceiveValue(uris);
            PendingActivityResult.pendingCallback = null;
        }
    }
}
