/*
 * Shows a paged list of browse records for one estate, with one row per record showing EmpName,
 * DoDate and DeptName. The caller passes the estate node through createBrowseRelation, and
 * onActivityCreated reads it back as the "_Data" child. Each page request filters by that node's
 * EstateID. The first page loads after the enter animation, and only when no cached data exists.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.PagedListFragment;
import com.cyrotor.other.centahouse.util.ScreenUtils;

/**
 * 浏览记录
 */
public class BrowseListFragment extends PagedListFragment {
    private View titleBar;

    /**
     * data is the "_Data" node, set in onActivityCreated; page requests read its EstateID, so it
     * must be set before any request runs.
     */
    private DataNode relationData, data;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // bindView keeps holder.position current, so a reused row looks up the item it now
            // shows.
            BrowseViewHolder holder = (BrowseViewHolder)view.getTag();
            DataNode browser = adapter.getItemAt(holder.position);
        }

    };

    /**
     * Stores data under "_Data" in a new relation node and registers it with the caller's data;
     * onActivityCreated reads the same key.
     */
    public static DataHolder createBrowseRelation(BaseFragment fragment, DataNode data) {
        DataHolder holder = new DataHolder();
        DataNode relationData = new DataNode();
        relationData.putChild("_Data", data);
        setRelationData(fragment.getMyData(), holder, relationData);
        return holder;
    }

    @Override
    public View createView(Context context, int position, LayoutInflater inflater, DataNode dataNode) {
        View view = getLayoutInflater().inflate(R.layout.ch__item__browser_list, null);
        BrowseViewHolder holder = new BrowseViewHolder();
        holder.titleText = (TextView)view.findViewById(R.id.inner_title);
        holder.contentText = (TextView)view.findViewById(R.id.inner_text);
        holder.subContentText = (TextView)view.findViewById(R.id.inner_text_2);

        view.setOnClickListener(itemClickListener);
        view.setTag(holder);
        view.setBackgroundColor(Color.WHITE);
        return view;
    }

    @Override
    public View bindView(Context context, int position, View view, DataNode data) {
        BrowseViewHolder holder = (BrowseViewHolder)view.getTag();
        // The position is updated on every bind because the same row view can be reused for
        // another item.
        holder.position = position;

        holder.titleText.setText(data.getRawValue("EmpName"));
        holder.contentText.setText(data.getRawValue("DoDate"));
        holder.subContentText.setText(data.getRawValue("DeptName"));
        return view;
    }

    @Override
    protected Result requestPage(SafeTask task, int pageIndex, boolean replace) {
        QueryBuilder builder = new QueryBuilder();
        builder.setPageIndex(pageIndex);
        builder.addLike("EstateID", data.getRawValue("EstateID"));
        return App.sessionManager.getMobileApi().getEstateBrowseCountMobile(builder.toJson());
    }

    @Override
    public void initViews() {
        if (titleBar == null) {
            // The title bar is added once and before super.initViews, which provides the listView
            // styled below.
            titleBar = addTitlebar(0, "浏览列表", true);
        }
        super.initViews();
        listView.setDividerHeight(ScreenUtils.getDimensionSize(R.dimen.dp_1));
        listView.setBackgroundColor(ColorPalette.SMOKE_WHITE);
    }

    @Override
    public void onActivityCreated(int requestCode, Bundle extras) {
        super.onActivityCreated(requestCode, extras);
        relationData = getRelationData(bundle.getBackup());
        data = relationData.getChild("_Data");
        // State is restored only after data is set, because later page requests depend on it.
        restoreState();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back:
                exit();
                break;

            default:
                break;
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();

        // Skipping the load when data is cached keeps the pages already fetched when the fragment
        // is shown again.
        if (!hasCachedData()) {
            loadInitialPage();
        }
    }

    @Override
    public String getEmptyText() {
        return "没有找到浏览记录";
    }

    /**
     * Caches the row's TextViews and the bound position so the click listener can map a row back
     * to its item.
     */
    private static class BrowseViewHolder {
        int position;
        TextView titleText, contentText, subContentText;
    }

}
