// Stand-in for the outside progress-HUD library: a small borderless dialog with a spinner or a
// symbol and the given text. Messages dismiss themselves after the set duration; loading stays
// until dismissed. Without an Activity to attach to, the text is shown as a Toast instead.
package cn.pelnerex.macohud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelnerex.macohud.listener.OnDismissListener;

public class SVProgressHUD {

    /** How the screen behind the HUD behaves while it shows. */
    public enum SVProgressHUDMaskType {
        /** Nothing is dimmed, but touches behind the HUD are blocked. */
        Clear
    }

    private static final long DEFAULT_DURATION_MS = 2000;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoDismiss = this::dismissNow;

    private long durationMs = DEFAULT_DURATION_MS;
    private OnDismissListener dismissListener;
    private Dialog dialog;
    private Toast toast;
    private boolean showing;

    public SVProgressHUD(Context context) {
        this.context = context;
    }

    /** Loading: spinner and text; stays until {@link #dismiss()} or {@link #dismissImmediately()}. */
    public void showWithStatus(String text, SVProgressHUDMaskType maskType) {
        show(null, text, true, false);
    }

    /** Information message with an "i" symbol; dismisses itself after the duration. */
    public void showInfoWithStatus(String text, SVProgressHUDMaskType maskType) {
        show("i", text, false, true);
    }

    /** Success message with a tick; dismisses itself after the duration. */
    public void showSuccessWithStatus(String text, SVProgressHUDMaskType maskType) {
        show("\u2713", text, false, true);
    }

    /** Error message with a cross; dismisses itself after the duration. */
    public void showErrorWithStatus(String text, SVProgressHUDMaskType maskType) {
        show("\u2717", text, false, true);
    }

    /** Plain text message; dismisses itself after the duration. */
    public void showTextWithStatus(String text, SVProgressHUDMaskType maskType) {
        show(null, text, false, true);
    }

    /** How long, in milliseconds, messages stay; zero or less restores the default (2 s). */
    public void setDuration(long duration) {
        durationMs = duration > 0 ? duration : DEFAULT_DURATION_MS;
    }

    /** Listener told once, on the next dismissal, and then dropped. */
    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    /** Dismisses the HUD if it shows. */
    public void dismiss() {
        onMain(this::dismissNow);
    }

    /** Dismisses the HUD if it shows. */
    public void dismissImmediately() {
        onMain(this::dismissNow);
    }

    private void show(final String symbol, final String text, final boolean spinner,
                      final boolean timed) {
        onMain(() -> {
            mainHandler.removeCallbacks(autoDismiss);
            removeViews();
            showing = true;
            if (canUseDialog()) {
                dialog = buildDialog(symbol, text, spinner);
                dialog.show();
            } else if (!TextUtils.isEmpty(text)) {
                toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
                toast.show();
            }
            if (timed) {
                mainHandler.postDelayed(autoDismiss, durationMs);
            }
        });
    }

    private void dismissNow() {
        mainHandler.removeCallbacks(autoDismiss);
        removeViews();
        if (!showing) {
            return;
        }
        showing = false;
        OnDismissListener listener = dismissListener;
        dismissListener = null;
        if (listener != null) {
            listener.onDismiss(this);
        }
    }

    private void removeViews() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (RuntimeException ignored) {
                // The window may already be gone with its Activity.
            }
            dialog = null;
        }
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private boolean canUseDialog() {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    private Dialog buildDialog(String symbol, String text, boolean spinner) {
        Dialog d = new Dialog(context);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = dp(16);
        box.setPadding(pad, pad, pad, pad);
        box.setMinimumWidth(dp(100));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(220, 40, 40, 40));
        background.setCornerRadius(dp(10));
        box.setBackground(background);

        if (spinner) {
            box.addView(new ProgressBar(context));
        } else if (symbol != null) {
            TextView icon = new TextView(context);
            icon.setText(symbol);
            icon.setTextColor(Color.WHITE);
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            icon.setGravity(Gravity.CENTER);
            box.addView(icon);
        }
        if (!TextUtils.isEmpty(text)) {
            TextView message = new TextView(context);
            message.setText(text);
            message.setTextColor(Color.WHITE);
            message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            message.setGravity(Gravity.CENTER);
            message.setMaxWidth(dp(240));
            if (box.getChildCount() > 0) {
                message.setPadding(0, dp(8), 0, 0);
            }
            box.addView(message);
        }
        d.setContentView(box);

        Window window = d.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return d;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }
}
