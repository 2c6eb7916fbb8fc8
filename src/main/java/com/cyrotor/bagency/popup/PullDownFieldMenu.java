/*
 * Drop-down filter panel that shows a list of fields as an editable form and keeps its state
 * inside the data node it is given. The constructor reads "Fields", "_Fields" and "menusMap" from
 * that node; when no "_Fields" exist yet, it builds them from "Fields" with saved levels.
 * createContentView either shows those fields or loads them from the server. loadFields posts
 * code, type and params and, on success, replaces "Fields" and rebuilds the form. The OK button
 * writes the edited fields back into data, menusMap and linkData, then dismisses the panel and
 * tells the host.
 */
package com.cyrotor.bagency.popup;

import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.condition.DraneRenFragment;
import com.cyrotor.bagency.form.FormAdapter;
import com.cyrotor.bagency.form.FormRow;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.util.BitmapUtils;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.util.List;

public class PullDownFieldMenu extends DraneRen implements
        SwipeRefreshLayout.OnRefreshListener {
    private LinearLayout contentLayout;
    private SwipeRefreshLayout refreshLayout;
    private MyScrollView scrollView;

    private String code, type;

    private DataNode params;
    private ApiAsyncTask task;
    private DataNode data, linkData;
    private List<DataNode> fields;
    private DraneRenFragment host;
    private boolean hasLinks;
    private FieldAdapter adapter;

    /**
     * menuMap maps each field's fd1 key to a menu entry holding saved _Level or _Level_Other
     * nodes. displayFields is the edited copy shown in the form, stored in data as "_Fields".
     */
    private DataNode menuMap;
    private List<DataNode> displayFields;

    public static class FieldAdapter extends FormAdapter {
        public FieldAdapter(BaseFragment host, List<DataNode> fields) {
            super(host, fields,
                    null
                );
        }
    }

    public PullDownFieldMenu(DraneRenFragment host, String code, String type,
            DataNode data, DataNode linkData, FrameLayout container) {
        super(host.context, container);

        setDirection(Direction.Down);

        this.host = host;
        this.type = type;
        this.code = code;
        this.data = data;
        this.linkData = linkData;

        // hasLinks is true only for a non-null, non-empty linkData, and every linkData lookup
        // below checks it first.
        this.hasLinks = this.linkData != null
                && this.linkData.size() != 0;

        // A null data is replaced with an empty node, so the getChildren and putChildren calls
        // here and later always have a node to work on.
        if (CommonUtils.isNull(this.data))
            this.data = new DataNode();

        this.fields = this.data.getChildren("Fields");
        this.displayFields = this.data.getChildren("_Fields");
        this.menuMap = this.data.getChild("menusMap");

        // 初次查看，标准字段数据还未生成字段显示数据，因此设置默认级别
        if (displayFields == null)
            prepareFields(true);
    }

    /**
     * displayFields is always rebuilt as a copy of fields, so edits in the form do not touch the
     * original fields. For newData, the saved levels are copied over each field: menuMap's
     * _Level_Other before _Level, then key_Level from linkData. menuMap may be null; then its
     * levels are skipped.
     */
    private void prepareFields(boolean newData) {

        // With no fields yet, displayFields keeps its value, which is null right after
        // construction; createContentView then loads from the server.
        if (CommonUtils.isEmptyList(fields))
            return;

        displayFields = DataNode.deepCopyList(fields);
        if (newData) {
            for (int i = 0, len = displayFields.size(); i < len; i++) {
                DataNode field = displayFields.get(i);
                String key = field.getRawValue("fd1");
                DataNode menu = menuMap == null ? null : menuMap.getChild(key);
                if (menu != null) {
                    if (menu.getChild("_Level_Other") != null)
                        CommonUtils.copyValues(
                                field,
                                menu.getChild("_Level_Other"));
                    else if (menu.getChild("_Level") != null)
                        CommonUtils.copyValues(
                                field,
                                menu.getChild("_Level"));
                }

                if (hasLinks && linkData.containsKey(key)) {
                    if (linkData.getChild(key
                            + "_Level") != null)
                        CommonUtils.copyValues(
                                field,
                                linkData.getChild(key
                                        + "_Level"));
                }
            }
        }

        // Storing the copy under "_Fields" lets a later menu built from the same data skip
        // prepareFields and show the edited values.
        data.putChildren("_Fields",
                displayFields);
    }

    private void populateFields() {
        // Nothing can be shown before fields have been prepared.
        if (displayFields == null)
            return;

        // Clearing first keeps a reload or refresh from stacking a second set of rows.
        contentLayout.removeAllViews();
        adapter = new FieldAdapter(host, displayFields);
        // On each value change the scroll view jumps to the changed row, the row is made editable,
        // and the new value is shown in a toast next to the row's first child.
        adapter.setValueChangeListener(new FormAdapter.ValueChangeListener() {
            @Override
            public void onChanged(DataNode field, String newValue) {
                FormRow row = adapter.findView(field);
                scrollView.abortAndScrollTo(0, row.getTop());
                row.canEdit();
                UiUtils.showToastNearView(context, row.getChildAt(0),
                        newValue);
            }
        });

        // Each row is built once and added directly, without view recycling, so all rows exist at
        // once inside the scroll view.
        for (int i = 0, len = displayFields.size(); i < len; i++) {
            contentLayout.addView(adapter.getView(i, null, null));
        }
    }

    private void loadFields() {
        // The previous task is removed from the host before the field is overwritten with a new
        // one.
        host.removeTask(task);
        task = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... nil) {
                // Sends code, type and the params last given to setParams, which are null if
                // setParams was never called.
                return App.bagencyManager
                        .postToPath(task, code, type,
                                params);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    // newData is decided before fields is replaced, so it is true only when no
                    // fields had loaded yet. Saved levels from menuMap and linkData are therefore
                    // applied on the first load only. A refresh rebuilds displayFields from the
                    // server fields alone and drops unapplied edits.
                    boolean newData = CommonUtils.isEmptyList(fields);
                    fields = result.getContentData().getChildren("Fields");

                    prepareFields(newData);
                    data.putChildren("Fields", fields);

                    // The spinner is stopped once the load has finished.
                    refreshLayout.setRefreshing(false);
                    populateFields();
                } else {
                    // The spinner is stopped on failure too, so a failed swipe refresh does not
                    // keep spinning.
                    refreshLayout.setRefreshing(false);
                    result.handleError(context);
                }
            }
        };
        task.execute();
    }

    @Override
    protected int getContainerHeight() {
        return container.getHeight();
    }

    public void setParams(DataNode params) {
        this.params = params;
    }

    @Override
    protected View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.draneren_down_for_more, null);
        int space;

        contentLayout = (LinearLayout) view.findViewById(R.id.draneren_layout_content);
        refreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.draneren_swipe_refresh_layout);
        // Relies on the layout placing draneren_layout_content directly inside a MyScrollView;
        // otherwise the cast fails.
        scrollView = (MyScrollView) contentLayout.getParent();

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.bg_d7d7d7, R.color.bg_d7d7d7, R.color.bg_d7d7d7);

        space = ScreenUtil.dpToPx(4);
        TextView button = (TextView) view.findViewById(R.id.draneren_btn_clear);
        button.setTextColor(ColorPalette.MID_GREY);
        button.setTextSize(18);
        button.setBackgroundDrawable(BitmapUtils
                .createRoundedDrawable(
                        ColorPalette.PALE_GREY, space, 0, 0));
        // The clear button runs reset, and the OK button below runs applySelection.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        button = (TextView) view.findViewById(R.id.draneren_btn_ok);
        button.setTextColor(Color.WHITE);
        button.setTextSize(18);
        button.setBackgroundDrawable(BitmapUtils
                .createRoundedDrawable(
                        ColorPalette.ORANGE_RED, space, 0, 0));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySelection();
            }
        });

        // When "_Fields" already exist, the earlier values are shown without a server call.
        if (displayFields == null)
            loadFields();
        else
            populateFields();

        return view;
    }

    @Override
    public void hide() {
        // The pending load is removed from the host before the panel closes; dismiss does the
        // same.
        cancelLoad();
        super.hide();
    }

    @Override
    public void dismiss() {
        cancelLoad();
        super.dismiss();
    }

    @Override
    public void onRefresh() {
        // A swipe refresh reloads from the server. Because fields is then non-empty, the saved
        // levels are not reapplied.
        loadFields();
    }

    protected void applySelection() {
        // Without an adapter no form has been shown, so there is nothing to apply.
        if (adapter == null)
            return;
        // The edited copy becomes the new "Fields", so the next copy in prepareFields starts from
        // the applied values.
        data.putChildren("Fields",
                displayFields);

        for (int i = 0, len = displayFields.size(); i < len; i++) {
            DataNode field = displayFields.get(i);
            String key = field.getRawValue("fd1");

            // For each field with a menu entry, _Level is cleared and the field itself is stored
            // as _Level_Other, which prepareFields prefers when it copies levels.
            DataNode menu = menuMap.getChild(key);
            if (menu != null) {
                menu.putChild("_Level", (DataNode) null);
                menu.putChild("_Level_Other",
                        field);
            }

            // 进行字段值改变后的联动
            if (hasLinks && linkData.containsKey(key)) {
                // Only v1 and v2 are copied, and only into a key_Level node that already exists; a
                // missing node is skipped.
                DataNode linked = linkData.getChild(key
                        + "_Level");
                if (linked != null) {
                    linked.putValue("v1",
                            field.getRawValue("v1"));
                    linked.putValue("v2",
                            field.getRawValue("v2"));
                }
            }
        }

        dismiss();
        // The host is notified once the menu has been dismissed.
        host.onPageChanged(1000);
    }

    protected void reset() {
        // Before any form exists, clearing loads the fields; otherwise the adapter resets its
        // records.
        if (adapter == null)
            loadFields();
        else
            adapter.resetAllRecords();
    }

    public void cancelLoad() {
        // Also called from hide and dismiss; task is null until the first load starts.
        host.removeTask(task);
    }
}
