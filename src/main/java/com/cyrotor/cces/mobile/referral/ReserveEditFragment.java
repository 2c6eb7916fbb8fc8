/*
 * Form for creating a reservation for the customer stored under "_Data" in the bundle backup.
 * initViews builds the rows, and its click listener opens choice dialogs for the two select rows.
 * Saving validates the form and rejects a reservation time that is not later than now. It then
 * fills in customer and session fields in a SafeTask and posts the record. While cacheable is
 * true, onDestroy stores the form in bundle data as "_Cache"; onActivityCreated reapplies that
 * cache once and clears it. back() turns cacheable off.
 */
package com.cyrotor.cces.mobile.referral;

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
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DateUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.LookupTables;

/**
 * 预约
 */
public class ReserveEditFragment extends MobileBaseFragment {
    private LinearLayout parentLayout;
    private FormBuilder reserveForm;
    private DataNode customer;
    /**
     * Holds the most recent submission task, or null if nothing was submitted; onDestroy passes it
     * to removeTask.
     */
    private SafeTask saveTask;

    /**
     * True from onActivityCreated until back(); it decides whether onDestroy writes the form into
     * "_Cache".
     */
    private boolean cacheable;

    private void initViews() {
        parentLayout = (LinearLayout) findViewById(R.id.layout_parent);
        setTitle("预约");
        setTitleLeftBtn("返回");
        setTitleRightBtn("保存");
        parentLayout.addView(getLayoutInflater().inflate(R.layout.__hidden_keyboard, null));// 默认不让第一块内容获得焦点
        reserveForm = new FormBuilder(this, parentLayout);

        // The last argument of each row is the key its value is collected under; customer name,
        // phone and creator are prefilled from the customer node and login info.
        reserveForm.addTextRow("客户姓名", customer.getRawValue("CustName"), "CustName");
        reserveForm.addTextRow("联系电话", customer.getRawValue("ContactNumber"), "ContactNumber");
        reserveForm.addTextRow("创建人", App.loginInfo.getRawValue("empName"), "OwnedEmpName");
        reserveForm.addDateTimeRow("预约时间", "", "ReserveDate", true);
        reserveForm.addSelectRow("预约类型", "", "请选择", "ReserveFlag", true);
        // Only the reminder row is preset, to the default reminder label; the type row starts
        // empty.
        reserveForm.addSelectRow("提醒间隔", LookupTables.getDefaultReminderLabel(), "请选择", "RemindSpace", true);
        reserveForm.addTextInputRow("备注", "", "请写备注", "Remark", false);

        reserveForm.setFieldLines("Remark", 3);// 备注

        reserveForm.setItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Views without a tag are ignored; the tag is the field key, which chooses the
                // option list.
                if (view.getTag() == null) {
                    return;
                }
                // Tagged clickable views are assumed to be TextViews, because the chosen label is
                // written straight into them.
                final TextView textView = (TextView) view;
                String tag = view.getTag().toString();
                if ("ReserveFlag".equals(tag)) {
                    final String[] options = LookupTables.getVisitTypeNames();
                    showChoiceDialog(options, textView);

                } else if ("RemindSpace".equals(tag)) {
                    final String[] options = LookupTables.getReminderOptions();
                    showChoiceDialog(options, textView);
                }
            }
        });
    }

    /**
     * The dialog title comes from the field's hint and the current trimmed text is passed as the
     * existing choice; the selected label replaces the text, so the form collects labels, not
     * codes.
     */
    private void showChoiceDialog(final String[] options, final TextView textView) {
        DialogUtils.showStringListDialog(context, textView.getHint().toString(), textView.getText().toString().trim(),
                options, new DialogUtils.ClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        textView.setText(options[which]);
                    }
                });
    }

    private void submitReserve() {
        // If FormBuilder validation fails, nothing is sent.
        if (!reserveForm.validateAndCollect()) {
            return;
        }
        final DataNode record = reserveForm.getCollected();

        String datetime15 = record.getRawValue("ReserveDate");

        // A value of zero or less means the time equals or precedes now, so a time equal to the
        // current time is also rejected; an empty date skips this check.
        if (datetime15 != null && datetime15.length() > 0 && DateUtils.compareDateTimes(datetime15, DateUtils.currentDateTime()) <= 0) {
            View atView = reserveForm.getView("ReserveDate");
            reserveForm.scrollToView(atView);
            DialogUtils.showToastAtView(context, atView, "预约时间不能小于当前时间！");
            return;
        }

        saveTask = new SafeTask(context) {

            @Override
            public Result doInBackground(XmlBuilder... params) {
                // The form's name and phone entries are dropped; the name is put back from the
                // customer node and the phone is not sent.
                record.removeValue("CustName");
                record.removeValue("ContactNumber");
                record.putValue("CreateDate", DateUtils.currentDateTime()); // 创建时间
                record.putValue("CustName", customer.getRawValue("CustName"));
                record.putValue("CompanyPath", App.companyPath);
                record.putValue("OwnedEmpID", App.empID); // 员工编号
                // The chosen label is turned into its stored value through
                // LookupTables.getVisitTypeCode before sending.
                record.putValue("ReserveFlag", LookupTables.getVisitTypeCode(record.getRawValue("ReserveFlag")));//预约类型
                // Source, customer id and estate data come from the customer node and App state,
                // not from the form.
                record.putValue("CustomerSource", customer.getRawValue("CustomerSource")); // 客户来源
                record.putValue("CustomerID", customer.getRawValue("CustomerID")); // 客户Id
                record.putValue("EstateID", App.estateID); // 楼盘编号
                record.putValue("EstateName", App.currentEstate.getRawValue("estateName")); // 楼盘名称
                String jsonstr = record.toJsonString();

                // Runs off the UI thread; the record is sent as a JSON string along with the user
                // parameters.
                return App.sessionManager.insertCustomerReserve(jsonstr, App.buildUserParams());
            }

            @Override
            public void onPostExecute(Result result) {
                // isSuccess and isOk are checked separately: success with isOk shows a toast and
                // leaves, success without isOk shows an alert that leaves when tapped, and failure
                // shows an alert and stays on the form.
                if (result.isSuccess()) {
                	// The cache status is set to "1" on every successful call, whether or not isOk
                	// holds.
                	ReserveEditFragment.this.setCanCacheStatus("1");
                    if (result.isOk()) {
                        showToast(result.getMessage());
                        ReserveEditFragment.this.back();

                    } else {
                        DialogUtils.showAlertWithTitleAndCancel(context, "提示", result.getMessage(), new DialogUtils.ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ReserveEditFragment.this.back();
                            }
                        });
                    }
                } else {
                    DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
                }
            }
        };
        saveTask.setProgressDialog("正在操作中...");
        // A single empty XmlBuilder is passed; doInBackground does not read its parameters.
        saveTask.execute(new XmlBuilder[]{new XmlBuilder()});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void back() {
    	// onDestroy checks this flag, so leaving through back does not store the half-filled form.
    	cacheable=false;// 不用缓存了
        super.back();
    }

    @Override
    public void onActivityCreated(int bundleId, Bundle b) {
        super.onActivityCreated(bundleId, b);

        // The customer is read before initViews because the first rows are filled from it.
        customer = bundle.getBackup().getChild("_Data");// 客户数据
        if (ifCreateView()) {
            initViews();
        }
        cacheable=true;// 销毁时保存缓存
        // 尝试读取缓存
        DataNode cache = bundle.getData().getChild("_Cache");
        // The cache is applied to the form and then set to null, so it is restored once and not
        // again on the next creation.
        if (cache != null) {
        	reserveForm.validateAndCollect2(cache);
        	bundle.getData().putChild("_Cache", null);
        }
    }

    @Override
    public void onDestroy() {
        // The pending save is removed first; the form is then saved to "_Cache" only while
        // cacheable is still true, so leaving through back skips it.
        removeTask(saveTask);

        // 保存缓存
        if (cacheable)bundle.getData().putChild("_Cache", reserveForm.buildRecord());
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // No default branch, so clicks on any other view are ignored.
        switch (v.getId()) {
            case R.id.titlebar_btn_left:// 返回
                back();
                break;
            case R.id.titlebar_btn_other:// 保存
                submitReserve();
                break;
        }
    }


}
