package cn.pelnerex.app.msxfapp.api;

import com.alibaba.fastjson.JSONObject;

/**
 * okhttp runs these on a background thread, not the main thread.
 */
public interface ApiCallback {

    void onSuccess(JSONObject jsonObject);

    /**
     * Gets errCode 500 and errMsg on a network failure, a non-2xx status or a reply that cannot
     * be read.
     */
    void onFailure(JSONObject jsonObject);

}
