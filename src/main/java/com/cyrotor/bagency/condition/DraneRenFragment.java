/*
 * Extends the paged list with a bar of condition menus above it. The menus come from the first
 * response that carries them, or else from those already in the bundle. They are kept in a bundle
 * node "menus" together with a "menusMap" keyed by MenuID. buildItems turns each menu's chosen
 * level, or the saved "Fields" entries, into search fields for the next query, and the base
 * class's sort field is added last. Picking a condition reloads the list, while an empty pick
 * opens FieldListFragment with the current menus, condition and sort data.
 */
package com.cyrotor.bagency.condition;

import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DraneRenFragment extends BaseListFragment {

    /**
     * Never null, because setMenuKey turns null into an empty string.
     */
    private String menuKey = "";
    /**
     * Never null, because setCondition turns null into a new DataNode.
     */
    private DataNode condition = new DataNode();
    protected ConditionMenuView conditionView;

    /**
     * Discards the bundle's "menus" so that getMenus rebuilds an empty node with an empty
     * menusMap.
     */
    private void resetMenus() {
        bundle.put("menus", null);
        getMenus();
    }

    private boolean hasMenus() {
        return !CommonUtils.isEmptyList(getMenuList());
    }

    /**
     * Adds at most one search field per menu, taking the most specific choice. _Level_Other wins
     * outright, then _Level_3 if its v1 is set, then _Level_2 if its v1 is set, then plain _Level;
     * a menu with none of these adds nothing. For example, a _Level_3 with empty v1 and a _Level_2
     * with v1 set adds _Level_2.
     */
    private void addLevelMenu(List<DataNode> list, DataNode menu) {
        if (menu.getChild("_Level_Other") == null) {
            DataNode level_3 = menu.getChild("_Level_3");
            if (level_3 == null || level_3.isEmpty("v1")) {
                DataNode level_2 = menu.getChild("_Level_2");
                if (level_2 == null || level_2.isEmpty("v1")) {
                    if (menu.getChild("_Level") != null) {
                        SearchFieldHelper.addSearchField(list, menu.getChild("_Level"));
                    }
                } else {
                    SearchFieldHelper.addSearchField(list, menu.getChild("_Level_2"));
                }
            } else {
                SearchFieldHelper.addSearchField(list, menu.getChild("_Level_3"));
            }
        } else {
            SearchFieldHelper.addSearchField(list, menu.getChild("_Level_Other"));
        }
    }

    /**
     * The bar is created once and added to layoutRoot before super.createLayout adds the list, so
     * it sits above the list. It stays GONE until onResponse fills it, and onMenuLoaded runs
     * before the list exists.
     */
    @Override
    public void createLayout() {
        if (this.conditionView == null) {
            this.conditionView = new ConditionMenuView(this.context);
            this.conditionView.setConditionListFragment(this);
            this.conditionView.setVisibility(View.GONE);
            this.conditionView.setOrientation(LinearLayout.HORIZONTAL);
            this.conditionView.setBackgroundColor(ColorPalette.PALE_GREY);
            this.conditionView.setCallback(new ConditionMenuView.ConditionCallback() {
                @Override
                public void onConditionPicked(DataNode condition) {
                    // When CommonUtils.isNull(condition) holds, the current key, condition, menus
                    // and sort data go to FieldListFragment; any other pick just reloads.
                    if (CommonUtils.isNull(condition)) {
                        FragmentArgs args = FieldListFragment.newFieldListInstance(
                                DraneRenFragment.this.getFragment(),
                                DraneRenFragment.this.getFieldName(),
                                DraneRenFragment.this.getTitleKey(),
                                DraneRenFragment.this.getMenuKey(),
                                DraneRenFragment.this.getCondition(),
                                DraneRenFragment.this.getMenus(),
                                DraneRenFragment.this.getSortData());
                        DraneRenFragment.this.toFragment(FieldListFragment.class, args);
                        return;
                    }
                    DraneRenFragment.this.reload();
                }
            });
            this.layoutRoot.addView(this.conditionView,
                    ScreenUtil.LayoutParamsHelper.linearParams(-1,
                            ScreenUtil.getDimensionPx(R.dimen.dp_40)));
        }
        onMenuLoaded();
        super.createLayout();
    }

    public void onPageChanged(int page) {
        refreshMenus();
    }

    /**
     * Follows the base loadPage, except that finishLoading runs after the result is handled rather
     * than before, and showSortButton is called again after handleResult.
     */
    @Override
    public void loadPage(final int page, final boolean reload) {
        removeTask(this.loadTask);
        this.loadTask = new ApiAsyncTask(this.context) {

            @Override
            public Result runInBackground(Void... param) {
                return DraneRenFragment.this.requestData(this, page, reload);
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    DraneRenFragment.this.pageIndex = page;
                    DraneRenFragment.this.handleResult(false, reload, result);
                    DraneRenFragment.this.showSortButton();
                } else {
                    result.handleError(context);
                    if (reload) {
                        DraneRenFragment.this.clearList();
                        DraneRenFragment.this.showStatus(-1);
                    }
                }
                DraneRenFragment.this.finishLoading();
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
                DraneRenFragment.this.finishLoading();
            }
        };
        if (needsReload()) {
        }
        this.loadTask.execute(new Void[0]);
    }

    /**
     * Fills the bar only while it has no children, so the menus are set up once. The response's
     * menus come first, then those stored in the bundle; with neither, the bar stays hidden.
     */
    @Override
    public void onResponse(Result result) {
        if (this.conditionView.getChildCount() <= 0) {
            List<DataNode> menuList = result.getMenus();
            if (CommonUtils.isEmptyList(menuList)) {
                menuList = getMenuList();
                if (CommonUtils.isEmptyList(menuList)) {
                    return;
                }
            }
            setMenus(menuList);
            onMenuListReady(menuList);
            this.conditionView.setDraneRenView(this.draneRenContainer);
            this.conditionView.setSearchList(menuList);
            this.conditionView.setVisibility(View.VISIBLE);
        }
    }

    public void setCondition(DataNode condition) {
        if (condition == null) {
            condition = new DataNode();
        }
        this.condition = condition;
    }

    public void setMenuKey(String menuKey) {
        if (menuKey == null) {
            menuKey = "";
        }
        this.menuKey = menuKey;
    }

    /**
     * Stores the list under "menus" and rebuilds "menusMap" from each menu's MenuID. A null list
     * is stored as an empty one.
     */
    public void setMenus(List<DataNode> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        getMenus().putChildren("menus", list);
        DataNode menusMap = new DataNode();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            menusMap.putChild(list.get(i).getRawValue("MenuID"), list.get(i));
        }
        getMenus().putChild("menusMap", menusMap);
    }

    public void onMenuLoaded() {
    }

    public void onMenuListReady(List<DataNode> list) {
    }

    /**
     * Creates and caches the node on first use or after resetMenus, always with an empty menusMap
     * child for buildItems to look up in.
     */
    public DataNode getMenus() {
        DataNode menus = (DataNode) this.bundle.get("menus");
        if (CommonUtils.isNull(menus)) {
            menus = new DataNode();
            menus.putChild("menusMap", new DataNode());
            this.bundle.put("menus", menus);
        }
        return menus;
    }

    public List<DataNode> getMenuList() {
        return getMenus().getChildren("menus");
    }

    public boolean isConditionVisible() {
        return this.conditionView.isMenuShowing();
    }

    public void hideConditionList() {
        this.conditionView.hideMenu();
    }

    /**
     * Empties the list in the current node, gives the bar the empty list, then discards the node
     * so the next getMenus starts afresh.
     */
    public void clearMenus() {
        setMenus(null);
        this.conditionView.setSearchList(getMenuList());
        resetMenus();
    }

    public String getTitleKey() {
        return "";
    }

    public String getMenuKey() {
        return this.menuKey;
    }

    // an open condition menu is closed first instead of leaving the page
    @Override
    public boolean isOK() {
        boolean ok;
        if (isConditionVisible()) {
            hideConditionList();
            ok = false;
        } else {
            ok = super.isOK();
        }
        return ok;
    }

    public DataNode getCondition() {
        return this.condition;
    }

    public String getFieldName() {
        return "";
    }

    /**
     * "0" while menus are stored, "1" when there are none.
     */
    public String getMenuFlag() {
        return hasMenus() ? "0" : "1";
    }

    /**
     * While the bar has no children, each stored menu without a _Level_Other or _Level choice can
     * get a default level before its field is added. Once the bar is filled, the saved "Fields"
     * entries decide the order instead. The sort field is applied last.
     */
    @Override
    public List<DataNode> buildItems() {
        int size;
        List<DataNode> items = super.buildItems();
        if (this.conditionView.getChildCount() == 0) {
            List<DataNode> menus = getMenuList();
            if (!CommonUtils.isEmptyList(menus)) {
                size = menus.size();
                for (int i = 0; i < size; i++) {
                    DataNode menu = menus.get(i);
                    if (CommonUtils.isNull(menu.getChild("_Level_Other")) && CommonUtils.isNull(menu.getChild("_Level"))) {
                        // DefaultIndex must be above 0 and below the menuItems count. For example,
                        // 2 with five menuItems sets _Level to the third item, while 0, the -1
                        // default or an index past the end leaves _Level unset.
                        int defaultIndex = NumberUtils.parseIntOrDefault(menu.getRawValue("DefaultIndex"), -1);
                        if (defaultIndex > 0) {
                            List<DataNode> menuItems = menu.getChildren("menuItems");
                            if (!CommonUtils.isEmptyList(menuItems) && defaultIndex < menuItems.size()) {
                                menu.putChild("_Level", menuItems.get(defaultIndex));
                            }
                        }
                    }
                    addLevelMenu(items, menu);
                }
            }
        } else {
            // With no saved Fields, every menu is added in list order. Otherwise entries whose fd1
            // matches a MenuID use that menu's level, other entries are added as they are, and
            // menus not named by any entry follow.
            List<DataNode> saveMenus = getMenus().getChildren("Fields");
            if (CommonUtils.isEmptyList(saveMenus)) {
                List<DataNode> menus = getMenuList();
                if (!CommonUtils.isEmptyList(menus)) {
                    int menuLen = menus.size();
                    for (int i2 = 0; i2 < menuLen; i2++) {
                        addLevelMenu(items, menus.get(i2));
                    }
                }
            } else {
                DataNode parsedMenusMap = getMenus().getChild("menusMap");
                HashMap<String, DataNode> menusMap = new HashMap<>();
                List<DataNode> list = saveMenus;
                size = list.size();
                for (int i3 = 0; i3 < size; i3++) {
                    DataNode info = list.get(i3);
                    DataNode menuFound = parsedMenusMap.getChild(info.getRawValue("fd1"));
                    if (menuFound == null) {
                        SearchFieldHelper.addSearchField(items, info);
                    } else {
                        // Recorded by MenuID so the loop below skips menus already added.
                        menusMap.put(menuFound.getRawValue("MenuID"), menuFound);
                        addLevelMenu(items, menuFound);
                    }
                }
                List<DataNode> menuList = getMenuList();
                if (!CommonUtils.isEmptyList(menuList)) {
                    int menuCount = menuList.size();
                    for (int i4 = 0; i4 < menuCount; i4++) {
                        DataNode menu = menuList.get(i4);
                        if (!menusMap.containsKey(menu.getRawValue("MenuID"))) {
                            addLevelMenu(items, menu);
                        }
                    }
                }
            }
        }
        applySort(items);
        return items;
    }

    /**
     * Updates the bar's labels before the list reloads.
     */
    public void refreshMenus() {
        this.conditionView.refreshLabels();
        reload();
    }

    /**
     * Only request 100 with result 1 is handled here. Every other pair, including the base class's
     * result codes, goes to BaseListFragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, HashMap<String, Object> bundle) {
        if (requestCode != 100 || resultCode != 1) {
            super.onActivityResult(requestCode, resultCode, bundle);
        } else if (requestCode == 100) {
            refreshMenus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Closes an open menu after the base class has saved the page and scroll state.
     */
    @Override
    public void onStop() {
        super.onStop();
        hideConditionList();
    }

    /**
     * Closes the menu before the base action scrolls the list.
     */
    @Override
    protected void titleOnClick() {
        hideConditionList();
        super.titleOnClick();
    }

    /**
     * Closes the menu before the base action reloads.
     */
    @Override
    protected void titleOnDoubleClick() {
        hideConditionList();
        super.titleOnDoubleClick();
    }
}
