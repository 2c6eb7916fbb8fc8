/*
 * Turns bracketed face codes into display characters by plain text replacement over a fixed table,
 * and returns the result as a SpannableString. The single shared instance holds no state of its
 * own. parseFrom lets callers leave a leading prefix untouched.
 */
package com.cyrotor.view.face;

import android.content.Context;
import android.text.SpannableString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 表情解析：把文字中的表情代码（如 [微笑]）换成表情字符。
 */
public class FaceParser {

    /** 表情代码与显示的表情字符，按面板上的顺序 */
    public static final LinkedHashMap<String, String> FACES = new LinkedHashMap<String, String>();

    static {
        // Each code is bracket-delimited, so no code is a substring of another, and the
        // replacement order in parseFrom does not change the result.
        FACES.put("[微笑]", "\uD83D\uDE42");
        FACES.put("[大笑]", "\uD83D\uDE04");
        FACES.put("[偷笑]", "\uD83D\uDE0A");
        FACES.put("[可爱]", "\uD83D\uDE0B");
        FACES.put("[色]", "\uD83D\uDE0D");
        FACES.put("[得意]", "\uD83D\uDE0E");
        FACES.put("[调皮]", "\uD83D\uDE1C");
        FACES.put("[惊讶]", "\uD83D\uDE2E");
        FACES.put("[流泪]", "\uD83D\uDE22");
        FACES.put("[发怒]", "\uD83D\uDE20");
        FACES.put("[疑问]", "\uD83E\uDD14");
        FACES.put("[睡]", "\uD83D\uDE34");
        FACES.put("[强]", "\uD83D\uDC4D");
        FACES.put("[握手]", "\uD83E\uDD1D");
        FACES.put("[玫瑰]", "\uD83C\uDF39");
        FACES.put("[爱心]", "\u2764\uFE0F");
    }

    private static FaceParser instance;

    public static synchronized FaceParser getInstance() {
        if (instance == null) {
            instance = new FaceParser();
        }
        return instance;
    }

    public SpannableString parse(Context context, String text) {
        return parseFrom(context, text, 0);
    }

    /**
     * Only the text from start on is parsed, so the spans that callers set on the leading start
     * characters keep their positions.
     */
    public SpannableString parseFrom(Context context, String text, int start) {
        if (text == null) {
            text = "";
        }
        // start is clamped into 0..length. For example, start 10 on a 6-char text becomes 6, so
        // the tail is empty and the text comes back unchanged; a negative start becomes 0.
        start = Math.max(0, Math.min(start, text.length()));
        String tail = text.substring(start);
        for (Map.Entry<String, String> face : FACES.entrySet()) {
            // Each replace swaps every occurrence of one code. Because only the tail is searched,
            // a code that straddles start is left as it is.
            tail = tail.replace(face.getKey(), face.getValue());
        }
        // Each code is 3 or 4 chars and each replacement is 2, so every match shortens the tail.
        // Positions after start shift left, while the prefix stays in place.
        return new SpannableString(text.substring(0, start) + tail);
    }
}
