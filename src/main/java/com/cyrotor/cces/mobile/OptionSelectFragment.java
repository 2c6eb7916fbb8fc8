/*
 * Shows the visible menu options as a checkbox list and saves the user's choice. OptionAdapter
 * checks the options already in App.estateList, and a tap on a row or its checkbox flips a flag in
 * its checked array. Save turns the checked items into App.estateList through
 * MenuOptions.passOptions, stores their titles joined by commas under "Options", sets
 * "_SaveSucces" in the bundle and goes back.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.mobile.referral.FormBuilder;
import com.cyrotor.cces.user.PreferenceScope;

import java.util.ArrayList;
import java.util.List;

public class OptionSelectFragment extends MobileBaseFragment {

    private static final class OptionAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;

        private List<MenuOptions.MenuOption> items;
        /**
         * One flag per entry of items, matched by index; this array drives getCount and every
         * row's checkbox.
         */
        private boolean checked[];
        private String selectedText;

        public OptionAdapter(Context context, List<MenuOptions.MenuOption> items) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.items = items;

            // estateList均是从visibleOptions中筛选出来的，因此判断当前item是否等于estateList当前index所指向
            // 的元素，相等即将该位置设为选中状态
            List<MenuOptions.MenuOption> optionList = App.estateList;
            checked = new boolean[items.size()];
            // Two-pointer match that compares object identity (==). Example: items [A,B,C,D] and
            // estateList [B,D] give i=1 as a match (j becomes 1) and i=3 as a match, so checked is
            // [false,true,false,true]. If estateList were in a different order, later entries
            // would not be found.
            for (int j = 0, i = 0, len = checked.length; i < len; i++) {
                if (j < optionList.size() && items.get(i) == optionList.get(j)) {
                    checked[i] = true;
                    j++;
                }
            }
        }

        public String getSelectedNames() {
            return selectedText;
        }

        /**
         * Also rebuilds selectedText, so getSelectedNames returns null until this method has run
         * at least once.
         */
        public List<MenuOptions.MenuOption> getSelectedItems() {
            List<MenuOptions.MenuOption> list = new ArrayList<MenuOptions.MenuOption>();
            StringBuilder builder = new StringBuilder();
            for (int i = 0, len = checked.length; i < len; i++) {
                if (checked[i]) {
                    list.add(items.get(i));
                    builder.append(",").append(items.get(i).title);
                }
            }
            // Each title is prefixed with a comma and the first one is dropped: "A" and "C" give
            // ",A,C", then "A,C"; no selection gives "".
            if (builder.length() == 0)
                selectedText = "";
            else
                selectedText = builder.substring(1);
            return list;
        }

        protected int[] rowBackgrounds = FormBuilder.plainRowBackgrounds;

        @Override
        public int getCount() {
            // Equal to items.size(), since the array was sized from items in the constructor.
            return checked.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the option; callers read options through getSelectedItems.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder {
            int position;
            TextView title;
            ImageView icon;
            CheckBox checkBox;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            if (null == view) {
                view = inflater.inflate(R.layout.main_option_list__item, null);
                holder = new ViewHolder();
                holder.icon = view.findViewById(R.id.inner_img);
                holder.checkBox = view.findViewById(R.id.inner_check);
                holder.title = view.findViewById(R.id.inner_title);

                view.setOnClickListener(clickListener);
                holder.checkBox.setOnClickListener(clickListener);

                // The same holder is tagged on both the row and its checkbox, so the shared
                // listener finds the position whichever one was tapped.
                view.setTag(holder);
                holder.checkBox.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Reset on every bind because recycled views carry the holder of an earlier position.
            holder.position = position;

            MenuOptions.MenuOption item = items.get(position);
            holder.title.setText(item.title);
            holder.icon.setImageResource(item.iconRes);
            holder.checkBox.setChecked(checked[position]);

            // 奇偶行交替背景
            view.setBackgroundResource(rowBackgrounds[position & 1]);

            return view;
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder holder = (ViewHolder) v.getTag();
                // The array is the single source of truth; setChecked makes the box match it
                // whether the row or the box itself was tapped.
                checked[holder.position] = !checked[holder.position];
                holder.checkBox.setChecked(checked[holder.position]);
            }
        };
    }

    private ListView listView;
    private OptionAdapter adapter;

    private void initViews() {
        setTitle("请选择");
        setTitleLeftBtn("返回");
        setTitleRightBtn("保存");

        listView = (ListView) findViewById(R.id.list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle bundle) {
        return inflater.inflate(R.layout.main_option_list, null);
    }

    @Override
    public void onActivityCreated(int type, Bundle bundle) {
        super.onActivityCreated(type, bundle);
        if (ifCreateView()) {
            initViews();
            bindAdapter();
        }
    }

    private void bindAdapter() {
        // A new adapter reads App.estateList each time, so the current saved choice is shown as
        // checked.
        adapter = new OptionAdapter(context, MenuOptions.loadVisibleOptions());
        listView.setAdapter(adapter);
        if (!listView.isShown())
            listView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                // 保存选中的选项
                App.estateList = MenuOptions.passOptions(adapter.getSelectedItems());
                // Valid only because getSelectedItems ran on the line before and set selectedText.
                PreferenceScope.System.putString(context, "Options", adapter.getSelectedNames());
                // Tells the screen this one returns to that a save happened.
                bundle.putString("_SaveSucces", "1");
                back();
                break;
        }
    }
}
