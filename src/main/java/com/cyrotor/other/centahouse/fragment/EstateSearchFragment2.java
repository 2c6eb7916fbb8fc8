/*
 * Shows a paged, filterable list of estates and lets each row open a map, a referral form, the
 * browse list, a share sheet, the estate detail, or toggle following. The caller packs a list type
 * and a keyword with newArguments, and onActivityCreated reads them back. The type fixes a feature
 * filter, a sort order or an opening-date window that both requestPage and onSearchItemsChanged
 * apply. Rows are built once in createView and filled in bindView through a shared ViewHolder. Row
 * clicks record the chosen item in the bundle so onEnterAnimationEnd can reload the list or
 * refresh that item on return.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.image.ImageLoader;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.ConditionSearchFragment;
import com.cyrotor.other.centahouse.FollowHelper;
import com.cyrotor.other.centahouse.TagBinder;
import com.cyrotor.other.centahouse.fragment.notmix.CH_EstateInfoFragment;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.other.centahouse.util.SearchQuery;

import java.util.ArrayList;
import java.util.List;

public class EstateSearchFragment2 extends ConditionSearchFragment {

    /**
     * List mode parsed from the "Type" argument: 2 to 4 pick a feature filter, 10 to 13 pick a
     * sort order, and 12 also adds the opening-date window; any other value adds neither.
     */
    private int listType;

    /**
     * Keyword sent as a "Spell" pinyin query; cleared by the title bar clear button and replaced
     * by a result coming back from the search screen.
     */
    private String searchKeyword;

    /**
     * Created lazily in initViews so repeated calls do not add a second title bar.
     */
    private View titleBarView;

    /**
     * Relation data read in onActivityCreated; onPause writes the current keyword back into it
     * under "Search" so a later restore sees the latest keyword.
     */
    private DataNode searchData;

    /**
     * Built from the first loaded page's "FeatureColor" children and then reused for every row's
     * tag strip.
     */
    private TagBinder featureHelper;

    /**
     * One listener is shared by every clickable view of every row; it tells them apart by
     * comparing the clicked view with the fields of the row's holder.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Every clickable view in a row is tagged with the row's ViewHolder in createView;
            // holder.position is refreshed in bindView so the recycled row maps to the current
            // item.
            ViewHolder holder = (ViewHolder) v.getTag();
            // The item is looked up by the holder's stored position, not captured at bind time, so
            // a recycled row always acts on the item it currently shows.
            DataNode data = (DataNode) adapter.getItemAt(holder.position);

            // Each of these views is a distinct object, so only one branch can match; the address,
            // referral, focus, browse and share views get their own action.
            if (v == holder.addressView) {
                to(NearbyMapFragment.class, NearbyMapFragment.createRelationData(getFragment(), data));
            } else if (v == holder.btnReferral) {
                to(AddReferralFragment.class, AddReferralFragment.createReferralRelation(getFragment(), data));
            } else if (v == holder.btnFocus) {
                toggleConcern(data);
            } else if (v == holder.btnBrowse) {
                to(BrowseListFragment.class, BrowseListFragment.createBrowseRelation(getFragment(), data));
            } else if (v == holder.btnShare) {
                DataNode shareData = ShareUtils.buildShareData(data.getRawValue("EstateName"),
                        CH_EstateInfoFragment.getEstateUrl(context, data.getRawValue("EstateID")),
                        getDownloadUrlForEstateThumb(data.getRawValue("Default_Img")),
                        data.getRawValue("SellingPoint"));
                ShareUtils.share(getMyBaseAct(), shareData);
            } else {
                to(CH_EstateInfoFragment.class, CH_EstateInfoFragment.newInstance(getFragment(), data.getRawValue("EstateID"), data));
            }
            // Stored for every branch, including follow toggling, so onEnterAnimationEnd can
            // refetch this estate when the user returns without a success result.
            bundle.putData("_SelectItem", data);
        }
    };

    /**
     * Packs the list type as a string (for example type 3 becomes "3") and the keyword into a
     * DataNode linked to the calling fragment's data; onActivityCreated reads both back.
     */
    public static ObjectCache.DataHolder newArguments(BaseFragment fragment, int type, String search) {
        ObjectCache.DataHolder holder = new ObjectCache.DataHolder();
        DataNode data = new DataNode();
        data.putValue("Type", "" + type);
        data.putValue("Search", search);
        setRelationData(fragment.getMyData(), holder, data);
        return holder;
    }

    /**
     * Cleared during a fling so bindView shows the placeholder instead of starting downloads, then
     * set again on idle, touch or a fresh page.
     */
    private boolean loadThumbs = true;
    private ImageLoader imageLoader = new ImageLoader(App.getContext());

    /**
     * Padding, text size (10, which setTextSize reads as sp) and colour applied to feature rows
     * made by createFeatureRow.
     */
    private int itemPadding = ScreenUtils.getDimensionSize(R.dimen.dp_4);
    private int textSize = 10;
    private int textColor = ScreenUtils.getColorValue(R.color.text_c0c0c0);
    private LinearLayout.LayoutParams imageLayoutParams = ScreenUtils.createLayoutParams(ScreenUtils.getDimensionSize(R.dimen.dp_10),
            ScreenUtils.getDimensionSize(R.dimen.dp_10));
    /**
     * Layout used for dash separator lines appended to a row's feature area.
     */
    private LinearLayout.LayoutParams fullWidthParams = ScreenUtils.createLayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);

    /**
     * Expects the layout made by createFeatureRow: child 0 is the icon and child 1 is the text.
     * Only the two recognised names get an icon; every other name, and an empty one, hides it. The
     * value text is set in every case.
     */
    private void bindFeatureItem(ViewGroup parent, DataNode data) {
        String name = data.getRawValue("name");
        if (CommonUtils.isEmptyString(name)) {
            parent.getChildAt(0).setVisibility(View.GONE);
        } else {
            if ("地铁".equals(name)) {
                ((ImageView) parent.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_subway);
                parent.getChildAt(0).setVisibility(View.VISIBLE);
            } else if ("学校".equals(name)) {
                ((ImageView) parent.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_school);
                parent.getChildAt(0).setVisibility(View.VISIBLE);
            } else {
                parent.getChildAt(0).setVisibility(View.GONE);
            }
        }
        ((TextView) parent.getChildAt(1)).setText(data.getRawValue("value"));
    }

    /**
     * The feature area alternates children: feature rows at even indexes and dash lines at odd
     * ones. For N items, N rows and the N-1 lines between them are visible, and the line after the
     * last row is hidden.
     */
    private void bindAdditionalItems(ViewHolder holder, DataNode data) {
        List<DataNode> items = data.getChildren("Additional");
        // No additional items hides the whole area, leaving any rows built for earlier items
        // untouched.
        if (items == null || items.size() == 0) {
            holder.arrowContent.setVisibility(View.GONE);
        } else {
            if (items.size() + items.size() < holder.arrowContent.getChildCount()) {
                int count = holder.arrowContent.getChildCount();
                int size = items.size();
                View parent;
                // i walks the child indexes in steps of two while j walks the items, so row j sits
                // at child 2j.
                for (int i = 0, j = 0; i < count; i += 2, ++j) {
                    if (j < size) {
                        parent = holder.arrowContent.getChildAt(i);
                        bindFeatureItem((ViewGroup)parent, items.get(j));
                        parent.setVisibility(View.VISIBLE);
                        if (j + 1 < size) {
                            holder.arrowContent.getChildAt(i + 1).setVisibility(View.VISIBLE);
                        } else {
                            holder.arrowContent.getChildAt(i + 1).setVisibility(View.GONE);
                        }
                    } else {
                        // The i + 1 check keeps an odd child count from reading past the end.
                        holder.arrowContent.getChildAt(i).setVisibility(View.GONE);
                        if (i + 1 < count) {
                            holder.arrowContent.getChildAt(i + 1).setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                int size = items.size();
                int count = holder.arrowContent.getChildCount();
                for (int i = 0; i < size; i++) {
                    // Reuses an existing row when its index is inside the original child count.
                    if (i + i < count) {
                        View parent = holder.arrowContent.getChildAt(i + i);
                        bindFeatureItem((ViewGroup)parent, items.get(i));
                        parent.setVisibility(View.VISIBLE);
                    } else {
                        LinearLayout parent = createFeatureRow();
                        holder.arrowContent.addView(parent);
                        bindFeatureItem(parent, items.get(i));
                    }
                    // The line after item i sits at 2i+1 and stays visible only when another item
                    // follows.
                    if (i + i + 1 < count) {
                        if (i + 1 < size) {
                            holder.arrowContent.getChildAt(i + i + 1).setVisibility(View.VISIBLE);
                        } else {
                            holder.arrowContent.getChildAt(i + i + 1).setVisibility(View.GONE);
                        }
                    } else {
                        // Appended lines start visible, so the line after the last item is hidden
                        // right away.
                        holder.arrowContent.addView(createDashLine(), fullWidthParams);
                        if (i + 1 >= size) {
                            holder.arrowContent.getChildAt(i + i + 1).setVisibility(View.GONE);
                        }
                    }
                }
            }
            // Shown only after every row and line has been set, for both the reuse and the append
            // path.
            holder.arrowContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The clear button is made invisible rather than gone, so the title keeps its place when the
     * keyword is empty.
     */
    private void updateTitle(String title) {
        TextView textView = (TextView) titleBarView.findViewById(R.id.titlebar_title);
        textView.setText(title);
        if (CommonUtils.isEmptyString(title)) {
            titleBarView.findViewById(R.id.titlebar_clear).setVisibility(View.INVISIBLE);
        } else {
            titleBarView.findViewById(R.id.titlebar_clear).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the estate's follow state. Following is sent at once; unfollowing first asks for
     * confirmation. The list only changes after the server reports success.
     */
    private void toggleConcern(final DataNode item) {
        // The new state is the opposite of the current "IsConcern" flag, and the callback captures
        // it so both paths use the same value.
        final boolean concern = !item.isChecked("IsConcern");
        final FollowHelper.CompletionCallback callback = new FollowHelper.CompletionCallback() {
            @Override
            public void completed(Result result) {
                if (result.isSuccess()) {
                    item.putValue("IsConcern", concern ? "1" : "0");
                    // Adjusts the count locally instead of reloading: following "5" gives "6", and
                    // unfollowing gives "4". The notify then redraws the focus icon and count.
                    item.putValue("FocusCount", "" + (NumberUtils.parseIntOrZero(item.getRawValue("FocusCount")) + (concern ? 1 : -1)));
                    adapter.notifyDataSetChanged();
                    DialogUtils.showToast(context, result.getMessage());
                } else {
                    result.show(context);
                }
            }
        };
        // A follow request needs no confirmation; only unfollowing goes through the dialog.
        if (concern) {
            FollowHelper.followOrUnfollow(getFragment(), concern, item.getRawValue("EstateID"), item.getRawValue("EstateName"), callback);
        } else {
            // A null negative listener means cancelling just closes the dialog and leaves the flag
            // unchanged.
            DialogUtils.showConfirm(context, "是否取消关注？", new DialogUtils.ClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FollowHelper.followOrUnfollow(getFragment(), concern, item.getRawValue("EstateID"), item.getRawValue("EstateName"), callback);
                }
            }, null);
        }
    }

    /**
     * Builds a horizontal row with an icon at child 0 and a text at child 1, the order that
     * bindFeatureItem reads by index.
     */
    private LinearLayout createFeatureRow() {
        LinearLayout parent = new LinearLayout(context);
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setPadding(0, itemPadding, 0, itemPadding);
        parent.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.FIT_START);
        parent.addView(icon, imageLayoutParams);

        TextView value = new TextView(context);
        value.setTextSize(textSize);
        value.setTextColor(textColor);
        value.setPadding(itemPadding, 0, 0, 0);
        parent.addView(value);

        return parent;
    }

    /**
     * The inflated dash line has its background removed after inflating.
     */
    private View createDashLine() {
        View line = getLayoutInflater().inflate(R.layout.ch___line_dash, null);
        line.setBackgroundDrawable(null);
        return line;
    }

    /**
     * Inflates a fresh row and wires every clickable part to the shared listener. Each clickable
     * view carries the holder as its tag, because the listener reads it from the clicked view.
     */
    @Override
    public View createView(Context context, int position, LayoutInflater inflater, DataNode item) {
        View convertView = inflater.inflate(R.layout.ch__item__looking_new, null);

        ViewHolder holder = new ViewHolder();
        // The row tag holds the holder too, so bindView and clicks on the row itself both find it.
        convertView.setTag(holder);

        holder.headerImage = (ImageView) convertView.findViewById(R.id.inner_header);

        holder.unitText = (TextView) convertView.findViewById(R.id.inner_unit);
        holder.nameText = (TextView) convertView.findViewById(R.id.inner_title);
        holder.priceText = (TextView) convertView.findViewById(R.id.inner_price);
        holder.tabsLayout = (LinearLayout) convertView.findViewById(R.id.inner_tabs);
        holder.descText = (TextView) convertView.findViewById(R.id.inner_desc);
        holder.specialText = (TextView) convertView.findViewById(R.id.inner_special);

        holder.arrowContent = (LinearLayout) convertView.findViewById(R.id.inner_arrow_content);

        holder.addressView = convertView.findViewById(R.id.layout_address);

        holder.btnReferral = (LinearLayout) convertView.findViewById(R.id.inner_btn);
        holder.btnFocus = (LinearLayout) convertView.findViewById(R.id.inner_btn_2);
        holder.btnBrowse = (LinearLayout) convertView.findViewById(R.id.inner_btn_3);
        holder.btnShare = (LinearLayout) convertView.findViewById(R.id.inner_btn_4);

        // Each button layout is read positionally: child 0 is the icon and child 1 is the count
        // text.
        holder.referralCountText = (TextView) holder.btnReferral.getChildAt(1);
        holder.focusCountText = (TextView) holder.btnFocus.getChildAt(1);
        holder.browseCountText = (TextView) holder.btnBrowse.getChildAt(1);
        holder.shareCountText = (TextView) holder.btnShare.getChildAt(1);
        holder.focusIcon = (ImageView) holder.btnFocus.getChildAt(0);

        holder.tabsLayout.setOnClickListener(itemClickListener);
        holder.tabsLayout.setTag(holder);
        holder.addressView.setOnClickListener(itemClickListener);
        holder.addressView.setTag(holder);
        // Users whose "UserType" is "4" get no referral listener or tag, so tapping that button
        // does nothing for them.
        if (!"4".equals(App.roleItem.getRawValue("UserType"))) {
            holder.btnReferral.setOnClickListener(itemClickListener);
            holder.btnReferral.setTag(holder);
        }
        holder.btnFocus.setOnClickListener(itemClickListener);
        holder.btnFocus.setTag(holder);
        holder.btnBrowse.setOnClickListener(itemClickListener);
        holder.btnBrowse.setTag(holder);
        holder.btnShare.setOnClickListener(itemClickListener);
        holder.btnShare.setTag(holder);

        // The share button shows no count, and bindView never sets one.
        holder.shareCountText.setVisibility(View.GONE);

        // A hint of "0" is shown whenever bindView puts an empty count into the text.
        holder.referralCountText.setHint("0");
        holder.focusCountText.setHint("0");
        holder.browseCountText.setHint("0");
        holder.shareCountText.setHint("0");

        holder.referralCountText.setMinEms(2);
        holder.focusCountText.setMinEms(2);
        holder.browseCountText.setMinEms(2);

        ((ImageView)holder.btnReferral.getChildAt(0)).setImageResource(R.drawable.ch__state_referral);
        ((ImageView)holder.btnFocus.getChildAt(0)).setImageResource(R.drawable.ch__state_focus);
        ((ImageView)holder.btnBrowse.getChildAt(0)).setImageResource(R.drawable.ch__state_browser);
        ((ImageView)holder.btnShare.getChildAt(0)).setImageResource(R.drawable.ch__state_share);

        // Taps that hit no inner button fall to the row and open the estate detail.
        convertView.setOnClickListener(itemClickListener);

        return convertView;
    }

    /**
     * Fills a row created by createView. It stores the position for the click listener, sets texts
     * and counts, picks the focus icon from "IsConcern", rebuilds the tag strip and the feature
     * area, and loads or clears the thumbnail.
     */
    @Override
    public View bindView(Context context, int position, View view, DataNode item) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Must be refreshed on every bind because rows are recycled, and clicks resolve the item
        // through this position.
        holder.position = position;

        holder.nameText.setText(item.getRawValue("EstateName"));
        holder.priceText.setText(item.getRawValue("APrice"));
        holder.descText.setText(item.getRawValue("Address"));
        holder.specialText.setText(item.getRawValue("IntroPoint"));
        holder.specialText.setTextColor(ColorPalette.ORANGE);
        // Units are shown only for an integer price, so "12000" gets its units while a price given
        // as text shows none.
        if (NumberUtils.isInteger(item.getRawValue("APrice"))) {
            holder.unitText.setText(item.getRawValue("APriceUnits"));
        } else {
            holder.unitText.setText("");
        }

        holder.referralCountText.setText(item.getRawValue("ReferralCount"));
        holder.focusCountText.setText(item.getRawValue("FocusCount"));
        holder.browseCountText.setText(item.getRawValue("BrowseCount"));

        holder.focusIcon.setImageResource(item.isChecked("IsConcern") ?
                R.drawable.ch__state_focus_active :
                R.drawable.ch__state_focus);

        // featureHelper is set in onPageLoaded before rows are bound.
        featureHelper.bindTags(holder.tabsLayout, item.getRawValue("Tag_Info"));

        bindAdditionalItems(holder, item);

        // During a fling the header shows the default photo, and no download is started for the
        // thumbnail URL.
        if (loadThumbs) {
            imageLoader.displayImage(getDownloadUrlForEstateThumb(item.getRawValue("Default_Img")), holder.headerImage, true);
        } else {
            imageLoader.displayImage(null, holder.headerImage, R.drawable.bg_default_photo);
        }
        // The width is zero until the view is laid out, so the size hint is only passed once the
        // header has been measured.
        if (holder.headerImage.getWidth() > 0) {
            imageLoader.setImageSize(holder.headerImage.getWidth(), holder.headerImage.getHeight());
        }

        return view;
    }

    /**
     * Builds the query for one page. It always limits to "ShowToSc" 1 and the session's company
     * path, then adds the keyword and the type's feature filter.
     */
    @Override
    protected Result requestPage(SafeTask task, int page, boolean first) {
        SearchQuery.QueryBuilder builder = createPullDownMenu();
        builder.setPageIndex(page);
        builder.addEqual("ShowToSc", "1");
        builder.addEqual("CompanyPath", App.companyPath);

        if (!CommonUtils.isEmptyString(searchKeyword)) {
            builder.addPyQuery("Spell", searchKeyword);
        }

        // Types 2 to 4 always add their feature, even when the user has set other conditions.
        String featureFilter = getFeatureFilter();
        if (!CommonUtils.isEmptyString(featureFilter)) {
            builder.addEqual("EstFeature", featureFilter);
        }

        // The type's sort order, and for type 12 the opening-date window, apply only while the
        // user has chosen no search condition of their own.
        if (!hasSearchCondition()) {
            String orderFilter = getOrderByFilter();
            if (!CommonUtils.isEmptyString(orderFilter)) {
                builder.addEqual("OrderBy", orderFilter);
                if (listType == 12) {
                    builder.addEqual("Open_Date", getOpenDateFilter());
                }
            }
        }
        // The page query names "RefEstateListAll" as its condition set, unlike requestItem.
        builder.addExtraCondition("ConditionName", "RefEstateListAll");
        builder.addExtraCondition("ShowTop", "EstateListAll");

        return App.sessionManager.getMobileApi().getMobileEstateListAll(builder.toJson());
    }

    /**
     * Refetches a single estate by ID as page 1 with the same base and feature filters as the
     * list. It adds no sort or date condition.
     */
    @Override
    protected Result requestItem(SafeTask task, DataNode item) {
        SearchQuery.QueryBuilder builder = createPullDownMenu();
        builder.setPageIndex(1);
        builder.addEqual("EstateID", item.getRawValue("EstateID"));
        builder.addEqual("ShowToSc", "1");
        builder.addEqual("CompanyPath", App.companyPath);
        if (!CommonUtils.isEmptyString(searchKeyword)) {
            builder.addPyQuery("Spell", searchKeyword);
        }
        String featureFilter = getFeatureFilter();
        if (!CommonUtils.isEmptyString(featureFilter)) {
            builder.addEqual("EstFeature", featureFilter);
        }
        builder.addExtraCondition("ConditionName", "EstateListAll");
        builder.addExtraCondition("ShowTop", "EstateListAll");

        return App.sessionManager.getMobileApi().getMobileEstateListAll(builder.toJson());
    }

    /**
     * The title bar is added before super.initViews, and the list colours are applied after it,
     * once listView is available.
     */
    @Override
    public void initViews() {
        // Guards against a second title bar when initViews runs again.
        if (titleBarView == null) {
            titleBarView = addTitlebar(1, "请输入楼盘", true);
            titleBarView.findViewById(R.id.titlebar_clear).setOnClickListener(this);

            updateTitle(searchKeyword);
        }

        super.initViews();

        listView.setBackgroundColor(ColorPalette.SMOKE_WHITE);
        listView.setDividerHeight(ScreenUtils.getDimensionSize(R.dimen.dp_12));
    }

    /**
     * Builds the tag binder once, from the first successful page, before super handles the result.
     */
    @Override
    public void onPageLoaded(Result result) {
        // Later pages reuse the first page's "FeatureColor" list even if theirs differs.
        if (featureHelper == null) {
            featureHelper = new TagBinder(result.getData().getChildren("FeatureColor"));
            featureHelper.setTextSize(8);
            featureHelper.setCornerRadius(ScreenUtils.getDimensionSize(R.dimen.dp_6));
            featureHelper.setHorizontalPadding(ScreenUtils.getDimensionSize(R.dimen.dp_6));
        }

        super.onPageLoaded(result);
    }

    /**
     * Maps types 10 to 13 to the "OrderBy" value sent to the server; any other type gives null,
     * which requestPage and onSearchItemsChanged skip.
     */
    public String getOrderByFilter() {
        String orderByFilter = null;
        switch (listType) {
            case 10:
                orderByFilter = "ReferralCount*DESC";
                break;
            case 11:
                orderByFilter = "RefIntroPoint*DESC";
                break;
            case 12:
                orderByFilter = "Open_Date*DESC";
                break;
            case 13:
                orderByFilter = "Attention_Cnt*DESC";
                break;
        }
        return orderByFilter;
    }

    /**
     * Sent verbatim as the "Open_Date" condition for type 12. onSearchItemsChanged also looks for
     * this exact text among the option values, so both must stay identical.
     */
    public String getOpenDateFilter() {
        return "DATEDIFF(mm,GETDATE(),Open_Date)>=0 AND DATEDIFF(mm,GETDATE(),Open_Date)<=3";
    }

    /**
     * Types 2, 3 and 4 each map to one feature value for "EstFeature"; any other type gives null,
     * so no feature condition is added.
     */
    private String getFeatureFilter() {
        String featureFilter = null;
        switch (listType) {
            case 2:
                featureFilter = "学区房";
                break;
            case 3:
                featureFilter = "地铁房";
                break;
            case 4:
                featureFilter = "精装修";
                break;
        }
        return featureFilter;
    }

    /**
     * 更改字段列表时，检测是否有特色字段列表，选中
     * 有的话，选中并标记为不可修改
     */
    @Override
    public void onSearchItemsChanged(List<DataNode> items) {
        String featureFilter = getFeatureFilter();
        DataNode tagItem = null;
        if (!CommonUtils.isEmptyString(featureFilter)) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                // Only the first "EstFeature" field is locked; the loop stops at it.
                if ("EstFeature".equals(items.get(i).getRawValue("OpField"))) {
                    tagItem = items.get(i);
                    tagItem.putValue("Disabled", "1");
                    break;
                }
            }

            // The field's options are replaced by a list holding at most the one matching option,
            // marked default. If no option matches, the field is left with an empty option list.
            if (tagItem != null) {
                List<DataNode> subItems = tagItem.getChildren("Item");
                List<DataNode> selectedItems = new ArrayList<>();
                int subCount = subItems.size();
                for (int i = 0; i < subCount; i++) {
                    if (featureFilter.equals(subItems.get(i).getRawValue("Value"))) {
                        subItems.get(i).putValue("IsDefault", "1");
                        selectedItems.add(subItems.get(i));
                        break;
                    }
                }
                tagItem.putChildren("Item", selectedItems);
            }
        }

        // For sort types, the matching "OrderBy" option is selected in the condition view through
        // setLevel; nothing is locked.
        DataNode orderItem = null;
        if (listType == 10 || listType == 11 || listType == 12 || listType == 13) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                if ("OrderBy".equals(items.get(i).getRawValue("OpField"))) {
                    tagItem = items.get(i);
                    orderItem = tagItem;
                    break;
                }
            }

            // A missing "OrderBy" field, or no option whose value equals the type's sort text,
            // leaves the condition view as it was.
            if (orderItem != null) {
                String orderFilter = getOrderByFilter();
                if (!CommonUtils.isEmptyString(orderFilter)) {
                    List<DataNode> subItems = orderItem.getChildren("Item");
                    int subCount = subItems.size();
                    for (int i = 0; i < subCount; i++) {
                        if (subItems.get(i).getValueOrEmpty("Value").equals(orderFilter)) {
                            getConditionView().setLevel(orderItem, subItems.get(i));
                            break;
                        }
                    }
                }
            }

            // Type 12 also selects the opening-date option whose value equals getOpenDateFilter
            // exactly.
            if (listType == 12) {
                DataNode dateItem = null;
                count = items.size();
                for (int i = 0; i < count; i++) {
                    if ("Open_Date".equals(items.get(i).getRawValue("OpField"))) {
                        dateItem = items.get(i);
                        break;
                    }
                }
                if (dateItem != null) {
                    String orderFilter = getOpenDateFilter();
                    if (!CommonUtils.isEmptyString(orderFilter)) {
                        List<DataNode> subItems = dateItem.getChildren("Item");
                        int subCount = subItems.size();
                        for (int i = 0; i < subCount; i++) {
                            if (subItems.get(i).getValueOrEmpty("Value").equals(orderFilter)) {
                                getConditionView().setLevel(dateItem, subItems.get(i));
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A fresh page or an appended page resets thumbnail loading, so rows shown after a fling load
     * their images.
     */
    @Override
    public void showItems(List<DataNode> items, boolean loadMore) {
        loadThumbs = true;
        super.showItems(items, loadMore);
    }

    /**
     * Handles the title bar: back exits, the centre opens the search screen with the current
     * keyword, the right button opens the map, and clear resets the keyword.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back:
                exit();
                break;
            case R.id.titlebar_layout_center:
                to(SearchFragment.class,
                        SearchFragment.newArguments(getFragment(), 1, searchKeyword));
                break;
            case R.id.titlebar_other:
                // The map needs the coordinates saved at login. When both settings parse to zero
                // the map is refused and a toast is shown.
                if (NumberUtils.parseDoubleOrZero(App.getSetting("YPoint")) == 0 && NumberUtils.parseDoubleOrZero(App.getSetting("XPoint")) == 0) {
                    DialogUtils.showToast(context, "登录的时候没有返回经纬度信息");
                } else {
                    to(MapHouseFragment.class, MapHouseFragment.createRelationData(getFragment(), null));
                }
                break;
            // Clearing empties the keyword, hides the clear button through updateTitle and reloads
            // page one without the pinyin query.
            case R.id.titlebar_clear:
                this.searchKeyword = "";
                updateTitle(this.searchKeyword);
                loadInitialPage();
                break;
        }
    }

    /**
     * When refreshIfEmpty returns true, the condition menu is closed and the confirm is reported
     * as not accepted.
     */
    @Override
    public boolean isOK() {
        if (refreshIfEmpty()) {
            closeConditionMenu();
            return false;
        }
        return super.isOK();
    }

    @Override
    public void onActivityCreated(int requestCode, Bundle savedInstanceState) {
        super.onActivityCreated(requestCode, savedInstanceState);

        // Reads the arguments packed by newArguments; a missing or non-numeric type parses to
        // whatever parseIntOrZero gives and picks no filter or order.
        searchData = getRelationData(bundle.getBackup());
        listType = NumberUtils.parseIntOrZero(searchData.getRawValue("Type"));
        searchKeyword = searchData.getValueOrEmpty("Search");

        // The title is only set for a non-empty keyword here; initViews handles the empty case.
        if (!CommonUtils.isEmptyString(searchKeyword)) {
            updateTitle(this.searchKeyword);
        }

        restoreState();
    }

    /**
     * Runs after the enter animation. It loads the first page when nothing is cached, otherwise it
     * reacts to the result left in the bundle.
     */
    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (!hasCachedData()) {
            loadInitialPage();
        } else {
            DataNode result = getRelationData(bundle.getData());
            if (isResultSuccess(result)) {
                setResultSuccess(result, -1);
                // Response "2" comes with a new keyword under "Search", which replaces the current
                // one and reloads the list.
                if (compareResultResponse(result, "2")) {
                    this.searchKeyword = result.getRawValue("Search");
                    updateTitle(this.searchKeyword);
                    loadInitialPage();
                } else if (compareResultResponse(result, "21")) {
                    loadDetail(result.getChild("_Data"));
                }
            } else {
                // No success result: the item stored by the click listener is taken and cleared,
                // then refetched so changed counts or follow state show up.
                DataNode item = bundle.getItem("_SelectItem");
                bundle.putData("_SelectItem", (DataNode) null);
                fetchDetail(item, false);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && layoutRoot != null) {
            setStatusBarColorDefault();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the argument data in step with the current keyword, which onActivityCreated reads
        // on a later restore.
        searchData.putValue("Search", this.searchKeyword);
    }

    @Override
    public void onResume() {
        super.onResume();
        setStatusBarColorDefault();
    }

    @Override
    public String getEmptyText() {
        return "没有找到楼盘信息";
    }

    /**
     * The scroll callbacks toggle thumbnail loading. A fling pauses it, and idle resumes it and
     * rebinds visible rows so their images load.
     */
    @Override
    public void onScrollFling() {
        loadThumbs = false;
    }

    @Override
    public void onScrollIdle() {
        loadThumbs = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollTouch() {
        loadThumbs = true;
    }

    /**
     * Holds one row's views so bindView and the click listener skip repeated lookups.
     */
    private class ViewHolder {

        /**
         * Index of the item last bound to this row, set in bindView and read by the click
         * listener.
         */
        int position;

        ImageView headerImage;
        TextView unitText;
        TextView nameText;
        TextView priceText;
        LinearLayout tabsLayout;
        TextView descText;
        TextView specialText;

        LinearLayout arrowContent;

        View addressView;

        LinearLayout btnReferral;
        LinearLayout btnFocus;
        LinearLayout btnBrowse;
        LinearLayout btnShare;

        TextView referralCountText;
        TextView focusCountText;
        TextView browseCountText;
        TextView shareCountText;
        ImageView focusIcon;

    }

}
