/*
 * Builds an add-customer form from a template that the session manager fetches, checks the input
 * and posts it with a completeness percentage. onActivityCreated restores saved selections and
 * rebuilds at once if the template is already in the bundle extra; otherwise onEnterAnimationEnd
 * fetches it, and buildForm runs on success. buildForm lays out one section per template group and
 * records option lists in optionsMap, which the two click listeners set up in initViews read.
 * Single-choice picks are kept in selectedValues and replace form values at save. onStop stores
 * selections and form data in the bundle so the next buildForm can restore them.
 */
package com.cyrotor.other.attention;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.referral.FormBuilder;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.other.form.BaseFragment;
import com.cyrotor.other.form.ItemFormBuilder;
import com.cyrotor.other.form.SectionFormBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerFormFragment extends BaseFragment {

    private SectionFormBuilder formBuilder;
    private DataNode data;
    /**
     * Option lists keyed by ItemSimcode, filled only for single-choice (type 3) and multi-select
     * (type 4) rows. The click listeners look up the view tag here, so this map must be built
     * before any row is tapped.
     */
    private HashMap<String, List<DataNode>> optionsMap;
    /**
     * Maps each single-choice key to the Value, not the Name, of the chosen option. It is filled
     * from template defaults, dialog picks or restored state, and copied over the form data at
     * save.
     */
    private HashMap<String, String> selectedValues = new HashMap<String, String>();
    private LinearLayout container;

    private SafeTask saveTask;
    /**
     * Set true once the fragment is set up and false in back(), so onStop saves a draft only while
     * the screen is not being left on purpose.
     */
    private boolean canSaveState;

    /**
     * Packs the base item node and any previously entered form data, stored under "__Data" in the
     * backup, into a holder for creating this fragment.
     */
    public static final ObjectCache.DataHolder newInstance(DataNode node, DataNode data) {
        ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
        BaseFragment.setBaseItemParam(holder, node);
        holder.getBackup().putChild("__Data", data);
        return holder;
    }

    /**
     * Returns the Name of the first option whose IsDefault is "1", or "" when no option is marked
     * or the list is empty. getDefaultValue scans the same way, so the two stay paired.
     */
    private String getDefaultName(List<DataNode> list) {
        String name = "";
        int count = list.size();
        for (int j = 0; j < count; j++) {
            if ("1".equals(list.get(j).getRawValue("IsDefault"))) {
                name = list.get(j).getRawValue("Name");
                break;
            }
        }
        return name;
    }

    private void initViews() {
        setTitle(R.string.title_add_customer);
        setTitleLeftBtn(R.string.btn_back);
        setTitleRightBtn(R.string.btn_save);

        container = addLinearLayoutParent();

        formBuilder = new SectionFormBuilder(this, container);
        // Single-choice rows: the clicked view's tag is the item key, used both to fetch its
        // options and to record the pick.
        formBuilder.setPrimaryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = v.getTag().toString();
                TextView tv = (TextView) v;
                showRadioDialog(tag, tv, optionsMap.get(tag));
            }
        });

        // Multi-select rows open a checkable picker; the result is written only into the text
        // view, not into selectedValues.
        formBuilder.setSecondaryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tag = v.getTag().toString();
                TextView tv = (TextView) v;
                showCheckDialog(tv, optionsMap.get(tag));
            }
        });
    }

    private void showCheckDialog(final TextView tv, final List<DataNode> options) {
        DialogUtils.showItemPicker(context, tv.getHint().toString(), options, tv
                .getText().toString(), "Name", new DialogUtils.ItemClickListener() {
            @Override
            public void onCheckedChanged(boolean[] checked, int which, boolean isChecked) {
                // Rebuilds the text from the whole checked array on each toggle. For example,
                // checked [true,false,true] over A,B,C gives ",A,C", and cutting the leading comma
                // leaves "A,C".
                StringBuilder builder = new StringBuilder();
                int length = checked.length;
                for (int i = 0; i < length; i++) {
                    if (checked[i]) {
                        builder.append(",")
                                .append(options.get(i).getRawValue("Name"));
                    }
                }
                if (builder.length() == 0) {
                    tv.setText("");
                } else {
                    tv.setText(builder.substring(1));
                }
            }
        });
    }

    private void showRadioDialog(final String tag, final TextView tv,
            final List<DataNode> options) {
        DialogUtils.showListSelection(context, tv.getHint().toString(), tv
                .getText().toString(), options, "Name", new DialogUtils.ClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tv.setText(options.get(which).getRawValue("Name"));
                // Stores the option's Value under the item key; optionsMap.get(tag) is the same
                // list that was passed in as options.
                selectedValues.put(tag, optionsMap.get(tag).get(which).getRawValue("Value"));
            }
        });
    }

    private String getDefaultValue(List<DataNode> list) {
        String value = "";
        int count = list.size();
        for (int j = 0; j < count; j++) {
            if ("1".equals(list.get(j).getRawValue("IsDefault"))) {
                value = list.get(j).getRawValue("Value");
                break;
            }
        }
        return value;
    }

    /**
     * The template is laid out as bundle extra → first "Obj" → its "LItemComb" groups → each
     * group's "LItem" items. A missing level shows a data-error toast and leaves the screen.
     */
    private void buildForm() {
        List<DataNode> data = bundle.getExtra().getChildren("Obj");
        if (data == null || data.size() == 0) {
            showToast(R.string.warn_data_error);
            back();
            return;
        }

        data = data.get(0).getChildren("LItemComb");
        if (data == null || data.size() == 0) {
            showToast(R.string.warn_data_error);
            back();
            return;
        }

        // Clears old rows first because this can run again, for example when the fragment is
        // recreated with the template already in the extra.
        container.removeAllViews();
        optionsMap = new HashMap<String, List<DataNode>>();
        HashMap<String, DataNode> allItems = new HashMap<String, DataNode>();
        int count = data.size();
        for (int i = 0; i < count; i++) {
            List<DataNode> list = data.get(i).getChildren("LItem");
            int length = list.size();
            for (int j = 0; j < length; j++) {
                allItems.put(list.get(j).getRawValue("ItemSimcode"), list.get(j));
            }
        }

        String hintSelect = getString(R.string.hint_select);
        String hintInput = getString(R.string.hint_input);
        count = data.size();
        for (int i = 0; i < count; i++) {
            DataNode node = data.get(i);
            formBuilder.addTitledSection(node.getRawValue("CombExplain"),
                    node.getRawValue("CombCode"));
            List<DataNode> list = node.getChildren("LItem");
            int length = list.size();
            for (int j = 0; j < length; j++) {
                DataNode n = list.get(j);

                List<DataNode> options = n.getChildren("ListVal");
                String name = n.getRawValue("ItemName");
                String key = n.getRawValue("ItemSimcode");
                String type = n.getRawValue("ItemType");
                boolean isMandatory = "1".equals(n.getRawValue("IsMust"));
                // Item types are 1 input or range, 2 edit, 3 single choice, 4 multi-select and 5
                // date; any other ItemType adds no row.
                if ("1".equals(type)) { // 输入框
                    // A range is shown as one row, built from the key that has a matching max key;
                    // the other half of the pair adds no row of its own.
                    if (ItemFormBuilder.isRangeKey(key)) {
                        if (ItemFormBuilder.getRangeMaxKey(key) != null) {
                            formBuilder.addRangeRow(name, null, n.getRawValue("ItemUnit"), key, isMandatory);
                        }
                    } else {
                        formBuilder.addInputRow(name, "", hintInput + name, key, isMandatory);
                    }
                } else if ("2".equals(type)) {
                    formBuilder.addEditRow(name, "", hintInput + name, key, isMandatory);
                } else if ("3".equals(type)) { // 单选框
                    String sName = getDefaultName(options);
                    // A default is applied only when no value is already recorded, so restored or
                    // picked values survive a rebuild.
                    if (sName.length() > 0 && !selectedValues.containsKey(key)) {
                        selectedValues.put(key, getDefaultValue(options));
                    }
                    formBuilder.addSelectRow(name, sName, hintSelect + name, key, isMandatory);
                    optionsMap.put(key, options);
                } else if ("4".equals(type)) { // 多选框
                    formBuilder.addTextLinkRow(name, getCheckedNames(options), hintSelect + name, key, isMandatory);
                    optionsMap.put(key, options);
                } else if ("5".equals(type)) { // 日期选择框
                    formBuilder.addDateRow(name, "", key, isMandatory);
                }
            }
        }

        // Saved input from newInstance or from onStop is applied once and then cleared, so later
        // rebuilds start from the template and the current selections.
        DataNode formData = bundle.getData().getChild("__Data");
        if (formData != null) {
            formBuilder.fillValues(formData);
            bundle.getData().putChild("__Data", null);
        }
    }

    /**
     * Joins with commas the Names of options whose IsCheck is "1", e.g. A and C checked gives
     * "A,C"; returns "" when none is checked.
     */
    private String getCheckedNames(List<DataNode> list) {
        StringBuilder builder = new StringBuilder();
        int count = list.size();
        for (int j = 0; j < count; j++) {
            if ("1".equals(list.get(j).getRawValue("IsCheck"))) {
                builder.append(",").append(list.get(j).getRawValue("Name"));
            }
        }
        return builder.length() == 0 ? "" : builder.substring(1);
    }

    private void fetchData() {
        // Kept in saveTask so onDestroy can remove it; dismissing the loading dialog also leaves
        // the screen.
        saveTask = new SafeTask(context) {

            public Result fetchForm(XmlBuilder... params) {
                return App.sessionManager.getEstateTemplateDefault();
            }

            public void handleResult(Result result) {
                if (result.isSuccess()) {
                    // Keeping the template in the extra lets onActivityCreated rebuild the form
                    // without fetching again.
                    bundle.setExtra(result.getData());
                    buildForm();
                } else {
                    result.show(context);
                    back();
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return fetchForm(params);
            }

            @Override
            public void onPostExecute(Result result) {
                handleResult(result);
            }

            @Override
            public void onProgressDialogDismiss() {
                back();
            }
        };
        saveTask.setProgressDialog(getString(R.string.progress_loading));
        saveTask.execute(new XmlBuilder[0]);
    }

    /**
     * Checks run in order and stop at the first failure: contact number, then reception date, then
     * collectValues. Only when all pass is the save task started.
     */
    private void save() {
        // 检验手机号码是否正确
        View v = formBuilder.getView("ContactNumber");
        if (v != null && v instanceof EditText) {
            EditText edittext = (EditText) v;
            String mobile = edittext.getText().toString().trim();
            // An empty number passes; otherwise it must be 8 to 15 digits only, so "+8612345678"
            // or "1234567" is rejected.
            if (mobile.length() > 0 && !mobile.matches("^[0-9]{8,15}$")) {
                edittext.requestFocus();
                formBuilder.scrollToView(edittext);
                DialogUtils.showToastAtView(context, edittext,
                        getString(R.string.warn_mobile_error));
                return;
            }
        }

        // 检查收客日期
        v = formBuilder.getView("ReceptionDate");
        if (v != null && v instanceof TextView) {
            String datetime = ((TextView) v).getText().toString();
            if (datetime.length() > 0) {
                // Rejects a reception date that compares greater than the current date; an empty
                // date is allowed.
                if (DateUtils.compareDateTimes(datetime, DateUtils.currentDate()) > 0) {
                    formBuilder.scrollToView(v);
                    DialogUtils.showToastAtView(context, v,
                            getString(R.string.warn_date_error));
                    return;
                }
            }
        }

        if (!formBuilder.collectValues()) {
            return;
        }

        // Form values are taken on the calling thread before the task starts; saveForm then adds
        // the percentage, the selections and the fixed fields to this same node.
        final DataNode node = formBuilder.getFormData();
        saveTask = new SafeTask(context) {

            public Result saveForm(XmlBuilder... params) {
                // Rebuilds a key → ISCompleteness flag map from the template; markedCount is how
                // many items carry the flag "1".
                List<DataNode> data = bundle.getExtra().getChildren("Obj").get(0).getChildren("LItemComb");
                HashMap<String, Boolean> allItems = new HashMap<String, Boolean>();
                int markedCount = 0;
                int count = data.size();
                for (int i = 0; i < count; i++) {
                    List<DataNode> list = data.get(i).getChildren("LItem");
                    int length = list.size();
                    for (int j = 0; j < length; j++) {
                        String key = list.get(j).getRawValue("ItemSimcode");
                        if ("1".equals(list.get(j).getRawValue("ISCompleteness"))) {
                            allItems.put(key, true);
                            markedCount++;
                        } else {
                            allItems.put(key, false);
                        }
                    }
                }
                int emptyCount = 0;
                // With no marked items, every value in the node counts toward completeness, and an
                // empty node gets 0 so nothing is divided by zero. For example, 4 values with 1
                // empty gives (4-1)*100/4 = 75, and integer division turns 2 filled of 3 into 66.
                if (markedCount == 0) {
                    if (node.size() == 0) {
                        node.putValue("CompletePercent", "0");
                    } else {
                        for (Map.Entry<String, String> entry : node.getValues().entrySet()) {
                            if (FormBuilder.isRangeKey(entry.getKey())) {
                                if (ItemFormBuilder.getRangeMaxKey(entry.getKey()) != null) {
                                    // Min and max joined with "-" have length 1 only when both are
                                    // empty, so a range counts as empty only if neither end is
                                    // filled.
                                    if ((node.getValueOrEmpty(entry.getKey())
                                            + "-" + node.getValueOrEmpty(ItemFormBuilder.getRangeMaxKey(entry.getKey()))).length() == 1) {
                                        emptyCount++;
                                    }
                                }
                            } else if (entry.getValue() == null || entry.getValue().length() == 0) {
                                emptyCount++;
                            }
                        }
                        node.putValue("CompletePercent", ""
                                + (node.size() - emptyCount) * 100 / node.size());
                    }
                } else {
                    // With marked items, only marked keys can count as empty, and the percentage
                    // is taken over markedCount; e.g. 5 marked with 2 empty gives 60. A marked
                    // item absent from the node does not raise emptyCount.
                    for (Map.Entry<String, String> entry : node.getValues().entrySet()) {
                        if (FormBuilder.isRangeKey(entry.getKey())) {
                            if (FormBuilder.getRangeMaxKey(entry.getKey()) != null && allItems.containsKey(entry.getKey())) {
                                if (allItems.get(entry.getKey())) {
                                    if ((node.getValueOrEmpty(entry.getKey())
                                            + "-" + node.getValueOrEmpty(FormBuilder.getRangeMaxKey(entry.getKey()))).length() == 1) {
                                        emptyCount++;
                                    }
                                }
                            }
                        } else {
                            // A key absent from the template is not counted.
                            if (Boolean.TRUE.equals(allItems.get(entry.getKey())) && (entry.getValue() == null || entry.getValue().length() == 0)) {
                                emptyCount++;
                            }
                        }
                    }
                    node.putValue("CompletePercent", "" + (markedCount - emptyCount) * 100 / markedCount);
                }
                // Single-choice Values replace whatever the form collected for those keys; this
                // happens after the percentage has been computed.
                for (Map.Entry<String, String> entry : selectedValues.entrySet()) {
                    node.putValue(entry.getKey(), entry.getValue());
                }
                node.putValue("CompanyPath", App.companyPath);
                node.putValue("CustomerCode", "");
                node.putValue("OwnedEmpID", App.empID);
                node.putValue("EstateID", App.estateID);
                // Fixed fields identify the session; CustomerCode is left empty for a new record.
                node.putValue("TemplateType", "2");
                node.putValue("CustomerPlatform", "2");
                String jsonString = node.toJsonString();
                return App.sessionManager.saveCustomerVisitInfo(jsonString, App.buildUserParams());
            }

            public void handleSaveResult(Result result) {
                if (result.isSuccess()) {
                    showToast(result.getMessage());
                    // On success the base item is flagged through setCanSearch before leaving. On
                    // failure the user stays on the form to retry.
                    setCanSearch(getBaseItemParam(), true);
                    back();
                } else {
                    result.show(context);
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return saveForm(params);
            }

            @Override
            public void onPostExecute(Result result) {
                handleSaveResult(result);
            }
        };
        saveTask.setProgressDialog(getString(R.string.progress_saving));
        saveTask.execute(new XmlBuilder[0]);
    }

    @Override
    public void back() {
        // Cleared before leaving so onStop does not store a draft of a form the user has left.
        canSaveState = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int creationType, Bundle savedInstanceState) {
        super.onActivityCreated(creationType, savedInstanceState);

        data = bundle.getBackup().getChild("__Data");

        if (ifCreateView())
            initViews();
        // Selections saved by onStop are restored before buildForm, so they take precedence over
        // template defaults.
        DataNode node = bundle.getData().getChild("__SelectPosition");
        if (node != null) {
            selectedValues = node.getValues();
        }
        canSaveState = true;
        // Rebuilds only when the template was already loaded; a first visit waits for
        // onEnterAnimationEnd to fetch it.
        if (bundle.hasExtra())
            buildForm();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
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
        // Removes whichever task ran last, load or save, since both are kept in saveTask.
        removeTask(saveTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (!bundle.hasExtra()) {
            fetchData();
        }
    }

    @Override
    public void onStop() {
        // Stores selections and the current form input in the bundle data; buildForm reads
        // "__Data" back and onActivityCreated reads "__SelectPosition".
        if (canSaveState) {
            DataNode node = new DataNode();
            node.setValues(selectedValues);
            bundle.getData().putChild("__SelectPosition", node);
            bundle.getData().putChild("__Data", formBuilder.buildFormData());
        }
        super.onStop();
    }
}
