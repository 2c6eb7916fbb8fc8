/*
 * Builds a horizontal row of search-condition tabs from a list of DataNode items, opens drop-down
 * panels in a shared FrameLayout to pick values, and turns the picked values into a QueryBuilder.
 * setSearchList lays out one container per item flagged ShowTop, each followed by a divider, and
 * adds a final 更多 container; every other item goes into visibleItems for the 更多 panel. Choices are
 * stored on each item node as the children _Level, _Level_2 and _Level_3, or as the _Multiple
 * list. refreshLabels and getBaseQueryWhere read these children back, and the deepest level wins.
 * Panels are built over the container passed to setDraneRenView, and the optional callback is told
 * after each change.
 */
package com.cyrotor.other.centahouse;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.centahouse.draneren.BaseDraneRen;
import com.cyrotor.other.centahouse.draneren.LevelDraneRen;
import com.cyrotor.other.centahouse.draneren.TagDraneRen;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.KeyboardUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.other.centahouse.util.SearchQuery.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * 第一个子控件是文本框
 */
public class ConditionView extends LinearLayout {

    /**
     * Index 0 is the background for an empty label and index 1 the background for a filled one, as
     * setItemText chooses. Both entries name the same drawable, so the background looks the same
     * in both states.
     */
    private static final int[] bgResIds = {R.drawable.ch__bg_condition_normal,// 选择数据之前
            R.drawable.ch__bg_condition_normal// 选择数据之后
    };

    /**
     * Cached from getContext() in init. It is used to build child views, panels and toasts.
     */
    private Context context;
    // 选择结果的回调
    private SelectionCallback callback;
    /**
     * The shared container in which the tag and level panels are shown. While it is null,
     * isDraneRenShown reports false and hideDraneRen does nothing.
     */
    private FrameLayout draneRenView;
    // 当前选中项
    private LinearLayout selectedLayout;
    // 搜索数据
    protected List<DataNode> items;
    /**
     * Holds the items that are not flagged ShowTop, which are offered in the 更多 panel instead of
     * as tabs. It is rebuilt on every setSearchList call, and a null list leaves it empty.
     */
    private List<DataNode> visibleItems;
    private LayoutInflater inflater;

    /**
     * Every constructor ends in init, so context and inflater are ready before setSearchList
     * builds any views.
     */
    public ConditionView(Context context) {
        super(context);
        init();
    }

    public ConditionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ConditionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 设置条件项对应的文本框的内容
     *
     * @param txtStatus 文本框
     * @param text      新内容
     */
    private void setItemText(TextView txtStatus, String text) {
        // The length is read back from the view, not from the argument. A null text, which
        // TextView stores as empty, therefore also gets the empty-state background.
        txtStatus.setText(text);
        if (txtStatus.getText().length() == 0) {
            txtStatus.setBackgroundResource(bgResIds[0]);
        } else {
            txtStatus.setBackgroundResource(bgResIds[1]);
        }
    }

    /**
     * 条件选择事件处理
     */
    private void notifySelected(DataNode results) {
        // No callback is required. Without one, a selection still updates the nodes and the
        // labels.
        if (callback != null) {
            callback.onSelected(results);
        }
    }

