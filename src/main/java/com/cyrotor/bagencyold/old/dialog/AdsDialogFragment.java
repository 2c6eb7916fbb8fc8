/*
 * Shows a non-cancelable, translucent full-screen dialog that pages through web pages in a
 * MyRepeatViewPager, with a row of indicator dots under it. The page list travels through the
 * fragment arguments as a serializable list. onActivityCreated reads that list, sizes the content
 * box from the screen width, builds the pager and the dots, and fades in the background. Page
 * changes are mapped to real page indexes and move the highlighted dot. Tapping the close button
 * stores the app version in system preferences before dismissing. When the view is torn down,
 * auto-play stops, the background fades out and the root view is detached 250 ms later.
 */
package com.cyrotor.bagencyold.old.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.user.PreferenceScope;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class AdsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Index 0 is the unselected dot image and index 1 is the selected one; updateDots swaps
     * between them.
     */
    public static final int[] DOT_DRAWABLES = {
        R.drawable.b_draneren_dot_normal, R.drawable.b_draneren_dot_select};
    /**
     * Both hostContext and pages are assigned in onActivityCreated, so they are null before that
     * call.
     */
    protected Context hostContext;
    protected List<DataNode> pages;
    private View rootView;
    private DismissCallback dismissCallback;
    /**
     * Holds the content box size in pixels as {width, height}, computed in onActivityCreated.
     */
    private int[] dialogSize;
    private View closeButton;
    private AdsPagerAdapter pagerAdapter;
    private RelativeLayout dialogContent;
    private MyRepeatViewPager viewPager;
    private LinearLayout dotsLayout;
    private View bgView;

    public AdsDialogFragment() {
    }

    /**
     * The list is copied into an ArrayList so it can go into the Bundle as a Serializable. Because
     * it sits in the arguments, the pages survive when the framework recreates the fragment
     * through the no-arg constructor.
     */
    public AdsDialogFragment(List<DataNode> items) {
        Bundle args = new Bundle();
        args.putSerializable("pages", new ArrayList<DataNode>(items));
        setArguments(args);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        // Requires getView() to be non-null, so this runs after onCreateView. It also reads
        // dialogSize and pages, which must already be set.
        dialogContent = (RelativeLayout) getView().findViewById(R.id.dialog_content);
        viewPager = (MyRepeatViewPager) getView().findViewById(R.id.viewpager_photo);
        dotsLayout = (LinearLayout) getView().findViewById(R.id.viewpager_dots);
        closeButton = getView().findViewById(R.id.btn_close);
        bgView = getView().findViewById(R.id.dialog_bg);

        int dp2 = ScreenUtil.getDimensionPx(R.dimen.dp_2);
        // The dots get 4 dp of horizontal padding on each side, built from the 2 dp dimension.
        int dp4 = dp2 + dp2;

        // 设置尺寸
        dialogContent.getLayoutParams().width = dialogSize[0];
        dialogContent.getLayoutParams().height = dialogSize[1];
        dialogContent.setLayoutParams(dialogContent.getLayoutParams());

        // 页面
        pagerAdapter = new AdsPagerAdapter(AdsDialogFragment.this, pages);
        // One dot is added per real page, not per virtual looping position. For example, the six
        // pages from show() give six dots.
        int count = pagerAdapter.getDataCount();
        for (int i = 0; i < count; i++) {
            ImageView view = new ImageView(hostContext);
            view.setImageResource(DOT_DRAWABLES[0]);
            view.setPadding(dp4, 0, dp4, 0);
            dotsLayout.addView(view);
        }
        ((ImageView) dotsLayout.getChildAt(0)).setImageResource(DOT_DRAWABLES[1]); // 设置选中项背景
        dotsLayout.setPadding(0, dp2, dp2, dp2);

        // A single page needs no indicator, so the dot row is hidden.
        if (dotsLayout.getChildCount() <= 1) { // 只有一个页，没有必要显示
            dotsLayout.setVisibility(View.GONE);
        }

        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // The dot row's tag records which dot is highlighted. Seeding it with 0 lets updateDots(0)
        // clear and re-select the same dot without error.
        dotsLayout.setTag(0);
        updateDots(0);

        // 监听
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                // Pager positions can be virtual when the adapter loops, so they are reduced to a
                // data index first. For example, position 8 with 6 pages becomes dot 2.
                int position = pagerAdapter.toRealPosition(arg0);
                updateDots(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    /**
     * Clears the dot recorded in the tag, stores the new position, and then highlights that dot.
     * Exactly one dot stays selected.
     */
    private void updateDots(int position) {
        Object o = dotsLayout.getTag();
        if (o != null) {
            int pos = (Integer) o;
            ((ImageView) dotsLayout.getChildAt(pos)).setImageResource(DOT_DRAWABLES[0]);
        }
        dotsLayout.setTag(position);
        o = dotsLayout.getTag();
        if (o != null) {
            int pos = (Integer) o;
            ((ImageView) dotsLayout.getChildAt(pos)).setImageResource(DOT_DRAWABLES[1]);
        }
    }

    /**
     * Builds one DataNode per bundled asset page, storing the URL under "UrlContent" for
     * createView to load. It then shows the dialog as non-cancelable, using the class name as the
     * fragment tag.
     */
    public static void show(FragmentManager fm) {
        String[] urls = {
            "file:///android_asset/logoguide/guide.html",
            "file:///android_asset/logoguide/guide2.html",
            "file:///android_asset/logoguide/guide3.html",
            "file:///android_asset/logoguide/guide4.html",
            "file:///android_asset/logoguide/guide5.html",
            "file:///android_asset/logoguide/guide_end.html"};
        List<DataNode> items = new ArrayList<DataNode>();
        int length = urls.length;
        for (int j = 0; j < length; j++) {
            DataNode page = new DataNode();
            page.putValue("UrlContent", urls[j]);
            items.add(page);
        }
        AdsDialogFragment dialog = new AdsDialogFragment(items);
        dialog.setCancelable(false);
        dialog.show(fm, AdsDialogFragment.class.getSimpleName());
    }

    private Animation fadeIn() {
        AlphaAnimation animation = new AlphaAnimation(0, 1);
        // The 250 ms duration matches the fade-out and the removal delay in onDestroyView.
        animation.setDuration(250);
        return animation;
    }

    private Animation fadeOut() {
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(250);
        // setFillAfter keeps the background at alpha 0 after the animation ends instead of
        // snapping back to visible.
        animation.setFillAfter(true);
        return animation;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hostContext = getActivity();
        pages = (List<DataNode>) getArguments().getSerializable("pages");
        // Width is screen width × 1162 / 1242. Multiplying before dividing keeps integer
        // precision. For example, a 1080 px screen gives 1080·1162/1242 = 1010 px.
        int dialogWidth = ScreenUtil.getScreenWidth() * 1162 / 1242; // 宽度
        // Height keeps a 1162:1179 ratio to the width. Continuing the example, 1010·1179/1162 =
        // 1024 px.
        dialogSize = new int[]{dialogWidth, dialogWidth * 1179 / 1162}; // 尺寸
        // 内容
        initViews();
        bgView.startAnimation(fadeIn()); // 淡入
        closeButton.setOnClickListener(this); // 关闭按钮
    }

    @Override
    public void onClick(View v) {
        // Only the close button records the current app version under "System_S_Version". Every
        // click that reaches this method dismisses the dialog.
        if (v == closeButton) {
            PreferenceScope.System.putString(hostContext, "System_S_Version",
                App.getAppVersion(hostContext));
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Non-cancelable is applied here too, so instances not created through show() still ignore
        // back presses.
        setCancelable(false);
        setStyle(STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onDestroyView() {
        // Stops the auto-play thread so it posts no more page changes to a pager that is going
        // away.
        viewPager.cancelAutoPlay();
        bgView.startAnimation(fadeOut()); // 淡出

        // The root view is detached from its parent after 250 ms, the same length as the fade-out
        // started just before.
        rootView.postDelayed(new Runnable() { // 延迟删除本界面
            @Override
            public void run() {
                ViewGroup container = (ViewGroup) rootView.getParent();
                if (container != null) {
                    container.removeView(rootView);
                }
            }
        }, 250);
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The callback, if one is set, runs after the base class has handled the dismissal.
        if (dismissCallback != null) {
            dismissCallback.onDismissed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requesting the no-title feature has to happen before the dialog's content is added.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = inflater.inflate(R.layout.dialog_for_ads, container);
        return rootView;
    }

    /**
     * 网页轮播适配器
     */
    public static class AdsPagerAdapter extends MyRepeatViewPager.RepeatPagerAdapter {

        private AdsDialogFragment owner;
        private int margin;

        /**
         * Reads the owner's hostContext, so the adapter must be created after onActivityCreated
         * has assigned it.
         */
        public AdsPagerAdapter(AdsDialogFragment dialogfragment, List<DataNode> items) {
            super(dialogfragment.hostContext, items);
            owner = dialogfragment;
            margin = ScreenUtil.getDimensionPx(R.dimen.dp_8);
        }

        @Override
        public void onClick(View v) {
            // The view tag holds the pager position, which is mapped to a real index before the
            // item is looked up. The dialog is dismissed first, and then the callback gets the
            // tapped item.
            int position = toRealPosition((Integer) v.getTag());
            owner.dismiss();
            if (owner.dismissCallback != null) {
                owner.dismissCallback.onItemClick(items.get(position));
            }
        }

        @Override
        public View createView(ViewGroup container, int position) {
            // getItem wraps the position by the item count, so virtual positions map onto real
            // pages.
            DataNode item = getItem(position);
            // Each page gets a fresh WebView with JavaScript on and caching off, and it loads the
            // URL stored under "UrlContent".
            WebView v = new WebView(context);
            v.getSettings().setJavaScriptEnabled(true);
            v.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            v.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            v.setHorizontalScrollBarEnabled(false); // 设置滚动条
            v.loadUrl(item.getRawValue("UrlContent"));
            return v;
        }
    }

    /**
     * 点击和消失的回调接口
     */
    public static abstract class DismissCallback {

        /**
         * Subclasses must handle item taps; onDismissed is an optional no-op hook.
         */
        public abstract void onItemClick(DataNode dataNode);

        public void onDismissed() {
        }

    }

}
