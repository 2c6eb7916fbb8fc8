/*
 * Drives a form screen for adding or editing one contact entry. newInstance packs a deep copy of
 * the row to edit, the original row, the contact table and an extra record, using request code
 * 1003 for a new entry and 1002 for an edit. onActivityCreated reads these back, builds one form
 * view per "Row" child of the copy, and prefills the contact name for new entries. Tapping the
 * right title button validates the form and sends the collected values to the server. On success
 * the copy is either appended to the table's "Rows" or its "Row" children replace the original's,
 * and the table is returned to the caller before navigating back.
 */
package com.cyrotor.bagencyold.old.task;

import android.widget.LinearLayout;

import com.cyrotor.bagencyold.old.dial.BaseFragment;
import com.cyrotor.bagencyold.old.field.DynamicFormAdapter;
import com.cyrotor.bagencyold.old.field.FormRow;
import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.UiUtils;
import com.alvafen.views.MyScrollView;

import java.util.HashMap;
import java.util.List;

/**
 * 新增修改联系方式界面
 *
 */
public class ContactEditFragment extends BaseFragment {

    private DataNode otherRecord; // 用来设置客户的姓名
    private DataNode oldRecord; // 编辑前的联系方式
    private DataNode rowRecord; // 编辑中的联系方式

    private DataNode rowsRecord; // 联系方式表
    private List<DataNode> rows; // 列表数据
    private List<DataNode> extraRows; // 备用数据

    private MyScrollView scrollView;
    private LinearLayout container;
    private ContactListAdapter adapter;

    private boolean isNew; // 是否新建联系方式

    /**
     * Kept so onDestroy can hand the running save request to removeTask.
     */
    private HttpTask saveTask;

    private void initContainer() {
        container = addLinearLayoutParent(true);
        // Relies on addLinearLayoutParent having placed the container inside a MyScrollView.
        scrollView = (MyScrollView) container.getParent();
    }

    /**
     * 表单适配器，创建表单视图并显示，如果已经存在则刷新数据
     */
    private void loadRows() {
        // An empty or missing row list builds nothing. The first call creates the adapter and adds
        // one view per row, and later calls only refresh the existing views.
        if (!DataUtils.isEmptyList(rows)) {
            if (adapter == null) {
                adapter = new ContactListAdapter(getFragment(), rows, extraRows);
                adapter.setMessageCallback(new DynamicFormAdapter.MessageCallback() {
                    @Override
                    public void onMessage(DataNode rowRecord, String message) {
                        // A validation message scrolls the form to the offending row, focuses its
                        // input, and shows the message next to the row's first child.
                        FormRow targetRow = adapter.getItemView(rowRecord);
                        scrollView.abortAndScrollTo(0, targetRow.getTop());
                        targetRow.requestInputFocus();
                        UiUtils.showToastNearView(context, targetRow.getChildAt(0), message);
                    }
                });
                int length = rows.size();
                for (int i = 0; i < length; i++) {
                    container.addView(adapter.getView(i, null, null));
                }
            } else {
                adapter.refreshAll();
            }
        }
    }

    private void reload() {
        loadRows();
    }

