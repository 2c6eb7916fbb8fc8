/*
 * Extends the list page with a horizontal filter menu bar above the list. The bar is filled from
 * the menus sent with the first loaded page, or from menus saved earlier. Menus are kept in the
 * bundle under "menus", together with a "menusMap" keyed by each menu's "MenuID". getPendingItems
 * turns each menu's chosen level, or the saved "Fields", into search fields for the next request.
 * The open dropdown is closed on stop, on title taps, and before isOK lets the page finish.
 */
package com.cyrotor.bagencyold.old.dial;

import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.task.ReferralDetailFragment;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.cyrotor.bagencyold.old.api.QueryParams;
import com.alvafen.task2.HttpTask;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;

import java.util.List;

public abstract class DraneRenFragment extends BaseListFragment {
    /**
     * Created once in setupRecyclerView. Later methods assume it is non-null.
     */
    private SearchConditionView menuView;

    /**
     * A chosen "_Level_Other" takes precedence over "_Level". If a menu has neither, no field is
     * appended.
     */
    private void addLevelItem(List<DataNode> queryFields, DataNode menuItem) {
        DataNode level = null;
        if ((level = menuItem.getChild("_Level_Other")) == null) {
            if ((level = menuItem.getChild("_Level")) != null) {
                QueryParams.appendSearchField(queryFields, level);
            }
        } else {
            QueryParams.appendSearchField(queryFields, level);
        }
    }

    private boolean hasMenus() {
        return !DataUtils.isEmptyList(getMenus());
    }

