/*
 * Shows a paged, searchable list of deal records for the current estate, with date sections and a
 * title that carries the FlowType condition. fetchPage builds each page's query from the current
 * conditions. putCondition and refreshConditionViews keep the title in step with FlowType.
 * DealDetailAdapter binds each record to an item view with a seal image and a status text coloured
 * by its wording. Tapping a customer name opens the detail page with a set of permission flags;
 * tapping elsewhere opens ContractOperationFragment.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.mobile.adjust.ContractOperationFragment;
import com.cyrotor.cces.util.DialogUtils;

import java.util.List;

public class DealDetailFragment extends SearchListFragment {

    /**
     * Created empty in resetList; rows arrive later through the search.
     */
    private DealDetailAdapter adapter;

    private void setDetailTitle(String flowType) {
        // A null or empty FlowType gives the plain title. FlowType "认购", for example, gives
        // "成交明细-认购".
        if (isEmpty(flowType)) {
            setTitle("成交明细");
        } else {
            setTitle("成交明细-" + flowType);
        }
    }

    private void resetList() {
        setDetailTitle(getCondition("FlowType"));
        setTitleLeftBtn("返回");
        // Starts with no items and pull-to-refresh enabled.
        adapter = new DealDetailAdapter(this, context, null);
        listView.setAdapter(adapter);
        setPullEnabled(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                // The right title button only shows a toast.
                DialogUtils.showToast(context, "未完，待续~~");
                break;
            default:
                // Any other click is passed to SearchListFragment.
                super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home_customer_referral, null);
    }

    @Override
    protected Result fetchPage(int pageNo, boolean reload) {
        Helpers.QueryBuilder builder = buildQueryParams();
        // The page index is set on a query already built from the current search conditions.
        builder.setPageIndex(pageNo);
        builder.addEquals("EstateID", App.estateID);
        // EstateID is always sent. OwnedEmpID limits the list to the current employee's deals only
        // when customer search is hidden.
        if (!MenuOptions.isCustomerSearchVisible()) {
            builder.addEquals("OwnedEmpID", App.empID);
        }
        String params = builder.toJson();
        Result h = App.sessionManager.getContractListNew(params,
                App.buildSignedParams("5"));
        return h;
    }

    @Override
    protected void putCondition(String propName, String value) {
        // The title is rebuilt after every condition change so a new FlowType shows immediately.
        super.putCondition(propName, value);
        setDetailTitle(getCondition("FlowType"));
    }

    @Override
    protected void refreshConditionViews() {
        super.refreshConditionViews();
        setDetailTitle(getCondition("FlowType"));
    }

    @Override
    public void onActivityCreated(int dialogMode, Bundle savedInstanceState) {
        // Each pair gives a date field name and its display text. They are registered before
        // super.onActivityCreated runs.
        initDateSection(
                new String[]{"AuditDate", "审核日期"},
                new String[]{"ContractDate", "认购日期"},
                new String[]{"PaperDate", "合同日期"},
                new String[]{"LoanDate", "放款日期"});
        super.onActivityCreated(dialogMode, savedInstanceState);
        if (ifCreateView()) {
            resetList();
        }
        // With no saved search state, the default ContractList search tab is set up.
        if (!restoreSearchState()) {
            setSearchTab("ContractList", "Mobile_ContractListSearch");
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // An automatic search runs only when no search item is present yet.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    private static class DealDetailAdapter extends SearchListAdapter {

        /**
         * bindStatus uses index 0 by default, 1 for texts containing "已退回" and 2 for texts
         * containing "退回已修改".
         */
        public static final int[] statusColors = {
                Color.parseColor("#9b9b9b"),        // 灰色
                Color.parseColor("#ff4100"),        // 红色
                Color.GREEN,       //绿色
        };

        private DealDetailFragment fragment;

        public DealDetailAdapter(DealDetailFragment fragment, Context context, List<DataNode> items) {
            super(context, items);
            this.fragment = fragment;
        }

        private class ViewHolder {
            TextView titleView;       // 名称
            TextView contactView;     // 联系电话
            TextView innerText2;
            TextView priceView;      // 成交总价
            TextView squareView;     // 建面
            TextView propertyNameView;     // 楼栋、房号
            TextView contractNoView;     // 合同编码
            TextView commissionView;     // 佣金归属
            TextView statusView;   // 状态
            ImageView innerImage2;
            ImageView sealImage;
            int position;
        }

        private void bindStatus(ViewHolder holder, DataNode row) {
            // getValueOrEmpty keeps the indexOf checks from running on null. The checks are tried
            // in order and the first match wins.
            String editText = row.getValueOrEmpty("NewContractStatusString");
            if (editText.indexOf("退回已修改") >= 0) {
                holder.statusView.setTextColor(statusColors[2]);
            } else if (editText.indexOf("已退回") >= 0) {
                holder.statusView.setTextColor(statusColors[1]);
            } else {
                holder.statusView.setTextColor(statusColors[0]);
            }
            holder.statusView.setText(editText);
        }

        private void bindSealImage(ViewHolder holder, String flowType) {
            if ("认购".equals(flowType)) {
                holder.sealImage.setImageResource(R.drawable.ic_seal_rengou);
            } else if ("合同".equals(flowType)) {
                holder.sealImage.setImageResource(R.drawable.ic_seal_hetong);
            } else if ("放款".equals(flowType)) {
                holder.sealImage.setImageResource(R.drawable.ic_seal_fangkuan);
            } else {
                // An unrecognised or null flow type clears the seal so a recycled view does not
                // keep the previous row's image.
                holder.sealImage.setImageBitmap(null);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new view is inflated, wired with listeners and given its holder once; a recycled
            // view only reuses its holder.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.main_contract_audit_particular__item, null);
                holder.titleView = (TextView) convertView.findViewById(R.id.inner_title);
                holder.contactView = (TextView) convertView.findViewById(R.id.inner_text);
                holder.innerText2 = (TextView) convertView.findViewById(R.id.inner_text_2);
                holder.priceView = (TextView) convertView.findViewById(R.id.inner_text_3);
                holder.squareView = (TextView) convertView.findViewById(R.id.inner_text_4);
                holder.propertyNameView = (TextView) convertView.findViewById(R.id.inner_text_5);
                holder.contractNoView = (TextView) convertView.findViewById(R.id.inner_text_6);
                holder.commissionView = (TextView) convertView.findViewById(R.id.inner_text_7);
                holder.statusView = (TextView) convertView.findViewById(R.id.inner_text_8);
                holder.innerImage2 = (ImageView) convertView.findViewById(R.id.inner_img_2);
                holder.sealImage = (ImageView) convertView.findViewById(R.id.inner_img_seal);
                convertView.setTag(holder);
                // The holder is tagged on the clickable title and image too, so the shared
                // listener finds it from whichever view was tapped.
                holder.innerImage2.setTag(holder);
                holder.innerImage2.setVisibility(View.GONE);
                convertView.setOnClickListener(itemClickListener);
                holder.titleView.setTag(holder);
                holder.titleView.setOnClickListener(itemClickListener);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DataNode row = items.get(position);
            // Updated on every bind because a recycled view may now show a different row.
            holder.position = position;

            holder.titleView.setText(row.getRawValue("CustName"));
            holder.contactView.setText(row.getRawValue("ContactNumber"));

            String flowType = row.getRawValue("FlowType");
            bindSealImage(holder, flowType);
            holder.priceView.setText(row.getRawValue("Price"));
            holder.squareView.setText(row.getRawValue("Square"));
            holder.propertyNameView.setText(row.getRawValue("PropertyName"));
            holder.contractNoView.setText(row.getRawValue("ContractNo"));

            // EmpNameCommission A and ContractDate D display as "A(D)".
            holder.commissionView.setText(row.getRawValue("EmpNameCommission") + "(" + row.getRawValue("ContractDate") + ")");
            bindStatus(holder, row);

            // The background reflects whether this row is the selected one.
            setRowBackground(convertView, position, isSelected(row));

            return convertView;
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works for both the item view and the title, since both carry the holder as their
                // tag.
                ViewHolder holder = (ViewHolder) v.getTag();
                DataNode row = items.get(holder.position);
                // The row is marked selected before any navigation.
                setSelected(row);
                // A tap on the title opens the detail page with permission flags stored under
                // "_Permissions". p_zhuanlaifang is added only when isLowClass(row) is true.
                if (holder.titleView == v) {
                    DataNode perms = new DataNode();
                    perms.putValue("p_dianhua", "1");
                    perms.putValue("p_duanxin", "1");
                    perms.putValue("p_genjin", "1");
                    perms.putValue("p_yuyue", "1");
                    perms.putValue("p_zhaunjie", "1");
                    if (isLowClass(row)) {
                        perms.putValue("p_zhuanlaifang", "1");
                    }
                    perms.putValue("p_wanshan", "1");
                    row.putChild("_Permissions", perms);
                    fragment.toDetailFragment(row);
                } else {
                    // A tap anywhere else marks the row with QuerySource "1" and opens
                    // ContractOperationFragment for it.
                    row.putValue("QuerySource", "1");
                    fragment.toDetailFragment(ContractOperationFragment.class, row, "1");
                }
            }
        };
    }
}
