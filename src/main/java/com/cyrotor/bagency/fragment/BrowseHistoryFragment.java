/*
 * Shows a paged list of browse records for one estate. The caller builds arguments with buildArgs
 * around the estate's DataNode, and onActivityCreated reads that node back. requestData then sends
 * its EstateID with the page parameters on every page load. The first load waits for the enter
 * animation, and each row shows an employee name, a date and a department.
 */
package com.cyrotor.bagency.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.BaseListFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment;
import com.alvafen.task.ApiAsyncTask;

import java.util.HashMap;

/**
 * 浏览记录
 */
public class BrowseHistoryFragment extends BaseListFragment {
    private DataNode browserData;

    /**
     * The row goes in under the key "browserData", the same key onActivityCreated reads; if the
     * two keys differ, browserData stays null when requestData dereferences it.
     */
    public static ReferralDetailFragment.FragmentArgs buildArgs(BaseFragment fragment, DataNode data) {
        HashMap<String, Object> bd = new HashMap<>();
        bd.put("browserData", data);
        return newInstanceData(fragment, 0, bd);
    }

    @Override
    public boolean hasTitleBar() {
        return true;
    }

    @Override
    public void onActivityCreated(int savedState, HashMap<String, Object> savedInstanceState) {
        super.onActivityCreated(savedState, savedInstanceState);
        if (ifCreateView()) {
            setTitle("浏览");
            setTitleLeftBtn(R.drawable.mo_btn_back);
        }
        // This runs on every activity creation, not only when the view is new, so the estate node
        // is restored each time.
        browserData = (DataNode) savedInstanceState.get("browserData");
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // A request is made only when no response exists yet, so coming back to this screen keeps
        // the list already loaded.
        if (!hasResponse())
            reload();
    }


    @Override
    public com.jcodecraeer.xrecyclerview.c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        return new BrowseViewHolder(inflater.inflate(R.layout.mo_mine_attenion_browser, null));
    }

    @Override
    public void bindViewHolder(com.jcodecraeer.xrecyclerview.c i, int position, DataNode item) {
        BrowseViewHolder holder = (BrowseViewHolder) i;
        holder.empNameView.setText(item.getRawValue("EmpName"));
        holder.doDateView.setText(item.getRawValue("DoDate"));
        holder.deptNameView.setText(item.getRawValue("DeptName"));
    }

    @Override
    protected Result requestData(ApiAsyncTask task, int pageIndex, boolean reload) {
        // reload is ignored; every page sends the same EstateID filter, and only pageIndex
        // changes, through SearchFieldHelper.pageParams.
        DataNode searchData = new DataNode();
        searchData.putValue("EstateID", browserData.getRawValue("EstateID"));
        DataNode pageDto = SearchFieldHelper.pageParams(pageIndex);
        return App.bagencyManager.getEstateBrowseList(task, pageDto, searchData);
    }

    /**
     * Looks up the three text views of a row once, so each bind only sets text.
     */
    class BrowseViewHolder extends com.jcodecraeer.xrecyclerview.c {
        private TextView empNameView;
        private TextView doDateView;
        private TextView deptNameView;

        public BrowseViewHolder(View view) {
            super(view);
            empNameView = (TextView) view.findViewById(R.id.tv_name);
            doDateView = (TextView) view.findViewById(R.id.tv_time);
            deptNameView = (TextView) view.findViewById(R.id.tv_department);
        }
    }
}
