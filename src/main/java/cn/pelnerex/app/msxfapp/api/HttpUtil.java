/*
 * Posts a parameter set to the server as one AES-encrypted form field and turns the reply into a
 * JSON object for an ApiCallback. It also computes the MD5 sign that ApiClient adds to those
 * parameters. request and postForm return once OkHttp has queued the call. The reply is handled on
 * OkHttp's thread, where the data field is decrypted and parsed before at most one callback method
 * runs. createSign orders keys with sortParams and ParamKeyComparator so the same parameters give
 * the same string.
 */
package cn.pelnerex.app.msxfapp.api;

import android.text.TextUtils;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.common.AesCipher;
import cn.pelnerex.app.msxfapp.common.Md5Util;
import cn.pelnerex.app.msxfapp.common.SecretKeys;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {

    private final String tag = "HttpUtil";

    private final AppContext appContext;

    public HttpUtil() {
        this.appContext = AppContext.getInstance();
    }

    /**
     * Returns null for null or empty input; createSign only calls it with entries present. The
     * TreeMap keeps keys in ParamKeyComparator order.
     */
    private static Map<String, String> sortParams(Map<String, String> map) {
        if(map == null || map.isEmpty()) {
            return null;
        }
        Map<String, String> sortedMap = new TreeMap<>(new ParamKeyComparator());
        sortedMap.putAll(map);
        return sortedMap;
    }

    /**
     * Any exception from postForm is printed and dropped, so the caller never sees it.
     */
    public void request(String url, JSONObject params, final ApiCallback callback) {
        try {
            postForm(url, params, callback);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends params as one encrypted form field and reports the reply through callback. If building
     * the request throws, the error is printed and neither callback method runs.
     */
    public void postForm(String url, JSONObject params, final ApiCallback callback) {
        try {
            String queryString = "";
            StringBuilder sb = new StringBuilder();
            Iterator<String> it = params.keySet().iterator();
            while(it.hasNext()) {
                String key = it.next();
                String value = params.getString(key);
                if(TextUtils.isEmpty(value)) {
                    value = "";
                }
                sb.append(key).append("=").append(value).append("&");
            }
            if(!TextUtils.isEmpty(sb)) {
                // Drops the trailing &, so keys a and b with values 1 and 2 give "a=1&b=2", in the
                // JSONObject's key order.
                String plainText = sb.substring(0, sb.length() - 1);

                AesCipher aesCipher = new AesCipher();
                String aesKey = SecretKeys.decode("pJ/lvRP0dlHPx//TeqUJqTjTcGs2rP/NkvDMoQmhsbl7qjAZT+Kll9is0XoYVG6J");
                // The request is encrypted with one key, and replies are decrypted with another
                // key further down.
                String encryptedRequest = aesCipher.encrypt(plainText, aesKey);
                if(!TextUtils.isEmpty(encryptedRequest)) {
                    // Escaped with the same RFC 3986 rule as the values, so the ciphertext is sent
                    // as a single form value.
                    encryptedRequest = URLEncoder.encode(encryptedRequest, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
                }
                queryString = "_appDataEncrypted=" + encryptedRequest;
            }

            MediaType mediaType = MediaType.get("application/x-www-form-urlencoded; charset=utf-8");
            RequestBody formBody = RequestBody.create(queryString, mediaType);

            // A client is built per call, with a 10-second connect timeout.
            OkHttpClient okHttpClient = new OkHttpClient().newBuilder().connectTimeout(10, TimeUnit.SECONDS).build();
            Request request = new Request.Builder().url(url).post(formBody).build();
            Call okCall = okHttpClient.newCall(request);
            okCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A null or empty message becomes "", and errCode is always 500.
                    String errMsg = (!TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : "");
                    JSONObject jo = new JSONObject();
                    jo.put("errCode", 500);
                    jo.put("errMsg", errMsg);
                    callback.onFailure(jo);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Set just before onSuccess, so an exception thrown by the callback is printed
                    // but not reported again through onFailure.
                    boolean replied = false;
                    try {
                        if(response.isSuccessful()){
                            String responseBody = response.body().string();
                            if(TextUtils.isEmpty(responseBody)) {
                                responseBody = "";
                            }

                            JSONObject jo = new JSONObject();
                            // An empty body gives an empty object to onSuccess, which ApiClient's
                            // callbacks ignore.
                            if(!TextUtils.isEmpty(responseBody)) {
                                JSONObject responseJo = JSON.parseObject(responseBody);
                                if(responseJo != null && !responseJo.isEmpty()) {
                                    jo.put("errCode", responseJo.getIntValue("errCode"));
                                    jo.put("errMsg", responseJo.getString("errMsg"));

                                    String data = responseJo.getString("data");

                                    if(!TextUtils.isEmpty(data)) {
                                        // URLDecoder turns every + into a space, so spaces go back
                                        // to +; %2A, %20 and ~ are also mapped back. For example,
                                        // "ab+c" decodes to "ab c" and returns to "ab+c" before
                                        // decryption.
                                        data = URLDecoder.decode(data, "UTF-8").replace("%2A", "*").replace("%20", "+").replace(" ", "+").replace("~", "%7E");

                                        AesCipher aesCipher = new AesCipher();
                                        String aesKey = SecretKeys.decode("/NC5C97uygFwHV8he/CJbNL2JaVOpX+epkLxfZea3qpOETdOSPLl5GmUaChNBI8g");
                                        String decryptedData = aesCipher.decrypt(data, aesKey);
                                        Object parsedData;
                                        if(!TextUtils.isEmpty(decryptedData)) {
                                            // The first character picks the parse: [ gives an
                                            // array and { gives an object.
                                            if(decryptedData.substring(0, 1).equalsIgnoreCase("[")) {
                                                parsedData = JSON.parseArray(decryptedData);
                                            }
                                            else if(decryptedData.substring(0, 1).equalsIgnoreCase("{")) {
                                                parsedData = JSON.parseObject(decryptedData);
                                            }
                                            else {
                                                // Anything else, or an empty decryption, passes on
                                                // the raw data string as the server sent it.
                                                parsedData = responseJo.getString("data");
                                            }
                                        }
                                        else {
                                            parsedData = responseJo.getString("data");
                                        }
                                        jo.put("data", parsedData);
                                    }
                                }
                            }

                            replied = true;
                            callback.onSuccess(jo);
                        }
                        else {
                            // A non-2xx status, e.g. 404, is a failure too.
                            throw new IOException("HTTP " + response.code());
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // So is a reply that cannot be read, decrypted or parsed.
                        if(!replied) {
                            // Other exceptions, such as JSON parse errors, are wrapped so the
                            // failure object still carries a message.
                            onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                        }
                    }
                    finally {
                        // Closes the response on every path, after either callback has returned.
                        response.close();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds url?k=v& over the sorted keys, appends appKey last and hashes the result with MD5.
     * With params b=2 and a=1, the input is "url?a=1&b=2&appKey=" followed by the key.
     */
    public String createSign(String url, JSONObject params) {
        String sign = "";
        try {
            StringBuilder sb = new StringBuilder(url + "?");

            if(params != null && !params.isEmpty()) {
                // The params go through JSON into a Map and are sorted into a TreeMap. They are
                // then serialized and reparsed with OrderedField, so iteration keeps the sorted
                // order.
                Map<String, String> pMap = JSON.parseObject(params.toJSONString(), Map.class);
                pMap = sortParams(pMap);

                String json = JSON.toJSONString(pMap);

                JSONObject jo = JSON.parseObject(json, Feature.OrderedField);

                Iterator<String> it = jo.keySet().iterator();
                while(it.hasNext()) {
                    String k = it.next();
                    String v = jo.getString(k);
                    if(TextUtils.isEmpty(v)) {
                        v = "";
                    }
                    sb.append(k).append("=").append(v).append("&");
                }
            }

            String appKey = SecretKeys.decode("sKemZtujJMv2A3zLRLLCtRWeADTdCqWAnPFdO30bt0E7hhTP7M+hx9PeFRpEYIfY");
            sb.append("appKey").append("=").append(appKey);

            sign = Md5Util.md5(sb.toString());
        }
        catch (Exception e) {
            // sign is set only after hashing, so any failure returns "".
            e.printStackTrace();
        }
        return sign;
    }

}
