/*
 * Shows a single chain of pages outside the tab screen. It is opened through start, with a type
 * string and a DataNode record in the intent extras. Every page shares the fixed key "second" in
 * the base activity's fragment store: opening a page stores the current one there, and back takes
 * a stored page out again. When nothing is stored, back finishes the activity. For the
 * "type_message_estate" type, the first page is an EstateInfoFragment for the record's EstateID;
 * any other type opens no page.
 */
package com.cyrotor.bagency.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cyrotor.bagency.condition.BaseActivity;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.fragment.estate.EstateInfoFragment;
import com.cyrotor.bagency.popup.DraneRen;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.mobile.LogoAct;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.base.KeyboardHideActivity;
import com.alvafen.base.RequestFragment;
import com.alvafen.util.ActivityStarter;

public class MainActForSecond extends BaseActivity {

    private String type;
    private DataNode dataRecord;

    private FrameLayout topDrawer;
    /**
     * The one key under which all pages of this activity are stored, in place of MainAct's per-tab
     * titles.
     */
    private String tabTag = "second";
    private FrameLayout contentFrame;

    private RequestFragment currentFragment;

    public static void start(Context context, String type, DataNode dataRecord) {
        // These extra keys must match the ones onCreate reads.
        Bundle arguments = new Bundle();
        arguments.putString("param_type", type);
        arguments.putSerializable("param_dataRecord", dataRecord);
        ActivityStarter.start(context, MainActForSecond.class, arguments);
    }

    public static void addFragment(FragmentManager fragmentManager, RequestFragment fragment, Transition transition) {
        replaceFragment(fragmentManager, getContentId(), fragment, transition);
    }


    private void initViews() {
        contentFrame = super.getDraneRen();
        topDrawer = (FrameLayout) findViewById(R.id._topdrawer);
        // Needs type and dataRecord, so onCreate reads the extras before calling this.
        if ("type_message_estate".equals(type)) {
            String id = dataRecord.getRawValue("EstateID");
            FragmentArgs args = EstateInfoFragment.buildEstateData((BaseFragment) null, id);
            onNewPage(EstateInfoFragment.class, args);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout._base_act_layout;
    }

    @Override
    public void onNewPage(Class<?> fragmentClass, FragmentArgs fragmentArgs) {
        // Unlike onNewPageWithCache, the outgoing page is always stored under tabTag before the
        // new one is shown with Transition.Push.
        RequestFragment nextFragment = new ReferralDetailFragment.FragmentBackup(fragmentClass, fragmentArgs).create();
        if (nextFragment != null) {
            if (currentFragment != null)
                putFragment(tabTag, currentFragment);

            currentFragment = nextFragment;
            replaceFragment(getSupportFragmentManager(), getContentId(), currentFragment, Transition.Push);
        }
    }

    @Override
    public void onNewPageWithCache(Class<?> fragmentClass, FragmentArgs fragmentArgs, boolean recycle) {
        RequestFragment nextFragment = new ReferralDetailFragment.FragmentBackup(fragmentClass, fragmentArgs).create();
        if (nextFragment != null) {
            if (recycle && currentFragment != null)
                putFragment(tabTag, currentFragment);

            currentFragment = nextFragment;
            addFragment(getSupportFragmentManager(), currentFragment, Transition.Push);
        }
    }

    @Override
    public FrameLayout getSideMenu() {
        return contentFrame;
    }

    @Override
    public void onInitData() {
        // Shows the page taken from the "second" key with Transition.Pop; a null keeps the current
        // page. onPageStop does the same.
        RequestFragment nextFragment = getFragment(tabTag);
        if (nextFragment != null) {
            currentFragment = nextFragment;
            addFragment(getSupportFragmentManager(), currentFragment, Transition.Pop);
        }
    }

    @Override
    public void onPageStop() {
        getFragment(tabTag);
        RequestFragment nextFragment = getFragment(tabTag);
        if (nextFragment != null) {
            currentFragment = nextFragment;
            addFragment(getSupportFragmentManager(), currentFragment, Transition.Pop);
        }
    }

    @Override
    public void onLoadMore() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                topDrawer.setVisibility(View.INVISIBLE);
                topDrawer.removeAllViews();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        topDrawer.startAnimation(anim);
    }

    @Override
    public void showTopdrawer(View child) {
        topDrawer.addView(child);
        topDrawer.setVisibility(View.VISIBLE);
    }

    public boolean hasPendingFragment() {
        return containsFragment(tabTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An intent without extras cannot supply the type, so the activity closes before any view
        // setup.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }
        if (App.loginInfo == null) {
            startActivity(new Intent(this, LogoAct.class));
            finish();
        } else {
            // Extras are read before initViews, because it chooses the first page from type and
            // dataRecord.
            type = getIntent().getExtras().getString("param_type");
            dataRecord = (DataNode) getIntent().getExtras().getSerializable("param_dataRecord");
            setContentView(R.layout.main_second);
            initViews();
            setFilter(new KeyboardHideActivity.TouchFilter() {

                @Override
                public boolean interceptDown(MotionEvent event) {
                    // currentFragment is null when no first page was opened, so it is only
                    // consulted when present.
                    return contentFrame.isShown() ? true : currentFragment != null && currentFragment.deactivationInputMethod(event);
                }

                @Override
                public boolean isOutside(View v, MotionEvent event) {
                    return currentFragment != null && currentFragment.activeEditListItem()
                            ? isTouchOutsideAll(currentFragment.getEditListItems(), event) : false;
                }

            });
            setEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While paused, every key is swallowed. Back that closes the drawer or clears the side
        // container falls through to the final return true. The activity finishes only when the
        // fragment allows back and no page is stored.
        if (isPaused() ? true : false)
            return true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (topDrawer.isShown()) {
                onLoadMore();
            } else if (contentFrame.isShown()) {
                DraneRen.clearContainer(contentFrame);
            } else {
                if (currentFragment != null && !currentFragment.isOK())
                    return true;
                if (currentFragment != null && !currentFragment.canBack())
                    return true;

                if (hasPendingFragment())
                    onInitData();
                else
                    finish();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }
}
