/*
 * List adapter that shows each red-packet record as a row of item_redbag_first, with a "第N次" label
 * built from the record's row number and the packet amount. Rows are recycled through a ViewHolder
 * kept in the view tag, and one specific amount shape is padded to two decimals before display.
 */
package com.cyrotor.cces.redbag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.constant.RedBagKeys;
import com.cyrotor.cces.data.DataNode;

import java.util.List;

/**
 * Description:红包列表适配器（item_redbag_first）
 */
public class RedBagFirstAdapter extends BaseAdapter {
    private List<DataNode> items;

    private Context context;

    /**
     * 构造函数
     *
     * @param context 上下文对象
     * @param items   显示数据列表
     */
    public RedBagFirstAdapter(Context context, List<DataNode> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        // Always equals items.size(), since a size is never negative.
        return items.size() > 0 ? items.size() : 0;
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
        // Inflates the layout and looks up the text views only for a new row; a recycled row
        // reuses the holder from its tag, so findViewById runs once per row view.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_redbag_first, parent, false);
            holder.countView = (TextView) convertView.findViewById(R.id.tv_redpackage_second_count);
            holder.moneyView = (TextView) convertView.findViewById(R.id.tv_redpackage_second_money);
            holder.unitView = (TextView) convertView.findViewById(R.id.tv_redpackage_second_unit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.countView.setText("第" + items.get(position).getRawValue(RedBagKeys.rowNum) + "次");
        // 金额为四位且只有一位小数时补一个 0
        if (items.get(position).getRawValue(RedBagKeys.redBagMoney).length() == 4
                && items.get(position).getRawValue(RedBagKeys.redBagMoney).indexOf('.') == 2){
            holder.moneyView.setText(items.get(position).getRawValue(RedBagKeys.redBagMoney) + "0");
        }else{
            holder.moneyView.setText(items.get(position).getRawValue(RedBagKeys.redBagMoney));
        }
        return convertView;
    }

    class ViewHolder {
        public TextView countView;
        public TextView moneyView;
        public TextView unitView;
    }
}
