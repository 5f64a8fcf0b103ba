/*
 * Bridge object whose @JavascriptInterface methods turn script requests into Handler messages.
 * Message 999 carries the status bar and font colors, and message 998 carries the share fields.
 * Neither method acts on the values itself: each packs them as strings into a Bundle and leaves
 * the work to the handler's owner.
 */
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

        Bundle data = new Bundle();
        data.putString("statusColor", statusColor);
        data.putString("fontColor", fontColor);

        Message msg = new Message();
        // The colors are passed on as given, without any parsing here.
        msg.what = 999;
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /**
     * 自定义分享到第三方
     * 参数简化为一个对象
     * @param object
     */
    @JavascriptInterface
    public void shareToCustomPlatform(Object object) {

        try {
            // The script's object is serialized to JSON and parsed back so that its fields can be
            // read by name. A field that is missing ends up as null in the bundle.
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

            Bundle data = new Bundle();
            data.putString("shareTitle", shareTitle);
            data.putString("shareUrl", shareUrl);
            data.putString("shareDescr", shareDescr);
            data.putString("sharePic", sharePic);
            data.putString("shareType", shareType);
            data.putString("platformString", platformString);
            data.putString("streamDataUrl", streamDataUrl);
            data.putString("path", path);
            data.putString("userName", userName);
            data.putString("resId", resId);
            data.putString("resType", resType);

            Message msg = new Message();
            // Message 998 carries all eleven share fields. If anything throws before this point,
            // for example an object that does not parse to JSON, nothing is sent and the error is
            // only printed.
            msg.what = 998;
            msg.setData(data);
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
