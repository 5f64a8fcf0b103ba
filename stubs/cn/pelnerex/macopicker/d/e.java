// Stand-in for the outside date-picker library's "time selected" listener.
package cn.pelnerex.macopicker.d;

import android.view.View;

import java.util.Date;

public interface e {

    /** Told the chosen date when the user confirms the picker; v is the picker's view. */
    void a(Date date, View v);
}
