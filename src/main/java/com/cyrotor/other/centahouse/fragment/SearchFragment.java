/*
 * Drives a search screen for estates. Every edit of the input runs search(): an empty keyword
 * lists recent search history, and any other keyword starts a background task that queries the
 * mobile API by pinyin and replaces the list rows. Whether the list holds history names or estate
 * rows is tracked in nameMode, which bindView and the click handlers read. Choosing a history name
 * or submitting the input records the keyword and opens HouseSearchResultFragment, while choosing
 * an estate row opens CH_EstateInfoFragment. onActivityCreated must create searchHistory before
 * initViews and search run, since both paths use it.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.cyrotor.cces.base.ItemListAdapter;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.user.CacheDatabase;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.DataUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.fragment.notmix.CH_EstateInfoFragment;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.other.centahouse.util.SearchQuery;
import com.alvafen.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements TextView.OnEditorActionListener,
        ItemListAdapter.ViewFactory<DataNode> {
    /**
     * Read once when the fragment is constructed; it picks which company and city conditions
     * requestSearch adds.
     */
    private boolean useCityCode = MobileBaseFragment.useCityCode();
    private SafeTask searchTask;
    private EditText searchInput;
    private View rootView;
    private ImageView backIcon;

    private View cancelButton, clearButton, emptyView;

    private ListView resultList;
    // true while the list shows the search history instead of server results
    private boolean nameMode;
    private ItemListAdapter<DataNode> resultAdapter;
    private CacheDatabase.SearchHistoryDao searchHistory;
    private String searchKeyword;
    private int searchType;
    private DataNode params;
    /**
     * Reads the row's DataNode from the tag that bindView sets. A null tag marks the trailing
     * clear-history row, so history is wiped and search() rebuilds the now empty state.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DataNode node = (DataNode) v.getTag();
            if (node == null) {
                searchHistory.clear();
                search();
                return;
            }
            if (nameMode) {
                submitSearch(node.getRawValue("Name"));
            } else {
                openEstateInfo(node);
            }
        }
    };

    /**
     * Stores the type as a string next to the keyword, e.g. type 2 becomes "2", linked to the
     * caller's data; onActivityCreated reads the "Type" and "Search" keys back.
     */
    public static ObjectCache.DataHolder newArguments(BaseFragment fragment, int searchType, String keyword) {
        ObjectCache.DataHolder args = new ObjectCache.DataHolder();
        DataNode node = new DataNode();
        node.putValue("Type", searchType + "");
        node.putValue("Search", keyword);
        setRelationData(fragment.getMyData(), args, node);
        return args;
    }

    /**
     * Views are inflated and wired only while rootView is null, but the adapter is rebuilt on
     * every call.
     */
    private void initViews() {
        if (rootView == null) {
            rootView = getLayoutInflater().inflate(R.layout.ch__search, null);
            searchInput = (EditText) rootView.findViewById(R.id.et_search);
            resultList = (ListView) rootView.findViewById(R.id.list);
            cancelButton = rootView.findViewById(R.id.btn_cancel);
            emptyView = rootView.findViewById(R.id.list_null);
            clearButton = rootView.findViewById(R.id.btn_clear);
            backIcon = (ImageView) rootView.findViewById(R.id.titlebar_back_search);
            // The text is set before the watcher is attached, so this initial keyword does not
            // trigger a search through it; onActivityCreated calls search() itself.
            searchInput.setText(searchKeyword);
            searchInput.addTextChangedListener(new ClearButtonWatcher(clearButton) {
                @Override
                public void afterTextChanged(Editable editable) {
                    super.afterTextChanged(editable);
                    search();
                }
            });
            searchInput.setOnEditorActionListener(this);
            cancelButton.setOnClickListener(this);
            backIcon.setOnClickListener(this);
            clearButton.setOnClickListener(this);
            layoutRoot.addView(rootView, ScreenUtils.createMatchParentLayoutParams());
        }
        resultAdapter = new ItemListAdapter<DataNode>(context, null, this);
        resultList.setAdapter(resultAdapter);
        resultList.setDivider(new ColorDrawable(ColorPalette.SMOKE_WHITE));
        resultList.setDividerHeight(ScreenUtils.getDimensionSize(R.dimen.line));
        // Same routing as clickListener, keyed on the adapter item at the clicked position.
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DataNode item = (DataNode) resultAdapter.getItemAt(position);
                if (item == null) {
                    searchHistory.clear();
                    search();
                    return;
                }
                if (nameMode) {
                    submitSearch(item.getRawValue("Name"));
                } else {
                    openEstateInfo(item);
                }
            }
        });
    }

    private void openEstateInfo(DataNode node) {
        toNotPush(CH_EstateInfoFragment.class,CH_EstateInfoFragment.newInstance(getFragment(), node.getRawValue("EstateID"), node));
    }

    /**
     * Uses the trimmed input, so a keyword of only spaces counts as empty and shows history
     * instead of querying.
     */
    private void search() {
        final String keyword = searchInput.getText().toString().trim();
        // The previous task is passed to removeTask before a new one is started or history is
        // shown.
        removeTask(searchTask);
        final boolean empty = DataUtils.isEmpty(keyword);
        if (empty) {
            // Always true at this point, switching the rows to history names.
            nameMode = empty;
            List<DataNode> result = searchHistory.listRecent();
            if (result.size() == 0) {
                resultList.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                // trailing null entry is the "clear history" row
                result.add(null);
                resultAdapter.setItems(result);
                resultList.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            }
            return;
        }
        searchTask = new SafeTask(context) {
            public void handleResult(Result result) {
                if (result.isSuccess()) {
                    // Here empty is false, so a successful response switches to estate rows; a
                    // failure clears the rows but leaves nameMode unchanged.
                    nameMode = empty;
                    List<DataNode> nodes = result.getObj().getChildren("rows");
                    resultAdapter.setItems(nodes);
                } else {
                    resultAdapter.setItems(new ArrayList<DataNode>());
                }
                // Visibility is only changed when the current state differs: the list is shown
                // when there are rows, otherwise the empty view is shown.
                if (resultAdapter.getCount() > 0) {
                    if (!resultList.isShown()) {
                        resultList.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.INVISIBLE);
                    }
                } else if (resultList.isShown()) {
                    resultList.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            // Always asks for page 1. With city codes on, it filters by the stored system CityCode
            // and QueryCompanyPath; otherwise it filters by CompanyPath. It then matches the
            // keyword against the Spell field.
            public Result requestSearch(XmlBuilder... params) {
                SearchQuery.QueryBuilder query = new SearchQuery.QueryBuilder();
                query.setPageIndex(1);
                if (useCityCode) {
                    query.addExtraCondition("CityCode", PreferenceScope.System.getString(context, "CityCode"));
                    query.addEqual("QueryCompanyPath", App.companyPath);
                } else {
                    query.addEqual("CompanyPath", App.companyPath);
                }
                query.addPyQuery("Spell", keyword);
                return App.sessionManager.getMobileApi().getMobileEstateListPy(query.toJson());
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return requestSearch(params);
            }

            @Override
            public void onPostExecute(Result result) {
                handleResult(result);
            }
        };
        // requestSearch ignores its arguments, so an empty array is enough.
        searchTask.execute(new XmlBuilder[0]);
    }

    @Override
    public View createView(Context cxt, int position, LayoutInflater inflator, DataNode item) {
        return getLayoutInflater().inflate(R.layout.ch__search_item, null);
    }

    @Override
    public View bindView(Context cxt, int position, View view, DataNode item) {
        view.setTag(item);
        if (nameMode) {
            if (item == null) {
                view.findViewById(R.id.inner_text).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.inner_desc).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.inner_desc).setVisibility(View.INVISIBLE);
                ((TextView) view.findViewById(R.id.inner_text)).setText(item.getRawValue("Name"));
                view.findViewById(R.id.inner_text).setVisibility(View.VISIBLE);
            }
        } else {
            view.findViewById(R.id.inner_desc).setVisibility(View.INVISIBLE);
            ((TextView) view.findViewById(R.id.inner_text)).setText(item.getRawValue("EstateName"));
            view.findViewById(R.id.inner_text).setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * An empty keyword is not written to history, but navigation still happens, always with type
     * 1.
     */
    public void submitSearch(String keyword) {
        if (keyword.length() != 0) {
            searchHistory.add(keyword);
        }
        toNotPush(HouseSearchResultFragment.class, HouseSearchResultFragment.createSearchArgs(getFragment(), 1, keyword));
    }

    @Override
    public void onActivityCreated(int id, Bundle savedInstanceState) {
        super.onActivityCreated(id, savedInstanceState);
        params = getRelationData(this.bundle.getBackup());
        searchType = NumberUtils.parseIntOrZero(params.getRawValue("Type"));
        searchKeyword = params.getValueOrEmpty("Search");
        searchHistory = new CacheDatabase.SearchHistoryDao(App.localCache);
        initViews();
        search();
        ContextUtils.showSoftInput(searchInput);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                submitSearch(searchInput.getText().toString().trim());
                break;
            case R.id.btn_clear:
                searchInput.setText("");
                break;
            case R.id.titlebar_back_search:
                exit();
                break;
        }
    }

    @Override
    public void onDestroy() {
        removeTask(searchTask);
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                submitSearch(searchInput.getText().toString().trim());
                break;
        }
        return true;
    }

}
