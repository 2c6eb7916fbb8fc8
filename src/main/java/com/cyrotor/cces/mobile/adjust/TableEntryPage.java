/*
 * Edits the fields of one table entry as a form and hands the result back to the page below. Its
 * inputs come from the backup node: `_CurType`, the entry `ROW` and the parent `_Data`. On first
 * creation a deep copy of `ROW`'s `Obj` fields is stored as `ROWS`, and it survives view rebuilds.
 * Types below 2 edit `ROW`'s own fields and confirming appends `ROW` to `_Data`'s `ROWS`; type 2
 * edits the copy and confirming puts it into `ROW`. Either way `_CanSearch` is set so the page
 * below refreshes.
 */
package com.cyrotor.cces.mobile.adjust;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity.InputMethodUtils;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.form.FormAdapter;
import com.cyrotor.cces.mobile.form.FormRow;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyScrollView;

import java.util.ArrayList;
import java.util.List;

// 表格录入
public class TableEntryPage extends MobileBaseFragment {

    private LinearLayout parentLayout;
    private MyScrollView scrollView;
    private boolean scrollRestorable;

    /**
     * Read from `_CurType`; only "below 2" and "equal to 2" change behaviour here.
     */
    private int editType;

    /**
     * `data` is the parent node whose `ROWS` list receives new entries; `row` is the entry being
     * edited.
     */
    private DataNode data, row;
    private TableFormAdapter adapter;

    private void initViews() {
        setTitle("表格录入");
        setTitleLeftBtn("返回");
        setTitleRightBtn("确定");

        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        scrollView = (MyScrollView) parentLayout.getParent();

        parentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodUtils.hideKeyboard(getActivity());
            }
        });
    }

    // 渲染表单
    private void renderRows() {
        // Types below 2 render `ROW`'s own `Obj` fields; type 2 renders the copy kept in the
        // backup node.
        adapter = new TableFormAdapter(this, scrollView, editType < 2 ? row.getChildren("Obj") : bundle.getBackup().getChildren("ROWS"), null);
        parentLayout.removeAllViews();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            parentLayout.addView(adapter.getView(i, null, null));
        }

        // The offset was stored by `onDestroy` and is cleared after use, so only one rebuild
        // restores it; posting waits for layout.
        final int scrollY = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_ScrollY"));
        if (scrollY > 0) {
            bundle.getBackup().putValue("_ScrollY", "");
            scrollView.post(new Runnable() {

                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    private void saveRow() {
        if (!adapter.validateAndCollect()) {
            return;
        }

        // Types below 2 add the edited entry to the parent list; type 2 replaces the entry's
        // fields with the working copy.
        if (editType < 2) {
            data.getChildren("ROWS").add(row);
        }
        if (editType == 2) {
            row.putChildren("Obj", bundle.getBackup().getChildren("ROWS"));
        }
        // Sets the flag that `ContractEditPage.onActivityCreated` checks to refresh one row when
        // shown again.
        getCacheBase(bundle.getData()).putValue("_CanSearch", "1");
        back();
    }

    @Override
    public boolean deactivationInputMethod(MotionEvent event) {
        return true;
    }

    @Override
    public boolean canBackToHome() {
        return false;
    }

    @Override
    public void onActivityCreated(int actionType, Bundle savedInstanceState) {
        super.onActivityCreated(actionType, savedInstanceState);
        // Must run before `renderRows`, which uses `parentLayout` and `scrollView`.
        if (ifCreateView()) {
            initViews();
        }

        scrollRestorable = true;

        editType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
        row = bundle.getBackup().getChild("ROW");
        data = bundle.getBackup().getChild("_Data");
        // The copy is made only when absent, so edits kept in the backup across rebuilds are not
        // overwritten. Copying each node keeps `ROW` unchanged until type 2 confirms; a missing
        // `Obj` list gives an empty copy.
        if (bundle.getBackup().getChildren("ROWS") == null) {
            List<DataNode> list = row.getChildren("Obj");
            List<DataNode> rows = new ArrayList<DataNode>();
            if (list != null) {
                for (int i = 0, size = list.size(); i < size; i++) {
                    rows.add(list.get(i).copy());
                }
            }
            bundle.getBackup().putChildren("ROWS", rows);
        }

        // Rendered on every creation, building a fresh adapter each time.
        renderRows();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
    }

    @Override
    public void onClick(View v) {
        InputMethodUtils.hideKeyboard(getActivity());
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                // Leaves without confirmation; nothing is handed back because `saveRow` did not
                // run.
                back();
                break;
            case R.id.titlebar_btn_other:
                saveRow();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onDestroy() {
        if (scrollRestorable) {
            // Saved only when not leaving through `back()`, for `renderRows` to restore.
            bundle.getBackup().putValue("_ScrollY", "" + scrollView.getScrollY());
        }
        super.onDestroy();
    }

    @Override
    public void back() {
        scrollRestorable = false;
        super.back();
    }

    private static class TableFormAdapter extends FormAdapter {

        private MyScrollView scrollView;

        public TableFormAdapter(MobileBaseFragment fragment, MyScrollView scrollView, List<DataNode> rows, List<DataNode> followRows) {
            super(fragment, rows, followRows);
            this.scrollView = scrollView;
            // Called with a validation message: scrolls to the row, focuses its input and shakes a
            // toast on its first child.
            setListener(new ValueChangeListener() {

                @Override
                public void onValueChanged(DataNode row, String text) {
                    FormRow formRow = getRowView(row);
                    TableFormAdapter.this.scrollView.stopAndScrollTo(0, formRow.getTop());
                    formRow.requestInputFocus();
                    DialogUtils.showShakeToast(TableFormAdapter.this.context, formRow.getChildAt(0), text);
                }
            });
            addIgnoredKey("EmpID");
        }
    }
}
