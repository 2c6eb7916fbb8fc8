/*
 * Builds a horizontal bar of filter conditions from a list of DataNode items and keeps each cell's
 * label in step with what the user picked. setSearchList makes one clickable cell per item, a
 * LinearLayout wrapping a single TextView and tagged with the item, with divider views between
 * cells. A tap opens a PullDownMenu of that item's options, or, for the "more" item, a
 * PullDownFieldMenu built from the DraneRenFragment; both show in the shared draneRen container.
 * Picks and long-press clears store level nodes on the item, redraw every label through
 * refreshLabels and pass the item to the ConditionCallback.
 */
package com.cyrotor.bagency.condition;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.popup.PullDownFieldMenu;
import com.cyrotor.bagency.popup.PullDownMenu;
import com.cyrotor.bagency.popup.DraneRen;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ContextUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;

import java.util.List;

public class ConditionMenuView extends LinearLayout {

    /**
     * applyLabel uses index 0 for an empty label and index 1 for a filled one; new cells start
     * with index 0.
     */
    private static final int[] conditionBackgrounds = {R.drawable.mo_bg_condition_normal2, R.drawable.mo_bg_condition_normal2};

    protected List<DataNode> searchItems;
    private LayoutInflater inflater;
    private Context context;
    private DraneRenFragment listFragment;
    private LinearLayout selectedView;
    private FrameLayout draneRen;
    private ConditionCallback callback;

    public ConditionMenuView(Context context) {
        super(context);
        initView();
    }

    /**
     * Chooses the display text by the "dt" type. "iTi" gives the v1–v2 range with the "un" suffix,
     * "dTd" gives the range without a suffix, and "so" or "sos" gives v2 alone. Any other type
     * gives v1.
     */
    public static final String formatValue(DataNode item) {
        String tp = item.getRawValue("dt");
        if ("iTi".equals(tp)) {
            return CommonUtils.formatRangeWithSuffix(item.getRawValue("v1"), item.getRawValue("v2"), item.getValueOrEmpty("un"));
        } else if ("dTd".equals(tp)) {
            return CommonUtils.formatRange(item.getRawValue("v1"), item.getRawValue("v2"));
        } else if ("so".equals(tp) || "sos".equals(tp)) {
            return item.getRawValue("v2");
        } else {
            return item.getRawValue("v1");
        }
    }

    /**
     * The length is checked after setText, so a null label also counts as empty and gets the
     * empty-state background.
     */
    private void applyLabel(TextView tv, String label) {
        tv.setText(label);
        if (tv.getText().length() == 0) {
            tv.setBackgroundResource(conditionBackgrounds[0]);
        } else {
            tv.setBackgroundResource(conditionBackgrounds[1]);
        }
    }

    private boolean isMoreItem(DataNode item) {
        return "more".equals(item.getRawValue("MenuID"));
    }
    ///======================================================== 点击选择 更多
    private void openDraneRen(DataNode item) {
        //创建筛选项
        PullDownFieldMenu menu = new PullDownFieldMenu(listFragment,
                listFragment.getTitleKey(),
                listFragment.getMenuKey(),
                listFragment.getMenus(),
                listFragment.getSortData(), draneRen);
        // 赋参数
        menu.setParams(listFragment.getCondition());
        // 打开
        menu.show();
    }

    /**
     * Does nothing until setCallback has supplied a listener.
     */
    private void notifyCallback(DataNode item) {
        if (callback != null) {
            callback.onConditionPicked(item);
        }
    }

