/*
 * Receives three app-defined broadcast actions and acts on them: a message notification, an
 * APK-install notification that opens the downloaded file in the system installer, or reopening
 * AudioWindowActivity with the "show" action. onReceive picks the branch by comparing the intent
 * action with the three public constants. The extras title, body and count supply the notification
 * text and id. Any other action is only logged.
 */
package cn.pelnerex.app.msxfapp.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import cn.pelnerex.app.msxfapp.AppContext;
import cn.pelnerex.app.msxfapp.R;
import cn.pelnerex.app.msxfapp.common.Logger;

import java.io.File;

public class BroadCast extends BroadcastReceiver {
    private static String logTag = "BroadCast";

    public static String notifyMsgAction = "cn.pelnerex.app.msxfapp.action.APP_NOTIFI_MSG";

    public static String notifyApkAction = "cn.pelnerex.app.msxfapp.action.APP_NOTIFI_APK";

    public static String resumeWindowAction = "cn.pelnerex.app.msxfapp.action.PLAYER_RESUME_WINDOW";


    /**
     * Creates or reuses the "notifMsg" channel at high importance; creating a channel that already
     * exists does not reset the user's settings for it. The notification shows a time ten seconds
     * after it is posted.
     */
    private void showNotification(Context context, String title, String content, int pushId, int autoCancel) {
        Intent intent = new Intent();
        PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, intent, 0);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("notifMsg", "notifMsgContent", NotificationManager.IMPORTANCE_HIGH);

        notificationManager.createNotificationChannel(channel);

        Notification.Builder mBuilder = new Notification.Builder(context, "notifMsg");
        mBuilder
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon)
                .setWhen(System.currentTimeMillis() + 10000);

        // pushId is the notification id, so a later post with the same id replaces this one. With
        // the default count of 0, all such messages share one slot.
        notificationManager.notify(pushId, mBuilder.build());

        if (autoCancel>0) {
            notificationManager.cancel(pushId);
        }
    }

    private void resumePlayWindow(Context context) {
        Logger.debug(logTag, "resumePlayWindow");
        // Action "show" lets AudioWindowActivity open without a url. FLAG_ACTIVITY_NEW_TASK is
        // required because a receiver's context is not an activity.
        Intent msgIntent = new Intent(context, AudioWindowActivity.class);
        msgIntent.putExtra("action", "show");
        ContextCompat.startActivity(context, msgIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null);
    }


    public void showApkInstallNotification(Context context, String title, String content, File apkFile, int pushId) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The authority is the package name plus ".fileprovider" and must match the FileProvider
        // declared for the app. The read grant lets the installer open the content URI.
        Uri contentUri = FileProvider.getUriForFile(context, AppContext.getInstance().getPackageName() + ".fileprovider", apkFile);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

        PendingIntent pendingIntent =  PendingIntent.getActivity(context, 0, intent, 0);

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("notifApk", "notifApkContent", NotificationManager.IMPORTANCE_HIGH);

        notificationManager.createNotificationChannel(channel);

        Notification.Builder mBuilder = new Notification.Builder(context, "notifApk");
        mBuilder
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon)
                .setWhen(System.currentTimeMillis() + 10000);

        notificationManager.notify(pushId, mBuilder.build());
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.debug(logTag, "onReceive ACTION_NAME:" + action);

        if (notifyMsgAction.equals(action)) {
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            // Missing count or autoCancel extras default to 0.
            int count = intent.getIntExtra("count", 0);
            int autoCancel = intent.getIntExtra("autoCancel", 0);
            showNotification(context, title, body, count, autoCancel);
        } else if (notifyApkAction.equals(action)) {
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");

            String filename = intent.getStringExtra("filename");

            int count = intent.getIntExtra("count", 0);

            // A missing filename extra makes new File throw NullPointerException before any
            // notification is built.
            showApkInstallNotification(context, title, body, new File(filename), count);
        } else if (resumeWindowAction.equals(action)) {
           resumePlayWindow(context);
        }
    }
}
