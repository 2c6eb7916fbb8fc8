/*
 * Full-screen image gallery opened through startImageViewer or startNamedImageViewer. Both pack
 * image, URL and optional name arrays with a start position. onCreate reads them back, and
 * initViews builds a pager with one PhotoDetailFragment per image, keeping a "current/total"
 * counter in step with the selected page. The pager is also published in a static field, which
 * onDestroy clears only while it still points at this activity's own pager.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseActivity;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.IntentUtils;

import java.util.HashMap;

public class PhotoShowAct extends BaseActivity {

    private TextView titleView;
    private TextView detailView;
    private View leftButton;
    /**
     * Public and static so other code can reach the pager. onDestroy nulls it only while it still
     * holds this activity's view.
     */
    public static ViewPager viewPager;
    private int type;
    /**
     * Zero-based index of the shown page; the counter shows it plus one.
     */
    public int position;
    private String[] imgs;
    private String[] names;
    private String[] urls;

    /**
     * Pages are keyed by position and filled as the adapter creates them. A position built again
     * overwrites the older fragment.
     */
    public HashMap<Integer, PhotoDetailFragment> pages = new HashMap<>();

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        leftButton = findViewById(R.id.titlebar_btn_left);
        findViewById(R.id.titlebar_back_text).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.titlebar_back_text)).setText("返回");
        titleView = (TextView) findViewById(R.id.titlebar_title);
        detailView = (TextView) findViewById(R.id.tv_details);

        titleView.setText("图片详情");
        detailView.setVisibility(View.VISIBLE);


        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        viewPager.setAdapter(new android.support.v4.app.FragmentPagerAdapter(this.getSupportFragmentManager()) {
            @Override
            public android.support.v4.app.Fragment getItem(int i) {
                // The three arrays are indexed together, so names and urls must be at least as
                // long as imgs. For type 0, names is an all-null array of the right length.
                pages.put(i, new PhotoDetailFragment(names[i], urls[i], imgs[i]));
                return pages.get(i);
            }

            @Override
            public int getCount() {
                return imgs.length;
            }
        });

        // pos defaults to 0, so this normally runs. The page listener is attached only afterwards,
        // so the counter is refreshed here by hand.
        if (position >= 0) {
            viewPager.setCurrentItem(position);
            updateCounter();
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                position = i;
                updateCounter();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    public static final void startImageViewer(Context context, String[] imgs, String[] urls, int pos) {
        Bundle bundle = new Bundle();
        // Type 0 carries no names; onCreate then fills names with nulls matching the image count.
        bundle.putInt("type", 0);
        bundle.putInt("pos", pos);
        bundle.putSerializable("imgs", imgs);
        bundle.putSerializable("urls", urls);
        IntentUtils.startActivityWithExtras(context, PhotoShowAct.class, bundle);
    }

    public static final void startNamedImageViewer(Context context, String[] names, String[] imgs, String[] urls, int pos) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putInt("pos", pos);
        bundle.putSerializable("names", names);
        bundle.putSerializable("imgs", imgs);
        bundle.putSerializable("urls", urls);
        IntentUtils.startActivityWithExtras(context, PhotoShowAct.class, bundle);
    }

    private void updateCounter() {
        // For example, on the third of five images, position 2 shows "3/5".
        detailView.setText((position+1) + "/" + imgs.length);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_photo_show);
        // Without extras, a toast is shown and the activity closes before any view is built.
        if (this.getIntent() != null && getIntent().getExtras() != null) {
            type = getIntent().getExtras().getInt("type", 0);
            position = getIntent().getExtras().getInt("pos", 0);
            imgs = getIntent().getExtras().getStringArray("imgs");
            urls = getIntent().getExtras().getStringArray("urls");
            if (type == 1) {
                names = getIntent().getExtras().getStringArray("names");
            } else {
                names = new String[imgs.length];
            }
        } else {
            DialogUtils.showToast(this, "请先选择图片！");
            finish();
            return;
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Another PhotoShowAct may have replaced the static pager. Comparing it with this
        // activity's own view leaves that newer reference intact.
        if (viewPager != null && viewPager == findViewById(R.id.viewpager)) {
            viewPager = null;
        }
        super.onDestroy();
    }
}
