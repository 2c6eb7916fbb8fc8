/*
 * An abstract paged list screen with a bar of search-condition buttons above the list, which turns
 * the user's picks into a query. buildConditionButtons makes one button per default search item
 * plus a trailing filter button. Item buttons open a pull-down choice that writes into the search
 * item and reloads, while the filter button opens SearchFilterActivity. buildQuery then maps each
 * stored choice back to the Value and Rel of its SelectItem option. The open menu is kept in
 * dialog and closed before reload, pause, stop and isOK, so no menu outlives the list it filters.
 */
package com.cyrotor.other.form;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.draneren.ListDraneRen;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.util.SearchFilters;
import com.cyrotor.cces.view.ViewUtils;
import com.cyrotor.other.attention.SearchFilterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SearchConditionFragment extends PagedListFragment {

    /**
     * Passed to SearchFilterActivity as the search key when the filter button is pressed.
     */
    protected String searchKey;
    /**
     * When non-null, the filter screen is opened with createArgsWithDate and this value; otherwise
     * with createArgs.
     */
    protected String searchValue;
    /**
     * Bar of condition buttons, created in ensureView and filled by buildConditionButtons.
     */
    protected LinearLayout conditionLayout;
    /**
     * Menu currently shown from a condition button, or null when none is open; isOK and closeMenu
     * test it.
     */
    protected ListDraneRen dialog;
    /**
     * Maps each item button to its search-list entry; the trailing filter button is never put
     * here, which is how click handlers tell them apart.
     */
    protected HashMap<TextView, DataNode> itemViews;

    /**
     * Acts only when the search list is null or empty, and never overrides a condition the query
     * already has. A stored StartDate code chooses the lower bound: 0 is today, 1 is the first day
     * of the week range, 2 is the first of the month, and anything else, including text that does
     * not parse (read as -1), adds a null StartDate with "<>".
     */
    private void applyStoredSearch(final Helpers.QueryBuilder query) {
        if (!hasSearchItems()) {
            DataNode myItem = bundle.getBackup().getChild("MySearchItem");
            if (myItem != null) {
                if (!query.hasCondition("StartDate") && myItem.containsKey("StartDate")) {
                    switch (NumberUtils.parseIntOrDefault(myItem.getRawValue("StartDate"), -1)) {
                        case 0:
                            query.addCondition("StartDate", DateUtils.currentDate(), ">=");
                            break;
                        case 1:
                            query.addCondition("StartDate", DateUtils.getWeekRange()[0], ">=");
                            break;
                        case 2:
                            query.addCondition("StartDate", DateUtils.firstDayOfMonth(), ">=");
                            break;

                        default:
                            query.addCondition("StartDate", (String) null, "<>");
                            break;

                    }
                }
                // Every other stored value becomes an equality condition, unless the query already
                // holds a condition for that key.
                for (Map.Entry<String, String> entry : myItem.getValues().entrySet()) {
                    if (!query.hasCondition(entry.getKey())) {
                        query.addEquals(entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }

    /**
     * Drops the date from the live search item and removes the stored MySearchItem, so
     * applyStoredSearch finds nothing to restore.
     */
    private void clearStoredSearch(DataNode searchItem) {
        searchItem.removeValue("StartDate");
        bundle.getBackup().putChild("MySearchItem", (DataNode) null);
    }

    @Override
    public void onPause() {
        // The menu is closed before pausing so it is not left attached to a hidden screen.
        closeMenu();
        super.onPause();
    }

    /**
     * Rebuilds the bar from scratch and resets itemViews, so buttons from an earlier call are no
     * longer mapped. A null or empty list leaves only the filter button.
     */
    public void buildConditionButtons(final LinearLayout rootLayout, final List<DataNode> searchList,
            final View.OnClickListener listener) {

        int i;

        rootLayout.removeAllViews();
        rootLayout.setBackgroundResource(R.drawable.bg_condition_layout);
        itemViews = new HashMap<>();
        // round_2 serves both as the width of each divider line and, doubled, as the filter
        // button's side padding.
        final int padding = ViewUtils.dimenSize(R.dimen.round_2);
        final int paddingExtend = padding + padding;
        final int textColor = Color.parseColor("#929292");
        if (searchList != null && searchList.size() > 0) {

            // Each item gets an equal share of the screen width minus round_60; with weight 1, any
            // space left over in the layout is also shared equally.
            final int width = (ViewUtils.getScreenWidth() - ViewUtils.dimenSize(R.dimen.round_60)) / searchList.size();
            TextView tv;

            final LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(width,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            final LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(padding,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            tvParams.weight = 1.0f;

            final int itemCount = searchList.size();
            DataNode item;

            for (i = 0; i < itemCount; i++) {
                item = searchList.get(i);
                tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(14);
                tv.setTextColor(textColor);
                tv.setHintTextColor(textColor);
                tv.setLines(2);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                tv.setBackgroundResource(R.drawable.my_bg_condition);
                tv.setOnClickListener(listener);
                rootLayout.addView(tv, tvParams);

                View v = new View(context);
                v.setBackgroundResource(R.drawable.bg_line_for_condition);
                rootLayout.addView(v, lineParams);
            }
            // The filter button comes last and sizes to its own text, so it is never squeezed by
            // the item buttons.
            tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(14);
            tv.setTextColor(textColor);
            tv.setHintTextColor(textColor);
            tv.setText(R.string.str_filtrate);
            tv.setPadding(paddingExtend, 0, paddingExtend, 0);
            tv.setOnClickListener(listener);
            rootLayout.addView(tv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            final int count = searchList.size();

            // Children are added as button, divider, button, divider, so item i sits at child 2i;
            // with three items the buttons are children 0, 2 and 4 and the filter button is child
            // 6.
            for (i = 0; i < count; i++) {
                item = searchList.get(i);
                // condition views alternate with divider lines
                tv = (TextView) rootLayout.getChildAt(i + i);

                // The hint repeats the item name, so when clearButtonTexts empties the text the
                // button still shows that name.
                tv.setHint(item.getRawValue("ItemName"));
                tv.setText(item.getRawValue("ItemName"));
                // The ItemCode tag is what onConsume uses to find this button's value in the
                // search item.
                tv.setTag(item.getRawValue("ItemCode"));
                itemViews.put(tv, item);
            }
        }
        else {
            TextView tv = new TextView(context);
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(14);
            tv.setTextColor(textColor);
            tv.setHintTextColor(textColor);
            tv.setText(R.string.str_filtrate);
            tv.setPadding(paddingExtend, 0, paddingExtend, 0);
            tv.setOnClickListener(listener);
            rootLayout.addView(tv, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Pressing the same button again while its menu is shown closes the menu, because the menu's
     * tag records which button opened it.
     */
    public void showSelectDialog(final TextView textView, final DataNode option) {
        final Object tag = pulldownMenu.getTag();
        if (tag != null && pulldownMenu.isShown()
                && textView == (TextView) tag) {
            closeMenu();
            return;
        }

        pulldownMenu.setTag(textView);

        // Keys known to SearchFilters get a selection dialog that marks the current choice, found
        // by matching the button text against each option's Name; other keys get a plain picker
        // titled with the button's hint.
        if (SearchFilters.isKnownKey(option.getRawValue(
                "ItemCode"))) {
            final List<DataNode> items = option.getChildren("SelectItem");
            int index = App.indexOfByField(textView.getText().toString(), items, "Name");
            DataNode selected = index >= 0 ? items.get(index) : null;
            dialog = DialogUtils.showSelectionDialog(pulldownMenu, "请选择", selected,
                    items, "Name", new String[] {
                            "Spell", "Name"
                    }, new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing the entry that is already selected does nothing, so the
                            // list is not reloaded for an unchanged choice.
                            if (index != which) {
                                String name = LookupTables
                                        .normalizeFilter(items.get(which).getRawValue("Name"));
                                textView.setText(name);
                                setSearchItem(option
                                        .getRawValue("ItemCode"), name);
                                if (index != which) {
                                    reload();
                                }
                            }
                        }
                    });
        } else {
            final List<DataNode> items = option.getChildren("SelectItem");

            dialog = DialogUtils.showPicker(pulldownMenu, textView.getHint().toString(), textView
                            .getText().toString(), items, "Name",
                    new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The picker branch sets the value and reloads on every choice, even
                            // one equal to the current text.
                            textView.setText(App.filterDefault(items.get(which).getRawValue("Name")));
                            setSearchItem(option
                                    .getRawValue("ItemCode"), App.filterDefault(items.get(which).getRawValue("Name")));
                            reload();
                        }
                    });
        }
    }

    /**
     * Builds the condition bar only while the bar has at most one child (nothing built yet, or
     * only the lone filter button); once item buttons exist, later row clicks leave it alone.
     */
    @Override
    public void onRowClick(final DataNode item) {

        if (conditionLayout.getChildCount() <= 1) {
            List<DataNode> searchList = getSearchList();

            List<DataNode> defItems = new ArrayList<>();
            if (searchList != null) {
                int count = searchList.size();
                for (int i = 0; i < count; i++) {
                    // Only search items flagged IsDefault get their own button; the rest stay
                    // reachable through the filter screen.
                    if (searchList.get(i).isChecked("IsDefault")) {
                        defItems.add(searchList.get(i));
                    }
                }
            }

            buildConditionButtons(conditionLayout, defItems, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    DataNode searchItem = itemViews.get(v);
                    // No mapped item means the filter button was pressed: the onSearchItemChanged
                    // hook runs before the search item is handed to SearchFilterActivity.
                    if (searchItem == null) {
                        searchItem = getSearchItem();
                        onSearchItemChanged(searchItem);
                        if (searchValue == null) {
                            to(SearchFilterActivity.class, SearchFilterActivity
                                    .createArgs(getBaseItem(), searchItem, getSearchList(), searchKey));
                        } else {
                            to(SearchFilterActivity.class, SearchFilterActivity
                                    .createArgsWithDate(getBaseItem(), searchItem, getSearchList(),
                                            searchKey, searchValue));
                        }
                    } else {
                        showSelectDialog((TextView) v, searchItem);
                    }
                }
            });
        }
    }

    /**
     * Expects the search list to be loaded. The code is first set to an empty string, but the loop
     * then removes every search-list code, so the empty value survives only when code is not one
     * of them.
     */
    protected void clearCondition(String code) {
        final DataNode searchItem = getSearchItem();
        searchItem.putValue(code, "");

        List<DataNode> searchList = getSearchList();
        final int count = searchList.size();

        DataNode s;
        for (int i = 0; i < count; i++) {
            s = searchList.get(i);
            searchItem.removeValue(s.getRawValue("ItemCode"));
        }
        clearStoredSearch(searchItem);
        clearButtonTexts();
    }

    /**
     * Clears every search-list condition and the stored search, then sets code to name only if
     * code belongs to the search list; an unknown code leaves everything cleared. The third
     * argument is not read.
     */
    protected void replaceCondition(String code, String name, String v) {

        List<DataNode> searchList = getSearchList();
        DataNode searchItem = getSearchItem();
        DataNode s;
        int count = searchList.size();

        boolean found = false;

        for (int i = 0; i < count; i++) {
            s = searchList.get(i);
            if (code.equals(s.getRawValue("ItemCode"))) {
                found = true;
            }
            searchItem.removeValue(s.getRawValue("ItemCode"));
        }
        clearStoredSearch(searchItem);
        if (found) {
            searchItem.putValue(code, name);
        }
        clearButtonTexts();
    }

    /**
     * Fetches the search items for one SearchFlag at most once: it returns null when the list was
     * already set or the fetch succeeded, and returns the failed Result otherwise so the caller
     * can report it.
     */
    public Result loadSearchList(String type) {
        if (getSearchList() == null) {
            Helpers.QueryBuilder builder = new Helpers.QueryBuilder();
            builder.addEquals("SearchFlag", type);
            Result ret = App.sessionManager.getMobileSearchItem(builder.toJson(), App.buildUserParams());
            if (!ret.isSuccess()) {
                return ret;
            }
            setSearchList(ret.getData().getChildren("Obj"));
        }

        return null;
    }

    /**
     * Empty hook that subclasses may override; it runs just before the filter screen opens.
     */
    public void onSearchItemChanged(DataNode searchItem) {
    }

    /**
     * Same once-only fetch as loadSearchList, with the flag passed as a group code.
     */
    public Result loadSearchListByFlag(String groupCode) {
        if (getSearchList() == null) {
            Helpers.QueryBuilder builder = new Helpers.QueryBuilder();
            builder.addEquals("SearchFlag", groupCode);
            Result ret = App.sessionManager
                    .getMobileSearchItem(builder.toJson(), App.buildUserParams());
            if (!ret.isSuccess()) {
                return ret;
            }
            setSearchList(ret.getData().getChildren("Obj"));
        }

        return null;
    }

    @Override
    protected void ensureView() {
        // The bar is added to layoutRoot, full width and round_40 tall, before the parent builds
        // its own views.
        if (ifCreateView()) {
            conditionLayout = addLinearLayout(layoutRoot, 0,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dimenSize(R.dimen.round_40)));
        }
        super.ensureView();
    }

    protected void closeMenu() {
        if (dialog != null) {
            // Clearing the field matters as well as hiding: isOK and showSelectDialog rely on a
            // null dialog meaning no menu is open.
            dialog.hideImmediately();
            dialog = null;
        }
    }

    @Override
    public void reload() {
        closeMenu();
        super.reload();
    }

    /**
     * Needs buildConditionButtons to have run, since itemViews is null before that. Only the text
     * is cleared, so each button falls back to its item-name hint.
     */
    protected void clearButtonTexts() {
        for (Map.Entry<TextView, DataNode> item : itemViews.entrySet()) {
            item.getKey().setText("");
        }
    }

    public boolean hasSearchItems() {
        List<DataNode> searchList = getSearchList();
        if (searchList == null || searchList.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns an empty query when the search item holds nothing, and in that case the stored
     * search is not applied either. Each chosen option is found by its Name among the item's
     * SelectItem options, and its Value and Rel become the condition.
     */
    protected Helpers.QueryBuilder buildQuery() {
        Helpers.QueryBuilder builder = new Helpers.QueryBuilder();
        DataNode searchItem = getSearchItem();
        List<DataNode> searchList;
        DataNode s;
        String code;
        int i, j, k;

        if (searchItem.size() != 0) {
            searchList = getSearchList();
            List<DataNode> childItems;
            DataNode p;
            String[] ns;
            int count = searchList.size();
            for (i = 0; i < count; i++) {
                s = searchList.get(i);
                code = s.getRawValue("ItemCode");
                if (searchItem.containsKey(code)) {
                    childItems = s.getChildren("SelectItem");
                    if (childItems != null && childItems.size() > 0) {
                        final int childCount = childItems.size();
                        for (j = 0; j < childCount; j++) {
                            p = childItems.get(j);
                            if (p.getRawValue("Name").equals(searchItem.getRawValue(code))) {
                                // An ampersand packs several conditions into one option, paired by
                                // position with Rel: Value "10&20" and Rel ">=&<" add code >= 10
                                // and code < 20. Rel needs at least as many parts as Value.
                                if (p.getRawValue("Value").indexOf("&") > -1) {
                                    ns = p.getRawValue("Value").split("&");
                                    String[] rels = p.getRawValue("Rel").split("&");
                                    k = ns.length;
                                    for (int n = 0; n < k; n++) {
                                        builder.addCondition(code, ns[n], rels[n]);
                                    }
                                } else {
                                    builder.addCondition(code, p.getRawValue("Value"), p.getRawValue("Rel"));
                                }
                                // Only the first option whose Name matches is used.
                                break;
                            }
                        }
                    }
                }
            }
            // These three free-text fields become LIKE conditions and are skipped when blank.
            if (!isEmpty(searchItem.getRawValue("ContactNumber"))) {
                builder.addLike("ContactNumber", searchItem.getRawValue("ContactNumber"));
            }

            if (!isEmpty(searchItem.getRawValue("CustName"))) {
                builder.addLike("CustName", searchItem.getRawValue("CustName"));
            }

            if (!isEmpty(searchItem.getRawValue("EstateName"))) {
                builder.addLike("EstateName", searchItem.getRawValue("EstateName"));
            }

            if (searchItem.containsKey("StartDate")) {
                String startDate = searchItem.getRawValue("StartDate");
                // A StartDate of one character or less is ignored. "start end" gives StartDate >=
                // start and StartDate < the day after end, so the end day is included; a value
                // without a space gives only the lower bound.
                if (startDate != null && startDate.length() > 1) {
                    ns = startDate.split(" ");
                    if (ns.length > 1) {
                        if (!isEmpty(ns[0])) {
                            builder.addCondition("StartDate", ns[0], ">=");
                        }

                        if (!isEmpty(ns[1])) {
                            builder.addCondition("StartDate", DateUtils.nextDay(ns[1]), "<");
                        }
                    } else {
                        if (!isEmpty(ns[0])) {
                            builder.addCondition("StartDate", ns[0], ">=");
                        }
                    }
                }
            }
            // Runs last, so stored values never replace conditions built above.
            applyStoredSearch(builder);
        }

        return builder;
    }

    @Override
    public boolean isOK() {
        // While a menu is open, the call only closes it and reports false; the parent's check runs
        // on the next call.
        if (dialog != null) {
            closeMenu();
            return false;
        }
        return super.isOK();
    }

    @Override
    public void onActivityCreated(final int rqst, final Bundle data) {
        super.onActivityCreated(rqst, data);
    }

    @Override
    protected void onConsume() {

        DataNode searchItem = getSearchItem();
        // Each button's tag is its ItemCode. Buttons whose code has a value in the search item
        // show that value; the others keep their current text.
        for (Map.Entry<TextView, DataNode> item : itemViews.entrySet()) {
            if (searchItem.containsKey(item.getKey().getTag().toString())) {
                item.getKey().setText(searchItem.getRawValue(item.getKey().getTag().toString()));
            }
        }
        super.onConsume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closed after the parent has stopped, so a menu opened late is still dismissed.
        closeMenu();
    }
}
