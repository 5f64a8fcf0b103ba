/*
 * Bridge object whose @JavascriptInterface methods let page scripts read app and device state,
 * start APK downloads and payments, and ask the host for native actions. Most getters read
 * properties from the AppContext singleton and return plain strings; the *Sync checks return "yes"
 * or "no" text. Work that needs the host goes through the Handler given at construction: payments
 * and downloads receive it, requestContact sends message 1000 to it, and showMsg posts its toast
 * on it. Downloads run on newly started threads, so the calling script is not held up.
 */
package cn.pelnerex.app.msxfapp.api;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationManagerCompat;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.common.AppInfoProvider;
import cn.pelnerex.app.msxfapp.common.DateUtils;
import cn.pelnerex.app.msxfapp.common.FileUtils;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.Md5Util;
import cn.pelnerex.app.msxfapp.common.PaymentHandler;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.common.ToastUtils;
import cn.pelnerex.app.msxfapp.download.ApkUpdateTask;
import cn.pelnerex.app.msxfapp.permission.PermissionChecker;
import cn.pelnerex.app.msxfapp.storage.local.CacheStore;
import cn.pelnerex.app.msxfapp.storage.local.DataStore;
import cn.pelnerex.app.msxfapp.update.AppUpdater;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * JavascriptInterface 是 4.2 以上可用
 *  Android是通过JavascriptInterface进行JS交互的，在4.2及以上的版本需要在交互方法上加上注解@JavascriptInterface
 */
public class MsxfComm {

    private final String tag = "MsxfCommAPI";
    private final Context context;
    AppContext appContext = AppContext.getInstance();
    /**
     * Passed to ApkUpdateTask and PaymentHandler, and receives requestContact's message and
     * showMsg's toast.
     */
    private final Handler handler;

    public MsxfComm(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }


    /**
     * app下载
     */
    @JavascriptInterface
    public void downApk(final String url) {
        // The download runs on its own thread, and the method returns at once.
        Thread apkDownloadThread = new Thread() {
            @Override
            public void run() {
                ApkUpdateTask task = new ApkUpdateTask(context, handler);
                 task.startUpdate(url);
            }
        };
        apkDownloadThread.start();
    }

    /**
     * 按类型下载app安装包
     */
    @JavascriptInterface
    public void updateApk(final String appType) {
        Thread apkDownloadThread = new Thread() {
            @Override
            public void run() {
                // 'xsauthor' in any letter case downloads that package in the background under the
                // fixed notification title. Any other value, including null or empty, goes through
                // downApk with the default package URL, which starts yet another thread.
                if(!TextUtils.isEmpty(appType) && appType.equalsIgnoreCase("xsauthor")) {
                    String url = "https://res.example/apk.php?deviceType=android&appType=xsauthor";
                    final String notificationTitle = "\u5148\u68ee\u4f5c\u5bb6\u52a9\u624b";
                    Thread downloadThread = new Thread() {
                        @Override
                        public void run() {
                            ApkUpdateTask task = new ApkUpdateTask(context, handler);
                            task.downloadInBackground(url, notificationTitle);
                        }
                    };
                    downloadThread.start();
                } else {
                    String url = "https://res.example/apk.php?deviceType=android&appType=xsnovel";
                    downApk(url);
                }

            }
        };
        apkDownloadThread.start();
    }

    @JavascriptInterface
    public String getDeviceTokenSync() {
        String token = "";
        try {
            // A missing or empty property, or any exception while reading it, gives an empty
            // string instead of null.
            token = appContext.getProperty("cn_app_device_token");
            if(TextUtils.isEmpty(token))
                token = "";
        } catch (Exception e) {
            token = "";
            e.printStackTrace();
        }
        Logger.debug(tag, "getDeviceTokenSync: " + token);
        return  token;
    }

    @JavascriptInterface
    public String authGetToken() {
        String token = "";
        try {
            // The user token gets the same empty-string fallback as getDeviceTokenSync.
            token = appContext.getProperty("cn_app_user_token");
            if(TextUtils.isEmpty(token))
                token = "";
        } catch (Exception e) {
            token = "";
            e.printStackTrace();
        }
        return token;
    }

    @JavascriptInterface
    public boolean onLine() {
        return appContext.isNetworkAvailable();
    }

