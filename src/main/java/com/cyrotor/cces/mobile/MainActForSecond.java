/*
 * Secondary page host opened from message entry points with a type string and a serialized
 * DataNode. onCreate requires extras and login info; without them it closes or restarts at the
 * splash screen. showMessageFragment then picks the first page from the type and, for a single
 * message, from its "MesFlag". Pages are BasePageFragment instances made by
 * ObjectCache.createInstance. startPage, startPageForResult and replacePage stack the current page
 * under "second" before swapping, and onFinishAction and the back key bring the saved page back.
 * markMessageRead reports the conversation as read on creation and on every stop.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseMainActivity;
import com.cyrotor.cces.base.BasePageFragment;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.adjust.ContractOperationFragment;
import com.cyrotor.cces.mobile.notmix.News_CommissionInfosMessageListFragment;
import com.cyrotor.cces.mobile.notmix.News_SystemMessageListFragment;
import com.cyrotor.cces.mobile.referral.AuditDetailFragment;
import com.cyrotor.cces.mobile.referral.CustomerDetailFragment;
import com.cyrotor.cces.mobile.referral.FollowDetailFragment;
import com.cyrotor.cces.mobile.referral.ReserveDetailPage;
import com.cyrotor.cces.mobile.referral.TransferDetailFragment;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.fragment.notmix.CH_EstateInfoFragment;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.alvafen.task.ApiAsyncTask;
import app.draneren.BaseDraneRen;

public class MainActForSecond extends BaseMainActivity {

    private BasePageFragment currentFragment;
    private FrameLayout pullUpMenu;
    /**
     * Every saved page of this activity goes under this one stack name.
     */
    private String stackName = "second";

    private String messageType;
    private DataNode dataRecord;
    private String userId;

    /**
     * dr must not be null, because onCreate reads "UserID" from it without a check.
     */
    public static void startWithRecord(Context act, String type, DataNode dr) {
        Bundle bundle = new Bundle();
        bundle.putString("param_type", type);
        bundle.putSerializable("param_dataRecord", dr);
        IntentUtils.startActivityWithExtras(act, MainActForSecond.class, bundle);
    }

    private void markMessageRead() {
        // Skipped when the record has no "UserID". Otherwise the request sends the logged-in
        // employee ID, that user ID as ReceiverUserID and message type "1", and the result is
        // ignored.
        if (!CommonUtils.isEmptyString(userId)) {
            new ApiAsyncTask(this) {
                @Override
                public Result runInBackground(Void... params) {
                    DataNode data = new DataNode();
                    data.putValue("UserID", App.empID);
                    data.putValue("ReceiverUserID", userId);
                    data.putValue("MsgType", "1");
                    return App.bagencyManager.updateNewMessageCount(this, data);
                }

                @Override
                public void onResult(Result r) {
                }
            }.execute();
        }
    }

    private void showMessageFragment() {

        // pullUpMenu is looked up here because getContentLayout and the key and touch handlers
        // rely on it, so this must run after setContentView.
        pullUpMenu = (FrameLayout) findViewById(R.id.pullupmenu);

        //判断需要显示的界面
        if ("message_list_for_commission_infos".equals(messageType)) {
            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
            holder.putBackup("_Data", dataRecord);
            replacePage(News_CommissionInfosMessageListFragment.class, holder);
        } else if ("message_list_for_system".equals(messageType)) {
            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
            holder.putBackup("_Data", dataRecord);
            replacePage(News_SystemMessageListFragment.class, holder);

        } else if ("message_list".equals(messageType)) {
            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
            // The list page receives only the flag and its name, not the whole record.
            holder.putBackupString("MesFlag", dataRecord.getRawValue("MesFlag"));
            holder.putBackupString("MesFlagName", dataRecord.getRawValue("MesFlagName"));
            replacePage(NotificationListFragment.class, holder);

        } else if ("message".equals(messageType)) {
            //单条消息，按 MesFlag 跳转到对应界面

            Class sonClass = null;
            String curType = null;
            // Each branch copies "MesOutID" into the ID field its detail page reads and picks a
            // _CurType. For example, MesFlag "014" with MesOutID "77" sets BookingID to 77 and
            // _CurType to "1", then opens AuditDetailFragment.
            if ("001".equals(dataRecord.getRawValue("MesFlag"))) {
                dataRecord.putValue("CustomerID", dataRecord.getRawValue("MesOutID"));  //-客户ID
                DataNode dtPermission = new DataNode();
                dtPermission.putValue("_CurType", "3");
                // Customer pages get their type through a "_Permissions" child with _CurType "3"
                // instead of the holder, so curType stays null.
                dataRecord.putChild("_Permissions", dtPermission);
                curType = null;
                sonClass = CustomerDetailFragment.class;

            } else if ("002".equals(dataRecord.getRawValue("MesFlag"))) {
                dataRecord.putValue("CustomerID", dataRecord.getRawValue("MesOutID"));  //-客户ID
                DataNode dtPermission = new DataNode();
                dtPermission.putValue("_CurType", "3");
                dataRecord.putChild("_Permissions", dtPermission);
                sonClass = CustomerDetailFragment.class;

            } else if ("015".equals(dataRecord.getRawValue("MesFlag"))) {
                dataRecord.putValue("ContractID", dataRecord.getRawValue("MesOutID"));  //-合同ID
                dataRecord.putValue("QuerySource", "1");
                curType = "1";
                sonClass = ContractOperationFragment.class;

            } else if ("014".equals(dataRecord.getRawValue("MesFlag"))) {
                dataRecord.putValue("BookingID", dataRecord.getRawValue("MesOutID"));  //-预约ID
                curType = "1";
                sonClass = AuditDetailFragment.class;

            } else if ("010".equals(dataRecord.getRawValue("MesFlag"))
                    || "011".equals(dataRecord.getRawValue("MesFlag")) ) {
                dataRecord.putValue("ReferralID", dataRecord.getRawValue("MesOutID"));  //转介ID
                curType = "3";
                sonClass = TransferDetailFragment.class;
            }
            else if("012".equals(dataRecord.getRawValue("MesFlag"))){
                dataRecord.putValue("FollowID", dataRecord.getRawValue("MesOutID"));
                sonClass = FollowDetailFragment.class;
            }else if("013".equals(dataRecord.getRawValue("MesFlag"))){
                dataRecord.putValue("ReserveID", dataRecord.getRawValue("MesOutID"));
                sonClass = ReserveDetailPage.class;
            } else{  //没有匹配的情况，全部跳转到转介详情
                dataRecord.putValue("ReferralID", dataRecord.getRawValue("MesOutID"));  //转介ID
                curType = "3";
                sonClass = TransferDetailFragment.class;
            }

            ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
            holder.putBackup("_Data", dataRecord);
            // curType is still null here for "001", "002", "012" and "013".
            holder.putBackupString("_CurType", curType);
            replacePage(sonClass, holder);
        }else if("message_estate".equals(messageType)){     //点击楼盘进入楼盘详情
            // replacePage receives whatever CH_EstateInfoFragment.newInstance builds from the
            // record's "EstateID".
            replacePage(CH_EstateInfoFragment.class,CH_EstateInfoFragment.newInstance(new BaseFragment(),dataRecord.getRawValue("EstateID"),null));
        }
    }

    @Override
    public void startPage(Class<?> clazz, ObjectCache.DataHolder dataHolder) {
        // markVisible flags a page change in progress; the page's enter animation end clears it
        // (onEnterAnimationEnd). While the flag is set, touches and keys are swallowed.
        markVisible();
        BasePageFragment fragment = ObjectCache.createInstance(clazz, dataHolder);
        // When createInstance returns null, the current page and the stack are left as they were.
        if (fragment != null) {
            if (currentFragment != null) {
                putPage(stackName, currentFragment);
            }
            this.currentFragment = fragment;
            replaceFragment(this, R.id.__content, this.currentFragment, TransitionType.None);
        }
    }

    @Override
    public void startPageForResult(Class<?> clazz, ObjectCache.DataHolder dataHolder, boolean saveState) {
        markVisible();
        BasePageFragment fragment = ObjectCache.createInstance(clazz, dataHolder);
        if (fragment != null) {
            // When saveState is false, the current page is replaced without being stacked, so back
            // will not return to it.
            if (saveState && currentFragment != null) {
                putPage(stackName, currentFragment);
            }
            this.currentFragment = fragment;
            replaceFragment(this, R.id.__content, currentFragment, TransitionType.Push);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go only to the current page. The superclass handler runs only when no page is
        // shown.
        if (currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void startPageWithTitle(String title, Class<?> clazz, ObjectCache.DataHolder dataHolder) {
        // Delegates to replacePage, so the current page is stacked and the Push transition is
        // used.
        replacePage(clazz, dataHolder);
    }

    @Override
    public void replacePage(Class<?> clazz, ObjectCache.DataHolder dataHolder) {
        markVisible();
        BasePageFragment fragment = ObjectCache.createInstance(clazz, dataHolder);
        if (fragment != null) {
            if (currentFragment != null) {
                putPage(stackName, currentFragment);
            }
            this.currentFragment = fragment;
            replaceFragment(this, R.id.__content, this.currentFragment, TransitionType.Push);
        }
    }

    @Override
    public FrameLayout getContentLayout() {
        // Returns the pull-up menu frame, not the R.id.__content page container.
        return pullUpMenu;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a page change is in progress, every touch is consumed before it reaches any view.
        if (isVisible()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public BasePageFragment getCurrentFragment() {
        // Answers from the stack through getPage, the same call onFinishAction uses to restore a
        // page, rather than from the currentFragment field.
        return getPage(stackName);
    }

    @Override
    public void onFinishAction() {
        // A saved page is restored with the Pop transition. With an empty stack, the activity
        // closes.
        if (hasPreviousFragment()) {
            markVisible();
            BasePageFragment fragment = this.getPage(stackName);
            if (fragment != null) {
                currentFragment = fragment;
                replaceFragmentWithDefault(this, currentFragment, TransitionType.Pop);
            }
        } else {
            finish();
        }
    }

    public boolean hasPreviousFragment() {
        // True while a page is saved on the stack.
        return !isStackEmpty(stackName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras there is no type or record to show, so the activity just closes.
        if (getIntent() == null || getIntent().getExtras() == null) {   //必须有上一级页面传递的数据
            finish();
            return;
        } else {
            // Without login info, the splash activity is started instead and this one closes
            // before any layout is set.
            if (App.loginInfo == null) {
                Intent intent = new Intent(this, LogoAct.class);
                startActivity(intent);
                finish();
                return;
            }

            messageType = getIntent().getExtras().getString("param_type");
            dataRecord = (DataNode) getIntent().getExtras().getSerializable("param_dataRecord");
        }

        // userId becomes the ReceiverUserID that markMessageRead sends.
        userId = dataRecord.getRawValue("UserID");
        setContentView(R.layout.main_second);

        showMessageFragment();

        setHideInput(new HideInputChecker() {
            @Override
            public boolean isInterceptEvent(MotionEvent ev) {
                // While the pull-up menu is shown, every event is intercepted; otherwise the
                // current page decides.
                return pullUpMenu.isShown() ? true : currentFragment.deactivationInputMethod(ev);
            }

            @Override
            public boolean isTouchOutside(View v, MotionEvent event) {
                return checkIfInEditText(currentFragment.getEditList(), event);
            }
        });
        setCanHiddenKeyboard(true);
        markMessageRead();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Keys are swallowed during a page change as well.
        if (isVisible()) {
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first collapses an open pull-up menu. Otherwise the page is left only if it
            // reports both isOK and canBack, or if there is no page.
            if (pullUpMenu.isShown()) {
                BaseDraneRen.resetLayout(pullUpMenu);
            } else if ((currentFragment == null || currentFragment.isOK())
                    && (currentFragment == null || currentFragment.canBack())) {
                // Either the saved page comes back through onFinishAction or the activity
                // finishes.
                if (hasPreviousFragment()) {
                    onFinishAction();
                } else {
                    finish();
                }
            }
            // Back is always consumed here, even when the page refuses to leave.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs on every stop, so each time the screen leaves the foreground the read state is
        // reported again.
        markMessageRead();
    }
}