    /**
     * 初始化
     */
    private void init() {
        context = getContext();
        inflater = LayoutInflater.from(context);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Only the first child of each container, its label, carries the selected state. Clicking the
     * tab that is already selected leaves all states as they are. The caller updates
     * selectedLayout afterwards.
     */
    private void setConditionViewStyle(LinearLayout layout) {
        if (selectedLayout != layout) {
            if (selectedLayout != null) {
                selectedLayout.getChildAt(0).setSelected(false);
            }
            layout.getChildAt(0).setSelected(true);
        }
    }

    /**
     * 标签选择事件处理
     */
    public void onItemClick(LinearLayout layout) {
        setConditionViewStyle(layout);
        // A second click on the 更多 tab while a panel is open closes that panel. Otherwise a fresh
        // TagDraneRen is built over visibleItems on every click.
        if (selectedLayout == layout && isDraneRenShown()) {
            hideDraneRen();
        } else {
            TagDraneRen menu = new TagDraneRen(context, draneRenView);
            // 条件选择
            menu.setData(visibleItems);
            menu.setSearchListener(new TagDraneRen.OnSearchListener() {

                @Override
                public void onSearch() {
                    // The callback receives null here, just as it does after a long click clears
                    // the 更多 conditions.
                    notifySelected((DataNode) null);
                }
            });
            menu.show();
        }
        // selectedLayout is assigned only after the click has been handled, so the comparisons
        // above still see the tab clicked before this one.
        selectedLayout = layout;
    }

    /**
     * 标签级别选择事件处理
     *
     * @param layout 选中项
     * @param data   数据源
     */
    public void onItemClickWithData(final LinearLayout layout, final DataNode data) {
        setConditionViewStyle(layout);
        // 用户点击了同一个项
        if (selectedLayout == layout) {
            // A click on the same tab toggles its panel and reopens it if it was closed. A click
            // on a different tab always opens that tab's panel.
            if (isDraneRenShown()) {
                // 关闭面板
                hideDraneRen();
            } else {
                showLevelMenu(layout, data);
            }
        } else { // 用户点击的是其它项
            // 展开选中项的面板
            showLevelMenu(layout, data);
        }
        selectedLayout = layout;
    }

    /**
     * Stores only the first level. A _Level_2 or _Level_3 node already on the item still takes
     * priority in refreshLabels and getBaseQueryWhere.
     */
    public void setLevel(DataNode node, DataNode level) {
        node.putChild("_Level", level);
    }

    /**
     * True for any non-null list, even an empty one.
     */
    public boolean hasSearchList() {
        return items != null;
    }

    /**
     * 设置所有项的文本信息
     */
    public void refreshLabels() {
        // 每项后面跟一条分割线，最后一个子控件是“更多”
        final int COUNT = getChildCount() - 1;
        // Children alternate between tab container and divider, with 更多 last, so only the even
        // indices below COUNT are tabs. With two top items there are five children, COUNT is 4,
        // and the loop visits indices 0 and 2.
        for (int i = 0; i < COUNT; i += 2) {
            LinearLayout layout = (LinearLayout) getChildAt(i);
            // 第一个子控件是文本框
            TextView txtStatus = (TextView) layout.getChildAt(0);
            DataNode node = (DataNode) layout.getTag();
            // The deepest stored level wins: _Level_3 first, then _Level_2, then _Level. With none
            // of them set, the label is cleared back to its hint.
            DataNode level = node.getChild("_Level_3");
            if (level == null) {
                level = node.getChild("_Level_2");
                if (level == null) {
                    level = node.getChild("_Level");
                    if (level == null) {
                        setItemText(txtStatus, "");
                    } else {
                        setItemText(txtStatus, level.getValue("Name"));
                    }
                } else {
                    setItemText(txtStatus, level.getValue("Name"));
                }
            } else {
                setItemText(txtStatus, level.getValue("Name"));
            }
        }
    }

    /**
     * 弹出下拉菜单，显示某项的所有可选项
     */
    public void showLevelMenu(final LinearLayout layout, final DataNode data) {
        // 第一个子控件是文本框
        final TextView txtStatus = (TextView) layout.getChildAt(0);
        final LevelDraneRen levelMenu = new LevelDraneRen(context, draneRenView);
        // 备份当前选项结果
        data.putChild("_cacheLevel", data.getChild("_Level"));
        // These copies are taken before the panel opens. onLevelSelected below writes the _cache
        // values back into the live keys, so the live keys end up holding whatever the cache keys
        // hold when a level is picked.
        data.putChild("_cacheLevel_2", data.getChild("_Level_2"));
        data.putChild("_cacheLevel_3", data.getChild("_Level_3"));
        // 子项
        levelMenu.setData(data);
        // Range-type items get an extra editor for a custom numeric range, shown below the preset
        // levels.
        if ("ItemSection".equals(data.getRawValue("Type"))) {
            View contentView = inflater.inflate(R.layout.ch__draneren_down_list__section, null);
            // 标题
            TextView txtTitle = (TextView) contentView.findViewById(R.id.inner_title);
            txtTitle.setText("自定义");
            // 第一个数字输入框
            final EditText editFirst = (EditText) contentView.findViewById(R.id.inner_edit_1);
            final EditText editLast = (EditText) contentView.findViewById(R.id.inner_edit_2);
            List<DataNode> items = data.getChildren("Item");
            DataNode level = data.getChild("_Level");
            // The two boxes are prefilled only when the current _Level is not one of the preset
            // Item children.
            if (level != null && !items.contains(level)) {
                String value = level.getValueOrEmpty("Value");
                // String.split drops trailing empty parts. For example, "100-200" gives 100 and
                // 200, and "3-" gives a single part, so only the first box is filled. "-5" gives
                // an empty first part and 5.
                String[] values = value.split("-");
                if (values.length == 2) {
                    editFirst.setText(values[0]);
                    editLast.setText(values[1]);
                } else {
                    editFirst.setText(values[0]);
                    editLast.setText("");
                }
            }
            // 确定
            contentView.findViewById(R.id.btn_ok).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both inputs are trimmed before the emptiness tests, so a box holding
                            // only blanks counts as no input.
                            String first = editFirst.getText().toString().trim();
                            String last = editLast.getText().toString().trim();
                            String unit = data.getValueOrEmpty("Unit");
                            // 没有输入第一个数字
                            if (first.length() == 0) {
                                // With both boxes empty, the range is cleared: the label is
                                // emptied, _Level is removed, the panel closes and the callback is
                                // notified with the item.
                                if (last.length() == 0) {
                                    // 重置选择结果显示内容
                                    setItemText(txtStatus, "");
                                    // 重置选择结果
                                    data.putChild("_Level", null);
                                    levelMenu.hide();
                                    notifySelected(data);
                                } else {
                                    // 最后一个限制
                                    int last_value = 0;
                                    // With only an upper bound, the range runs from 0 to last. For
                                    // example, an entry of 500 builds a condition for the range 0
                                    // to 500 with the relation ">=-<=".
                                    last_value = NumberUtils.parseIntOrZero(last);
                                    String displayName = CommonUtils.formatRangeWithUnit(0, last_value,
                                            unit);
                                    DataNode item = CommonUtils.buildOpFieldCondition(
                                            data.getRawValue("OpField"),
                                            displayName, CommonUtils.formatRange(0, last_value), ">=-<=");
                                    data.putChild("_Level", item);
                                    setItemText(txtStatus, CommonUtils.normalizeAnyValue(displayName));
                                    levelMenu.hide();
                                    notifySelected(data);
                                }
                                // Returning here keeps the checks below, which assume a first
                                // number, from running on an empty first box.
                                return;
                            }
                            // 只输入了第1个数字
                            if (last.length() == 0) {
                                // With only a lower bound, the range runs from first to 0, with 0
                                // passed as the upper end.
                                int first_value = NumberUtils.parseIntOrZero(first);
                                String displayName = CommonUtils.formatRangeWithUnit(first_value, 0, unit);
                                DataNode item = CommonUtils.buildOpFieldCondition(
                                        data.getRawValue("OpField"),
                                        displayName, CommonUtils.formatRange(first_value, 0), ">=-<=");
                                data.putChild("_Level", item);
                                setItemText(txtStatus, CommonUtils.normalizeAnyValue(displayName));
                                levelMenu.hide();
                                notifySelected(data);
                                return;
                            }
                            int first_value = NumberUtils.parseIntOrZero(first);
                            int last_value = NumberUtils.parseIntOrZero(last);
                            // Equal numbers are accepted, so 5 and 5 pass. A larger first number
                            // only shows a toast, leaving the panel open and nothing stored.
                            if (first_value > last_value) {
                                String name = data.getValueOrEmpty("Name");
                                DialogUtils.showToast(context, "最大的" + name + "必须大于等于最小的" + name);
                            } else {
                                String displayName = CommonUtils.formatRangeWithUnit(first_value,
                                        last_value, unit);
                                DataNode item = CommonUtils.buildOpFieldCondition(
                                        data.getRawValue("OpField"),
                                        displayName, CommonUtils.formatRange(first_value, last_value),
                                        ">=-<=");
                                data.putChild("_Level", item);
                                setItemText(txtStatus, CommonUtils.normalizeAnyValue(displayName));
                                levelMenu.hide();
                                notifySelected(data);
                            }
                        }
                    });
            // 添加扩展视图
            levelMenu.setExtraView(contentView, ScreenUtils.createLayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        levelMenu.setListener(new LevelDraneRen.OnLevelSelectListener() {
            @Override
            public void onLevelSelected(int level, int which, DataNode newLevel) {
                // 还原备份
                DataNode cacheLevel = data.getChild("_cacheLevel");
                DataNode cacheLevel_2 = data.getChild("_cacheLevel_2");
                DataNode cacheLevel_3 = data.getChild("_cacheLevel_3");
                data.putChild("_Level", cacheLevel);
                data.putChild("_Level_2", cacheLevel_2);
                data.putChild("_Level_3", cacheLevel_3);
                // The label is chosen in order. A _Level_3 whose Value is empty shows the _Level_2
                // name. Otherwise, a _Level_2 whose Value is empty shows the _Level name, or
                // clears the label if that Value is empty too. In every other case the newly
                // picked level's name is shown.
                if (cacheLevel_3 != null && cacheLevel_3.isEmpty("Value")) {
                    setItemText(txtStatus, cacheLevel_2.getValue("Name"));
                } else if (cacheLevel_2 != null && cacheLevel_2.isEmpty("Value")) {
                    if (cacheLevel.isEmpty("Value")) {// 清空
                        setItemText(txtStatus, "");
                    } else {
                        setItemText(txtStatus, cacheLevel.getValue("Name"));
                    }
                } else {
                    setItemText(txtStatus, newLevel.getValue("Name"));
                }
                // The callback always receives the item node, after the live keys have been
                // restored.
                notifySelected(data);
            }
        });
        // 弹出
        levelMenu.show();
    }