    @JavascriptInterface
    public int getVersionCode() {
        String appVersionCode = appContext.getProperty("appVersionCode");
        // The version code is stored as a string property and converted with StringUtils.toInt.
        return StringUtils.toInt(appVersionCode);
    }

    @JavascriptInterface
    public String getVersionName() {
        return appContext.getProperty("appVersionName");
    }

    @JavascriptInterface
    public String isNativeTypeSync(String type) {
        return type.equalsIgnoreCase("android") ? "yes" : "no";
    }

    @JavascriptInterface
    public String layerWindowMakeOnResumeEventId() {
        // The id is a fixed prefix plus the MD5 of DateUtils.now(), so two calls that see the same
        // now() value get the same id.
        String hashContent = String.valueOf(DateUtils.now());
        String hashValue = Md5Util.md5(hashContent);
        return  "systemMakeOnResumeEventId_" + hashValue;
    }

    @JavascriptInterface
    public int getBatteryLevelSync() {
        return 0;
    }

    @JavascriptInterface
    public String getNetworkType() {
        return appContext.getNetworkType();
    }

    @JavascriptInterface
    public String getAppWebRootSync() {
        // Both the web root and the web protocol come from the AppUpdater instance for this
        // context.
        Logger.debug(tag, "getAppWebRootSync: " + AppUpdater.getInstance(context).getWebRoot());
        return AppUpdater.getInstance(context).getWebRoot();
    }

    @JavascriptInterface
    public String getAppWebProtocolSync() {
        Logger.debug(tag, "getAppWebProtocolSync: " + AppUpdater.getInstance(context).getWebProtocol());
        return AppUpdater.getInstance(context).getWebProtocol();
    }

    /**
     * 获取推送窗口数据，读取后即删除
     * @return
     */
    @JavascriptInterface
    public String getPushWindowDataSync() {
        // The value can be read only once: after a non-empty read the entry is removed. A second
        // call then returns whatever get gives for a missing key, and an empty value is left in
        // place.
        final CacheStore cacheStore = CacheStore.getInstance(this.appContext);
        String dataCacheKey = "event_on_pushwindow_data_key";
        String msgContent = cacheStore.get(dataCacheKey);
        Logger.debug(tag, "getPushWindowDataSync: " + msgContent);
        if(!StringUtils.isEmpty(msgContent))
            cacheStore.remove(dataCacheKey);

        return msgContent;
    }

    @JavascriptInterface
    public String getUUID() {
        return appContext.getUUID();
    }

    // 获取渠道
    @JavascriptInterface
    public String getChannel() {
        return appContext.getProperty("appChannelName");
    }

