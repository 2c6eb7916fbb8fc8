/*
 * Stand-in for Bigkoo's Android-PickerView TimePopupWindow (com.bigkoo.pickerview), which no
 * registry serves: a popup with date/time wheels; OK hands the picked Date to the
 * OnTimeSelectListener and closes the popup.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.Date;

public class TimePopupWindow extends PopupWindow {

    public enum Type {
        ALL, YEAR_MONTH_DAY
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final TimeWheels wheels;
    private OnTimeSelectListener listener;

    public TimePopupWindow(Context context, Type type) {
        super(context);
        wheels = new TimeWheels(context, TimeWheels.shownFor(type.name()));
        setContentView(TimeWheels.panel(context, wheels, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimeSelect(wheels.getTime());
                }
                dismiss();
            }
        }));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.listener = listener;
    }

    /** Shows the popup at the place given, with the wheels on date (now when null). */
    public void showAtLocation(View parent, int gravity, int x, int y, Date date) {
        wheels.setTime(date);
        showAtLocation(parent, gravity, x, y);
    }
}