    /**
     * 面板是否已经弹出
     */
    public boolean isDraneRenShown() {
        // View.isShown is true only when the container itself and all of its ancestors are
        // visible.
        return draneRenView == null ? false : draneRenView.isShown();
    }

    /**
     * 隐藏下拉面板
     */
    public void hideDraneRen() {
        if (isDraneRenShown()) {
            // The layout is reset only while a panel is actually showing, so calling this with no
            // panel open does nothing.
            BaseDraneRen.resetLayout(draneRenView);
        }
    }

    /**
     * 获取搜索的基本条件
     *
     * @return 条件
     */
    public QueryBuilder getBaseQueryWhere() {
        QueryBuilder queryBuilder = new QueryBuilder();
        // Query terms are included only when no list was ever set, that is, when items is null. An
        // empty list returns below with no conditions and with terms excluded.
        queryBuilder.setIncludeQueryTerms(items == null);
        // 没有搜索条件
        if (CommonUtils.isEmptyList(items)) {
            return queryBuilder;
        }
        final int COUNT = items.size();
        for (int i = 0; i < COUNT; i++) {
            DataNode item = items.get(i);
            String type = item.getRawValue("Type");
            // Item types use the deepest level with a non-empty Value. An empty _Level_2 falls
            // back to _Level, which is added only if its Value is non-empty. An empty _Level_3
            // falls back to _Level_2, which is added without checking its Value. For example, with
            // _Level_3 absent, _Level_2 empty and _Level holding "a", the _Level condition is
            // added.
            if ("Item".equals(type)) {
                DataNode level = item.getChild("_Level_3");
                if (level == null) {
                    level = item.getChild("_Level_2");
                    if (level == null) {
                        level = item.getChild("_Level");
                        if (level != null && !level.isEmpty("Value")) {
                            queryBuilder.addCondition(
                                    level.getRawValue("OpField"),
                                    level.getRawValue("Value"),
                                    level.getRawValue("Rel"));
                        }
                    } else if (!level.isEmpty("Value")) {
                        queryBuilder.addCondition(
                                level.getRawValue("OpField"),
                                level.getRawValue("Value"),
                                level.getRawValue("Rel"));
                    } else {// 为空取父结点的值
                        level = item.getChild("_Level");
                        if (!level.isEmpty("Value")) {
                            queryBuilder.addCondition(
                                    level.getRawValue("OpField"),
                                    level.getRawValue("Value"),
                                    level.getRawValue("Rel"));
                        }
                    }
                } else if (!level.isEmpty("Value")) {
                    queryBuilder.addCondition(
                            level.getRawValue("OpField"),
                            level.getRawValue("Value"),
                            level.getRawValue("Rel"));
                } else {
                    level = item.getChild("_Level_2");
                    queryBuilder.addCondition(
                            level.getRawValue("OpField"),
                            level.getRawValue("Value"),
                            level.getRawValue("Rel"));
                }
            } else if ("ItemSection".equals(type)) {
                // Range items keep their preset or custom choice in _Level only.
                DataNode level = item.getChild("_Level");
                if (level != null && !level.isEmpty("Value")) {
                    queryBuilder.addCondition(
                            level.getRawValue("OpField"),
                            level.getRawValue("Value"),
                            level.getRawValue("Rel"));
                }
            } else if ("ItemMultiple".equals(type)) {
                // Multiple-choice items add one condition per stored node, with no check for empty
                // values. Types other than these three add nothing.
                List<DataNode> multiple = item.getChildren("_Multiple");
                if (!CommonUtils.isEmptyList(multiple)) {
                    final int SUB_COUNT = multiple.size();
                    for (int j = 0; j < SUB_COUNT; j++) {
                        DataNode tempItem = multiple.get(j);
                        queryBuilder.addCondition(
                                tempItem.getRawValue("OpField"),
                                tempItem.getRawValue("Value"),
                                tempItem.getRawValue("Rel"));
                    }
                }
            }
        }
        return queryBuilder;
    }

