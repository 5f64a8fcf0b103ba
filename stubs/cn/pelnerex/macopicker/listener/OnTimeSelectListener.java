// Stand-in for the outside date-picker library's "time selected" listener.
package cn.pelnerex.macopicker.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {

    /** Told the chosen date when the user confirms the picker; v is the picker's view. */
    void onTimeSelect(Date date, View v);
}
