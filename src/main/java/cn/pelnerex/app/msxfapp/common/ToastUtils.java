package cn.pelnerex.app.msxfapp.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.pelnerex.app.msxfapp.ui.BroadCast;

public class ToastUtils {

    /**
     * A short toast; from another thread it is posted to the main thread.
     */
    public static void show(Context context, String msg) {
        if (context == null || msg == null) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * Has BroadCast post the notification under id; a flag above 0 removes it again.
     */
    public static void showProgressNotification(Context context, String title, String text, int id, int flag) {
        Intent intent = new Intent(BroadCast.notifyMsgAction).setPackage(context.getPackageName());
        intent.putExtra("title", title);
        intent.putExtra("body", text);
        intent.putExtra("count", id);
        intent.putExtra("autoCancel", flag);
        context.sendBroadcast(intent);
    }

    /**
     * Has BroadCast post a notification under id that opens the installer for the APK at filePath.
     */
    public static void showDoneNotification(Context context, String title, String text, String filePath, int id) {
        Intent intent = new Intent(BroadCast.notifyApkAction).setPackage(context.getPackageName());
        intent.putExtra("title", title);
        intent.putExtra("body", text);
        intent.putExtra("filename", filePath);
        intent.putExtra("count", id);
        context.sendBroadcast(intent);
    }
}
