/*
 * Shows an editable form whose fields come from the server endpoint named by the Action argument,
 * adjusted by per-field level settings found under menusMap in the passed data node.
 * onActivityCreated restores fields from the bundle or rebuilds them through applyFieldLevels. If
 * there are still no fields, onEnterAnimationEnd calls fetchFields, which applies the levels and
 * then calls populateFields to build the rows through FieldAdapter. The right title button writes
 * each edited field back into its menu entry as _Level_Other and returns result 1, so
 * applyFieldLevels prefers those values the next time it reads that menu map.
 */
package com.cyrotor.bagencyold.old.task;

import android.widget.LinearLayout;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.dial.BaseFragment;
import com.cyrotor.bagencyold.old.field.DynamicFormAdapter;
import com.cyrotor.bagencyold.old.field.FormRow;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.util.HashMap;
import java.util.List;

public class ReferralDetailFragment extends BaseFragment {
    /**
     * Field definitions as received, before level values are applied; kept so levels can be
     * reapplied to a fresh list.
     */
    private List<DataNode> initialFields;
    /**
     * Working list shown by the form: built from initialFields with level values merged in, and
     * saved in the bundle under Fields.
     */
    private List<DataNode> fields;
    private DataNode argData;
    /**
     * The menusMap child of the passed data; its children are looked up by each field's fd1 value.
     */
    private DataNode menuMap;
    private String title;    // 标题
    private String action;
    private MyScrollView scrollView;
    private LinearLayout contentLayout;
    private HttpTask loadTask;
    private FieldAdapter adapter;

    /**
     * Title and Action go in as plain values, and the data node is cached under _Data, with
     * request code 100.
     */
    public static ObjectCache.DataHolder newInstance(BaseFragment fromFragment, String title, String action, DataNode data) {
        HashMap<String, String> values = new HashMap<>();
        HashMap<String, DataNode> cacheMap = new HashMap<>();
        values.put("Title", title);
        values.put("Action", action);
        cacheMap.put("_Data", data);
        return newInstanceData(fromFragment, 100, values, cacheMap, null);
    }

    /**
     * Does nothing when initialFields is null or empty, which leaves fields unchanged and possibly
     * null. For each field whose fd1 names a child of menuMap, _Level_Other is copied in if
     * present, otherwise _Level. Fields without a menu entry keep their received values.
     */
    private void applyFieldLevels() {
        if (!DataUtils.isEmptyList(this.initialFields)) {
            this.fields = DataNode.copyList(this.initialFields);
            for (int i = 0, max = this.fields.size(); i < max; i++) {
                DataNode field = this.fields.get(i);
                DataNode menu = this.menuMap == null ? null : this.menuMap.getChild(field.getRawValue("fd1"));
                if (menu == null) {
                    continue;
                }
                if (menu.getChild("_Level_Other") != null) {
                    DataUtils.copyValues(field, menu.getChild("_Level_Other"));
                } else if (menu.getChild("_Level") != null) {
                    DataUtils.copyValues(field, menu.getChild("_Level"));
                }
            }
            // Storing the list in the bundle lets onActivityCreated reuse it instead of
            // recomputing it when the fragment is recreated.
            bundle.putList("Fields", fields);
        }
    }

    private void initContentView() {
        contentLayout = addLinearLayoutParent(true);
        // The scroll view is the parent of the layout returned by addLinearLayoutParent; it is
        // kept for scrolling to a row or to the top.
        scrollView = (MyScrollView) contentLayout.getParent();
    }

