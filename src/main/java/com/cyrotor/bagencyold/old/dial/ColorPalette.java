/*
 * Defines color constants as ARGB ints, parsed once with Color.parseColor when the class is
 * loaded. Extending Color lets the later constants call parseColor without the class prefix. The
 * class is abstract and is only read for its static fields. BaseFragment uses BG_LAVENDER and
 * BG_GRAY_LIGHT for its separators.
 */
package com.cyrotor.bagencyold.old.dial;

import android.graphics.Color;

import java.util.HashMap;

public abstract class ColorPalette extends Color {

    /**
     * A six-digit "#rrggbb" value is fully opaque.
     */
    public static final int BG_GRAY_LIGHT = Color.parseColor("#f2f2f2");
    public static final int BG_LAVENDER = Color.parseColor("#f1effa");
    /**
     * An eight-digit value carries alpha first. Here 0x3f is 63 of 255, about 25% opaque black.
     */
    public static final int TRANSLUCENT_BLACK = Color.parseColor("#3f000000");
    public static final int TEXT_GRAY_DARK = Color.parseColor("#737277");
    public static final int TEAL = Color.parseColor("#0daab4");
    public static final int GRAY_MEDIUM = Color.parseColor("#929292");
    public static final int MAGENTA = Color.parseColor("#ff00ff");
    public static final int ORANGE_RED = Color.parseColor("#e56041");
    public static final int BG_GRAY_PALE = Color.parseColor("#efeff4");
    public static final int SILVER = Color.parseColor("#c0c0c0");
    public static final int SLATE = Color.parseColor("#515365");
    public static final int GRAY_DARK = Color.parseColor("#606060");
    public static final int GRAY_STEEL = Color.parseColor("#858489");
    public static final int BLUE_SKY = Color.parseColor("#19a9f2");
    public static final int CORAL = Color.parseColor("#fe5a63");
    public static final int BG_GRAY_SOFT = Color.parseColor("#f1f0f5");
    public static final int CYAN_LIGHT = Color.parseColor("#30c6d4");
    public static final int CREAM = Color.parseColor("#fcf7d7");
    /**
     * The unqualified call resolves to the static parseColor inherited from Color.
     */
    public static final int YELLOW = parseColor("#ffd306");
    public static final int TANGERINE = parseColor("#fb6e52");

    public static final int PINK = parseColor("#ec87bf");
    public static final int GREEN_LIGHT = parseColor("#a0d468");
    public static final int MINT = parseColor("#48cfae");
    public static final int AMBER = parseColor("#f6bb43");
    public static final int GRAY_LIGHTEST = parseColor("#d4d4d4");

    private static HashMap<String, Integer> colorCache = new HashMap<String, Integer>();

}
