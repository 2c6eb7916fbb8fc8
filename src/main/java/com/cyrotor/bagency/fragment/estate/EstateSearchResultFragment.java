/*
 * Shows the paged estate list for a keyword passed in by the search screen. BaseListFragment
 * drives loading through requestData and passes each response to onResponse, which builds the
 * shared TagStyler once from the "FeatureColor" list before the base class handles the rows. View
 * holders come from EstateSearchFragment.EstateViewHolder with that styler, and the first load
 * starts after the enter animation only if no response has arrived yet.
 */
package com.cyrotor.bagency.fragment.estate;

import android.content.Context;
import android.view.LayoutInflater;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.BaseListFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.condition.TagStyler;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 搜索结果展示
 */
public class EstateSearchResultFragment extends BaseListFragment {

    private int from;

    private String keyword;
    private boolean expandEstate = EstateSearchFragment2.isExpandEstate();
    private TagStyler decoration;

    public static FragmentArgs newInstance(BaseFragment fromFragment, int from, String keyword) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("searchStr", keyword);
        map.put("from", "" + from);
        return newInstanceData(fromFragment, 1001, map);
    }

    @Override
    protected Result requestData(ApiAsyncTask loadTask, int page, boolean firstTime) {
        // Every page reuses the same keyword; only the page number changes between requests.
        DataNode params = SearchFieldHelper.pageParams(page);
        return App.bagencyManager.getEstateListByKey(loadTask, params, keyword);
    }


    @Override
    public com.jcodecraeer.xrecyclerview.c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        return new EstateSearchFragment.EstateViewHolder(this, inflater.inflate(R.layout.mo_item_estate_list, null), decoration);
    }

    @Override
    public void createLayout() {
        super.createLayout();
        recyclerView.setBackgroundColor(ColorPalette.GREY_PALE);
    }

    @Override
    public void onResponse(Result result) {

        // Built once: the colour list is taken from the bundle if cached, otherwise from the
        // response's data and stored in the bundle, so a recreated fragment reuses it.
        if (decoration == null) {
            List<DataNode> tagList = (List<DataNode>) bundle.get("FeatureColor");
            if (CommonUtils.isEmptyList(tagList)) {
                tagList = result.getData().getChildren("FeatureColor");
                bundle.put("FeatureColor", tagList);
            }
            decoration = new TagStyler(tagList);
            // Tag text size 8, with corner radius and horizontal padding both taken from dp_6.
            decoration.setTagTextSize(8);
            decoration.setTagRadius(ScreenUtil.getDimensionPx(R.dimen.dp_6));
            decoration.setTagPaddingHorizontal(ScreenUtil.getDimensionPx(R.dimen.dp_6));
        }
        // decoration is set before the base class handles the rows, so it is non-null for any
        // holder created from here on.
        super.onResponse(result);
    }

    @Override
    public void bindViewHolder(com.jcodecraeer.xrecyclerview.c holder, int pos, DataNode data) {
        holder.a(pos, data);
    }

    @Override
    public void filterItem(List<DataNode> filter, DataNode item) {
        // Adds one condition matching "EstateID" with "=" on the item's value, typed as string.
        filter.add(SearchFieldHelper.buildSearchField("EstateID", "EstateID", null, item.getRawValue("EstateID"), "string", "=", "楼盘ID"));
    }

    //-----Fragment-----
    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> params) {
        super.onActivityCreated(requestCode, params);

        // from is parsed the same way as in EstateSearchFragment2, falling back through
        // parseIntOrZero.
        from = NumberUtils.parseIntOrZero((String) params.get("from"));
        keyword = (String) params.get("searchStr");

        // Title and back button are set only when ifCreateView() is true.
        if (ifCreateView()) {
            setTitle("搜索结果");
            setTitleLeftBtn(R.drawable.mo_btn_back);
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Only the first entry loads; coming back after a response keeps the current list.
        if (!hasResponse()) {
            reload();
        }
    }

    @Override
    public void onHiddenChanged(boolean isHidden) {
        super.onHiddenChanged(isHidden);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
