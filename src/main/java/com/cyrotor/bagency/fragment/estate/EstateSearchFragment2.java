/*
 * Runs an estate search screen: with an empty query it lists stored search history, and otherwise
 * it fetches matching estates in the background on each text change. onActivityCreated reads the
 * caller's arguments, opens the history store, builds the view once and runs a first search, so
 * history must exist before initView and doSearch. The nameMode flag, set by doSearch, decides how
 * bindView fills a row and whether a tap submits a history keyword or opens an estate. A submitted
 * keyword goes back to the caller when from is 1, or on to the results screen.
 */
package com.cyrotor.bagency.fragment.estate;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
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

import com.cyrotor.bagency.api.DatabaseManager;
import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ListAdapter2;
import com.cyrotor.cces.base.ClearButtonWatcher;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ContextUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 楼盘搜索记录
 */
public class EstateSearchFragment2 extends BaseFragment implements
        TextView.OnEditorActionListener, ListAdapter2.ViewFactory<DataNode>{

    /**
     * Root of the inflated layout; a non-null value tells initView that the widgets are already
     * built and attached.
     */
    private View searchView;

    private EditText searchInput;
    private View cancelButton;
    private ListView listView;
    private View emptyView;
    private ImageView backButton;
    private ListAdapter2<DataNode> resultAdapter;
    private ApiAsyncTask searchTask;
    private DatabaseManager.SearchHistoryDao history;
    private String keyword;
    /**
     * Caller mode parsed from the arguments; 1 means the keyword is handed back instead of opening
     * the results screen.
     */
    private int from;
    private View clearButton;
    /**
     * True while the list shows history rows, whose text is in "Name"; false while it shows estate
     * results, whose text is in "EstateName".
     */
    private boolean nameMode;
    private boolean expandEstate = isExpandEstate();

    /**
     * The int is stored as a string under "from" and parsed back in onActivityCreated; 1001 is
     * passed as the request code to newInstanceData.
     */
    public static FragmentArgs newInstance(BaseFragment fromFragment, int from, String keyword) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("searchStr", keyword);
        map.put("from", "" + from);
        return newInstanceData(fromFragment, 1001, map);
    }

    private void openEstate(DataNode record) {
        toFragmentWithoutPush(EstateInfoFragment.class,
                EstateInfoFragment.buildEstateData(getFragment(), record.getRawValue("EstateID")));
    }

    private View.OnClickListener resultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DataNode record = (DataNode) v.getTag();
            if (record == null) {
                history.clearHistory();
                doSearch();
            } else {
                if (nameMode) {
                    submitKeyword(record.getRawValue("Name"));
                } else {
                    openEstate(record);
                }
            }
        }
    };

    /**
     * True only when the login info's IsExpandEstate value is exactly "1"; a missing value gives
     * false because equals is called on the literal.
     */
    public static boolean isExpandEstate() {
        return "1".equals(App.loginInfo.getRawValue("IsExpandEstate"));
    }

    @Override
    public boolean hasTitleBar() {
        return false;
    }

    private void initView() {
        if (searchView == null) {
            // Widgets are inflated and listeners attached only on the first call, while the
            // adapter below is rebuilt on every call.
            searchView = getLayoutInflater().inflate(R.layout.ch__search, null);
            searchInput = (EditText) searchView.findViewById(R.id.et_search);
            listView = (ListView) searchView.findViewById(R.id.list);
            cancelButton = searchView.findViewById(R.id.btn_cancel);
            emptyView = searchView.findViewById(R.id.list_null);
            clearButton = searchView.findViewById(R.id.btn_clear);
            backButton = (ImageView) searchView.findViewById(R.id.titlebar_back_search);

            //初始搜索文字
            searchInput.setText(keyword);
            // The text is set before the watcher is attached, so it does not start a search, and
            // the clear button's state must be set by hand here; onActivityCreated runs the first
            // search itself.
            if (CommonUtils.isEmptyString(keyword)) {
                clearButton.setVisibility(View.INVISIBLE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
            // After the base watcher's own handling, every edit reruns doSearch, so typing,
            // clearing or deleting back to empty all refresh the list.
            searchInput.addTextChangedListener(new ClearButtonWatcher(clearButton) {
                @Override
                public void afterTextChanged(Editable s) {
                    super.afterTextChanged(s);
                    doSearch();
                }
            });
            searchInput.setOnEditorActionListener(this);

            // The fragment itself handles clicks on these three buttons; see onClick.
            cancelButton.setOnClickListener(this);
            backButton.setOnClickListener(this);
            clearButton.setOnClickListener(this);

            layoutRoot.addView(searchView, ScreenUtil.LayoutParamsHelper.linearMatchFill());
        }

        // The adapter starts with no items and is filled by doSearch; it calls createView and
        // bindView on this fragment for each row.
        resultAdapter = new ListAdapter2<>(context, null, this);
        listView.setAdapter(resultAdapter);
        listView.setDivider(new ColorDrawable(ColorPalette.SNOW));
        listView.setDividerHeight(ScreenUtil.getDimensionPx(R.dimen.line));

        //结果列表点击
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item is the trailing clear-history row added by doSearch: tapping it
                // empties the stored history and reruns doSearch to rebuild the list.
                DataNode record = (DataNode) resultAdapter.getItemAt(position);
                if (record == null) {
                    history.clearHistory();
                    doSearch();
                } else {
                    if (nameMode) {
                        submitKeyword(record.getRawValue("Name"));
                    } else {
                        openEstate(record);
                    }
                }
            }
        });
    }

    private void doSearch() {
        // Trimmed, so input made only of spaces counts as empty and shows history instead of
        // querying.
        final String keyword = searchInput.getText().toString().trim();

        // The previous task is handed to removeTask before either branch, including when the input
        // has just become empty.
        removeTask(searchTask);

        boolean empty = CommonUtils.isEmptyString(keyword);
        if (empty) {
            nameMode = empty;
            List<DataNode> list = history.getHistory();
            // The size is checked before the null row is added, so 3 history entries give 4 rows,
            // the last being the clear row, and no entries show the empty view.
            if (list.size() == 0) {
                listView.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                // trailing null item is the "clear history" row
                list.add(null);
                resultAdapter.setItems(list);
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.INVISIBLE);
            }
        } else {

            // empty is false in this branch, so a successful result turns nameMode off; a failed
            // request shows an empty list.
            searchTask = new ApiAsyncTask(context) {

                @Override
                public void onResult(Result result) {
                    if (result.isOk()) {
                        nameMode = empty;
                        List<DataNode> records = result.getContentList();
                        resultAdapter.setItems(records);
                    } else {
                        resultAdapter.setItems(new ArrayList<DataNode>());
                    }

                    // Visibility is only flipped when isShown disagrees with whether the adapter
                    // now has items.
                    if (resultAdapter.getCount() > 0) {
                        if (!listView.isShown()) {
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (listView.isShown()) {
                            listView.setVisibility(View.INVISIBLE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public Result runInBackground(Void... unused) {
                    // Only the first page is requested, using the trimmed keyword captured when
                    // the task was built.
                    return App.bagencyManager.getEstateListByKey(this, SearchFieldHelper.pageParams(1), keyword);
                }
            };
            searchTask.execute(new Void[0]);
        }
    }

    public void submitKeyword(String keyword) {
        // An empty keyword is not saved to history but is still submitted below.
        if (keyword.length() != 0) {
            history.addHistory(keyword);
        }

        if (from == 1) {
            // hand the keyword back to the caller instead of searching
            HashMap<String, Object> map = new HashMap<String, Object>();
            // The keyword goes back under "_SearchStr" with result code 500, and then the screen
            // closes.
            map.put("_SearchStr", keyword);
            setResult(500, map);
            back();
        } else {
            toFragmentWithoutPush(EstateSearchResultFragment.class,
                    EstateSearchResultFragment.newInstance(getFragment(), from, keyword));
        }
    }

    //-----Fragment-----
    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> params) {
        super.onActivityCreated(requestCode, params);

        // from arrives as a string because newInstance stored it as "" + from.
        from = NumberUtils.parseIntOrZero((String) params.get("from"));
        keyword = (String) params.get("searchStr");
        // history must be created before doSearch runs, since it is read whenever the input is
        // empty.
        history = new DatabaseManager.SearchHistoryDao(App.getBagencyHelper());

        initView();
        doSearch();

        ContextUtils.showSoftInput(searchInput);
    }

    @Override
    public void onDestroy() {
        // Hands any pending search task to removeTask as the fragment is destroyed.
        removeTask(searchTask);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // The cancel button submits the current trimmed text rather than discarding it.
                submitKeyword(searchInput.getText().toString().trim());
                break;
            case R.id.btn_clear:
                // Emptying the field fires the text watcher, which reruns doSearch and so shows
                // history.
                searchInput.setText("");
                break;
            case R.id.titlebar_back_search:
                back();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH: {
                submitKeyword(searchInput.getText().toString().trim());
                break;
            }
            default:
                break;
        }
        // Returns true for every action, so all editor actions are consumed, but only the search
        // action submits.
        return true;
    }

    @Override
    public View createView(Context context, int position, LayoutInflater layoutInflater, DataNode record) {
        // The same row layout serves both modes; bindView decides which child views are shown.
        return getLayoutInflater().inflate(R.layout.ch__search_item, null);
    }

    @Override
    public View bindView(Context context, int position, View view, DataNode record) {
        // The record is kept as the row's tag; a null tag marks the clear-history row.
        view.setTag(record);
        if (nameMode) {
            // In history mode the null row hides the text and shows the inner_desc view instead.
            if (record == null) {
                view.findViewById(R.id.inner_text).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.inner_desc).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.inner_desc).setVisibility(View.INVISIBLE);
                ((TextView) view.findViewById(R.id.inner_text)).setText(record.getRawValue("Name"));
                view.findViewById(R.id.inner_text).setVisibility(View.VISIBLE);
            }
        } else {
            // Result rows hide inner_desc and show the record's EstateName.
            view.findViewById(R.id.inner_desc).setVisibility(View.INVISIBLE);
            ((TextView) view.findViewById(R.id.inner_text)).setText(record.getRawValue("EstateName"));
            view.findViewById(R.id.inner_text).setVisibility(View.VISIBLE);
        }
        return view;
    }
}
