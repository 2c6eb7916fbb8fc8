/*
 * List adapter for red-packet draw records in item_redbag_second, showing name, amount and draw
 * time, and revealing an MVP label and icon only for records whose isLucky value is "1".
 * updateItems swaps the whole list and refreshes on the UI thread, so a background thread can hand
 * over new data through the hosting activity. Rows are recycled through a ViewHolder kept in the
 * view tag.
 */
package com.cyrotor.cces.redbag;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.constant.RedBagKeys;
import com.cyrotor.cces.data.DataNode;

import java.util.List;

/**
 * Description:红包列表适配器（item_redbag_second）
 */
public class RedBagSecondAdapter extends BaseAdapter {
    //1：isLucky 为 "1"，0：其他
    private int luckyState =0;
    private Context context;
    private List<DataNode> items;

    /**
     * 构造函数
     *
     * @param context 上下文对象
     * @param items   显示数据列表
     */
    public RedBagSecondAdapter(Context context, List<DataNode> items) {
        this.context = context;
        this.items = items;
    }


    /**
     * The assignment runs inside the posted Runnable on the UI thread, the same thread that calls
     * getCount and getView, so the list never changes while a row is being built.
     */
    public synchronized void updateItems(Activity activity, final List<DataNode> newItems) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items = newItems;
                notifyDataSetChanged();

            }


        });
    }
    @Override
    public int getCount() {
        // Returns 0 for a null list, so the adapter can be created before data arrives and filled
        // later by updateItems.
        return items != null && items.size() > 0 ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_redbag_second, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_redpackage_four_display_name);
            holder.moneyView = (TextView) convertView.findViewById(R.id.tv_redpackage_four_money);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_redpackage_time);
            holder.mvpView = (TextView) convertView.findViewById(R.id.tv_redpackage_four_mvp);
            holder.mvpIcon = (ImageView) convertView.findViewById(R.id.iv_redpackage_mvp);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(items.get(position).getRawValue(RedBagKeys.empName));
        holder.moneyView.setText(items.get(position).getRawValue(RedBagKeys.redBagMoney));
        holder.timeView.setText(items.get(position).getRawValue(RedBagKeys.drawTime));
        Log.i("ISLUCKY",items.get(position).getRawValue(RedBagKeys.isLucky) + "");

        // Appending "" turns a null value into the text "null", so a missing isLucky counts as not
        // lucky instead of throwing.
        if((items.get(position).getRawValue(RedBagKeys.isLucky) + "").equals("1")){
            luckyState = 1;
        }else{
            luckyState = 0;
        }
        // Both visibilities are set on every call because a recycled row keeps the state of the
        // record it showed before; without the GONE case a stale MVP mark would remain.
        switch (luckyState) {
            case 0:
                holder.mvpIcon.setVisibility(View.GONE);
                holder.mvpView.setVisibility(View.GONE);
                break;

            case 1:
                holder.mvpIcon.setVisibility(View.VISIBLE);
                holder.mvpView.setVisibility(View.VISIBLE);
                break;
        }

        return convertView;
    }

    class ViewHolder {
        public TextView nameView;
        public TextView moneyView;
        public TextView timeView;
        public TextView mvpView;
        public ImageView mvpIcon;

    }

}
