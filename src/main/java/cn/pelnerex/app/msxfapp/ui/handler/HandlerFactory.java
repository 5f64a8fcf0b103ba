/*
 * Holds one Handler whose callback dispatches on msg.what to keyboard, toast and update-check
 * work, using the context and activity given at construction. Senders post messages to the public
 * handler field rather than calling methods, so all of this work runs on the thread that built the
 * factory.
 */
package cn.pelnerex.app.msxfapp.ui.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.pelnerex.app.msxfapp.common.DialogUtils;
import cn.pelnerex.app.msxfapp.common.StringUtils;
import cn.pelnerex.app.msxfapp.common.UpdateCallback;
import cn.pelnerex.app.msxfapp.common.UpdateChecker;
import cn.pelnerex.app.msxfapp.permission.PermissionActivity;
import cn.pelnerex.app.msxfapp.permission.PermissionChecker;
import cn.pelnerex.app.msxfapp.result.model.StatusResult;

import java.util.Map;

/**
 * The handler a window gives its JS interfaces and bridge handlers. It answers their messages as
 * WorkActivity's handler does: 1000 checks for an app update, 1004 hides the keyboard,
 * 889 shows a payment's answer.
 */
public class HandlerFactory {

    /**
     * Public so bridge code can post to it; it is set once in the constructor and never replaced.
     */
    public final Handler handler;

    private final Context context;
    private final Activity activity;

    public HandlerFactory(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        // new Handler(Callback) binds to the constructing thread's Looper, so the factory must be
        // created on a thread that has one, normally the main thread, where this view and toast
        // work has to run.
        this.handler = new Handler(msg -> {
            switch (msg.what) {
                case 1000:
                    checkAppUpdate();
                    break;
                case 1004: //隐藏软键盘
                    // peekDecorView gives null before the window's decor exists; then there is no
                    // window token and nothing is hidden.
                    View decorView = activity.getWindow().peekDecorView();
                    if (decorView != null) {
                        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(decorView.getWindowToken(), 0);
                    }
                    break;
                case 889: // a payment's answer from PaymentHandler
                    // msg.obj is cast to a raw Map, so a sender must put a Map there or this line
                    // throws ClassCastException.
                    String message = new StatusResult((Map) msg.obj).getMessage();
                    // When StringUtils.isEmpty reports the message empty, a fixed in-progress text
                    // is shown instead, so the toast is never blank.
                    DialogUtils.showToast(context, StringUtils.isEmpty(message) ? "正在处理中..." : message);
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; any other code
            // passes through the switch untouched.
            return false;
        });
    }

    private void checkAppUpdate() {
        String[] perms = new String[]{Manifest.permission.READ_CONTACTS};
        // Without the permission the check is skipped on this call and PermissionActivity is
        // opened with request code 6000 instead.
        if (new PermissionChecker(context).lacksPermissions(perms)) {
            PermissionActivity.start(activity, 6000, perms);
            return;
        }
        // Any exception from the checker is printed and swallowed, so a failed check never breaks
        // the message loop.
        try {
            new UpdateChecker(context).check(new UpdateCallback() {
                @Override
                public void onResult(String result) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
