/*
 * Shows a horizontal strip of search condition cells, one for each node given to setSearchList,
 * with vertical dividers between them. Each cell is a LinearLayout that wraps a TextView label and
 * carries its node as the tag. A tap opens a cascading drop-down over the FrameLayout set by
 * setDraneRenView, and a second tap on the same cell toggles it. A long press clears the cell's
 * choice. The choice is kept on the node itself as "_Level", or as "_Level_Other", which wins over
 * "_Level". refreshLabels renders these into the labels, and the Callback receives the node, or
 * null for the "more" cell.
 */
package com.cyrotor.bagencyold.old.dial;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.pulldown.BaseDraneRen;
import com.cyrotor.bagencyold.old.pulldown.CascadeDraneRen;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.util.ContextUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import java.util.List;

/**
 * 搜索条件视图
 */
public class SearchConditionView extends LinearLayout {
    /**
     * Both entries name the same drawable. setConditionText uses index 0 for empty text and index
     * 1 otherwise.
     */
    private static final int[] CONDITION_BACKGROUNDS = {
            R.drawable.b_bg_condition_normal,
            R.drawable.b_bg_condition_normal};

    /**
     * Receives the condition node after a pick or a clear, and null when the "more" cell is
     * tapped.
     */
    public interface Callback {
        void onSelected(DataNode item);
    }

    private Callback callback;
    private FrameLayout draneRenView;
    private Context context;
    private LayoutInflater inflater;
    protected List<DataNode> items; //列表,子视图根据条件值展现
    /**
     * The cell tapped last. onConditionClick compares against it to toggle the menu on a repeat
     * tap.
     */
    private LinearLayout selectedView;

    //格式化显示值
    public static final String getConditionText(DataNode selected) {
        // The "dt" field picks the format: iTi shows v1 to v2 as a range with unit un, dTd shows a
        // plain range, so and sos show v2, and anything else shows v1.
        String dt = selected.getRawValue("dt");
        String text;
        if ("iTi".equals(dt)) { //数值类型
            text = DataUtils.formatRangeWithUnit(selected.getRawValue("v1"),
                    selected.getRawValue("v2"),
                    selected.getRawValue("un"));
        } else if ("dTd".equals(dt)) { //日期范围
            text = DataUtils.formatRange(selected.getRawValue("v1"),
                    selected.getRawValue("v2"));
        } else if ("so".equals(dt) || "sos".equals(dt)) { //单选
            text = selected.getRawValue("v2");
        } else {  //默认
            text = selected.getRawValue("v1");
        }
        return text;
    }

    public SearchConditionView(Context context) {
        super(context);
        init();
    }

    private void setConditionText(TextView view, String value) {
        view.setText(value);
        // The length is read back from the view rather than from value, so a null value also
        // counts as empty.
        if (view.getText().length() == 0) {
            view.setBackgroundResource(CONDITION_BACKGROUNDS[0]);
        } else {
            view.setBackgroundResource(CONDITION_BACKGROUNDS[1]);
        }
    }

    private boolean isMoreItem(DataNode item) {
        String id = item.getRawValue("MenuID");
        // Only a MenuID of exactly "more" counts. A missing MenuID does not.
        return "more".equals(id);
    }

    private void notifyCallback(DataNode selectedItem) {
        if (callback != null) {
            callback.onSelected(selectedItem);
        }
    }

