/*
 * Toggles the float ball when a Home press closes system dialogs. It keeps a static state string
 * that every receiver instance shares.
 */
package cn.pelnerex.app.msxfapp.floatball.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.pelnerex.app.msxfapp.common.Logger;
import cn.pelnerex.app.msxfapp.floatwindow.AudioFloatManager;

/***
 * 简单监控Home键和最近任务键
 * Simple to monitor Home key and most recent task keys
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    /**
     * Holds "show" after a recent-apps event that found it unset, and "hide" after any Home press;
     * it starts empty.
     */
    private static String homeState = "";//存储Home键状态

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.log("HomeWatcherReceiver", "onReceive: action: " + action);
        Logger.log("HomeWatcherReceiver", "FLOAT_ICON_FUNC: " + homeState);
        if (action != null) {
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {//关闭系统广播
                String reason = intent.getStringExtra("reason");
                Logger.log("HomeWatcherReceiver", "from: " + reason);
                // Example from the empty state: Home shows the ball and stores "hide". Recent apps
                // then stores "show", and the next Home hides the ball and stores "hide" again.
                if ("homekey".equals(reason)) {//HOME键
                    if (homeState.equals("show")) {//显示状态
                        AudioFloatManager.getInstance().hideFloatBall();//隐藏悬浮球
                    } else {
                        AudioFloatManager.getInstance().showFloatBall();//显示悬浮球
                    }
                } else if ("recentapps".equals(reason)) {//长按Home键或者activity切换键
                    Logger.log("HomeWatcherReceiver", "long press home key or activity switch");
                    // A second recent-apps event in a row finds "show" and falls through to store
                    // "hide".
                    if (!homeState.equals("show")) {
                        homeState = "show";
                        return;
                    }
                } else {
                    if ("lock".equals(reason)) {//锁屏
                        Logger.log("HomeWatcherReceiver", "lock");
                    }
                    // Lock and any other reason leave the state untouched.
                    return;
                }
                homeState = "hide";
            }
        }
    }
}
