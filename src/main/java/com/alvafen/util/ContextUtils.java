/*
 * Static helpers that find the Activity behind a Context, which may be wrapped, and show or hide
 * the soft keyboard through InputMethodManager; init stores the application context once, and the
 * other methods work only from the context or view passed to them.
 */
package com.alvafen.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard and context helpers; init gives it the application context.
 */
public class ContextUtils {

	private static Context appContext;

	public static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	/** The activity behind context, or null. */
	public static Activity getActivity(Context context) {
		// Unwraps one ContextWrapper layer per pass until an Activity turns up; a context that is
		// not a wrapper ends the loop and gives null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/** Hides the soft keyboard of the activity behind context. */
	public static void hideSoftInput(Context context) {
		Activity activity = getActivity(context);
		// With no focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if (activity == null || activity.getCurrentFocus() == null) return;
		hideSoftInput(activity.getCurrentFocus());
	}

	public static void hideSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showSoftInput(View view) {
		// Focus is requested first so the keyboard opens for this view.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static boolean isSoftInputActive(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm != null && imm.isActive();
	}
}
