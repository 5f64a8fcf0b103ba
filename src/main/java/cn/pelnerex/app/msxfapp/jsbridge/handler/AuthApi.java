/*
 * Lets the web page store and read a user token through two bridge handlers, "auth.setToken" and
 * "auth.getToken", which the page can reach only after registerHandlers runs. Both use one
 * AppContext property, "cn_app_user_token": setToken writes it and getToken reads it back. Each
 * answers with code, msg and a data object. A missing or empty token becomes "" on both sides, so
 * the page never receives null.
 */
package cn.pelnerex.app.msxfapp.jsbridge.handler;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge.BridgeCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * H5与应用交互
 */
public class AuthApi {

    private final AppContext appContext = AppContext.getInstance();

    private Context context;
    private Handler handler;
    private final WebViewJavascriptBridge bridge;

    public String tag = "JSBridgeApi_AuthHandle";


    public AuthApi(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        this.context = context;
        this.handler = handler;
        this.bridge = bridge;
    }


    /**
     * 设置token
     */
    private void setToken(Object data, BridgeCallback callback) {
        try {
            // The payload is serialized and parsed again so that whatever shape the bridge hands
            // over becomes a JSONObject; a null or non-object payload ends in the catch branch
            // below.
            JSONObject obj = JSON.parseObject(JSON.toJSONString(data));
            String token = obj.getString("token");
            // Storing "" when no token is sent means a call without a token overwrites and clears
            // the stored one.
            token = TextUtils.isEmpty(token) ? "" : token;
            appContext.setProperty("cn_app_user_token", token);
            if (callback != null) {
                JSONObject dataResult = new JSONObject();
                dataResult.put("status", 1);
                JSONObject resultObj = new JSONObject();
                resultObj.put("code", 200);
                resultObj.put("msg", "");
                resultObj.put("data", dataResult);
                callback.onResult(resultObj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Missing or malformed data: the page is told instead of left waiting.
            if (callback != null) {
                JSONObject resultObj = new JSONObject();
                resultObj.put("code", 500);
                resultObj.put("msg", String.valueOf(ex.getMessage()));
                callback.onResult(resultObj);
            }
        }
    }

    /**
     * 获取token
     */
    private void getToken(Object data, BridgeCallback callback) {
        try {
            String token = appContext.getProperty("cn_app_user_token");
            // The payload is ignored; when nothing has been stored yet, the reply carries token ""
            // rather than null.
            token = TextUtils.isEmpty(token) ? "" : token;
            if (callback != null) {
                JSONObject dataResult = new JSONObject();
                dataResult.put("token", token);
                JSONObject resultObj = new JSONObject();
                resultObj.put("code", 200);
                resultObj.put("msg", "");
                resultObj.put("data", dataResult);
                callback.onResult(resultObj);
            }
        } catch (Exception ex) {
            // Unlike setToken, a failure here only prints the trace, and the page gets no reply.
            ex.printStackTrace();
        }
    }

    public void registerHandlers() {

        /**
         * 设置token
         */
        bridge.registerHandler("auth.setToken", (o, h) -> {
            setToken(o, h);
        });

        /**
         * 获取token
         */
        bridge.registerHandler("auth.getToken", (o, h) -> {
            getToken(o, h);
        });

    }

}
