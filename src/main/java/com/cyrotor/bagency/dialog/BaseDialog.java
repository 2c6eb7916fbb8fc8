/*
 * Base for dialogs drawn in a fixed frame: a title bar, a content area filled by the subclass's
 * createContent, and OK and cancel buttons that call onConfirm and onCancel. Both of those only
 * dismiss unless a subclass overrides them. onCreateView inflates the frame, wires the buttons and
 * gives the title, buttons and frame rounded GradientDrawable backgrounds from createOvalCorners,
 * and onStart sizes the window.
 */
package com.cyrotor.bagency.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.alvafen.util.ScreenUtil;

public abstract class BaseDialog extends DialogFragment {
    /**
     * These corner radii are shared by all instances and filled by the first constructor call.
     * Each array holds eight values: an x and a y radius for the top-left, top-right, bottom-right
     * and bottom-left corners, in that order.
     */
    protected static float[] titleRadii;
    protected static float[] frameRadii;
    protected static float[] buttonRadii;
    protected static int panelColor = Color.parseColor("#efefef");
    protected static int frameColor = Color.WHITE;
    protected static int textColor = Color.parseColor("#2d2d2d");
    private LinearLayout titleLayout;
    private LinearLayout contentLayout;
    private TextView titleView;
    private View okButton;
    private View cancelButton;

    private String title;

    public BaseDialog() {
        // titleRadii doubles as the flag that the arrays are built, so later instances reuse them.
        if (titleRadii == null) {
            int dp4 = ScreenUtil.getDimensionPx(R.dimen.dp_4);
            int dp8 = ScreenUtil.getDimensionPx(R.dimen.dp_8);
            buttonRadii = new float[]{
                    dp4, dp4, dp4, dp4,
                    dp4, dp4, dp4, dp4};
            // Only the first four entries are non-zero, so the title bar gets 8dp top corners and
            // square bottom corners where it meets the content below.
            titleRadii = new float[]{
                    dp8, dp8, dp8, dp8,
                    0, 0, 0, 0};
            frameRadii = new float[]{
                    dp8, dp8, dp8, dp8,
                    dp8, dp8, dp8, dp8};
        }
    }

    /**
     * May be called before or after the view exists: the value is kept in the field and applied in
     * onCreateView, and an existing title view is updated at once.
     */
    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(this.title);
        }
    }

    public void onConfirm() {
        dismiss();
    }

    /**
     * Takes no argument, so it is separate from DialogFragment's onCancel(DialogInterface); only
     * the cancel button reaches it, not a back press or an outside touch.
     */
    public void onCancel() {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        View layout = inflater.inflate(R.layout.dialog_frame, null);
        titleLayout = (LinearLayout) layout.findViewById(R.id.dialog_layout_title);
        titleView = (TextView) layout.findViewById(R.id.dialog_title);
        contentLayout = (LinearLayout) layout.findViewById(R.id.dialog_layout_content);
        okButton = layout.findViewById(R.id.dialog_btn_ok);
        cancelButton = layout.findViewById(R.id.dialog_btn_cancel);

        titleView.setText(title);
        // One listener serves both buttons and dispatches on the clicked view's id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.dialog_btn_ok:
                        onConfirm();
                        break;
                    case R.id.dialog_btn_cancel:
                        onCancel();
                        break;
                }
            }
        };
        okButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);

        // createContent is called on every view creation, so it must return a new view each time;
        // a view that already has a parent cannot be added here.
        View content = createContent();
        contentLayout.addView(content);

        Drawable bg = createOvalCorners(panelColor, titleRadii, 0, 0);
        titleLayout.setBackground(bg);
        bg = createOvalCorners(panelColor, buttonRadii, 0, 0);
        okButton.setBackground(bg);
        bg = createOvalCorners(panelColor, buttonRadii, 0, 0);
        cancelButton.setBackground(bg);
        bg = createOvalCorners(frameColor, buttonRadii, 0, 0);
        layout.setBackground(bg);
        return layout;
    }

    public abstract View createContent();

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        // Dialog takes three quarters of the screen width and wraps its content vertically
        if (d != null) {
            // For example, a display 1080 pixels wide gives a window 810 pixels wide.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            d.getWindow().setLayout((int) (metrics.widthPixels * 0.75f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds a solid fill with the given per-corner radii. A stroke is added only for a positive
     * width, and every call in this class passes 0.
     */
    public static final Drawable createOvalCorners(int fillColor, float[] cornerRadii, int strokeWidth, int strokeColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fillColor);
        shape.setCornerRadii(cornerRadii);
        if (strokeWidth > 0) {
            shape.setStroke(strokeWidth, strokeColor);
        }
        return shape;
    }


}
