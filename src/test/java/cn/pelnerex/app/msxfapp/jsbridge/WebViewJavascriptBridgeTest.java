/*
 * Drives the JavaScript bridge the way a page would, through CustomWebViewClient's URL
 * interception and Robolectric's ShadowWebView record of evaluated scripts. send() plays the
 * page's half of a round trip: the queue-message URL makes native evaluate FETCH, and the string
 * handed to that script's callback stands for what _fetchQueue() returned. toPage() unpacks the
 * script native answers with. Other tests reuse both helpers, while dispatchRules checks handler
 * dispatch, callback ids, handler removal, malformed queues and link routing.
 */
package cn.pelnerex.app.msxfapp.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import cn.pelnerex.app.msxfapp.ui.web.CustomWebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewJavascriptBridgeTest {

    /**
     * The exact script native evaluates to ask the page for its queue; when native sends nothing
     * back, it is still the last evaluated script, which is how the tests tell that no answer went
     * out.
     */
    public static final String FETCH = "WebViewJavascriptBridge._fetchQueue();";

    /** What the page does: signal its queue, then hand over what _fetchQueue() returned. */
    public static String send(WebView webView, String queue) {
        ShadowWebView page = shadowOf(webView);
        // The queue-message URL must be intercepted (true), or the WebView would try to load it.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, "wvjbscheme://__wvjb_queue_message__"));
        assertEquals(FETCH, page.getLastEvaluatedJavascript());
        // Feeding the queue string to the callback native registered runs its dispatch
        // synchronously here, so any answer is already evaluated on the next line.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(queue);
        return page.getLastEvaluatedJavascript();
    }

    /** The message a script handed to _handleMessageFromNative. */
    public static JSONObject toPage(String script) {
        assertTrue(script, script.startsWith("WebViewJavascriptBridge._handleMessageFromNative("));
        // Takes the text between the first '(' and the last ')', so parentheses inside the
        // message's own strings do not cut the JSON short.
        return JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    @Test
    public void dispatchRules() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        WebView webView = new WebView(activity);
        WebViewJavascriptBridge bridge = new WebViewJavascriptBridge(activity, webView);
        CustomWebViewClient client = new CustomWebViewClient(activity, activity, bridge);
        webView.setWebViewClient(client);
        List<Object> seen = new ArrayList<>();
        bridge.registerHandler("echo", (data, callback) -> {
            seen.add(data);
            callback.onResult(data);
        });

        // The bridge-loaded URL is also intercepted, and it makes native evaluate a script that
        // reaches for _fetchQueue.
        assertTrue(client.shouldOverrideUrlLoading(webView, "wvjbscheme://__bridge_loaded__"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("_fetchQueue"));

        // A message with callbackId cb_1 comes back with responseId cb_1 and, from echo, the same
        // data as responseData.
        JSONObject answer = toPage(send(webView, "[{\"handlerName\":\"echo\",\"data\":{\"a\":1},\"callbackId\":\"cb_1\"}]"));
        assertEquals("cb_1", answer.getString("responseId"));
        assertEquals(1, answer.getJSONObject("responseData").getIntValue("a"));

        // no callbackId: the handler runs and answers nobody
        assertEquals(FETCH, send(webView, "[{\"handlerName\":\"echo\",\"data\":2}]"));
        // Index 1, because the first message's data went in at index 0.
        assertEquals(2, seen.get(1));

        bridge.removeHandler("echo");
        // With echo removed, a message for it gets no answer even though it carries a callbackId.
        assertEquals(FETCH, send(webView, "[{\"handlerName\":\"echo\",\"callbackId\":\"cb_2\"}]"));
        // "null" is what a page without the script returns
        for (String queue : new String[]{"null", "[{\"handlerName\":", "[1]"}) {
            // The queues are null, truncated JSON and an array whose item is not an object; each
            // is dropped without an answer or an exception.
            assertEquals(FETCH, send(webView, queue));
        }
        // Still two entries, so neither the removed handler nor any malformed queue reached echo.
        assertEquals(2, seen.size());

        // site links load here, others go to the system
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.bookapp.example/book/1"));
        assertEquals("https://m.bookapp.example/book/1", shadowOf(webView).getLastLoadedUrl());
        // The host xbookapp.example is not a subdomain of bookapp.example, so this link leaves the
        // WebView as a view intent to the system.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://xbookapp.example/"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://xbookapp.example/", view.getDataString());
        // checkActivities(true) makes an intent no activity resolves fail, yet the client still
        // returns true, so the link is consumed without loading.
        shadowOf(activity.getApplication()).checkActivities(true); // a link no app handles is dropped
        assertTrue(client.shouldOverrideUrlLoading(webView, "nope://a"));
    }
}
