// Stand-in for the outside status-bar utility class: colour and font shade of the status bar,
// done by the platform Window calls in StatusBarHelper.
package cn.pelnerex.app.macolib;

import android.app.Activity;

public final class StatusBarUtils {

    private StatusBarUtils() {
    }

    /** Opaque status bar of the given colour. */
    public static void setStatusBarColor(Activity activity, int color) {
        StatusBarHelper.setStatusBarColor(activity, color);
    }

    /** Dark status bar text and icons when true, light ones when false (API 23+). */
    public static void setDarkFont(Activity activity, boolean dark) {
        StatusBarHelper.setDarkFont(activity, dark);
    }
}