    private void populateFields() {
        // Nothing is shown until fields exist, which happens after a restore, applyFieldLevels or
        // a successful fetch.
        if (this.fields == null) {
            return;
        }
        if (this.adapter == null) {
            adapter = new FieldAdapter(getFragment(), this.fields);
            // When the adapter reports a message for a field, the form scrolls to that row,
            // focuses its input and shows the message as a toast beside the row's first child.
            this.adapter.setMessageCallback(new DynamicFormAdapter.MessageCallback() {
                @Override
                public void onMessage(DataNode field, String message) {
                    FormRow row = adapter.getItemView(field);
                    scrollView.abortAndScrollTo(0, row.getTop());
                    row.requestInputFocus();
                    UiUtils.showToastNearView(context, row.getChildAt(0), message);
                }
            });

            // Rows are added once, one view per field in list order; later calls only refresh the
            // existing views.
            for (int i = 0, max = this.fields.size(); i < max; i++) {
                contentLayout.addView(adapter.getView(i, null, null));
            }
        } else {
            adapter.refreshAll();
        }
    }

    private void fetchFields() {
        // Any earlier load is passed to removeTask before a new one replaces loadTask.
        removeTask(loadTask);
        loadTask = new HttpTask(context) {
            @Override
            public ApiResult doInBackground2(Void... params) {
                return App.oldBagencyClient.callEndpoint(this, action);
            }

            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    // The Fields children of the response become the new base list, and level
                    // values are applied before the rows are built.
                    initialFields = result.getContentData().getChildren("Fields");
                    applyFieldLevels();
                    // 将字段列表保存在数据点节点
                    argData.putChildren("Fields", initialFields);
                    populateFields();
                } else {
                    result.showError(context);
                }
            }
        };
        loadTask.execute();
    }

    @Override
    public void onActivityCreated(int reqCode, DataNode argData) {
        super.onActivityCreated(reqCode, argData);
        this.title = argData.getRawValue("Title");
        this.action = argData.getRawValue("Action");
        // argData is replaced by its _Data child; when that is null, a new empty node is used so
        // later reads and writes need no null checks.
        this.argData = argData.getChild("_Data");
        if (DataUtils.isNull(this.argData)) {
            this.argData = new DataNode();
        }
        this.initialFields = this.argData.getChildren("Fields");
        // A list saved in the bundle wins, and applyFieldLevels runs only when none was saved;
        // menuMap is assigned first because applyFieldLevels reads it.
        this.fields = bundle.getList("Fields");
        this.menuMap = this.argData.getChild("menusMap");
        if (this.fields == null) {
            applyFieldLevels();
        }

        if (ifCreateView()) {
            setTitle(this.title);
            setTitleLeftBtn(R.drawable.b_btn_back);
            setTitleRightBtn("搜索");
            initContentView();
            populateFields();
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
        // Fetching only when no field list exists avoids a network call after a restore, or when
        // the passed data already carried fields.
        if (this.fields == null) {
            fetchFields();
        }
    }

    @Override
    protected void titleOnClick() {
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void titleOnDoubleClick() {
        // Double-clicking the title refetches when the form was never built; otherwise it asks the
        // adapter to clear and refresh its rows.
        if (adapter == null) {
            fetchFields();
        } else {
            adapter.clearAndRefresh();
        }
    }

    @Override
    protected void titleRightOnClick() {
        // The button does nothing until the form has been built.
        if (this.adapter != null) {
            argData.putChildren("Fields", fields);
            for (int i = 0, max = this.fields.size(); i < max; i++) {
                DataNode field = this.fields.get(i);
                DataNode menu = this.menuMap == null ? null : this.menuMap.getChild(field.getRawValue("fd1"));
                if (menu == null) {
                    continue;
                }
                // Clearing _Level and setting _Level_Other to the edited field makes the next
                // applyFieldLevels copy the edited values for this fd1.
                menu.putChild("_Level", (DataNode)null);
                menu.putChild("_Level_Other", field);
            }
            // Result code 1 tells the caller the form was submitted.
            this.setResult(1, null, null);
            back();
        }
    }

    public static class FieldAdapter extends DynamicFormAdapter {

        public FieldAdapter(BaseFragment fragment, List<DataNode> fields) {
            super(fragment, fields, null);
        }
    }
}
