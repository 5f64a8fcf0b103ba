/*
 * Answers JavaScript calls whose names start with "third.": sharing, WeChat and QQ login, and
 * opening another app by a short name. registerHandlers creates one Third object and captures it
 * in both share handlers, so the two share calls use it for as long as the bridge keeps those
 * handlers. Only the two share calls reply through the callback, with code 200 and status 1; the
 * login calls and openApp start their work and send nothing back. Each private handler method
 * catches and prints its own exceptions.
 */
package cn.pelnerex.app.msxfapp.jsbridge.handler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.api.Third;
import cn.pelnerex.app.msxfapp.api.third.ThirdQQActivity;
import cn.pelnerex.app.msxfapp.api.third.WeixinLogin;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.ToastUtils;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ThirdHandle {
    private final Context context;
    private final WebViewJavascriptBridge bridge;
    private final AppContext appContext =AppContext.getInstance();


    public String tag="JSBridgeApi_ThirdHandle";
    /**
     * Used by openApp to post the "not installed" toasts.
     */
    private final Handler handler;

    public ThirdHandle(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }

    public void registerHandlers() {
        // A new Third is made on every registerHandlers call, so registering again gives the
        // re-registered share names a fresh instance.
        Third third = new Third(context,handler);

        bridge.registerHandler("third.showShareMenu", (data, callback) -> {
            showShareMenu(third,data,callback);
        });

        bridge.registerHandler("third.shareToCustomPlatform", (data, callback) -> {
            shareToCustomPlatform(third,data,callback);
        });

        bridge.registerHandler("third.weixinLogin", (data, callback) -> {
            weixinLogin(data,callback);
        });

        bridge.registerHandler("third.qqLogin", (data, callback) -> {
            qqLogin(data,callback);
        });

        bridge.registerHandler("third.sinaLogin", (data, callback) -> {
        });

        bridge.registerHandler("third.openApp", (data, callback) -> {
            openApp(data,callback);
        });
    }

    /**
     * 提示未安装QQ
     */
    private void toastQqNotInstalled(){
        ToastUtils.show(context, "手机没有安装QQ，请安装后再试");
    }

    /**
     * 提示未安装微信
     */
    private void toastWeixinNotInstalled(){
        ToastUtils.show(context, "手机没有安装微信，请安装后再试");
    }

    /**
     * 提示未安装微博
     */
    private void toastWeiboNotInstalled(){
        ToastUtils.show(context, "手机没有安装微博，请安装后再试");
    }

    /**
     * js-app:显示分享菜单
     */
    private void showShareMenu(Third third, Object data, WebViewJavascriptBridge.BridgeCallback callback){
        try {
            // The raw bridge payload is logged before any work so it can be traced.
            Logger.log(tag,"third.showShareMenu: "+ data);

            // Passes the raw payload to Third.shareToCustomPlatform, the same call the
            // third.shareToCustomPlatform name makes, so both names behave alike for the same
            // payload.
            third.shareToCustomPlatform(data);

            // The reply is sent only if the share call returned without throwing; if it throws,
            // the catch below prints the error and no reply is sent. A null callback skips the
            // reply.
            if (callback != null) {
                JSONObject dataObj = new JSONObject();
                dataObj.put("status", 1);
                JSONObject resJo = new JSONObject();
                resJo.put("code", 200);
                resJo.put("msg", "");
                resJo.put("data", dataObj);
                callback.onResult(resJo);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * js-app:分享到自定义平台
     */
    private void shareToCustomPlatform(Third third, Object data, WebViewJavascriptBridge.BridgeCallback callback){
        try {
            Logger.log(tag,"third.shareToCustomPlatform: "+ data);

            // Same flow as showShareMenu: log, share, then reply with status 1 if a callback is
            // present.
            third.shareToCustomPlatform(data);

            if (callback != null) {
                JSONObject dataObj = new JSONObject();
                dataObj.put("status", 1);
                JSONObject resJo = new JSONObject();
                resJo.put("code", 200);
                resJo.put("msg", "");
                resJo.put("data", dataObj);
                callback.onResult(resJo);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * js-app:微信登录
     */
    private void weixinLogin(Object data, WebViewJavascriptBridge.BridgeCallback callback){
        try {
            // Only starts the login; no reply is sent through the callback here.
            new WeixinLogin(context).login();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * js-app:QQ登录
     */
    private void qqLogin(Object data, WebViewJavascriptBridge.BridgeCallback callback){
        try {
            Intent intent = new Intent(context, ThirdQQActivity.class);
            // context must be an Activity; otherwise the cast throws, the catch prints the error
            // and nothing starts. Request code 10010 comes back with the result to that activity's
            // onActivityResult.
            ActivityCompat.startActivityForResult((Activity) context, intent, 10010, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * js-app:打开第三方APP
     */
    private void openApp(Object data, WebViewJavascriptBridge.BridgeCallback callback){
        try {
            // appName is read by converting data to JSON text and back; a null or empty appName
            // skips the switch, and nothing happens.
            String appName = JSON.parseObject(JSON.toJSONString(data)).getString("appName");
            if (!TextUtils.isEmpty(appName)) {
                // Names other than qq, weixin and weibo fall to default and do nothing; each known
                // name launches its app if the package is installed.
                switch (appName) {
                    case "qq":
                        // Declared in the first case but in scope for the whole switch, so the
                        // later cases reassign it without declaring it again.
                        String mPackageName = "com.tencent.mobileqq";
                        if(appContext.isAppInstalled(context, mPackageName)){
                            appContext.launchApp(context, mPackageName);
                        }
                        // 未安装QQ时，仅在也未安装TIM时提示
                        else if(!appContext.isAppInstalled(context, "com.tencent.tim")){
                            // The toast is posted through the handler so it is shown on that
                            // handler's thread.
                            handler.post(()->toastQqNotInstalled());
                        }
                        break;
                    case "weixin":
                        mPackageName = "com.tencent.mm";
                        if(appContext.isAppInstalled(context, mPackageName)){
                            appContext.launchApp(context, mPackageName);
                        }
                        else{
                            handler.post(()->toastWeixinNotInstalled());
                        }
                        break;
                    case "weibo":
                        mPackageName = "com.sina.weibo";
                        if(appContext.isAppInstalled(context, mPackageName)){
                            appContext.launchApp(context, mPackageName);
                        }
                        else{
                            handler.post(()->toastWeiboNotInstalled());
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure while parsing or launching is only printed; openApp never replies to the
            // callback.
            e.printStackTrace();
        }
    }
}
