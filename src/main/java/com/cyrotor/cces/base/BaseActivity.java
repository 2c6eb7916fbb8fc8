/*
 * Base activity that can hide the soft keyboard when a touch starts outside the focused EditText,
 * plus static helpers for fragment swaps and the input method. dispatchTouchEvent checks only
 * after setCanHiddenKeyboard(true), and only on ACTION_DOWN while an input method is active; the
 * HideInputChecker set through setHideInput decides what counts as outside. onResume calls
 * doRongIMDisconnect, which by default calls RongIMHelper.disconnect().
 */
package com.cyrotor.cces.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;

import java.util.List;

public class BaseActivity extends AppCompatActivity{

	private boolean canHiddenKeyboard;
	private HideInputChecker hideInput = defaultHideInput;
	/**
	 * The default treats only a focused EditText as a target: with no focus or another kind of
	 * focused view it returns false and the keyboard stays up.
	 */
	public static final HideInputChecker defaultHideInput = new HideInputChecker(){

		@Override
		public boolean isTouchOutside(View v, MotionEvent event) {
			return v != null && (v instanceof EditText) && isOutOfView(v, event);
		}};

		/**
		 * 判断手指位置是否不在某个View的可视范围内
		 * 
		 * @param v 待检查的View
		 * @param event TouchEvents
		 * @return 当手指不在View的可视范围内时返回true
		 */
		public static final boolean isOutOfView(View v, MotionEvent event){
			// Compares the touch with the view's rectangle in window coordinates using strict
			// bounds, so a touch on the edge counts as outside; a 300x50 view at (100, 200)
			// contains only 100 < x < 400 and 200 < y < 250. A null view counts as outside.
			if (v != null) {
				int[] outRect = new int[] { 0, 0 };
				v.getLocationInWindow(outRect);
				int l = outRect[0];
				int t = outRect[1];
				int b = t + v.getHeight();
				int r = l + v.getWidth();
				return !(event.getX() > l && event.getX() < r
					&& event.getY() > t && event.getY() < b);
			}
			return true;
		}

		public static void replaceContent(FragmentManager fm, int resId, BasePageFragment fragment){
			FragmentTransaction ft = fm.beginTransaction();
			// commit() throws if it runs after the activity has saved its state.
			ft.setCustomAnimations(R.anim.jump_fade_in, R.anim.jump_fade_out);
			ft.replace(resId, fragment).commit();
		}

		public abstract static class HideInputChecker{
			public abstract boolean isTouchOutside(View v, MotionEvent event);
			/**
			 * Returning true makes dispatchTouchEvent skip the keyboard check for that touch and
			 * dispatch it unchanged.
			 */
			public boolean isInterceptEvent(MotionEvent event){
				return false;
			}
		}

		public static class InputMethodUtils{

			/**
			 * 隐藏输入法
			 */
			public static void hideKeyboard(Activity context){
				if(context != null){
					// peekDecorView does not create the decor, and the token check skips a window
					// that is not yet attached.
					View v = context.getWindow().peekDecorView();
					if (v != null && v.getWindowToken() != null) {
						InputMethodManager imm = (InputMethodManager) context
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
			}

			/**
			 * 判断输入法是否弹出
			 */
			public static boolean isInputMethodActive(Context context){
				return ((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).isActive();
			}

			public static void clearFocus(Activity activity){
				if(activity != null){
					View v = activity.getWindow().peekDecorView();
					if(v != null)
						v.clearFocus();
				}
			}

		}

		@Override
		protected void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
		}

		/**
		 * Returns false as soon as the touch falls inside any listed EditText; a null or empty
		 * list gives true.
		 */
		public boolean checkIfInEditText(List<EditText> list, MotionEvent event){
			if(list != null){
				for(int i = 0; i < list.size(); i++){
					EditText editText = list.get(i);
					if(!isOutOfView(editText, event)){
						return false;
					}
				}
			}
			return true;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev){
			if (canHiddenKeyboard && ev.getAction() == MotionEvent.ACTION_DOWN
			    && InputMethodUtils.isInputMethodActive(this.getApplicationContext())) {
				if(hideInput.isInterceptEvent(ev))
					return super.dispatchTouchEvent(ev);
				if (hideInput.isTouchOutside(this.getCurrentFocus(), ev)){
					// The keyboard is hidden before the event is dispatched, and the touch still
					// reaches the views.
					InputMethodUtils.hideKeyboard(this);
				}
			}
			return super.dispatchTouchEvent(ev);
		}

		public void doRongIMDisconnect(){
			RongIMHelper.disconnect();
		}

		@Override
		protected void onResume(){
			super.onResume();
			doRongIMDisconnect();
		}

		public void setCanHiddenKeyboard(boolean canHiddenKeyboard){
			this.canHiddenKeyboard = canHiddenKeyboard;
		}

		public void setHideInput(HideInputChecker hideInput){
			this.hideInput = hideInput;
		}

}
