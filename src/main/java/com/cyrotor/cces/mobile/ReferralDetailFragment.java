/*
 * Hosts a two-tab customer registration page. It fetches form templates, shows one of two child
 * form fragments, and saves the active form with a computed completeness percentage. On first
 * entry the templates arrive through loadTask; when the bundle's extra already holds them,
 * onActivityCreated parses them directly. parseTemplates splits them by TemplateType, and
 * showFormOne or showFormTwo builds each child once with its template and the page's shared data
 * node. The chosen form is written to the backup's _CurType so a recreated page reopens it.
 * saveRecord validates the active form, and saveTask completes the record, sends it, and passes
 * the reply to PairEstateFragment.
 */
package com.cyrotor.cces.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.JsonParser;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.referral.FormBuilder;
import com.cyrotor.cces.mobile.referral.PairEstateFragment;
import com.cyrotor.cces.util.DataUtils;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登记客户
 */


public class ReferralDetailFragment extends MobileBaseFragment {

    /**
     * -1 means no form shown yet, 0 means form one and 1 means form two; saveRecord does nothing
     * while it is -1.
     */
    private int curType = -1;
    private TextView tabOne;
    private TextView tabTwo;
    /*** 选项卡数据（模板数据） ****/
    private DataNode formOneTemplate;
    private DataNode formTwoTemplate;

    private FormOneFragment formOne;
    private FormTwoFragment formTwo;

    /**
     * Backup child __Data; when it is present, its AgentID is added to each saved record.
     */
    private DataNode agentRecord;

