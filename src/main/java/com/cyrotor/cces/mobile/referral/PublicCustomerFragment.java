/*
 * Shows a paged list of public customers in the current estate's district and lets the user check
 * several of them for one bulk action. resetList picks that action from the menu permissions:
 * assign (actionMode 1), pull into a personal pool (actionMode 2), or none. fetchPage and
 * loadFirstPage build district-scoped queries for queryDistrictPublicCust. onClick switches
 * between normal mode and multi-select (massMode) and sends the checked rows to
 * CustomerAssignFragment. onStop parks the checked flags in App.signCache and the mode in the
 * bundle backup, and onActivityCreated restores both when the search state comes back.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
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
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers.QueryBuilder;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.util.DialogUtils;

import java.util.List;

/**
 * <b>项目名：</b>CCES<br/>
 * <b>包名：</b>com.cyrotor.cces.mobile.referral<br/>
 * <b>描述：</b>公共客户
 */
public class PublicCustomerFragment extends SearchListFragment {

    /**
     * Created in resetList only when ifCreateView() is true; onClick checks it for null, while
     * onStop and the restore path in onActivityCreated use it directly.
     */
    private PublicCustomerAdapter adapter;

    /**
     * True while rows show checkboxes; onStop writes it as "_ifMass" = "1" so that coming back to
     * this fragment reopens multi-select.
     */
    private boolean massMode;

    /**
     * Starts as the assign permission; resetList overwrites it with the pull permission when
     * assign is off, so after resetList it is true when either bulk action is available.
     */
    private boolean canPull;
    /**
     * 1 = assign, 2 = pull, 0 = neither; it chooses the _From code sent to CustomerAssignFragment
     * and the permission flag added before a detail page opens.
     */
    private int actionMode;
    /**
     * rightTitle labels the right button in normal mode and actionLabel labels it in multi-select;
     * both stay null when resetList finds no action.
     */
    private String rightTitle;
    private String actionLabel;

