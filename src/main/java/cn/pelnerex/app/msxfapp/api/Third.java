package cn.pelnerex.app.msxfapp.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Third
 * @see JavascriptInterface
 */
public class Third {

    private final Context context;
    private final Handler handler;

    public Third(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * 设置状态栏颜色，交由handler处理
     * @param statusColor 背景颜色
     * @param fontColor 字体颜色
     */
    @JavascriptInterface
    public void setStatusBarColor(String statusColor, String fontColor) {

        Bundle configSwitch = new Bundle();
        configSwitch.putString("statusColor", statusColor);
        configSwitch.putString("fontColor", fontColor);

        Message hello = new Message();
        hello.what = 999;
        hello.setData(configSwitch);
        handler.sendMessage(hello);
    }

    /**
     * 自定义分享到第三方
     * 参数简化为一个对象
     * @param object
     */
    @JavascriptInterface
    public void shareToCustomPlatform(Object object) {

        try {
            String jsonString = JSON.toJSONString(object);
            JSONObject params = JSON.parseObject(jsonString);
            String shareTitle = params.getString("shareTitle");
            String shareDescr = params.getString("shareDescr");
            String sharePic = params.getString("sharePic");
            String shareUrl = params.getString("shareUrl");
            String shareType = params.getString("shareType");
            String platformString = params.getString("platformString");
            String streamDataUrl = params.getString("streamDataUrl");
            String path = params.getString("path");
            String userName = params.getString("userName");
            String resId = params.getString("resId");
            String resType = params.getString("resType");

            Bundle configSwitch = new Bundle();
            configSwitch.putString("shareTitle", shareTitle);
            configSwitch.putString("shareUrl", shareUrl);
            configSwitch.putString("shareDescr", shareDescr);
            configSwitch.putString("sharePic", sharePic);
            configSwitch.putString("shareType", shareType);
            configSwitch.putString("platformString", platformString);
            configSwitch.putString("streamDataUrl", streamDataUrl);
            configSwitch.putString("path", path);
            configSwitch.putString("userName", userName);
            configSwitch.putString("resId", resId);
            configSwitch.putString("resType", resType);

            Message hello = new Message();
            hello.what = 998;
            hello.setData(configSwitch);
            handler.sendMessage(hello);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
