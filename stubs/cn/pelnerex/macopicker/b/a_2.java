// Stand-in for the outside date-picker library's builder: collects the title, shown fields, range,
// current date and listeners, and builds a DateTimePicker dialog from them.
package cn.pelnerex.macopicker.b;

import android.content.Context;
import android.view.View;

import cn.pelnerex.macopicker.d.e;

import java.util.Calendar;

public class a_2 {

    private final Context context;
    private final e selectListener;
    private String title;
    private boolean[] shownFields;
    private Calendar start;
    private Calendar end;
    private Calendar current;
    private View.OnClickListener cancelListener;

    public a_2(Context context, e selectListener) {
        this.context = context;
        this.selectListener = selectListener;
    }

    /** Dialog title. */
    public a_2 e(String title) {
        this.title = title;
        return this;
    }

    /** Which fields show: year, month, day, hour, minute, second. Default: year, month, day. */
    public a_2 f(boolean[] type) {
        this.shownFields = type == null ? null : type.clone();
        return this;
    }

    /** Range of selectable dates, both ends included; either may be null for no bound. */
    public a_2 d(Calendar start, Calendar end) {
        this.start = start == null ? null : (Calendar) start.clone();
        this.end = end == null ? null : (Calendar) end.clone();
        return this;
    }

    /** Date selected when the picker opens (default now), moved into the range if outside. */
    public a_2 c(Calendar current) {
        this.current = current == null ? null : (Calendar) current.clone();
        return this;
    }

    /** Told when the user cancels the picker. */
    public a_2 a(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    /** Builds the picker; {@link DateTimePicker#t()} shows it. */
    public DateTimePicker b() {
        return new DateTimePicker(context, selectListener, cancelListener, title, shownFields,
                start, end, current);
    }
}
