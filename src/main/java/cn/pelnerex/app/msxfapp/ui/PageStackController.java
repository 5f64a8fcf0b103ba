package cn.pelnerex.app.msxfapp.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import cn.pelnerex.app.msxfapp.common.KeyboardUtils;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;

import com.alibaba.fastjson.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Keeps the web windows as a stack. A window closed with data hands it to the window beneath,
 * whose page gets it as customEvent.onResume when that window resumes.
 */
public class PageStackController {

    private static WeakReference<PageStackController> top = new WeakReference<>(null);

    private final Activity activity;
    private final WebViewJavascriptBridge bridge;
    private WeakReference<PageStackController> beneath;
    private String resumeData;

    public PageStackController(Context context, Activity activity, Handler handler, WebViewJavascriptBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    /**
     * Puts this window on top of the stack, above the window that was last resumed.
     */
    public void setUp() {
        beneath = top;
        top = new WeakReference<>(this);
    }

    /**
     * Tells the page when the keyboard shows or hides, as WorkActivity does.
     */
    public void start() {
        KeyboardUtils.setListener(activity, new KeyboardUtils.KeyboardListener() {
            @Override
            public void onKeyboardShow(int height) {
                sendKeyboardStatus("show", height);
            }

            @Override
            public void onKeyboardHide(int height) {
                sendKeyboardStatus("hide", 0);
            }
        });
    }

    private void sendKeyboardStatus(String status, int height) {
        JSONObject data = new JSONObject();
        data.put("status", status);
        data.put("height", height);
        bridge.callHandler("onKeyboardListener", data.toJSONString());
    }

    public void onResume() {
        top = new WeakReference<>(this);
        if (resumeData != null) {
            bridge.callHandler("customEvent.onResume", resumeData);
            resumeData = null;
        }
    }

    /**
     * Keeps data for the page of the window beneath, which gets it when it resumes.
     */
    public void setResumeData(String data) {
        PageStackController below = beneath.get();
        if (below != null) {
            below.resumeData = data;
        }
    }

    public void setScanResult(String text) {
        JSONObject data = new JSONObject();
        data.put("result", text);
        bridge.callHandler("customEvent.onScanResult", data.toJSONString());
    }
}
