/*
 * Stand-in for Bigkoo's Android-PickerView TimePickerView (com.bigkoo.pickerview), which no
 * registry serves: the app names only its OnTimeSelectListener, which gets a picked Date.
 */
package com.bigkoo.pickerview;

import java.util.Date;

public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }
}
