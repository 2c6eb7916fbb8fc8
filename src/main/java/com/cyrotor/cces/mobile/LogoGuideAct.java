/*
 * Two-page introduction pager with a dot indicator. Every page except the last shows the bundled
 * guide HTML asset. The last page is a LogoGuideFragment whose listener opens login, stores the
 * current version under "System_S_Version" and finishes. updateIndicatorPadding rebuilds one dot
 * per page, and selectIndicator moves the highlight while tracking the shown page in currentIndex.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.cces.view.ViewUtils;

/**
 * Introduction pager with one dot indicator per page. The last page leads to login and records the
 * current app version.
 * Nothing opens it: its role (shown once per new version, gated by "System_S_Version") is taken by
 * the AdsDialogFragment that LoginAct.checkVersion shows, which stores the same preference.
 */
public class LogoGuideAct extends BaseActivity {

    private ViewPager viewPager;
    private LinearLayout indicatorLayout;
    private GuidePagerAdapter guideAdapter;
    /**
     * Index of the highlighted dot. It starts at 0, and selectIndicator resets this dot before
     * highlighting a new one.
     */
    private int currentIndex;

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.photo_gallery_viewpager);
        indicatorLayout = (LinearLayout) findViewById(R.id.photo_gallery_viewpager_indicator);

        guideAdapter = new GuidePagerAdapter(this, getGuideImages(), getSupportFragmentManager());
        viewPager.setAdapter(guideAdapter);
        // A guide page that the framework re-created has lost its listener: the adapter's last page gives it back.
        for (android.support.v4.app.Fragment page : getSupportFragmentManager().getFragments()) {
            // getItem builds a new fragment on each call, so borrowing the listener here creates a
            // fresh last-page instance just to read it.
            if (page instanceof LogoGuideFragment) {
                ((LogoGuideFragment) page).listener = ((LogoGuideFragment) guideAdapter.getItem(guideAdapter.getCount() - 1)).listener;
            }
        }

        // Gives 2 dp of spacing on each inner side of the dots.
        updateIndicatorPadding(ViewUtils.dpToPx(2.0F));

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int position) {
                selectIndicator(position);
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private int[] getGuideImages() {
        int[] images = new int[]{
                R.drawable.guide_1,
                R.drawable.guide_8
        };
        return images;
    }

    /**
     * With padding p and three pages, the first dot gets right padding p, the middle one p on both
     * sides and the last left padding p. With the two pages here, the dots face each other, 2p
     * apart.
     */
    public void updateIndicatorPadding(int padding) {
        if (guideAdapter == null || guideAdapter.getCount() == 0) {
            indicatorLayout.removeAllViews();
            return;
        }

        indicatorLayout.removeAllViews();
        int count = guideAdapter.getCount();
        for (int i = 0; i < count; i++) {
            ImageView image = new ImageView(this);
            if (i == 0) {
                image.setPadding(0, 0, padding, 0);
            } else if (i == count - 1) {
                image.setPadding(padding, 0, 0, 0);
            } else {
                image.setPadding(padding, 0, padding, 0);
            }

            image.setImageResource(R.drawable.draneren_dot_normal);
            indicatorLayout.addView(image);
        }
        // Re-applies the highlight because every dot was just recreated in the normal state.
        selectIndicator(currentIndex);
    }


    public void selectIndicator(int i) {
        // Out-of-range positions are ignored, which also covers an empty indicator.
        if (i < 0 || i >= indicatorLayout.getChildCount()) {
            return;
        }
        ((ImageView) indicatorLayout.getChildAt(currentIndex)).setImageResource(R.drawable.draneren_dot_normal);
        // The old dot is reset before currentIndex moves, so only the newly selected dot shows the
        // selected image.
        currentIndex = i;
        ((ImageView) indicatorLayout.getChildAt(currentIndex)).setImageResource(R.drawable.draneren_dot_select);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo_guide);
        // Clears "_NewVersion" on entry, the same preference LoginAct.checkVersion clears before
        // its dialog.
        PreferenceScope.System.putString(this, "_NewVersion", "");
        initViews();
    }

    public static class GuidePagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private LogoGuideAct activity;
        private final int[] guideImages;
        private Context context;

        public GuidePagerAdapter(LogoGuideAct act, int[] images, android.support.v4.app.FragmentManager fm) {
            super(fm);
            this.activity = act;
            this.guideImages = images;
            this.context = act;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int i) {
            // Only the last index gets an image and the continue listener. With two images, index
            // 0 shows the HTML page and index 1 shows guide_8 with the listener.
            if (i == (getCount() -1)) {
                return new LogoGuideFragment(guideImages[i], new LogoGuideFragment.ExperienceListener() {
                    @Override
                    public void onExperienceClick() {
                        IntentUtils.startActivity(context, LoginAct.class);
                        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        // Storing the running version makes LoginAct.checkVersion see no mismatch
                        // on later launches of this version.
                        PreferenceScope.System.putString(context, "System_S_Version", App.getAppVersion(context));
                        activity.finish();
                    }
                });
            } else {
                return new WebPageFragment("file:///android_asset/logoguide/guide.html");
            }
        }

        @Override
        public int getCount() {
            // The page count equals the image array length, which is two here.
            return guideImages.length;
        }
    }
}