    /**
     * 添加选择结果回调
     *
     * @param callback 监听器
     */
    public void setCallback(SelectionCallback callback) {
        // Replaces any earlier callback; passing null turns notifications off.
        this.callback = callback;
    }

    /**
     * 设置侧拉的面板容器
     *
     * @param draneRenView 面板容器
     */
    public void setDraneRenView(FrameLayout draneRenView) {
        // Panels opened after this call are built over this container.
        this.draneRenView = draneRenView;
    }

    /**
     * 设置搜索项
     *
     * @param searchList 搜索项
     */
    public void setSearchList(List<DataNode> searchList) {
        items = searchList;
        visibleItems = new ArrayList<DataNode>();
        // A null list removes every tab, including 更多, and leaves visibleItems empty.
        if (items == null) {
            removeAllViews();
            return;
        }
        // 单击事件
        OnClickListener itemClick = new OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyboardUtils.hideKeyboard(context);
                // Top tabs carry their DataNode as a tag and the 更多 container has none, which is
                // how a click tells the two apart.
                if (view.getTag() != null) {
                    onItemClickWithData((LinearLayout) view, (DataNode) view.getTag());
                } else {
                    onItemClick((LinearLayout) view);// 更多
                }
            }
        };
        // 长按事件
        OnLongClickListener itemLongClick = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                KeyboardUtils.hideKeyboard(context);
                // 面板未弹出时，长按清空条件
                if (!isDraneRenShown()) {
                    // A long press on a top tab clears all three levels on that tab's node. A long
                    // press on 更多 clears _Multiple on multiple-choice items and only _Level on the
                    // other items.
                    if (view.getTag() != null) {
                        DataNode data = (DataNode) (view.getTag());
                        data.putChild("_Level", null);
                        data.putChild("_Level_2", null);
                        data.putChild("_Level_3", null);
                        refreshLabels();
                        DialogUtils.showToast(context, "条件【" + data.getRawValue("Name") +
                                "】已被清空！");
                        notifySelected(data);
                    } else {
                        final int COUNT = visibleItems.size();
                        for (int i = 0; i < COUNT; i++) {
                            DataNode item = visibleItems.get(i);
                            if ("ItemMultiple".equals(item.getRawValue("Type"))) {
                                item.putChildren("_Multiple", null);
                            } else {
                                item.putChild("_Level", null);
                            }
                        }
                        refreshLabels();
                        DialogUtils.showToast(context, "【更多】条件已被清空！");
                        notifySelected((DataNode) null);
                    }
                }
                // Returning true consumes the long press, so the click listener does not also
                // fire.
                return true;
            }
        };
        // 文本
        LinearLayout.LayoutParams params = ScreenUtils.createWeightedLayoutParams(0,
                LayoutParams.MATCH_PARENT, 1);
        // 分割线
        LinearLayout.LayoutParams params_line = ScreenUtils.createLayoutParams(
                ScreenUtils.getDimensionSize(R.dimen.line), ScreenUtils.getDimensionSize(R.dimen.dp_16));
        // The old tabs are removed first, so repeated calls rebuild the row instead of appending
        // to it.
        removeAllViews();
        // 顶级条件在一排显示
        final int COUNT = searchList.size();
        for (int i = 0; i < COUNT; i++) {
            DataNode data = searchList.get(i);
            // 非顶级条件，归入"更多"中
            if (!data.isChecked("ShowTop")) {
                // Each hidden item's current choice is saved into _cacheLevel. For multiple-choice
                // items, a copy of the _Multiple list is saved into _cacheMultiple instead.
                visibleItems.add(data);
                if ("ItemMultiple".equals(data.getRawValue("Type"))) {
                    data.putChildren("_cacheMultiple",
                            CommonUtils.copyList(data.getChildren("_Multiple")));
                } else {
                    data.putChild("_cacheLevel", data.getChild("_Level"));
                }
                continue;
            }
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(13);
            // The name is set as a hint, so it shows only while the label text is empty. It
            // disappears once refreshLabels fills in a choice.
            view.setHint(data.getRawValue("Name"));
            view.setSingleLine(true);
            view.setBackgroundResource(bgResIds[0]);
            view.setTextColor(Color.WHITE);
            view.setHintTextColor(Color.WHITE);
            view.setEllipsize(TextUtils.TruncateAt.END);
            // 为每个文本框创建独立的容器
            LinearLayout container = new LinearLayout(context);
            container.setGravity(Gravity.CENTER);
            container.addView(view);
            container.setOnLongClickListener(itemLongClick);
            container.setOnClickListener(itemClick);
            // The tag is the same node as data. The click handler, the long-click handler and
            // refreshLabels all read the node back from here.
            container.setTag(searchList.get(i));
            // Zero width with weight 1 makes all tabs, 更多 included, share the row's width equally.
            addView(container, params);
            // The divider added after each tab creates the tab-and-divider alternation that
            // refreshLabels steps through two children at a time.
            View vLine = inflater.inflate(R.layout.ch___line_vertical, null);
            vLine.setBackgroundColor(ColorPalette.CORAL_RED);
            addView(vLine, params_line);
        }
        // “更多”项
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(13);
        view.setHint("更多");
        view.setSingleLine(true);
        view.setBackgroundResource(bgResIds[0]);
        view.setTextColor(Color.WHITE);
        view.setHintTextColor(Color.WHITE);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // 为每个文本框创建独立的容器
        LinearLayout container = new LinearLayout(context);
        container.setGravity(Gravity.CENTER);
        container.addView(view);
        container.setOnLongClickListener(itemLongClick);
        container.setOnClickListener(itemClick);
        // 更多 is added last, with no tag and no divider after it. This makes it the child that
        // refreshLabels leaves out.
        addView(container, params);
    }

    /**
     * 条件选择回调接口
     */
    public interface SelectionCallback {

        /**
         * 条件选择结果
         *
         * @param results 条件结果
         */
        void onSelected(DataNode results);
    }

}
