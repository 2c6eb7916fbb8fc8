/*
 * Paged list page with a horizontal condition bar (ConditionView) above the list. The first page
 * result, or else the bundle, supplies the "SearchItem" nodes that fill the bar; choosing a
 * condition reloads the first page, and the bar's query builder is used as the list's pull-down
 * query. An open drop-down is closed on stop and when isOK runs, and in that case isOK returns
 * false.
 */
package com.cyrotor.other.centahouse;

import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.other.centahouse.util.SearchQuery;

import java.util.List;

public abstract class ConditionSearchFragment extends PagedListFragment {

    private ConditionView conditionView;

    private List<DataNode> searchItems;

    @Override
    public void onPageLoaded(Result result) {
        // Only runs while the bar has no child views, so later pages don't rebuild the conditions.
        if (conditionView.getChildCount() <= 0) {
            List<DataNode> _items = result.getData().getChildren("SearchItem");
            if (CommonUtils.isEmptyList(_items)) {
                // Falls back to items saved in the bundle; with neither source the bar stays
                // hidden.
                _items = this.bundle.getList("SearchItem");
                if (CommonUtils.isEmptyList(_items)) {
                    conditionView.setVisibility(View.GONE);
                    return;
                }
            }
            this.onSearchItemsChanged(_items);
            searchItems = _items;
            // Saving the items in the bundle lets a later load reuse them when the result carries
            // none.
            this.bundle.putList("SearchItem", searchItems);
            conditionView.setDraneRenView(pulldownMenuLayout);
            conditionView.setSearchList(searchItems);
            conditionView.setVisibility(View.VISIBLE);
        }
    }

    public void onSearchItemsChanged(List<DataNode> searchList) {

    }

    @Override
    public void initViews() {
        // The null check keeps repeated initViews calls from adding a second bar, and the bar goes
        // into layoutRoot before super.initViews appends anything.
        if (conditionView == null) {
            conditionView = new ConditionView(context);
            conditionView.setVisibility(View.GONE);
            conditionView.setOrientation(LinearLayout.HORIZONTAL);
            conditionView.setBackgroundColor(ColorPalette.CORAL_ORANGE);
            conditionView.setCallback(new ConditionView.SelectionCallback() {
                @Override
                public void onSelected(DataNode map) {
                    loadInitialPage();
                }
            });

            layoutRoot.addView(conditionView,
                ScreenUtils.createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtils.getDimensionSize(R.dimen.dp_40)));
        }
        super.initViews();
    }

    public boolean refreshIfEmpty() {
        return conditionView.isDraneRenShown();
    }

    public void closeConditionMenu() {
        conditionView.hideDraneRen();
    }

    public void clearSearchItems() {
        searchItems = null;
        this.bundle.putList("SearchItem", searchItems);
        conditionView.setSearchList(searchItems);
    }

    public boolean hasSearchCondition() {
        return conditionView.hasSearchList();
    }

    public ConditionView getConditionView() {
        return conditionView;
    }

    @Override
    public SearchQuery.QueryBuilder createPullDownMenu() {
        return conditionView.getBaseQueryWhere();
    }

    @Override
    public boolean isOK() {
        boolean _return;
        // An open drop-down is closed and the call reports false instead of passing on to the
        // parent's check.
        if (this.refreshIfEmpty()) {
            closeConditionMenu();
            _return = false;
        } else {
            _return = super.isOK();
        }
        return _return;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        closeConditionMenu();
    }
}
