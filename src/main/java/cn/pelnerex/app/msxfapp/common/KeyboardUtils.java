package cn.pelnerex.app.msxfapp.common;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's window for the soft keyboard opening and closing.
 */
public class KeyboardUtils {

    public interface KeyboardListener {
        void onKeyboardShow(int height);

        void onKeyboardHide(int height);
    }

    private KeyboardUtils() {
    }

    /**
     * The keyboard counts as shown when it covers more than a quarter of the window's height;
     * the listener hears each change once, with the covered height in pixels.
     */
    public static void setListener(Activity activity, final KeyboardListener listener) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean shown = false;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int rootHeight = root.getHeight();
                if (rootHeight <= 0) {
                    return;
                }
                int covered = rootHeight - visible.bottom;
                boolean nowShown = covered > rootHeight / 4;
                if (nowShown == shown) {
                    return;
                }
                shown = nowShown;
                if (listener == null) {
                    return;
                }
                if (nowShown) {
                    listener.onKeyboardShow(covered);
                } else {
                    listener.onKeyboardHide(Math.max(covered, 0));
                }
            }
        });
    }
}
