/*
 * Lets the user pick a short number or a mobile number and dials the chosen one on confirm.
 * createContent adds a row for each non-empty number, tags each row with its number, and
 * preselects the first row. Row clicks go through selectNumber, which keeps at most one row
 * highlighted by swapping text colors and backgrounds. onConfirm dials the selected row's tag and
 * closes, or shows a toast if no row is selected. show sets both numbers before the view is built
 * and makes the dialog non-cancelable, so only the buttons close it.
 */
package com.cyrotor.bagency.dialog;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.R;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

public class PhoneCallDialog extends BaseDialog {
    /**
     * A selected row gets white text on the palette color. An unselected row goes back to the
     * frame color and the base text color.
     */
    private static int selectedTextColor = Color.WHITE;
    private static int selectedBackgroundColor = ColorPalette.SCARLET;
    private static int backgroundColor = BaseDialog.frameColor;
    private static int textColor2 = BaseDialog.textColor;
    /**
     * Assigned in createContent. onConfirm scans its children, so onConfirm depends on the view
     * having been built.
     */
    private View contentView;
    private String mobileNumber;
    private String shortNumber;

    /**
     * The label gets a fixed width from dp_80 and the number takes the remaining width through
     * weight 1. The number string becomes the row's tag, which onConfirm later dials.
     */
    private LinearLayout createNumberRow(Context context, String title, String number) {
        LinearLayout layout = new LinearLayout(context);
        TextView labelView = new TextView(context);
        TextView numberView = new TextView(context);

        labelView.setTextColor(textColor2);
        labelView.setText(title);
        labelView.setTextSize(16);
        labelView.setPadding(0, 0, ScreenUtil.getDimensionPx(R.dimen.dp_8), 0);
        labelView.setGravity(Gravity.CENTER);

        numberView.setTextColor(textColor2);
        numberView.setText(number);
        numberView.setTextSize(16);

        layout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp1 = ScreenUtil.LayoutParamsHelper.linearParams(ScreenUtil.getDimensionPx(R.dimen.dp_80), ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(labelView, lp1);

        LinearLayout.LayoutParams lp2 = ScreenUtil.LayoutParamsHelper.linearWeighted(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout.addView(numberView, lp2);

        layout.setTag(number);
        return layout;
    }

    public static void show(FragmentManager fm, String title, String mobileNumber, String shortNumber) {
        PhoneCallDialog dialog = new PhoneCallDialog();
        dialog.setTitle(title);
        dialog.setMobileNumber(mobileNumber);
        dialog.setShortNumber(shortNumber);
        dialog.setCancelable(false);
        dialog.show(fm, PhoneCallDialog.class.getSimpleName());
    }

    /**
     * v must be a row whose parent is the content layout and whose first two children are
     * TextViews. The loop stops at the first other selected row, which is enough because this
     * method never leaves more than one row selected. Clicking the row that is already selected
     * just reapplies its highlight.
     */
    private void selectNumber(View v) {
        LinearLayout layout = (LinearLayout) v.getParent();
        int count = layout.getChildCount();
        LinearLayout child;
        // Deselect the previously selected row before highlighting the clicked one
        for (int i = 0; i < count; i++) {
            child = (LinearLayout) layout.getChildAt(i);
            if (!child.isSelected() || child == v) {
                continue;
            }
            ((TextView) child.getChildAt(0)).setTextColor(textColor2);
            ((TextView) child.getChildAt(1)).setTextColor(textColor2);
            child.setBackground(createOvalCorners(backgroundColor, buttonRadii, 0, 0));
            child.setSelected(false);
            break;
        }
        layout = (LinearLayout) v;
        ((TextView) layout.getChildAt(0)).setTextColor(selectedTextColor);
        ((TextView) layout.getChildAt(1)).setTextColor(selectedTextColor);
        layout.setBackground(createOvalCorners(selectedBackgroundColor, buttonRadii, 0, 0));
        layout.setSelected(true);
    }

    @Override
    public View createContent() {
        Context context = getContext();
        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        int dp10 = ScreenUtil.getDimensionPx(R.dimen.dp_10);
        contentView.setPadding(dp10, dp10, dp10, dp10);
        // Every row is full width with a fixed height from dp_40.
        LinearLayout.LayoutParams lp = ScreenUtil.LayoutParamsHelper.linearParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.getDimensionPx(R.dimen.dp_40));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectNumber(v);
            }
        };
        LinearLayout row;
        // The short-number row is added first, so when both numbers exist it is the one
        // preselected. With both empty, no rows are added.
        if (!CommonUtils.isEmptyString(shortNumber)) {
            row = createNumberRow(context, "短 号", shortNumber);
            row.setOnClickListener(listener);
            contentView.addView(row, lp);
        }
        if (!CommonUtils.isEmptyString(mobileNumber)) {
            row = createNumberRow(context, "手 机", mobileNumber);
            row.setOnClickListener(listener);
            contentView.addView(row, lp);
        }
        this.contentView = contentView;
        // Preselecting lets the user confirm without tapping whenever at least one number exists.
        if (contentView.getChildCount() > 0) {
            View firstRow = contentView.getChildAt(0);
            selectNumber(firstRow);
        }
        return contentView;
    }

    /**
     * Returns this for chaining. It only has an effect before the view is built, because
     * createContent reads the field at that point.
     */
    public PhoneCallDialog setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
        return this;
    }

    @Override
    public void onConfirm() {
        LinearLayout layout = (LinearLayout) contentView;
        int count = layout.getChildCount();
        LinearLayout child;
        // Relies on the selected flag set by selectNumber, and the first selected child found is
        // dialed.
        for (int i = 0; i < count; i++) {
            child = (LinearLayout) layout.getChildAt(i);
            if (child.isSelected()) {
                String number = (String) child.getTag();
                ActivityStarter.dial(layout.getContext(), number);
                super.onConfirm();
                return;
            }
        }
        // Reached only when no row is selected, which in practice means both numbers were empty.
        // The dialog stays open.
        UiUtils.showToastNearView(layout.getContext(), layout, "请先选择呼叫号码！");
    }

    /**
     * Returns this for chaining. Like setShortNumber, it must be called before createContent runs.
     */
    public PhoneCallDialog setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
        return this;
    }


}
