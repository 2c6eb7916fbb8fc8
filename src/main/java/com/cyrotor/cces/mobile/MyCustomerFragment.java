/*
 * Shows the signed-in employee's own customers as a paged, filterable list, with optional visit
 * tabs, a batch-selection mode and per-row action menus. fetchPage turns the tab index and a
 * pseudo "_EstateID" filter into real query conditions, always pinned to App.empID, and sends them
 * through App.sessionManager. Tab choice, batch mode and checked rows are written to the bundle
 * backup and App.signCache in onStop and read back in onActivityCreated. CustomerListAdapter draws
 * the rows and opens detail or action screens through its owner fragment. ActionGridAdapter is a
 * generic icon grid used for the batch popup.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.draneren.ActionItem;
import com.cyrotor.bagency.popup.PopupMenu;
import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.pulldown.PullSearchListMenu;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.referral.NewTask;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.util.SearchFilters;
import com.cyrotor.cces.view.SegmentedRadioButton;
import com.cyrotor.cces.view.SegmentedRadioGroup;
import com.cyrotor.cces.view.ViewUtils;
import com.cyrotor.other.attention.CustomerFormFragment;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * My Customer Fragment
 */
public class MyCustomerFragment extends SearchListFragment {

    /**
     * Tab captions, indexed by tab position; the same strings are also stored as the CustomerClass
     * condition label when a tab other than 0 is chosen.
     */
    private static final String[] VISIT_FILTER_LABELS = new String[]{"所有", "已到访", "未到访"};

    /**
     * Index of the active tab (0, 1 or 2); -1 means not yet set, which onActivityCreated replaces
     * with the saved "_RadioPosition" or 1.
     */
    private int selectedTab = -1;
    /**
     * Mirrors the adapter's batch flag; it decides whether the right title button opens the batch
     * popup or starts creating a customer.
     */
    private boolean batchMode;
    /**
     * Key under which the checked-row flags are parked in App.signCache between onStop and the
     * next onActivityCreated.
     */
    private String cacheKey = this.getClass().getSimpleName();
    private boolean canCreate = MenuOptions.isCustomerAddEnabled();
    /**
     * When false, the tab row is hidden and every tab-related branch below is skipped, so
     * radioButtons stays null.
     */
    private boolean showTabs = !App.isSpecialUser;

    private SegmentedRadioGroup radioGroup;
    private SegmentedRadioButton[] radioButtons;

    private CustomerListAdapter adapter;

    @Override
    protected Result loadFirstPage(DataNode... params) {
        QueryBuilder query = createQueryParams();
        query.addEquals("CustomerID", params[0].getRawValue("CustomerID"));
        String queryParams = query.toJson();
        return App.sessionManager.getMyCustomerInfo(queryParams, App.buildUserParams());
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
        // Builds the page query from the shared search conditions, then adds the tab and estate
        // conditions before the request.
        QueryBuilder query = buildQueryParams();
        query.setPageIndex(pageIndex);
        DataNode selected = adapter.getSelected();
        if (selected != null) {
            System.out.println(selected.toJsonString());
        }

        // Tab 1 asks for CustomerClass of 2 or more and tab 2 for 1 or less; tab 0 adds no class
        // condition.
        if (showTabs) {
            switch (selectedTab) {
                case 1:
                    query.addGreaterOrEqual("CustomerClass", "2");
                    break;
                case 2:
                    query.addLessOrEqual("CustomerClass", "1");
                    break;
            }

            // 保存客户等级
            if (bundle.getOrCreate("SearchItem").getRawValue("CustomerClass") == null && selectedTab > 0) {
                bundle.getOrCreate("SearchItem").putValue("CustomerClass", VISIT_FILTER_LABELS[selectedTab]);
            }
        }

        // "_EstateID" is a client-side pseudo condition: 1 means this estate, 2 means any other
        // estate, 0 means no estate condition. For example 2 becomes EstateID not equal to
        // App.estateID. It is removed before sending; without it at all, the query defaults to
        // this estate.
        if (query.hasCondition("_EstateID")) {
            int type = NumberUtils.parseIntOrZero(query.getCondition("_EstateID").getRawValue("Value"));
            if (type == 1) {
                query.addEquals("EstateID", App.estateID);
            } else if (type == 2) {
                query.addNotEqual("EstateID", App.estateID);
            }
            query.removeByName("_EstateID");
        } else {
            query.addEquals("EstateID", App.estateID);
        }
        // Inserted at index 0 so the owner condition comes first among the conditions serialized
        // by toJson.
        query.insertEquals("OwnedEmpID", App.empID, 0);
        String queryParams = query.toJson();
        return App.sessionManager.getMyCustomerInfo(queryParams, App.buildUserParams());
    }

