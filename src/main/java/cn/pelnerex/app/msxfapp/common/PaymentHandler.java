package cn.pelnerex.app.msxfapp.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.thirdsdk.pay.PayTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the page's order to the payment SDK and sends its answer to the screen as message 889
 * with a map of status, result and message (read by StatusResult). The JS interface calls this
 * off the main thread, where the SDK's blocking call belongs.
 */
public class PaymentHandler {

    private final Context context;
    private final Handler handler;

    public PaymentHandler(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void alipay(String tradeNo, float fee) {
        String order = "out_trade_no=" + tradeNo + "&total_amount=" + fee;
        sendResult(new PayTask(context, "alipay").pay(order));
    }

    public void weixinPay(JSONObject params) {
        sendResult(new PayTask(context, "weixin").pay(params.toJSONString()));
    }

    private void sendResult(Map<String, String> answer) {
        Map<String, String> result = new HashMap<>();
        result.put("message", answer.get("memo"));

        Message msg = new Message();
        msg.what = 889;
        msg.obj = result;
        handler.sendMessage(msg);
    }
}
