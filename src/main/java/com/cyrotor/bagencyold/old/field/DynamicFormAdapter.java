/*
 * List adapter that turns a list of field records into form rows. Each record gets one FormRow,
 * chosen by its 'dt' type and cached in itemViews. A pick from createPicker writes 'v1'/'v2' into
 * the record, stores 'v1' in savedValues under the field's 'fd1' name, and then refreshes.
 * savedValues drives the hide ('hrf'/'hrv') and required ('mrf'/'mrv') rules that refreshAll and
 * updateVisibility apply. validateAll checks the visible rows and reports the first failure
 * through the message callback, which by default shows an alert dialog. collectValues copies every
 * field, plus the live and deleted rows of each list group, into a target node keyed by field
 * name.
 */
package com.cyrotor.bagencyold.old.field;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.bagencyold.old.pulldown.MenuOption;
import com.cyrotor.bagencyold.old.pulldown.PullSearchListMenu;
import com.cyrotor.bagencyold.old.task.ContactEditFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.base.BaseFragment;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.image.ImageFileUtil;
import com.alvafen.task2.HttpTask;
import com.alvafen.util.ActivityStarter;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.UiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class DynamicFormAdapter extends BaseAdapter {

    public interface MessageCallback {
        void onMessage(DataNode context, String message);
    }

    /**
     * One record per form row; list index equals adapter position, and the constructor turns null
     * into an empty list.
     */
    protected List<DataNode> records;
    /**
     * List groups, matched on 'Name' against a list field's 'fd1'; each holds 'Rows', with row 0
     * as the column header, and may hold '_DelRows'.
     */
    protected List<DataNode> groupRecords;
    protected BaseFragment host;
    /**
     * Set only while refreshOnce runs onItemChanged, so a nested call returns at once.
     */
    private boolean refreshing;
    protected Context context;
    private HashMap<String, Void> pendingKeys = new HashMap<>();
    /**
     * Row cache keyed by record and filled lazily in getView, so getItemView returns null for a
     * record whose row has not been built.
     */
    protected HashMap<DataNode, FormRow> itemViews = new HashMap<>();
    private MessageCallback messageCallback;

    /**
     * Field name ('fd1') to last saved value; the hide and required rules read their controlling
     * field from here.
     */
    protected DataNode savedValues;
    /**
     * Describes the photo about to be taken; each openCamera call replaces it with a fresh id and
     * the default type.
     */
    private DataNode imageRecord;


    /**
     * The message builders put the record's 'dn' in brackets (parentheses in the list version);
     * rangeMessage also quotes the start 'v1' and end 'v2' values.
     */
    private String requiredMessage(DataNode record) {
        return "[" + record.getRawValue("dn") + "]为必填项，请填写！";
    }

    private String dateRequiredMessage(DataNode record) {
        return "您必须填写[" + record.getRawValue("dn") + "]的日期部分，请填写！";
    }

    private String rangeMessage(DataNode record) {
        return "[" + record.getRawValue("dn") + "]起始值[" + record.getValueOrEmpty("v1") + "]大于结束值[" + record.getValueOrEmpty("v2") + "]，请重新填写！";
    }

    private String parenRequiredMessage(DataNode record) {
        return "(" + record.getRawValue("dn") + ")为必填项，请填写！";
    }

    /**
     * context comes from the host's activity, so the host must be attached when the adapter is
     * built.
     */
    public DynamicFormAdapter(BaseFragment host, List<DataNode> records, List<DataNode> groupRecords) {
        this.host = host;
        this.context = this.host.getActivity();
        savedValues = new DataNode();
        this.records = records;
        if (this.records == null) this.records = new ArrayList<>();
        this.groupRecords = groupRecords;
        if (this.groupRecords == null) this.groupRecords = new ArrayList<>();
        setMessageCallback(new MessageCallback() {
            @Override
            public void onMessage(DataNode context, String message) {
                UiUtils.showAlertDialog(DynamicFormAdapter.this.context, message, null);
            }
        });
    }

    /**
     * Search callback for a pick-list field. It loads options for the record's 'pn' list, filtered
     * by the typed key and, when 'rf' is set, by the 'v1' of the field named in 'rf'. The chosen
     * option then fills the record according to its 'dt' type.
     */
    public PullSearchListMenu.SearchCallback createPicker(final DataNode record, final DataNode area) {
        return new PullSearchListMenu.SearchCallback() {
            @Override
            public DataNode getSelectRecord() {
                return record;
            }

            @Override
            public String getTitleStr() {
                return "请选择" + record.getRawValue("dn");
            }

            @Override
            public boolean compare(DataNode context, DataNode record) {
                // The parameter record shadows the outer one; an option counts as selected when
                // this record's 'v1' equals the option's 'Code'.
                if (record == null) return false;
                return record.getValueOrEmpty("v1").equals(context.getRawValue("Code"));
            }

            @Override
            public String getSearchStr(String str) {
                return super.getSearchStr(str);
            }

            @Override
            public boolean canSearchInFirst() {
                return true;
            }

            @Override
            public List<DataNode> onPostExecute(Context context, ApiResult ret) {
                // A failed request gives null rather than an empty list.
                if (ret.isSuccess()) {
                    return ret.getContentList();
                }
                return null;
            }

            @Override
            public ApiResult doInBackground(HttpTask ht, String key) {
                String parentCode = "";
                // For a dependent list, the parent field's 'v1' becomes the parent code; with no
                // 'rf' an empty code is sent, and no match in findValue sends null.
                if (!record.isEmpty("rf")) {
                    parentCode = findValue(record.getRawValue("rf"), "v1");
                }
                return App.oldBagencyClient.getParamList(ht, record.getRawValue("pn"), parentCode, key, "");
            }

            @Override
            public void success(int id, DataNode item) {
                String type = record.getRawValue("dt");
                // The option's Code is split on '-', e.g. '10-20' gives v1 '10' and v2 '20'. A
                // code with no dash, or one that does not split into exactly two parts such as
                // '1-2-3' or '5-', gives '0' and '0'.
                if ("iTi".equals(type)) {
                    //范围值
                    String code = item.getValueOrEmpty("Code");
                    String[] values;
                    if (code.indexOf("-") >= 0) {
                        values = code.split("-");
                        if (values.length != 2) {
                            values = new String[]{"0", "0"};
                        }
                    } else {
                        values = new String[]{"0", "0"};
                    }
                    record.putValue("v1", values[0]);
                    record.putValue("v2", values[1]);
                } else if ("tags".equals(type)) {
                    //标签
                    TagListItem view = (TagListItem) getItemView(record);
                    // A tag field hands the option to its TagListItem row instead of writing
                    // 'v1'/'v2' here.
                    view.addTag(item);
                } else {
                    //单一选择
                    record.putValue("v1", item.getRawValue("Code"));
                    record.putValue("v2", item.getRawValue("Name"));
                }
                // Order matters: redraw the row, save 'v1' into savedValues, then run the
                // visibility pass (only when 'fr' is checked) so the rules see the new value, and
                // last run the subclass hook.
                refreshItem(record);
                saveValue(record, record.getRawValue("v1"));
                refreshIfNeeded(record);
                onItemChanged(record);
            }

            @Override
            public boolean showSearchBar() {
                // Only 'sos' and 'tags' pickers show a search bar.
                return "sos".equals(record.getRawValue("dt")) ||
                        "tags".equals(record.getRawValue("dt"));
            }
        };
    }

    public DataNode findRelated(DataNode context) {
        //注意：如果有特殊情况，在子类覆盖该方法
        return null;
    }

    /**
     * The default gives null; openDetail passes whatever this returns to the contact edit page.
     */
    public DataNode findSibling(DataNode context) {
        //注意：如果有特殊情况，在子类覆盖该方法
        return null;
    }

    /**
     * Chooses the row class from 'dt'. 'l' and any unknown type use ValueTextItem, and 'hd' uses
     * the same class but starts GONE. 'yn', 'sex' and 'seg' share OptionRow with modes 0, 1 and 3.
     */
    public FormRow createItem(int position) {
        DataNode record = records.get(position);
        String type = record.getRawValue("dt");
        FormRow row;
        if ("i".equals(type)) {
            row = new DecimalInputItem(this, record);
        } else if ("t".equals(type)) {
            row = new EditTextRow(this, record);
        } else if ("mt".equals(type)) {
            row = new MultiLineInputItem(this, record);
        } else if ("photo".equals(type)) {
            row = new PhotoGridItem(this, record);
        } else if ("so".equals(type)) {
            row = new SelectTextItem(this, record);
        } else if ("sos".equals(type)) {
            row = new ExpandableTextItem(this, record);
        } else if ("tags".equals(type)) {
            row = new TagListItem(this, record);
        } else if ("ls".equals(type)) {
            row = new TableItem(this, record);
        } else if ("l".equals(type)) {
            row = new ValueTextItem(this, record);
        } else if ("hd".equals(type)) {
            row = new ValueTextItem(this, record);
            row.setVisibility(View.GONE);
        } else if ("dt".equals(type)) {
            row = new DateTimeItem(this, record);
        } else if ("dTd".equals(type)) {
            row = new DateRangeItem(this, record);
        } else if ("yn".equals(type)) {
            row = new OptionRow(this, record, 0);
        } else if ("sex".equals(type)) {
            row = new OptionRow(this, record, 1);
        } else if ("iTi".equals(type)) {
            row = new RangeInputItem(this, record);
        } else if ("seg".equals(type)) {
            row = new OptionRow(this, record, 3);
        } else if ("gp".equals(type)) {
            row = new LabelAddItem(this, record);
        } else {
            row = new ValueTextItem(this, record);
        }
        return row;
    }

    /**
     * Display text: 'so'/'sos' show 'v2'; 'dt' joins v1 and v2 with a space; 'iTi' joins them with
     * '-', e.g. 5 and 10 give '5-10'; any other type shows 'v1'. Missing parts become empty, so an
     * empty range shows '-'.
     */
    public static final String formatValue(DataNode record) {
        String type = record.getRawValue("dt");
        if ("so".equals(type) || "sos".equals(type)) {
            return record.getValueOrEmpty("v2");
        } else if ("dt".equals(type)) {
            return record.getValueOrEmpty("v1") + " " + record.getValueOrEmpty("v2");
        } else if ("iTi".equals(type)) {
            return record.getValueOrEmpty("v1") + "-" + record.getValueOrEmpty("v2");
        } else {
            return record.getValueOrEmpty("v1");
        }
    }

    /**
     * Records of type 'hd' keep their values; every other record is cleared through
     * DataUtils.clearValues before all rows are redrawn.
     */
    public void clearAndRefresh() {
        for (int i = 0, l = records.size(); i < l; i++) {
            //隐藏区域不清空
            if (!"hd".equals(records.get(i).getRawValue("dt"))) {
                DataUtils.clearValues(records.get(i));
            }
        }
        refreshAll();
    }

    /**
     * Does nothing when the record's row has not yet been built by getView.
     */
    public void refreshItem(DataNode record) {
        FormRow row = itemViews.get(record);
        if (row != null) {
            row.refreshValue();
        }
    }

    /**
     * Each record needs a built row here, since the row is used without a null check. The hide
     * rule wins first. 'hd' rows are forced GONE, and the rest are made visible and redrawn.
     */
    public void refreshAll() {
        DataNode record;
        FormRow row;
        for (int i = 0, l = records.size(); i < l; i++) {
            record = records.get(i);
            row = getItemView(record);
            if (applyHideRule(row, record)) {
                continue;
            }
            if ("hd".equals(record.getRawValue("dt"))) {
                //隐藏组
                if (row.getVisibility() != View.GONE) {
                    row.setVisibility(View.GONE);
                }
            } else {
                // A row governed by a required rule has its mark and value updated; it is not
                // made visible in this pass.
                if (applyRequiredRule(row, record)) {
                    row.refreshValue();
                    continue;
                }
                // isShown is also false when a parent view is hidden, so a row may be set VISIBLE
                // again here.
                if (!row.isShown()) {
                    row.setVisibility(View.VISIBLE);
                }
                row.refreshValue();
            }
        }
    }

    /**
     * A change triggers a full visibility pass only for records with 'fr' checked.
     */
    public void refreshIfNeeded(DataNode record) {
        //是否立即刷新所有视图
        if (record.isChecked("fr")) {
            updateVisibility();
        }
    }

    public void onItemChanged(DataNode context) {
        //注意：如果有特殊情况，在子类覆盖该方法
        //主要用途是在根据一个值的改变影响到其他控件的值
    }

    /**
     * Same walk as refreshAll without redrawing values; records whose row is not built yet are
     * skipped.
     */
    public void updateVisibility() {
        DataNode record;
        FormRow row;
        for (int i = 0, l = records.size(); i < l; i++) {
            record = records.get(i);
            row = getItemView(record);
            if (row == null) continue;
            if (applyHideRule(row, record)) continue;
            if ("hd".equals(record.getRawValue("dt"))) {
                if (row.getVisibility() != View.GONE) {
                    row.setVisibility(View.GONE);
                }
            } else {
                //一般项目
                if (applyRequiredRule(row, record)) continue;
                if (!row.isShown()) {
                    row.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Runs onItemChanged once. A call that arrives while it is still running, such as one caused
     * by values it sets, returns at once and so cannot loop.
     */
    public final void refreshOnce(DataNode context) {
        if (refreshing) return;
        refreshing = true;
        onItemChanged(context);
        refreshing = false;
    }

    /**
     * Only a contact picked for the 'lstContact' field is handled; it opens that list's detail
     * page as a new entry (position -1).
     */
    public void onContactSelected(DataNode context) {
        String fieldCode = context.getRawValue("fd1");
        //在这里处理联系人导入
        if ("lstContact".equals(fieldCode)) {
            final DataNode record = findListRecord(fieldCode);
            final DataNode parent = findGroupRecord(fieldCode);
            openDetail(record, parent, -1);
        }
    }

    /**
     * New entries (position -1) use row 0, the column header row, as their template. The host is
     * the form's page (a dial.BaseFragment); parent must be non-null.
     */
    public final void openDetail(final DataNode record, final DataNode parent, final int position) {
        ObjectCache.DataHolder holder =
                ContactEditFragment.newInstance((com.cyrotor.bagencyold.old.dial.BaseFragment) host,
                        position == -1,
                        parent,
                        parent.getChildren("Rows").get(position == -1 ? 0 : position),
                        findSibling(record));
        ((com.cyrotor.bagencyold.old.dial.BaseFragment) host).toFragment(ContactEditFragment.class, holder);
    }

    /**
     * Sets up the image record with a new id and the default type, then starts the camera with no
     * target file.
     */
    public void openCamera(Activity context) {
        String imageId = DataUtils.generateUuid();
        imageRecord = new DataNode();
        imageRecord.putValue("ImageType", "未分类");
        imageRecord.putValue("ImageID", imageId);
        ActivityStarter.takePhoto(context);
    }

    /**
     * Same as openCamera, but the target file is derived from the new id, and its path is stored
     * in 'ImagePath' before being given to the camera.
     */
    public void openCameraWithPath(Activity context) {
        String imageId = DataUtils.generateUuid();
        imageRecord = new DataNode();
        imageRecord.putValue("ImageType", "未分类");
        imageRecord.putValue("ImageID", imageId);
        imageRecord.putValue("ImagePath", ImageFileUtil.getImageFile(imageId).getAbsolutePath());
        ActivityStarter.takePhoto(context, ImageFileUtil.getImageFile(imageId));
    }

    public FormRow getItemView(DataNode record) {
        return itemViews.get(record);
    }

    /**
     * Checks records in order and stops at the first failure, showing one message. Rows not yet
     * built are created through getView first so that their visibility can be read. Only VISIBLE
     * rows are checked.
     */
    public boolean validateAll() {
        DataNode record;
        FormRow row;
        String type;
        String value;
        for (int i = 0, l = records.size(); i < l; i++) {
            record = records.get(i);
            type = record.getRawValue("dt");
            value = record.getValueOrEmpty("v1");
            row = getItemView(record);
            if (row == null) row = (FormRow) getView(i, null, null);
            if (row.getVisibility() == View.VISIBLE) {
                //隐藏项不做检查
                if (record.isChecked("mf")) {
                    //需要验证的
                    if ("iTi".equals(type)) {
                        //范围类型
                        if (DataUtils.isEmpty(value) || DataUtils.isEmpty(record.getRawValue("v2"))) {
                            showError(i, requiredMessage(record));
                            return false;
                        } else if (NumberUtils.parseDoubleOrZero(value) > NumberUtils.parseDoubleOrZero(record.getRawValue("v2"))) {
                            showError(i, rangeMessage(record));
                            return false;
                        }
                    } else if ("dt".equals(type)) {
                        //日期类型
                        if (DataUtils.isEmpty(value)) {
                            showError(i, dateRequiredMessage(record));
                            return false;
                        }
                    } else if ("ls".equals(type)) {
                        List<DataNode> list = findGroupRecord(record.getRawValue("fd1")).getChildren("Rows");
                        // A size of 1 means only the header row. The error is reported against the
                        // record just above the list, or the list itself when it is first.
                        if (list == null || list.size() <= 1) {
                            showError(i - 1 >= 0 ? i - 1 : i, parenRequiredMessage(record));
                            return false;
                        }
                    } else if (!"gp".equals(type) && !"ls".equals(type)) {
                        if (DataUtils.isEmpty(value)) {
                            showError(i, requiredMessage(record));
                            return false;
                        }
                    }
                } else {
                    if ("dt".equals(type)) {
                        //日期类型
                        //do nothing
                    } else if ("iTi".equals(type)) {
                        // A range without 'mf' is checked only when either end has text; a start
                        // above the end still fails.
                        if (value.length() > 0 || record.getValueOrEmpty("v2").length() > 0) {
                            if (NumberUtils.parseDoubleOrZero(value) > NumberUtils.parseDoubleOrZero(record.getRawValue("v2"))) {
                                showError(i, rangeMessage(record));
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Finds the 'ls' record whose 'fd1' equals code; returns null for empty code or no match.
     */
    public DataNode findListRecord(String code) {
        if (!DataUtils.isEmpty(code)) {
            List<DataNode> contexts = this.records;
            for (int i = 0, l = contexts.size(); i < l; i++) {
                if ("ls".equals(contexts.get(i).getRawValue("dt")) && code.equals(contexts.get(i).getRawValue("fd1"))) {
                    return contexts.get(i);
                }
            }
        }
        return null;
    }

    /**
     * First group whose 'Name' equals code, or null.
     */
    public DataNode findGroupRecord(String code) {
        DataNode record;
        for (int i = 0, l = groupRecords.size(); i < l; i++) {
            record = groupRecords.get(i);
            if (record.getValueOrEmpty("Name").equals(code)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Hide rule: 'ih' checked always hides. Otherwise, when 'hrv' is set, the row hides if the
     * saved value of field 'hrf' is listed in 'hrv' and shows if not. With no 'hrv' the row's
     * visibility is left alone and false is returned.
     */
    public boolean applyHideRule(FormRow row, DataNode ctx) {
        boolean hide = false;
        if (ctx.isChecked("ih")) {
            hideView(row);
            hide = true;
        } else {
            String fieldName = ctx.getRawValue("hrf");
            String values = ctx.getRawValue("hrv");
            if (fieldName != null && values != null && values.length() > 0) {
                String value;
                if (values.indexOf(',') >= 0) {
                    //多值比较
                    value = savedValues.getRawValue(fieldName);
                    if (value == null) value = "";
                    // Commas are added on both sides so only whole entries match, e.g. saved 'A'
                    // matches 'A,BC' but saved 'B' does not. An unsaved field counts as '' and
                    // matches only an empty entry, as in 'A,,B'.
                    hide = ("," + values + ",").indexOf("," + value + ",") >= 0;
                } else {
                    //单值比较
                    hide = values.equals(savedValues.getRawValue(fieldName));
                }
                if (hide) {
                    hideView(row);
                } else {
                    showView(row);
                }
            }
        }
        return hide;
    }

    /**
     * Required rule: when 'mrf' and 'mrv' are set, the row's mark is set if the saved value of
     * 'mrf' is listed in 'mrv', using the same comma matching as the hide rule. It returns true
     * whenever the rule exists, even when the mark is cleared, and that makes callers skip their
     * make-visible step.
     */
    public boolean applyRequiredRule(FormRow row, DataNode ctx) {
        boolean result = false;
        String fieldName = ctx.getRawValue("mrf");
        String requiredValues = ctx.getRawValue("mrv");
        if (fieldName == null || requiredValues == null || requiredValues.length() <= 0) {
            return result;
        }
        result = true;
        if (requiredValues.indexOf(',') >= 0) {
            //拆开多个值
            String value = savedValues.getRawValue(fieldName);
            if (value == null) value = "";
            row.setMarkedFlag(("," + requiredValues + ",").indexOf("," + value + ",") >= 0);
        } else {
            row.setMarkedFlag(requiredValues.equals(savedValues.getRawValue(fieldName)));
        }
        return result;
    }

    /**
     * Visibility is set only when it differs.
     */
    public static final void hideView(FormRow view) {
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    public static final void showView(FormRow view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public boolean checkValue(DataNode record, String value) {
        //注意：如果有特殊情况，在子类覆盖该方法
        return false;
    }

    /**
     * First record whose 'fd1' equals fieldName, or null for empty input or no match.
     */
    public DataNode findRecord(String fieldName) {
        if (!DataUtils.isEmpty(fieldName)) {
            List<DataNode> records = this.records;
            DataNode cur;
            for (int i = 0, l = records.size(); i < l; i++) {
                cur = records.get(i);
                if (fieldName.equals(cur.getRawValue("fd1"))) {
                    return records.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Reads one key of the first record whose 'fd1' is fieldName; returns null when the name is
     * empty or nothing matches.
     */
    public String findValue(String fieldName, String field) {
        if (!DataUtils.isEmpty(fieldName)) {
            List<DataNode> contexts = this.records;
            for (int i = 0, l = contexts.size(); i < l; i++) {
                if (fieldName.equals(contexts.get(i).getRawValue("fd1"))) {
                    return contexts.get(i).getRawValue(field);
                }
            }
        }
        return null;
    }

    /**
     * Reports against the record at that position; with the callback set to null nothing is shown.
     */
    public void showError(int position, String text) {
        notifyError(records.get(position), text);
    }

    public void notifyError(DataNode record, String text) {
        if (messageCallback != null) {
            messageCallback.onMessage(record, text);
        }
    }

    /**
     * Writes both values to the record named by 'fd1' and redraws it, but leaves savedValues and
     * the visibility rules untouched.
     */
    public void setValues(String ruleField, String v1, String v2) {
        DataNode record = findRecord(ruleField);
        if (record != null) {
            record.putValue("v1", v1);
            record.putValue("v2", v2);
            refreshItem(record);
        }
    }

    public void saveValue(DataNode context, String value) {
        // Keyed by the record's 'fd1', so a later save for the same field replaces the earlier
        // one.
        savedValues.putValue(context.getRawValue("fd1"), value);
    }

    public void onGroupChanged(List<DataNode> contexts, DataNode group) {
        //注意：如果有特殊情况，在子类覆盖该方法
    }

    /**
     * Flattens the form into target. Each field goes under its 'fd1' name, while 'iTi' also writes
     * 'v2' under 'fd2'. 'dt' writes 'v1 v2' untrimmed, e.g. 'a' with no time gives 'a '. 'gp' and
     * 'ls' records add nothing themselves.
     */
    public void collectValues(DataNode target) {
        DataNode item;
        String type;
        for (int i = 0, l = records.size(); i < l; i++) {
            item = records.get(i);
            type = item.getRawValue("dt");
            if ("iTi".equals(type)) {
                //范围类型
                target.putValue(item.getRawValue("fd1"), item.getRawValue("v1"));
                target.putValue(item.getRawValue("fd2"), item.getRawValue("v2"));
            } else if ("dt".equals(type)) {
                //日期类型
                target.putValue(item.getRawValue("fd1"), item.getValueOrEmpty("v1") + " " + item.getValueOrEmpty("v2"));
            } else if (!"gp".equals(type) && !"ls".equals(type)) {
                target.putValue(item.getRawValue("fd1"), item.getRawValue("v1"));
            }
        }
        //分组和列表的数据
        if (DataUtils.isEmptyList(groupRecords)) return;
        int size = groupRecords.size();
        DataNode group;
        for (int i = 0; i < size; i++) {
            group = groupRecords.get(i);
            List<DataNode> subContext = group.getChildren("Rows");
            // Row 0 is the header, so only groups with more rows send live rows. Each becomes a
            // child of target under the group's 'Name' with FlagDeleted '0'.
            if (subContext.size() > 1) {
                for (int j = 1, l = subContext.size(); j < l; j++) {
                    //第一行是列头 跳过
                    DataNode row = subContext.get(j);
                    DataNode subRecord = new DataNode();
                    List<DataNode> subDataNodes = row.getChildren("Row");
                    //指定是新增的
                    subRecord.putValue("FlagDeleted", "0");
                    for (int k = 0, s = subDataNodes.size(); k < s; k++) {
                        DataNode ctx = subDataNodes.get(k);
                        String t = ctx.getRawValue("dt");
                        if ("iTi".equals(t)) {
                            subRecord.putValue(ctx.getRawValue("fd1"), ctx.getRawValue("v1"));
                            subRecord.putValue(ctx.getRawValue("fd2"), ctx.getRawValue("v2"));
                        } else if ("dt".equals(t)) {
                            subRecord.putValue(ctx.getRawValue("fd1"), ctx.getValueOrEmpty("v1") + " " + ctx.getValueOrEmpty("v2"));
                        } else if (!"gp".equals(t) && !"ls".equals(t)) {
                            subRecord.putValue(ctx.getRawValue("fd1"), ctx.getRawValue("v1"));
                        }
                    }
                    target.addChild(group.getRawValue("Name"), subRecord);
                }
            }
            // Rows in '_DelRows' are sent the same way with FlagDeleted '1', even when the group
            // has no live rows.
            List<DataNode> deletedDataNodes = groupRecords.get(i).getChildren("_DelRows");
            if (!DataUtils.isEmptyList(deletedDataNodes)) {
                for (int j = 0, l = deletedDataNodes.size(); j < l; j++) {
                    DataNode row = deletedDataNodes.get(j);
                    DataNode subRecord = new DataNode();
                    List<DataNode> subDataNodes = row.getChildren("Row");
                    //指定是删除的
                    subRecord.putValue("FlagDeleted", "1");
                    for (int k = 0, s = subDataNodes.size(); k < s; k++) {
                        DataNode ctx = subDataNodes.get(k);
                        String t = ctx.getRawValue("dt");
                        if ("iTi".equals(t)) {
                            subRecord.putValue(ctx.getRawValue("fd1"), ctx.getRawValue("v1"));
                            subRecord.putValue(ctx.getRawValue("fd2"), ctx.getRawValue("v2"));
                        } else if ("dt".equals(t)) {
                            subRecord.putValue(ctx.getRawValue("fd1"), ctx.getValueOrEmpty("v1") + " " + ctx.getValueOrEmpty("v2"));
                        } else if (!"gp".equals(t) && !"ls".equals(t)) {
                            subRecord.putValue(ctx.getRawValue("fd1"), ctx.getRawValue("v1"));
                        }
                    }
                    target.addChild(group.getRawValue("Name"), subRecord);
                }
            }
        }
    }

    /**
     * The host is the form's page (a dial.BaseFragment). The anchor view is not used.
     */
    public void showActionMenu(View anchor, List<MenuOption> actions, MenuOption.OnItemClickListener listener) {
        ((com.cyrotor.bagencyold.old.dial.BaseFragment) host).showDraneRenForButton("请选择您要执行的操作", actions, listener);
    }

    public void loadImage(ImageView imageView, DataNode record, int width, int height) {
        //TODO need implement by subclass
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DataNode context = records.get(position);
        FormRow row = itemViews.get(context);
        if (row == null) {
            row = createItem(position);
            if (applyHideRule(row, context)) {

            }
            itemViews.put(context, row);
        }
        return row;
    }

    public DataNode selectedRecord;

    /**
     * Replaces the default alert-dialog callback; null stops all error messages.
     */
    public void setMessageCallback(MessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }
}
