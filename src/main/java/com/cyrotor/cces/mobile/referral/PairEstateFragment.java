/*
 * Shows a paged list of estates recommended for one customer, with a header above the list that
 * depends on the page type. The customer node and type arrive in the backup data at creation;
 * fetchPage queries each page by the customer's CustomerID, and applyPageResult keeps the response
 * object, its FeatureColor tag list and its CustomerInfo node in the bundle so a cache restore can
 * rebuild the headers. The nested EstateAdapter binds each row and sends taps either to an estate
 * detail page or to a referral page prefilled with that estate and the customer. A list page must
 * call resetData before any page result arrives, because updateHeaders and getView use the
 * layouts, adapter and tag binder it sets up.
 */
package com.cyrotor.cces.mobile.referral;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.mobile.PagedListFragment;
import com.cyrotor.cces.mobile.ReferralDetailFragment;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.TagBinder;
import com.cyrotor.other.centahouse.fragment.notmix.CH_EstateInfoFragment;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A paged list fragment: the base class calls fetchPage and applyPageResult for each page, and
 * this class adds the header and empty-state handling around them.
 */
public class PairEstateFragment extends PagedListFragment {
    private LinearLayout headerLayout;
    private LinearLayout header2Layout;
    private LinearLayout titleLayout;
    private EstateAdapter estateAdapter;
    /**
     * Customer node passed in as _Data; its CustomerID keys every page request and the
     * view-customer navigation.
     */
    private DataNode customerData;
    /**
     * Object from the latest page result, or restored from _OtherData. Its CustomerInfo child
     * supplies the header remarks and the customer sent to the referral page.
     */
    private DataNode estateData;
    /**
     * 页面类型，取自参数 _CurType
     */
    private int customerType;
    /**
     * Builds the tag chips for each row's Tag_Info. getView reads it through the adapter's
     * fragment reference, so it must be built before rows are bound.
     */
    private TagBinder tagAdapter;

    /**
     * Rebuilds the binder from the FeatureColor list stored in the bundle, so colors kept by
     * applyPageResult or a cache restore still apply after a rebuild.
     */
    private void buildTagBinder() {
        List<DataNode> tagList = bundle.getList("FeatureColor");
        tagAdapter = new TagBinder(tagList);
        tagAdapter.setTextSize(8);
        tagAdapter.setCornerRadius(ScreenUtils.getDimensionSize(R.dimen.dp_6));
        tagAdapter.setHorizontalPadding(ScreenUtils.getDimensionSize(R.dimen.dp_6));
    }

