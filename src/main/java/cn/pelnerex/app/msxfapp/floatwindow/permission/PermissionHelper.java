/*
 * Singleton wrapper that reports whether the app may draw overlays, which the float ball's overlay
 * window requires.
 */
package cn.pelnerex.app.msxfapp.floatwindow.permission;

import android.content.Context;
import android.provider.Settings;

/***
 * 悬浮窗权限
 */
public class PermissionHelper {

    private static PermissionHelper instance;

    public static synchronized PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    /***
     * 是否允许在其他应用上层显示
     */
    public boolean hasPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }
}
