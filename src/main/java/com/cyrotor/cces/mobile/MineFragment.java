/*
 * Shows the "我的" screen as a list of shortcut rows taken from MenuOptions.getMainMenu().
 * onActivityCreated builds the view only when ifCreateView() allows it, and then binds a
 * MenuAdapter. The adapter inflates each row, reuses recycled rows through a ViewHolder kept in
 * the row's tag, and alternates the row backgrounds. A click reads the position stored in the
 * holder: the row titled "消息" opens the RongIM conversation list, and any other row is passed to
 * the owning fragment's to() with its target.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.mobile.referral.FormBuilder;
import com.cyrotor.cces.mobile.rongim.RongIMConversationListAct;
import com.cyrotor.cces.util.IntentUtils;

import java.util.List;

public class MineFragment extends MobileBaseFragment {
    private ListView listView;
    private MenuAdapter adapter;

    private void initView() {
        // 标题
        setTitle("我的");
        listView = (ListView) findViewById(R.id.list);
        // The adapter keeps this fragment so that row clicks can navigate through owner.to().
        adapter = new MenuAdapter(this, context, MenuOptions.getMainMenu());
        listView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        if (ifCreateView()) {
            initView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_mine, null);
    }

    private static final class MenuAdapter extends BaseAdapter {
        /**
         * Indexed by position & 1, so it must hold at least two entries.
         */
        protected int[] rowBackgrounds = FormBuilder.plainRowBackgrounds;
        private Context context;
        private LayoutInflater inflater;
        private List<MenuOptions.ShortcutItem> items;
        private MineFragment owner;

        /**
         * Holds the row's child views so that getView can skip findViewById on recycled rows.
         */
        private class ViewHolder {
            ImageView icon;
            TextView title;
            /**
             * Rewritten on every bind, because a recycled row view may now show a different item;
             * the click listener reads it to find which item was tapped.
             */
            int position;
        }

        public MenuAdapter(MineFragment owner, Context context,
                           List<MenuOptions.ShortcutItem> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.items = items;
            this.owner = owner;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index rather than the ShortcutItem, so callers must look the item up in
            // items themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;
            if (convertView == null) {
                v = inflater.inflate(R.layout.main_mine__item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) v.findViewById(R.id.inner_img);
                holder.title = (TextView) v.findViewById(R.id.inner_title);
                // One shared listener is attached only when the row is first inflated; this is
                // enough because it resolves the item through holder.position at click time.
                v.setOnClickListener(itemClickListener);
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
            }
            MenuOptions.ShortcutItem item = items.get(position);
            holder.position = position;
            holder.icon.setImageResource(item.iconRes);
            holder.title.setText(item.title);

            // Parity picks the stripe: positions 0, 1, 2, 3 use entries 0, 1, 0, 1.
            v.setBackgroundResource(rowBackgrounds[position & 0x1]);
            return v;
        }

        private View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                // The messages shortcut is recognised by its title text, so renaming that menu
                // title would send it to owner.to() instead.
                if ("消息".equals(items.get(holder.position).title)) {
                    IntentUtils.startActivity(context, RongIMConversationListAct.class);
                } else {
                    owner.to(items.get(holder.position).target, null);
                }

            }
        };
    }
}