    private void init() {
        context = getContext();
        inflater = LayoutInflater.from(context);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    private void setConditionViewStyle(LinearLayout conditionView) {
        // Moves the selected state from the previous cell's label to this one. A repeat tap on the
        // same cell changes nothing here.
        if (selectedView != conditionView) {
            if (selectedView != null) {
                selectedView.getChildAt(0).setSelected(false);
            }
            conditionView.getChildAt(0).setSelected(true);
        }
    }

    public void refreshLabels() {
        // Children alternate condition, divider, condition, so conditions sit at even indices;
        // with 3 conditions there are 5 children, count is 5, and i takes 0, 2 and 4.
        int count = getChildCount();
        for (int i = 0; i < count; i += 2) {
            LinearLayout conditionView = (LinearLayout) getChildAt(i);
            TextView textView = (TextView) conditionView.getChildAt(0);
            DataNode selectedItem = (DataNode) conditionView.getTag();
            // With neither level set, the label is cleared and its hint, the condition name, shows
            // again.
            DataNode selectedOtherLevel = selectedItem.getChild("_Level_Other");
            if (selectedOtherLevel == null) {
                //取当前选择
                DataNode selectedLevel = selectedItem.getChild("_Level");
                if (selectedLevel == null) {
                    setConditionText(textView, "");
                } else {
                    setConditionText(textView, getConditionText(selectedLevel));
                }
            } else {
                setConditionText(textView, getConditionText(selectedOtherLevel));
            }
        }
    }

    //处理“更多”视图点击
    public void onMoreItemClick(LinearLayout data) {
        // The more cell takes the selection and closes any open menu, then the callback gets null
        // instead of a node.
        setConditionViewStyle(data);
        hideDraneRen();
        selectedView = data;
        notifyCallback(null);
    }

    //处理条件视图点击
    public void onConditionClick(LinearLayout data, DataNode item) {
        setConditionViewStyle(data);
        //如果重复点击则收起或显示
        if (selectedView == data) {
            if (this.isDraneRenShowing()) {
                this.hideDraneRen();
            } else {
                showDraneRen(data, item);
            }
        } else {
            showDraneRen(data, item);
        }
        // selectedView is updated only after the comparison, so the check above still sees the
        // previous cell.
        selectedView = data;
    }

    //显示下拉菜单
    public void showDraneRen(LinearLayout data, final DataNode item) {
        CascadeDraneRen draneRen;
        final TextView label = (TextView) data.getChildAt(0);//第一个为条件名称标签

        // A new menu is built on each open. Levels count as the same when their v1 values are
        // equal, a level's children are its menuItems, and each entry is labelled by dn.
        draneRen = new CascadeDraneRen(context, draneRenView) {
            @Override
            public boolean isSameLevel(DataNode levelValue, DataNode secondLevelValue) {
                if (secondLevelValue == null) {
                    return false;
                }
                return secondLevelValue.getValueOrEmpty("v1").equals(levelValue.getRawValue("v1"));
            }

            @Override
            public List<DataNode> getChildren(DataNode firstLevel) {
                return firstLevel.getChildren("menuItems");
            }

            @Override
            public String getItemText(DataNode levelValue) {
                return levelValue.getRawValue("dn");
            }
        };
        //增加级联数组对象缓存,level指向此缓存
        DataNode selectedOtherLevel = item.getChild("_Level_Other");
        // The listener below reads "_cacheLevel" back after a pick and stores it as "_Level". The
        // cache starts from "_Level_Other" if that is set, otherwise from "_Level", which may be
        // null.
        if (selectedOtherLevel == null) {
            DataNode selectedLevel = item.getChild("_Level");
            item.putChild("_cacheLevel", selectedLevel);
        } else {
            item.putChild("_cacheLevel", selectedOtherLevel);
        }

        draneRen.setData(item);
        draneRen.setSelectListener(new CascadeDraneRen.OnLevelSelectedListener() {
            @Override
            public void onLevelSelected(int level, int index, DataNode selectObject) {
                //选择后，附加当前项，以便处理
                DataNode selectedLevel = item.getChild("_cacheLevel");
                item.putChild("_Level", selectedLevel);
                // "_Level_Other" is cleared so that the new pick is the one refreshLabels shows.
                item.putChild("_Level_Other", (DataNode) null);
                // The label takes the picked entry's dn straight away, without a full
                // refreshLabels pass.
                SearchConditionView.this.setConditionText(label, selectObject.getValue("dn"));
                SearchConditionView.this.notifyCallback(item);
            }
        });
        draneRen.show();
    }

    public boolean isDraneRenShowing() {
        // This stays false until setDraneRenView has supplied a layout.
        if (draneRenView == null) {
            return false;
        }
        return draneRenView.isShown();
    }

    public void hideDraneRen() {
        if (isDraneRenShowing()) {
            BaseDraneRen.hideLayout(draneRenView);
        }
    }

    //设置回调
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setDraneRenView(FrameLayout draneRenLayout) {
        // showDraneRen builds each menu over this layout.
        this.draneRenView = draneRenLayout;
    }

    //初始化条件视图
    public void setSearchList(List<DataNode> searchList) {
        // Cells are added after any existing children, so a view that starts empty ends up as
        // cell, divider, cell and so on, the layout that refreshLabels walks.
        this.items = searchList;
        int padding;
        LayoutParams layoutParams;
        LayoutParams lastItemParams;
        LayoutParams dividerParams;

        LinearLayout conditionView;

        TextView child;

        OnClickListener btnListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextUtils.hideSoftInput(context);
                DataNode item = (DataNode) v.getTag();
                // The more cell never opens a menu.
                if (isMoreItem(item)) {
                    onMoreItemClick((LinearLayout) v);
                } else {
                    onConditionClick((LinearLayout) v, (DataNode) v.getTag());
                }
            }
        };

