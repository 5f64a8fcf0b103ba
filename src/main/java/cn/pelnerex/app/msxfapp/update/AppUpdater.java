package cn.pelnerex.app.msxfapp.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.pelnerex.app.msxfapp.common.FileUtils;
import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.download.ApkUpdateTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;

/**
 * Where the pages are served from and where downloads go, and the app's own updates.
 * An unpacked page bundle lives in the files folder's "apphtml" (with its index.html); without
 * one the pages come from the bundled assets.
 */
public class AppUpdater {

    private static final String logTag = "AppUpdater";

    private static final String releaseApkUrl = "https://res.example/apk.php?deviceType=android&appType=xsnovel";

    private static final String assetWebRoot = "file:///android_asset/apphtml";

    private static AppUpdater instance;

    private Context context;

    public static synchronized AppUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new AppUpdater();
        }
        Context app = context.getApplicationContext();
        instance.context = app != null ? app : context;
        return instance;
    }

    /**
     * The unpacked page bundle's folder as a file URL without a trailing "/", or "" when no
     * bundle is there.
     */
    public String getUpgradedDir() {
        File dir = new File(context.getFilesDir(), "apphtml");
        if (!new File(dir, "index.html").isFile()) {
            return "";
        }
        return "file://" + dir.getAbsolutePath();
    }

    /**
     * The folder the pages are served from: the page bundle's, else the bundled assets'.
     */
    public String getWebRoot() {
        String upgradedDir = getUpgradedDir();
        return StringUtils.isEmpty(upgradedDir) ? assetWebRoot : upgradedDir;
    }

    /**
     * The web root's scheme with its "://", e.g. "file://".
     */
    public String getWebProtocol() {
        String webRoot = getWebRoot();
        return webRoot.substring(0, webRoot.indexOf("://") + 3);
    }

    /**
     * The folder downloaded APKs go to (FileDownloader's "apk" folder), ending with "/".
     */
    public String getDownloadPath() {
        return FileUtils.getDirPath(context, "apk");
    }

    /**
     * Downloads and installs the release channel's APK.
     */
    public void releaseUpdate() {
        new ApkUpdateTask(context, new Handler(Looper.getMainLooper())).startUpdate(releaseApkUrl);
    }

    /**
     * Downloads and installs the APK at the config's "url"; config is a JSON object or its text.
     */
    public void forceUpdate(Object config) {
        JSONObject jo = config instanceof String ? JSON.parseObject((String) config) : (JSONObject) JSON.toJSON(config);
        String url = jo == null ? null : jo.getString("url");
        if (StringUtils.isEmpty(url)) {
            Logger.debug(logTag, "forceUpdate: no url in " + config);
            return;
        }
        new ApkUpdateTask(context, new Handler(Looper.getMainLooper())).startUpdate(url);
    }
}
