/*
 * Wraps an Android PopupWindow for subclasses. Construct it, call setContentView, then call
 * show(), which runs the onPrepare hook and applies the background, wrap-content size and touch
 * flags to the window. The constructor installs a touch interceptor that dismisses the popup on
 * outside touches.
 */
package com.cyrotor.bagency.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {

    protected PopupWindow popupWindow;
    protected WindowManager windowManager;
    protected View contentView;
    protected Context context;
    protected Drawable background = null;

    private boolean focusable = true;
    private boolean touchable = true;
    private boolean outsideTouchable = true;

    public BasePopup(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_OUTSIDE reports a touch beyond the window's bounds. Returning true
                // consumes it, while false lets every other touch reach the content.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    popupWindow.dismiss();
                    return true;
                }
                return false;
            }
        });

        windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
    }

    protected void onPrepare() {

    }

    public void setContentView(View view) {
        this.contentView = view;
        popupWindow.setContentView(contentView);
    }

    protected void show() {
        // Fails fast rather than configuring a window that has no content.
        if (contentView == null) {
            throw new IllegalStateException(
                    "setContentView was not called with a view to display.");
        }
        // Runs before the background field is read, so a subclass can set the background here.
        onPrepare();
        if (background == null) {
            // A null background is replaced with an empty BitmapDrawable, so the window is never
            // given a null background.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
        } else {
            popupWindow.setBackgroundDrawable(background);
        }
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // 可触摸
        popupWindow.setTouchable(touchable);
        // 可聚焦
        popupWindow.setFocusable(focusable);
        // 响应外部触摸
        popupWindow.setOutsideTouchable(outsideTouchable);
        // 设置要显示的视图
        popupWindow.setContentView(contentView);
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    protected void onDismiss() {

    }
}
