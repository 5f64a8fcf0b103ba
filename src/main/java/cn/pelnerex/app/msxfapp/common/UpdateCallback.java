package cn.pelnerex.app.msxfapp.common;

/**
 * Gets the version reply as JSON text (errCode, errMsg, data), on okhttp's thread.
 */
public interface UpdateCallback {

    void onResult(String result);
}
