/*
 * Lets the user apply for a new seat number through a small form. The fields come from the
 * received "Fields" list or, when absent, from defaultFields. buildList turns them into rows. The
 * save button runs submitSeat, which validates, sends the CustTel value, sets result 1 and closes
 * once the user confirms the server's message.
 */
package com.cyrotor.bagencyold.old.task;

import android.content.DialogInterface;
import android.text.InputType;
import android.widget.LinearLayout;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.dial.BaseFragment;
import com.cyrotor.bagencyold.old.field.DynamicFormAdapter;
import com.cyrotor.bagencyold.old.field.EditTextRow;
import com.cyrotor.bagencyold.old.field.FormRow;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.ContextUtils;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 申请新坐席
 *
 */
public class SeatApplyFragment extends BaseFragment {

    private LinearLayout container;
    private MyScrollView scrollView;

    private SeatApplyAdapter adapter;

    private HttpTask loadTask;
    private List<DataNode> fieldList;
    private List<DataNode> dataList;


    /**
     * The caller chooses the request code. On success this page returns result code 1, which
     * SeatTelListFragment, opening it with code 601, answers with a reload.
     */
    public static ObjectCache.DataHolder newInstance(BaseFragment from, int requestCode) {
        // No extra data is passed, so a page opened this way has no received "Fields" and falls
        // back to defaultFields.
        return newInstanceData(from, requestCode, null, null, null);
    }

    /**
     * Builds a new one-field list on every call, with the field marked by mf set to 1, so callers
     * may change it freely.
     */
    public static final List<DataNode> defaultFields() {
        List<DataNode> list = new ArrayList<>();
        DataNode field = DataUtils.createFieldNode("坐席号码", "t", "CustTel", "", "");
        field.putValue("mf", "1");
        list.add(field);
        return list;
    }

    private void initViews() {
        container = addLinearLayoutParent(true);
        scrollView = (MyScrollView) container.getParent();
    }

    /**
     * Does nothing on an empty field list. Rows are added once on the first call, and later calls
     * only refresh them.
     */
    private void buildList() {
        if (!DataUtils.isEmptyList(fieldList)) {
            if (adapter == null) {
                adapter = new SeatApplyAdapter(getFragment(), fieldList, dataList);
                adapter.setMessageCallback(new DynamicFormAdapter.MessageCallback() {
                    @Override
                    public void onMessage(DataNode field, String message) {
                        FormRow view = adapter.getItemView(field);
                        scrollView.abortAndScrollTo(0, view.getTop());
                        view.requestInputFocus();
                        UiUtils.showToastNearView(context, view.getChildAt(0), message);
                    }
                });

                for (int i = 0, size = fieldList.size(); i < size; i++) {
                    container.addView(adapter.getView(i, null, null));
                }
            } else {
                adapter.refreshAll();
            }

        }
    }

    private void submitSeat() {
        // The soft keyboard is hidden before validation so validation messages are not hidden
        // behind it.
        ContextUtils.hideSoftInput(context);

        // Returns without a request unless a form exists and every field validates.
        if (adapter != null && adapter.validateAll()) {

        } else {
            return;
        }

        // Read now on the main thread, and only this string is sent by the background request.
        final String custTel = adapter.findValue("CustTel", "v1");

        removeTask(loadTask);
        loadTask = new HttpTask(context) {

            @Override
            public ApiResult doInBackground2(Void... arg0) {
                return App.oldBagencyClient.applySeatTel(this, custTel);
            }

            @Override
            public void onResult(ApiResult result) {
                if (result.isSuccess()) {
                    // Result 1 is set before the dialog appears, so it does not depend on the
                    // dialog's button callback.
                    SeatApplyFragment.this.setResult(1, null, null);
                    UiUtils.showCancelableDialog(context, "提示", result.getMessageText(), new UiUtils.ClickCallback() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SeatApplyFragment.this.back();
                        }
                    });
                } else {
                    result.showError(context);
                }
            }
        };
        loadTask.showMessage("正在保存中...");
        loadTask.execute();
    }

    @Override
    public void onActivityCreated(int requestCode, DataNode receivedData) {
        super.onActivityCreated(requestCode, receivedData);

        fieldList = receivedData.getChildren("Fields");
        dataList = receivedData.getChildren("List");
        // The defaults are stored in bundle only when they are created here.
        if (fieldList == null) {
            fieldList = defaultFields();
            bundle.putList("Fields", fieldList);
        }

        if (ifCreateView()) {
            setTitle("申请新坐席");
            setTitleLeftBtn(R.drawable.b_btn_back);
            setTitleRightBtn("保存");
            initViews();
            buildList();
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
    }

    @Override
    protected void titleOnClick() {
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void titleOnDoubleClick() {
        if (adapter != null) {
            // A double tap on the title clears the entered values through clearAndRefresh and does
            // not reload anything.
            adapter.clearAndRefresh();
        }
    }

    @Override
    protected void titleRightOnClick() {
        submitSeat();
    }

    public static class SeatApplyAdapter extends DynamicFormAdapter {

        public SeatApplyAdapter(BaseFragment fragment, List<DataNode> fields, List<DataNode> records) {
            super(fragment, fields, records);
        }

        @Override
        public FormRow createItem(int position) {
            FormRow view;
            DataNode field = records.get(position);
            // A record whose fd1 is CustTel gets an EditTextRow with the phone input type, so the
            // number keypad opens. All other records use the default row.
            if ("CustTel".equals(field.getRawValue("fd1"))) {
                EditTextRow textRow = new EditTextRow(this, field);
                textRow.getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
                view = textRow;
            } else {
                view = super.createItem(position);
            }
            return view;
        }
    }
}
