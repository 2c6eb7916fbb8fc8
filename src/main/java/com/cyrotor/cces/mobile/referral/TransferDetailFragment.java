/*
 * Shows one referral: a header panel with the customer, purchase details and seal images, above a
 * paged timeline of its processing records, plus a title-bar menu whose actions depend on the
 * caller's type code and the record's status. onActivityCreated reads the passed-in record and
 * type code from the bundle backup and builds the views. onEnterAnimationEnd starts loading unless
 * cached data exists. fetchPage queries by ReferralID, and on a successful first page posts
 * bindData to the handler's thread. bindData fills the panel, sets currentRecord, folds types 1–3
 * into 3 and decides whether the menu button shows. onClick then builds the menu from curType,
 * currentRecord or detailData, and extraActionEnabled, and routes each choice to another screen or
 * to the cancel request.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.draneren.ActionItem;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.PagedListFragment;
import com.cyrotor.cces.mobile.adjust.ContractOperationFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 转介详情：客户基本信息 + 转介处理记录时间轴，右上角菜单按类型提供相应操作
 */
public class TransferDetailFragment extends PagedListFragment {
    /**
     * Seal drawables indexed by the status codes that bindSealStatus reads, so a status value of
     * "0", "1" or "2" maps straight to an array position; public and static so it can be used
     * without an instance.
     */
    public static final int[] sealIcons = new int[]{
            R.drawable.section_undetermined, // 0, 待审核
            R.drawable.section_ok,          // 1, 审核通过
            R.drawable.section_cancel       // 2, 审核驳回
    };
    /**
     * Header view built in initViews on top of parentLayout; bindData fills it and calls refresh
     * after each bind.
     */
    private CustomerInfoPanel infoPanel;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * fragment; fetchPage uses it to run bindData there rather than on the fetching thread.
     */
    private Handler handler = new Handler();
    private TimelineAdapter adapter;
    /**
     * Record handed in under "_Data". Every page request takes its ReferralID from it, the type 1,
     * 2 and 6 menus act on it, and both cancel paths send it.
     */
    private DataNode detailData;
    /**
     * Holds the most recent cancel request, the only task created in this class; onDestroy passes
     * it to removeTask.
     */
    private SafeTask loadTask;
    /**
     * 视图是否加载成功的标志
     */
    private boolean loaded;
    private LinearLayout parentLayout;
    /**
     * Record from the first page of the detail query, set by bindData; the type 3 and type 5
     * menus, the fallback menu and openCustomerDetail read it, so those paths need a completed
     * bindData.
     */
    private DataNode currentRecord;
    /**
     * Type code from "_CurType". bindData rewrites 1 and 2 to 3, so after the first successful
     * bind those codes behave like 3 in onClick.
     */
    private int curType;
    /**
     * 是否提供查看客户详情的操作（菜单项 111）
     */
    private boolean extraActionEnabled = false;
    private boolean needRefresh;

