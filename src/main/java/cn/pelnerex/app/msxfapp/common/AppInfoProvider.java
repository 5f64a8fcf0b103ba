package cn.pelnerex.app.msxfapp.common;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import cn.pelnerex.app.msxfapp.AppContext;

import com.alibaba.fastjson.JSONObject;

/**
 * The app and device facts sent with every request (getParams) and handed to pages
 * (getAppInfo), and the screen metrics.
 */
public class AppInfoProvider {

    private static AppInfoProvider instance;

    private final Context context;

    private AppInfoProvider(Context context) {
        this.context = context;
    }

    public static synchronized AppInfoProvider getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new AppInfoProvider(app != null ? app : context);
        }
        return instance;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * A new object on every call, so callers may change or clear it: appVersion,
     * appVersionCode, appChannel, appPackage, deviceType ("android"), deviceId (the install
     * UUID), osVersion, deviceModel, deviceBrand, networkType and timestamp (seconds).
     */
    public JSONObject getParams() {
        AppContext app = AppContext.getInstance();
        JSONObject params = new JSONObject();
        params.put("appVersion", orEmpty(app.getProperty("appVersionName")));
        params.put("appVersionCode", orEmpty(app.getProperty("appVersionCode")));
        params.put("appChannel", orEmpty(app.getProperty("appChannelName")));
        params.put("appPackage", orEmpty(app.getProperty("appPackageName")));
        params.put("deviceType", "android");
        params.put("deviceId", app.getUUID());
        params.put("osVersion", orEmpty(Build.VERSION.RELEASE));
        params.put("deviceModel", orEmpty(Build.MODEL));
        params.put("deviceBrand", orEmpty(Build.BRAND));
        params.put("networkType", app.getNetworkType());
        params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        return params;
    }

    /**
     * getParams plus appName, screenWidth, screenHeight (pixels) and density.
     */
    public JSONObject getAppInfo() {
        JSONObject info = getParams();
        info.put("appName", orEmpty(AppContext.getInstance().getProperty("appName")));
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        info.put("screenWidth", dm.widthPixels);
        info.put("screenHeight", dm.heightPixels);
        info.put("density", dm.density);
        return info;
    }

    public float getDensity() {
        return context.getResources().getDisplayMetrics().density;
    }

    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