    @Override
    protected void onFilterChanged(DataNode item) {
        super.onFilterChanged(item);
        if (showTabs) {
            if (item.getRawValue("CustomerClass") != null) {
                String value = item.getRawValue("CustomerClass");
                // The value may be a display name; it is swapped for the matching SelectItem
                // "Value" of the CustomerClass option when one exists.
                List<DataNode> optionItems = bundle.getList("SearchItem");
                for (int i = 0, count = optionItems.size(); i < count; i++) {
                    DataNode dataNode = optionItems.get(i);

                    if ("CustomerClass".equals(dataNode.getRawValue("ItemCode"))) {
                        List<DataNode> array = dataNode.getChildren("SelectItem");
                        for (int jk = 0, size = array.size(); jk < size; jk++) {
                            DataNode object = array.get(jk);
                            if (object.getRawValue("Name").equals(value)) {
                                value = object.getRawValue("Value");
                                break;
                            }
                        }
                    }
                }

                // Same mapping as applyConditions: "3" gives tab 1, "0" gives tab 2, and anything
                // unparseable becomes -1 and selects tab 0.
                int customerClass = NumberUtils.parseIntOrDefault(value, -1);
                if (customerClass >= 2) {
                    selectedTab = 1;
                } else if (customerClass >= 0) {
                    selectedTab = 2;
                } else {
                    selectedTab = 0;
                }
                radioButtons[selectedTab].setChecked(true);
            }
        }
    }

    @Override
    protected void clearConditions(String itemCode) {
        // Saved EstateID
        String estateID = bundle.getItem("SearchItem").getRawValue("_EstateID");
        super.clearConditions(itemCode);
        // Recover EstateID
        bundle.getItem("SearchItem").putValue("_EstateID", estateID);
    }

    @Override
    public void applyConditions(String childName, DataNode values) {
        if (values != null && values.containsKey("CustomerClass")) {
            int customerClass = NumberUtils.parseIntOrDefault(values.getRawValue("CustomerClass"), -1);
            if (customerClass >= 2) {
                selectedTab = 1;
            } else if (customerClass >= 0) {
                selectedTab = 2;
            } else {
                selectedTab = 0;
            }
        }
        super.applyConditions(childName, values);
    }

    @Override
    protected void setCondition(String name, String value, String label) {
        // Saved EstateID
        String estateID = bundle.getItem("SearchItem").getRawValue("_EstateID");
        super.setCondition(name, value, label);
        // Recover EstateID
        bundle.getItem("SearchItem").putValue("_EstateID", estateID);
    }

    @Override
    public void loadSelectedItem() {
        if (showTabs && selectedTab == 2) {
            DataNode item = adapter.getSelected();
            if (Helpers.DeleteFlag.isDeleteFlag(item)) {
                adapter.removeItem(item);
                return;
            }
        }
        super.loadSelectedItem();
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        // The date fields are registered before super.onActivityCreated runs, ahead of any
        // superclass setup that may use them.
        initDateSection(
                new String[]{"ReceptionDate", "来访日期"},
                new String[]{"CallDate", "来电日期"},
                new String[]{"FollowTime", "跟进日期"},
                new String[]{"LastFollowTime", "最后跟进日期"});

        super.onActivityCreated(type, savedInstanceState);
        bundle.putBackupString("_CurType", "1");
        if (showTabs) {
            // Only on first creation is the tab restored from the "_RadioPosition" backup written
            // in onStop, defaulting to 1 when none was saved.
            if (selectedTab == -1) {
                selectedTab = NumberUtils.parseIntOrDefault(bundle.getBackup().getRawValue("_RadioPosition"), 1);
            }

            if (bundle.getBackup().getRawValue("_RadioPosition") != null) {
            }
        }

        // resetList creates the adapter and radioButtons; batch restore and onFilterChanged below
        // use them, so this must run first.
        if (ifCreateView()) {
            resetList();
        }
        // The "_ifMass" flag is read once and cleared straight away, so batch mode is restored
        // only on the first recreation after onStop.
        batchMode = "1".equals(bundle.getBackup().getRawValue("_ifMass"));
        bundle.getBackup().putValue("_ifMass", (String) null);

        if (restoreSearchState()) {
            if (batchMode) {
                // Checked flags saved in onStop are reapplied and the cache entry is emptied; if
                // none were saved, batch mode starts with nothing checked.
                if (App.signCache.get(cacheKey) != null) {
                    adapter.setBatchModeChecked(true, App.signCache.get(cacheKey));
                    App.signCache.put(cacheKey, null);
                } else {
                    adapter.setBatchMode(true);
                }
                setTitleLeftBtn("取消", false);
                setTitleRightBtn("操作");
            }
        } else {
            setSearchFlag("PersonCustomer");
        }
    }

