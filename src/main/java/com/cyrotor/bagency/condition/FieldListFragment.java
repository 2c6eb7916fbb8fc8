/*
 * Search-condition screen that shows a list of filter fields, lets the user edit them and hands
 * the choices back to the caller. Fields come, in order of preference, from the list kept in the
 * fragment bundle, from the Fields cached in the passed data node, or from a server request made
 * once the enter animation ends. Each shown field is a deep copy with earlier selections overlaid
 * from menusMap and data2. Confirming with the right title button writes the edited fields back
 * into data, menusMap and data2 and returns result code 1, so the next open starts from these
 * values.
 */
package com.cyrotor.bagency.condition;

import android.widget.LinearLayout;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.form.FormAdapter;
import com.cyrotor.bagency.form.FormRow;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.util.HashMap;
import java.util.List;

public class FieldListFragment extends BaseFragment {

    /**
     * data carries the cached Fields and menusMap, and data2 carries per-field entries keyed by
     * the field code plus _Level. Every instance uses request code 100.
     */
    public static FragmentArgs newFieldListInstance(BaseFragment fragment, String title, String action, String defaultSearch,
                                                    DataNode otherData, DataNode data, DataNode data2) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("Title", title);
        args.put("Action", action);
        args.put("_Data", data);
        args.put("_Data_2", data2);
        args.put("vDefaultSearch", defaultSearch);
        args.put("otherData", otherData);
        return newInstanceData(fragment, 100, args);
    }

    public static class FieldListAdapter extends FormAdapter {

        public FieldListAdapter(BaseFragment fragment, List<DataNode> itemDatas) {
            super(fragment, itemDatas, null);
        }
    }

    private String title;
    private String defaultSearch;
    private String action;
    private DataNode otherData;
    private DataNode data;
    private DataNode data2;

    private MyScrollView scrollView;
    private LinearLayout container;

    private ApiAsyncTask loadTask;

    private List<DataNode> fieldSource;
    private List<DataNode> fields;
    private DataNode menus;

    private FieldListAdapter adapter;

    private boolean hasData2;

    /**
     * Works on a copy of the source list so edits do not change the cached fields until confirmed.
     * Per field, _Level_Other (the last confirmed selection) wins over _Level; a matching
     * fd1_Level in data2 is applied last and overrides both.
     */
    private void loadFields() {
        if (!CommonUtils.isEmptyList(fieldSource)) {
            fields = DataNode.deepCopyList(fieldSource);
            int len = fields.size();
            for (int i = 0; i < len; i++) {
                DataNode field = fields.get(i);
                String fCode = field.getRawValue("fd1");
                // menus is never null here, because onActivityCreated replaces a missing menusMap
                // with an empty node.
                DataNode m = menus.getChild(fCode);
                if (m != null) {
                    if (m.getChild("_Level_Other") != null) {
                        CommonUtils.copyValues(field, m.getChild("_Level_Other"));
                    } else if (m.getChild("_Level") != null) {
                        CommonUtils.copyValues(field, m.getChild("_Level"));
                    }
                }
                // The override applies only when data2 holds both the field code itself and a code
                // + _Level child.
                if (hasData2 && data2.containsKey(fCode) && data2.getChild(fCode + "_Level") != null) {
                    CommonUtils.copyValues(field, data2.getChild(fCode + "_Level"));
                }
            }
            // Stored in the bundle so onActivityCreated finds this list and skips loadFields.
            bundle.put("Fields", fields);
        }
    }

    private void initScrollView() {
        container = addLinearLayoutParent(true);
        scrollView = (MyScrollView) container.getParent();
    }

    private void renderFields() {
        // Nothing is drawn while fields is null. The adapter and its views are built once, and
        // later calls only re-run the visibility rules.
        if (fields != null) {
            if (adapter == null) {
                adapter = new FieldListAdapter(this.getFragment(), fields);
                adapter.setValueChangeListener(new FormAdapter.ValueChangeListener() {
                    @Override
                    public void onChanged(DataNode data, String message) {
                        FormRow fieldRow = adapter.findView(data);
                        scrollView.abortAndScrollTo(0, fieldRow.getTop());
                        fieldRow.canEdit();
                        UiUtils.showToastNearView(context, fieldRow.getChildAt(0), message);
                    }
                });
                int len = fields.size();
                for (int i = 0; i < len; i++) {
                    container.addView(adapter.getView(i, null, null));
                }
            } else {
                adapter.applyVisibilityRules();
            }
        }
    }

    private void fetchFields() {
        // Drops any earlier load so that only one request is in flight.
        removeTask(loadTask);
        loadTask = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... params) {
                return App.bagencyManager.postToPath(this, action, defaultSearch, otherData);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    // The server list replaces the source and is merged into a fresh copy. It is
                    // also cached in data, so the next open needs no request.
                    fieldSource = result.getContentData().getChildren("Fields");
                    loadFields();
                    data.putChildren("Fields", fieldSource);
                    renderFields();
                } else {
                    result.handleError(context);
                }
            }
        };
        loadTask.execute();
    }

    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> args) {
        super.onActivityCreated(requestCode, args);
        title = (String) args.get("Title");
        action = (String) args.get("Action");
        defaultSearch = (String) args.get("vDefaultSearch");
        otherData = (DataNode) args.get("otherData");
        data = (DataNode) args.get("_Data");
        data2 = (DataNode) args.get("_Data_2");
        // An empty data2 counts as absent, so none of its overrides or write-backs run.
        hasData2 = data2 != null && data2.size() != 0;
        if (CommonUtils.isNull(data)) {
            data = new DataNode();
        }

        fieldSource = data.getChildren("Fields");
        fields = (List<DataNode>) bundle.get("Fields");
        menus = data.getChild("menusMap");
        if (menus == null) {
            menus = new DataNode();
        }
        // With no list in the bundle, the fields are built from the cached source. If that source
        // is empty too, fields stays null and onEnterAnimationEnd fetches them.
        if (fields == null) {
            loadFields();
        }

        if (ifCreateView()) {
            setTitle(title);
            setTitleLeftBtn(R.drawable.btn_back);
            setTitleRightBtn("搜索");
            initScrollView();
            renderFields();
        }
    }

    @Override
    public void onDestroy() {
        removeTask(loadTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (fields == null) {
            fetchFields();
        }
    }

    @Override
    protected void titleOnClick() {
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void titleOnDoubleClick() {
        // Without an adapter the fields are fetched again; otherwise the adapter's records are
        // reset.
        if (adapter == null) {
            fetchFields();
        } else {
            adapter.resetAllRecords();
        }
    }

    @Override
    protected void titleRightOnClick() {
        if (adapter != null) {
            // The edited copy becomes the cached source, so the next loadFields starts from it.
            data.putChildren("Fields", fields);
            int len = fields.size();
            for (int i = 0; i < len; i++) {
                DataNode field = fields.get(i);
                String fCode = field.getRawValue("fd1");
                DataNode m = menus.getChild(fCode);
                if (m != null) {
                    // Example: for a field whose fd1 is Area and has a menu entry, _Level is
                    // cleared and _Level_Other now holds the edited Area field, which loadFields
                    // prefers on the next open.
                    m.putChild("_Level", (DataNode) null);
                    m.putChild("_Level_Other", field);
                }
                // The chosen v1 and v2 go into the field code + _Level entry in data2, which
                // loadFields copies from next time.
                if (hasData2 && data2.containsKey(fCode)) {
                    DataNode f2 = data2.getChild(fCode + "_Level");
                    f2.putValue("v1", field.getRawValue("v1"));
                    f2.putValue("v2", field.getRawValue("v2"));
                }
            }
            // Result code 1 carries no extras, because the changes have been written into data,
            // menusMap and data2.
            setResult(1, null);
            back();
        }
    }

}
