package cn.pelnerex.app.msxfapp.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * 弹出窗口
 *
 * A PopupWindow built from a layout. While it shows, the activity given to setBackgroundAlpha is
 * dimmed to that alpha; dismissing the popup brings it back to full. A popup the user closes by a
 * touch outside it or the back key, and not through dismiss(), runs its cancel listener.
 */
public class PopupWindowHelper {

    private final Context context;
    private final View contentView;
    private final PopupWindow popupWindow;
    private final Activity dimActivity;
    private final float backgroundAlpha;
    private boolean dismissedByCode;
    private Runnable cancelListener;

    private PopupWindowHelper(Builder builder) {
        this.context = builder.context;
        this.contentView = LayoutInflater.from(context).inflate(builder.contentViewId, null);
        this.popupWindow = new PopupWindow(contentView, builder.width, builder.height, builder.focusable);
        // Outside touches only dismiss the popup when it has a background.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(builder.outsideTouchable);

        this.dimActivity = builder.dimActivity;
        this.backgroundAlpha = builder.backgroundAlpha;
        popupWindow.setOnDismissListener(() -> {
            if (dimActivity != null)
                setWindowAlpha(dimActivity, 1f);
            if (!dismissedByCode && cancelListener != null)
                cancelListener.run();
        });
    }

    private static void setWindowAlpha(Activity activity, float alpha) {
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = alpha;
        activity.getWindow().setAttributes(params);
    }

    /**
     * Shows the popup over the window of the builder's context. The parent layout only stands for
     * that window: the popup takes the window's token when it is added.
     */
    public PopupWindowHelper showAtLocation(int parentLayoutId, int gravity, int x, int y) {
        View parent = LayoutInflater.from(context).inflate(parentLayoutId, null);
        popupWindow.showAtLocation(parent, gravity, x, y);
        if (dimActivity != null)
            setWindowAlpha(dimActivity, backgroundAlpha);
        return this;
    }

    public View getView(int viewId) {
        return contentView.findViewById(viewId);
    }

    public void dismiss() {
        dismissedByCode = true;
        popupWindow.dismiss();
    }

    public void setOnCancelListener(Runnable cancelListener) {
        this.cancelListener = cancelListener;
    }

    public static class Builder {
        private Context context;
        private int contentViewId;
        private int width;
        private int height;
        private boolean focusable;
        private boolean outsideTouchable;
        private Activity dimActivity;
        private float backgroundAlpha = 1f;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setContentView(int layoutId) {
            this.contentViewId = layoutId;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public Builder setBackgroundAlpha(Activity activity, float alpha) {
            this.dimActivity = activity;
            this.backgroundAlpha = alpha;
            return this;
        }

        public PopupWindowHelper build() {
            return new PopupWindowHelper(this);
        }
    }
}
