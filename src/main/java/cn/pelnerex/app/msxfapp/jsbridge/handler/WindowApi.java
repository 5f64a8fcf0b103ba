/*
 * Handles the page's "customWindow.*" bridge calls that open native screens: a separate web window
 * (AloneWindowActivity) and an audio player screen (AudioWindowActivity), along with a floating
 * icon managed through the AudioFloatManager singleton. The constructor casts the context to
 * Activity, so it must be one. The AppContext property "audioIsShow" decides whether the audio
 * screen may be reopened. Hiding or exiting the audio screen is signalled to the host by sending
 * messages to handler. None of these handlers replies through its callback.
 */
package cn.pelnerex.app.msxfapp.jsbridge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.ContextCompat;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.floatwindow.AudioFloatManager;
import cn.pelnerex.app.msxfapp.floatwindow.AudioPlayerListener;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.common.ToastUtils;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge.BridgeCallback;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge.BridgeHandler;
import cn.pelnerex.app.msxfapp.storage.local.CacheStore;
import cn.pelnerex.app.msxfapp.ui.AloneWindowActivity;
import cn.pelnerex.app.msxfapp.ui.AudioWindowActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * H5与应用交互
 */
public class WindowApi {

    AppContext appContext = AppContext.getInstance();

    private Context context;
    private Handler handler;
    private WebViewJavascriptBridge bridge;
    private Activity activity;

    public String tag = "JSBridgeApi_WindowHandle";

    public WindowApi(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
        this.activity = (Activity) context;
    }

    private void hideFloatWindow(){
        AudioFloatManager.getInstance().hide();
    }

    /**
     * Opens AloneWindowActivity with url, data, config and urlLoadType extras; an empty url only
     * shows a toast and returns before any event is sent.
     */
    private void pushWindow(Object data, BridgeCallback callback) {
        JSONObject obj = JSON.parseObject(JSON.toJSONString(data));
        String url = obj.getString("url");
        if (StringUtils.isEmpty(url)) {
            ToastUtils.show(context, "页面URL不能为空，请重试");
            return;
        }
        Logger.debug(tag, "url: " + url);
        String pushWindowData = obj.getString("data");
        if (StringUtils.isEmpty(pushWindowData)) {
            pushWindowData = "";
        } else {
            // Non-empty data is cached under a fixed key, with 300 as the last argument, in
            // addition to travelling in the Intent.
            CacheStore.getInstance(context).put("event_on_pushwindow_data_key", pushWindowData, 300);
        }
        Logger.debug(tag, "data: " + pushWindowData);
        String configData = obj.getString("config");
        if (StringUtils.isEmpty(configData)) {
            configData = "";
        }
        Logger.debug(tag, "config: " + configData);

        // The current page receives both pause events before the new activity starts.
        bridge.callHandler("customEvent.onPagePause");
        bridge.callHandler("customEvent.onPause");

        String urlLoadType = obj.getString("urlLoadType");
        if (StringUtils.isEmpty(urlLoadType)) {
            // The page's load type is passed through, with "default" used when it is absent.
            urlLoadType = "default";
        }

        Intent intent = new Intent(context, AloneWindowActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("data", pushWindowData);
        intent.putExtra("config", configData);
        intent.putExtra("urlLoadType", urlLoadType);
        ContextCompat.startActivity(context, intent, null);
    }

    /**
     * Shows the floating icon and makes a tap on it reopen the audio screen, but only while
     * audioIsShow is "yes"; the icon is hidden once that screen starts.
     */
    private void setupAudioResume(){
        AudioFloatManager.getInstance().show();
        AudioFloatManager.getInstance().setFloatIconCallback(new AudioPlayerListener.FloatIconCallback() {
            @Override
            public void onClick() {
                if("yes".equals(appContext.getProperty("audioIsShow"))){
                    Intent intent = new Intent(context, AudioWindowActivity.class);
                    intent.putExtra("action", "show");
                    ContextCompat.startActivity(context, intent, null);
                    hideFloatWindow();
                }
            }
        });
    }

    public void registerHandlers() {

        /**
         * 打开一个原生界面，相当于是一个独立的 webview 环境。
         */
        bridge.registerHandler("customWindow.pushWindow", (o, h) -> {
            pushWindow(o, h);
        });

        /**
         * 设置原生音频播放器浮窗的封面图
         */
        bridge.registerHandler("customWindow.setAudioWindowFloatData", (o, h) -> {
            // An empty cover leaves the cover untouched, and no reply is sent either way.
            JSONObject obj = JSON.parseObject(JSON.toJSONString(o));
            String cover = obj.getString("cover");
            if(!StringUtils.isEmpty(cover)) {
                AudioFloatManager.getInstance().setCover(cover);
            }
        });

        bridge.registerHandler("customWindow.hideFloatWindow", new BridgeHandler() {
            @Override
            public void handle(final Object data, BridgeCallback callback) {
                hideFloatWindow();
            }
        });

        /**
         * 打开一个原生音频播放器界面，相当于是一个独立的 webview 环境。
         */
        bridge.registerHandler("customWindow.pushAudioWindow", new BridgeHandler() {
            @Override
            public void handle(final Object data, BridgeCallback callback) {
                // Any floating icon is hidden before the audio screen opens, even when the url
                // check then fails.
                hideFloatWindow();
                JSONObject obj = JSON.parseObject(JSON.toJSONString(data));
                String url = obj.getString("url");
                if (StringUtils.isEmpty(url)) {
                    ToastUtils.show(context, "页面URL不能为空，请重试");
                    return;
                }
                Logger.debug(tag, "customWindow.pushAudioWindow url: " + url);
                Intent intent = new Intent(context, AudioWindowActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("action", "push");
                // NEW_TASK together with CLEAR_TASK clears any existing task for the activity, so
                // the audio screen starts as the root of a fresh task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ContextCompat.startActivity(context, intent, null);
            }
        });

        /**
         * 显示原生播放器二级界面
         */
        bridge.registerHandler("customWindow.showAudioWindow", new BridgeHandler() {
            @Override
            public void handle(final Object data, BridgeCallback callback) {
                // The icon is hidden even when audioIsShow is not "yes" and no screen opens.
                hideFloatWindow();
                if("yes".equals(appContext.getProperty("audioIsShow"))){
                    Intent intent = new Intent(context, AudioWindowActivity.class);
                    intent.putExtra("action", "show");
                    ContextCompat.startActivity(context, intent, null);
                }
            }
        });

        /**
         * 隐藏原生音频播放二级界面
         */
        bridge.registerHandler("customWindow.hideAudioWindow", new BridgeHandler() {
            @Override
            public void handle(final Object data, BridgeCallback callback) {
                // Tells the host through handler first, then puts the floating icon back up so the
                // player can be reopened from it.
                Message msg = new Message();
                msg.what = 1005;
                handler.sendMessage(msg);
                setupAudioResume();
            }
        });

        /**
         * 退出原生音频播放器界面
         */
        bridge.registerHandler("customWindow.exitAudioWindow", new BridgeHandler() {
            @Override
            public void handle(final Object data, BridgeCallback callback) {
                // Exiting hides the icon and, unlike hideAudioWindow, does not set it up again.
                hideFloatWindow();
                Message msg = new Message();
                msg.what = 1007;
                handler.sendMessage(msg);
            }
        });
    }

}
