/*
 * Hides the soft keyboard when a touch lands outside the focused text field by checking each touch
 * the activity dispatches. dispatchTouchEvent does nothing special until setEnabled(true) is
 * called. After that, on ACTION_UP with the input method showing, it asks the current TouchFilter
 * whether the focused view was touched outside and hides the keyboard if so. The default filter
 * only considers an EditText focus and uses isTouchOutside for the geometry. A static helper also
 * replaces fragments, choosing an animation pair from TransitionType.
 */
package com.alvafen.base;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.alvafen.util.ContextUtils;

import java.util.List;

/**
 * 类描述：Activity自带特性实现键盘隐藏，主要是EditText的焦点不在输入框外时输入法隐藏功能
 */
public class KeyboardHideActivity extends AppCompatActivity {

    /**
     * A null focus or a focus that is not an EditText never counts as outside, so the keyboard
     * stays up when something other than a text field has focus.
     */
    public static final TouchFilter defaultFilter = new TouchFilter() {

        @Override
        public boolean isOutside(View nowFocusView, MotionEvent event) {
            if(nowFocusView == null || !(nowFocusView instanceof EditText))
                return false;
            return isTouchOutside(nowFocusView, event);
        }
    };
    /**
     * dispatchTouchEvent calls this without a null check, so setFilter must not be given null
     * while hiding is enabled.
     */
    private TouchFilter filter = defaultFilter;
    /**
     * Defaults to false, so keyboard hiding stays off until setEnabled(true) is called.
     */
    private boolean enabled;

    public static void replaceFragment(FragmentManager fm, int vId, BaseFragment fragment, TransitionType type){
        FragmentTransaction ft = fm.beginTransaction();
        // None uses the fade pair, Push the right-hand pair and Pop the left-hand pair. Null, or
        // any other value, sets no custom animation.
        switch (type) {
            case None:
                ft.setCustomAnimations(R.anim.jump_fade_in, R.anim.jump_fade_out);
                break;
            case Push:
                ft.setCustomAnimations(R.anim.jump_right_in, R.anim.jump_right_out);
                break;
            case Pop:
                ft.setCustomAnimations(R.anim.jump_left_in, R.anim.jump_left_out);
            default:
                break;
        }
        ft.replace(vId, fragment).commit();
    }

    /**
     * The bounds are exclusive, so a touch exactly on an edge counts as outside, and a null view
     * always counts as outside. Example: a view at (100,200) sized 300x50 gives left 100, right
     * 400, top 200 and bottom 250. A touch at (150,220) is inside; one at (100,220) is outside.
     */
    public static final boolean isTouchOutside(View editView, MotionEvent event){
        boolean isOutside = true;
        if (editView != null) {
            int[] location = {0 ,0};
            editView.getLocationInWindow(location);
            int left = location[0], top = location[1], bottom = top + editView.getHeight(), right = left + editView.getWidth();
            if ((event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom)) {
                // 点击的是输入框区域，保留点击EditText的事件
                isOutside = false;
            }
        }
        return isOutside;
    }

    public void setFilter(TouchFilter filter) {
        this.filter = filter;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns true for a null or empty list, or when the touch is outside every field. The first
     * field that contains the touch ends the loop with false.
     */
    public boolean isTouchOutsideAll(List<EditText> eds, MotionEvent event){
        if(eds != null){
            for(int i = 0; i < eds.size(); i++){
                if(!isTouchOutside(eds.get(i), event)){
                    // 点击的是输入框区域，保留点击EditText的事件
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Keyboard hiding only runs while enabled and the soft input is showing; otherwise the
        // event passes straight through.
        if(enabled) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                // interceptDown is only asked while the soft input is active, and both paths end
                // in super.dispatchTouchEvent.
                if (ContextUtils.isSoftInputActive(getApplicationContext())&& filter.interceptDown(ev))
                    return super.dispatchTouchEvent(ev);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                // The focus is read at release time, and the keyboard is hidden before the event
                // reaches the view tree.
                if (ContextUtils.isSoftInputActive(getApplicationContext())&& filter.isOutside(getCurrentFocus(), ev)) {
                    ContextUtils.hideSoftInput(this);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public enum TransitionType {
        None, Push, Pop, Null
    }

    /**
     * Subclasses must implement isOutside. interceptDown returns false unless overridden.
     */
    public abstract static class TouchFilter {

        public abstract boolean isOutside(View nowFocusView, MotionEvent event);

        public boolean interceptDown(MotionEvent event) {
            return false;
        }
    }
}
