/*
 * Shows a ";"-separated tag string as coloured BorderTextView tags in a LinearLayout, reusing the
 * container's existing children and creating only the missing ones. Colours come from the item
 * list given to the constructor, keyed by ItemName, with a fallback colour stored under the null
 * key. Padding, radius and text size are applied only to newly created tags, so they must be set
 * before the first bindTags call.
 */
package com.cyrotor.other.centahouse;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.HashMap;
import java.util.List;

public class TagBinder {

    private final HashMap<String, Integer> colorMap = new HashMap<>();

    private int strokeColor;
    private int verticalPadding = ScreenUtils.getDimensionSize(R.dimen.dp_1);
    private int horizontalPadding = ScreenUtils.getDimensionSize(R.dimen.dp_4);
    private int cornerRadius;

    private int textSize = 8;

    private LinearLayout.LayoutParams firstTagParams = ScreenUtils.createLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams tagParams = ScreenUtils.createLayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private List<DataNode> items;

    public TagBinder(List<DataNode> items) {
        tagParams.leftMargin = ScreenUtils.getDimensionSize(R.dimen.dp_8);
        this.items = items;
        initColors(this.items);
    }

    /**
     * Unknown texts fall back to the null-key colour, which initColors always stores.
     */
    public int getColor(String text) {
        if (colorMap.containsKey(text)) {
            return colorMap.get(text);
        }
        return colorMap.get(null);
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Empty text hides every tag. For "A;B" in a container of three tags, the first two are
     * refilled and the third set INVISIBLE; for "A;B;C" with one tag, it is reused and two new
     * tags are added. INVISIBLE keeps the row's spacing, unlike GONE.
     */
    public void bindTags(LinearLayout container, String text) {
        if (CommonUtils.isEmptyString(text)) {
            int size = container.getChildCount();
            for (int i = 0; i < size; i++) {
                container.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        } else {
            String[] strings = text.split(";");
            if (strings.length > container.getChildCount()) {
                int count = strings.length;
                // 标签个数大于现有标签个数，复用现有标签并补齐缺少的标签
                for (int i = 0; i < count; i++) {
                    if (i < container.getChildCount()) {
                        BorderTextView tv = (BorderTextView) container.getChildAt(i);
                        int color = getColor(strings[i]);
                        tv.setBorder(color, strokeColor);
                        tv.setText(strings[i]);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        BorderTextView tv = new BorderTextView(container.getContext());
                        tv.setTextSize(textSize);
                        tv.setRadius(cornerRadius);
                        tv.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                        int color = getColor(strings[i]);
                        tv.setBorder(color, strokeColor);
                        tv.setText(strings[i]);
                        tv.setVisibility(View.VISIBLE);
                        // Only a tag created at index 0, meaning an empty container, gets the
                        // margin-free params; every later tag gets the dp_8 left margin.
                        container.addView(tv, i == 0 ? firstTagParams : tagParams);
                    }
                }
            } else {
                // 标签个数不多于现有标签个数，将多余标签隐藏
                int count = container.getChildCount();
                for (int i = 0; i < count; i++) {
                    if (i < strings.length) {
                        BorderTextView tv = (BorderTextView) container.getChildAt(i);
                        int color = getColor(strings[i]);
                        tv.setBorder(color, strokeColor);
                        tv.setText(strings[i]);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        container.getChildAt(i).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Items without ItemColorCode are skipped; Color.parseColor throws IllegalArgumentException
     * for a code it can't parse, and a repeated ItemName keeps the last colour.
     */
    public void initColors(List<DataNode> items) {
        if (!CommonUtils.isEmptyList(items)) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                DataNode node = items.get(i);
                if (!node.isEmpty("ItemColorCode")) {
                    colorMap.put(node.getRawValue("ItemName"), Color.parseColor(node.getRawValue("ItemColorCode")));
                }
            }
        }
        // The fallback colour is the "不限" item's colour when present, otherwise gray.
        if (colorMap.containsKey("不限")) {
            colorMap.put(null, colorMap.get("不限"));
        } else {
            colorMap.put(null, Color.GRAY);
        }
    }

    public void setHorizontalPadding(int horizontalPadding) {
        this.horizontalPadding = horizontalPadding;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }
}
