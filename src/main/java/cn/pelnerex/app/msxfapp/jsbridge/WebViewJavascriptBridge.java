package cn.pelnerex.app.msxfapp.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import cn.pelnerex.app.msxfapp.common.Logger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Native side of the message bridge whose page side is assets/WebViewJavascriptBridge.js.
 * The page queues {handlerName, data, callbackId} messages and signals them by navigating to
 * wvjbscheme://__wvjb_queue_message__; flushMessageQueue fetches them and runs the named handlers.
 * An answer goes back as {responseId, responseData}, a native event as {handlerName, data}.
 */
public class WebViewJavascriptBridge {

    public interface BridgeHandler {
        void handle(Object data, BridgeCallback callback);
    }

    public interface BridgeCallback {
        void onResult(Object data);
    }

    private final String tag = "WebViewJavascriptBridge";
    private final Context context;
    private final WebView webView;
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebViewJavascriptBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void removeHandler(String handlerName) {
        handlers.remove(handlerName);
    }

    public void callHandler(String handlerName) {
        callHandler(handlerName, null);
    }

    public void callHandler(String handlerName, Object data) {
        JSONObject message = new JSONObject();
        message.put("handlerName", handlerName);
        message.put("data", data);
        sendToPage(message);
    }

    /**
     * Runs the page side of the bridge; the page asks for it with wvjbscheme://__bridge_loaded__.
     */
    public void injectJavascriptFile() {
        try (InputStream in = context.getAssets().open("WebViewJavascriptBridge.js")) {
            evaluate(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the page's queued messages and runs each named handler. A message without a
     * callbackId gets a callback that answers nothing, so handlers may always answer.
     */
    public void flushMessageQueue() {
        evaluate("WebViewJavascriptBridge._fetchQueue();", queue -> {
            List<JSONObject> messages;
            try {
                messages = JSON.parseArray(queue, JSONObject.class);
            } catch (Exception e) {
                Logger.debug(tag, "malformed message queue: " + queue);
                return;
            }
            if (messages == null) {
                return;
            }
            for (JSONObject message : messages) {
                String callbackId = message.getString("callbackId");
                BridgeHandler handler = handlers.get(message.getString("handlerName"));
                if (handler == null) {
                    Logger.debug(tag, "no handler for message from page: " + message);
                    continue;
                }
                handler.handle(message.get("data"), data -> {
                    if (callbackId != null) {
                        JSONObject response = new JSONObject();
                        response.put("responseId", callbackId);
                        response.put("responseData", data);
                        sendToPage(response);
                    }
                });
            }
        });
    }

    private void sendToPage(JSONObject message) {
        evaluate("WebViewJavascriptBridge._handleMessageFromNative(" + message.toJSONString() + ");", null);
    }

    /**
     * WebView calls belong on the main thread; handlers answering from a network thread get there
     * through mainHandler.
     */
    private void evaluate(String script, ValueCallback<String> callback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            webView.evaluateJavascript(script, callback);
        } else {
            mainHandler.post(() -> webView.evaluateJavascript(script, callback));
        }
    }
}