        OnLongClickListener clearOnLongClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ContextUtils.hideSoftInput(context);
                // A long press is ignored while a menu is open. Returning true consumes the press,
                // so no click follows it.
                if (!isDraneRenShowing()) {
                    DataNode item = (DataNode) v.getTag();
                    if (isMoreItem(item)) {
                        return true;
                    }
                    // Both levels are cleared so the label falls back to its hint, then the
                    // callback gets the cleared node.
                    item.putChild("_Level", (DataNode) null);
                    item.putChild("_Level_Other", (DataNode) null);

                    refreshLabels();
                    UiUtils.showToast(context, "条件【" + item.getRawValue("dn") + "】已被清空！");
                    SearchConditionView.this.notifyCallback(item);
                }
                return true;
            }
        };
        //等分线性布局
        layoutParams = ScreenUtil.LayoutParamsHelper.linearWeighted(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1);

        // The last cell wraps its content, and the others share the rest equally with weight 1.
        // With four conditions, three cells split what is left after the fourth cell and the three
        // dividers.
        lastItemParams = ScreenUtil.LayoutParamsHelper.linearWrapMatch();
        dividerParams = ScreenUtil.LayoutParamsHelper.linearParams(ScreenUtil.Dimens.dimenMedium, ScreenUtil.getDimensionPx(R.dimen.dp_16));
        padding = ScreenUtil.dpToPx(8);

        int count = items.size();//条件个数

        for (int i = 0; i < count; i++) { //标签布局
            // Each cell after the first is preceded by a white divider.
            if (i > 0) {
                //隔线
                View v = inflater.inflate(R.layout.b_line_vertical, null);
                v.setBackgroundColor(Color.WHITE);
                this.addView(v, dividerParams);
            }
            DataNode item = items.get(i);
            child = new TextView(context);
            child.setGravity(Gravity.CENTER);
            child.setTextSize(12);
            //设置默认值
            if (DataUtils.isNull(item.getChild("_Level_Other")) && DataUtils.isNull(item.getChild("_Level"))) {
                // With no saved level, DefaultIndex preselects an entry of menuItems. DefaultIndex
                // 2 with five entries stores the third as "_Level". A missing value, read as -1,
                // or an index of 5 or more leaves it unset.
                int selectIndex = NumberUtils.parseIntOrDefault(item.getRawValue("DefaultIndex"), -1);
                if (selectIndex >= 0) {
                    List<DataNode> subAllitems = item.getChildren("menuItems");//查找子项
                    if (!DataUtils.isEmptyList(subAllitems)) {
                        if (selectIndex < subAllitems.size()) { //下标不越界
                            DataNode selectedItem = subAllitems.get(selectIndex);
                            item.putChild("_Level", selectedItem);
                        }
                    }
                }
            }
            // The condition name is the hint, shown while no value is chosen.
            child.setHint(item.getRawValue("dn"));
            child.setSingleLine(true);
            child.setBackgroundResource(CONDITION_BACKGROUNDS[0]);//默认为未填写样式
            child.setTextColor(Color.WHITE);
            child.setHintTextColor(Color.WHITE);
            child.setEllipsize(TextUtils.TruncateAt.END);
            conditionView = new LinearLayout(context);
            conditionView.setGravity(Gravity.CENTER);

            conditionView.addView(child);//父包子
            conditionView.setOnLongClickListener(clearOnLongClickListener);
            conditionView.setOnClickListener(btnListener);
            // Taps, long presses and refreshLabels all read the condition node back from this tag.
            conditionView.setTag(items.get(i));
            conditionView.setPadding(padding, 0, padding, 0);
            if (i + 1 == count) {
                this.addView(conditionView, lastItemParams);
            } else {
                this.addView(conditionView, layoutParams);
            }
        }
        // Fills the labels from any levels already set, including the defaults chosen above.
        this.refreshLabels();
    }
}