    private void resetList() {
        // The radio group is always looked up because, with tabs hidden, its parent view is
        // collapsed instead.
        radioGroup = (SegmentedRadioGroup) findViewById(R.id.radio_layout);
        if (showTabs) {
            // Each button's index is stored as its tag, which onClick casts back to Integer. The
            // group must have at most three children, one per caption.
            radioButtons = new SegmentedRadioButton[radioGroup.getChildCount()];
            for (int i = 0, size = radioButtons.length; i < size; i++) {
                radioButtons[i] = (SegmentedRadioButton) radioGroup.getChildAt(i);
                radioButtons[i].setTag(i);
                radioButtons[i].setText(VISIT_FILTER_LABELS[i]);
                radioButtons[i].setOnClickListener(this);
            }
            radioButtons[selectedTab].setChecked(true);
        } else {
            ((View) radioGroup.getParent()).setVisibility(View.GONE);
        }

        setTitle("我的客户");
        if (canCreate) {
            setTitleRightBtn("新增");
        }
        setTitleLeftBtn("批量操作", false);

        // The adapter starts with no items; pages arrive later through the list machinery.
        adapter = new CustomerListAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    public void onClick(View v) {
        // Tab buttons are recognised by type and their index comes from the tag set in resetList;
        // every other click is dispatched by view id.
        if (v instanceof SegmentedRadioButton) {
            // When no search item is loaded yet, a tab click keeps the tab and triggers the server
            // search, whose first page reads selectedTab.
            int option = (Integer) v.getTag();
            if (hasSearchItem()) {
                selectTab(option);
            } else {
                selectedTab = option;
                searchFromServer();
            }
        } else {
            switch (v.getId()) {
                // The left title button toggles batch mode; leaving it restores "新增" only when
                // creating customers is allowed, else hides the right button.
                case R.id.titlebar_btn_left:
                    if (adapter != null) {
                        if (batchMode) {
                            setTitleLeftBtn("批量操作", false);
                            if (canCreate) {
                                setTitleRightBtn("新增");
                            } else {
                                showTitleRightBtn(false);
                            }
                            batchMode = false;
                            adapter.setBatchMode(false);
                        } else {
                            batchMode = true;
                            adapter.setBatchMode(true);

                            setTitleLeftBtn("取消");
                            setTitleRightBtn("操作");
                        }
                    }
                    break;
                // The right title button opens the batch action popup in batch mode and starts
                // creating a customer otherwise.
                case R.id.titlebar_btn_other:
                    if (batchMode) {
                        final List<DataNode> items = adapter.getCheckedItems();

                        // Stops here when no row is checked, so the popup never acts on an empty
                        // selection.
                        if (items.size() == 0) {
                            DialogUtils.showToast(context, "请先选择！");
                            return;
                        }

                        ActionItem[] actions;
                        // The popup offers an extra third entry only when the estate filter reads
                        // "其它盘", the "other estates" option of the filter built in onCreateView.
                        final String estate = getCondition("_EstateID");
                        if ("其它盘".equals(estate)) {
                            actions = new ActionItem[]{
                                    ActionItem.createItem(context, 14, 0),
                                    ActionItem.createItem(context, 15, 1),
                                    ActionItem.createItem(context, 5, 2)
                            };
                        } else {
                            actions = new ActionItem[]{
                                    ActionItem.createItem(context, 14, 0),
                                    ActionItem.createItem(context, 15, 1)
                            };
                        }

                        final PopupMenu menu = new PopupMenu(context);
                        menu.setAdapter(new ActionGridAdapter(context, actions) {
                            @Override
                            public void onActionSelected(ActionHolder ActionHolder) {
                                menu.dismiss();
                                // Branches on action id 0, 1 or 2: group SMS after confirmation, a
                                // new task for the checked rows, or pulling the checked rows into
                                // this estate.
                                int tag = ActionHolder.action.getActionId();
                                if (tag == 0) {
                                    DialogUtils.showConfirmWithTitle(MyCustomerFragment.this.context, "提示", "是否群发短信？", new DialogUtils.ClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Phone numbers of all checked rows are gathered into
                                            // one list and handed to a single SMS intent with an
                                            // empty body.
                                            ArrayList<String> numbers = new ArrayList<>();
                                            for (int i = 0, charge = items.size(); i < charge; i++) {
                                                MobileBaseFragment.getTelephones(numbers, items.get(i));
                                            }
                                            IntentUtils.sendSmsToList(MyCustomerFragment.this.context, numbers, "");
                                        }
                                    }, null);
                                } else if (tag == 1) {
                                    // The current bundle data goes along with the checked rows
                                    // under "LItem"; "_RequestType" is set so onEnterAnimationEnd
                                    // knows on return that a task was being added.
                                    ObjectCache.DataHolder dateHolder = new ObjectCache.DataHolder();
                                    dateHolder.setData(bundle.getData());
                                    dateHolder.putList("LItem", items);
                                    bundle.putBackupString("_RequestType", "AddTask");
                                    to(NewTask.class, dateHolder);
                                } else if (tag == 2) {
                                    pullInCustomers(items);
                                }
                            }
                        });
                        menu.show(v);
                    } else {
                        chooseAgentAndOpen();
                    }
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        }
    }

    /**
     * Tab 0 removes the CustomerClass condition; tabs 1 and 2 set it to their caption as both
     * value and label. The list then reloads with a progress dialog.
     */
    private void selectTab(int position) {
        selectedTab = position;
        if (selectedTab > 0) {
            setCondition("CustomerClass", VISIT_FILTER_LABELS[selectedTab], VISIT_FILTER_LABELS[selectedTab]);
        } else {
            clearConditions("CustomerClass");
        }
        reloadWithDialog();
    }

