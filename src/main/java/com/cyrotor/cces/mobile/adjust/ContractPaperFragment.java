/*
 * Shows a paged, searchable list of contracts for the current estate and lets the user act on one
 * contract or on many at once. Each row's CanOperType, a comma-separated list of action tokens,
 * decides which actions its pull-up menu offers and whether the row can be checked in batch mode.
 * Single and batch confirm or unconfirm both go through confirmContracts, which posts ContractIDs
 * and then removes rows, reloads, or refreshes the selected row. The ContractConfirm search
 * condition, together with the Power permissions read by readBatchPermissions, decides which title
 * buttons appear. batchMode and the adapter's checkedFlags are saved in onStop and restored in
 * onActivityCreated.
 */
package com.cyrotor.cces.mobile.adjust;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;

import java.util.ArrayList;
import java.util.List;

//合同与放款完善
public class ContractPaperFragment extends SearchListFragment {
    /**
     * Created in initViews with a null list. The title-bar handlers, onSearchChanged and onStop
     * read and change its selectMode and checkedFlags directly, so it must exist before any of
     * them runs.
     */
    private ContractPaperAdapter contractAdapter;
    /**
     * Select-all toggle in the title bar. It is visible only while batch mode is shown and the
     * ContractConfirm condition is "否" or "是".
     */
    private TextView selectAllButton;
    /**
     * Set by readBatchPermissions from the ",BatchPaperConfirm," token in Power. When the
     * condition is "否", it decides whether updateTitleButtons shows a batch-confirm button.
     */
    private boolean canBatchConfirm=false;
    /**
     * Set by readBatchPermissions from the ",BatchPaperUnConfirm," token in Power. When the
     * condition is "是", it decides whether updateTitleButtons shows a batch-unconfirm button.
     */
    private boolean canBatchUnconfirm=false;
    /**
     * Key into App.signCache, under which onStop stores checkedFlags and onActivityCreated reads
     * them back once. It is the runtime simple class name, so every instance of this fragment
     * shares one entry.
     */
    private String cacheKey=getClass().getSimpleName();
    /**
     * True while the list is in multi-select mode. It survives onStop through the "_ifMass" backup
     * value, which is "1" or null.
     */
    private boolean batchMode;

    /**
     * Binds contract rows and holds the select-mode switch; checkedFlags, items, context and
     * inflater are inherited from SearchListAdapter. All row views share two click listeners, and
     * each listener finds its row through the ViewHolder stored as the clicked view's tag.
     */
    private static class ContractPaperAdapter extends SearchListAdapter
    {
        /**
         * Icon resources for the more button; bindMoreButton sets the first entry on every bind.
         */
        private int[] moreIcons;
        /**
         * When true, taps toggle entries in checkedFlags instead of opening menus or detail pages,
         * and setSelected stops highlighting rows.
         */
        private boolean selectMode;  //列表项是否可选
        /**
         * The fragment that performs navigation, phone calls and server requests for actions
         * chosen from a row.
         */
        private ContractPaperFragment owner;

        public ContractPaperAdapter(final ContractPaperFragment owner, final Context context, final List<DataNode> list){
           super(context, list);
            this.moreIcons=new int[]{R.drawable.ic_inner_btn_more_2,R.drawable.btn_imgbtn_audit,R.drawable.bg_imgbtn_anti_audit};
            this.owner=owner;
        }

