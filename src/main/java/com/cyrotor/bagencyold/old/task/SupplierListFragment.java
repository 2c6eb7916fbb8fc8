/*
 * Lists the telephone suppliers page by page and lets the user pick the default phone line.
 * Tapping a non-default supplier asks for confirmation through showDraneRenForButton, then sends
 * setDefaultSupplier in an HttpTask and reloads on success. Tapping the title text of the row
 * coded huawei opens HuaweiChargeListFragment instead. The holder registers the same listener on
 * both the row and its title view, and the listener tells the two apart by the clicked view.
 */
package com.cyrotor.bagencyold.old.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.api.QueryParams;
import com.cyrotor.bagencyold.old.dial.BaseListFragment;
import com.cyrotor.bagencyold.old.pulldown.MenuOption;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.jcodecraeer.xrecyclerview.c;
import com.alvafen.task2.HttpTask;

import java.util.ArrayList;
import java.util.List;

public class SupplierListFragment extends BaseListFragment {
    /**
     * Holds the latest action task; a new action replaces it.
     */
    private HttpTask currentTask;
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SupplierHolder holder = (SupplierHolder) v.getTag();
            // Only a tap on the title view of a row whose Code is huawei navigates. A title tap on
            // any other row, or a tap elsewhere on a row, falls through to the default-line
            // branch.
            if (holder.titleView == v && "huawei".equals(holder.row.getRawValue("Code"))) {
                // Request code 0 is passed, while this screen's onActivityResult reloads only for
                // 601.
                ObjectCache.DataHolder dataHolder = HuaweiChargeListFragment.newInstance(getFragment(), 0);
                toFragment(HuaweiChargeListFragment.class, dataHolder);
            } else if (!holder.row.isChecked("FlagDefault")) {
                List<MenuOption> options = new ArrayList<>();
                options.add(new MenuOption(1, "是"));
                options.add(new MenuOption(-1, "否"));
                showDraneRenForButton(false, "将(" + holder.row.getRawValue("Name") + ")设置为默认电话线路？", options, new MenuOption.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        if (position == 1) {
                            setDefaultPhone(holder.row);
                        }
                    }
                });
            }
        }
    };

    /**
     * Sends the supplier's RowID and reloads on success, so the FlagDefaultDesc texts are read
     * again from the server.
     */
    private void setDefaultPhone(final DataNode phone) {
        currentTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return App.oldBagencyClient.setDefaultSupplier(this, phone.getRawValue("RowID"));
            }

            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    reload();
                } else {
                    result.showError(context);
                }
            }
        };
        currentTask.showMessage("正在执行中...");
        currentTask.execute();
    }

    @Override
    protected ApiResult requestPage(HttpTask task, int pageIndex, boolean replace) {
        // Same paging request as the other lists: the page index plus the fields built from
        // getPendingItems.
        DataNode pageIndexNode = QueryParams.buildPageIndex(pageIndex);
        List<DataNode> pendingItems = getPendingItems();
        DataNode fields = QueryParams.buildFields(pendingItems);
        return App.oldBagencyClient.readTelSupplierList(task, pageIndexNode, fields);
    }

    @Override
    public c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        // Reuses the seat list row layout, which supplies the inner_title and inner_desc views
        // this holder needs.
        return new SupplierHolder(inflater.inflate(R.layout.bitem_my_seat_tel_list, null), itemClickListener);
    }

    @Override
    public void bindViewHolder(c holder, int position, DataNode item) {
        SupplierHolder customHolder = (SupplierHolder) holder;
        customHolder.row = item;

        customHolder.titleView.setText(item.getRawValue("Name"));
        customHolder.descView.setText(item.getRawValue("FlagDefaultDesc"));
    }

    @Override
    public void onActivityCreated(int reqCode, DataNode argData) {
        super.onActivityCreated(reqCode, argData);
        if (ifCreateView()) {
            setTitle("电话供应商列表");
            setTitleLeftBtn(R.drawable.b_btn_back);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, DataNode resData) {
        // Result 1 for request 601 reloads the list; anything else is handled by the base class.
        if (resCode == 1 && reqCode == 601) {
            reload();
        } else {
            super.onActivityResult(reqCode, resCode, resData);
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The first load waits for the enter animation and is skipped if a cached response exists.
        if (!hasCachedResponse()) {
            reload();
        }
    }

    private static class SupplierHolder extends c {
        private DataNode row;
        private TextView titleView;
        private TextView descView;

        public SupplierHolder(View v, View.OnClickListener listener) {
            super(v);
            this.titleView = (TextView) v.findViewById(R.id.inner_title);
            this.descView = (TextView) v.findViewById(R.id.inner_desc);
            // The title view also gets the tag and listener, so a title tap arrives with v equal
            // to titleView, which the listener uses to detect the huawei shortcut.
            titleView.setTag(this);
            titleView.setOnClickListener(listener);
            setRowBackground(v, false);
            v.setTag(this);
            v.setOnClickListener(listener);
        }
    }
}
