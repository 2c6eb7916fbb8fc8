/*
 * Fills a grid with shortcut options, loaded once into the shared App.estateList and copied into a
 * local list on each activity-created call, followed by a fixed add tile. Taps on any tile go to
 * MenuOptions.openOption. The views and the adapter are set up only when ifCreateView allows,
 * while the list refresh runs every time.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.MenuOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The native home tab ("首页") of a role without a home web page (MoHomePageUrl empty): the shortcut
 * options chosen in OptionSelectFragment (saved under "Options"), then the "添加" tile that opens it.
 */
public class MainHomeFragment extends MobileBaseFragment {

    private GridView gridView;
    private final List<MenuOptions.MenuOption> options = new ArrayList<MenuOptions.MenuOption>();
    private BaseAdapter adapter;

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        // Setup inside this block runs only when ifCreateView returns true. The refresh below runs
        // either way and relies on adapter having been set by an earlier pass.
        if (ifCreateView()) {
            setTitle("首页");
            showTitleLeftBtn(false);
            gridView = (GridView) findViewById(R.id.grid);
            adapter = new OptionAdapter();
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position indexes the same options list the adapter draws, so the last
                    // position is the add tile.
                    MenuOptions.openOption(MainHomeFragment.this, options.get(position));
                }
            });
        }
        // Rebuilt on every return, so a choice just saved in OptionSelectFragment shows at once.
        if (App.estateList == null)
            App.estateList = MenuOptions.getSavedOptions(context);
        options.clear();
        options.addAll(App.estateList);
        // The add tile is appended after the saved options, so with no saved options the grid
        // shows only it, and getCount is always at least one.
        options.add(MenuOptions.optionRegistry.get("添加"));
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_home, null);
    }

    private class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused and only its icon and title are reset, so scrolling
            // does not inflate new views.
            View v = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.main_home__option_item, null);
            MenuOptions.MenuOption option = options.get(position);
            ((ImageView) v.findViewById(R.id.inner_img)).setImageResource(option.iconRes);
            ((TextView) v.findViewById(R.id.inner_title)).setText(option.title);
            return v;
        }
    }
}
