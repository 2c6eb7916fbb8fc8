/*
 * Collects a return reason for one estate record and submits it as a return operation.
 * onActivityCreated reads the record from the backup bundle's _Data child and the caller type from
 * _CurType, builds a two-row form, and reapplies any input cached under _Cache. The title bar's
 * right button runs submitReturn, which validates the form, sends OperType "2" with the reason
 * through checkEstateInfo, and navigates back on success. onDestroy saves the form into _Cache
 * unless back() has cleared saveCache. As a result, input survives a recreation of the fragment
 * but not a deliberate exit.
 */
package com.cyrotor.cces.mobile.referral;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;

/**
 * 项目立项 退回申请
 */
public class EstateReturnFragment extends MobileBaseFragment
{
    /**
     * Parsed from _CurType. A value of 2 adds an extra pop before going back after a successful
     * submit.
     */
    private int fromType;
    private LinearLayout layout;
    private FormBuilder form;
    private DataNode data;
    private SafeTask submitTask;
    /**
     * Set true once setup finishes and cleared by back(). It decides whether onDestroy caches the
     * form.
     */
    private boolean saveCache;

    private void initView()
    {
        layout = (LinearLayout) findViewById(R.id.layout_parent);
        setTitle("项目立项退回");
        setTitleLeftBtn("返回");
        setTitleRightBtn("确认");
        layout.addView(getLayoutInflater().inflate(R.layout.__hidden_keyboard, null));

        form = new FormBuilder(this, layout);

        form.addTextRow("楼盘名", data.getRawValue("EstateName"), "EstateName");
        form.addTextInputRow("退回原因", data.getRawValue("ReturnReason"), "请输入退回原因", "ReturnReason", true);
        // The reason field shows three lines.
        form.setFieldLines("ReturnReason", 3);
        form.getView("ReturnReason").setBackgroundResource(R.drawable.cces_bg_txt_fields_white);
    }

    private void submitReturn()
    {
        // The request is built only when the form validates; otherwise nothing is sent.
        if (form.validateAndCollect())
        {
            submitTask = new SafeTask(context)
            {
                public Result executeRequest(XmlBuilder... params)
                {
                    // This local shadows the field, so the record itself is reached through
                    // EstateReturnFragment.this.data.
                    DataNode data = form.getCollected();
                    DataNode send = new DataNode();
                    send.putValue("EstateID", EstateReturnFragment.this.data.getValueOrEmpty("EstateID"));
                    send.putValue("OperType", "2");
                    send.putValue("ReturnReason", data.getRawValue("ReturnReason"));
                    String json = send.toJsonString();
                    return App.sessionManager.checkEstateInfo(json, App.buildUserParams());
                }

                public void onResult(Result result)
                {
                    if (result.isSuccess())
                    {
                        setCanCacheStatus("1");
                        showToast(result.getMessage());
                        // When fromType is 2, pop() followed by back() leaves one extra level.
                        if (fromType == 2)
                        {
                            pop();
                        }
                        // back() also clears saveCache, so the submitted reason is not cached on
                        // destroy.
                        back();
                        setTitleRightBtn("刷新");

                    }
                    else
                    {
                        DialogUtils.showAlertWithTitle(context, "提示", result.getMessage(), null);
                    }
                }

                @Override
                public Result doInBackground(XmlBuilder... params)
                {
                    return executeRequest(params);
                }

                @Override
                public void onPostExecute(Result result)
                {
                    onResult(result);
                }
            };

            submitTask.setProgressDialog("正在操作中...");
            // The single XmlBuilder passed here is ignored by executeRequest.
            submitTask.execute(new XmlBuilder[]{new XmlBuilder()});
        }
    }

    @Override
    public void back()
    {
        // Cleared before navigating away, so a destroy that follows a deliberate exit skips
        // caching.
        saveCache = false;
        super.back();
    }

    @Override
    public void onActivityCreated(int flagDepth, Bundle bundle)
    {
        super.onActivityCreated(flagDepth, bundle);

        fromType = NumberUtils.parseIntOrZero(this.bundle.getBackup().getRawValue("_CurType"));
        data = this.bundle.getBackup().getChild("_Data");
        if (ifCreateView())
        {
            initView();
        }

        // Set only after setup, so destruction from here on stores the current form input.
        saveCache = true;
        DataNode cache = this.bundle.getData().getChild("_Cache");
        // Cached input is applied once, then _Cache is nulled so it is not applied again on a
        // later creation.
        if (cache != null)
        {
            form.validateAndCollect2(cache);
            this.bundle.getData().putChild("_Cache", null);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.titlebar_btn_left:
                back();
                break;

            case R.id.titlebar_btn_other:
                submitReturn();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle data)
    {
        return inflater.inflate(R.layout.public_customer, null);
    }

    @Override
    public void onDestroy()
    {
        // Removes the pending submit task before the form state is cached.
        removeTask(submitTask);

        if (saveCache)
        {
            // Stores the form's record under _Cache, which onActivityCreated reads back into the
            // form.
            bundle.getData().putChild("_Cache", form.buildRecord());
        }

        super.onDestroy();
    }
}