    /**
     * Drives three seal images. img3 starts as approved. img2 and its container inner_seal_2
     * follow RecordStatus 0/1/2, and any other value leaves the container INVISIBLE, which keeps
     * its space. img then follows Status, and Status "3" also overwrites img2 with pending and
     * img3 with rejected. Example: RecordStatus "1" and Status "3" gives a visible container whose
     * img2 is first set to approved and then to pending, with img3 rejected. A Status outside 1–3,
     * including a missing one, shows pending on img.
     */
    public static final void bindSealStatus(View sealView, DataNode record) {
        boolean visible = false;
        // Only exact string matches count here; a value such as " 1" falls into the else branches
        // below.
        String status = record.getRawValue("RecordStatus");
        ((ImageView) sealView.findViewById(R.id.inner_seal_img3)).setImageResource(sealIcons[1]);
        if ("1".equals(status)) {
            ((ImageView) sealView.findViewById(R.id.inner_seal_img2)).setImageResource(sealIcons[1]);
            visible = true;
        } else if ("2".equals(status)) {
            ((ImageView) sealView.findViewById(R.id.inner_seal_img2)).setImageResource(sealIcons[2]);
            visible = true;
        } else if ("0".equals(status)) {
            ((ImageView) sealView.findViewById(R.id.inner_seal_img2)).setImageResource(sealIcons[0]);
            visible = true;
        }
        sealView.findViewById(R.id.inner_seal_2).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        // Status is read after the RecordStatus block, so for Status "3" its img2 assignment wins
        // over the one above. It does not change the container's visibility.
        status = record.getRawValue("Status");
        if ("1".equals(status)) {
            ((ImageView) sealView.findViewById(R.id.inner_seal_img)).setImageResource(sealIcons[1]);
        } else if ("2".equals(status)) {
            ((ImageView) sealView.findViewById(R.id.inner_seal_img)).setImageResource(sealIcons[2]);
        } else if ("3".equals(status)) {
            ((ImageView) sealView.findViewById(R.id.inner_seal_img)).setImageResource(sealIcons[0]);
            ((ImageView) sealView.findViewById(R.id.inner_seal_img2)).setImageResource(sealIcons[0]);
            ((ImageView) sealView.findViewById(R.id.inner_seal_img3)).setImageResource(sealIcons[2]);
        } else {
            ((ImageView) sealView.findViewById(R.id.inner_seal_img)).setImageResource(sealIcons[0]);
        }
    }