    /**
     * Key under which checked flags wait in App.signCache between onStop and the next
     * onActivityCreated; it is the class simple name, so every instance of this fragment shares
     * one slot.
     */
    private String tag = this.getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_customer_public, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // The server search runs only when canBrowsePublicCustomer() is false and no search items
        // are loaded yet, which is the same branch in which onActivityCreated sets up the list
        // modes.
        if (!MenuOptions.canBrowsePublicCustomer()) {
            if (!hasSearchItem()) {
                searchFromServer();
            }
        }
    }

    //region layout initialization
    @Override
    public void onActivityCreated(int bindId, Bundle savedInstanceState) {
        initDateSection(new String[][]{
                {"ReceptionDate", "来访日期"}
        });

        initEditSection(new String[][]{
            {"ContactNumber2","联系电话2"}
        });

        super.onActivityCreated(bindId, savedInstanceState);

        // Must be read before resetList, which branches on it and may overwrite it.
        canPull = MenuOptions.isPublicCustomerAssignEnabled();

        if (ifCreateView()) {
            resetList();
        }

        if (MenuOptions.canBrowsePublicCustomer()) {
            showTitleLeftBtn(false);
            showTitleRightBtn(false);
            showOthersButton("亲，您没有访问公客的权限！");
        } else {
            // Reads back the value written by onStop; null or anything other than "1" means normal
            // mode.
            massMode = "1".equals(bundle.getBackup().getRawValue("_ifMass"));

            if (restoreSearchState()) {
                if (massMode) {
                    // Saved flags are applied once and then removed from the cache, so a later
                    // entry does not pick up stale checks; without saved flags a fresh array sized
                    // to the current items is used.
                    if (App.signCache.get(tag) != null) {
                        adapter.setSelectMode(true, App.signCache.get(tag));
                        App.signCache.put(tag, null);
                    } else {
                        adapter.setSelectMode(true);
                    }
                    setTitleLeftBtn("取消", false);
                    setTitleRightBtn(actionLabel);
                }
            } else {
                // 如果不是搜索，则需要初始化默认搜索条件
                setSearchFlag("AreaCustomer");
            }
        }
    }

    /**
     * Assign wins over pull: with assign off and pull on, rightTitle becomes "拉入个人池", actionLabel
     * becomes "拉入" and actionMode becomes 2; with both off, the right button is hidden and
     * actionMode stays 0.
     */
    private void resetList() {
        setTitle("同类公客");
        setTitleLeftBtn("返回");

        // The adapter starts with no rows; pages arrive later through the base class's loading.
        adapter = new PublicCustomerAdapter(this, context, null);
        listView.setAdapter(adapter);

        setPullEnabled(true);

        if (canPull) {
            rightTitle = "客户分配";
            actionLabel = "分配";
            setTitleRightBtn(rightTitle);
            actionMode = 1;
        } else {
            canPull = MenuOptions.isPublicCustomerPullEnabled();
            if (canPull) {
                rightTitle = "拉入个人池";
                actionLabel = "拉入";
                setTitleRightBtn(rightTitle);
                actionMode = 2;
            } else {
                showTitleRightBtn(false);
            }
        }
    }
    //endregion

    //region api
    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
        // Starts from the current search conditions and adds the page index, the company path and
        // the district of App.currentEstate, so every page stays within the estate's district.
        QueryBuilder query = buildQueryParams();
        query.setPageIndex(pageIndex);
        query.addEquals("CompanyPath", App.companyPath);
        query.addEquals("District", App.currentEstate.getRawValue("districtID"));
        String json = query.toJson();
        return App.sessionManager.queryDistrictPublicCust(json, App.buildUserParams());
    }

    @Override
    protected Result loadFirstPage(DataNode... params) {
        // Uses a fresh query filtered on the CustomerID of the first argument; params needs at
        // least one node, otherwise params[0] throws.
        QueryBuilder query = createQueryParams();
        query.addEquals("CustomerID", params[0].getRawValue("CustomerID"));
        query.addEquals("CompanyPath", App.companyPath);
        query.addEquals("District", App.currentEstate.getRawValue("districtID"));
        String json = query.toJson();
        return App.sessionManager.queryDistrictPublicCust(json, App.buildUserParams());
    }
    //endregion

    //region event response
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_btn_left:
                // In multi-select, the left button cancels it: it clears the cached flags,
                // restores the normal labels, and setSelectMode(false) replaces checkedFlags with
                // an all-false array. Otherwise it leaves the fragment.
                if (massMode) {
                    App.signCache.put(tag, null);
                    massMode = false;
                    setTitleLeftBtn("返回");
                    setTitleRightBtn(rightTitle);
                    adapter.setSelectMode(false);
                } else {
                    back();
                }
                break;
            // The first press enters multi-select and the next one sends the checked rows; for
            // example, actionMode 2 with three rows checked passes those three nodes as "LItem",
            // "_From" = "3" and the current bundle data.
            case R.id.titlebar_btn_other:
                if (adapter != null) {
                    if (massMode) {
                        List<DataNode> list = adapter.getCheckedItems();
                        // An empty selection only shows a toast and stays in multi-select.
                        if (list.size() == 0) {
                            DialogUtils.showToast(context, "请先选择！");
                        } else {
                            DataHolder holder = new DataHolder();
                            holder.setData(bundle.getData());
                            holder.putList("LItem", list);
                            if (actionMode == 1) {
                                holder.putString("_From", "2");
                            } else if (actionMode == 2) {
                                holder.putString("_From", "3");
                            }
                            to(CustomerAssignFragment.class, holder);
                        }
                    } else {
                        massMode = true;

                        adapter.setSelectMode(true);

                        setTitleLeftBtn("取消", false);
                        setTitleRightBtn(actionLabel);
                    }
                }
                break;
            default:
                super.onClick(view);
        }
    }
    //endregion

    @Override
    public void onStop() {
        // Needs adapter to have been created by resetList; "_ifMass" is written as null when not
        // in multi-select, so the next entry opens in normal mode.
        App.signCache.put(tag, adapter.checkedFlags);
        bundle.putBackupString("_ifMass", massMode? "1" : null);
        super.onStop();
    }

    /** custom implementation of Adapter<br/>
     * will overwrite default implement */
    private static class PublicCustomerAdapter extends SearchListAdapter {
        /**
         * While true, rows show checkboxes, the row highlight is suppressed and taps toggle checks
         * instead of moving the single selection.
         */
        private boolean selectMode;

        private PublicCustomerFragment owner;

        /**
         * Read once at construction; it decides whether the follow-up menu entry and the g_genjin
         * permission are offered.
         */
        private boolean canFollow;

        public PublicCustomerAdapter(
                PublicCustomerFragment owner, Context context, List<DataNode> list) {
            super(context, list);
            this.owner = owner;
            this.canFollow = MenuOptions.isPublicFollowEnabled();
        }

        @Override
        public void setRowBackground(View v, int i, boolean f) {
            // In select mode the highlight flag is forced to false, so only the checkbox shows
            // which rows are picked.
            super.setRowBackground(v, i, selectMode ? false : f);
        }

        @Override
        public void setSelected(DataNode n) {
            // Passes null in select mode, so tapping a row while checking does not change the
            // single selected row.
            super.setSelected(selectMode ? null : n);
        }

        /**
         * A new array sized to the current items clears every check before the redraw.
         */
        public void setSelectMode(boolean flag) {
            selectMode = flag;
            checkedFlags = new boolean[items.size()];
            notifyDataSetChanged();
        }

        /**
         * Adopts the restored array as it is, keeping the checks made before onStop.
         */
        public void setSelectMode(boolean flag, boolean[] markers) {
            selectMode = flag;
            checkedFlags = markers;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            PublicCustomerViewHolder holder;
            // Each new row view gets one holder, tagged on the row, the checkbox and the icon, so
            // any of the three listeners can find the row position.
            if (view == null) {
                holder = new PublicCustomerViewHolder();

                view = inflater.inflate(R.layout.main_customer_public__item_2, null);
                holder.checkBox = (CheckBox) view.findViewById(R.id.inner_check);
                holder.title = (TextView) view.findViewById(R.id.inner_title);
                holder.text = (TextView) view.findViewById(R.id.inner_text);
                holder.text2 = (TextView) view.findViewById(R.id.inner_text_2);
                holder.text3 = (TextView) view.findViewById(R.id.inner_text_3);
                holder.text4 = (TextView) view.findViewById(R.id.inner_text_4);
                holder.img2 = (ImageView) view.findViewById(R.id.inner_img_2);
                holder.text7 = (TextView) view.findViewById(R.id.inner_text_7);
                holder.text8 = (TextView) view.findViewById(R.id.inner_text_8);

                view.setTag(holder);
                holder.checkBox.setTag(holder);
                view.setOnClickListener(checkClickListener);
                holder.checkBox.setOnClickListener(checkClickListener);
                holder.img2.setTag(holder);
                holder.img2.setOnClickListener(detailClickListener);
            } else {
                holder = (PublicCustomerViewHolder) view.getTag();
            }

            DataNode node = items.get(index);

            // Updated on every bind because a recycled view may now show a different row.
            holder.position = index;
            holder.title.setText(node.getRawValue("CustName"));
            holder.text.setText("");
            holder.text2.setText(node.getRawValue("CustomerLevelText"));
            bindBuyTextInfo(holder.text3, holder.text7, holder.text8, node);
            holder.text4.setText(node.getRawValue("LastFollowTime"));
            // checkedFlags is indexed by list position, the same index the click listener toggles.
            if (selectMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(checkedFlags[index]);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }

            setRowBackground(view, index, isSelected(node));
            return view;
        }

        private class PublicCustomerViewHolder {
            int position;
            CheckBox checkBox;
            TextView title;
            TextView text;
            TextView text2;
            TextView text3;
            TextView text4;
            ImageView img2;
            TextView text7;
            TextView text8;
        }

        //region click listener
        /** 点击图标，弹出操作菜单 */
        private View.OnClickListener detailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An icon tap selects the row and opens a menu with the report entry, plus a
                // follow-up entry when canFollow is true; both targets receive "_CurType" = "1"
                // and the owner's bundle data.
                PublicCustomerViewHolder holder = (PublicCustomerViewHolder) view.getTag();
                final DataNode node = items.get(holder.position);
                setSelected(node);

                ActionItem.IndexListener listener = new ActionItem.IndexListener() {
                    @Override
                    public void onSelected(int index) {
                        // Index 0 opens the follow page and index 1 opens CustomerReportPage; any
                        // other index does nothing.
                        if (index == 0) {
                            DataHolder holder = new DataHolder();
                            holder.putBackupString("_CurType", "1");
                            holder.setData(owner.bundle.getData());
                            owner.toFollowFragment(holder, node);
                        } else if (index == 1) {
                            DataHolder holder = new DataHolder();
                            holder.putBackupString("_CurType", "1");
                            holder.setData(owner.bundle.getData());
                            owner.toDetailFragment(CustomerReportPage.class, holder, node);
                        }
                    }
                };

                ActionItem item = null;

                // When canFollow is false, the menu holds only the report entry.
                if (canFollow) {
                    owner.showMenuWithAction(view, node, new ActionItem[]{
                            item.createItem(context, 4, 0),
                            item.createItem(context, 31, 1)
                    }, listener);
                } else {
                    owner.showMenuWithAction(view, node, new ActionItem[]{
                            item.createItem(context, 31, 1)
                    }, listener);
                }
            }
        };

        /** 点击条目：多选模式下切换勾选，否则带权限进入详情 */
        private View.OnClickListener checkClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the row or the checkbox toggles that row's flag in select mode.
                // Otherwise it builds permissions and opens the detail page: for example,
                // canFollow true with actionMode 1 gives _CurType=1, g_genjin=1 and g_fenpei=1.
                PublicCustomerViewHolder holder = (PublicCustomerViewHolder) view.getTag();
                DataNode node = items.get(holder.position);
                setSelected(node);
                if (selectMode) {
                    checkedFlags[holder.position] = !checkedFlags[holder.position];
                    holder.checkBox.setChecked(checkedFlags[holder.position]);
                } else {
                    DataNode permissions = new DataNode();
                    permissions.putValue("_CurType", "1");
                    if (canFollow) {
                        permissions.putValue("g_genjin", "1");
                    }
                    if (owner.actionMode == 1) {
                        permissions.putValue("g_fenpei", "1");
                    } else if (owner.actionMode == 2) {
                        permissions.putValue("g_laru", "1");
                    }
                    // Stored as a child of the row node itself, so the flags travel with the
                    // customer data into the detail page.
                    node.putChild("_Permissions", permissions);
                    owner.toDetailFragment(node);
                }
            }
        };
        //endregion
    }
}
