/*
 * Downloads an update APK on a worker thread, checks that it is signed like the installed app,
 * then notifies the user and opens the system installer. startUpdate picks a display name and
 * calls downloadInBackground, whose thread runs downloadApk. downloadApk checks network and
 * storage, fetches the file through FileDownloader, verifies it with hasSameSignature and hands it
 * to installApk. Toasts are posted to the supplied Handler, while notifications and the install
 * intent are issued from the worker thread.
 */
package cn.pelnerex.app.msxfapp.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import androidx.core.content.FileProvider;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.common.DateUtils;
import cn.pelnerex.app.msxfapp.common.FileUtils;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.common.ToastUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/***
 * APK安装包下载任务
 * 通知栏的下载进度和下载完成提示
 */
public class ApkUpdateTask {
    //Notification中的ID, 要更新进度的Notification进行标识
    private int notifyId = 1;

    private final AppContext appContext;

    private final Context context;

    private final Handler handler;

    private final String logTag = "ApkUpdate";

    public ApkUpdateTask(Context context, Handler handler) {
        this.appContext = AppContext.getInstance();
        this.context = context;
        this.handler = handler;
    }

    /***
     * 安装下载APK文件
     *
     * @param apkFile 本地File文件
     */
    private void installApk(File apkFile) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        // The context need not be an Activity, and starting an activity from a non-Activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        // This authority must match a FileProvider declared for the app, with the APK's directory
        // among its shared paths, otherwise getUriForFile throws IllegalArgumentException.
        String authority = AppContext.getInstance().getPackageName() + ".fileprovider";
        Uri apkUri = FileProvider.getUriForFile(context, authority, apkFile);

        // Lets the installer open the content URI, which it could not read otherwise.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setDataAndType(apkUri, "application/vnd.android.package-archive");
        context.startActivity(i);
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and has a
     * signature set equal to the installed app's. Any missing data or lookup failure yields false,
     * and comparing HashSets makes signature order irrelevant.
     */
    private boolean hasSameSignature(File apkFile) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        String packageName = context.getPackageName();
        if (!packageName.equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null) {
                return false;
            }
            return new HashSet<>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void downloadApk(String appName, String apkUrl) {
        try {
            if (!appContext.isNetworkAvailable()) {
                handler.post(() -> showNoNetworkTip());
                return;
            }

            if (!FileUtils.isSdCardMounted()) {
                handler.post(() -> showNoSdCardTip());
                return;
            }

            handler.post(() -> showStartDownloadTip(appName));

            ToastUtils.showProgressNotification(context, appName, "新版本正在下载中...", notifyId, 0);
            // Downloads stamped with the same date string share a name, and FileDownloader
            // truncates the earlier file.
            String fileName = "app_update_newversion_" + DateUtils.getCurrentDate() + ".apk";
            File finalFile = new FileDownloader().download(apkUrl, fileName, "apk");
            if (finalFile.exists()) {
                // A package that fails the signature check is deleted and reported as a failed
                // download, never installed.
                if (!hasSameSignature(finalFile)) {
                    finalFile.delete();
                    handler.post(() -> showDownloadFailedTip());
                    return;
                }
                ToastUtils.showProgressNotification(context, appName, "下载完成", notifyId, 1);
                // The post-increment passes the same id the progress notification used, then gives
                // the next download from this instance a new id.
                ToastUtils.showDoneNotification(context, appName + " 下载完成", "下载完成，请点击安装APP",
                        finalFile.getAbsolutePath(), notifyId++);
                handler.post(() -> showDownloadDoneTip(appName));
                installApk(finalFile);
            }
        } catch (Exception e) {
            // Reached for any exception from the download, the signature check or the installer
            // launch, including I/O errors thrown by FileDownloader.
            handler.post(() -> showDownloadFailedTip());
            e.printStackTrace();
        }
    }

    private void showNoNetworkTip() {
        ToastUtils.show(context, "网络不给力，请先连接网络");
    }

    private void showNoSdCardTip() {
        ToastUtils.show(context, "SD卡不可用，请检查是否正确安装");
    }

    private void showStartDownloadTip(final String appName) {
        ToastUtils.show(context, "开始下载APP: " + appName);
    }

    private void showDownloadDoneTip(final String appName) {
        ToastUtils.show(context, appName + " 下载完成，请在通知栏点击安装");
    }

    private void showDownloadFailedTip() {
        ToastUtils.show(context, "下载失败，请重试");
    }

    public void startUpdate(final String apkUrl) {
        final String appName = appContext.getProperty("appName");
        // Falls back to a fixed display name when the appName property is empty.
        final String localAppName = StringUtils.isEmpty(appName) ? "书香阅读" : appName;
        downloadInBackground(apkUrl, localAppName);
    }

    public void downloadInBackground(final String apkUrl, final String appName) {
        // Returns at once; each call runs the download and every later step on its own new thread.
        new Thread(() -> downloadApk(appName, apkUrl)).start();
    }
}
