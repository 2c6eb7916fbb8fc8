/*
 * Shows one follow-up or task record and a title-bar action menu for it, with the page mode taken
 * from the _CurType parameter. onActivityCreated reads _Data, _CurType and _From from the bundle
 * backup and builds the views. When _Cache already exists, or the mode binds the passed record
 * (types 3 and 4, and type 2 with TaskType other than "1"), data is bound at once. Otherwise
 * onEnterAnimationEnd starts fetchFollowData, which stores the fetched rows under _Cache and calls
 * loadDetail. loadDetail picks the first cached row or the passed record and hands it to
 * bindRecord. cacheDirty is set on creation and cleared by back, and onDestroy reads it to decide
 * whether _Cache is written again.
 */
package com.cyrotor.cces.mobile.referral;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.ViewUtils;

import java.util.List;

/**
 * 跟进详情 / 任务详情页面
 */
public class FollowDetailFragment extends MobileBaseFragment {

    private LinearLayout container;
    /**
     * Customer header holding name, phone, purchase info, seal and arrow; bindRecord fills it and
     * calls refresh at the end.
     */
    private CustomerInfoPanel actionPanel;
    /**
     * Adds labelled rows and custom rows to container; cleared on each bind.
     */
    private FormBuilder fieldBinder;

    /**
     * Set only by fetchFollowData; onDestroy passes it to removeTask.
     */
    private SafeTask loadTask;

    /**
     * 页面数据
     */
    private DataNode record;
    /**
     * Page mode parsed from _CurType, with 0 for a missing or bad value: 1, 3 and 4 are shown as
     * tasks, 3 and 4 bind the passed record without fetching, 4 adds cancel fields, and 2 depends
     * on TaskType.
     */
    private int curType;
    /**
     * When 1, bindRecord attaches no arrow action, so the header does not open the customer
     * detail.
     */
    private int fromType;
    /**
     * 为 true 时在销毁时保存缓存
     */
    private boolean cacheDirty;

    private void initViews() {
        this.container = (LinearLayout) this
                .findViewById(R.id.layout_parent);
        // Types 1, 3 and 4 get the task title; 0, 2 and any other value get the follow-up title.
        if (curType == 1 || curType == 3 || curType == 4) {
            this.setTitle("任务详情");
        } else {
            this.setTitle("跟进详情");
        }
        this.setTitleLeftBtn("返回");
        // The action button starts hidden; bindRecord shows it only when the rules at its end
        // allow editing.
        this.setTitleRightBtn("操作", false);
        this.actionPanel = new CustomerInfoPanel(getLayoutInflater(),
                container);
        this.fieldBinder = new FormBuilder(this, container);
    }

