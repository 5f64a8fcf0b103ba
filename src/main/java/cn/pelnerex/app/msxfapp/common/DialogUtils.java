package cn.pelnerex.app.msxfapp.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {

    public static void showToast(Context context, String msg) {
        ToastUtils.show(context, msg);
    }

    /**
     * Asks before leaving the app; "退出" closes every activity of the app's task.
     */
    public static void showExitDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("确定要退出吗？")
                .setPositiveButton("退出", (dialog, which) -> activity.finishAffinity())
                .setNegativeButton("取消", null)
                .show();
    }
}