        /**
         * Handles taps on the more button. In select mode it toggles the row's flag exactly as a
         * row tap does. Otherwise it builds a pull-up menu from the row's CanOperType tokens and
         * dispatches the chosen index.
         */
        private View.OnClickListener moreClickListener =new View.OnClickListener(){

            @Override
            public void onClick(final View view) {
                // getView refreshes the tag's position on every bind, so a recycled view still
                // maps to the row it currently shows.
                final ViewHolder viewHolder = (ViewHolder)view.getTag();
                if (ContractPaperAdapter.this.selectMode) {
                    // A row whose checkbox is hidden has neither PaperConfirm nor PaperUnConfirm,
                    // so it cannot be toggled.
                    if (viewHolder.checkBox.isShown()) {
                        // The flag is flipped first and the checkbox is then set from it, which
                        // keeps the array and the visible box in step.
                        ContractPaperAdapter.this.checkedFlags[viewHolder.position] = !ContractPaperAdapter.this.checkedFlags[viewHolder.position];
                        viewHolder.checkBox.setChecked(ContractPaperAdapter.this.checkedFlags[viewHolder.position]);
                    }
                }
                else {
                    // The row is highlighted before its menu opens.
                    final DataNode node = (DataNode)ContractPaperAdapter.this.items.get(viewHolder.position);
                    ContractPaperAdapter.this.setSelected(node);
                    String canOperType = node.getValueOrEmpty("CanOperType");
                    List<ActionItem> list = new ArrayList<ActionItem>();
                    final ActionItem item=null;
                    // For example, ",AddPaper,EditPaper," splits into "", "AddPaper" and
                    // "EditPaper". Empty or unrecognised tokens add no menu item.
                    final String[] v = canOperType.split(",");
                    if (v != null && v.length > 0) {
                        int length = v.length;
                        // Each recognised token adds one menu item, in the order the tokens
                        // appear. The third createItem argument is the value the listener below
                        // tests: 2 for AddPaper, 0 for EditPaper, 1 for EditLoanRates, 20 for
                        // PaperConfirm, 21 for PaperUnConfirm, 31 for PaperOnlineRecord and 32 for
                        // PaperUnOnlineRecord.
                        for (int i = 0; i < length; i++) {

                            if ("AddPaper".equals(v[i])) {
                                 list.add(item.createItem(ContractPaperAdapter.this.context, 33, 2));
                            }
                            else {
                                if ("EditPaper".equals(v[i])) {
                                    list.add(item.createItem(ContractPaperAdapter.this.context, 34, 0));
                                    continue;
                                }
                                if ("EditLoanRates".equals(v[i])) {
                                     list.add(item.createItem(ContractPaperAdapter.this.context, 35, 1));

                                    continue;
                                }
                                if ("PaperConfirm".equals(v[i])) {
                                    list.add(item.createItem(ContractPaperAdapter.this.context, 39, 20));
                                    continue;
                                }
                                if ("PaperUnConfirm".equals(v[i])) {
                                     list.add(item.createItem(ContractPaperAdapter.this.context, 40, 21));
                                    continue;
                                }
                                if ("PaperOnlineRecord".equals(v[i])) {
                                     list.add(item.createItem(ContractPaperAdapter.this.context, 41, 31));
                                 continue;
                                 }
                                if ("PaperUnOnlineRecord".equals(v[i])) {
                                     list.add(item.createItem(ContractPaperAdapter.this.context, 42, 32));

                                }
                            }
                        }

                    }

                    // The listener receives one of the indices above, or -1.
                    ContractPaperAdapter.this.owner.showPullUpMenu(node, list, new ActionItem.IndexListener()
                    {
                        @Override
                        public void onSelected(final int i) {
                            // Index -1 starts a call through realizeCall. An empty ContactNumber
                            // is first filled from the row's Mobile value.
                            if (i == -1) {
                                if (node.isEmpty("ContactNumber")) {
                                    node.putValue("ContactNumber", node.getRawValue("Mobile"));
                                }
                                ContractPaperAdapter.this.owner.realizeCall(node);
                            }
                            else {
                                // EditPaper (0) and EditLoanRates (1) open the same edit page with
                                // modes "1" and "2". AddPaper (2) opens it with no mode argument.
                                if (i == 0) {
                                    ContractPaperAdapter.this.owner.toFragment(ContractEditPage.class, node, "1");
                                }

                                else if (i == 1) {
                                    ContractPaperAdapter.this.owner.toFragment(ContractEditPage.class, node, "2");
                                }

                                else if (i == 2) {
                                    ContractPaperAdapter.this.owner.toFragment(ContractEditPage.class, node);
                                }

                                else if (i == 20) {
                                    DialogUtils.showConfirm(ContractPaperAdapter.this.context, "\u662f\u5426\u786e\u8ba4\uff1f", new DialogUtils.ClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int n) {
                                            owner.confirmSingleContract(true, node);
                                        }
                                    }, null);
                                }
                                else if (i == 21) {
                                    DialogUtils.showConfirm(ContractPaperAdapter.this.context, "\u662f\u5426\u53cd\u786e\u8ba4\uff1f", new DialogUtils.ClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int n) {
                                            owner.confirmSingleContract(false, node);
                                        }
                                    }, null);
                                }
                                else if (i == 31) {
                                    ContractPaperAdapter.this.owner.toFragment(OnlineSignPage.class, node, "1");
                                }
                                else if (i == 32) {
                                    DialogUtils.showConfirm(ContractPaperAdapter.this.context, "\u662f\u5426\u53cd\u7f51\u7b7e\uff1f", new DialogUtils.ClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int n) {
                                            owner.revokeOnlineRecord(node);
                                        }
                                    }, null);
                                }
                            }
                        }
                    });

                }
            }

        };
        /**
         * Shared by the row view, its title and its checkbox. In select mode it toggles the row's
         * flag. Otherwise it highlights the row, sets QuerySource to "1" and opens the operation
         * detail page with "5".
         */
        private View.OnClickListener itemClickListener =new View.OnClickListener(){

            @Override
            public void onClick(final View view) {
                final ViewHolder tag = (ViewHolder)view.getTag();
                if (ContractPaperAdapter.this.selectMode) {
                    // A tap on the CheckBox first changes the box natively; setChecked then sets
                    // it to the newly flipped flag, so box and flag still agree.
                    if (tag.checkBox.isShown()) {
                        ContractPaperAdapter.this.checkedFlags[tag.position] = !ContractPaperAdapter.this.checkedFlags[tag.position];
                        tag.checkBox.setChecked(ContractPaperAdapter.this.checkedFlags[tag.position]);
                    }
                }
                else {
                    final DataNode node =  (DataNode)ContractPaperAdapter.this.items.get(tag.position);
                    ContractPaperAdapter.this.setSelected(node);
                    // QuerySource is written into the row's own node before that node is handed to
                    // the detail page.
                    node.putValue("QuerySource", "1");
                    ContractPaperAdapter.this.owner.toDetailFragment(ContractOperationFragment.class, node, "5");
                }
            }
        };

        /**
         * Per-row cache of child views plus the position last bound to them, reused whenever a row
         * view is recycled.
         */
        private class ViewHolder
        {
            int position;
            CheckBox checkBox;
            ImageView moreButton;
            ImageView sealImage;
            ImageView sealImage2; //TODO 目前没用到
            TextView contractNoView;
            TextView incomeView;
            TextView loanStatusView;
            TextView paperStatusView;
            TextView priceView;
            TextView propertyNameView;
            TextView secondaryTextView;
            TextView mobileView;
            TextView squareView;
            TextView statusView;
            TextView titleView;
        }
        /**
         * The icon is reset on each bind because views are recycled. The button shows only when
         * CanOperType is longer than one character, so "" or a lone "," hides it. INVISIBLE keeps
         * the button's space in the row.
         */
        private void bindMoreButton(final ViewHolder viewHolder, final DataNode node, final boolean b) {
            viewHolder.moreButton.setImageResource(this.moreIcons[0]);
            if (node.getValueOrEmpty("CanOperType").length() > 1) {
                viewHolder.moreButton.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.moreButton.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void setSelected(final DataNode node) {
            // In select mode the base class receives null, so no row is highlighted while rows are
            // being checked.
            super.setSelected(this.selectMode ? null : node);
        }

        /**
         * Replaces checkedFlags with a new array sized to the current item count, so entering or
         * leaving select mode starts with nothing checked. For example, 12 items give 12 false
         * flags.
         */
        public void setSelectMode(final boolean selectMode) {
            this.selectMode = selectMode;
            this.checkedFlags = new boolean[this.items.size()];
            this.notifyDataSetChanged();
        }

        /**
         * With checkAll false every flag is cleared. With checkAll true, each row is checked only if it offers
         * the action for the current mode: PaperConfirm when isConfirm is true, PaperUnConfirm when it is
         * false. All other rows are unchecked, so rows that cannot be acted on are never part of a
         * batch.
         */
        public void selectAllItems(final boolean checkAll, final boolean isConfirm) {
            if (checkAll) {
                for (int size = items.size(), i = 0; i < size; ++i) {
                    final String valueOrEmpty = items.get(i).getValueOrEmpty("CanOperType");
                    if (isConfirm) {
                        // The token must have a comma on each side. ",EditPaper,PaperConfirm,"
                        // matches, but "PaperConfirm,EditPaper" does not, because nothing comes
                        // before its first token.
                        if (valueOrEmpty.indexOf(",PaperConfirm,") >= 0) {
                            this.checkedFlags[i] = true;
                        }
                        else {
                            this.checkedFlags[i] = false;
                        }
                    }
                    else if (valueOrEmpty.indexOf(",PaperUnConfirm,") >= 0) {
                        this.checkedFlags[i] = true;
                    }
                    else {
                        this.checkedFlags[i] = false;
                    }
                }
            }
            else {
                // Clearing walks the length of the flags array itself rather than the item count.
                for (int length = this.checkedFlags.length, j = 0; j < length; ++j) {
                    this.checkedFlags[j] = false;
                }
            }
            this.notifyDataSetChanged();
        }

        /**
         * Installs a saved flags array unchanged; onActivityCreated uses it with the array cached
         * in onStop. getView indexes this array by row position, so it must be at least as long as
         * the item list.
         */
        public void setSelectState(final boolean selectMode, final boolean[] checkedFlags) {
            this.selectMode = selectMode;
            this.checkedFlags = checkedFlags;
            this.notifyDataSetChanged();
        }

        @Override
        public View getView(final int n, View view, final ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A view is inflated and wired only when none is recycled. Listeners are attached once
            // and read the row from the holder tag, so rebinding only updates position, text and
            // visibility.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = this.inflater.inflate(R.layout.main_contract_clause__item, null);
                viewHolder.checkBox = (CheckBox)view.findViewById(R.id.inner_check);
                viewHolder.titleView = (TextView)view.findViewById(R.id.inner_title);
                viewHolder.mobileView = (TextView)view.findViewById(R.id.inner_text);
                viewHolder.secondaryTextView = (TextView)view.findViewById(R.id.inner_text_2);
                viewHolder.priceView = (TextView)view.findViewById(R.id.inner_text_3);
                viewHolder.squareView = (TextView)view.findViewById(R.id.inner_text_4);
                viewHolder.propertyNameView = (TextView)view.findViewById(R.id.inner_text_5);
                viewHolder.incomeView = (TextView)view.findViewById(R.id.inner_text_6);
                viewHolder.paperStatusView = (TextView)view.findViewById(R.id.inner_text_7);
                viewHolder.loanStatusView  = (TextView)view.findViewById(R.id.inner_text_8);
                viewHolder.statusView = (TextView)view.findViewById(R.id.inner_text_9);
                viewHolder.contractNoView = (TextView)view.findViewById(R.id.inner_text_num);
                viewHolder.moreButton = (ImageView)view.findViewById(R.id.inner_img_2);
                viewHolder.sealImage = (ImageView)view.findViewById(R.id.inner_img_seal);
                viewHolder.sealImage2 = (ImageView)view.findViewById(R.id.inner_img_seal_2);
                // inner_img_6 and the contract number are always made visible for this list.
                view.findViewById(R.id.inner_img_6).setVisibility(View.VISIBLE);
                viewHolder.contractNoView.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setTag(viewHolder);
                viewHolder.checkBox.setOnClickListener(this.itemClickListener);
                view.setTag(viewHolder);
                viewHolder.moreButton.setTag(viewHolder);
                viewHolder.moreButton.setOnClickListener(this.moreClickListener);
                view.setOnClickListener(this.itemClickListener);
                viewHolder.titleView.setTag(viewHolder);
                viewHolder.titleView.setOnClickListener(this.itemClickListener);
            }
            else {
                viewHolder = (ViewHolder)view.getTag();
            }
            final DataNode node = this.items.get(n);
            // The position must be updated on every bind, because the shared listeners use it to
            // index items and checkedFlags.
            viewHolder.position = n;
            viewHolder.titleView.setText(node.getRawValue("CustName"));
            // The phone number is shown masked through App.maskPhone.
            viewHolder.mobileView.setText(App.maskPhone(node.getRawValue("Mobile")));
            viewHolder.priceView.setText(node.getRawValue("Price"));
            viewHolder.squareView.setText(node.getRawValue("Square"));
            viewHolder.propertyNameView.setText(node.getRawValue("PropertyName"));
            String valueOrEmpty = node.getValueOrEmpty("ContractNo");
            String s = node.getValueOrEmpty("totalIncome");
            viewHolder.contractNoView.setText(valueOrEmpty);
            // valueOrEmpty is reused here after the contract number has been set. An empty
            // totalIncome is shown as "0".
            if (s.length() == 0) {
                valueOrEmpty = "0";
            }
            else {
                valueOrEmpty = s;
            }
            viewHolder.incomeView.setText(valueOrEmpty);
            // Empty paper or loan status labels are set to GONE so they take no space.
            if (node.isEmpty("PaperStatusString")) {
                viewHolder.paperStatusView.setVisibility(View.GONE);
            }
            else {
                viewHolder.paperStatusView.setText(node.getRawValue("PaperStatusString"));
                viewHolder.paperStatusView.setVisibility(View.VISIBLE);
            }
            if (node.isEmpty("LoanStatusString")) {
                viewHolder.loanStatusView.setVisibility(View.GONE);
            }
            else {
                viewHolder.loanStatusView.setText(node.getRawValue("LoanStatusString"));
                viewHolder.loanStatusView.setVisibility(View.VISIBLE);
            }
            viewHolder.statusView.setText(node.getRawValue("StatusString"));
            // The checkbox state comes from checkedFlags[n]. The box is shown and enabled when
            // CanOperType contains PaperConfirm or PaperUnConfirm anywhere, with no commas
            // required, unlike selectAllItems. Other rows get an invisible, disabled box. The more
            // button is removed while selecting.
            if (this.selectMode) {
                viewHolder.checkBox.setChecked(this.checkedFlags[n]);
                final String valueOrEmpty2 = node.getValueOrEmpty("CanOperType");
                if (valueOrEmpty2.indexOf("PaperConfirm") >= 0 || valueOrEmpty2.indexOf("PaperUnConfirm") >= 0) {
                    viewHolder.checkBox.setEnabled(true);
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                }
                else {
                    viewHolder.checkBox.setEnabled(false);
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                }
                viewHolder.moreButton.setVisibility(View.GONE);
            }
            else {
                // Outside select mode the checkbox is removed, and bindMoreButton decides whether
                // the more button shows.
                viewHolder.checkBox.setVisibility(View.GONE);
                this.bindMoreButton(viewHolder, node, false);
            }
            // The row background shows whether this node is the highlighted one; setSelected
            // passes null in select mode, so no highlight appears then.
            this.setRowBackground(view, n, this.isSelected(node));
            return view;
        }
    }

    /**
     * Sends one contract as a one-element list with reload false, so on success the list is
     * patched through the single-row branch of confirmContracts.
     */
    private void confirmSingleContract(final boolean confirm, final DataNode item) {
        final List<DataNode> list =new ArrayList<DataNode>();
        list.add(item);
        this.confirmContracts(false, confirm, list);
    }

    /**
     * Posts a confirm (ContractConfirm "1") or unconfirm ("0") request covering every node in
     * items. reload is true for batch requests and decides how the list is updated afterwards. The
     * new task is stored in pageTask, replacing any earlier reference.
     */
    private void confirmContracts(final boolean reload, final boolean confirm,final List<DataNode> items) {
        this.pageTask = new SafeTask(this.context) {

            public Result request(XmlBuilder... cs) {
                final DataNode dataNode = new DataNode();
                final List<DataNode> list= new ArrayList<DataNode>();
                DataNode dataNode2 = new DataNode();
                // Each node is reduced to its ContractID under ContractInfoItem. For example, two
                // nodes with ContractID 7 and 9 give two children, each holding only that ID.
                for (int i = 0, size = items.size(); i < size; ++i) {
                    dataNode2 = new DataNode();
                    dataNode2.putValue("ContractID", items.get(i).getRawValue("ContractID"));
                    list.add(dataNode2);
                }
                dataNode.putChildren("ContractInfoItem", list);
                if(confirm == true) {
                    dataNode.putValue("ContractConfirm", "1");//确认--是
                }
                else {
                    dataNode.putValue("ContractConfirm", "0");//反确认--否
                }
                return App.sessionManager.modifyContractPaperConfirm(dataNode.toJsonString(), App.buildUserParams());
            }

            public void handleResult(final Result result) {
                if (result.isOk()) {
                    // An OK result with code "2" is shown as an alert. Dismissing it reloads the
                    // whole list only for batch requests; for a single row, the list is left as it
                    // is.
                    if ("2".equals(result.getCode())) {
                        DialogUtils.showAlert(this.context, result.getMessage(), new DialogUtils.ClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int n) {
                                if (reload) {
                                    ContractPaperFragment.this.reloadWithDialog();
                                }
                            }
                        });
                    }
                    else {
                        this.showToast(result.getMessage());
                        // For a batch, the sent rows are removed from the adapter without fetching
                        // again.
                        if (reload) {
                            ContractPaperFragment.this.contractAdapter.removeItems(items);
                        }
                        else {
                            // For a single row, the changed row is removed when the
                            // ContractConfirm condition holds either of the two values tested
                            // here. For any other condition value, loadSelectedItem is called
                            // instead.
                            String contractConfirmState = ContractPaperFragment.this.getCondition("ContractConfirm");
                            if (("\u5426".equals(contractConfirmState)) || ("\u662f".equals(contractConfirmState))) {
                                ContractPaperFragment.this.contractAdapter.removeItems(items);

                            }
                            else {
                                ContractPaperFragment.this.loadSelectedItem();
                            }
                        }
                    }
                }
                else {
                    // Failed results are reported by Result.show.
                    result.show(this.context);
                }
            }

            // doInBackground and onPostExecute only forward to request and handleResult.
            @Override
            public Result doInBackground(XmlBuilder... cs) {
                return request(cs);
            }

            @Override
            public void onPostExecute(Result result) {
                handleResult(result);
            }
        };
        this.pageTask.setProgressDialog("正在操作中...");
        // request never reads the single empty XmlBuilder argument.
        this.pageTask.execute(new XmlBuilder[]{ new XmlBuilder() });
    }

    /**
     * Sends only the row's ContractID to savePaperUnOnlineRecord. On success it shows the server
     * message and calls loadSelectedItem; on failure it shows the result. It also replaces
     * pageTask.
     */
    private void revokeOnlineRecord(final DataNode node) {
        this.pageTask = new SafeTask(this.context) {

            public Result request(final XmlBuilder... array) {
                final DataNode dataNode = new DataNode();
                dataNode.putValue("ContractID", node.getRawValue("ContractID"));
                return App.sessionManager.savePaperUnOnlineRecord(dataNode.toJsonString(), App.buildUserParams());
            }

            public void handleResult(final Result result) {
                if (result.isOk()) {
                    this.showToast(result.getMessage());
                    ContractPaperFragment.this.loadSelectedItem();
                }
                else {
                    result.show(this.context);
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... array) {
                return request(array);
            }

            @Override
            public void onPostExecute(Result result) {
                handleResult(result);
            }
        };
        this.pageTask.setProgressDialog("正在操作中...");
        this.pageTask.execute(new XmlBuilder[]{ new XmlBuilder() });
    }

    /**
     * Reads the Power string from the backup's "_Data2" child; without that child, both batch
     * permissions are false. Tokens need a comma on each side, so Power ",BatchPaperConfirm,View,"
     * enables batch confirm only. It runs on activity creation and again after every page load.
     */
    private void readBatchPermissions() {
        if(this.bundle.getBackup().getChild("_Data2")!=null) {
            String power=this.bundle.getBackup().getChild("_Data2").getValueOrEmpty("Power");
            if(power.indexOf(",BatchPaperConfirm,")>=0) {//合同确认
                this.canBatchConfirm=true;
            }
            else {
                this.canBatchConfirm=false;
            }
            if(power.indexOf(",BatchPaperUnConfirm,")>=0) {//合同反确认
                    this.canBatchUnconfirm=true;
                }
            else {
                this.canBatchUnconfirm=false;
            }
        }
        else {
            this.canBatchConfirm=false;
            this.canBatchUnconfirm=false;
        }

    }

    /**
     * The select-all button is handled by this fragment's onClick under titlebar_btn_other2. The
     * adapter starts with a null list and pull refresh is turned on.
     */
    private void initViews() {
        this.setTitle("合同与放款完善　");
        this.setTitleLeftBtn("返回");
        this.selectAllButton =(TextView) this.findViewById(R.id.titlebar_btn_other2);
        this.selectAllButton.setText("全选");
        this.selectAllButton.setOnClickListener(this);
        this.contractAdapter = new ContractPaperAdapter(this, this.context, null);
        this.listView.setAdapter(this.contractAdapter);
        this.setPullEnabled(true);
    }

    /**
     * Sets the title buttons from the ContractConfirm condition, the matching permission and
     * batchMode. With "否" and canBatchConfirm, batch mode shows "确认" plus select-all, and normal
     * mode shows "批量确认". "是" with canBatchUnconfirm does the same with the unconfirm labels. Every
     * other combination hides the right button and select-all.
     */
    private void updateTitleButtons()
    {
        String contractConfirmState = ContractPaperFragment.this.getCondition("ContractConfirm");
        if("否".equals(contractConfirmState)) {//靠筛选里的“是否合同确认”条件
            if(this.canBatchConfirm) {//根据是否有“批量合同确认”权限显示按钮及按钮文字
                if(this.batchMode) {//根据列表界面当前控件状态显示按钮及按钮文字
                    this.setTitleRightBtn("确认");
                    this.selectAllButton.setVisibility(View.VISIBLE);
                } else {
                    this.setTitleRightBtn("批量确认");
                    this.selectAllButton.setVisibility(View.GONE);
                }
            } else {
                this.setTitleRightBtn("",false);
                this.selectAllButton.setVisibility(View.GONE);
            }
        } else if("是".equals(contractConfirmState)) {
            if(this.canBatchUnconfirm) {
                if(this.batchMode) {
                    this.setTitleRightBtn("反确认");
                    this.selectAllButton.setVisibility(View.VISIBLE);
                } else {
                    this.setTitleRightBtn("批量反确认");
                    this.selectAllButton.setVisibility(View.GONE);
                }
            } else {
                this.setTitleRightBtn("",false);
                this.selectAllButton.setVisibility(View.GONE);
            }
        }  else {
            this.setTitleRightBtn("",false);
            this.selectAllButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the batch-mode labels that updateTitleButtons would show, without checking
     * permissions. It is called right after batch mode starts or is restored.
     */
    private void showBatchTitleButtons()
    {
        String contractConfirmState = ContractPaperFragment.this.getCondition("ContractConfirm");
        if("否".equals(contractConfirmState)) {
            this.setTitleRightBtn("确认");
            this.selectAllButton.setVisibility(View.VISIBLE);
        } else if ("是".equals(contractConfirmState)) {
            this.setTitleRightBtn("反确认");
            this.selectAllButton.setVisibility(View.VISIBLE);
        } else {
            this.setTitleRightBtn("",false);
            this.selectAllButton.setVisibility(View.GONE);
        }

    }


    /**
     * Requests the given page with the current search conditions plus App.estateID, signed with
     * the contract-list search menu options.
     */
    @Override
    protected Result fetchPage(final int pageIndex, final boolean reload) {
        final QueryBuilder query = this.buildQueryParams();
        query.setPageIndex(pageIndex);
        query.addEquals("EstateID", App.estateID);
        final String json = query.toJson();
        return App.sessionManager.getContractList(json,App.buildSignedParams(MenuOptions.getContractListSearch()));
    }

    /**
     * Same query as fetchPage, fixed to page 1 and narrowed to array[0]'s ContractID, so array
     * must hold at least one node.
     */
    @Override
    protected Result loadFirstPage(final DataNode... array) {
        final QueryBuilder query = this.buildQueryParams();
        query.setPageIndex(1);
        query.addEquals("EstateID", App.estateID);
        query.addEquals("ContractID", array[0].getRawValue("ContractID"));
        final String json = query.toJson();
        return App.sessionManager.getContractList(json,App.buildSignedParams(MenuOptions.getContractListSearch()));
    }

    /**
     * Permissions are read again after the base class has handled each loaded page.
     */
    @Override
    public void onPageLoaded(final int n, final boolean b, final SearchListAdapter searchListAdapter, final Result result) {
        super.onPageLoaded(n, b, searchListAdapter, result);
        this.readBatchPermissions();
    }

    @Override
    protected void refreshConditionViews() {
        super.refreshConditionViews();
        this.onSearchChanged();
    }

    @Override
    public void onActivityCreated(final int n, final Bundle bundle) {
    // Registers five date filters, each given as a field key with its label, before the base class
    // setup runs.
    this.initDateSection(new String[] { "ContractDate", "成交日期" }, new String[] { "AuditDate", "审核日期" }, new String[] { "AchieveReportDate", "上数日期" }, new String[] { "PaperDate", "合同日期" }, new String[] { "ContractConfirmDate", "合同确认日期" });
        super.onActivityCreated(n, bundle);
        // Views are wired only when ifCreateView is true; otherwise the existing adapter and
        // button stay in use.
        if (this.ifCreateView()) {
            this.initViews();
        }
        // Restores batchMode from "_ifMass", which onStop writes as "1" or null.
        this.batchMode="1".equals(this.bundle.getBackup().getRawValue("_ifMass"));
        this.readBatchPermissions();
        // Without a search item, only the search flag is set here; the first server search starts
        // in onEnterAnimationEnd.
        if (!this.hasSearchItem()) {
            this.setSearchFlag("ContractCompleteInfo");
        }
        else {
            if (this.batchMode) {
                // Cached flags are applied once and the cache entry is then cleared, so they are
                // not applied again. Without a cached array, select mode starts with nothing
                // checked.
                if (App.signCache.get(this.cacheKey)!=null) {
                    this.contractAdapter.setSelectState(true,App.signCache.get(this.cacheKey));
                    App.signCache.put(this.cacheKey,null);
                }
                else {
                    this.contractAdapter.setSelectMode(true);
                }
                this.setTitleLeftBtn("取消", false);
                this.showBatchTitleButtons();
            }
            else {
                this.updateTitleButtons();
            }
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {

            // In batch mode the left button acts as cancel: it clears the cached flags, leaves
            // batch mode, restores the labels and unchecks every row. It navigates back only
            // outside batch mode.
            case R.id.titlebar_btn_left: {
                if (this.batchMode) {
                    App.signCache.put(this.cacheKey,null);
                    this.batchMode = false;
                    this.setTitleLeftBtn("返回");
                    this.updateTitleButtons();
                    this.contractAdapter.setSelectMode(false);
                    break;
                }
                super.back();
                break;
            }
            // The first press enters batch mode. A press in batch mode sends the checked rows
            // after confirmation.
            case R.id.titlebar_btn_other: {
                if (this.contractAdapter != null) {
                    if (this.batchMode) {
                        final List<DataNode> selected = this.contractAdapter.getCheckedItems();
                        if (selected.size() == 0) {
                            DialogUtils.showToast(this.context, "请先选择！");
                        }
                        else {
                            // When the condition is neither "否" nor "是", a non-empty selection
                            // does nothing.
                            String contractConfirmState = this.getCondition("ContractConfirm");
                            if( "否".equals(contractConfirmState)) {
                                DialogUtils.showConfirm(this.context, "是否批量确认？", new DialogUtils.ClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int n) {
                                        // reload true sends the batch path, so on success the
                                        // confirmed rows are removed from the list.
                                        ContractPaperFragment.this.confirmContracts(true, true, selected);
                                    }
                                }, null);
                            } else if ("是".equals(contractConfirmState)) {
                                DialogUtils.showConfirm(this.context, "是否批量反确认？", new DialogUtils.ClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, final int n) {
                                        ContractPaperFragment.this.confirmContracts(true, false, selected);
                                    }
                                }, null);
                            }

                        }
                        break;
                    }
                    else {
                        this.batchMode=true;
                        this.contractAdapter.setSelectMode(true);
                        this.setTitleLeftBtn("取消", false);
                        this.showBatchTitleButtons();
                        break;
                    }
                }
                break;
            }
            case R.id.titlebar_btn_other2: {
                // confirm decides which action's rows get checked. It stays false for any
                // condition other than "否", so "是" or any other value checks rows offering
                // PaperUnConfirm.
                if(this.contractAdapter.getCount()>0) {//当前有数据时才允许“全选、反选”
                    boolean confirm=false;
                    String contractConfirmState = this.getCondition("ContractConfirm");
                    if( "否".equals(contractConfirmState)) {
                        confirm=true;
                    } else if("是".equals(contractConfirmState)) {
                        confirm=false;
                    }
                    // Any checked row decides the toggle: if one is checked, every row is
                    // cleared, otherwise rows are checked by action. This reads checkedFlags,
                    // so it relies on the flags array being sized to the current items.
                    boolean anyChecked=false;
                    for (boolean flag : this.contractAdapter.checkedFlags) {
                        if (flag) {
                            anyChecked=true;
                            break;
                        }
                    }
                    if(anyChecked) {//有选中项时全部取消
                        this.contractAdapter.selectAllItems(false,confirm);
                    } else {
                        this.contractAdapter.selectAllItems(true,confirm);
                    }

                }
                break;
            }
            default: {
                super.onClick(view);
                break;
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final Bundle bundle) {
        return layoutInflater.inflate(R.layout.home_customer_referral,null);

    }

    /**
     * When there is no search item, the first server search waits until the enter animation has
     * finished.
     */
    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if(!this.hasSearchItem()) {
            searchFromServer();
        }
    }

    /**
     * Stores checkedFlags under cacheKey, and batchMode as "_ifMass" ("1" or null), before
     * super.onStop. onActivityCreated reads both to restore the select state.
     */
    @Override
    public void onStop() {
        App.signCache.put(this.cacheKey,this.contractAdapter.checkedFlags);
        this.bundle.putBackupString("_ifMass",this.batchMode?"1":null);
        super.onStop();
    }

    /**
     * Every branch ends the same way whatever the condition and permissions: batchMode becomes
     * false, the left button returns to "返回", and select mode, if on, is left through
     * setSelectMode(false), which resets the flags. updateTitleButtons then relabels the buttons
     * for the new condition.
     */
    @Override
    public void onSearchChanged() {
        String contractConfirmState = this.getCondition("ContractConfirm");
        if( "否".equals(contractConfirmState)) {
            if(this.canBatchConfirm) {
                this.batchMode = false;
                this.setTitleLeftBtn("返回", false);
                if (this.contractAdapter.selectMode) {
                    this.contractAdapter.setSelectMode(false);
                }

            } else {
                batchMode = false;
                this.setTitleLeftBtn("返回", false);
                if (this.contractAdapter.selectMode) {
                    this.contractAdapter.setSelectMode(false);
                }
            }
        } else if ("是".equals(contractConfirmState)) {
            if(this.canBatchUnconfirm) {
                this.batchMode = false;
                this.setTitleLeftBtn("返回", false);
                if (this.contractAdapter.selectMode) {
                    this.contractAdapter.setSelectMode(false);
                }
            } else {
                batchMode = false;
                this.setTitleLeftBtn("返回", false);
                if (this.contractAdapter.selectMode) {
                    this.contractAdapter.setSelectMode(false);
                }
            }
        } else {
            batchMode = false;
            this.setTitleLeftBtn("返回", false);
            if (this.contractAdapter.selectMode) {
                this.contractAdapter.setSelectMode(false);
            }
        }
        this.updateTitleButtons();

    }
}
