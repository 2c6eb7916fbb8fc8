/*
 * Caches the display metrics and Resources of a Context, so static helpers can convert dp and px,
 * report screen size and status bar height, and read resource values without a Context. init must
 * run first: every other helper reads these cached fields, and the Dimens static block reads
 * resources the first time Dimens is touched. LayoutParamsHelper builds new layout parameter
 * objects for the common match and wrap combinations.
 */
package com.alvafen.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class ScreenUtil {

	// 屏幕分辨率相关信息
	private static DisplayMetrics metrics;
	// 通过context获得的resources
	private static Resources resources;

	public static final int getScreenWidth() {
		return metrics.widthPixels;
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before the cast truncates. At density 1.5, 3 dp
	 * gives 4.5 + 0.5 = 5.0, so 5. The rounding holds only for non-negative input, because the
	 * cast truncates toward zero.
	 */
	public static int dpToPx(int dip) {
		return (int) (dip * metrics.density + 0.5f);
	}

	// 初始化屏幕信息
	public static void init(Context context) {
		// Each call replaces the cached metrics and resources, so calling init again refreshes the
		// size values.
		ScreenUtil.metrics = new DisplayMetrics();
		WindowManager windowmanager = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE));

		// getMetrics fills the passed object in place, which is why the object is created first.
		windowmanager.getDefaultDisplay().getMetrics(metrics);
		ScreenUtil.resources = context.getResources();
	}

	public static final int getScreenHeight() {
		return metrics.heightPixels;
	}

	/**
	 * Inverse of dpToPx with the same half-up rounding, using float division. At density 2, 5 px
	 * gives 2.5 + 0.5 = 3.0, so 3.
	 */
	public static int pxToDp(int pixels) {
		return (int)((pixels / metrics.density) + 0.5f);
	}

	public static int getStatusBarHeight() {
		// Looks up the platform's status_bar_height dimen by name. getIdentifier returns 0 when
		// there is no such resource, and then the height is reported as 0.
		int id = resources.getIdentifier("status_bar_height", "dimen", "android");
		if (id > 0) {
			return resources.getDimensionPixelSize(id);
		}
		return 0;
	}

	// resources简单方法
	public static int getDimensionPx(int id) {
		// getDimension already returns pixels as a float; the cast truncates rather than rounds.
		return (int) resources.getDimension(id);
	}

	public static int getColor(int id) {
		return resources.getColor(id);
	}

	public static ColorStateList getColorStateList(int id) {
		return resources.getColorStateList(id);
	}

	public static Drawable getDrawable(int id) {
		return resources.getDrawable(id);
	}

	// LayoutParams在使用中经常用到
	// 这里预先创建出来方便使用
	public abstract static class LayoutParamsHelper {

		/**
		 * Each factory returns a new instance, so a caller may change margins or weight without
		 * touching the parameters of other views.
		 */
		public static final FrameLayout.LayoutParams frameMatchFill() {
			return new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}

		public static final FrameLayout.LayoutParams frameMatchWrap() {
			return new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		public static final RelativeLayout.LayoutParams relativeMatchFill() {
			return new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}

		public static final RelativeLayout.LayoutParams relativeMatchWrap() {
			return new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		public static final LinearLayout.LayoutParams linearMatchFill() {
			return new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}

		public static final LinearLayout.LayoutParams linearMatchWrap() {
			return new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}

		public static final LinearLayout.LayoutParams linearWrapWrap() {
			return new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}
		
		public static final LinearLayout.LayoutParams linearWrapMatch() {
			return new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT);
		}

		public static final LinearLayout.LayoutParams linearParams(int w, int h) {
			return new LinearLayout.LayoutParams(w, h);
		}

		/**
		 * weight is this view's share of the LinearLayout's leftover space. Two views with w 0 and
		 * weight 1 each split that space evenly.
		 */
		public static final LinearLayout.LayoutParams linearWeighted(int w, int h, int weight) {
			LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(w, h);
			l.weight=weight;
			return l;
		}

		/**
		 * Initializing these fields reads Dimens and so runs the Dimens static block. The first
		 * use of any LayoutParamsHelper method therefore also needs ScreenUtil.init to have run.
		 */
		private static final LinearLayout.LayoutParams widthFillHeightC= linearParams(
					LayoutParams.MATCH_PARENT,
					Dimens.dimenMedium);
		private static final LinearLayout.LayoutParams widthFillHeightD= linearParams(
					LayoutParams.MATCH_PARENT,
					Dimens.dimenLarge);
		private static final LinearLayout.LayoutParams heightFillWidthC=linearParams(
					Dimens.dimenMedium,
					LayoutParams.MATCH_PARENT);
	}

	// 常用尺寸
	public abstract static class Dimens {

		/**
		 * These are set once, in the static block, and a later init does not update them.
		 */
		public static int dimenTiny ;
		public static int dimenSmall ;
		public static int dimenMedium ;
		public static int dimenLarge ;
		public static int dimenHuge;

		static {
			// The block runs the first time Dimens is referenced and needs resources already set
			// by ScreenUtil.init; otherwise Dimens fails to initialize. The numbers are fixed
			// resource ids passed to getDimensionPx.
			ScreenUtil.Dimens.dimenTiny = ScreenUtil.getDimensionPx(2131230888);
			ScreenUtil.Dimens.dimenSmall = ScreenUtil.getDimensionPx(2131230899);
			ScreenUtil.Dimens.dimenMedium = ScreenUtil.getDimensionPx(2131230928);
			ScreenUtil.Dimens.dimenLarge = ScreenUtil.getDimensionPx(2131230929);
			ScreenUtil.Dimens.dimenHuge = ScreenUtil.getDimensionPx(2131230930);
		}
	}
}
