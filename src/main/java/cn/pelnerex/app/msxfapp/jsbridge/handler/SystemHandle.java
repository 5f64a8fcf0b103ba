/*
 * Answers JavaScript calls whose names start with "system." by registering handlers on the bridge
 * and routing each one to a private method, so nothing is handled until registerHandlers has run.
 * Each reply goes back through the bridge callback as a JSON object with code, msg and data, where
 * code 200 means success. The two update calls pass work to AppUpdater and reply at once.
 * getServerTime builds a signed form request from the stored token and the common parameters, and
 * replies later from inside the HTTP callback.
 */
package cn.pelnerex.app.msxfapp.jsbridge.handler;

import android.content.Context;
import android.os.Handler;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.api.ApiCallback;
import cn.pelnerex.app.msxfapp.api.HttpUtil;
import cn.pelnerex.app.msxfapp.common.AppInfoProvider;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.common.ToastUtils;
import cn.pelnerex.app.msxfapp.jsbridge.WebViewJavascriptBridge;
import cn.pelnerex.app.msxfapp.update.AppUpdater;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;

public class SystemHandle {
    private final Context context;
    private final WebViewJavascriptBridge bridge;
    /**
     * Singleton used only to read the stored user token in getServerTime.
     */
    private final AppContext appContext =AppContext.getInstance();

    public  String tag="JSBridgeApi_SystemHandle";
    private Handler handler;


    public SystemHandle(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        this.context = context;
        this.handler=handler;
        this.bridge = bridge;
    }

    /**
     * Call once after construction; before that the bridge has no system.* names to dispatch to.
     * The cache and log names are registered with bodies that do nothing with their data or
     * callback.
     */
    public void registerHandlers() {
        bridge.registerHandler("system.releaseUpdateAppVersion", (data, callback) -> {
            releaseUpdate(data,callback);
        });

        bridge.registerHandler("system.forceUpdateAppVersion", (data, callback) -> {
            forceUpdate(data,callback);
        });

        bridge.registerHandler("system.clearWebviewCache", (data, callback) -> {
        });

        bridge.registerHandler("system.logReport", (data, callback) -> {
        });

        bridge.registerHandler("system.getServerTime", (data, callback) -> {
            getServerTime(data,callback);
        });
    }

    /**
     * js-app:发版通道更新版本
     */
    private void releaseUpdate(Object data, WebViewJavascriptBridge.BridgeCallback callback){
        //发版通道
        AppUpdater.getInstance(context).releaseUpdate();

        // The reply goes out as soon as the AppUpdater call returns: code 200 with empty msg and
        // data.
        JSONObject resJo = new JSONObject();
        resJo.put("code", 200);
        resJo.put("msg", "");
        resJo.put("data", "");
        callback.onResult(resJo);
    }

    /**
     * js-app:强制更新版本
     */
    private void forceUpdate(Object data, WebViewJavascriptBridge.BridgeCallback callback){
        // Converting data to JSON text and back lets whatever object the bridge delivered be read
        // as a JSONObject; a missing "config" key gives null.
        Object config = JSON.parseObject(JSON.toJSONString(data)).get("config");
        if (config != null) {
            AppUpdater.getInstance(context).forceUpdate(config);
        } else {
            ToastUtils.show(context, "更新版本的数据为空");
        }


        // The same 200 reply is sent whether or not config was found, so the page learns of a
        // missing config only through the toast.
        JSONObject resJo = new JSONObject();
        resJo.put("code", 200);
        resJo.put("msg", "");
        resJo.put("data", "");
        callback.onResult(resJo);
    }

    /**
     * 调用接口获取服务器时间
     */
    private void getServerTime(Object data, final WebViewJavascriptBridge.BridgeCallback callback){
        try {
            JSONObject params = new JSONObject();
            // A missing or empty token is sent as an empty string, so the token key is always
            // present in the request.
            String token = appContext.getProperty("cn_app_user_token");
            params.put("token", StringUtils.isEmpty(token)?"":token);

            // Common parameters are merged after the token, so a common key named token would
            // overwrite it; empty values become empty strings.
            JSONObject common_params = AppInfoProvider.getInstance(context).getParams();
            for (String key : common_params.keySet()) {
                String value = common_params.getString(key);
                value = StringUtils.isEmpty(value)?"":value;
                params.put(key,value);
            }
            // params already holds every copied value as a string, so clearing common_params here
            // leaves the request unchanged.
            common_params.clear();

            JSONObject encode_params = new JSONObject();
            //对参数进行URL编码
            for (String key : params.keySet()) {
                //对参数进行URL编码
                String value = params.getString(key);
                value = StringUtils.isEmpty(value)?"":value;
                String encodedValue = URLEncoder.encode(value, "UTF-8");
                // URLEncoder does form encoding, and these replacements turn it into
                // percent-encoding: "a b*~" encodes to "a+b*%7E" and ends as "a%20b%2A~". A
                // literal plus is already encoded as %2B, so only a plus that came from a space is
                // changed.
                encodedValue = encodedValue.replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
                encode_params.put(key,encodedValue);
            }

            HttpUtil httpUtil = new HttpUtil();
            String requestUrl = "https://api.example/common/serverTime";
            // The sign is computed over the encoded parameters before "sign" itself is added, so
            // the sign is not part of its own input.
            String sign = httpUtil.createSign(requestUrl, encode_params);
            encode_params.put("sign", sign);
            httpUtil.postForm(requestUrl, encode_params, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    // getIntValue returns 0 when errCode is missing, so only an explicit non-zero
                    // code counts as an error. In that case the message is toasted and onFailure
                    // builds the reply, so JS receives the same code and message.
                    int errCode = result.getIntValue("errCode");
                    if (errCode != 0) {
                        String errMsg = result.getString("errMsg");
                        showToast(errMsg);
                        onFailure(result);
                        return;
                    }

                    if (callback != null) {
                        // On success the reply is code 200 with the server's data array as its
                        // data.
                        JSONArray data = result.getJSONArray("data");
                        JSONObject resJo = new JSONObject();
                        resJo.put("code", 200);
                        resJo.put("msg", "");
                        resJo.put("data", data);
                        callback.onResult(resJo);
                    }
                }
                @Override
                public void onFailure(JSONObject result) {
                    Logger.log(tag, "system.getServerTime onFailure");
                    // The JS side gets the error code and message instead of waiting forever.
                    if (callback != null) {
                        JSONObject resJo = new JSONObject();
                        // The failure reply carries the server's errCode and errMsg and has no
                        // data key.
                        resJo.put("code", result.getIntValue("errCode"));
                        resJo.put("msg", result.getString("errMsg"));
                        callback.onResult(resJo);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions raised while building or sending the request are only printed; this path
            // sends no reply to the callback.
            e.printStackTrace();
        }
    }

    /**
     * 展示toast
     *
     * @param msg 提示内容
     */
    private void showToast(final String msg) {
        ToastUtils.show(context, msg);
    }
}
