/*
 * Shows an estate's news under a three-tab segmented bar and swaps a list fragment into a frame
 * container for whichever tab is checked. createArguments wraps the caller's node under "_Data".
 * onActivityCreated reads that node back before initViews runs, because setupTabs at once builds a
 * list from getEstateId. Each checked tab replaces the fragment in R.id.layout_dynamic with a list
 * for that tab's query type. The first tab is clicked once during setup so a list appears without
 * a user tap.
 */
package com.cyrotor.other.centahouse.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.SegmentedRadioButton;
import com.cyrotor.cces.view.SegmentedRadioGroup;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.BaseNoTitleActivity;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;

public class EstateDynamicTabFragment extends BaseFragment {
    private View titlebar;

    private DataNode relationData;
    private DataNode data;

    /**
     * Indexed by the radio group's child position in initViews, so the inflated layout must have
     * at most three children.
     */
    private static final String[] tabTitles = new String[]{
            "所有", "开盘", "优惠"};
    /**
     * Parallel to tabTitles: the list fragment for tab i gets queryTypes[i], and the first tab's
     * entry is the empty string.
     */
    public static final String[] queryTypes = new String[]{"",
            "EstateOpenDynamic", "EstateDiscountDynamic"};

    private SegmentedRadioGroup tabGroup;
    private SegmentedRadioButton[] tabButtons;
    private SegmentedRadioButton firstTab;

    private LinearLayout tabContainer;
    private View dynamicContainer;

    /**
     * Puts data under "_Data" in a new relation node linked to the caller's data;
     * onActivityCreated reads the same key back.
     */
    public static DataHolder createArguments(BaseFragment fromFragment, DataNode data) {
        DataHolder holder = new DataHolder();

        DataNode relation = new DataNode();
        relation.putChild("_Data", data);

        setRelationData(fromFragment.getMyData(), holder, relation);
        return holder;
    }

    private void initViews() {
        // Added only once, even if initViews runs again.
        if (titlebar == null) {
            titlebar = addTitlebar(0, "楼盘动态", true);
        }

        tabGroup = (SegmentedRadioGroup) LayoutInflater.from(context).inflate(R.layout.ch__house_dymic_radiogroup, null);
        // The array is sized by the inflated group's child count; each button is tagged with its
        // index and titled from tabTitles by that same index.
        tabButtons = new SegmentedRadioButton[tabGroup.getChildCount()];
        for (int i = 0, length = tabButtons.length; i < length; i++) {
            tabButtons[i] = (SegmentedRadioButton) tabGroup.getChildAt(i);
            tabButtons[i].setTag(i);
            tabButtons[i].setText(tabTitles[i]);
        }

        tabContainer = new LinearLayout(context);
        tabContainer.setGravity(Gravity.CENTER_VERTICAL);

        firstTab = (SegmentedRadioButton) tabGroup.findViewById(R.id.house_dymic_rb1);

        // Added to layoutRoot before the dynamic container, so the tab bar comes first of the two.
        layoutRoot.addView(tabGroup, ScreenUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setupTabs(data);

        if (dynamicContainer == null) {
            dynamicContainer = new FrameLayout(context);
            dynamicContainer.setId(R.id.layout_dynamic);
            layoutRoot.addView(dynamicContainer, ScreenUtils.createMatchParentLayoutParams());
        }
    }

    /**
     * Installs a listener that maps each radio id to an index into queryTypes and swaps in a new
     * list fragment, then clicks the first tab so that list loads.
     */
    private void setupTabs(final DataNode data) {
        tabGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
            private DataNode initialData = data;
            private int selectId = 0;

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // For example, checking house_dymic_rb2 gives index 1, so the list is built with
                // "EstateOpenDynamic"; any other id changes nothing.
                switch (checkedId) {
                    case R.id.house_dymic_rb1:
                        selectId = 0;
                        BaseNoTitleActivity.replaceFragment(getFragmentManager(), R.id.layout_dynamic, new EstateDynamicListFragment(getEstateId(), queryTypes[selectId]));
                        break;
                    case R.id.house_dymic_rb2:
                        selectId = 1;
                        BaseNoTitleActivity.replaceFragment(getFragmentManager(), R.id.layout_dynamic, new EstateDynamicListFragment(getEstateId(), queryTypes[selectId]));
                        break;

                    case R.id.house_dymic_rb3:
                        selectId = 2;
                        BaseNoTitleActivity.replaceFragment(getFragmentManager(), R.id.layout_dynamic, new EstateDynamicListFragment(getEstateId(), queryTypes[selectId]));
                        break;
                }


            }
        });
        // Must run after the listener is set, since this click is what loads the first list.
        firstTab.performClick();


    }

    /**
     * Null when the "_Data" node is missing, otherwise its EstateID; every tab's list fragment is
     * built with this value.
     */
    private String getEstateId() {
        return CommonUtils.isNull(data) ? null : data.getRawValue("EstateID");
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);

        // Relation data must be read before initViews, which reads data through setupTabs.
        relationData = getRelationData(bundle.getBackup());
        data = relationData.getChild("_Data");

        initViews();
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back button is handled; other ids fall through.
        switch (v.getId()) {
            case R.id.titlebar_back:
                exit();
                break;
            default:
                break;
        }
    }
}
