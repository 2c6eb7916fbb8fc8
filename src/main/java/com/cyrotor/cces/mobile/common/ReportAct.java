/*
 * Chooses one of three fragments for a report screen from the '_Content' value in the DataNode
 * carried by the launching intent. start passes a node unchanged. startWithContent creates a node
 * when given null and writes the content key into it before sending it. onCreate then picks the
 * platform fragment, a commission message list fed through a data holder, or the report detail
 * fragment as the default.
 */
package com.cyrotor.cces.mobile.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.notmix.News_CommissionInfosMessageListFragment;
import com.cyrotor.cces.mobile.notmix.ReportDetailFragment;
import com.cyrotor.cces.mobile.notmix.laozong.Southern_RDataPlatformFragment;
import com.cyrotor.cces.util.IntentUtils;

public class ReportAct extends BaseActivity {

    private DataNode dataRecord;

    public static final void start(Context context, DataNode dn) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("dataRecord", dn);
        IntentUtils.startActivityWithExtras(context, ReportAct.class, bundle);
    }

    public static final void startWithContent(Context context, String content, DataNode dn) {
        if (dn == null) {
            dn = new DataNode();
        }
        Bundle bundle = new Bundle();
        // The caller's node is changed in place, and any existing '_Content' value is overwritten.
        dn.putValue("_Content", content);
        bundle.putSerializable("dataRecord", dn);
        IntentUtils.startActivityWithExtras(context, ReportAct.class, bundle);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.__content);
        if (getIntent() != null && getIntent().getExtras() != null) {
            dataRecord = (DataNode) getIntent().getExtras().getSerializable("dataRecord");
        }
        // With no node in the extras no fragment is added, and the container stays empty.
        if (dataRecord != null) {

            String arg_content = dataRecord.getRawValue("_Content");
            // The comparison is exact; unknown or missing content goes to ReportDetailFragment.
            if ("_Content_RDataPlatform".equals(arg_content)) {
                getSupportFragmentManager().beginTransaction().replace(R.id.__content, new Southern_RDataPlatformFragment(1)).commit();
            } else if ("_Content_type_message_list_for_commission_infos".equals(arg_content)) {
                News_CommissionInfosMessageListFragment fragment = new News_CommissionInfosMessageListFragment();
                ObjectCache.DataHolder dataHolder = new ObjectCache.DataHolder();
                // The list fragment receives the whole record under '_Data' and the type "2" under
                // '_CurType' through its holder, not through constructor arguments.
                dataHolder.putBackup("_Data", dataRecord);
                dataHolder.putBackupString("_CurType", "2");
                fragment.setMyData(dataHolder);
                getSupportFragmentManager().beginTransaction().replace(R.id.__content, fragment).commit();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.__content, new ReportDetailFragment(dataRecord)).commit();
            }
        }
    }
}
