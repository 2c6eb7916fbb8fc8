/*
 * Shows a paged list of staff browse records for one estate. newInstance packs the arguments into
 * a DataHolder, and onActivityCreated reads its "__Data" child back into estateParams. Once the
 * enter animation ends, pages are requested through the session manager unless cached data is
 * present. StaffAdapter binds each returned record to a row.
 */
package com.cyrotor.other.attention;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.other.form.PagedListFragment;

import java.util.List;

/**
 * 房源关注-浏览
 */
public class StaffListFragment extends PagedListFragment{
    private DataNode estateParams;
    private StaffAdapter adapter;
    /**
     * estateParams goes to setBaseItemParam, while params is stored under "__Data", the node that
     * onActivityCreated assigns to the estateParams field, so params must carry the EstateID that
     * requestPageData reads.
     */
    public static final ObjectCache.DataHolder newInstance(DataNode estateParams, DataNode params) {
        ObjectCache.DataHolder h = new ObjectCache.DataHolder();
        setBaseItemParam(h, estateParams);
        DataNode bundle = h.getBackup();
        bundle.putChild("__Data", params);
        return h;
    }

    /**
     * The adapter starts with no items and serves as both the list adapter and the list's
     * listener.
     */
    private void initViews()
    {
        setTitle("浏览列表");
        setTitleLeftBtn("返回");
        adapter = new StaffAdapter(this, null);
        listView.setAdapter(adapter);

        listView.setMyListener(adapter);
    }

    @Override
    protected Result requestPageData(int pageIndex, boolean clearBefore) {
        Helpers.QueryBuilder query = new Helpers.QueryBuilder();
        query.setPageIndex(pageIndex);
        query.addLike("EstateID",estateParams.getRawValue("EstateID"));
        return App.sessionManager.getEstateBrowseCount(query.toJson(), App.buildUserParams());
    }

    @Override
    public void onActivityCreated(int enter_none, Bundle savedInstanceState)
    {
        super.onActivityCreated(enter_none, savedInstanceState);
        // Read before initViews and any reload, since requestPageData depends on it.
        estateParams = bundle.getBackup().getChild("__Data");
        if (ifCreateView()) {
            initViews();
        }

        if(!restoreCachedPage())
        {
        }

    }

    @Override
    public void onClick(View v)
    {
        // Only the left title button is handled, and it calls back(); clicks with any other id do
        // nothing.
        int id = v.getId();
        switch(id)
        {
            case R.id.titlebar_btn_left:
                back();
                break;
        }

    }

    @Override
    public void onEnterAnimationEnd()
    {
        super.onEnterAnimationEnd();
        // load the list only when no cached data is present
        if(!hasCachedData())
            reload();
    }

    static public class StaffAdapter extends PagedAdapter
    {
        private StaffListFragment listFragment;

        @Override
        public void setItems(List<DataNode> nodes)
        {
            super.setItems(nodes);
        }

        public StaffAdapter(StaffListFragment owner, List<DataNode> nodes)
        {
            super(owner, nodes);
            listFragment = owner;
        }

        /**
         * Rows are recycled. A view is inflated and its three TextViews looked up only when
         * convertView is null; otherwise the ViewHolder stored in the view's tag is reused.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.nh_inner_browser_list, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                holder.textView = (TextView) convertView.findViewById(R.id.inner_text);
                holder.subTextView = (TextView) convertView.findViewById(R.id.inner_text_2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            DataNode it = items.get(position);
            // Position and item are reset on every bind, because a recycled holder still carries
            // the values of its previous row.
            holder.position = position;
            holder.item = it;
            // Each row shows EmpName as the title, DoDate as the text and DeptName as the subtext.
            holder.titleView.setText(it.getRawValue("EmpName"));
            holder.textView.setText(it.getRawValue("DoDate"));
            holder.subTextView.setText(it.getRawValue("DeptName"));

            return convertView;
        }

        class ViewHolder
        {
            TextView titleView;
            TextView textView;
            TextView subTextView;
            int position;
            DataNode item;
        }

    }
}