    /**
     * Cells are centred vertically in the bar.
     */
    private void initView() {
        context = getContext();
        inflater = LayoutInflater.from(context);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Moves the selected state from the previous cell's label to this one. It does not update
     * selectedView itself; callers assign it afterwards, so they can still compare against the
     * previous cell.
     */
    private void setConditionViewStyle(LinearLayout condition) {
        if (selectedView != condition) {
            if (selectedView != null) {
                selectedView.getChildAt(0).setSelected(false);
            }
            condition.getChildAt(0).setSelected(true);
        }
    }

    /**
     * Picks each label in priority order. _Level_Other is formatted through formatValue. Otherwise
     * _Level_3 or _Level_2 is used, but only if its v1 is non-empty. Otherwise _Level's dn is
     * used, or an empty text so the hint shows.
     */
    public void refreshLabels() {
        int n = getChildCount();
        // 子视图中条件与分隔线交替排列，只处理条件
        for (int i = 0; i < n; i += 2) {
            LinearLayout view = (LinearLayout) getChildAt(i);
            TextView tv = (TextView) view.getChildAt(0);
            DataNode item = (DataNode) view.getTag();
            DataNode other = item.getChild("_Level_Other");
            if (other == null) {
                DataNode level3 = item.getChild("_Level_3");
                if (level3 != null && !level3.isEmpty("v1")) {
                    applyLabel(tv, level3.getRawValue("dn"));
                } else {
                    DataNode level2 = item.getChild("_Level_2");
                    if (level2 != null && !level2.isEmpty("v1")) {
                        applyLabel(tv, level2.getRawValue("dn"));
                    } else {
                        DataNode level = item.getChild("_Level");
                        if (level != null) {
                            applyLabel(tv, level.getRawValue("dn"));
                        } else {
                            applyLabel(tv, "");
                        }
                    }
                }
            } else {
                applyLabel(tv, formatValue(other));
            }
        }
    }

    /**
     * Used for the "more" cell in debug mode. It closes any open menu and reports null to the
     * callback instead of an item.
     */
    public void selectCondition(LinearLayout condition) {
        setConditionViewStyle(condition);
        hideMenu();
        selectedView = condition;
        notifyCallback(null);
    }

    /**
     * A second tap on the same cell closes an open menu. Any other tap opens this item's menu,
     * even if another cell's menu was showing.
     */
    public void toggleCondition(LinearLayout condition, DataNode item) {
        setConditionViewStyle(condition);
        if (selectedView == condition) {
            if (isMenuShowing()) {
                hideMenu();
            } else {
                showLevelMenu(condition, item);
            }
        } else {
            showLevelMenu(condition, item);
        }
        selectedView = condition;
    }

    public void showLevelMenu(LinearLayout condition, DataNode item) {
        TextView tv_item_value = (TextView) condition.getChildAt(0);

        // Children come from "menuItems", falling back to "item" when that list is empty.
        // isSameItem always returns false, so no entry is ever matched to an existing one.
        PullDownMenu pullDownMenu = new PullDownMenu(context, draneRen) {

            @Override
            public List<DataNode> getChildren(DataNode item) {
                List<DataNode> list = item.getChildren("menuItems");
                return CommonUtils.isEmptyList(list) ? item.getChildren("item") : list;
            }

            @Override
            public String getItemText(DataNode item) {
                return item.getRawValue("dn");
            }

            @Override
            public boolean isSameItem(DataNode here, DataNode there) {
                return false;
            }
        };

        // Seeds _cacheLevel from _Level_Other when a free value exists, otherwise from _Level, so
        // the menu starts from the current choice.
        if (item.getChild("_Level_Other") == null) {
            item.putChild("_cacheLevel", item.getChild("_Level"));
        } else {
            item.putChild("_cacheLevel", item.getChild("_Level_Other"));
        }

        pullDownMenu.setData(item);
        // A missing or unparseable "level" becomes 0.
        pullDownMenu.setLevel(NumberUtils.parseIntOrZero(item.getRawValue("level")));
        pullDownMenu.setItemSelectListener(new PullDownMenu.OnItemSelectListener() {
            @Override
            public void onItemSelected(int index, int groupIndex, DataNode itemSelected) {

                // Turns the cached choices into the live level keys. Clearing _Level_Other makes
                // the menu pick win over any free-form value in refreshLabels.
                DataNode _cacheLevel = item.getChild("_cacheLevel");
                item.putChild("_Level", _cacheLevel);
                item.putChild("_Level_2", item.getChild("_cacheLevel_2"));
                item.putChild("_Level_3", item.getChild("_cacheLevel_3"));
                item.putChild("_Level_Other", (DataNode) null);

                // 无二级菜单时，将所选值同步到对应字段
                if (item.getChild("_Level_2") == null && _cacheLevel != null) {
                    List<DataNode> fields = listFragment.getMenus().getChildren("_Fields");
                    if (!CommonUtils.isEmptyList(fields)) {
                        String fd1 = itemSelected.getValueOrEmpty("fd1");
                        for (int z = 0, zn = fields.size(); z < zn; z++) {
                            DataNode field = fields.get(z);
                            if (fd1.equals(field.getRawValue("fd1"))) {
                                field.putValue("v1", itemSelected.getRawValue("v1"));
                                field.putValue("v2", itemSelected.getRawValue("v2"));
                                break;
                            }
                        }
                    }
                }

                refreshLabels();
                notifyCallback(item);
            }
        });
        pullDownMenu.show();
    }

    /**
     * Returns false when no container was set. isShown also needs every ancestor to be visible.
     */
    public boolean isMenuShowing() {
        return draneRen == null ? false : draneRen.isShown();
    }

    /**
     * Clears the shared container only when it is showing, so calling this with no menu open does
     * nothing.
     */
    public void hideMenu() {
        if (isMenuShowing()) {
            DraneRen.clearContainer(draneRen);
        }
    }

    /**
     * Works like toggleCondition, but opens the field menu for the "more" item.
     */
    public void toggleDraneRen(LinearLayout condition, DataNode item) {
        setConditionViewStyle(condition);
        if (selectedView == condition) {
            if (isMenuShowing()) {
                hideMenu();
            } else {
                openDraneRen(item);
            }
        } else {
            openDraneRen(item);
        }
        selectedView = condition;
    }

    public void setCallback(ConditionCallback callback) {
        this.callback = callback;
    }

    /**
     * openDraneRen and the field sync in showLevelMenu read this fragment, so set it before cells
     * can be tapped.
     */
    public void setConditionListFragment(DraneRenFragment conditions) {
        this.listFragment = conditions;
    }

    /**
     * Both menu types open in this container, and isMenuShowing reads its visibility.
     */
    public void setDraneRenView(FrameLayout draneRen) {
        this.draneRen = draneRen;
    }

    /**
     * Drops every existing cell first; a null or empty list leaves the bar empty.
     */
    public void setSearchList(List<DataNode> items) {
        searchItems = items;
        removeAllViews();
        if (!CommonUtils.isEmptyList(items)) {
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 关闭软键盘
                    ContextUtils.hideSoftInput(context);
                    // Each cell's tag is its DataNode, set when the cell is built.
                    DataNode item = (DataNode) v.getTag();

                    // 如果是 “更多”
                    if (isMoreItem(item)) {
                        // Debug 模式下
                        if (App.isDebugMode()) {
                            // 直接点选就出结果
                            selectCondition((LinearLayout) v);
                        }
                        // Release 模式下
                        else {
                            // 打开或关闭筛选弹出框
                            toggleDraneRen((LinearLayout) v, item);
                        }
                    }
                    // 如果不是“更多”
                    else {
                        // 点击弹出二级弹窗
                        toggleCondition((LinearLayout) v, (DataNode) v.getTag());
                    }
                }
            };

            // While a menu is showing, a long press only hides the keyboard. Otherwise it clears
            // _Level and _Level_Other on a normal item and reports it. Returning true consumes the
            // press, so the click listener does not also run.
            OnLongClickListener longListener = new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ContextUtils.hideSoftInput(context);
                    if (!isMenuShowing()) {
                        DataNode item = (DataNode) v.getTag();
                        if (!isMoreItem(item)) {
                            item.putChild("_Level", (DataNode) null);
                            item.putChild("_Level_Other", (DataNode) null);
                            refreshLabels();
                            UiUtils.showToast(context, "条件【" + item.getRawValue("dn") + "】已被清空！");
                            notifyCallback(item);
                        }
                    }
                    return true;
                }
            };

            // Normal cells get zero width and weight 1, so they share the space equally. The
            // trailing "more" cell wraps its content, and dividers have a fixed size.
            LayoutParams params = ScreenUtil.LayoutParamsHelper.linearWeighted(0, LayoutParams.MATCH_PARENT, 1);
            LayoutParams moreOptionsParams = ScreenUtil.LayoutParamsHelper.linearWrapMatch();
            LayoutParams lineParams = ScreenUtil.LayoutParamsHelper.linearParams(ScreenUtil.Dimens.dimenMedium, ScreenUtil.getDimensionPx(R.dimen.dp_18));
            int horizontalPadding = ScreenUtil.dpToPx(8);
            int _cloudColor = ColorPalette.SLATE;
            int _colorMid = ColorPalette.STEEL_GREY;

            int n = items.size(), i = 0;
            for (; i < n; i++) {
                // A divider goes before every item but the first, which keeps conditions at the
                // even child indexes refreshLabels expects.
                if (i > 0) {
                    View line = inflater.inflate(R.layout._line_vertical, null); //间隔
                    line.setBackgroundColor(_colorMid);
                    addView(line, lineParams);
                }

                DataNode item = items.get(i);

                TextView label = new TextView(context);
                label.setGravity(Gravity.CENTER);
                label.setTextSize(12);

                // Applies DefaultIndex only when no level has been chosen yet. For example, "1"
                // with three menuItems sets _Level to the second entry. The default of -1, or an
                // index past the end, leaves the item unset.
                if (CommonUtils.isNull(item.getChild("_Level_Other")) && CommonUtils.isNull(item.getChild("_Level"))) {
                    int defaultIndex = NumberUtils.parseIntOrDefault(item.getRawValue("DefaultIndex"), -1);
                    if (defaultIndex >= 0) {
                        List<DataNode> menuItems = item.getChildren("menuItems");
                        if (!CommonUtils.isEmptyList(menuItems) && defaultIndex < menuItems.size()) {
                            item.putChild("_Level", menuItems.get(defaultIndex));
                        }
                    }
                }
                // The hint is the item's name, so a cell with no choice still shows what it
                // filters.
                label.setHint(item.getRawValue("dn"));

                label.setSingleLine(true);
                label.setBackgroundResource(conditionBackgrounds[0]);
                label.setTextColor(_cloudColor);
                label.setHintTextColor(_cloudColor);
                label.setEllipsize(TextUtils.TruncateAt.END);

                LinearLayout layout = new LinearLayout(context);
                layout.setGravity(Gravity.CENTER);
                layout.addView(label);
                layout.setOnLongClickListener(longListener);
                layout.setOnClickListener(clickListener);
                layout.setTag(items.get(i));
                layout.setPadding(horizontalPadding, 0, horizontalPadding, 0);

                // 倒数第一个Layout
                if (i + 1 == n) {
                    // 如果是“更多”单独处理
                    if (isMoreItem(item)) {
                        // 更多过滤器使用自适应的参数
                        addView(layout, moreOptionsParams);
                    } else {
                        addView(layout, params);
                    }
                } else {
                    addView(layout, params);
                }
            }
            // Fills the new labels, including any DefaultIndex choices set above.
            refreshLabels();
        }
    }

    /**
     * Receives the changed item, or null when the "more" cell is simply selected.
     */
    public interface ConditionCallback {

        public void onConditionPicked(DataNode item);

    }

}