    private SafeTask loadTask;
    private SafeTask saveTask;

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // When templates are already in the extra, onActivityCreated has shown a form, so loading
        // runs only when there is no extra.
        if (bundle.getExtra() == null) {
            loadTask();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_add_customer, null);
    }

    private void initViews() {
        tabOne = (TextView) findViewById(R.id.type_1);
        tabTwo = (TextView) findViewById(R.id.type_2);
        setTitle("快速登记");
        setTitleLeftBtn("返回");
        setTitleRightBtn("保存");
        tabTwo.setOnClickListener(this);
        tabOne.setOnClickListener(this);
    }

    @Override
    public List<EditText> getEditList() {
        // The edit list follows the visible child form, so the base class works on the fields
        // actually on screen.
        if (curType == 0) {
            if (formOne != null) return formOne.getEditList();
        } else if (curType == 1) {
            if (formTwo != null) return formTwo.getEditList();
        }
        return super.getEditList();
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        agentRecord = bundle.getBackup().getChild("__Data");
        if (ifCreateView())
            initViews();

        // Both child holders are later given this same node as their data.
        if (bundle.getData() == null) {
            DataNode formRecord = new DataNode();
            bundle.setData(formRecord);
        }

        // ReceptionDate is overwritten with the current date on every call.
        bundle.putString("ReceptionDate", DateUtils.currentDate());//接待日期
        // Without templates nothing is shown here and onEnterAnimationEnd loads them. Any _CurType
        // other than "3", including none, opens form one.
        if (bundle.getExtra() != null) {
            parseTemplates();
            String curType = bundle.getBackup().getRawValue("_CurType");
            if ("3".equals(curType)) {
                showFormTwo();
            } else {
                showFormOne();
            }
        }
    }

    private void showFormOne() {
        // _CurType is written before the early return, so it matches the last requested form; "2"
        // and "3" are the values onActivityCreated tests.
        bundle.getBackup().putValue("_CurType", "2");
        // Asking again for the form already shown does not replace the content.
        if (curType == 0 && formOne != null)
            return;
        // Form one is opened from R.id.type_2, which is tabTwo, so tabTwo is the tab marked
        // selected.
        tabOne.setSelected(false);
        tabTwo.setSelected(true);
        curType = 0;
        // The child is built once and reused; its holder pairs this form's template with the
        // page's shared data node.
        if (formOne == null) {
            DataHolder holder = new DataHolder();
            holder.setBackup(formOneTemplate);
            holder.setData(bundle.getData());
            formOne = new FormOneFragment(holder);
        }
        replaceContent(formOne);
    }

    private void showFormTwo() {
        bundle.getBackup().putValue("_CurType", "3");
        if (curType == 1 && formTwo != null)
            return;
        tabTwo.setSelected(false);
        tabOne.setSelected(true);
        curType = 1;
        // Built once, like form one, with formTwoTemplate and the same shared data node.
        if (formTwo == null) {
            DataHolder holder = new DataHolder();
            holder.setBackup(formTwoTemplate);
            holder.setData(bundle.getData());
            formTwo = new FormTwoFragment(holder);
        }
        replaceContent(formTwo);
    }

    private void parseTemplates() {
        // Nodes with any other TemplateType are ignored. If two nodes share a type, the later one
        // wins, and a type that never appears leaves its template null.
        List<DataNode> nodes = bundle.getExtra().getChildren("Obj");
        for (int i = 0; i < nodes.size(); i++) {
            DataNode node = nodes.get(i);
            if ("1".equals(node.getRawValue("TemplateType"))) {
                formOneTemplate = node;
            } else if ("2".equals(node.getRawValue("TemplateType"))) {
                formTwoTemplate = node;
            }
        }
    }


    private void loadTask() {
        loadTask = new SafeTask(context) {
            public Result loadTemplates(XmlBuilder... xml) {
                return App.sessionManager.getEstateTemplate(App.estateID, App.companyPath, "1");
            }

            public void handleResult(Result result) {
                // On success the reply becomes the bundle's extra, so a recreated page parses it
                // in onActivityCreated instead of loading again; form two is shown first.
                if (result.isSuccess()) {
                    bundle.setExtra(result.getData());
                    parseTemplates();
                    showFormTwo();
                } else {//显示错误内容，确定之后推出当前页面
                    result.show(context);
                    ReferralDetailFragment.this.back();
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return loadTemplates(params);
            }

            @Override
            public void onPostExecute(Result result) {
                handleResult(result);
            }

            @Override
            public void onProgressDialogDismiss() {
                ReferralDetailFragment.this.back();
            }
        };
        loadTask.setProgressDialog("正在努力加载...");
        loadTask.execute(new XmlBuilder[]{new XmlBuilder()});
    }

    private void saveRecord() {
        // No form has been shown, so there is nothing to save.
        if (curType == -1) return;
        com.cyrotor.cces.mobile.FormBuilder formBuilder;
        DataNode tpl;
        if (curType == 1) {
            formBuilder = formTwo.getController();
            tpl = formTwoTemplate;
        } else {
            formBuilder = formOne.getController();
            tpl = formOneTemplate;
        }

        // Invalid input stops here, before any task is created.
        if (formBuilder.validateForm(true)) {
            final DataNode record = formBuilder.getFormData();
            final DataNode finalTpl = tpl;
            saveTask = new SafeTask(context) {
                public Result saveInBackground(XmlBuilder... xml) {
                    // fieldRelation maps each item's ItemSimcode to whether its ISCompleteness is
                    // "1", and completenessCounter counts those items. A simcode listed twice
                    // keeps its last flag but is counted each time.
                    List<DataNode> itemCombs = finalTpl.getChildren("LItemComb");
                    DataNode comb;
                    DataNode item;
                    Map<String, Boolean> fieldRelation = new HashMap<String, Boolean>();
                    int size = itemCombs.size();
                    int completenessCounter = 0;
                    for (int i = 0; i < size; i++) {
                        comb = itemCombs.get(i);
                        List<DataNode> itemsTemp = comb.getChildren("LItem");
                        int itemSize = itemsTemp.size();
                        for (int j = 0; j < itemSize; j++) {
                            item = itemsTemp.get(j);
                            String simCode = item.getRawValue("ItemSimcode");
                            if ("1".equals(item.getRawValue("ISCompleteness"))) {
                                completenessCounter++;
                                fieldRelation.put(simCode, true);
                            } else {
                                fieldRelation.put(simCode, false);
                            }
                        }
                    }
                    int part = 0;
                    // With no flagged items, every record value counts: 4 values with one empty
                    // give (4-1)*100/4 = 75. An empty record gets "0" directly, which avoids
                    // dividing by zero.
                    if (completenessCounter == 0) {
                        if (record.size() == 0){
                            record.putValue("CompletePercent", "0");
                        }else{
                            for (Map.Entry<String, String> entry : record.getValues().entrySet()) {
                                // A range key with a max partner is joined as min + "-" + max, and
                                // length 1 means both halves are empty; the pair then counts as
                                // one missing field.
                                if (FormBuilder.isRangeKey(entry.getKey())) {
                                    if (FormBuilder.getRangeMaxKey(entry.getKey()) != null) {
                                        String rangeText = record.getValueOrEmpty(entry.getKey()) +
                                                "-" +
                                                record.getValueOrEmpty(FormBuilder.getRangeMaxKey(entry.getKey()));
                                        if (rangeText.length() == 1){
                                            part++;
                                        }
                                    }
                                } else {
                                    // Range keys without a max partner are skipped; any other key
                                    // counts as missing when it is null or empty.
                                    if (entry.getValue() == null || entry.getValue().length() == 0) {
                                        part++;
                                    }
                                }
                            }
                            record.putValue("CompletePercent", "" + (record.size() - part) * 100 / record.size()); //0 ~ 100
                        }
                    } else {
                        // Only flagged keys count here: 3 flagged items with one empty give
                        // (3-1)*100/3 = 66 by integer division. Unflagged or unknown keys are
                        // ignored.
                        for (Map.Entry<String, String> entry : record.getValues().entrySet()) {
                            if (FormBuilder.isRangeKey(entry.getKey())) {
                                if (FormBuilder.getRangeMaxKey(entry.getKey()) != null &&
                                        fieldRelation.containsKey(entry.getKey()) &&
                                        fieldRelation.get(entry.getKey())) {
                                    String rangeText = record.getValueOrEmpty(entry.getKey()) +
                                            "-" +
                                            record.getValueOrEmpty(FormBuilder.getRangeMaxKey(entry.getKey()));
                                    if (rangeText.length() == 1){
                                        part++;
                                    }
                                }
                            } else {
                                if (Boolean.TRUE.equals(fieldRelation.get(entry.getKey()))) {
                                    if (entry.getValue() == null || entry.getValue().length() == 0) {
                                        part++;
                                    }
                                }
                            }
                        }
                        record.putValue("CompletePercent", "" + (completenessCounter - part) * 100 / completenessCounter); //0 ~ 100
                    }

                    // These fixed fields are added after the percentage, so they do not affect it.
                    // TemplateType is "2" for form one and "3" otherwise, read from curType when
                    // the task runs.
                    record.putValue("CompanyPath", App.companyPath);
                    record.putValue("CustomerCode", "");
                    record.putValue("OwnedEmpID", App.empID);
                    record.putValue("EstateID", App.estateID);
                    record.putValue("TemplateType", curType == 0 ? "2" : "3");
                    record.putValue("CustomerPlatform", "2");
                    if (!DataUtils.isNull(agentRecord)) {
                        record.putValue("AgentID", agentRecord.getRawValue("AgentID"));
                    }
                    // The whole record, including CompletePercent, is sent as JSON together with
                    // the user parameters.
                    String json = record.toJsonString();

                    return App.sessionManager.saveCustomerVisitInfo(json, App.buildUserParams());
                }

                public void handleSaveResult(Result result) {
                    if (result.isSuccess()) {
                        // Both isSuccess and isOk must hold to continue; any other outcome shows
                        // the result message in an alert.
                        if (result.isOk()) {
                            setCanCacheStatus("1");
                            DataNode node = null;
                            try {
                                // If Obj cannot be parsed, an empty node is used instead, so
                                // PairEstateFragment still starts.
                                node = JsonParser.parse(result.getData().getRawValue("Obj"));
                            }catch (Exception e){
                                node = new DataNode();
                            }
                            PairEstateFragment.start(ReferralDetailFragment.this, node, null);
                        } else {
                            DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
                        }
                    } else {
                        DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
                    }
                }

                @Override
                public Result doInBackground(XmlBuilder... params) {
                    return saveInBackground(params);
                }

                @Override
                public void onPostExecute(Result result) {
                    handleSaveResult(result);
                }
            };
            saveTask.setProgressDialog("正在保存中...");
            saveTask.execute(new XmlBuilder[]{new XmlBuilder()});
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // type_1 (tabOne) opens form two and type_2 (tabTwo) opens form one; the title buttons
            // go back and save.
            case R.id.type_1:
                showFormTwo();
                break;
            case R.id.type_2:
                showFormOne();
                break;
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.titlebar_btn_other:
                saveRecord();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Child references are dropped and both tasks are removed before the base teardown.
        formTwo = null;
        formOne = null;
        removeTask(loadTask);
        removeTask(saveTask);
        super.onDestroy();
    }
}