    /**
     * Shows one header for each page type: type 1 uses header2Layout with CustomerInfo.Remarks2,
     * and every other type uses titleLayout with CustomerInfo.Remarks. The remark header appears
     * only when cached data exists and the adapter holds at least one row; otherwise it is hidden
     * with GONE, which also replaces the INVISIBLE placeholder set by resetData.
     */
    private void updateHeaders() {
        if (customerType == 1) {
            if (hasCachedData()) {
                if (estateAdapter.getCount() > 0) {
                    DataNode customerInfo = estateData.getChild("CustomerInfo");
                    String tips = customerInfo.getValueOrEmpty("Remarks2");
                    TextView titleView2 = (TextView) header2Layout.findViewById(R.id.inner_title);
                    titleView2.setText(tips);

                    header2Layout.setVisibility(View.VISIBLE);
                } else {
                    header2Layout.setVisibility(View.GONE);
                }
            } else {
                header2Layout.setVisibility(View.GONE);
            }
        } else {
            if (hasCachedData()) {
                if (estateAdapter.getCount() > 0) {
                    DataNode customerInfo = estateData.getChild("CustomerInfo");
                    String tips = customerInfo.getValueOrEmpty("Remarks");
                    TextView titleView = (TextView) titleLayout.findViewById(R.id.inner_title);
                    titleView.setText(tips);

                    titleLayout.setVisibility(View.VISIBLE);
                } else {
                    titleLayout.setVisibility(View.GONE);
                }
            } else {
                titleLayout.setVisibility(View.GONE);
            }
            // For non-type-1 pages the action header with the view and add buttons stays visible
            // even when the list is empty.
            headerLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void showStatus(int status) {
        super.showStatus(status);

        // Status 0 fills the null layout's description from the Text of the stored page object,
        // falling back to a fixed message when that text is empty or the object is missing.
        if (status == 0) {
            DataNode otherData = bundle.getItem("_OtherData");
            String text = "";
            if (otherData != null) {
                text = otherData.getValueOrEmpty("Text");
            }
            if (com.alvafen.util.CommonUtils.isEmptyString(text)) {
                text = "很遗憾，没有找到其它适合的楼盘";
            }
            TextView textView = (TextView) nullLayout.findViewById(R.id.list_layout_desc);
            textView.setText(text);
        }
    }

    @Override
    public void applyPageResult(int index, boolean start, RecordAdapter listAdapter, Result result) {
        // An empty or missing FeatureColor list leaves the previously stored list in place, so a
        // page without colors keeps the earlier ones.
        List<DataNode> tagList = result.getData().getChildren("FeatureColor");
        if (!com.alvafen.util.CommonUtils.isEmptyList(tagList)) {
            bundle.putList("FeatureColor", tagList);
        }
        buildTagBinder();
        estateData = result.getObj();
        // Stored under _OtherData so that showStatus and a later cache restore read the same
        // object.
        bundle.putData("_OtherData", estateData);
        super.applyPageResult(index, start, listAdapter, result);
        // Runs after super so the adapter count it checks already includes this page's rows.
        updateHeaders();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_btn_left:
                back();
                break;
            case R.id.btn_to_view:
                // Opens the customer detail page for this customer with _Permissions._CurType set
                // to 4 in the passed data.
                DataNode data = new DataNode();
                DataNode _Permissions = new DataNode();
                data.putValue("CustomerID", customerData.getRawValue("CustomerID"));
                _Permissions.putValue("_CurType", "4");
                data.putChild("_Permissions", _Permissions);
                ObjectCache.DataHolder holder1 = new ObjectCache.DataHolder();
                holder1.putBackup("_Data", data);
                to(CustomerDetailFragment.class, holder1);
                break;
            case R.id.btn_to_add:
                // The referral detail page is opened with an empty holder, so it receives no
                // customer or estate from here.
                ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
                to(ReferralDetailFragment.class, holder);
                break;
        }
    }

    /**
     * Static adapter holding an explicit fragment reference, used for navigation, the tag binder,
     * estateData and the bundle.
     */
    private static class EstateAdapter extends RecordAdapter {

        private PairEstateFragment pairFragment;

        private EstateAdapter(PairEstateFragment pairFragment, Context context, List<DataNode> rows) {
            super(context, rows);
            this.pairFragment = pairFragment;
        }

        /**
         * One per inflated row view, stored as the tag of the row and of its clickable children so
         * the shared listener can find the row.
         */
        class ViewHolder {
            /**
             * Rewritten on every getView, because recycled views move between positions.
             */
            private int position;
            private ImageView headerImage;
            private TextView titleView;
            private TextView priceView;
            private TextView unitView;
            private LinearLayout tabsLayout;
            private TextView descView;
            private TextView specialView;
            private View addressView;
            private View referralButton;
            private LinearLayout arrowContent;
        }

        /**
         * Shared by the row, its tabs layout and its referral button. The referral button opens
         * the referral page with a one-entry _SelectList for this estate, employee fields left
         * null, and CustomerInfo as _Data; any other view opens the estate detail page. Either way
         * the tapped row is kept as _SelectItem.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewHolder holder = (ViewHolder) view.getTag();

                DataNode data = rows.get(holder.position);

                if (view == holder.referralButton) {
                    ObjectCache.DataHolder holder1 = new ObjectCache.DataHolder();
                    List<DataNode> dataList = new ArrayList<>();
                    DataNode data1 = new DataNode();
                    data1.putValue("EstateName", data.getRawValue("EstateName"));
                    data1.putValue("EstateID", data.getRawValue("EstateID"));
                    data1.putValue("EmpName", null);
                    data1.putValue("EmpID", null);
                    data1.putValue("Remark", "");

                    dataList.add(data1);

                    holder1.getBackup().putChildren("_SelectList", dataList);

                    //发送客户信息

                    holder1.putBackup("_Data", pairFragment.estateData.getChild("CustomerInfo"));
                    pairFragment.to(ReferralAddPage.class, holder1);
                } else {
                    //跳楼盘详情
                    ObjectCache.DataHolder holder1 = new ObjectCache.DataHolder();
                    DataNode data1 = new DataNode();
                    data1.putValue("EstateID", data.getRawValue("EstateID"));
                    data1.putChild("_Data", data);
                    BaseFragment.setRelationData(pairFragment.getMyData(), holder1, data1);

                    pairFragment.to(CH_EstateInfoFragment.class, holder1);
                }

                pairFragment.bundle.putData("_SelectItem", data);
            }
        };

        /**
         * Used both as the vertical padding of each tag row and as the gap between its icon and
         * text.
         */
        private int dividerPadding = ScreenUtils.getDimensionSize(R.dimen.dp_4);
        private int tagTextSize = 10;
        private int tagTextColor = ScreenUtils.getColorValue(R.color.text_c0c0c0);
        private LinearLayout.LayoutParams iconLayoutParams = ScreenUtils.createLayoutParams(
                ScreenUtils.getDimensionSize(R.dimen.dp_10),
                ScreenUtils.getDimensionSize(R.dimen.dp_10));
        /**
         * Layout params used when appending dividers to arrowContent: full width and zero height.
         */
        private LinearLayout.LayoutParams dashLayoutParams = ScreenUtils.createLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0);

        /**
         * Expects child 0 to be an ImageView and child 1 a TextView, the order createTagRow
         * builds. The icon is shown only for the two recognized names; an empty or other name
         * hides it and only the value text is set.
         */
        private void bindTag(ViewGroup itemLayout, DataNode data) {
            String iconName = data.getRawValue("name");
            if (com.cyrotor.other.centahouse.util.CommonUtils.isEmptyString(iconName)) {
                itemLayout.getChildAt(0).setVisibility(View.GONE);
            } else {
                if ("地铁".equals(iconName)) {
                    ((ImageView) itemLayout.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_subway);
                    itemLayout.getChildAt(0).setVisibility(View.VISIBLE);
                } else if ("学校".equals(iconName)) {
                    ((ImageView) itemLayout.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_school);
                    itemLayout.getChildAt(0).setVisibility(View.VISIBLE);
                } else {
                    itemLayout.getChildAt(0).setVisibility(View.GONE);
                }
            }

            ((TextView) itemLayout.getChildAt(1)).setText(data.getRawValue("value"));
        }

        /**
         * arrowContent holds tag rows at even indexes and dividers at odd indexes, and recycled
         * views keep their earlier children. A divider is shown only after a tag that has another
         * tag after it. An empty or missing Additional list hides the whole container.
         */
        private void bindAdditional(ViewHolder holder, DataNode row) {
            List<DataNode> additionalList = row.getChildren("Additional");
            if (additionalList != null && additionalList.size() != 0) {
                // If the existing children already exceed the needed rows and dividers (2 per
                // item), children are reused and the extras are hidden. With 2 items and 6
                // children: index 0 is bound with divider 1 shown, index 2 is bound with divider 3
                // hidden, and indexes 4 and 5 are hidden.
                if (additionalList.size() + additionalList.size() < holder.arrowContent.getChildCount()) {
                    int originCount = holder.arrowContent.getChildCount();
                    int addCount = additionalList.size();
                    for (int i = 0, size = originCount, cnt = 0; i < size; i += 2, cnt++) {
                        if (cnt < addCount) {
                            View item = holder.arrowContent.getChildAt(i);
                            bindTag((ViewGroup) item, additionalList.get(cnt));
                            item.setVisibility(View.VISIBLE);

                            if (cnt + 1 < addCount) {
                                holder.arrowContent.getChildAt(i + 1).setVisibility(View.VISIBLE);
                            } else {
                                holder.arrowContent.getChildAt(i + 1).setVisibility(View.GONE);
                            }
                        } else {
                            holder.arrowContent.getChildAt(i).setVisibility(View.GONE);
                            // Guards against an odd child count, where the last tag row would have
                            // no divider after it.
                            if (i + 1 < originCount) {
                                holder.arrowContent.getChildAt(i + 1).setVisibility(View.GONE);
                            }
                        }
                    }
                } else {
                    int addCount = additionalList.size();
                    int originCount = holder.arrowContent.getChildCount();
                    for (int i = 0; i < addCount; i++) {
                        if (i + i < originCount) {
                            View item = holder.arrowContent.getChildAt(i + i);
                            bindTag((ViewGroup) item, additionalList.get(i));
                            item.setVisibility(View.VISIBLE);
                        } else {
                            LinearLayout tagLayout = createTagRow();
                            holder.arrowContent.addView(tagLayout);
                            bindTag(tagLayout, additionalList.get(i));
                        }

                        if (i + i + 1 < originCount) {
                            if (i + 1 >= addCount) {
                                holder.arrowContent.getChildAt(i + i + 1).setVisibility(View.GONE);
                            } else {
                                holder.arrowContent.getChildAt(i + i + 1).setVisibility(View.VISIBLE);
                            }
                        } else {
                            //添加分隔符
                            View divider = createDivider();
                            holder.arrowContent.addView(divider, dashLayoutParams);

                            // A newly added divider is visible by default, so only the one after
                            // the last tag needs hiding.
                            if (i + 1 >= addCount) {
                                holder.arrowContent.getChildAt(i + i + 1).setVisibility(View.GONE);
                            }
                        }
                    }
                }
                holder.arrowContent.setVisibility(View.VISIBLE);
            } else {
                holder.arrowContent.setVisibility(View.GONE);
            }
        }

        /**
         * Builds a tag row matching the child order bindTag expects: a 10dp icon at index 0 and
         * the value text at index 1.
         */
        private LinearLayout createTagRow() {
            LinearLayout newLayout = new LinearLayout(context);
            newLayout.setOrientation(LinearLayout.HORIZONTAL);
            newLayout.setPadding(0, dividerPadding, 0, dividerPadding);
            newLayout.setGravity(Gravity.CENTER_VERTICAL);

            ImageView newImage = new ImageView(context);
            newImage.setScaleType(ImageView.ScaleType.FIT_START);
            newLayout.addView(newImage, iconLayoutParams);

            TextView newText = new TextView(context);
            newText.setTextSize(tagTextSize);
            newText.setTextColor(tagTextColor);
            newText.setPadding(dividerPadding, 0, 0, 0);

            newLayout.addView(newText);
            return newLayout;
        }

        private View createDivider() {
            View divider = pairFragment.getLayoutInflater().inflate(R.layout.ch___line_dash, null);
            divider.setBackgroundDrawable(null);
            return divider;
        }

        @Override
        public void replaceRows(List<DataNode> rows) {
            super.replaceRows(rows);
        }

        /**
         * View-holder pattern: the layout is inflated and listeners are attached only for a new
         * view, while recycled views only rebind data.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.customer_to_pair_estate__item, null);
                viewHolder = new ViewHolder();

                viewHolder.headerImage = (ImageView) view.findViewById(R.id.inner_header);
                viewHolder.unitView = (TextView) view.findViewById(R.id.inner_unit);
                viewHolder.titleView = (TextView) view.findViewById(R.id.inner_title);
                viewHolder.priceView = (TextView) view.findViewById(R.id.inner_price);
                viewHolder.tabsLayout = (LinearLayout) view.findViewById(R.id.inner_tabs);
                viewHolder.descView = (TextView) view.findViewById(R.id.inner_desc);
                viewHolder.specialView = (TextView) view.findViewById(R.id.inner_special);
                viewHolder.arrowContent = (LinearLayout) view.findViewById(R.id.inner_arrow_content);
                viewHolder.addressView = view.findViewById(R.id.layout_address);
                viewHolder.referralButton = view.findViewById(R.id.inner_btn_referral);

                viewHolder.referralButton.setTag(viewHolder);
                viewHolder.referralButton.setOnClickListener(itemClickListener);

                viewHolder.tabsLayout.setTag(viewHolder);
                viewHolder.tabsLayout.setOnClickListener(itemClickListener);

                view.setTag(viewHolder);
                view.setOnClickListener(itemClickListener);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.position = position;

            DataNode row = rows.get(position);

            viewHolder.titleView.setText(row.getRawValue("EstateName"));
            viewHolder.priceView.setText(row.getRawValue("APrice"));
            viewHolder.descView.setText(row.getRawValue("Address"));
            viewHolder.specialView.setText(row.getRawValue("IntroPoint"));
            viewHolder.specialView.setTextColor(ColorPalette.ORANGE);

            // The price unit appears only when APrice parses as an integer, so a non-numeric price
            // text is shown without a unit.
            if (NumberUtils.isInteger(row.getRawValue("APrice"))) {
                viewHolder.unitView.setText(row.getRawValue("APriceUnits"));
            } else {
                viewHolder.unitView.setText("");
            }

            pairFragment.tagAdapter.bindTags(viewHolder.tabsLayout, row.getRawValue("Tag_Info"));

            bindAdditional(viewHolder, row);

            // The same placeholder is used while loading and on failure, so a missing image never
            // leaves a recycled row showing another estate's picture.
            String thumbUrl = BaseFragment.getDownloadUrlForEstateThumb(row.getRawValue("Default_Img"));
            com.squareup.picasso.Picasso.with(context).load(thumbUrl)
                    .error(R.drawable.ch__bg_pic)
                    .placeholder(R.drawable.ch__bg_pic)
                    .into(viewHolder.headerImage);

            return view;
        }
    }

    private void resetData() {
        setTitle("配对楼盘");
        setTitleLeftBtn("返回");
        headerLayout = (LinearLayout) findViewById(R.id.layout_header);
        header2Layout = (LinearLayout) findViewById(R.id.layout_header2);
        titleLayout = (LinearLayout) findViewById(R.id.layout_title);

        // Starts with no rows; pages are added through the paged-list base class.
        estateAdapter = new EstateAdapter(this, context, null);
        listView.setAdapter(estateAdapter);
        listView.setBackgroundColor(ColorPalette.COLOR_LIGHT_GRAY_BACKGROUND);
        listView.setDividerHeight(0);

        headerLayout.findViewById(R.id.btn_to_view).setOnClickListener(this);
        headerLayout.findViewById(R.id.btn_to_add).setOnClickListener(this);

        // The header used by this type starts INVISIBLE so it keeps its space, and the other
        // headers start GONE. updateHeaders later decides what is shown.
        if (customerType == 1) {
            titleLayout.setVisibility(View.GONE);
            headerLayout.setVisibility(View.GONE);
            header2Layout.setVisibility(View.INVISIBLE);
        } else {
            titleLayout.setVisibility(View.GONE);
            header2Layout.setVisibility(View.GONE);
            headerLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(int status, Bundle savedInstance) {
        super.onActivityCreated(status, savedInstance);
        customerData = bundle.getBackup().getChild("_Data");
        // A missing or non-numeric _CurType parses to 0, which takes the non-type-1 layout.
        customerType = NumberUtils.parseIntOrZero(bundle.getBackup().getRawValue("_CurType"));

        if (ifCreateView()) {
            resetData();
        }

        // Rebuilt even when the view is not recreated, so rows bound after restore always have a
        // binder.
        buildTagBinder();
        // On a cache restore no page result arrives, so the page object is reloaded from the
        // bundle before the headers are updated.
        if (restoreFromCache()) {
            estateData = bundle.getItem("_OtherData");
            updateHeaders();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, Bundle savedInstance) {
        return inflater.inflate(R.layout.customer_to_pair_estate, null);
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loads only when nothing was restored, so returning to this page keeps its earlier list.
        if (!hasCachedData()) {
            reload();
        }
    }

    @Override
    protected Result fetchPage(int index, boolean reload) {

        Helpers.QueryBuilder queryBuilder = new Helpers.QueryBuilder();

        queryBuilder.setPageIndex(index);
        queryBuilder.addEquals("CustomerID", customerData.getRawValue("CustomerID"));

        String requestStr = queryBuilder.toJson();

        return App.sessionManager.getResEstateRecommend(requestStr, App.buildUserParams());
    }

    /**
     * Opens the page with toNotPush instead of to; otherwise it is the same as start.
     */
    public static void startWithoutPush(MobileBaseFragment fragment, DataNode data, String type) {

        ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
        holder.putBackupString("_CurType", type);

        holder.putBackup("_Data", data);

        //跳转至配对推荐楼盘信息的页面
        fragment.toNotPush(PairEstateFragment.class, holder);

    }

    public static void start(MobileBaseFragment fragment, DataNode data, String type) {

        ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
        holder.putBackupString("_CurType", type);

        holder.putBackup("_Data", data);

        //跳转至配对推荐楼盘信息的页面
        fragment.to(PairEstateFragment.class, holder);
    }
}
