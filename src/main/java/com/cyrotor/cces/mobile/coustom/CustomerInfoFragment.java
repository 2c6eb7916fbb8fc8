/*
 * Renders customer details from a DataNode passed in the arguments as a column of cards; it makes
 * no requests. onCreate reads the node, onCreateView inflates the scroll view, and
 * onActivityCreated calls buildCards when the base class's ifCreateView is true. buildCards turns
 * each CustomerInfoGroup child into a CardView through buildCard, which adds that card to ll_root.
 * The visibility callbacks only set flags.
 */
package com.cyrotor.cces.mobile.coustom;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.alvafen.util.ScreenUtil;

import java.util.List;

public class CustomerInfoFragment extends MobileBaseFragment {

    private DataNode sourceData;
    private LinearLayout cardContainer;
    private boolean pendingVisible;

    /**
     * The node is stored under "fromData", the key onCreate reads, so DataNode must be
     * Serializable.
     */
    public static CustomerInfoFragment newInstance(DataNode sourceData, String type) {
        CustomerInfoFragment fragmentTab = new CustomerInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("fromData", sourceData);
        bundle.putSerializable("action", type);
        fragmentTab.setArguments(bundle);
        return fragmentTab;
    }

    private NestedScrollView rootScrollView;

    /**
     * One card per group, in order; only the last group passes true, for example with 3 groups
     * indexes 0 and 1 pass false and 2 passes true.
     */
    private void buildCards() {
        cardContainer = (LinearLayout) rootScrollView.findViewById(R.id.ll_root);
        List<DataNode> groups = sourceData.getChildren("CustomerInfoGroup");
        for (int i = 0; i < groups.size(); i++) {
            DataNode group = groups.get(i);
            CardView card = new CardView(context);

            card.setCardElevation(8F);
            card.setContentPadding(5, 5, 5, 5);
            if (i == groups.size() - 1) {
                buildCard(card, group, true);
            } else {
                buildCard(card, group, false);
            }
        }
    }

    protected boolean dataLoaded = false;

    private boolean created = true;

    /**
     * Created lazily on the first buildCard call and then shared by all views in every card.
     */
    LinearLayout.LayoutParams lineParams = null;
    LinearLayout.LayoutParams rightParams = null;
    LinearLayout.LayoutParams labelParams = null;
    LinearLayout.LayoutParams spacerParams = null;
    LinearLayout.LayoutParams titleParams = null;
    /**
     * 8dp converted to pixels once, when the fragment is constructed, and used as both top and
     * bottom padding.
     */
    int paddingTop = ScreenUtil.dpToPx(8);
    int paddingBottom = paddingTop;

    /**
     * Card layout from top to bottom: a 16px grey spacer, the GroupName title row (16sp, 36dp
     * high), a 2px divider, then one row per GroupItem with the Name in a 120dp right-aligned
     * label and Values beside it.
     */
    private void buildCard(CardView card, DataNode group, boolean clear) {
        //标题
        LinearLayout linearLayout;

        if (rightParams == null) {
            rightParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rightParams.gravity = Gravity.RIGHT;
        }

        if (titleParams == null)
            titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    ScreenUtil.dpToPx(36));
        if (labelParams == null)
            labelParams = new LinearLayout.LayoutParams(
                    ScreenUtil.dpToPx(120), LinearLayout.LayoutParams.WRAP_CONTENT);
        if (lineParams == null)
            lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        if (spacerParams == null)
            spacerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 16);

        linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#e3e3e3"));
        linearLayout.addView(line, spacerParams);

        LinearLayout parentLayout = new LinearLayout(context);
        TextView tvLabel = new TextView(context);
        tvLabel.setText(group.getRawValue("GroupName"));
        tvLabel.setTextSize(16);
        tvLabel.setPadding(ScreenUtil.dpToPx(12), paddingTop, 0, paddingBottom);
        tvLabel.setTextColor(Color.parseColor("#666666"));
        parentLayout.addView(tvLabel, titleParams);

        tvLabel = new TextView(context);
        linearLayout.addView(parentLayout);
        line = new View(context);
        line.setLayoutParams(lineParams);
        line.setBackgroundColor(Color.parseColor("#e5e5e5"));
        linearLayout.addView(line);
        //细项
        List<DataNode> items = group.getChildren("GroupItem");
        for (int j = 0; j < items.size(); j++) {
            parentLayout = new LinearLayout(context);
            tvLabel = new TextView(context);
            tvLabel.setTextColor(Color.parseColor("#adadad"));

            TextView tvCount = new TextView(context);
            tvLabel.setText(items.get(j).getRawValue("Name"));
            tvLabel.setGravity(Gravity.RIGHT);
            tvLabel.setTextSize(13);
            tvLabel.setPadding(ScreenUtil.dpToPx(12), paddingTop, ScreenUtil.dpToPx(8), paddingBottom);

            tvCount.setText(items.get(j).getRawValue("Values"));
            tvCount.setTextSize(13);
            tvCount.setGravity(Gravity.LEFT);
            tvCount.setPadding(ScreenUtil.dpToPx(8), paddingTop, ScreenUtil.dpToPx(8), paddingBottom);
            tvCount.setTextColor(Color.parseColor("#666666"));

            parentLayout.addView(tvLabel, labelParams);
            parentLayout.addView(tvCount, ScreenUtil.LayoutParamsHelper.linearWrapWrap());
            linearLayout.addView(parentLayout);
        }
        // Only the last card also gets a bottom spacer; the cards above it are set apart by each
        // card's own top spacer.
        if (clear) {
            line = new View(context);
            line.setBackgroundColor(Color.parseColor("#e3e3e3"));
            linearLayout.addView(line, spacerParams);
        }
        card.addView(linearLayout);
        cardContainer.addView(card);
    }

    /**
     * Only sets flags; nothing is loaded or rebuilt here.
     */
    public void onVisibleChanged(boolean visible) {
        if (visible) {
            dataLoaded = true;
        } else {
            pendingVisible = true;
        }
    }

    public void onPageSelected(int position) {

    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);
        Log.i("GZB", "onActivityCreated的A执行了。。。");
        // Cards are built only when the base class's ifCreateView returns true.
        if (this.ifCreateView()) {
            buildCards();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("GZB", "onCreate的A执行了。。。");
        if (getArguments() != null) {
            // Reads back the node that newInstance stored; buildCards depends on it.
            sourceData = (DataNode) getArguments().getSerializable("fromData");
            Log.i("GZB", "sourceData的值为：");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
        Log.i("GZB", "onCreateView的A执行了。。。");
        // ll_root, the container that buildCards fills, is looked up inside this scroll view.
        rootScrollView = (NestedScrollView) inflater.inflate(R.layout.custom_detail_info, null);
        return rootScrollView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            Log.i("GZB", "FragmentA的onStop方法执行。。。");
        } catch (Exception ex) {

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Becoming visible after onVisibleChanged(false) clears pendingVisible and sets
        // dataLoaded; the cards are not rebuilt.
        if (isVisibleToUser) {
            Log.i("GZB", "setUserVisibleHint在执行，，，，" + isVisibleToUser);
            Log.i("GZB", "FragmentA进行首次数据的加载");
            if (pendingVisible) {
                pendingVisible = false;
                dataLoaded = true;
            }
        }
    }
}
