// Stand-in for the outside status-bar helper library: sets the status bar colour, transparency and
// font shade through the platform Window and system-UI-visibility calls.
package cn.pelnerex.app.macolib;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@SuppressWarnings("deprecation")
public final class StatusBarHelper {

    /** Flags that let the content be laid out beneath the status bar. */
    private static final int UNDER_BAR_FLAGS =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;

    private StatusBarHelper() {
    }

    /** Opaque status bar of the given colour; the content is laid out below it. */
    public static void setStatusBarColor(Activity activity, int color) {
        Window window = prepare(activity);
        if (window == null) {
            return;
        }
        window.setStatusBarColor(color);
        setVisibilityFlags(window, UNDER_BAR_FLAGS, false);
    }

    /** Same as {@link #setStatusBarColor(Activity, int)}. */
    public static void setColor(Activity activity, int color) {
        setStatusBarColor(activity, color);
    }

    /**
     * Fully transparent status bar. With {@code drawUnder} the content is laid out beneath it;
     * without, the content stays below the (now transparent) bar.
     */
    public static void setTransparentStatusBar(Activity activity, boolean drawUnder) {
        Window window = prepare(activity);
        if (window == null) {
            return;
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        setVisibilityFlags(window, UNDER_BAR_FLAGS, drawUnder);
    }

    /** Dark status bar text and icons (for a light bar) when true, light ones when false. */
    public static void setDarkFont(Activity activity, boolean dark) {
        if (activity == null) {
            return;
        }
        setVisibilityFlags(activity.getWindow(), View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, dark);
    }

    /** Light mode means a light bar with dark text: same as {@link #setDarkFont(Activity, boolean)}. */
    public static void setLightMode(Activity activity, boolean light) {
        setDarkFont(activity, light);
    }

    /** Makes the window draw the status bar background itself; null without an activity. */
    private static Window prepare(Activity activity) {
        if (activity == null) {
            return null;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        return window;
    }

    private static void setVisibilityFlags(Window window, int flags, boolean on) {
        View decor = window.getDecorView();
        int visibility = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? (visibility | flags) : (visibility & ~flags));
    }
}
