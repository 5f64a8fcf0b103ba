package cn.pelnerex.app.msxfapp.common;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. A null message is logged as "null".
 */
public class Logger {

    private static final String DEFAULT_TAG = "msxfapp";
    private static final String PAGE_TAG = "msxfapp-page";

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.i(DEFAULT_TAG, String.valueOf(msg));
    }

    /**
     * Logs a line sent by a web page.
     */
    public static void print(String msg) {
        Log.d(PAGE_TAG, String.valueOf(msg));
    }
}
