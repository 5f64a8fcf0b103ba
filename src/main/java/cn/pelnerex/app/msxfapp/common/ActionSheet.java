/*
 * Collects texts, items and the listener through its setters, then builds the whole view inside
 * show from whatever they hold at that moment, so text and item changes appear only on the next
 * call to show. One Dialog is made in the constructor and reused for every show. Back, an outside
 * touch and the cancel row all end in Dialog.cancel, which the constructor routes to onCancel.
 */
package cn.pelnerex.app.msxfapp.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * 操作菜单
 *
 * A dialog at the bottom of the screen: the title and message if set, one row per item, then the
 * cancel row. Tapping an item closes the sheet and tells onItemClick(index); the cancel row, back,
 * and a touch outside (when setCancelOnTouchMenuOutside(true)) close it and tell onCancel.
 */
public class ActionSheet {

    public interface ActionSheetListener {
        void onCancel();

        void onItemClick(int index);
    }

    private final Context context;
    private final Dialog dialog;
    private final List<String> items = new ArrayList<>();
    private String title;
    private String message;
    /**
     * Default label for the last row; setCancelText replaces it.
     */
    private String cancelText = "取消";
    private ActionSheetListener listener;

    public ActionSheet(Context context) {
        this.context = context;
        this.dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Every cancel path ends here; an item tap uses dismiss, which skips this listener, so
        // onCancel and onItemClick never both fire for one tap.
        dialog.setOnCancelListener(d -> {
            if (listener != null)
                listener.onCancel();
        });
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    /**
     * Appends rather than replaces, so calling it twice lists both arrays' entries in order.
     */
    public void addItems(JSONArray texts) {
        for (int i = 0; i < texts.size(); i++)
            items.add(texts.getString(i));
    }

    public void setListener(ActionSheetListener listener) {
        this.listener = listener;
    }

    public void setCancelOnTouchMenuOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        if (title != null)
            list.addView(row(title, 16, Color.BLACK, null));
        if (message != null)
            list.addView(row(message, 13, Color.GRAY, null));
        for (int i = 0; i < items.size(); i++) {
            // Copied into a final local so each row's listener reports its own position, e.g. the
            // second item reports 1.
            final int index = i;
            list.addView(row(items.get(i), 17, Color.BLACK, v -> {
                dialog.dismiss();
                if (listener != null)
                    listener.onItemClick(index);
            }));
        }
        // cancel rather than dismiss, so the onCancel listener set in the constructor runs.
        list.addView(row(cancelText, 17, Color.RED, v -> dialog.cancel()));
        dialog.setContentView(list);
        Window window = dialog.getWindow();
        // Bottom gravity and full width turn the plain dialog into a sheet along the screen's
        // lower edge.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private TextView row(String text, int sizeSp, int color, View.OnClickListener onClick) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        // 14 dp converted to pixels, e.g. density 3 gives 42 px on each side; the cast drops any
        // fraction.
        int pad = (int) (14 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setOnClickListener(onClick);
        return view;
    }
}
