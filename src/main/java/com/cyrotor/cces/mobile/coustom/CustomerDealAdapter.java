/*
 * Binds one deal record to one row of the customer deal list: the fragment's adapter calls
 * bindDeal for each position, and six text views each get the raw string stored under a fixed key
 * of the DataNode.
 */
package com.cyrotor.cces.mobile.coustom;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

import java.util.List;

class CustomerDealAdapter extends CustomerDealFragment.BaseDealAdapter {
    CustomerDealAdapter(CustomerDealFragment fragment,List deals,Context context,int layoutId){
        // BaseDealAdapter is a non-static inner class of CustomerDealFragment, so a fragment
        // instance must be given as the enclosing object, which the qualified fragment.super call
        // does.
        fragment.super(deals,context,layoutId);
    }
    @Override
    public void bindDeal(CustomerDealFragment.DealViewHolder viewHolder, DataNode node) {
        // Logs the layout position on every bind; no view state depends on this value.
        Log.i("DealDebug","条目的位置为："+viewHolder.getLayoutPosition());
        //编号
        ((TextView) viewHolder.findView(R.id.inner_deal_num)).setText(node.getRawValue("ContractNo"));
        //佣金
        ((TextView) viewHolder.findView(R.id.inner_commission)).setText(node.getRawValue("BonusMoney"));
        //成交价格
        ((TextView) viewHolder.findView(R.id.inner_apply_money)).setText(node.getRawValue("Price"));
        //成交面积
        ((TextView) viewHolder.findView(R.id.inner_apply_square)).setText(node.getRawValue("Square"));
        //房源名称
        ((TextView) viewHolder.findView(R.id.inner_property_name)).setText(node.getRawValue("EstateName"));
        //成交类型
        ((TextView) viewHolder.findView(R.id.tv_contract)).setText(node.getRawValue("FlowType"));
    }
}
