/*
 * Wires one screen's bridge. The constructor gives each handler group the screen's context,
 * Handler and bridge and has it register its handlers. The kept bridge is then used for
 * native-to-page events such as scan results.
 */
package cn.pelnerex.app.msxfapp.jsbridge;

import android.content.Context;
import android.os.Handler;

import cn.pelnerex.app.msxfapp.jsbridge.handler.AuthApi;
import cn.pelnerex.app.msxfapp.jsbridge.handler.NoticeApi;
import cn.pelnerex.app.msxfapp.jsbridge.handler.SystemHandle;
import cn.pelnerex.app.msxfapp.jsbridge.handler.ThirdHandle;
import cn.pelnerex.app.msxfapp.jsbridge.handler.WindowApi;

import com.alibaba.fastjson.JSONObject;

/**
 * Registers the auth, ui.notice, system, third and customWindow handlers on a screen's bridge.
 */
public class JsBridgeHandler {

    private final WebViewJavascriptBridge bridge;

    public JsBridgeHandler(Context context, Handler handler, WebViewJavascriptBridge bridge) {
        this.bridge = bridge;
        // Registration goes into a map, so if two groups used the same handler name, the one
        // registered later would win.
        new AuthApi(context, handler, bridge).registerHandlers();
        new NoticeApi(context, handler, bridge).registerHandlers();
        new SystemHandle(context, handler, bridge).registerHandlers();
        new ThirdHandle(context, handler, bridge).registerHandlers();
        new WindowApi(context, handler, bridge).registerHandlers();
    }

    /**
     * Hands a scanned code to the page as customEvent.onScanResult {result}.
     */
    public void handleScanResult(String text) {
        JSONObject data = new JSONObject();
        data.put("result", text);
        // The data is sent as a JSON string, so the page receives text it must parse.
        bridge.callHandler("customEvent.onScanResult", data.toJSONString());
    }
}
