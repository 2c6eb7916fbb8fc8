/*
 * Lists the user's seat phone numbers page by page. The user can make one the answering seat,
 * delete one, or apply for a new one. A row tap opens an action choice through
 * showDraneRenForButton, and each action runs as an HttpTask in currentTask that reloads the list
 * on success. The right title button opens SeatApplyFragment with request 601, and a result of 1
 * for that request reloads the list. currentTask is cancelled and cleared in onDestroy.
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

public class SeatTelListFragment extends BaseListFragment {
    private HttpTask currentTask;
    public static ObjectCache.DataHolder newInstance(BaseFragment fromFragment, int reqCode) {
        // No values, cache or extra data are passed; reqCode identifies this screen's result to
        // the caller.
        return newInstanceData(fromFragment, reqCode, null, null, null);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SeatHolder holder = (SeatHolder) v.getTag();
            // Rows already marked FlagDefault ignore taps entirely, so the current default can be
            // neither set again nor deleted from here.
            if (!holder.row.isChecked("FlagDefault")) {
                List<MenuOption> options = new ArrayList<>();
                // Only rows whose FlagTrashed is not checked get option 1, which makes the seat
                // the answering seat; delete (0) and cancel are added for every non-default row.
                if (holder.row.isNotChecked("FlagTrashed")) {
                    options.add(new MenuOption(1, "将(" + holder.row.getRawValue("SeatTel") + ")设置为接听坐席"));
                }
                options.add(new MenuOption(0, "删除坐席号码(" + holder.row.getRawValue("SeatTel") + ")"));
                options.add(MenuOption.CANCEL);
                showDraneRenForButton(false, "请选择您要的操作", options, new MenuOption.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Value 1 sets the default and 0 deletes; any other value, such as the
                        // cancel option, does nothing.
                        if (position == 1) {
                            setDefaultSeat(holder.row);
                        } else if (position == 0) {
                            // 删除
                            deleteSeat(holder.row);
                        }
                    }
                });
            }
        }
    };

    /**
     * Sends the seat's RowID. On success, the locally held login info's SeatTelDefault is set to
     * this number before the reload, so it matches the server without a new login.
     */
    private void setDefaultSeat(final DataNode seat) {
        currentTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return App.oldBagencyClient.setDefaultSeatTel(this, seat.getRawValue("RowID"));
            }

            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    App.loginInfo.putValue("SeatTelDefault", seat.getRawValue("SeatTel"));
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
     * Deletes by RowID and reloads on success; a failure shows the error and leaves the row in
     * place.
     */
    private void deleteSeat(final DataNode seat) {
        currentTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return App.oldBagencyClient.deleteSeatTel(this, seat.getRawValue("RowID"));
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
        // Page requests carry the page index and the fields built from getPendingItems.
        DataNode pageIndexNode = QueryParams.buildPageIndex(pageIndex);
        List<DataNode> pendingItems = getPendingItems();
        DataNode fields = QueryParams.buildFields(pendingItems);
        return App.oldBagencyClient.getMySeatList(task, pageIndexNode, fields);
    }

    @Override
    public c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        return new SeatHolder(inflater.inflate(R.layout.bitem_my_seat_tel_list, null), itemClickListener);
    }

    @Override
    public void bindViewHolder(c holder, int position, DataNode item) {
        SeatHolder customHolder = (SeatHolder) holder;
        customHolder.row = item;

        customHolder.titleView.setText(item.getRawValue("SeatTel"));
        // The shown description is the server-provided FlagDefaultDesc text, not a label built
        // from the flag.
        customHolder.descView.setText(item.getRawValue("FlagDefaultDesc"));
    }

    @Override
    public void onActivityCreated(int reqCode, DataNode argData) {
        super.onActivityCreated(reqCode, argData);
        if (ifCreateView()) {
            setTitle("我的坐席号码");
            setTitleLeftBtn(R.drawable.b_btn_back);
            setTitleRightBtn("申请新坐席");
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, DataNode resData) {
        // Result 1 from request 601, the code used when opening SeatApplyFragment, reloads the
        // list; other results go to the base class.
        if (resCode == 1 && reqCode == 601) {
            reload();
        } else {
            super.onActivityResult(reqCode, resCode, resData);
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loads after the enter animation, and only when no cached response is available.
        if (!hasCachedResponse()) {
            reload();
        }
    }

    @Override
    protected void titleRightOnClick() {
        toFragment(SeatApplyFragment.class, SeatApplyFragment.newInstance(getFragment(), 601));
    }

    @Override
    public void onDestroy() {
        // Cancels the last started action and drops the reference before the base cleanup runs.
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        super.onDestroy();
    }

    private static class SeatHolder extends c {
        private DataNode row;
        private TextView titleView;
        private TextView descView;

        public SeatHolder(View v, View.OnClickListener listener) {
            super(v);
            this.titleView = (TextView) v.findViewById(R.id.inner_title);
            this.descView = (TextView) v.findViewById(R.id.inner_desc);
            setRowBackground(v, false);
            // The holder is stored as the row view's tag so itemClickListener can recover it from
            // the clicked view.
            v.setTag(this);
            v.setOnClickListener(listener);
        }
    }
}
