// Stand-in for the outside payment SDKs (Alipay, WeChat Pay) behind common.PaymentHandler: charges
// nothing and reaches no one. Every order is answered unpaid (resultStatus 4000, never 9000).
package com.thirdsdk.pay;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private final String channel;

    /** The context is the one the SDK would show its pay screen over; nothing is shown here. */
    public PayTask(Context context, String channel) {
        this.channel = channel;
    }

    /** Takes the order; the answer has resultStatus, result and memo, as the payment SDKs answer. */
    public Map<String, String> pay(String order) {
        Map<String, String> answer = new HashMap<>();
        answer.put("resultStatus", "4000");
        answer.put("result", "");
        answer.put("memo", channel + " payment is not available in this build: the order is unpaid");
        return answer;
    }
}
