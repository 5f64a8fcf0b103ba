package cn.pelnerex.app.msxfapp.ui.web;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * The page's file chooser callback while its picker is open. The window's onActivityResult
 * hands the result to CustomWebChromeClient.onActivityResult while this is set.
 */
public class PendingActivityResult {
    public static ValueCallback<Uri[]> pendingCallback;
}