    @Override
    public void setupRecyclerView() {
        if (menuView == null) {
            menuView = new SearchConditionView(context);
            menuView.setVisibility(View.GONE);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            menuView.setBackgroundResource(R.drawable.cces_menubar);
            menuView.setCallback(new SearchConditionView.Callback() {
                @Override
                public void onSelected(DataNode menuItem) {
                    if (DataUtils.isNull(menuItem)) {
                        DataHolder dataHolder = ReferralDetailFragment.newInstance(
                                getFragment(),
                                getMenuSubtype(),
                                getMenuCategory(),
                                getMenuData());
                        toFragment(ReferralDetailFragment.class, dataHolder);
                    } else {
                        reload();
                    }
                }
            });
            // The bar is full width and dp_40 tall.
            layoutRoot.addView(menuView, ScreenUtil.LayoutParamsHelper.linearParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.getDimensionPx(R.dimen.dp_40)));
        }
        super.setupRecyclerView();
    }

    @Override
    public void loadPage(final int page, final boolean clear) {
        removeTask(loadTask);
        loadTask = new HttpTask(context) {

            @Override
            public void onPreExecute() {

            }

            @Override
            public ApiResult doInBackground2(Void... params) {
                return requestPage(this, page, clear);
            }

            @Override
            public void onResult(final ApiResult result) {
                if (result.isSuccess()) {
                    pageIndex = page;
                    handleResponse(false, clear, result);
                } else {
                    result.showError(context);
                    if (clear) {
                        clearList();
                        showStatus(-1);
                    }
                }
                finishLoading();
            }

            @Override
            public void cancel() {
                super.cancel();
                finishLoading();
            }
        };
        if (shouldReload()) {

        }
        loadTask.execute();
    }

    @Override
    public void onPageLoaded(ApiResult result) {
        if (menuView.getChildCount() > 0) {
            return;
        }
        List<DataNode> menus = result.getMenus();
        if (DataUtils.isEmptyList(menus)) {
            menus = getMenus();
            if(DataUtils.isEmptyList(menus)) {
                return;
            }
        }
        saveMenus(menus);
        onMenusPrepared(menus);

        menuView.setDraneRenView(pullDownMenuLayout);
        menuView.setSearchList(menus);
        menuView.setVisibility(View.VISIBLE);
    }
    /**
     * Stores the list under "menus" and a fresh map keyed by each item's "MenuID" under
     * "menusMap", replacing the previous map.
     */
    public void saveMenus(List<DataNode> menus) {
        getMenuData().putChildren("menus", menus);
        DataNode menusMap = new DataNode();
        int len = menus.size();
        for (int i = 0; i < len; i++) {
            menusMap.putChild(menus.get(i).getRawValue("MenuID"), menus.get(i));
        }
        getMenuData().putChild("menusMap", menusMap);
    }
    /**
     * Creates the "menus" node with an empty "menusMap" on first use, so callers always get a node
     * back.
     */
    public DataNode getMenuData() {
        DataNode obj = bundle.getItem("menus");
        if (DataUtils.isNull(obj)) {
            obj = new DataNode();
            DataNode menusMap = new DataNode();
            obj.putChild("menusMap", menusMap);
            bundle.putData("menus", obj);
        }
        return obj;
    }
    public void onMenusPrepared(List<DataNode> menus) {
    }

    public List<DataNode> getMenus() {
        return getMenuData().getChildren("menus");
    }

    public boolean isMenuShowing() {
        return menuView.isDraneRenShowing();
    }

    public void hideMenu() {
        menuView.hideDraneRen();
    }

    public String getMenuCategory() {
        return "";
    }

    public String getMenuSubtype() {
        return "";
    }

    /**
     * Returns "0" when menus are saved and "1" when none are.
     */
    public String getMenuFlag() {
        return hasMenus() ? "0" : "1";
    }

    @Override
    public List<DataNode> getPendingItems() {
        List<DataNode> pendings = super.getPendingItems();
        if (menuView.getChildCount() == 0) {
            List<DataNode> menus = getMenus();
            if (!DataUtils.isEmptyList(menus)) {
                int len = menus.size();
                for (int i = 0; i < len; i++) {
                    DataNode menuItem = menus.get(i);
                    if (DataUtils.isNull(menuItem.getChild("_Level_Other")) && DataUtils.isNull(menuItem.getChild("_Level"))) {
                        // No saved level item, use the default index
                        int defaultIndex = NumberUtils.parseIntOrDefault(menuItem.getRawValue("DefaultIndex"), -1);
                        if (defaultIndex > 0) {
                            List<DataNode> menuItems = menuItem.getChildren("menuItems");
                            if (!DataUtils.isEmptyList(menuItems)) {
                                if (defaultIndex < menuItems.size()) {
                                    menuItem.putChild("_Level", menuItems.get(defaultIndex));
                                }
                            }
                        }
                    }
                    addLevelItem(pendings, menuItem);
                }
            }
        } else {
            List<DataNode> fields = getMenuData().getChildren("Fields");
            if (DataUtils.isEmptyList(fields)) {
                List<DataNode> menus = getMenus();
                if (!DataUtils.isEmptyList(menus)) {
                    int len = menus.size();
                    for (int i = 0; i < len; i++) {
                        addLevelItem(pendings, menus.get(i));
                    }
                }
            } else {
                DataNode menusMap = getMenuData().getChild("menusMap");
                int len = fields.size();
                for (int i = 0; i < len; i++) {
                    DataNode field = fields.get(i);
                    DataNode menuItem = menusMap.getChild(field.getRawValue("fd1"));
                    if (menuItem == null) {
                        QueryParams.appendSearchField(pendings, field);
                    } else {
                        addLevelItem(pendings, menuItem);
                    }
                }
            }
        }
        return pendings;
    }

    @Override
    public boolean isOK() {
        if (isMenuShowing()) {
            hideMenu();
            return false;
        }
        return super.isOK();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, DataNode response) {
        if (responseCode == 1 && requestCode == 100) {
            menuView.refreshLabels();
            reload();
        } else {
            super.onActivityResult(requestCode, responseCode, response);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        hideMenu();
    }

    @Override
    protected void titleOnClick() {
        hideMenu();
        super.titleOnClick();
    }

    @Override
    protected void titleOnDoubleClick() {
        hideMenu();
        super.titleOnDoubleClick();
    }
}