    /**
     * 跟进记录
     */
    private void bindRecord(final DataNode item) {
        // Removes rows left by an earlier bind so they are not duplicated.
        fieldBinder.clearRows();
        if (fromType != 1) {
            actionPanel.setArrowAction(true, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toDetailFragmentByInfo(item);
                }
            });
        }
        // Name and phone come from item, which may be a cached row, while purchase info and the
        // seal always come from the passed record.
        this.actionPanel.setNameAndPhone(item.getRawValue("CustName"),
                item.getRawValue("ContactNumber"));
        this.actionPanel.bindBuyInfo(record);

        // Types other than 3 and 4 get one custom row keyed FollowFlagName holding the goal text
        // and, 8dp below it, the owner with the follow time, e.g. owner "A" and time "T" give
        // "A(T)".
        if (!(curType == 3 || curType == 4)) {
            LinearLayout lyt = new LinearLayout(context);
            fieldBinder.addCustomRow("FollowFlagName", lyt);
            lyt.setOrientation(LinearLayout.VERTICAL);

            // 跟进内容
            View view = fieldBinder.createCaption(item
                    .getRawValue("FollowGoal"));
            lyt.addView(view);
            // 跟进任务人员
            TextView tvEmpTime = fieldBinder.createCaption(item
                    .getRawValue("OwnedEmpName")
                    + "("
                    + item.getRawValue("FollowTime") + ")");
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = ViewUtils.dpToPx(8.0F);
            lyt.addView(tvEmpTime, params);
        }
        if (curType == 1 || curType == 3 || curType == 4) {
            this.actionPanel.setSealImage(true,
                    LookupTables.getFinishSealIcon(this.record.getRawValue("IsFlow")));
            // Only type 4 adds cancel time and cancel reason, read from LastFollowTime and
            // CompleteDescription.
            if (curType == 4) {
                fieldBinder.addTextRow("取消时间",
                        item.getRawValue("LastFollowTime"), "LastFollowTime");
                fieldBinder.addTextRow("取消原因",
                        item.getRawValue("CompleteDescription"), "CompleteDescription");
            }
        }
        this.actionPanel.refresh();
        // 菜单选项
        // 判断是否可编辑. 是自己的任务才可编辑
        if (curType == 3) {
            // Type 3 shows the button only when the customer search menu option is off; type 4
            // never shows it; every other type needs both the employee ID and the estate ID of the
            // item to match the logged-in user.
            if (!MenuOptions.isCustomerSearchVisible()) {
                showTitleRightBtn(true);
            }
        } else if (curType != 4) {
            if (App.empID.equals(item.getRawValue("OwnedEmpID")) && App.estateID.equals(item.getRawValue("EstateID"))) {
                showTitleRightBtn(true);
            }
        }
    }

    /**
     * 加载数据
     */
    private void loadDetail() {
        // Types 3 and 4 never need fetched data, so the passed record is bound directly.
        if (curType == 3 || curType == 4) {
            bindRecord(record);
        } else if (curType == 2) {
            // For type 2, TaskType "1" means the data must come from the fetched rows; any other
            // TaskType uses the passed record.
            if ("1".equals(record.getRawValue("TaskType"))) {
                //取得缓存
                List<DataNode> list = bundle.getBackup()
                        .getChildren("_Cache");
                // A missing or empty cache counts as a load failure: a toast, then back(), which
                // also keeps onDestroy from writing the cache.
                if (list != null && list.size() != 0) {
                    bindRecord(list.get(0));
                } else {
                    DialogUtils.showToast(context, "获取数据失败！");
                    back();
                }

            } else {
                bindRecord(record);
            }
        } else {
            //取得缓存
            List<DataNode> list = bundle.getBackup()
                    .getChildren("_Cache");
            if (list != null && list.size() != 0) {
                bindRecord(list.get(0));
            } else {
                DialogUtils.showToast(context, "获取数据失败！");
                back();
            }

        }
    }

    private void fetchFollowData() {
        // Runs the query in the background; success stores the rows and rebinds, failure shows the
        // error and leaves the page.
        loadTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... voids) {
                Helpers.QueryBuilder builder = new Helpers.QueryBuilder();
                // Type 1 records carry the follow ID in OutID, other types in FollowID.
                if (curType == 1) {
                    builder.addEquals("FollowID", record.getRawValue("OutID"));
                } else {
                    builder.addEquals("FollowID", record.getRawValue("FollowID"));
                }
                return App.sessionManager.getFollowDetails(builder.toJson(),
                        App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result rst) {
                if (rst.isSuccess()) {
                    // The rows must be stored before loadDetail runs, because for type 1, type 0
                    // and type 2 with TaskType "1" loadDetail reads only _Cache.
                    bundle.getBackup()
                            .putChildren(
                                    "_Cache",
                                    rst.getObj().getChildren(
                                            "rows"));
                    if (curType == 3) {
                        curType = 1;
                    }
                    loadDetail();
                } else {
                    rst.show(context);
                    back();
                }
            }

            @Override
            public void onProgressDialogDismiss() {
                // Dismissing the progress dialog leaves the page, so a cancelled load does not
                // leave an empty detail behind.
                back();
            }
        };
        loadTask.setProgressDialog("正在努力加载...");
        loadTask.execute(new XmlBuilder());
    }

    /**
     * 返回时不保存缓存
     */
    @Override
    public void back() {
        // Clearing the flag before leaving makes onDestroy skip the cache write.
        cacheDirty = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int requestCode, Bundle savedInstanceState) {
        super.onActivityCreated(requestCode, savedInstanceState);
        // 取得页面传参
        record = bundle.getBackup().getChild("_Data");
        // A missing _CurType parses to 0, which loadDetail treats like type 1 and reads from
        // _Cache.
        curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue(
                "_CurType"));
        fromType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_From"));
        if (ifCreateView()) {
            initViews();
        }
        this.cacheDirty = true;
        //判断是否已经有缓存
        if (bundle.getBackup().getChildren("_Cache") != null) {

            // An existing _Cache is bound at once, and onEnterAnimationEnd then skips the fetch.
            loadDetail();
        } else {
            // Without a cache, only modes that bind the passed record load here; type 1, type 0
            // and type 2 with TaskType "1" wait for the fetch in onEnterAnimationEnd.
            if (curType == 3 || curType == 4) {
                loadDetail();
            } else if (curType == 2) {
                if (!"1".equals(record.getRawValue("TaskType"))) {
                    loadDetail();
                }
            }

        }

    }

    /**
     * 事件触发
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_btn_left: {
                this.back();
                break;
            }
            case R.id.titlebar_btn_other: {
                // Type 3 offers two items: index 0 opens follow-up (with _CurType "2" and an empty
                // _CanSearch node) when TaskType is "1", otherwise the customer detail; index 1
                // opens the cancel task page with the record.
                if (curType == 3) {
                    this.showQuickActionVWithoutBase(view,
                            new ActionItem[]{ActionItem.createItem(context, 16, 0),
                                    ActionItem.createItem(context, 17, 1)},
                            new ActionItem.IndexListener() {
                                @Override
                                public void onSelected(int index) {
                                    if (index == 0) {
                                        if ("1".equals(record.getRawValue("TaskType"))) {
                                            DataHolder holder = new DataHolder();
                                            holder.getBackup().putValue("_CurType", "2");
                                            holder.putData("_CanSearch", new DataNode());
                                            toFollowFragment(holder, record);
                                        } else {
                                            toDetailFragment(CustomerInfoActivity.class, record, "1");
                                        }
                                    } else if (index == 1) {
                                        toFragment(CancelTaskFragment.class,
                                                record);
                                    }
                                }
                            });
                } else {
                    // This branch reads the first cached row, or the passed record when no cache
                    // was filled for the page.
                    final List<DataNode> cached = bundle.getBackup()
                            .getChildren("_Cache");
                    final DataNode item = (cached != null && !cached.isEmpty())
                            ? cached.get(0) : record;
                    this.showQuickActionV(view,item,
                            new ActionItem[]{ActionItem.createItem(context, 4, 0)},
                            new ActionItem.IndexListener() {
                                @Override
                                public void onSelected(int index) {
                                    if (index == 0) {
                                        DataHolder dataHolder = new DataHolder();
                                        // Status "9" opens the follow page in mode 1; for any
                                        // other status no _CurType is put.
                                        if ("9".equals(item.getRawValue("Status"))) {
                                            dataHolder.putBackupString("_CurType", "1");
                                        }
                                        //传递上一个页面的参数
                                        dataHolder.setData(bundle.getData());
                                        //跟进任务
                                        toFollowFragment(dataHolder, item);
                                    }
                                }
                            });
                }
                break;
            }
            default:
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onDestroy() {
        // 注销异步
        this.removeTask(loadTask);
        // 非返回退出时保留缓存数据
        if (this.cacheDirty) {
            bundle.getBackup()
                    .putChildren("_Cache", bundle.getBackup().getChildren("_Cache"));
        }
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The fetch waits for the enter animation and runs only with no cache and for types other
        // than 3 and 4; type 2 with TaskType other than "1" returns here and so also skips the
        // _CanSearch check below.
        if (bundle.getBackup().getChildren("_Cache") == null && curType != 3 && curType != 4) {
            if (curType == 2 && !"1".equals(record.getRawValue("TaskType"))) {
                return;
            }
            fetchFollowData();
        }
        //是否有修改过缓存，更新状态
        if ("1".equals(bundle.getString("_CanSearch"))) {
            this.setCanCacheStatus("1");
            back();
        } else {
            DataNode canSearch = bundle.getItem("_CanSearch");
            if (canSearch != null) {
                if ("1".equals(canSearch.getRawValue("_CanSearch"))) {
                    this.setCanCacheStatus("1");
                    back();
                }
            }
        }
    }
}