    /**
     * Sends a request to set or clear the VIP mark on one customer and shows a progress dialog
     * while it runs.
     */
    private void setVipFlag(final DataNode item, final boolean vip) {
        pageTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                DataNode request = new DataNode();
                request.putValue("CustomerID", item.getRawValue("CustomerID"));
                request.putValue("VIPDoType", vip ? "1" : "0");
                request.putValue("EstateID", App.estateID);
                request.putValue("EmpID", App.empID);
                request.putValue("CompanyPath", App.companyPath);
                return App.sessionManager.setVipCustomer(request.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result Result) {
                // On success only the local "FlagVIP" value is updated and the list redrawn, with
                // no reload; on failure the result shows its own message.
                if (Result.isSuccess()) {
                    DialogUtils.showToast(context, Result.getMessage());
                    item.putValue("FlagVIP", vip ? "1" : "0");
                    adapter.notifyDataSetChanged();
                } else {
                    Result.show(context);
                }
            }
        };
        pageTask.setProgressDialog("正在操作中...");
        pageTask.execute(new XmlBuilder());
    }

    /**
     * Asks the server to move the given customers into this estate and to the current employee.
     */
    private void pullInCustomers(final List<DataNode> items) {
        pageTask = new SafeTask(context) {
            @Override
            public Result doInBackground(XmlBuilder... params) {
                DataNode request = new DataNode();
                request.putValue("AcceptEmpID", App.empID);
                request.putValue("CompanyPath", App.companyPath);
                request.putValue("OperateName", App.empName);
                request.putValue("OperateCon", "私客拉入");
                request.putValue("CustomerPlatform", "2");
                request.putValue("CustomerSource", "3");
                request.putValue("EstateID", App.estateID);

                // Each entry carries only the name, ID and code of its customer, under the
                // "TaskInfoItem" children.
                List<DataNode> array = new ArrayList<>();
                for (int i = 0, size = items.size(); i < size; i++) {
                    DataNode node = new DataNode();
                    node.putValue("CustName", items.get(i).getRawValue("CustName"));
                    node.putValue("CustomerID", items.get(i).getRawValue("CustomerID"));
                    node.putValue("CustomerCode", items.get(i).getRawValue("CustomerCode"));
                    array.add(node);
                }
                request.putChildren("TaskInfoItem", array);

                return App.sessionManager.privateCustPullIn(request.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result Result) {
                if (Result.isSuccess()) {
                    DialogUtils.showToast(context, Result.getMessage());
                    // Reloads after success so pulled-in rows show with their new estate.
                    reloadWithDialog();
                } else {
                    Result.show(context);
                }
            }
        };
        pageTask.setProgressDialog("正在操作中...");
        pageTask.execute(new XmlBuilder());
    }

    /**
     * Wraps one row in a list so single-row and batch pull-ins share one request path.
     */
    private void pullInCustomer(DataNode item) {
        List<DataNode> items = new ArrayList<>();
        items.add(item);
        pullInCustomers(items);
    }


    /**
     * When agents are shown, the user first picks an agent from a pull-up list and that agent node
     * is passed on; otherwise an empty node is passed.
     */
    private void chooseAgentAndOpen() {
        if (MenuOptions.isAgentShown()) {
            new PullSearchListMenu(context,
                    getMainBaseAct().getContentLayout(),
                    new PullSearchListMenu.SearchCallback() {

                        @Override
                        public boolean showSearchBar() {
                            return false;
                        }

                        @Override
                        public boolean compare(DataNode ds1, DataNode ds2) {
                            return super.compare(ds1, ds2);
                        }

                        @Override
                        public List<DataNode> onPostExecute(Context context, ApiResult result) {
                            // Rows are taken from "Obj" then "rows" of the response; any missing
                            // step throws, is swallowed, and the menu gets null.
                            List<DataNode> list = null;
                            try {
                                DataNode d = result.getData();
                                DataNode data = d.getChild("Obj");
                                list = data.getChildren("rows");
                            } catch (Exception e) {
                            }
                            return list;
                        }

                        @Override
                        public ApiResult doInBackground(HttpTask task, String keyword) {
                            DataNode request = new DataNode();
                            request.putValue("EstateID", App.estateID);
                            Result apiResult = App.sessionManager.getAgentInfo(request.toJsonString(),
                                    App.buildUserParams());
                            // Rewraps the app's Result as the ApiResult the menu expects, copying
                            // code, message and data.
                            ApiResult a = new ApiResult(apiResult.getCode(), apiResult.getMessage());
                            a.setData(apiResult.getData());
                            return a;
                        }

                        @Override
                        public String getShowStr(DataNode ds) {
                            return ds.getRawValue("MoAgentTitle");
                        }

                        @Override
                        public void success(int position, DataNode item) {
                            openDetailPage(item);
                        }

                        @Override
                        public String getTitleStr() {
                            return "请选择代理";
                        }
                    }).show();
        } else {
            openDetailPage(new DataNode());
        }
    }

    private void openDetailPage(DataNode item) {
        // The special user type goes to the customer form, reusing an existing "_CanSearch" node
        // or creating one; others get a fresh node each time.
        if (MenuOptions.isSpecialUserType()) {
            DataNode condition = bundle.getItem("_CanSearch");
            if (condition == null) {
                condition = new DataNode();
                bundle.putData("_CanSearch", condition);
            }
            to(CustomerFormFragment.class, CustomerFormFragment.newInstance(condition, item));
        } else {
            // The same new "_CanSearch" node is stored both in this bundle and in the holder, so
            // changes made by the detail screen are visible here. The chosen item travels under
            // "__Data" in the holder's backup.
            ObjectCache.DataHolder dataHolder = new ObjectCache.DataHolder();
            DataNode condition = new DataNode();
            bundle.putData("_CanSearch", condition);
            dataHolder.putData("_CanSearch", condition);
            dataHolder.getBackup().putChild("__Data", item);
            to(ReferralDetailFragment.class, dataHolder);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        // Whenever saved search items arrive, the estate filter is appended before they are
        // applied. Its values 1, 2 and 0 are the ones fetchPage converts into EstateID conditions.
        setResultListener(new ResultListener() {
            @Override
            public void onResult(List<DataNode> items) {
                if (items != null) {
                    items.add(SearchFilters.buildSplitFilterWithDefault("来源楼盘", "_EstateID",
                            "0",
                            "本盘,其它盘,全部",
                            "1,2,0", 0, false));
                }
                applyMySearch(items);
            }
        });
        return inflater.inflate(R.layout.main_customer_private, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        // Runs only when returning from the new-task screen started in batch mode; the request
        // flag is cleared so it fires once.
        if ("AddTask".equals(bundle.getBackup().getRawValue("_RequestType"))) {
            bundle.putBackupString("_RequestType", (String) null);
            if ("1".equals(bundle.getString("_CanSearch"))) {
                bundle.putString("_CanSearch", "0");
                // When "_CanSearch" was set to "1", it is reset to "0" and the adapter gets its
                // own items again, redrawing the list without a server call.
                adapter.setItems(adapter.items);
            }
        }
        super.onEnterAnimationEnd();
        // Loads from the server when no search item exists yet.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    @Override
    public void onStop() {
        // Saves checked rows, batch mode ("1" or null) and the tab index for onActivityCreated to
        // restore.
        App.signCache.put(cacheKey, adapter.checkedFlags);
        bundle.putBackupString("_ifMass", batchMode ? "1" : null);
        bundle.putBackupString("_RadioPosition", selectedTab + "");
        super.onStop();
    }

    // <editor-fold desc="Inner classes">
    private static class CustomerListAdapter extends SearchListAdapter {

        /**
         * Horizontal name margins in pixels; both the batch and normal branches of getView apply
         * the second value.
         */
        private int[] paddings = new int[]{ViewUtils.dpToPx(8f), ViewUtils.dpToPx(0)};
        /**
         * The fragment that owns this static adapter; every screen change and server call from a
         * row goes through it.
         */
        private MyCustomerFragment owner;

        private String latestFollowTime;
        /**
         * Adapter-side batch flag that decides whether rows show checkboxes, toggle on click and
         * take selection.
         */
        private boolean batchMode;

        /**
         * Builds a row's action menu. Calls and SMS are always offered; rows of this estate also
         * get the VIP toggle (when enabled), further actions and one more for low-class rows,
         * while rows of other estates get only the pull-in action.
         */
        private View.OnClickListener actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's tag is the row holder, whose position is refreshed on every bind,
                // so it points at the row now shown.
                CustomerHolder record = (CustomerHolder) v.getTag();
                final DataNode item = items.get(record.position);
                setSelected(item);

                // Offers clearing the mark when the row is already VIP (case 10 below) and setting
                // it otherwise (case 11).
                ActionItem vipAction = null;
                if (MenuOptions.isVipPowerEnabled()) {
                    if (item.isChecked("FlagVIP")) {
                        vipAction = ActionItem.createItem(context, 30, 10);
                    } else {
                        vipAction = ActionItem.createItem(context, 29, 11);
                    }
                }

                List<ActionItem> actions = new ArrayList<>();
                actions.add(ActionItem.createItem(context, 1, 0));
                actions.add(ActionItem.createItem(context, 2, 1));

                // The third argument of each createItem call is matched by a case in the switch
                // below.
                if (item.getValueOrEmpty("EstateID").equals(App.estateID)) {
                    if (vipAction != null) {
                        actions.add(vipAction);
                    }

                    actions.add(ActionItem.createItem(context, 4, 2));
                    actions.add(ActionItem.createItem(context, 7, 3));
                    actions.add(ActionItem.createItem(context, 8, 4));

                    if (isLowClass(item)) {
                        actions.add(ActionItem.createItem(context, 10, 5));
                    }
                    actions.add(ActionItem.createItem(context, 9, 6));
                } else {
                    actions.add(ActionItem.createItem(context, 5, 20));
                }

                // to pullup action
                owner.showPullUpMenu(item, actions, new ActionItem.IndexListener() {
                    @Override
                    public void onSelected(int menuSelect) {
                        ObjectCache.DataHolder dateHolder;
                        // Case 3 stores a fresh "_CanSearch" node in the owner's bundle before
                        // copying its data; the other screen cases copy the data as it is.
                        switch (menuSelect) {
                            case 0:
                                owner.realizeCall(item);
                                break;
                            case 1:
                                owner.realizeSMS(item);
                                break;
                            case 2:
                                dateHolder = new ObjectCache.DataHolder();
                                dateHolder.setData(owner.bundle.getData());
                                owner.toFollowFragment(dateHolder, item);
                                break;
                            case 3:
                                dateHolder = new ObjectCache.DataHolder();
                                owner.bundle.putData("_CanSearch", new DataNode());
                                dateHolder.setData(owner.bundle.getData());
                                owner.toReserveFragment(dateHolder, item);
                                break;
                            case 5:
                                owner.toInforPerfectFragment(item, null);
                                break;
                            case 4:
                                dateHolder = new ObjectCache.DataHolder();
                                dateHolder.setData(owner.bundle.getData());
                                owner.toReferralFragment(dateHolder, item);
                                break;
                            case 6:
                                owner.toInforPerfectFragment(item, "2");
                                break;
                            case 10:
                                owner.setVipFlag(item, false);
                                break;
                            case 11:
                                owner.setVipFlag(item, true);
                                break;
                            // Pulling a row from another estate asks for confirmation first.
                            case 20:
                                DialogUtils.showConfirmWithTitle(context, "提示", "是否确定拉入本盘？"
                                        , new DialogUtils.ClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                owner.pullInCustomer(item);
                                            }
                                        }, null);
                                break;
                        }
                    }
                });
            }
        };

        /**
         * Views of one row, cached on the row view and on its checkbox and action button so clicks
         * can find the row position.
         */
        private class CustomerHolder {
            int position;
            CheckBox checkBox;
            TextView nameView;
            TextView infoView;
            TextView levelView;
            TextView statusView;
            TextView dateView;
            TextView tagView;
            TextView tagView2;
            ImageView actionButton;
            Drawable actionImage;
            TextView estateView;
            ImageView warnIcon;
            ImageView tradeIcon;
            ImageView followUpIcon;
            ImageView sealIcon;
            TextView labelsView;
            ImageView flowIcon;
        }

        @Override
        public void setRowBackground(View view, int position, boolean selected) {
            super.setRowBackground(view, position, batchMode ? false : selected);
        }

        @Override
        public void setSelected(DataNode selected) {
            super.setSelected(batchMode ? null : selected);
        }

        @Override
        public void setItems(List<DataNode> items) {
            super.setItems(items);
            if (this.items.size() > 0) {
                latestFollowTime = DateUtils.completeDate(this.items.get(0).getRawValue("LastFollowTime"));
            }
        }

        public CustomerListAdapter(MyCustomerFragment owner, Context context, List<DataNode> items) {
            super(context, items);
            this.owner = owner;
            if (this.items.size() > 0) {
                latestFollowTime = DateUtils.completeDate(this.items.get(0).getRawValue("LastFollowTime"));
            }
        }

        /**
         * Allocates a fresh, all-false flag array sized to the current items, so entering or
         * leaving batch mode clears every check.
         */
        public void setBatchMode(boolean batch) {
            this.batchMode = batch;
            this.checkedFlags = new boolean[this.items.size()];
            if (this.items.size() > 0) {
                latestFollowTime = DateUtils.completeDate(items.get(0).getRawValue("LastFollowTime"));
            }
            notifyDataSetChanged();
        }

        /**
         * Reuses flags saved in onStop; the array must be at least as long as the item list, since
         * getView reads it by row position.
         */
        public void setBatchModeChecked(boolean batch, boolean[] flags) {
            this.batchMode = batch;
            this.checkedFlags = flags;
            if (this.items.size() > 0) {
                latestFollowTime = DateUtils.completeDate(items.get(0).getRawValue("LastFollowTime"));
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomerHolder holder;
            // Views are built once per recycled row and reused afterwards through the holder in
            // the view's tag.
            if (convertView == null) {
                holder = new CustomerHolder();

                convertView = inflater.inflate(R.layout.main_customer_private__item_2_new, null);

                holder.checkBox = (CheckBox) convertView.findViewById(R.id.inner_check);
                holder.nameView = (TextView) convertView.findViewById(R.id.inner_title);
                holder.infoView = (TextView) convertView.findViewById(R.id.inner_text);
                holder.levelView = (TextView) convertView.findViewById(R.id.inner_text_2);
                holder.statusView = (TextView) convertView.findViewById(R.id.inner_text_3);
                holder.dateView = (TextView) convertView.findViewById(R.id.inner_text_4);
                holder.tagView = (TextView) convertView.findViewById(R.id.inner_text_7);
                holder.tagView2 = (TextView) convertView.findViewById(R.id.inner_text_8);
                holder.estateView = (TextView) convertView.findViewById(R.id.inner_estate);
                holder.actionButton = (ImageView) convertView.findViewById(R.id.inner_img_2);
                // The layout's original action icon is kept so it can be put back after the view
                // was last used for a Status "9" row.
                holder.actionImage = holder.actionButton.getDrawable();
                holder.warnIcon = (ImageView) convertView.findViewById(R.id.inner_img);
                holder.tradeIcon = (ImageView) convertView.findViewById(R.id.inner_img_3);
                holder.followUpIcon = (ImageView) convertView.findViewById(R.id.inner_img_4);
                holder.flowIcon = (ImageView) convertView.findViewById(R.id.inner_img_5);
                holder.sealIcon = (ImageView) convertView.findViewById(R.id.inner_img_seal);
                holder.labelsView = (TextView) convertView.findViewById(R.id.inner_estate_labels);

                convertView.setTag(holder);
                holder.checkBox.setTag(holder);
                holder.actionButton.setTag(holder);
                holder.actionButton.setOnClickListener(actionClickListener);
                holder.estateView.setVisibility(View.VISIBLE);

                convertView.setOnClickListener(rowClickListener);
                holder.checkBox.setOnClickListener(rowClickListener);
            } else {
                holder = (CustomerHolder) convertView.getTag();
            }

            DataNode item = items.get(position);
            // Updated on every bind because a recycled view may have shown another position
            // before.
            holder.position = position;

            // Rows with Status "9" never show a checkbox, and the row click listener does not
            // toggle them either.
            if (batchMode) {
                if ("9".equals(item.getRawValue("Status"))) {
                    holder.checkBox.setVisibility(View.GONE);
                } else {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
                holder.checkBox.setChecked(checkedFlags[position]);
                ((LinearLayout.LayoutParams) holder.nameView.getLayoutParams()).leftMargin = paddings[1];
            } else {
                holder.checkBox.setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) holder.nameView.getLayoutParams()).leftMargin = paddings[1];
            }

            // Status "9" rows swap the action icon and lose the action listener; other rows get
            // both back, which matters when views are recycled.
            if ("9".equals(item.getRawValue("Status"))) {
                holder.actionButton.setImageResource(R.drawable.ic_inner_btn_goover);
                holder.actionButton.setOnClickListener(null);
            } else {
                holder.actionButton.setImageDrawable(holder.actionImage);
                holder.actionButton.setOnClickListener(actionClickListener);
            }
            holder.nameView.setText(item.getRawValue("CustName"));
            holder.infoView.setText(getPhone(item));
            holder.levelView.setText(item.getRawValue("CustomerLevelName"));
            holder.estateView.setText(item.getRawValue("EstateName"));

            updateWarnIcons(item, holder);
            bindBuyInfo(holder.statusView, holder.tagView, holder.tagView2, item);
            holder.dateView.setText(item.getRawValue("CustomerDate"));

            if (isFlowFlagShown(item)) {
                holder.flowIcon.setVisibility(View.VISIBLE);
            } else {
                holder.flowIcon.setVisibility(View.GONE);
            }

            if (MenuOptions.isVipPowerEnabled()) {
                if (item.isChecked("FlagVIP")) {
                    holder.sealIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.sealIcon.setVisibility(View.GONE);
                }
            } else {
                holder.sealIcon.setVisibility(View.GONE);
            }

            // labels
            holder.labelsView.setText(item.getRawValue("EstateLabelList"));
            // setText with a null value leaves empty text, so a row without labels hides the
            // labels view.
            if (holder.labelsView.getText().length() == 0) {
                holder.labelsView.setVisibility(View.GONE);
            } else {
                holder.labelsView.setVisibility(View.VISIBLE);
            }

            setRowBackground(convertView, position, isSelected(item));
            return convertView;
        }

        private boolean isFlowFlagShown(DataNode item) {
            return "1".equals(item.getRawValue("IsShowFlowFlag"));
        }

        /**
         * Picks a source icon from "CustomerSource" (6 and 7 share one), and a scanned QR code
         * replaces it. The trade mark then takes the second slot, or the first when there is no
         * source icon. For example source 4 with "FlagTrade" shows both icons, while source 2 with
         * "FlagTrade" shows only the trade icon in the first slot.
         */
        private void updateWarnIcons(DataNode node, CustomerHolder holder) {
            int last = -1;
            switch (NumberUtils.parseIntOrDefault(node.getRawValue("CustomerSource"), -1)) {
                case 1:
                    last = R.drawable.ic_warn_dian;
                    break;
                case 4:
                    last = R.drawable.ic_warn_zhuan;
                    break;
                case 5:
                    last = R.drawable.ic_warn_tong;
                    break;
                case 6:
                case 7:
                    last = R.drawable.ic_warn_gong;
                    break;
            }
            if (node.isChecked("IsScanQRCode")) {
                last = R.drawable.ic_warn_sao;
            }

            if (last != -1) {
                holder.warnIcon.setImageResource(last);
                holder.warnIcon.setVisibility(View.VISIBLE);

                if (node.isChecked("FlagTrade")) {
                    holder.tradeIcon.setImageResource(R.drawable.ic_warn_trade);
                    holder.tradeIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.tradeIcon.setVisibility(View.INVISIBLE);
                }

            } else {
                // INVISIBLE, not GONE, keeps the icon's space so rows stay aligned.
                holder.tradeIcon.setVisibility(View.INVISIBLE);
                if (node.isChecked("FlagTrade")) {
                    holder.warnIcon.setImageResource(R.drawable.ic_warn_trade);
                    holder.warnIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.warnIcon.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Row and checkbox clicks share this listener, since both carry the holder as their tag.
         */
        private View.OnClickListener rowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomerHolder tag = (CustomerHolder) v.getTag();
                final DataNode item = items.get(tag.position);
                setSelected(item);

                // In batch mode the click flips the row's flag and checkbox, except for Status "9"
                // rows.
                if (batchMode) {
                    if (!"9".equals(item.getRawValue("Status"))) {
                        checkedFlags[tag.position] = !checkedFlags[tag.position];
                        tag.checkBox.setChecked(checkedFlags[tag.position]);
                    }
                } else {
                    // Permissions attached to the item for the detail screen: none for Status "9"
                    // rows; otherwise a fixed set, plus "p_zhuanlaifang" for low-class rows.
                    DataNode permission = new DataNode();
                    if (!"9".equals(item.getRawValue("Status"))) {
                        permission.putValue("p_dianhua", "1");
                        permission.putValue("p_duanxin", "1");

                        permission.putValue("p_genjin", "1");
                        permission.putValue("p_yuyue", "1");
                        permission.putValue("p_zhaunjie", "1");

                        if (isLowClass(item)) {
                            permission.putValue("p_zhuanlaifang", "1");
                        }

                        permission.putValue("p_wanshan", "1");
                    }
                    item.putChild("_Permissions", permission);
                    // "laru" is set only for rows of another estate when private-customer pull-in
                    // is allowed; otherwise the value is cleared, overwriting one left from an
                    // earlier click.
                    if (!item.getValueOrEmpty("EstateID").equals(App.estateID) &&
                            MenuOptions.isPrivateCustomerPullAllowed()) {
                        item.putValue("_CanOperType", "laru");
                    } else {
                        item.putValue("_CanOperType", "");
                    }
                    owner.toDetailFragmentNew(item);
                }
            }
        };
    }
    //</editor-fold>

    public static abstract class ActionGridAdapter extends BaseAdapter {

        /**
         * Abstract grid of action items; subclasses only implement onActionSelected, which
         * receives the tapped cell's holder.
         */
        private int iconSize = ScreenUtil.dpToPx(24);
        private int iconPadding = ScreenUtil.dpToPx(4);

        private Context context;
        private LayoutInflater inflater;
        private ActionItem[] actions;
        /**
         * Each cell's tag is its holder, so the callback gets the action currently bound to that
         * cell.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionSelected((ActionHolder) view.getTag());
            }
        };

        abstract public void onActionSelected(ActionHolder actionHolder);

        public ActionGridAdapter(Context context, ActionItem[] items) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
            this.actions = items;
        }

        @Override
        public int getCount() {
            return actions.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the action; callers use the holder passed to
            // onActionSelected instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup paramViewGroup) {
            View itemView;
            ActionHolder holder;
            // New cells get a 24dp icon with 4dp padding, centred vertically in its row; recycled
            // cells keep that setup.
            if (convertView == null) {
                itemView = inflater.inflate(R.layout.main_home__project_item, null);
                holder = new ActionHolder();
                holder.titleView = (TextView) itemView.findViewById(R.id.inner_title);
                holder.iconView = (ImageView) itemView.findViewById(R.id.inner_img);

                ((LinearLayout) holder.iconView.getParent()).setGravity(Gravity.CENTER_VERTICAL);
                holder.iconView.getLayoutParams().width = iconSize;
                holder.iconView.getLayoutParams().height = iconSize;
                holder.iconView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                holder.iconView.setLayoutParams(holder.iconView.getLayoutParams());

                itemView.setOnClickListener(itemClickListener);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (ActionHolder) itemView.getTag();
            }

            // Label, icon, position and action are rebound on every call so a recycled cell
            // reports the right action.
            ActionItem action = actions[pos];
            holder.titleView.setText(action.getLabel());

            holder.iconView.setImageDrawable(action.getIcon());
            holder.position = pos;
            holder.action = action;

            return itemView;
        }

        /**
         * Per-cell views plus the bound position and action; the action is what onActionSelected
         * reads its id from.
         */
        class ActionHolder {
            int position;
            TextView titleView;
            ImageView iconView;
            ActionItem action;
        }
    }
}
