package com.cyrotor.cces.view;

import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyrotor.cces.App;

/**
 * Sizes and layout params for views built in code; sizes come from the application's resources.
 */
public class ViewUtils {

	public static DisplayMetrics getDisplayMetrics() {
		return App.getContext().getResources().getDisplayMetrics();
	}

	public static int dpToPx(float dp) {
		return (int) (dp * getDisplayMetrics().density + 0.5f);
	}

	/** The pixel size of a dimension resource. */
	public static int dimenSize(int resId) {
		return App.getContext().getResources().getDimensionPixelSize(resId);
	}

	public static int getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	/** The widest a table cell's text may be: a third of the screen. */
	public static int getMaxTextWidth() {
		return getScreenWidth() / 3;
	}

	/** Full width, the given height (in dp when inDp). */
	public static LinearLayout.LayoutParams heightParams(int height, boolean inDp) {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, inDp ? dpToPx(height) : height);
	}

	/** Full height, the given width (in dp when inDp). */
	public static LinearLayout.LayoutParams widthParams(int width, boolean inDp) {
		return new LinearLayout.LayoutParams(inDp ? dpToPx(width) : width, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/** Fills the parent. */
	public static RelativeLayout.LayoutParams matchParams() {
		return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public static RelativeLayout.LayoutParams wrapRelativeParams() {
		return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** Full width and no height of its own: set a weight to share the parent's height. */
	public static LinearLayout.LayoutParams matchWidthParams() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
	}
}
