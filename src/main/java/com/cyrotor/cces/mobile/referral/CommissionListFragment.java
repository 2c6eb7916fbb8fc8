/*
 * Shows a paged list of commission records for the current estate, with a four-cell statistics
 * header above the list that is filled from the first "Sum" node of each loaded page. The title
 * bar holds a read-only search field that opens a separate search screen. Its text filters the
 * list by contract number and drives the clear button. State carried across recreation lives in
 * the bundle backup: the search node under "SearchItem", and the latest summary under "_Data" in
 * the bundle's data. Tapping a row opens a web page built from that row's "TurnURL" value.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.SearchListFragment;
import com.cyrotor.cces.mobile.common.MyWebAct;
import com.cyrotor.cces.mobile.notmix.MyWebFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class CommissionListFragment extends SearchListFragment {

    private CommissionAdapter adapter;
    private DataNode searchItem;
    private View backButton, clearButton;
    private TextView rightButton;
    private TextView searchText;
    private LinearLayout statisticsLayout;
    /**
     * Parallel to dataKeys: index i gives the header label for statistics cell i, and dataKeys[i]
     * gives the summary field shown under it.
     */
    private static final String[] titles = new String[] {
            "成交单数",
            "应结佣金/万",
            "已结佣金/万",
            "未结佣金/万",
    };
    private static final String[] dataKeys = new String[] {
            "TotalContract",
            "TotalIncome",
            "CommMoney",
            "RemainPrice"
    };

    /**
     * True only during the synchronous reload() call made by the clear button, so that
     * shouldShowProgress reports true for that reload.
     */
    private boolean clearing;

    private static class CommissionAdapter extends SearchListAdapter {

        CommissionListFragment owner;

        public CommissionAdapter(CommissionListFragment owner, Context context, List<DataNode> items) {
            super(context, items);
            this.owner = owner;
        }

        @Override
        public void setItems(List<DataNode> items) {
            // A null list becomes an empty one, so the adapter always holds a list.
            if (items == null) {
                items = new ArrayList<>();
            }
            super.setItems(items);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the row and its container carry the same holder as tag. holder.position is
                // rewritten on every bind, so a recycled row always resolves to the item it
                // currently shows.
                ViewHolder holder = (ViewHolder) v.getTag();
                DataNode dataNode =  items.get(holder.position);
                setSelected(dataNode);

                // The row's "TurnURL" is the only input to the web parameters; the other two
                // arguments are null.
                DataNode e = MyWebAct.buildParams(null, dataNode.getRawValue("TurnURL"), null);
                owner.toFragment(MyWebFragment.class, e);
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.item_commission_list, null);
                holder.title = (TextView) convertView.findViewById(R.id.inner_title);
                holder.container = (LinearLayout) holder.title.getParent();

                holder.receivableRow = (LinearLayout) convertView.findViewById(R.id.inner_layout);
                holder.receivedRow = (LinearLayout) convertView.findViewById(R.id.inner_layout_2);
                holder.unpaidRow = (LinearLayout) convertView.findViewById(R.id.inner_layout_3);

                holder.container.setTag(holder);
                holder.container.setOnClickListener(clickListener);

                convertView.setOnClickListener(clickListener);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DataNode item = items.get(position);
            holder.position = position;
            holder.title.setText(item.getRawValue("ContractNo"));

            // The first row copies its bottom padding to the top, so the list starts with the same
            // gap that separates rows. Example: with a bottom padding of 12px, row 0 gets 12/12
            // and later rows get 0/12.
            if (position == 0) {
                convertView.setPadding(0, convertView.getPaddingBottom(),
                                          0, convertView.getPaddingBottom());
            } else {
                convertView.setPadding(0, 0, 0, convertView.getPaddingBottom());
            }

            // The three row labels are fixed text and are reset on every bind because views are
            // recycled.
            TextView descView = (TextView) holder.receivableRow.findViewById(R.id.inner_desc);
            descView.setText("应结佣金");
            descView = (TextView) holder.receivedRow.findViewById(R.id.inner_desc);
            descView.setText("已结佣金");
            descView = (TextView) holder.unpaidRow.findViewById(R.id.inner_desc);
            descView.setText("未结佣金");

            // The three amounts come from the item fields "TotalIncome", "CommMonney" and
            // "CommissionNeeded", in that order.
            TextView countView = (TextView) holder.receivableRow.findViewById(R.id.inner_count);
            countView.setText(item.getRawValue("TotalIncome"));
            countView = (TextView) holder.receivedRow.findViewById(R.id.inner_count);
            countView.setText(item.getRawValue("CommMonney"));
            countView = (TextView) holder.unpaidRow.findViewById(R.id.inner_count);
            countView.setText(item.getRawValue("CommissionNeeded"));

            return convertView;
        }

        private class ViewHolder {
            LinearLayout container;
            TextView title;
            LinearLayout receivableRow;
            LinearLayout receivedRow;
            LinearLayout unpaidRow;
            int position;
        }
    }

    /**
     * Fills each header cell i with titles[i] and the summary value for dataKeys[i].
     * statisticsLayout must have no more than four children, or the array lookup throws. With no
     * stored "_Data", an empty node supplies the values.
     */
    private void resetList() {
        DataNode item = bundle.getItem("_Data");
        if (item == null) {
            item = new DataNode();
        }

        int count = statisticsLayout.getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = statisticsLayout.getChildAt(i);
            TextView view = (TextView) child.findViewById(R.id.inner_title);
            view.setText(titles[i]);
            view = (TextView) child.findViewById(R.id.inner_count);
            view.setText(item.getRawValue(dataKeys[i]));
        }
    }

    /**
     * Must run after searchItem is set, because the search-field click listener writes into it.
     * onActivityCreated keeps that order.
     */
    private void initViews() {
        View layout = findViewById(R.id.titlebar_layout);

        statisticsLayout = (LinearLayout) findViewById(R.id.layout_statistics);
        backButton = layout.findViewById(R.id.titlebar_back);
        backButton.setOnClickListener(this);
        rightButton = (TextView) layout.findViewById(R.id.titlebar_right);
        rightButton.setOnClickListener(this);

        searchText = (TextView) layout.findViewById(R.id.titlebar_title);
        clearButton = layout.findViewById(R.id.titlebar_clear);
        searchText.setHint("请输入成交编号");
        // Tapping the field never edits it in place. It stores the current text in searchItem and
        // opens the search screen with that node.
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchItem.putValue("SearchItemValue", searchText.getText().toString());
                toFragment(CommissionSearchFragment.class, searchItem);
            }
        });
        // Sets the clear button's starting visibility. The watcher added below keeps it in step
        // afterwards.
        if (searchText.getText().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }
        searchText.addTextChangedListener(createClearButtonWatcher());
        clearButton.setOnClickListener(this);

        // Starts with no rows; setItems turns null into an empty list, and pages arrive through
        // the base class's loading.
        adapter = new CommissionAdapter(this, context, (List<DataNode>) null);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        ((View) listView.getParent()).setBackgroundColor(ColorPalette.SILVER_LIGHT);
        setPullEnabled(true);

        // Fills the header from any summary saved in the bundle before the first fetch.
        resetList();
    }

    private TextWatcher createClearButtonWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    clearButton.setVisibility(View.INVISIBLE);
                } else {
                    // Only switches to VISIBLE when the button is not already showing. Empty text
                    // hides it but keeps its space in the layout.
                    if (!clearButton.isShown()) {
                        clearButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }

    @Override
    protected Result fetchPage(int pageIndex, boolean reload) {
        Helpers.QueryBuilder queryParams = buildQueryParams();
        queryParams.setPageIndex(pageIndex);
        queryParams.addEquals("EstateID", App.estateID);

        String sn = searchText.getText().toString().trim();
        if (sn.length() > 0) {
            queryParams.addLike("ContractNo", sn);
        }

        return App.sessionManager.getCommissionList(queryParams.toJson(), App.buildUserParams());
    }

    @Override
    public void onPageLoaded(int type, boolean mode, SearchListAdapter adapter, Result result) {
        DataNode obj = result.getObj();

        // The first "Sum" child is saved as "_Data" and the header is refreshed before the base
        // class handles the rows. A page without sums leaves the previous header values in place.
        List<DataNode> sums = obj.getChildren("Sum");
        if (!CommonUtils.isEmptyList(sums)) {
            bundle.putData("_Data", sums.get(0));
            resetList();
        }
        super.onPageLoaded(type, mode, adapter, result);
    }

    @Override
    protected boolean shouldShowProgress() {
        return clearing ? true : super.shouldShowProgress();
    }

    @Override
    protected void buildConditionViews() {
        super.buildConditionViews();
        // Condition views are built by the base class but hidden, so only the date section and the
        // search field filter this list.
        conditionLayout.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(int form, Bundle bdl) {
        // Registers "ContractDate" as the single date filter before the base setup runs.
        String[][] r = {{
            "ContractDate", "成交日期"
        }};
        initDateSection(r);

        super.onActivityCreated(form, bdl);

        // The backup node survives recreation. Reusing its "SearchItem" child keeps the search
        // text, and a fresh child is created only on the first run.
        DataNode backup = bundle.getBackup();
        backup.putValue("_CurType", "3");
        searchItem = backup.getChild("SearchItem");
        if (searchItem == null) {
            searchItem = new DataNode();
            backup.putChild("SearchItem", searchItem);
        }

        // Views are wired only when the base class reports it created the view.
        if (ifCreateView()) {
            initViews();
        }
        setSearchTab("DevCommissionInfo", "Mobile_DevCommissionSearch");
    }

    @Override
    public void onClick(View v) {
        if (v == clearButton) {
            // Clearing the text removes the contract-number filter from the next fetchPage. The
            // flag is raised around reload so a progress indicator is shown, then lowered right
            // after.
            searchText.setText("");
            clearing = true;
            reload();
            clearing = false;
        } else if (v == backButton) {
            back();
        } else if (v == rightButton) {
            to(SearchFragment.class, bundle);
        }

        // The base handler runs for every click, including those handled above.
        super.onClick(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle data) {
        return inflater.inflate(R.layout.commission_list, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        // Restores the saved search text before the base animation handling. The text watcher then
        // updates the clear button to match.
        searchText.setText(searchItem.getRawValue("SearchItemValue"));
        super.onEnterAnimationEnd();
        // When no search item is present, a server search is started once the enter animation
        // ends.
        if (!hasSearchItem()) {
            searchFromServer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
