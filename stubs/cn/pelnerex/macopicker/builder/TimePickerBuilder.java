// Stand-in for the outside date-picker library's builder: collects the title, shown fields, range,
// current date and listeners, and builds a DateTimePicker dialog from them.
package cn.pelnerex.macopicker.builder;

import android.content.Context;
import android.view.View;

import cn.pelnerex.macopicker.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerBuilder {

    private final Context context;
    private final OnTimeSelectListener selectListener;
    private String title;
    private boolean[] shownFields;
    private Calendar start;
    private Calendar end;
    private Calendar current;
    private View.OnClickListener cancelListener;

    public TimePickerBuilder(Context context, OnTimeSelectListener selectListener) {
        this.context = context;
        this.selectListener = selectListener;
    }

    /** Dialog title. */
    public TimePickerBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    /** Which fields show: year, month, day, hour, minute, second. Default: year, month, day. */
    public TimePickerBuilder setType(boolean[] type) {
        this.shownFields = type == null ? null : type.clone();
        return this;
    }

    /** Range of selectable dates, both ends included; either may be null for no bound. */
    public TimePickerBuilder setRangeDate(Calendar start, Calendar end) {
        this.start = start == null ? null : (Calendar) start.clone();
        this.end = end == null ? null : (Calendar) end.clone();
        return this;
    }

    /** Date selected when the picker opens (default now), moved into the range if outside. */
    public TimePickerBuilder setDate(Calendar current) {
        this.current = current == null ? null : (Calendar) current.clone();
        return this;
    }

    /** Told when the user cancels the picker. */
    public TimePickerBuilder addOnCancelClickListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    /** Builds the picker; {@link DateTimePicker#show()} shows it. */
    public DateTimePicker build() {
        return new DateTimePicker(context, selectListener, cancelListener, title, shownFields,
                start, end, current);
    }
}
