/*
 * Keeps the display metrics and Resources captured by init(context) in static fields and serves
 * screen sizes, dip/pixel conversions, colors and dimensions from them. Every reader of these
 * fields depends on init having run first. The layout-parameter factories do not use that state.
 */
package com.cyrotor.other.centahouse.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;

public abstract class ScreenUtils {

    /**
     * Filled by init; the size and conversion methods read it.
     */
    private static DisplayMetrics displayMetrics;
    private static Resources resources;

    public static final int getScreenHeight() {
        return displayMetrics.heightPixels;
    }

    public static final int getScreenWidth() {
        return displayMetrics.widthPixels;
    }

    public static void init(Context context) {
        displayMetrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        resources = context.getResources();
    }

    public static int pxToDip(int pixel) {
        // Adding 0.5 before truncating rounds non-negative results to the nearest integer: 25 px
        // at density 2.0 gives 12.5 + 0.5 = 13.
        return (int)((float)pixel / displayMetrics.density + 0.5f);
    }

    public static int dipToPx(int dip) {
        // Uses the same rounding: 10 dip at density 1.5 gives 15 + 0.5 = 15.5, which truncates to
        // 15.
        return (int)((float)dip * displayMetrics.density + 0.5f);
    }

    public static int getColorValue(int resId) {
        return resources.getColor(resId);
    }

    public static final LinearLayout.LayoutParams createLayoutParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    public static final LinearLayout.LayoutParams createWeightedLayoutParams(int width, int height, int weight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        // The int weight is stored in the float weight field, which shares out the parent's spare
        // space in proportion.
        params.weight = weight;
        return params;
    }

    public static final LinearLayout.LayoutParams createMatchParentLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    public static int getDimensionSize(int resId) {
        // getDimension returns a float pixel size, and the cast truncates it, so 1.5 px becomes 1.
        return (int)resources.getDimension(resId);
    }

    public static ColorStateList getColorStateListValue(int resId) {
        return resources.getColorStateList(resId);
    }
}
