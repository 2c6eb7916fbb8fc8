/*
 * Collects the app's colour constants as ARGB ints, each parsed once with Color.parseColor from a
 * hex string when the class is initialised. Extending Color lets the initialisers call parseColor
 * unqualified, and it lets callers reach Color's own constants through ColorPalette as well. The
 * class is abstract, so it cannot be instantiated and is used only through its static fields.
 */
package com.cyrotor.other.centahouse;

import android.graphics.Color;

/**
 * 参考色谱
 */
public abstract class ColorPalette extends Color {

	/**
	 * 页面的背景灰色
	 */
	public static final int COLOR_LIGHT_GRAY_BACKGROUND = parseColor("#f2f2f2");

	/**
	 * 不可编辑控件字体
	 */
	public static final int CHARCOAL = parseColor("#3a3a3a");
	/**
	 * 分割线
	 */
	public static final int SILVER_LIGHT = parseColor("#e4e4e4");
	/**
	 * 强调文字（亮桃红色）
	 */
	public static final int CORAL_RED = parseColor("#e56041");

	/**
	 * The constants from here on carry no usage notes. TOMATO and CORAL_ORANGE parse the same
	 * string, so they hold equal int values and compare equal.
	 */
	public static final int WARM_GRAY_LIGHT = parseColor("#e5e1e0");
	public static final int OFF_WHITE_WARM = parseColor("#eeedeb");
	public static final int GREEN = parseColor("#6eb034");
	public static final int NEAR_WHITE = parseColor("#fdfdfd");
	public static final int MEDIUM_GRAY = parseColor("#aeaeae");
	public static final int SKY_BLUE = parseColor("#a1d4ff");
	public static final int LAVENDER = parseColor("#ccbfde");
	public static final int PALE_GREEN = parseColor("#c4e7af");
	public static final int PALE_CORAL = parseColor("#ffb3a4");
	public static final int WHITE = parseColor("#ffffff");
	public static final int SLATE_GRAY = parseColor("#515365");
	public static final int TOMATO = parseColor("#ff6b57");
	public static final int SILVER = parseColor("#c0c0c0");
	public static final int LIGHT_GRAY = parseColor("#eeeeee");
	public static final int AMBER = parseColor("#ffc602");
	public static final int NAVY_BLUE = parseColor("#004179");
	public static final int GRAY_C5 = parseColor("#c5c5c5");
	public static final int STEEL_BLUE = parseColor("#6095c9");
	public static final int DIM_GRAY = parseColor("#5b5b5b");
	public static final int CORAL_ORANGE = parseColor("#ff6b57");
	public static final int SMOKE_WHITE = parseColor("#f4f4f4");
	public static final int BRICK_RED = parseColor("#a63627");
	public static final int CYAN = parseColor("#56d1f4");
	public static final int DARK_SLATE = parseColor("#363b47");
	public static final int LIGHT_GRAY_D3 = parseColor("#d3d3d3");
	public static final int GRAPHITE = parseColor("#494e59");
	public static final int ORANGE = parseColor("#ff8000");

}
