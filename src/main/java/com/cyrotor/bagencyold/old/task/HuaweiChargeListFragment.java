/*
 * Shows a paged list of Huawei charge numbers and lets the user run account actions on them
 * through App.oldBagencyClient. BaseListFragment drives paging: it calls requestPage for each
 * page, then bindViewHolder for each returned row. A row tap or the right title button offers
 * choices through showDraneRenForButton. Each chosen action runs as its own HttpTask held in
 * currentTask and shows a progress message. On success the action calls reload so the list matches
 * the server; a failure is shown with ApiResult.showError and leaves the list as it was.
 */
package com.cyrotor.bagencyold.old.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.api.QueryParams;
import com.cyrotor.bagencyold.old.dial.BaseFragment;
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

public class HuaweiChargeListFragment extends BaseListFragment {
    /**
     * Holds the most recently started action task; starting another action replaces the reference,
     * so only the latest one is kept here.
     */
    private HttpTask currentTask;
    /**
     * Builds the launch data with no extra values or cached nodes; reqCode is passed through so
     * the caller can match the result.
     */
    public static ObjectCache.DataHolder newInstance(BaseFragment fromFragment, int reqCode) {
        return newInstanceData(fromFragment, reqCode, null, null);
    }

    /**
     * Asks the server to buy packages for every charge number at once. Like the other actions
     * here, the network call runs in doInBackground2, and onResult either reloads the list or
     * shows the error.
     */
    private void buyAllPackages() {
        currentTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return App.oldBagencyClient.buyAllHuaweiFeePoints(this);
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
        // The progress message is set before execute so it is in place while the request runs.
        currentTask.showMessage("正在执行中...");
        currentTask.execute();
    }

    /**
     * Quick-registers numbers on the server; no row data is sent, and the whole list is reloaded
     * afterwards.
     */
    private void registerNumbers() {
        currentTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return App.oldBagencyClient.regHuaweiTel(this);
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

    /**
     * Buys a package for a single number; row is final so the background call can read it, and its
     * RowID is the only value sent.
     */
    private void buyPackage(final DataNode row) {
        currentTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return App.oldBagencyClient.buyHuaweiFeePoints(this, row.getRawValue("RowID"));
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

    private void refreshCache() {
        currentTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return App.oldBagencyClient.cacheHuaweiIms(this);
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

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The holder was stored as the view's tag in the holder constructor, so any clicked
            // row view yields its bound row here.
            final HuaweiChargeHolder holder = (HuaweiChargeHolder) v.getTag();
            List<MenuOption> options = new ArrayList<>();
            options.add(new MenuOption(1, "是"));
            options.add(new MenuOption(-1, "否"));
            // The prompt shows the row's Ims value; option 1 means yes and -1 means no.
            showDraneRenForButton(false, "更新计费号码(" + holder.row.getRawValue("Ims") + ")的套餐信息？", options, new MenuOption.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Only value 1 starts a purchase; -1 or any other value does nothing.
                    if (position == 1) {
                        buyPackage(holder.row);
                    }
                }
            });
        }
    };

    @Override
    protected ApiResult requestPage(HttpTask task, int pageIndex, boolean replace) {
        // Each page request sends the page index and a field list built from getPendingItems, both
        // wrapped as DataNode query parameters.
        DataNode pageIndexNode = QueryParams.buildPageIndex(pageIndex);
        List<DataNode> pendingItems = getPendingItems();
        DataNode fields = QueryParams.buildFields(pendingItems);
        return App.oldBagencyClient.readHuaweiChargeNumbers(task, pageIndexNode, fields);
    }

    @Override
    public c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        return new HuaweiChargeHolder(inflater.inflate(R.layout.bitem_tel_supplier_huawei_charge_number_list, null), itemClickListener);
    }

    @Override
    public void bindViewHolder(c holder, int position, DataNode item) {
        HuaweiChargeHolder customHolder = (HuaweiChargeHolder) holder;
        // The row is stored on the holder so the click listener can find which number was tapped.
        customHolder.row = item;

        customHolder.titleView.setText(item.getRawValue("Ims"));
        customHolder.timeView.setText(item.getRawValue("ModDate"));
        // The status text depends only on FlagBuyPointsSpId: checked shows the bought label,
        // anything else shows the not-bought label.
        if (item.isChecked("FlagBuyPointsSpId")) {
            customHolder.statusView.setText("已购买套餐");
        } else {
            customHolder.statusView.setText("未购买套餐");
        }
    }

    @Override
    public void onActivityCreated(int reqCode, DataNode argData) {
        super.onActivityCreated(reqCode, argData);
        // Title and buttons are set only when ifCreateView reports that views are being built.
        if (ifCreateView()) {
            setTitle("华为计费号码列表");
            setTitleLeftBtn(R.drawable.b_btn_back);
            setTitleRightBtn(R.drawable.b_btn_more, null);
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, DataNode resData) {
        // Only result code 1 for request 601 reloads the list; any other pair goes to the base
        // class.
        if (resCode == 1 && reqCode == 601) {
            reload();
        } else {
            super.onActivityResult(reqCode, resCode, resData);
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The first load waits until the enter animation ends and is skipped when a cached
        // response already exists.
        if (!hasCachedResponse()) {
            reload();
        }
    }

    @Override
    protected void titleRightOnClick() {
        List<MenuOption> options = new ArrayList<>();
        options.add(new MenuOption(1, "快速注册号码"));
        options.add(new MenuOption(2, "为所有号码购买套餐"));
        options.add(new MenuOption(3, "更新缓存（华为计费号码）"));
        showDraneRenForButton(false, "请选择您要执行的操作", options, new MenuOption.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Values 1 to 3 map to register, buy for all, and refresh the cache; any other
                // value is ignored.
                if (position == 1) {
                    registerNumbers();
                } else if (position == 2) {
                    buyAllPackages();
                } else if (position == 3) {
                    refreshCache();
                }
            }
        });
    }

    /**
     * Keeps the three text views and the last bound row, so binding and clicks need no repeated
     * view lookups.
     */
    private static class HuaweiChargeHolder extends c {
        private DataNode row;
        private TextView titleView;
        private TextView timeView;
        private TextView statusView;

        public HuaweiChargeHolder(View v, View.OnClickListener listener) {
            super(v);
            this.titleView = (TextView) v.findViewById(R.id.inner_title);
            this.timeView = (TextView) v.findViewById(R.id.inner_time);
            this.statusView = (TextView) v.findViewById(R.id.inner_status);
            setRowBackground(v, false);
            // Tagging the row view with the holder is what lets itemClickListener recover the
            // holder from the clicked view.
            v.setTag(this);
            v.setOnClickListener(listener);
        }
    }
}
