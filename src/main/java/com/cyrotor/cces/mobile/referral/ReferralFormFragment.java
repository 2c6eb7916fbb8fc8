/*
 * Builds a referral form at run time from server-supplied group and item definitions, then saves
 * or deletes the referral. onActivityCreated reads the referral and operation type and calls
 * initViews. If form definitions are already stored under "_Cache" in the bundle data, it fills
 * the form at once; otherwise onEnterAnimationEnd calls fetchForm, which stores the definitions
 * and calls fillForm. fillForm adds one row per item through FormBuilder3 and records choice lists
 * in optionLists and single-choice picks in selectedValues, which saveIntro merges into the
 * request. onDestroy writes the entered values back under "_Cache" unless back() has cleared
 * cacheEnabled.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.draneren.ActionItem;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.centahouse.util.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReferralFormFragment extends MobileBaseFragment
{

    private LinearLayout parentLayout;
    private FormBuilder3 formBuilder;
    /**
     * One task slot is shared by fetch, save and delete, so starting one replaces the reference
     * and onDestroy only removes the most recent task.
     */
    private SafeTask asyncTask;
    /**
     * 当前转介数据
     */
    private DataNode referralData;
    /**
     * 销毁时是否缓存表单数据
     */
    private boolean cacheEnabled;
    /**
     * 当前操作表单类型，操作=1,新增=2,修改=3
     */
    private int operType;
    /**
     * 选项列表映射（key=ItemCode, value=ListVal）
     */
    private HashMap<String, List<DataNode>> optionLists;
    /**
     * 单选项选中的值（key=ItemCode, value=Value）
     */
    private HashMap<String, String> selectedValues = new HashMap<String, String>();

    /**
     * Returns the Value of the first entry whose IsDefault is checked, or "" if none is. Example:
     * entries A (not default) and B (default, Value "5") give "5".
     */
    private static final String defaultValue(List<DataNode> listVal)
    {
        int c = listVal.size();
        for (int i = 0; i < c; i++)
        {
            if (listVal.get(i).isChecked("IsDefault"))
                return listVal.get(i).getRawValue("Value");
        }
        return "";
    }

    /**
     * Must run before fillForm, because it creates parentLayout and formBuilder. operType 1 and 3
     * get an 操作 menu button; any other value, including 0 from a missing or unparsable type, gets
     * the publish title and a 保存 button.
     */
    private void initViews()
    {
        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        if (operType == 1)
        {
            setTitle("转介信息");
            setTitleRightBtn("操作");
        } else if (operType == 3)
        {
            setTitle("转介信息修改");
            setTitleRightBtn("操作");
        } else
        {
            setTitle("转介信息发布");
            setTitleRightBtn("保存");
        }
        setTitleLeftBtn("返回");
        formBuilder = new FormBuilder3(this, parentLayout);
        formBuilder.setLabelClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag holds the ItemCode, which is the key fillForm used in optionLists.
                final String key = v.getTag().toString();
                final TextView textView = (TextView) v;
                showSingleSelectDialog(key, textView, optionLists.get(key));
            }
        });
        formBuilder.setPickClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String key = v.getTag().toString();
                final TextView textView = (TextView) v;
                showMultiSelectDialog(textView, optionLists.get(key));
            }
        });
    }

    /**
     * 如果控件定义有MaxLength属性，则在该控件中添加字符长度限制
     *
     * @param v      只对输入框有效
     * @param maxLen 长度限制
     */
    private void addLengthLimit(View v, String maxLen)
    {
        // Only EditText rows are limited, and a MaxLength that parses to zero or less adds
        // nothing.
        if (v instanceof EditText)
        {
            int len = NumberUtils.parseIntOrZero(maxLen);
            if (len > 0)
            {
                EditText editText = (EditText) v;
                // Relies on the row layout: the edit's grandparent is a LinearLayout whose first
                // child is the label LinearLayout, and the counter becomes that label layout's
                // second child.
                LinearLayout linearlayout = (LinearLayout) ((LinearLayout) editText.getParent().getParent()).getChildAt(0);
                TextView counterView;
                // An existing second child is reused as the counter, so a repeated call for the
                // same row does not stack extra counter views.
                if (linearlayout.getChildCount() > 1)
                {
                    counterView = (TextView) linearlayout.getChildAt(1);
                } else
                {
                    counterView = new TextView(context);
                    counterView.setTextColor(0xFFCCCCCC);
                    counterView.setTextSize(12);
                    counterView.setGravity(Gravity.RIGHT);
                    linearlayout.addView(counterView);
                }
                editText.addTextChangedListener(new MaxLengthWatcher(len, editText, counterView));
                // Setting the same text fires the watcher once, so the counter shows at once and
                // an over-long default value is cut to the limit.
                editText.setText(editText.getText()); //手动设置一次EditText的text来触发MaxLengthWatcher#onTextChanged回调
            }
        }
    }

    /**
     * 字符数量控制器
     */
    public class MaxLengthWatcher implements TextWatcher
    {
        private int maxLength = 0;
        private TextView counterView;
        private EditText editText;

        public MaxLengthWatcher(int maxLen, EditText editText, TextView counterView)
        {
            this.maxLength = maxLen;
            this.editText = editText;
            this.counterView = counterView;
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // Reads the edit's whole text rather than the changed span, so any edit that ends over
            // the limit is caught.
            Editable editable = editText.getText();
            int len = editable.length();
            if (len > maxLength)
            {
                int selEndIndex = Selection.getSelectionEnd(editable);
                String str = editable.toString();
                // Keeps the first maxLength characters. Calling setText here fires onTextChanged
                // again, but that nested call finds the text within the limit and only updates the
                // counter.
                String newStr = str.substring(0, maxLength);
                editText.setText(newStr);
                editable = editText.getText();
                int newLen = editable.length();
                // Example: limit 10, a paste leaves 12 characters with the cursor at 12; the text
                // is cut to 10 and the cursor is clamped to 10.
                if (selEndIndex > newLen)
                {
                    selEndIndex = editable.length();
                }
                Selection.setSelection(editable, selEndIndex);
            }
            // Shows used/limit, for example "7/10".
            counterView.setText(editable.length() + "/" + maxLength);
        }
    }

    /**
     * Only the displayed text changes; multi-choice picks are not put into selectedValues.
     */
    private void showMultiSelectDialog(final TextView textView, final List<DataNode> listVal)
    {
        DialogUtils.showItemPicker(context, textView.getHint().toString(), listVal, textView.getText().toString(), "Name", new DialogUtils.ItemClickListener()
        {
            @Override
            public void onCheckedChanged(boolean[] checkStates, int which, boolean isChecked)
            {
                // Rebuilds the whole text from every check state on each change. Index i of
                // checkStates matches index i of listVal. Example: names X, Y, Z with 0 and 2
                // checked build ",X,Z", and the leading comma is dropped to give "X,Z".
                StringBuilder nameBuilder = new StringBuilder();
                int count = checkStates.length;
                for (int i = 0; i < count; i++)
                {
                    if (checkStates[i])
                    {
                        nameBuilder.append(",").append(listVal.get(i).getRawValue("Name"));
                    }
                }
                if (nameBuilder.length() == 0)
                {
                    textView.setText("");
                } else
                {
                    textView.setText(nameBuilder.substring(1));
                }
            }
        });
    }

    /**
     * Shows the choice's Name in the row and stores its Value under the ItemCode, which saveIntro
     * later sends.
     */
    private void showSingleSelectDialog(final String key, final TextView textView, final List<DataNode> items)
    {
        DialogUtils.showListSelection(context, textView.getHint().toString(), textView.getText().toString(), items, "Name", new DialogUtils.ClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                textView.setText(items.get(which).getRawValue("Name"));
                selectedValues.put(key, optionLists.get(key).get(which).getRawValue("Value"));
            }
        });
    }

    private void fillForm()
    {
        // Empty or missing definitions end the page with a toast rather than showing an empty
        // form.
        List<DataNode> formData = bundle.getData().getChildren("_Cache");
        if (formData == null || formData.size() == 0)
        {
            DialogUtils.showToast(context, "获取数据失败！");
            back();
            return;
        }
        // Clears earlier rows so that calling this again does not duplicate the form.
        parentLayout.removeAllViews();
        optionLists = new HashMap<>();
        HashMap<String, DataNode> map = new HashMap<>();
        int len = formData.size();
        // 按ItemCode收集所有表单项
        for (int k = 0; k < len; k++)
        {
            DataNode currentFormGroup = formData.get(k);
            List<DataNode> formMember = currentFormGroup.getChildren("FormMember");
            int number = formMember.size();
            for (int j = 0; j < number; j++)
            {
                map.put(formMember.get(j).getRawValue("ItemCode"), formMember.get(j));
            }
        }
        // Each group becomes a section. Each member becomes a row chosen by ItemType: 1 text, 2
        // date, 3 single choice, 4 multi-line, 5 no row, 6 table, 7 multi choice, 8 number, 100
        // radio, and any other code a read-only label.
        for (int i = 0; i < len; i++)
        {
            DataNode currentFormGroup = formData.get(i);
            formBuilder.addSection(currentFormGroup.getRawValue("FormName"), currentFormGroup.getRawValue("FormCode"));
            List<DataNode> formMember = currentFormGroup.getChildren("FormMember");
            int l = formMember.size();
            for (int j = 0; j < l; j++)
            {
                DataNode currentItem = formMember.get(j);
                List<DataNode> _listVal = currentItem.getChildren("ListVal");
                String name = currentItem.getRawValue("ItemName");
                String code = currentItem.getRawValue("ItemCode");
                String type = currentItem.getRawValue("ItemType");
                boolean must = currentItem.isChecked("IsMust");
                String unit = currentItem.getRawValue("ItemUnit");
                boolean interval = currentItem.isChecked("IntervalValue");
                String maxLength = currentItem.getRawValue("MaxLength");
                // For text, an IntervalValue item becomes a range row, and otherwise a plain row
                // when there is no unit or a row with the unit appended. Only the non-range rows
                // get a length limit.
                if ("1".equals(type))
                {
                    String dftV = defaultValue(_listVal);//设置默认值
                    if (interval)
                    {// 填充区间文本框
                        formBuilder.addRangeRow(code, name, dftV, unit,
                                must);
                    } else
                    {
                        if (CommonUtils.isEmptyString(unit))
                        {// 填充文本框
                            formBuilder.addPlainTextRow(name, dftV, "请输入" + name, code, must);
                        } else
                        {
                            formBuilder.addEditRowWithHint(code, name, dftV, "请输入" + name, unit, must);
                        }
                        addLengthLimit(formBuilder.getView(code), maxLength);
                    }
                } else if ("2".equals(type))
                {// 填充日期框
                    String dftV = defaultValue(_listVal);
                    // An IntervalValue item becomes a date-time row, otherwise a plain date row.
                    if (interval)
                    {// 填充区间日期框
                        formBuilder.addDateTimeRow(name, dftV, code, must);
                    } else
                    {
                        formBuilder.addDateRow(name, dftV, code, must);
                    }
                } else if ("3".equals(type))
                {// 填充单选框
                    // The first entry whose raw IsDefault is "1" sets both the shown name and the
                    // stored value; with no default the row starts empty and nothing is stored.
                    String text = "";
                    int count = _listVal.size();
                    for (int k = 0; k < count; k++)
                    {
                        if ("1".equals(_listVal.get(k).getRawValue("IsDefault")))
                        {
                            text = _listVal.get(k).getRawValue("Name");
                            selectedValues.put(code, _listVal.get(k).getRawValue("Value"));
                            break;
                        }
                    }
                    formBuilder.addClickableRow(name, text, "请选择" + name, code, must);
                    optionLists.put(code, _listVal);
                } else if ("4".equals(type))
                {// 多行文本
                    formBuilder.addMultiLineRow(name, defaultValue(_listVal), "请输入" + name, code, must);
                    addLengthLimit(formBuilder.getView(code), maxLength);
                } else if ("5".equals(type))
                {
                    // 该类型不添加控件
                } else if ("6".equals(type))
                {// 表格显示
                    formBuilder.addTable(name, _listVal,code);
                } else if ("7".equals(type))
                {// 填充复选框
                    // Names of all entries marked "1" are joined with commas, as in
                    // showMultiSelectDialog.
                    StringBuilder textBuilder = new StringBuilder();
                    int count = _listVal.size();
                    for (int k = 0; k < count; k++)
                    {
                        if ("1".equals(_listVal.get(k).getRawValue("IsDefault")))
                        {
                            textBuilder.append(",").append(_listVal.get(k).getRawValue("Name"));
                        }
                    }
                    String text = textBuilder.length() > 0 ? textBuilder.substring(1) : "";
                    formBuilder.addSelectableRow(name, text, "请选择" + name, code, must);
                    optionLists.put(code, _listVal);
                } else if ("8".equals(type))
                {// 填充数字框
                    String dftV = defaultValue(_listVal);
                    if (interval)
                    {// 填充区间数字框
                        formBuilder.addRangeRow(code, name, dftV, unit,
                                must);
                    } else
                    {
                        formBuilder.addEditRow(name, dftV, unit, code, must);
                        addLengthLimit(formBuilder.getView(code), maxLength);
                    }
                } else if ("100".equals(type))
                {// radio
                    // Radio rows also take the "_Cache_2" list that fetchForm stored from the obj1
                    // children of the result.
                    formBuilder.addRadioRow(code, name, _listVal, bundle.getData().getChildren("_Cache_2"), must);
                } else
                {// 填充简单文本显示框
                    formBuilder.addLabelRow(name, defaultValue(_listVal), code);
                }
            }
        }
        // Runs after every row exists, so the saved values can be written into their views. The
        // key is then set to null.
        if (bundle.getData().getChild("_Cache") != null)
        {
            formBuilder.fillData(bundle.getData().getChild("_Cache"));
            bundle.getData().putChild("_Cache", null);
        }
    }

    /**
     * OperType 1 and 3 send the current IntroID. Every other operType is requested as a new form,
     * with OperType "2" and an empty IntroID.
     */
    private void fetchForm()
    {
        asyncTask = new SafeTask(context)
        {
            @Override
            public Result doInBackground(XmlBuilder... builders)
            {
                DataNode dataNode = new DataNode();
                if (operType == 1)
                {
                    dataNode.putValue("IntroID", referralData.getRawValue("IntroID"));
                    dataNode.putValue("OperType", "1");
                } else if (operType == 3)
                {
                    dataNode.putValue("IntroID", referralData.getRawValue("IntroID"));
                    dataNode.putValue("OperType", "3");
                } else
                {
                    dataNode.putValue("IntroID", "");
                    dataNode.putValue("OperType", "2");
                }
                return App.sessionManager.getEstateIntroInfosForm(dataNode.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result)
            {
                if (result.isSuccess())
                {
                    // Stores the definitions before filling, so a recreated fragment can rebuild
                    // the form without another request.
                    bundle.getData().putChildren("_Cache", result.getRows());
                    bundle.getData().putChildren("_Cache_2", result.getData().getChildren("obj1"));
                    fillForm();
                } else
                {
                    result.show(context);
                    back();
                }
            }

            @Override
            public void onProgressDialogDismiss()
            {
                // Dismissing the loading dialog leaves the page.
                back();
            }
        };
        asyncTask.setProgressDialog("正在努力加载...");
        asyncTask.execute(new XmlBuilder());
    }

    /**
     * isOk shows a toast, calls setCanCacheStatus("1") and leaves. isSuccess without isOk shows
     * the message in an alert with a no-op listener. Any other result is shown by the result
     * itself.
     */
    private void deleteIntro()
    {
        asyncTask = new SafeTask(context)
        {
            @Override
            public Result doInBackground(XmlBuilder... builders)
            {
                DataNode dataNode = new DataNode();
                dataNode.putValue("IntroID", referralData.getRawValue("IntroID"));
                return App.sessionManager.deleteEstateIntroInfos(dataNode.toJsonString(), App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result)
            {
                if (result.isOk())
                {
                    showToast(result.getMessage());
                    setCanCacheStatus("1");
                    back();
                } else if (result.isSuccess())
                {
                    DialogUtils.showAlertWithTitleAndCancel(context, "提示", result.getMessage(), new DialogUtils.ClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    });
                } else
                {
                    result.show(context);
                }
            }
        };
        asyncTask.setProgressDialog("正在保存中...", false);
        asyncTask.execute(new XmlBuilder());
    }

    private void saveIntro()
    {
        // Nothing is sent unless the builder's validation passes.
        if (formBuilder.validate())
        {
            final DataNode params = formBuilder.getResult();
            // Both ends of the validity period are required. The shared range row is found under
            // the combined key "BeginDate EndDate", and its first child is scrolled into view
            // before the shake toast.
            if (params.isEmpty("BeginDate") || params.isEmpty("EndDate"))
            {
                View group = formBuilder.getView("BeginDate EndDate");
                if (group != null)
                {
                    formBuilder.scrollToView(((ViewGroup) group).getChildAt(0));
                    DialogUtils.showShakeToast(context, group, "有效期必须有开始于结束日期！");
                }
                return;
            }
            asyncTask = new SafeTask(context)
            {
                @Override
                public Result doInBackground(XmlBuilder... builders)
                {
                    // Single-choice values are copied in after the builder's result, so they win
                    // on equal keys. IntroID is added last.
                    for (Map.Entry<String, String> entry : selectedValues.entrySet())
                    {
                        params.putValue(entry.getKey(), entry.getValue());
                    }
                    params.putValue("IntroID", referralData.getRawValue("IntroID"));
                    return App.sessionManager.saveEstateIntroInfos(params.toJsonString(), App.buildUserParams());
                }

                @Override
                public void onPostExecute(Result result)
                {
                    // On isOk the toast, cache status and exit match deleteIntro. Both other
                    // branches show the message in the same alert.
                    if (result.isOk())
                    {
                        showToast(result.getMessage());
                        setCanCacheStatus("1");
                        back();
                    } else
                    {
                        if (result.isSuccess())
                        {
                            DialogUtils.showAlertWithTitleAndCancel(context, "提示", result.getMessage(), new DialogUtils.ClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            });
                        } else
                        {
                            DialogUtils.showAlertWithTitleAndCancel(context, "提示", result.getMessage(), new DialogUtils.ClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            });
                        }
                    }
                }
            };
            asyncTask.setProgressDialog("正在保存中...", false);
            asyncTask.execute(new XmlBuilder());
        }
    }

    private void confirmDelete()
    {
        // deleteIntro runs only when the confirm button is chosen.
        DialogUtils.showConfirm(context, "是否删除？", new DialogUtils.ClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                deleteIntro();
            }
        }, null);
    }

    /**
     * Leaving on purpose turns off the form cache, so onDestroy does not store entered values.
     */
    @Override
    public void back()
    {
        cacheEnabled = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int category, Bundle savedInstanceState)
    {
        super.onActivityCreated(category, savedInstanceState);

        referralData = bundle.getBackup().getChild("_Data");
        // A missing or unparsable _CurType gives 0, which initViews and fetchForm treat like a new
        // form.
        operType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));
        if (ifCreateView())
        {
            initViews();
        }
        // Set after the views are built, so a destroy that does not go through back() keeps the
        // entered values.
        cacheEnabled = true;
        if (bundle.getData().getChildren("_Cache") != null)
        {
            fillForm();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.titlebar_btn_left:
                back();
                break;
            // operType 2 saves at once. operType 1 offers one action and operType 3 offers two.
            // The listener treats index 0 as save and any other index as a delete request that
            // needs confirmation.
            case R.id.titlebar_btn_other:
                ActionItem[] actions = null;
                if (operType == 1)
                {
                    actions = new ActionItem[]{
                            ActionItem.createItem(context, 22, 1)
                    };
                } else if (operType == 3)
                {
                    actions = new ActionItem[]{
                            ActionItem.createItem(context, 24, 0),
                            ActionItem.createItem(context, 22, 1)
                    };
                } else if (operType == 2)
                {
                    saveIntro();
                    break;
                }
                showPullUpMenu(referralData, actions, new ActionItem.IndexListener()
                {
                    @Override
                    public void onSelected(int which)
                    {
                        if (which == 0)
                        {
                            saveIntro();
                        } else
                        {
                            confirmDelete();
                        }
                    }
                });
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        // Inflated with no parent view.
        View view = inflater.inflate(R.layout.public_customer, null);
        return view;
    }

    @Override
    public void onDestroy()
    {
        removeTask(phoneTask2);
        removeTask(asyncTask);
        // Stores the collected values under "_Cache"; fillForm restores them into the rows on the
        // next fill.
        if (cacheEnabled)
            bundle.getData().putChild("_Cache", formBuilder.collectData());
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd()
    {
        super.onEnterAnimationEnd();

        // Fetches only when no definitions are stored, so a recreated page reuses the cached ones.
        if (bundle.getData().getChildren("_Cache") == null)
            fetchForm();
    }
}
