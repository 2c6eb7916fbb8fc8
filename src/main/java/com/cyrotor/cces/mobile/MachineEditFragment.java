/*
 * Edit screen that reopens one machine authorization record, taken from the backup under "_Data".
 * It shows the record's name, IP, last use and employee as text rows, plus a type picker and a
 * remark input. On save it posts IsOpen "1" with the chosen type's value and the remark. Type
 * options come from the static list that MachineAuthFragment filled, captured when this fragment
 * is constructed. Form contents are parked in the backup under "_Cache" on destroy and restored on
 * the next activity creation, unless back() ran first.
 */
package com.cyrotor.cces.mobile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.referral.FormBuilder;
import com.cyrotor.cces.util.DialogUtils;

import java.util.List;

/**
 * 开放编辑
 */

public class MachineEditFragment extends MobileBaseFragment {
    private LinearLayout container;
    private FormBuilder formHelper;
    /**
     * Read once at construction; it is null if the list screen had no types, which that screen
     * checks before opening this one.
     */
    private List<DataNode> machineTypes = MachineAuthFragment.getMachineTypes();
    private DataNode machine;
    private SafeTask saveTask;
    /**
     * True while the screen is live; back() clears it so leaving discards the draft instead of
     * caching it.
     */
    private boolean cacheEnabled;

    private void initView() {
        container = (LinearLayout) findViewById(R.id.layout_parent);
        setTitle("开放");
        setTitleLeftBtn("返回");
        setTitleRightBtn("开放");
        // An extra inflated view placed before the form rows.
        container.addView(getLayoutInflater().inflate(R.layout.__hidden_keyboard, null));
        formHelper = new FormBuilder(this, container);
        formHelper.addTextRow("客户机名", machine.getRawValue("MachineName"), "MachineName");
        formHelper.addTextRow("客户机IP", machine.getRawValue("MachineIP"), "MachineIP");
        formHelper.addTextRow("最近使用", machine.getRawValue("LastUseTime"), "LastUseTime");
        formHelper.addTextRow("使用员工", machine.getRawValue("EmpNameAndEmpNo"), "EmpNameAndEmpNo");
        // The click listener below opens the type picker only for views tagged "MachineType".
        formHelper.addSelectRow("客户机类型", machine.getRawValue("MachineType"), "请选择", "MachineType", true);
        formHelper.addTextInputRow("备注", "", "请写备注", "Remark", false);
        formHelper.setFieldLines("Remark", 3);

        formHelper.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    TextView view = (TextView) v;
                    if ("MachineType".equals(v.getTag().toString())) {
                        showTypePicker(machineTypes, view);
                    }
                }
            }
        });
    }

    /**
     * The dialog is titled by the label's hint with the current text preselected. Picking an entry
     * writes its "Name" into the label, so the form later collects a name, not a value.
     */
    private void showTypePicker(final List<DataNode> theTypes, final TextView label) {
        DialogUtils.showListSelection(context,
            label.getHint().toString(),
            label.getText().toString().trim(),
            theTypes, "Name",
            new DialogUtils.ClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    label.setText(theTypes.get(which).getRawValue("Name"));
                }
            });
    }

    private void save() {
        if (formHelper.validateAndCollect()) {
            final DataNode record = formHelper.getCollected();

            saveTask = new SafeTask(context) {

                public Result request(XmlBuilder... xml) {
                    DataNode node = new DataNode();
                    node.putValue("ID", machine.getRawValue("ID"));
                    node.putValue("IsOpen", "1");

                    // The collected Name is looked up in the type list, and the matching entry's
                    // "Value" is sent. Example: an entry with Name "A" and Value "2" sends "2". If
                    // no Name matches (index -1), the machine's existing MachineType is kept.
                    int posInList = App.indexOfByField(record.getRawValue("MachineType"), machineTypes, "Name");

                    if (posInList == -1) {
                        node.putValue("MachineType", machine.getRawValue("MachineType"));
                    } else {
                        node.putValue("MachineType", machineTypes.get(posInList).getRawValue("Value"));
                    }

                    node.putValue("Remark", record.getRawValue("Remark"));

                    return App.sessionManager.saveAuthorizationInfo(node.toJsonString(), App.buildUserParams());
                }

                // Success sets cache status "1" and leaves the screen; failure only shows the
                // message and stays, so the user can retry.
                public void handleResult(Result result) {
                    if (result.isSuccess()) {
                        showToast(result.getMessage());
                        setCanCacheStatus("1");
                        MachineEditFragment.this.back();
                    } else {
                        showToast(result.getMessage());
                    }
                }

                @Override
                public Result doInBackground(XmlBuilder... params) {
                    return request(params);
                }

                @Override
                public void onPostExecute(Result result) {
                    handleResult(result);
                }
            };
            saveTask.setProgressDialog("正在操作中...");
            saveTask.execute(new XmlBuilder[]{new XmlBuilder()});
        }
    }

    @Override
    public void back() {
        // Cleared before leaving so onDestroy does not store a draft.
        cacheEnabled = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int viewCode, Bundle savedInstanceState) {
        super.onActivityCreated(viewCode, savedInstanceState);
        // Must be read before initView, which fills the rows from this machine's fields.
        machine = bundle.getBackup().getChild("_Data");
        if (ifCreateView()) {
            initView();
        }
        cacheEnabled = true;
        DataNode cache = bundle.getBackup().getChild("_Cache");
        // The draft is applied to the form once, then removed so it is not applied again.
        if (cache != null) {
            formHelper.validateAndCollect2(cache);
            bundle.getBackup().putChild("_Cache", (DataNode) null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                save();
                break;
        }
    }

    @Override
    public void onDestroy() {
        removeTask(saveTask);
        // The draft is kept only when the fragment is destroyed without back() having run.
        if (cacheEnabled)
            bundle.getBackup().putChild("_Cache", formHelper.buildRecord());
        super.onDestroy();
    }
}
