package cn.pelnerex.app.msxfapp.common;

import android.content.Context;

public class DialogUtils {

    public static void showToast(Context context, String msg) {
        ToastUtils.show(context, msg);
    }
}
