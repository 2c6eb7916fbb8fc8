/*
 * Draws a rounded outline with a transparent fill behind a TextView. It keeps the outline width,
 * colour and corner radius so that each setter can rebuild the background from the current values.
 * Every setter except setRadius replaces the background at once with a new GradientDrawable;
 * setRadius only stores the radius for the next rebuild.
 */
package com.cyrotor.other.centahouse;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.other.centahouse.util.ScreenUtils;

public class BorderTextView extends TextView {

    /**
     * The defaults come from dimension resources through ScreenUtils. The constructor builds no
     * background, so no outline is drawn until one of the border setters runs.
     */
    private int strokeWidth = ScreenUtils.getDimensionSize(R.dimen.dp_1);
    private int strokeColor = Color.BLACK;
    private int cornerRadius = ScreenUtils.getDimensionSize(R.dimen.dp_4);

    public BorderTextView(Context context) {
        super(context);
    }

    private final Drawable createBorderDrawable(int borderWidth, int borderColor) {
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT); // 内部填充色
        border.setCornerRadius(cornerRadius); // 四个角的弧度值
        border.setStroke(borderWidth, borderColor);
        return border;
    }

    public void setBorder(int borderColor, int borderWidth) {
        strokeColor = borderColor;
        // A zero or negative width keeps the previous width here, unlike setBorderWidth, which
        // stores any value it is given.
        if (borderWidth > 0) {
            strokeWidth = borderWidth;
        }
        setTextColor(borderColor);
        setBackgroundDrawable(createBorderDrawable(strokeWidth, strokeColor));
    }

    public void setBorderAndTextColor(int borderColor) {
        strokeColor = borderColor;
        setTextColor(borderColor);
        setBackgroundDrawable(createBorderDrawable(strokeWidth, strokeColor));
    }

    public void setBorderColor(int borderColor) {
        strokeColor = borderColor;
        setBackgroundDrawable(createBorderDrawable(strokeWidth, strokeColor));
    }

    public void setBorderWidth(int borderWidth) {
        strokeWidth = borderWidth;
        setBackgroundDrawable(createBorderDrawable(strokeWidth, strokeColor));
    }

    public void setRadius(int radius) {
        if (radius > 0) {// 仅接受正值
            cornerRadius = radius;// 下次生成背景时生效
        }
    }
}
