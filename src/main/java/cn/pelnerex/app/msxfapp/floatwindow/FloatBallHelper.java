/*
 * Static holder for a single overlay window per process. start adds a hidden FloatLayout to the
 * WindowManager; show and dismiss toggle its visibility, setIcon changes its image and destroy
 * removes it. Before start or after destroy, every call does nothing except setIconCallback, which
 * stores the callback for the next start.
 */
package cn.pelnerex.app.msxfapp.floatwindow;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import cn.pelnerex.app.msxfapp.floatball.view.FloatLayout;

/***
 * 悬浮球窗口：由 FloatMonkService 加到 WindowManager，显示、隐藏、换图标、移除
 */
public class FloatBallHelper {

    private static WindowManager windowManager;
    private static FloatLayout floatLayout;

    /**
     * Kept here as well, so a callback set before the service has started reaches the ball.
     */
    private static AudioPlayerListener.FloatIconCallback iconCallback;

    /***
     * 添加悬浮球，先隐藏，show() 时显示
     */
    public static void start(Service service) {
        // A second start while a ball exists is ignored, so the window is never added twice.
        if (floatLayout != null) {
            return;
        }
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; without it addView
        // throws. FLAG_NOT_FOCUSABLE leaves key input to the windows underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.RGBA_8888);
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = 0;
        // Gravity START|TOP makes x and y offsets from the top-left corner: on a 1920-pixel-high
        // screen the ball starts at the left edge, 960 pixels down.
        params.y = service.getResources().getDisplayMetrics().heightPixels / 2;

        floatLayout = new FloatLayout(service);
        floatLayout.setParams(params);
        // Passes on any callback stored before start.
        floatLayout.setIconEventCallback(iconCallback);
        // Added hidden; it appears only after show().
        floatLayout.setVisibility(View.GONE);
        windowManager.addView(floatLayout, params);
    }

    public static void show() {
        if (floatLayout != null) {
            floatLayout.setVisibility(View.VISIBLE);
        }
    }

    public static void dismiss() {
        if (floatLayout != null) {
            floatLayout.setVisibility(View.GONE);
        }
    }

    public static void setIcon(String iconPath) {
        if (floatLayout != null) {
            floatLayout.setIcon(iconPath);
        }
    }

    public static void setIconCallback(AudioPlayerListener.FloatIconCallback callback) {
        iconCallback = callback;
        if (floatLayout != null) {
            floatLayout.setIconEventCallback(callback);
        }
    }

    /***
     * 移除悬浮球
     */
    public static void destroy() {
        if (floatLayout != null) {
            windowManager.removeView(floatLayout);
            // Clearing both lets a later start add a fresh ball.
            floatLayout = null;
            windowManager = null;
        }
    }
}
