/*
 * Shows a semicolon-separated tag string as a row of bordered text views, coloured per tag name.
 * The constructor builds a name-to-colour map from DataNode items, and the null key holds the
 * fallback colour. bindTags reuses the container's existing children and only creates views when
 * there are more tags than children. Extra children are hidden rather than removed, so a container
 * can be rebound repeatedly, for example in list rows. The style setters affect only views created
 * after they are called.
 */
package com.cyrotor.bagency.condition;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.other.centahouse.BorderTextView;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import java.util.HashMap;
import java.util.List;

public class TagStyler {

    /**
     * Maps a tag name to its colour. The null key stores the fallback that getColorFor returns for
     * unknown names.
     */
    private final HashMap<String, Integer> colorMap = new HashMap<String, Integer>();

    private int tagPaddingVertical = ScreenUtil.getDimensionPx(R.dimen.dp_1);
    private int tagPaddingHorizontal = ScreenUtil.getDimensionPx(R.dimen.dp_4);
    /**
     * All three fields are applied only to newly created views. tagRadius and tagTextColor keep
     * the int default 0 unless set.
     */
    private int tagRadius, tagTextColor, tagTextSize = 8;

    /**
     * The first tag has no left margin, and later tags use tagParams with an 8dp left margin.
     */
    private LinearLayout.LayoutParams firstTagParams = ScreenUtil.LayoutParamsHelper.linearParams(-2, -2);
    private LinearLayout.LayoutParams tagParams = ScreenUtil.LayoutParamsHelper.linearParams(-2, -2);

    private List<DataNode> items;

    public TagStyler(List<DataNode> sellTags) {
        tagParams.leftMargin = ScreenUtil.getDimensionPx(R.dimen.dp_8);
        this.items = sellTags;
        buildColorMap(items);
    }

    /**
     * Unknown or null keys fall back to the null entry, which buildColorMap always sets.
     */
    public int getColorFor(String key) {
        return colorMap.containsKey(key) ? colorMap.get(key) : colorMap.get(null);
    }

    public void setTagTextSize(int tagTextSize) {
        this.tagTextSize = tagTextSize;
    }

    /**
     * An empty tag string hides every child. Otherwise, given n tags and c children: if n > c, the
     * c children are updated and n − c new views are created, so "A;B;C" with one child updates it
     * and adds two. If n ≤ c, the first n children are updated and the rest are hidden. INVISIBLE
     * keeps the hidden views' space in the layout.
     */
    public void bindTags(LinearLayout tagContainer, String tag) {
        int n;
        if (CommonUtils.isEmptyString(tag)) {
            n = tagContainer.getChildCount();
            for (int i = 0; i < n; i++) {
                tagContainer.getChildAt(i).setVisibility(View.INVISIBLE);
            }
        } else {
            // String.split drops trailing empty strings, so "A;B;" yields two tags, while "A;;B"
            // yields an empty middle tag.
            String[] tags = tag.split(";");
            if (tags.length > tagContainer.getChildCount()) {
                for (int i = 0, l = tags.length; i < l; i++) {
                    BorderTextView tv;
                    if (i < tagContainer.getChildCount()) {
                        tv = (BorderTextView) tagContainer.getChildAt(i);
                        tv.setBorder(getColorFor(tags[i]), tagTextColor);
                        tv.setText(tags[i]);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tv = new BorderTextView(tagContainer.getContext());
                        tv.setTextSize(tagTextSize);
                        tv.setRadius(tagRadius);
                        tv.setPadding(tagPaddingHorizontal, tagPaddingVertical, tagPaddingHorizontal, tagPaddingVertical);
                        tv.setBorder(getColorFor(tags[i]), tagTextColor);
                        tv.setText(tags[i]);
                        tv.setVisibility(View.VISIBLE);
                        // A newly created view goes at index i, which equals the current child
                        // count here, so it is appended after the reused views.
                        tagContainer.addView(tv, i == 0 ? firstTagParams : tagParams);
                    }
                }
            } else {
                n = tagContainer.getChildCount();
                for (int i = 0; i < n; i++) {
                    if (i < tags.length) {
                        BorderTextView tv = (BorderTextView) tagContainer.getChildAt(i);
                        tv.setBorder(getColorFor(tags[i]), tagTextColor);
                        tv.setText(tags[i]);
                        tv.setVisibility(View.VISIBLE);
                    } else {
                        tagContainer.getChildAt(i).setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Only entries with a non-empty ItemColorCode are added. A later entry with the same ItemName
     * overwrites an earlier one. Color.parseColor throws IllegalArgumentException on a malformed
     * code, and that exception propagates out of the constructor. The fallback is recomputed on
     * every call, so calling this again with new items can change it.
     */
    public void buildColorMap(List<DataNode> tags) {
        if (!CommonUtils.isEmptyList(tags)) {
            for (int i = 0, l = tags.size(); i < l; i++) {
                DataNode tag = tags.get(i);
                if (!tag.isEmpty("ItemColorCode")) {
                    colorMap.put(tag.getRawValue("ItemName"), Color.parseColor(tag.getRawValue("ItemColorCode")));
                }
            }
        }
        // The "不限" entry's colour becomes the fallback when present; otherwise Color.GRAY is used.
        if (this.colorMap.containsKey("不限")) {
            this.colorMap.put(null, this.colorMap.get("不限"));
        } else {
            this.colorMap.put(null, Color.GRAY);
        }
    }

    public void setTagPaddingHorizontal(int tagPaddingHorizontal) {
        this.tagPaddingHorizontal = tagPaddingHorizontal;
    }

    public void setTagRadius(int tagRadius) {
        this.tagRadius = tagRadius;
    }

}
