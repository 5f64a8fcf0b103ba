package cn.pelnerex.app.msxfapp.result.model;

import java.util.Map;

/**
 * The answer of a payment, as PaymentHandler hands it to the screen in message 889: a map with
 * status, result and message.
 */
public class StatusResult {

    private final String status;
    private final String result;
    private final String message;

    public StatusResult(Map map) {
        status = valueOf(map.get("status"));
        result = valueOf(map.get("result"));
        message = valueOf(map.get("message"));
    }

    private static String valueOf(Object value) {
        return value == null ? null : value.toString();
    }

    public String getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