    /**
     * 保存新增或修改的联系方式，成功后如果是新增则加入联系方式表，如果是编辑则把改动过后的字段更新到老记录中
     */
    private void save() {
        // Nothing is sent unless the form exists and every field passes validation.
        if (adapter != null && adapter.validateAll()) {
            // Values are collected into a fresh node on the UI thread, and that node is captured
            // for the background request.
            final DataNode values = new DataNode();
            adapter.collectValues(values);

            saveTask = new HttpTask(context) {
                @Override
                public ApiResult doInBackground2(Void... param) {
                    return App.oldBagencyClient.validateContact(this, values);
                }

                @Override
                public void onResult(ApiResult result) {
                    if (result.isSuccess()) {
                        if (isNew) {
                            // A new entry is marked with "_IsNew" = "1" and appended to the
                            // table's "Rows" list.
                            rowRecord.putValue("_IsNew", "1");
                            rowsRecord.getChildren("Rows").add(rowRecord);
                        } else {
                            // For an edit, the original node takes the copy's "Row" children,
                            // which the form adapter was built on. The caller's object changes
                            // only after the server accepts the save.
                            oldRecord.putChildren("Row", rowRecord.getChildren("Row"));
                        }
                        UiUtils.showToast(context, result.getMessageText());

                        // The caller receives the whole table under "_ItemRows" with result code
                        // 1.
                        HashMap payload = new HashMap();
                        payload.put("_ItemRows", rowsRecord);
                        setResult(1, null, payload);
                        back();
                    } else {
                        result.showError(context);
                    }
                }
            };
            saveTask.showMessage("正在执行中...");
            saveTask.execute();
        }
    }

    @Override
    public void onActivityCreated(int requestCode, DataNode args) {
        super.onActivityCreated(requestCode, args);
        // 读入请求创建本Fragment的参数
        isNew = (1003 == requestCode);
        oldRecord = args.getChild("oldRecord");
        rowRecord = args.getChild("rowRecord");
        rowsRecord = args.getChild("rowsRecord");
        otherRecord = args.getChild("otherRecord");
        // The form rows come from the deep copy, so editing does not touch the original until the
        // save succeeds.
        rows = rowRecord.getChildren("Row");
        extraRows = null;

        if (ifCreateView()) {
            if (isNew) {
                setTitle("新增联系方式");
            } else {
                setTitle("修改联系方式");
            }
            setTitleLeftBtn(R.drawable.b_btn_back);
            setTitleRightBtn("确定");

            initContainer();

            loadRows();
        }

        // Prefilling needs a built adapter, so it is skipped when the view was not created.
        if (isNew && otherRecord != null && adapter != null) {
            adapter.setValues("ContactName", otherRecord.getValueOrEmpty("CustName"), "");
        }
    }

    @Override
    public void onDestroy() {
        removeTask(saveTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (rows == null) {
            reload();
        }
    }

    @Override
    protected void titleOnClick() {
        scrollView.scrollTo(0, 0);
    }

    @Override
    protected void titleOnDoubleClick() {
        // A double tap on the title rebuilds the rows when no adapter exists yet; otherwise it
        // clears and refreshes the form.
        if (adapter == null) {
            reload();
        } else {
            adapter.clearAndRefresh();
        }
    }

    @Override
    protected void titleRightOnClick() {
        save();
    }

    /**
     * 由父类DynamicFormAdapter提供适配器的各种辅助功能
     */
    public static class ContactListAdapter extends DynamicFormAdapter {

        public ContactListAdapter(BaseFragment containerFragment, List<DataNode> rowRecords,
            List<DataNode> extraRecords) {
            super(containerFragment, rowRecords, extraRecords);
        }
    }

    /**
     * 创建一个新增或修改联系方式界面
     *
     * @param parent 启动者 Fragment
     * @param isNew true 如果是新增联系方式
     * @param rowsRecord 联系方式表
     * @param row 用于新增或编辑的联系方式，编辑的是它的一份拷贝
     * @param otherRecord 其它字段，这里可以用来设置客户姓名
     */
    public static DataHolder newInstance(BaseFragment parent, boolean isNew, DataNode rowsRecord,
        DataNode row, DataNode otherRecord) {
        // The row is deep-copied so that cancelling leaves the caller's data unchanged, while the
        // original is passed alongside so the save can write back into it.
        HashMap<String, DataNode> dataMap = new HashMap<String, DataNode>();

        dataMap.put("rowRecord", DataNode.deepCopy(row));
        dataMap.put("oldRecord", row);
        dataMap.put("rowsRecord", rowsRecord);
        dataMap.put("otherRecord", otherRecord);

        return newInstanceData(parent, isNew ? 1003 : 1002, null,
            dataMap);
    }

}
