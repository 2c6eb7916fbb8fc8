/*
 * Opens a web page screen. Callers build a DataNode holding a title, a URL, a hint node and,
 * optionally, a mode; start passes it as a serializable extra. onCreate unpacks that node into a
 * MyWebFragment placed in the content container. When the extra is missing, it shows a toast and
 * finishes.
 */
package com.cyrotor.cces.mobile.common;

import android.content.Context;
import android.os.Bundle;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.notmix.MyWebFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.IntentUtils;

/**
 * H5的页面。
 */
public class MyWebAct extends BaseActivity {
    private com.cyrotor.cces.data.DataNode dataRecord;

    /**
     * 构建数据节点。
     *
     * @param title   标题。
     * @param url     URL。
     */
    public static DataNode buildParams(String title, String url, DataNode hintMsg) {
        DataNode dataRecord = new DataNode();
        dataRecord.putValue("param_title", title);
        dataRecord.putValue("param_url", url);
        dataRecord.putChild("param_dataRecord", hintMsg);
        return dataRecord;
    }

    /**
     * 构建带 mode 的数据节点。
     */
    public static DataNode buildParamsWithMode(String title, String url, DataNode hintMsg, String mode) {
        DataNode dataRecord = new DataNode();
        dataRecord.putValue("param_title", title);
        dataRecord.putValue("param_url", url);
        dataRecord.putValue("param_mode", mode);
        dataRecord.putChild("param_dataRecord", hintMsg);
        return dataRecord;
    }

    public static final void start(Context context, DataNode params) {
        Bundle bundle = new Bundle();
        // Stored under "dataRecord", the key onCreate reads. putSerializable takes a Serializable,
        // so DataNode must implement it.
        bundle.putSerializable("dataRecord", params);

        IntentUtils.startActivityWithExtras(context, MyWebAct.class, bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.__content);

        // Both checks cover a launch without extras, which leaves dataRecord null and leads to the
        // toast below.
        if (getIntent() != null && getIntent().getExtras() != null) {
            dataRecord = (DataNode) getIntent().getExtras().getSerializable("dataRecord");
        }

        if (dataRecord != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.__content,
                            new MyWebFragment(
                                    dataRecord.getRawValue("param_title"),
                                    dataRecord.getRawValue("param_url"),
                                    dataRecord.getChild("param_dataRecord"),
                                    dataRecord.getRawValue("param_mode")
                            )
                    )
                    .commit();
        } else {
            DialogUtils.showToast(this, "请检查传入的参数是否正确");
            // With no parameters there is nothing to show, so the activity closes.
            finish();
        }
    }
}
