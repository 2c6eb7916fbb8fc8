/*
 * Base Android activity that wraps every screen in one frame layout, placing subclass content
 * inside its content container and laying an overlay container over it. onCreate installs the
 * frame, then initStatusBar pads the frame's root below a translucent status bar. After that, any
 * setContentView call from a subclass adds its view into the container instead of replacing the
 * frame. The Back key first clears the overlay when it is visible and otherwise closes the
 * activity with a left-slide animation. Every resume calls checkSession, and a set of empty public
 * hooks gives subclasses points to override.
 */
package com.cyrotor.bagency.condition;

import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.cyrotor.bagency.popup.DraneRen;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.RongIMHelper;
import com.alvafen.base.DataStoreActivity;
import com.alvafen.base.RequestFragment;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.util.ScreenUtil;

public class BaseActivity extends DataStoreActivity {

    public enum Transition {
        None, Push, Pop
    }

    /**
     * Swaps the fragment in the container with id content and commits at once. The transition
     * picks the animation pair: None fades, Push slides in from the right and Pop from the left. A
     * null transition throws NullPointerException at the switch.
     */
    public static void replaceFragment(FragmentManager fm, int content, RequestFragment fragment, Transition transition) {
        FragmentTransaction transaction = fm.beginTransaction();
        switch (transition) {
            case None:
                transaction.setCustomAnimations(R.anim.jump_fade_in, R.anim.jump_fade_out);
                break;
            case Push:
                transaction.setCustomAnimations(R.anim.jump_right_in, R.anim.jump_right_out);
                break;
            case Pop:
                transaction.setCustomAnimations(R.anim.jump_left_in, R.anim.jump_left_out);
                break;
            default:
                break;
        }
        transaction.replace(content, fragment).commit();
    }

    /**
     * _base_act_layout中，内容的容器id
     */
    public static final int getContentId() {
        return R.id._layout_content;
    }

    public int getLayoutId() {
        return R.layout._base_act_layout;
    }

    public void setTabUnreadCount(int tab, int count) {
    }

    public void onNewPage(Class<?> fragmentClass, FragmentArgs args) {
    }

    public void onNewPageWithCache(Class<?> fragmentClass, FragmentArgs args, boolean enterAnim) {
    }

    private com.readystatesoftware.systembartint.SystemBarTintManager tintManager;

    /**
     * Runs only on API 19 and above. There the status bar is made translucent, so the window draws
     * beneath it, and the frame's root is padded by the status bar height to keep content out from
     * under it.
     */
    public void initStatusBar() {
        if (Build.VERSION.SDK_INT >= 19) {
            // 设置状态栏为透明
            Window window = getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(winParams);

            tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setNavigationBarTintEnabled(true);
            // This later call sets the final navigation bar tint, so the tint is on only while
            // App.isLoggedIn() is true.
            tintManager.setNavigationBarTintEnabled(App.isLoggedIn());

            findViewById(R.id._layout_content_root).setPadding(0, ScreenUtil.getStatusBarHeight(), 0, 0);
        }
    }

    public FrameLayout getDraneRen() {
        return (FrameLayout) findViewById(R.id._draneren);
    }

    public void showTopdrawer(View view) {
    }

    public void closeWithAnim() {
        finish();
        overridePendingTransition(R.anim.jump_left_in, R.anim.jump_left_out);
    }

    public void checkSession() {
        RongIMHelper.disconnect();
    }

    public FrameLayout getSideMenu() {
        return null;
    }

    public void onInitData() {
    }

    public void onRefreshData() {
    }

    public void onPageStart() {
    }

    public void onPageStop() {
    }

    public void onLoadMore() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On API levels above 9 this lifts all StrictMode thread checks for the calling thread, so
        // disk and network calls made there are not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        super.onCreate(savedInstanceState);
        // This must be super's method, because this class's override adds into the content
        // container, and that container does not exist until the frame is installed here.
        // initStatusBar also looks up the frame's root view, so it has to run after this line.
        super.setContentView(getLayoutId());
        initStatusBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //isPaused() : 在暂停的时候禁止按退出键
        if (!isPaused()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // A visible overlay is cleared and Back is consumed without closing. Otherwise the
                // activity closes with the animation and the key still goes on to super.
                if (getDraneRen().isShown()) {
                    DraneRen.clearContainer(getDraneRen());
                    return true;
                } else {
                    closeWithAnim();
                }
            }
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkSession();
    }

    //该函数放在_base_act_layout中的container中显示
    @Override
    public void setContentView(int layoutResID) {
        // Inflates with no parent, so the layout's own root layout params are dropped and the
        // match/fill defaults below apply.
        setContentView(getLayoutInflater().inflate(layoutResID, null), null);
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, null);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // A null params means the view fills the container.
        if (params == null) {
            params = ScreenUtil.LayoutParamsHelper.frameMatchFill();
        }
        FrameLayout container = (FrameLayout) findViewById(getContentId()); //container : 内容容器
        container.addView(view, params);
    }

}