    /**
     * Sends one cancel request for all given records through a SafeTask with a progress dialog.
     * Each record adds an AcceptInfoItem holding only its ReferralID, under a form whose Status is
     * "3". Both callers pass a single-element list.
     */
    private void cancelTransfer(final List<DataNode> records) {
        loadTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                DataNode requestForm = new DataNode();
                requestForm.putValue("Status", "3");
                List<DataNode> acceptInfo = new ArrayList<>();
                // An empty list still sends a request, one with no AcceptInfoItem entries.
                for (int i = 0, size = records.size(); i < size; i++) {
                    DataNode record = records.get(i);
                    DataNode item = new DataNode();
                    item.putValue("ReferralID", record.getRawValue("ReferralID"));
                    acceptInfo.add(item);
                }
                requestForm.addChildren("AcceptInfoItem", acceptInfo);
                return App.sessionManager.cancelReferralApply(requestForm.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                if (result.isSuccess()) {
                    showToast(result.getMessage());
                    // Written into the fragment's own bundle, so whatever reads that bundle later
                    // sees the flag set to "1".
                    TransferDetailFragment.this.bundle.putString("_CanSearch", "1");
                    TransferDetailFragment.this.showTitleRightBtn(false);
                    TransferDetailFragment.this.reload();
                } else {
                    result.show(context);
                }
            }
        };
        loadTask.setProgressDialog("正在操作中...");
        loadTask.execute(new XmlBuilder());
    }

    /**
     * The chosen records go under "LItem" together with the current bundle data, which the next
     * screen reads. The same pattern is used for reject and accept.
     */
    private void openConfirmFragment(List<DataNode> chosenList) {
        ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
        holder.putBackupList("LItem", chosenList);
        holder.setData(bundle.getData());
        to(ReferralConfirmFragment2.class, holder);
    }

    /**
     * Same hand-off as openConfirmFragment, with the chosen records under "LItem" and the bundle
     * data attached, but it opens the refuse screen.
     */
    private void openRejectFragment(List<DataNode> chosenList) {
        ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
        holder.putBackupList("LItem", chosenList);
        holder.setData(bundle.getData());
        to(ReferralRefuseFragment.class, holder);
    }

    /**
     * Binds a fetched record to the header and decides whether the title-bar menu shows. A null
     * record, meaning an empty first page, toasts an error and leaves the screen. The method only
     * ever shows the button and never hides it. It starts hidden from initViews, and
     * cancelTransfer hides it again. Example: curType 2, Status 0, audit disabled and the current
     * user is the applicant → curType becomes 3, extraActionEnabled stays false, and the button
     * shows through the applicant rule.
     */
    private void bindData(DataNode record) {
        if (record == null) {
            DialogUtils.showToast(context, "获取数据失败！");
            back();
            return;
        }
        currentRecord = record;
        // Reset on every bind so a reload recomputes it. It becomes true for Status 1 or for types
        // 6 and 7, and it controls both the header arrow and the extra menu entry with index 111.
        extraActionEnabled = false;
        String customerPhone = record.getRawValue("ContactNumberText");
        int status = NumberUtils.parseIntOrZero(record.getRawValue("Status"));
        if (status == 1 || curType == 6 || curType == 7) {
            extraActionEnabled = true;
        }
        // The raw ContactNumber field replaces ContactNumberText only when the applying estate is
        // the user's own (App.estateID).
        if ((App.estateID.equals(record.getRawValue("ApplyEstateID")))) {
            customerPhone = record.getRawValue("ContactNumber");
        }
        // 绑定下面的操作结果 (RecordStatus)
        View sealView = infoPanel.getSealView();
        bindSealStatus(sealView, record);
        sealView.setVisibility(View.VISIBLE);
        // 绑定客户信息
        infoPanel.setNameAndPhone(record.getRawValue("CustName"), customerPhone);
        // 绑定购房信息
        infoPanel.bindBuyInfo(record);

        if (extraActionEnabled) {
            infoPanel.setArrowAction(true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCustomerDetail();
                }
            });
        } else {
            infoPanel.setArrowAction(false, null);
        }
        infoPanel.refresh();
        // Types 4 and 7 never show the button here. Type 7 still shows it through
        // extraActionEnabled below, because type 7 always sets that flag.
        if (curType != 4 && curType != 7) {
            if (curType == 5) {
                showTitleRightBtn(true);
            } else if (curType == 6) {
                showTitleRightBtn(true);
            } else if (curType == 1 || curType == 2 || curType == 3) {
                // 1、2、3 统一按 3 处理
                curType = 3;
                if (status == 0 && MenuOptions.isReferralAuditEnabled()) {
                    showTitleRightBtn(true);
                } else if (App.empID.equals(record.getRawValue("ApplyEmpID")) && App.estateID.equals(record.getRawValue("ApplyEstateID"))) {
                    showTitleRightBtn(true);
                } else if (status == 1 && App.empID.equals(record.getRawValue("AcceptEmpID")) && App.estateID.equals(record.getRawValue("AcceptEstateID"))) {
                    showTitleRightBtn(true);
                }
            }
        }
        needRefresh = false;
        // Status 1 and types 6 and 7 always end with the button visible, whatever the type rules
        // above decided.
        if (extraActionEnabled) {
            showTitleRightBtn(true);
        }
    }

    /**
     * Same hand-off as openConfirmFragment, but it opens the accept screen.
     */
    private void openAcceptFragment(List<DataNode> chosenList) {
        ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
        holder.putBackupList("LItem", chosenList);
        holder.setData(bundle.getData());
        to(ReferralAcceptFragment.class, holder);
    }

    /**
     * Wraps one record in a list so the single-record menus reuse the list-based hand-off under
     * "LItem".
     */
    private void confirmRecord(DataNode record) {
        List<DataNode> chosenList = new ArrayList<>();
        chosenList.add(record);
        openConfirmFragment(chosenList);
    }

    private void rejectRecord(DataNode record) {
        List<DataNode> chosenList = new ArrayList<>();
        chosenList.add(record);
        openRejectFragment(chosenList);
    }

    private void acceptRecord(DataNode record) {
        List<DataNode> chosenList = new ArrayList<>();
        chosenList.add(record);
        openAcceptFragment(chosenList);
    }

    /**
     * The menu button is created hidden and stays so until bindData shows it. The adapter starts
     * with no data set, and the paged base class fills it. A divider height of 0 lets the timeline
     * line images of neighbouring rows meet.
     */
    private void initViews() {
        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        setTitle("转介详情");
        setTitleLeftBtn("返回");
        setTitleRightBtn("操作", false);
        infoPanel = new CustomerInfoPanel(getLayoutInflater(), parentLayout);
        adapter = new TimelineAdapter(this, context, null);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
    }

    /**
     * Types 6 and 7 open customer detail with a filter that holds only CustomerID, taken from
     * detailData's ECBID_Apply. Every other type passes the whole fetched record. Those other
     * types need bindData to have run so that currentRecord is set.
     */
    private void openCustomerDetail() {
        if (curType == 6 || curType == 7) {
            DataNode filter = new DataNode();
            filter.putValue("CustomerID", detailData.getRawValue("ECBID_Apply"));
            toDetailFragmentByInfo(filter);
        } else {
            toDetailFragmentByInfo(currentRecord);
        }
    }

    @Override
    protected Result fetchPage(int index, boolean isRefresh) {
        final Helpers.QueryBuilder condition = new Helpers.QueryBuilder();
        condition.setPageIndex(index);
        condition.addEquals("ReferralID", detailData.getRawValue("ReferralID"));
        final Result result = App.sessionManager.getReferralDetails(condition.toJson(), App.buildUserParams());
        if (index == 1 && result.isSuccess()) {
            DataNode data = result.getData();
            // Emptiness is read before Obj is replaced, because after the swap Obj is a single row
            // and no longer holds "rows".
            final boolean empty = data.getChild("Obj").getChildren("rows").isEmpty();
            // 将 Obj 替换为其 rows 中的第一条
            if (!empty) {
                // Replacing Obj with its first row makes result.getObj() return that row to
                // bindData. Example: rows of length 3 → Obj becomes rows[0], and the other two
                // rows are not bound to the header.
                data.putChild("Obj", data.getChild("Obj").getChildren("rows").get(0));
            }
            // bindData touches views, so it runs through the handler instead of directly on the
            // thread that called fetchPage.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    DataNode obj = empty ? null : result.getObj();
                    bindData(obj);
                }
            });
        }
        return result;
    }

    @Override
    public void back() {
        loaded = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int redirectTo, Bundle savedInstanceState) {
        super.onActivityCreated(redirectTo, savedInstanceState);
        detailData = bundle.getBackup().getChild("_Data");
        curType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
        if (ifCreateView()) {
            initViews();
        }
        loaded = true;
        if (restoreFromCache()) {
            bindData(bundle.getExtra());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other: {
                // Types 1 and 2 act on the passed-in detailData, not on the fetched record.
                if (curType == 1 || curType == 2) {
                    final DataNode record = detailData;
                    if (curType == 1) {
                        List<ActionItem> items = new ArrayList<>();
                        // A record whose RecordStatus is "0" also offers index 2 (accept) ahead of
                        // index 0 (confirm) and index 1 (reject).
                        if ("0".equals(record.getRawValue("RecordStatus"))) {
                            items.add(ActionItem.createItem(context, 23, 2));
                            items.add(ActionItem.createItem(context, 11, 0));
                            items.add(ActionItem.createItem(context, 12, 1));
                        } else {
                            items.add(ActionItem.createItem(context, 11, 0));
                            items.add(ActionItem.createItem(context, 12, 1));
                        }
                        if (extraActionEnabled) {
                            items.add(ActionItem.createItem(context, 37, 111));
                        }
                        showQuickActionVWithoutBase(v, items, new ActionItem.IndexListener() {
                            @Override
                            public void onSelected(int index) {
                                // Index 1 rejects and index 2 accepts. Any other index, in
                                // practice index 0, confirms, so each of the three opens its
                                // screen with a one-record list.
                                if (index == 111) {
                                    openCustomerDetail();
                                } else if (index == 1) {
                                    rejectRecord(record);
                                } else if (index == 2) {
                                    acceptRecord(record);
                                } else {
                                    confirmRecord(record);
                                }
                            }
                        });
                    } else {
                        List<ActionItem> items = new ArrayList<>();
                        final String status = record.getRawValue("Status");
                        // Status "3" leaves only index 1, which opens the referral screen. Other
                        // statuses also offer index 0, which cancels after a confirmation dialog.
                        if ("3".equals(status)) {
                            items.add(ActionItem.createItem(context, 8, 1));
                        } else {
                            items.add(ActionItem.createItem(context, 13, 0));
                            items.add(ActionItem.createItem(context, 8, 1));
                        }
                        if (extraActionEnabled) {
                            items.add(ActionItem.createItem(context, 37, 111));
                        }
                        showQuickActionV(v, record, items, new ActionItem.IndexListener() {
                            @Override
                            public void onSelected(int index) {
                                if (index == 111) {
                                    openCustomerDetail();
                                } else if (index == 0) {
                                    // The cancel request is sent only when the dialog's positive
                                    // button is pressed; the null negative listener does nothing
                                    // extra.
                                    DialogUtils.showConfirmWithTitle(context, "提示", "您确定进行【取消转介申请】操作吗？", new DialogUtils.ClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            List<DataNode> chosenList = new ArrayList<DataNode>();
                                            chosenList.add(record);
                                            cancelTransfer(chosenList);
                                        }
                                    }, null);
                                } else {
                                    // Copies the customer's name, contacts, code and source into a
                                    // new node. CustomerID comes from ECBID_Apply, and the bundle
                                    // data travels in the holder.
                                    ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                                    final DataNode bookingData = new DataNode();
                                    bookingData.putValue("CustName", record.getRawValue("CustName"));
                                    bookingData.putValue("ContactNumber", record.getRawValue("ContactNumber"));
                                    bookingData.putValue("ContactNumber2", record.getRawValue("ContactNumber2"));
                                    bookingData.putValue("ContactOther", record.getRawValue("ContactOther"));
                                    bookingData.putValue("CustomerID", record.getRawValue("ECBID_Apply"));
                                    bookingData.putValue("CustomerCode", record.getRawValue("CustomerCode"));
                                    bookingData.putValue("CustomerSource", record.getRawValue("CustomerSource"));
                                    holder.setData(bundle.getData());
                                    toReferralFragment(holder, bookingData);
                                }
                            }
                        });
                    }
                } else if (curType == 3) {
                    final DataNode record = currentRecord;
                    List<ActionItem> items = new ArrayList<>();
                    int status = NumberUtils.parseIntOrZero(record.getRawValue("Status"));
                    // Same item set and index mapping as the type 1 menu, but built from the
                    // fetched record.
                    if (status == 0 && MenuOptions.isReferralAuditEnabled()) {
                        if ("0".equals(record.getRawValue("RecordStatus"))) {
                            items.add(ActionItem.createItem(context, 23, 2));
                            items.add(ActionItem.createItem(context, 11, 0));
                            items.add(ActionItem.createItem(context, 12, 1));
                        } else {
                            items.add(ActionItem.createItem(context, 11, 0));
                            items.add(ActionItem.createItem(context, 12, 1));
                        }
                        if (extraActionEnabled) {
                            items.add(ActionItem.createItem(context, 37, 111));
                        }
                        showQuickActionVWithoutBase(v, items, new ActionItem.IndexListener() {
                            @Override
                            public void onSelected(int index) {
                                if (index == 111) {
                                    openCustomerDetail();
                                } else if (index == 1) {
                                    rejectRecord(record);
                                } else if (index == 2) {
                                    acceptRecord(record);
                                } else {
                                    confirmRecord(record);
                                }
                            }
                        });
                    } else if (App.empID.equals(record.getRawValue("ApplyEmpID")) && App.estateID.equals(record.getRawValue("ApplyEstateID"))) {
                        // A pending record lets the applicant cancel (index 0) or open the
                        // referral screen (index 1). Any other status offers only the referral
                        // screen, at index 0.
                        if (status == 0) {
                            items.add(ActionItem.createItem(context, 13, 0));
                            items.add(ActionItem.createItem(context, 8, 1));
                            if (extraActionEnabled) {
                                items.add(ActionItem.createItem(context, 37, 111));
                            }
                            showQuickActionV(v, record, items, new ActionItem.IndexListener() {
                                @Override
                                public void onSelected(int index) {
                                    if (index == 111) {
                                        openCustomerDetail();
                                    } else if (index == 0) {
                                        DialogUtils.showConfirmWithTitle(context, "提示", "您确定进行【取消转介申请】操作吗？", new DialogUtils.ClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                List<DataNode> chosenList = new ArrayList<DataNode>();
                                                // The cancel sends detailData, the passed-in record,
                                                // while the booking fields below come from the
                                                // fetched record.
                                                chosenList.add(detailData);
                                                cancelTransfer(chosenList);
                                            }
                                        }, null);
                                    } else {
                                        ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                                        final DataNode bookingData = new DataNode();
                                        bookingData.putValue("CustName", record.getRawValue("CustName"));
                                        bookingData.putValue("ContactNumber", record.getRawValue("ContactNumber"));
                                        bookingData.putValue("ContactNumber2", record.getRawValue("ContactNumber2"));
                                        bookingData.putValue("ContactOther", record.getRawValue("ContactOther"));
                                        bookingData.putValue("CustomerID", record.getRawValue("ECBID_Apply"));
                                        bookingData.putValue("CustomerCode", record.getRawValue("CustomerCode"));
                                        bookingData.putValue("CustomerSource", record.getRawValue("CustomerSource"));
                                        holder.setData(bundle.getData());
                                        toReferralFragment(holder, bookingData);
                                    }
                                }
                            });
                        } else {
                            items.add(ActionItem.createItem(context, 8, 0));
                            if (extraActionEnabled) {
                                items.add(ActionItem.createItem(context, 37, 111));
                            }
                            showQuickActionV(v, record, items, new ActionItem.IndexListener() {
                                @Override
                                public void onSelected(int index) {
                                    // Any index other than 111 opens the referral screen, because
                                    // this menu has only the one other item.
                                    if (index == 111) {
                                        openCustomerDetail();
                                    } else {
                                        ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                                        final DataNode bookingData = new DataNode();
                                        bookingData.putValue("CustName", record.getRawValue("CustName"));
                                        bookingData.putValue("ContactNumber", record.getRawValue("ContactNumber"));
                                        bookingData.putValue("ContactNumber2", record.getRawValue("ContactNumber2"));
                                        bookingData.putValue("ContactOther", record.getRawValue("ContactOther"));
                                        bookingData.putValue("CustomerID", record.getRawValue("ECBID_Apply"));
                                        bookingData.putValue("CustomerCode", record.getRawValue("CustomerCode"));
                                        bookingData.putValue("CustomerSource", record.getRawValue("CustomerSource"));
                                        holder.setData(bundle.getData());
                                        toReferralFragment(holder, bookingData);
                                    }
                                }
                            });
                        }
                    } else {
                        // Users who are neither the auditor nor the applicant get the referral
                        // screen at index 0. Here CustomerID comes from ECBID_Accept, unlike the
                        // applicant paths, which use ECBID_Apply.
                        items.add(ActionItem.createItem(context, 8, 0));
                        if (extraActionEnabled) {
                            items.add(ActionItem.createItem(context, 37, 111));
                        }
                        showQuickActionV(v, record, items, new ActionItem.IndexListener() {
                            @Override
                            public void onSelected(int index) {
                                if (index == 111) {
                                    openCustomerDetail();
                                } else if (index == 0) {
                                    ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                                    final DataNode bookingData = new DataNode();
                                    bookingData.putValue("CustName", record.getRawValue("CustName"));
                                    bookingData.putValue("ContactNumber", record.getRawValue("ContactNumber"));
                                    bookingData.putValue("ContactNumber2", record.getRawValue("ContactNumber2"));
                                    bookingData.putValue("ContactOther", record.getRawValue("ContactOther"));
                                    bookingData.putValue("CustomerID", record.getRawValue("ECBID_Accept"));
                                    bookingData.putValue("CustomerCode", record.getRawValue("CustomerCode"));
                                    bookingData.putValue("CustomerSource", record.getRawValue("CustomerSource"));
                                    holder.setData(bundle.getData());
                                    toReferralFragment(holder, bookingData);
                                }
                            }
                        });
                    }
                } else if (curType == 5) {
                    // Type 5 offers the same single referral entry as above, with CustomerID from
                    // ECBID_Accept on the fetched record.
                    final DataNode record = currentRecord;
                    List<ActionItem> items = new ArrayList<>();
                    items.add(ActionItem.createItem(context, 8, 0));
                    if (extraActionEnabled) {
                        items.add(ActionItem.createItem(context, 37, 111));
                    }
                    showQuickActionV(v, record, items, new ActionItem.IndexListener() {
                        @Override
                        public void onSelected(int index) {
                            if (index == 111) {
                                openCustomerDetail();
                            } else if (index == 0) {
                                ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                                final DataNode bookingData = new DataNode();
                                bookingData.putValue("CustName", record.getRawValue("CustName"));
                                bookingData.putValue("ContactNumber", record.getRawValue("ContactNumber"));
                                bookingData.putValue("ContactNumber2", record.getRawValue("ContactNumber2"));
                                bookingData.putValue("ContactOther", record.getRawValue("ContactOther"));
                                bookingData.putValue("CustomerID", record.getRawValue("ECBID_Accept"));
                                bookingData.putValue("CustomerCode", record.getRawValue("CustomerCode"));
                                bookingData.putValue("CustomerSource", record.getRawValue("CustomerSource"));
                                holder.setData(bundle.getData());
                                toReferralFragment(holder, bookingData);
                            }
                        }
                    });
                } else if (curType == 6) {
                    // Type 6 builds from detailData and takes CustomerID from ECBID_Apply. Any
                    // index other than 111 opens the referral screen.
                    final DataNode record = detailData;
                    List<ActionItem> items = new ArrayList<>();
                    items.add(ActionItem.createItem(context, 8, 0));
                    if (extraActionEnabled) {
                        items.add(ActionItem.createItem(context, 37, 111));
                    }
                    showQuickActionV(v, record, items, new ActionItem.IndexListener() {
                        @Override
                        public void onSelected(int index) {
                            if (index == 111) {
                                openCustomerDetail();
                            } else {
                                ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                                final DataNode bookingData = new DataNode();
                                bookingData.putValue("CustName", record.getRawValue("CustName"));
                                bookingData.putValue("ContactNumber", record.getRawValue("ContactNumber"));
                                bookingData.putValue("ContactNumber2", record.getRawValue("ContactNumber2"));
                                bookingData.putValue("ContactOther", record.getRawValue("ContactOther"));
                                bookingData.putValue("CustomerID", record.getRawValue("ECBID_Apply"));
                                bookingData.putValue("CustomerCode", record.getRawValue("CustomerCode"));
                                bookingData.putValue("CustomerSource", record.getRawValue("CustomerSource"));
                                holder.setData(bundle.getData());
                                toReferralFragment(holder, bookingData);
                            }
                        }
                    });
                } else {
                    // Every other type, such as 4, 7 or an unparsed 0, gets at most the
                    // customer-detail entry, and only when extraActionEnabled is set.
                    DataNode record = currentRecord;
                    List<ActionItem> items = new ArrayList<>();
                    if (extraActionEnabled) {
                        items.add(ActionItem.createItem(context, 37, 111));
                    }
                    showQuickActionV(v, record, items, new ActionItem.IndexListener() {
                        @Override
                        public void onSelected(int index) {
                            if (index == 111) {
                                openCustomerDetail();
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.private_customer_trace, null);
    }

    @Override
    public void onDestroy() {
        // The cancel task goes to removeTask before the base teardown runs.
        removeTask(loadTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (!hasCachedData()) {
            reload();
        }
    }

    /**
     * Static adapter that keeps an explicit host reference for navigation. Row 0 is always a null
     * placeholder that draws only the starting dot, so real records occupy positions 1 onward.
     */
    private static class TimelineAdapter extends PagedListFragment.RecordAdapter {

        private TransferDetailFragment host;

        private TimelineAdapter(TransferDetailFragment host, Context context, List<DataNode> dataSet) {
            super(context, dataSet);
            this.host = host;
        }

        @Override
        public void replaceRows(List<DataNode> rows) {
            super.replaceRows(rows);
            // 一定要加，用于占位
            if (this.rows.size() > 0 && this.rows.get(0) != null) {
                this.rows.add(0, null);
            }
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.private_customer_referral__item_2, null);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                holder.contentView = (TextView) convertView.findViewById(R.id.inner_text);
                holder.lineTop = (ImageView) convertView.findViewById(R.id.inner_img_2);
                holder.dotView = (ImageView) convertView.findViewById(R.id.inner_img_3);
                holder.lineBottom = (ImageView) convertView.findViewById(R.id.inner_img_4);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.inner_img_arrow);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.inner_layout_1);
                holder.arrowView.setOnClickListener(arrowClickListener);
                holder.arrowView.setTag(holder);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (position == 0) {
                // 0号位置做占位用
                holder.lineTop.setVisibility(View.GONE);
                holder.contentLayout.setVisibility(View.GONE);
                holder.dotView.setImageResource(R.drawable.ic_time_dot_referral);
                holder.lineBottom.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.GONE);
            } else {
                // 正常的item
                holder.position = position;
                DataNode record = rows.get(position);
                holder.titleView.setText(record.getRawValue("DoDate"));
                holder.contentView.setText(record.getRawValue("DoContent"));
                holder.titleView.setVisibility(View.VISIBLE);
                holder.lineTop.setVisibility(View.VISIBLE);
                holder.contentLayout.setVisibility(View.VISIBLE);
                final String idType = record.getRawValue("IDType");
                // The arrow shows only for ContractID or BookingID entries, the two targets
                // arrowClickListener can open.
                if ("ContractID".equals(idType) || "BookingID".equals(idType)) {
                    holder.arrowView.setVisibility(View.VISIBLE);
                } else {
                    holder.arrowView.setVisibility(View.GONE);
                }
                // The last row hides its bottom line with INVISIBLE, which keeps row height, so
                // the timeline ends at the final dot. With the placeholder counted, 3 records give
                // getCount() 4, and position 3 is the last row.
                if (position == getCount() - 1) {
                    holder.lineBottom.setVisibility(View.INVISIBLE);
                } else {
                    holder.lineBottom.setVisibility(View.VISIBLE);
                }
                // Entries whose OwnedEmpID is the current user's get the "current" background and
                // dot, and all others get the normal style.
                if (App.empID.equals(record.getRawValue("OwnedEmpID"))) {
                    // 本经纪人的
                    holder.contentLayout.setBackgroundResource(R.drawable.ic_time_current);
                    holder.dotView.setImageResource(R.drawable.ic_time_dot_current);
                } else {
                    // 其他经纪人的
                    holder.contentLayout.setBackgroundResource(R.drawable.ic_time_normal);
                    holder.dotView.setImageResource(R.drawable.ic_time_dot_normal);
                }
            }
            return convertView;
        }

        /**
         * The arrow's tag is its ViewHolder, so the record is looked up by the position stored in
         * the last getView. ContractID opens the contract screen with QuerySource "1". Any other
         * type opens the audit detail with BookingID; since the arrow shows only for ContractID
         * and BookingID, that means a BookingID entry.
         */
        private View.OnClickListener arrowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ViewHolder subHolder = (ViewHolder) v.getTag();
                final DataNode record = rows.get(subHolder.position);
                if (subHolder.arrowView == v) {
                    String idType = record.getRawValue("IDType");
                    if ("ContractID".equals(idType)) {
                        DataNode data = new DataNode();
                        data.putValue("QuerySource", "1");
                        data.putValue("ContractID", record.getRawValue("ID"));
                        host.toDetailFragment(ContractOperationFragment.class, data, "1");
                    } else {
                        DataNode data = new DataNode();
                        data.putValue("BookingID", record.getRawValue("ID"));
                        host.toDetailFragment(AuditDetailFragment.class, data, "1");
                    }
                }
            }
        };

        /**
         * Cached child views of one timeline row. position is valid only after getView has bound a
         * non-placeholder row.
         */
        class ViewHolder {
            ImageView lineTop;
            ImageView dotView;
            ImageView lineBottom;
            ImageView arrowView;
            TextView titleView;
            TextView contentView;
            LinearLayout contentLayout;
            int position;
        }
    }
}
