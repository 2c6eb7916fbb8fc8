/*
 * Stand-in for the time popup of Bigkoo's Android-PickerView under the short names the app's code
 * calls (com.bigkoo.pickerview.a_2 = TimePopupWindow, a_2.b_2 = its type, a_2.a_3 = its
 * listener); no registry serves the library. OK hands the picked Date to a_3.a(Date).
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;

import java.util.Date;

public class a_2 extends TimePopupWindow {

    /** Which wheels show. */
    public enum b_2 {
        ALL, YEAR_MONTH_DAY
    }

    /** Gets the picked date. */
    public interface a_3 {
        void a(Date date);
    }

    public a_2(Context context, b_2 type) {
        super(context, Type.valueOf(type.name()));
    }

    /** Sets the listener that gets the picked date. */
    public void a(final a_3 listener) {
        setOnTimeSelectListener(listener == null ? null : new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                listener.a(date);
            }
        });
    }

    /** Shows the popup at the place given, with the wheels on date. */
    public void a(View parent, int gravity, int x, int y, Date date) {
        showAtLocation(parent, gravity, x, y, date);
    }
}
