package cn.pelnerex.app.msxfapp.common;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtils {

    /**
     * True for null or "".
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * The trimmed text as an int, or 0 when it is empty or not a number.
     */
    public static int toInt(String str) {
        if (isEmpty(str)) {
            return 0;
        }
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The trimmed text as a float, or 0 when it is empty or not a number.
     */
    public static float toFloat(String str) {
        if (isEmpty(str)) {
            return 0f;
        }
        try {
            return Float.parseFloat(str.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Appends each param as key=value, UTF-8 URL-encoded, after "?" (or "&" when the url already
     * has a query), keeping any "#fragment" at the end. A null value is sent as "".
     * For example ("http://a/b?x=1#top", {q: "a b"}) gives "http://a/b?x=1&q=a+b#top".
     */
    public static String appendUrlParams(String url, JSONObject params) throws UnsupportedEncodingException {
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        StringBuilder sb = new StringBuilder(url);
        boolean hasQuery = url.indexOf('?') >= 0;
        for (String key : params.keySet()) {
            if (isEmpty(key)) {
                continue;
            }
            String value = params.getString(key);
            if (!hasQuery) {
                sb.append('?');
                hasQuery = true;
            } else if (sb.charAt(sb.length() - 1) != '?' && sb.charAt(sb.length() - 1) != '&') {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(key, "UTF-8"))
                    .append('=')
                    .append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
        }
        return sb.append(fragment).toString();
    }
}
