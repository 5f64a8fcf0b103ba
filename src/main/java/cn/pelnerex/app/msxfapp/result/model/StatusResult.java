package cn.pelnerex.app.msxfapp.result.model;

import java.util.Map;

/**
 * The answer of a payment, as PaymentHandler hands it to the screen in message 889: a map with
 * its message.
 */
public class StatusResult {

    private final String message;

    public StatusResult(Map map) {
        message = valueOf(map.get("message"));
    }

    private static String valueOf(Object value) {
        return value == null ? null : value.toString();
    }

    public String getMessage() {
        return message;
    }
}
