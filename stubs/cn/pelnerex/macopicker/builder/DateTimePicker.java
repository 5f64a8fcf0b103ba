// Stand-in for the outside date-picker library's picker view: a dialog with one NumberPicker per
// shown field (year, month, day, hour, minute, second), kept inside the given range.
package cn.pelnerex.macopicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import cn.pelnerex.macopicker.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Locale;

public class DateTimePicker {

    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final boolean[] DEFAULT_SHOWN = {true, true, true, false, false, false};
    private static final int UNBOUNDED_YEARS = 100;

    private final Context context;
    private final OnTimeSelectListener selectListener;
    private final View.OnClickListener cancelListener;
    private final String title;
    private final boolean[] shown = new boolean[FIELDS.length];
    private final Calendar start;
    private final Calendar end;
    private final Calendar initial;

    private final NumberPicker[] pickers = new NumberPicker[FIELDS.length];
    private Calendar value;

    DateTimePicker(Context context, OnTimeSelectListener selectListener, View.OnClickListener cancelListener,
                   String title, boolean[] shownFields, Calendar start, Calendar end,
                   Calendar current) {
        this.context = context;
        this.selectListener = selectListener;
        this.cancelListener = cancelListener;
        this.title = title;
        boolean[] source = shownFields == null ? DEFAULT_SHOWN : shownFields;
        for (int i = 0; i < shown.length && i < source.length; i++) {
            shown[i] = source[i];
        }
        if (start != null && end != null && start.after(end)) {
            this.start = end;
            this.end = start;
        } else {
            this.start = start;
            this.end = end;
        }
        this.initial = current != null ? current : Calendar.getInstance();
    }

    /** Shows the picker dialog. */
    public void show() {
        value = (Calendar) initial.clone();
        clampToRange();

        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        for (int i = 0; i < FIELDS.length; i++) {
            pickers[i] = null;
            if (!shown[i]) {
                continue;
            }
            final int index = i;
            NumberPicker picker = new NumberPicker(context);
            picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            if (FIELDS[i] != Calendar.YEAR) {
                picker.setFormatter(v -> String.format(Locale.ROOT, "%02d", v));
            }
            picker.setOnValueChangedListener((p, oldVal, newVal) -> onPicked(index, newVal));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            row.addView(picker, lp);
            pickers[i] = picker;
        }
        refreshPickers();

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(row)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (selectListener != null) {
                        selectListener.onTimeSelect(value.getTime(), row);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> cancelled(row))
                .setOnCancelListener(dialog -> cancelled(row));
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    private void cancelled(View view) {
        if (cancelListener != null) {
            cancelListener.onClick(view);
        }
    }

    /** A picker moved: put its value into the date, keep the day valid and the date in range. */
    private void onPicked(int index, int pickerValue) {
        int field = FIELDS[index];
        int fieldValue = field == Calendar.MONTH ? pickerValue - 1 : pickerValue;
        if (field == Calendar.YEAR || field == Calendar.MONTH) {
            int day = value.get(Calendar.DAY_OF_MONTH);
            value.set(Calendar.DAY_OF_MONTH, 1);
            value.set(field, fieldValue);
            value.set(Calendar.DAY_OF_MONTH,
                    Math.min(day, value.getActualMaximum(Calendar.DAY_OF_MONTH)));
        } else {
            value.set(field, fieldValue);
        }
        clampToRange();
        refreshPickers();
    }

    private void clampToRange() {
        if (start != null && value.before(start)) {
            value = (Calendar) start.clone();
        } else if (end != null && value.after(end)) {
            value = (Calendar) end.clone();
        }
    }

    private void refreshPickers() {
        for (int i = 0; i < FIELDS.length; i++) {
            NumberPicker picker = pickers[i];
            if (picker == null) {
                continue;
            }
            int min;
            int max;
            int current;
            switch (FIELDS[i]) {
                case Calendar.YEAR:
                    current = value.get(Calendar.YEAR);
                    min = start != null ? start.get(Calendar.YEAR) : current - UNBOUNDED_YEARS;
                    max = end != null ? end.get(Calendar.YEAR) : current + UNBOUNDED_YEARS;
                    break;
                case Calendar.MONTH:
                    current = value.get(Calendar.MONTH) + 1;
                    min = 1;
                    max = 12;
                    break;
                case Calendar.DAY_OF_MONTH:
                    current = value.get(Calendar.DAY_OF_MONTH);
                    min = 1;
                    max = value.getActualMaximum(Calendar.DAY_OF_MONTH);
                    break;
                case Calendar.HOUR_OF_DAY:
                    current = value.get(Calendar.HOUR_OF_DAY);
                    min = 0;
                    max = 23;
                    break;
                default:
                    current = value.get(FIELDS[i]);
                    min = 0;
                    max = 59;
                    break;
            }
            // Widen first so that the new bounds never cross the old ones.
            picker.setMinValue(Math.min(min, picker.getMinValue()));
            picker.setMaxValue(Math.max(max, picker.getMaxValue()));
            picker.setMinValue(min);
            picker.setMaxValue(max);
            picker.setValue(current);
        }
    }
}
