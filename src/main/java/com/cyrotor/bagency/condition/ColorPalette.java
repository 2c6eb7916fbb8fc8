/*
 * Defines named ARGB colour constants and a memoising parser for colour strings. Every constant is
 * parsed once, when the class is first loaded, from a "#RRGGBB" or "#AARRGGBB" string.
 * parseCachedColor keeps a static map from input string to parsed int, so repeated lookups of the
 * same string skip parsing. Other views use the constants directly, as ConditionMenuView does for
 * its label and separator colours.
 */
package com.cyrotor.bagency.condition;

import android.graphics.Color;

import java.util.HashMap;

/**
 * Extending Color lets the constants call parseColor without qualifying it. Being abstract, the
 * class cannot be instantiated, so it is only used through its static members.
 */
public abstract class ColorPalette extends Color {

    public static final int GREY_SURFACE = Color.parseColor("#f2f2f2");
    public static final int LAVENDER_TINT = Color.parseColor("#f1effa");

    public static final int CORAL = parseColor("#ff6b57");
    public static final int DARK_GREY = parseColor("#a9a9a9");
    public static final int SALMON_RED = parseColor("#fe5a63");
    public static final int SKY_BLUE = parseColor("#6db4f1");
    public static final int VERMILION = parseColor("#ff3f00");
    public static final int GREY_SURFACE_2 = parseColor("#f2f2f2");
    public static final int AZURE = parseColor("#279cff");
    public static final int CHARCOAL = parseColor("#666666");
    public static final int SILVER = parseColor("#e5e5e5");
    public static final int SLATE = parseColor("#515151");
    public static final int PALE_GREY = parseColor("#f0f0f0");
    public static final int STEEL_GREY = parseColor("#707070");
    public static final int ORANGE_RED = parseColor("#fe4100");
    public static final int MID_GREY = parseColor("#949494");

    /**
     * In eight-digit codes the first byte is alpha: 0x3f is 63 of 255 (about 25% opaque) here, and
     * 0x7f in HALF_BLACK is 127 (about 50%).
     */
    public static final int TRANSLUCENT_BLACK = Color.parseColor("#3f000000");
    public static final int HALF_BLACK = Color.parseColor("#7f000000");
    public static final int STONE = Color.parseColor("#737277");
    public static final int LEAF_GREEN = Color.parseColor("#6eb034");
    public static final int TEAL = Color.parseColor("#0daab4");
    public static final int ASH = Color.parseColor("#929292");
    public static final int MAGENTA = Color.parseColor("#ff00ff");
    public static final int MIST = Color.parseColor("#efefef");
    public static final int TERRA_COTTA = Color.parseColor("#e56041");
    public static final int CLOUD = Color.parseColor("#efeff4");
    public static final int SILVER_LIGHT = Color.parseColor("#c0c0c0");
    public static final int INK_BLUE = Color.parseColor("#515365");
    public static final int DIM_GREY = Color.parseColor("#606060");
    public static final int WARM_GREY = Color.parseColor("#858489");
    public static final int TAUPE = Color.parseColor("#c3c1c1");
    public static final int CHARCOAL_2 = Color.parseColor("#666666");
    public static final int CERULEAN = Color.parseColor("#19a9f2");
    public static final int SALMON_RED_2 = Color.parseColor("#fe5a63");
    public static final int ICE = Color.parseColor("#f1f0f5");
    public static final int SCARLET = Color.parseColor("#ff4100");
    public static final int CREAM = Color.parseColor("#fcf7d7");
    public static final int AQUA = Color.parseColor("#30c6d4");
    public static final int SNOW = parseColor("#f4f4f4");
    public static final int GOLD = parseColor("#ffd306");
    public static final int CORAL_2 = parseColor("#fb6e52");
    public static final int PINK = parseColor("#ec87bf");
    public static final int LIME = parseColor("#a0d468");
    public static final int MINT_GREEN = parseColor("#48cfae");
    public static final int AMBER = parseColor("#f6bb43");
    public static final int LIGHT_GREY = parseColor("#d4d4d4");
    public static final int GRAPHITE = parseColor("#595757");
    public static final int BLACK_BROWN = parseColor("#3e3a39");
    public static final int GREY_MID = parseColor("#9f9f9f");
    public static final int GREY_PALE = parseColor("#d9d9d9");
    public static final int TANGERINE = Color.parseColor("#ff8000");

    /**
     * Same alpha as TRANSLUCENT_BLACK, but over white.
     */
    public static final int TRANSLUCENT_WHITE = Color.parseColor("#3fffffff");
    /**
     * Keyed by the exact input string, so "#FFFFFF" and "#ffffff" are stored as two entries.
     */
    private static HashMap<String, Integer> colorCache = new HashMap<String, Integer>();

    /**
     * A cache hit returns the stored int. On a miss the string is parsed and stored. If parseColor
     * throws, for a malformed or null string, the exception is swallowed and 0 (fully transparent
     * black) is returned. Nothing is cached in that case, so the same bad input is parsed again on
     * every call.
     */
    public static final int parseCachedColor(String colorStr) {
        int c = 0;
        if (colorCache.containsKey(colorStr)) {
            c = colorCache.get(colorStr);
        } else {
            try {
                c = parseColor(colorStr);
                colorCache.put(colorStr, c);
            } catch (Exception e) { }
        }
        return c;
    }

}
