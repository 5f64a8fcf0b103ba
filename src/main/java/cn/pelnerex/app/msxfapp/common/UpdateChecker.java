/*
 * Builds the version request from AppInfoProvider's parameters plus the stored user token,
 * percent-encodes every value, signs the encoded set with HttpUtil and posts it to versionUrl.
 * Success and failure both end in callback.onResult with the whole reply as JSON text. On success,
 * a newer version first goes to AppUpdater.
 */
package cn.pelnerex.app.msxfapp.common;

import android.content.Context;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.api.ApiCallback;
import cn.pelnerex.app.msxfapp.api.HttpUtil;
import cn.pelnerex.app.msxfapp.update.AppUpdater;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;

/**
 * Asks the API for the newest app version. A reply whose data.versionCode is newer than the
 * app's goes to AppUpdater.forceUpdate with that data (its "url" is the APK).
 */
public class UpdateChecker {

    private static final String versionUrl = "https://api.app.example/apk/version";

    private final Context context;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void check(final UpdateCallback callback) {
        try {
            JSONObject params = AppInfoProvider.getInstance(context).getParams();
            String token = AppContext.getInstance().getProperty("cn_app_user_token");
            params.put("token", token);

            // Encoded as ApiClient does, since the sign covers the encoded values.
            JSONObject encodedParams = new JSONObject();
            for (String key : params.keySet()) {
                String value = params.getString(key);
                // Turns URLEncoder's form encoding into percent-encoding, in this order: "a b*~"
                // encodes to "a+b*%7E", then becomes "a%20b%2A~". A null or empty value is sent as
                // "".
                value = StringUtils.isEmpty(value) ? "" : URLEncoder.encode(value, "UTF-8")
                        .replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
                encodedParams.put(key, value);
            }
            HttpUtil httpUtil = new HttpUtil();
            // The sign is computed before "sign" is put, so it covers only the other encoded
            // parameters.
            encodedParams.put("sign", httpUtil.createSign(versionUrl, encodedParams));
            httpUtil.request(versionUrl, encodedParams, new ApiCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    // A reply whose data is missing or not an object gives null here, which rules
                    // out an update.
                    JSONObject data = result.get("data") instanceof JSONObject ? result.getJSONObject("data") : null;
                    // A missing or non-numeric stored version reads as 0, so any positive
                    // versionCode counts as newer.
                    int appVersionCode = StringUtils.toInt(AppContext.getInstance().getProperty("appVersionCode"));
                    if (result.getIntValue("errCode") == 0 && data != null
                            && data.getIntValue("versionCode") > appVersionCode) {
                        AppUpdater.getInstance(context).forceUpdate(data);
                    }
                    // Runs after forceUpdate has returned, with the unmodified reply.
                    callback.onResult(result.toJSONString());
                }

                @Override
                public void onFailure(JSONObject result) {
                    // Failure uses the same callback, so callers tell the outcomes apart only by
                    // the reply's content.
                    callback.onResult(result.toJSONString());
                }
            });
        } catch (Exception e) {
            // An exception while building or sending the request is only printed; the callback is
            // not called then.
            e.printStackTrace();
        }
    }
}