    @JavascriptInterface
    public String getAppInfo() {
        AppInfoProvider provider = AppInfoProvider.getInstance(this.context);
        try {
            // A JSONException makes the method return null instead of JSON text.
            JSONObject appInfo = provider.getAppInfo();
            return appInfo.toJSONString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public String getPackageName() {
        return appContext.getProperty("appPackageName");
    }

    @JavascriptInterface
    public String getAppName() {
        return appContext.getProperty("appName");
    }

    @JavascriptInterface
    public String getDeviceSystem() {
        return  "Android";
    }


    // 请求联系人
    @JavascriptInterface
    public void requestContact() {
        try {
            Message msg = new Message();
            // Message 1000 carries no data; what it triggers is up to the handler's owner.
            msg.what = 1000;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String keyBoardStatus() {
        String boardStatus = "";
        try {
            DataStore dataStore = DataStore.getInstance(context);
            // A missing value, or any failure while reading it, gives an empty string.
            boardStatus = dataStore.get("config_keyboard_status");
            if(TextUtils.isEmpty(boardStatus))
                boardStatus = "";
        } catch (Exception e) {
            boardStatus = "";
            e.printStackTrace();
        }
        return boardStatus;
    }

    // 已缓存的图片返回本地路径
    @JavascriptInterface
    public String loadImageSrc(String resSrc) {
        try {
            String savePath = FileUtils.getDirPath(appContext, "preloadImages");
            String fileName = Md5Util.md5(resSrc) + ".jpg";
            String filePath = savePath + fileName;
            if(FileUtils.exists(filePath)) {
                resSrc = "file://" + filePath;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resSrc;
    }

    // 获取手机号
    @JavascriptInterface
    public String mobileNumber() {
        return appContext.getMobileNumber();
    }

    /* ------------------  支付处理  ------------------------ */

    /**
     * alipay
     * @param tradeNo
     * @param fee
     */
    @JavascriptInterface
    public void alipay(String tradeNo, float fee) {

        // Without a network connection a toast is shown and no payment is started.
        if(!appContext.isNetworkAvailable()) {
            // 没有网络的状况
            ToastUtils.show(context, "\u7f51\u7edc\u5df2\u6389\u7ebf\uff0c\u8bf7\u5148\u8fde\u63a5\u7f51\u7edc");
            return;
        }
        try {

            PaymentHandler paymentHandler = new PaymentHandler(context, handler);
            paymentHandler.alipay(tradeNo, fee);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void weixinpay(String partnerid, String prepayid, String noncestr, String timestamp, String packages, String sign) {

        // Same network check as alipay: a toast is shown and no payment is started.
        if(!appContext.isNetworkAvailable()) {
            // 没有网络的状况
            ToastUtils.show(context, "\u7f51\u7edc\u5df2\u6389\u7ebf\uff0c\u8bf7\u5148\u8fde\u63a5\u7f51\u7edc");
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("partnerid", partnerid);
            params.put("prepayid", prepayid);
            params.put("noncestr", noncestr);
            params.put("timestamp", timestamp);
            // The script's packages argument is stored under the key package.
            params.put("package", packages);
            params.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Any exception from creating or running the payment handler is only printed.
        try {

            PaymentHandler paymentHandler = new PaymentHandler(context, handler);
            paymentHandler.weixinPay(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showMsg
     * @param showTxt
     * Toast 需在主线程显示，因此通过handler投递
     */
    @JavascriptInterface
    public void showMsg(String showTxt) {
        // Null or empty text shows nothing.
        if(StringUtils.isEmpty(showTxt))
            return;

        handler.post(() -> ToastUtils.show(context, showTxt));
    }

    // 系统日志打印
    @JavascriptInterface
    public  void debug(String log) {
        Logger.print(log);
    }

    // 屏幕相关
    private int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    private int getScreenHeight() {
        return appContext.getResources().getDisplayMetrics().heightPixels;
    }

    private int getStatusBarHeight() {
        Resources resources = appContext.getResources();
        return resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"));
    }

    private int getNavigationBarHeight() {

        Resources resources = appContext.getResources();
        return resources.getDimensionPixelSize(resources.getIdentifier("navigation_bar_height", "dimen", "android"));
    }

    private float getScreenScale() {
        return appContext.getResources().getDisplayMetrics().density;
    }


    //  第三方登录处理

    @JavascriptInterface
    public String getNativeTypeSync() {
        return "android" ;
    }

    @JavascriptInterface
    public String isThirdLoginEnableSync(String thirdName) {
        String enableTxt = "no";

        // weixin and qq in any letter case give yes; weibo and every other name give no.
        if (thirdName.equalsIgnoreCase("weixin") || thirdName.equalsIgnoreCase("qq")) {
            enableTxt = "yes";
        } else if (thirdName.equalsIgnoreCase("weibo")) {
            enableTxt = "no";
        } else {
            enableTxt = "no";
        }

        Logger.debug(tag, "thirdName: " + thirdName + " isAllow: " + enableTxt);
        return enableTxt;
    }

    @JavascriptInterface
    public String isDeviceRoleEnableSync(String moduleTxt) {
        String enableTxt = "no";
        try {
            // notify reports whether the app may post notifications. camera and album report
            // whether CAMERA or READ_EXTERNAL_STORAGE is granted. Any other module, or an
            // exception, leaves the answer at no.
            if (moduleTxt.equalsIgnoreCase("notify")) {
                NotificationManagerCompat nm = NotificationManagerCompat.from(context);
                if (nm.areNotificationsEnabled()) {
                    enableTxt = "yes";
                }
            } else if (moduleTxt.equalsIgnoreCase("camera")) {
                String[] permissions = {Manifest.permission.CAMERA};
                PermissionChecker permissionChecker = new PermissionChecker(this.appContext);
                if (permissionChecker.hasPermissions(permissions)) {
                    enableTxt = "yes";
                }
            } else if (moduleTxt.equalsIgnoreCase("album")) {
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
                PermissionChecker permissionChecker = new PermissionChecker(this.appContext);
                if (permissionChecker.hasPermissions(permissions)) {
                    enableTxt = "yes";
                }
            } else {
                enableTxt = "no";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return enableTxt;
    }

}
