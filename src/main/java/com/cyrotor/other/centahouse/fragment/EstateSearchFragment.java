/*
 * Shows a paged, filterable list of estates that the user can search, sort and act on.
 * onActivityCreated reads the list type and keyword from the relation data. requestPage and
 * requestItem then turn the department menu selection, city, keyword and default ordering into a
 * QueryBuilder and send its JSON to getMobileEstateListAllExpand. onPageLoaded caches the tag
 * colours and city list from the first response before the base class binds rows through
 * createView and bindView, which reuse an ItemHolder per row. The selected department, city list,
 * selected city and last clicked entry are kept in bundle so they survive navigating away and
 * back.
 */
package com.cyrotor.other.centahouse.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.image.ImageLoader;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.user.PreferenceScope;
import com.cyrotor.cces.util.BitmapUtils;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.ConditionSearchFragment;
import com.cyrotor.other.centahouse.FollowHelper;
import com.cyrotor.other.centahouse.FollowHelper.CompletionCallback;
import com.cyrotor.other.centahouse.TagBinder;
import com.cyrotor.other.centahouse.draneren.BaseDraneRen;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.other.centahouse.util.SearchQuery;
import com.cyrotor.other.centahouse.util.SearchQuery.QueryBuilder;
import com.cyrotor.other.centahouse.fragment.notmix.CH_EstateInfoFragment;

import java.util.ArrayList;
import java.util.List;

public class EstateSearchFragment extends ConditionSearchFragment {

    /**
     * Navigation arguments read in onActivityCreated; onPause writes the current keyword back into
     * it.
     */
    private DataNode relationData;

    private View titleBar;
    private String searchKeyword;
    /**
     * Parsed from the "Type" relation value, or 0 when absent or not a number. It picks the
     * default department, both sort orders and whether the open-date filter is added.
     */
    private int listType;

    private TagBinder tagStyler;

    /**
     * Set by a department menu click. The next requestPage then starts from a bare QueryBuilder
     * instead of the pull-down conditions and empties the adapter. onPageLoaded clears it after a
     * successful load.
     */
    private boolean reloadPending;
    /**
     * Null until a page response supplies "SearchCityItem"; while null, each page request asks the
     * server for city query terms.
     */
    private List<DataNode> cityItems;
    /**
     * Null means the city code stored in preferences is used instead of a chosen city's Path.
     */
    private DataNode selectedCity;
    private CarSelectLayout departMenu;
    /**
     * Five department entries addressed by fixed index (0 to 4) in applyDepartFilter,
     * getRefListName, pickDefaultDepart and refreshCityLabel. Selection checks compare by
     * reference with ==, so the menu's selected item has to be one of these exact instances.
     */
    private List<DataNode> carList;

    /**
     * One listener shared by the row and its buttons. It finds which holder view was clicked, acts
     * on the entry at the holder's last bound position, and then stores that entry as
     * "_SelectItem" so onEnterAnimationEnd can refetch it on return.
     */
    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Every view given this listener in createView carries the row's ItemHolder as its
            // tag, and bindView keeps holder.position current.
            ItemHolder holder = (ItemHolder) view.getTag();
            DataNode entry = adapter.getItemAt(holder.position);
            if (view == holder.addressLayout) {
                to(NearbyMapFragment.class, NearbyMapFragment.createRelationData(getFragment(), entry));
            } else if (view == holder.referralButton) {
                to(AddReferralFragment.class, AddReferralFragment.createReferralRelation(getFragment(), entry));
            } else if (view == holder.focusButton) {
                toggleConcern(entry);
            } else if (view == holder.browseButton) {
                to(BrowseListFragment.class, BrowseListFragment.createBrowseRelation(getFragment(), entry));
            } else if (view == holder.shareButton) {
                // Builds the share payload from the estate's name, detail page URL, thumbnail URL
                // and selling point.
                DataNode shareItem = ShareUtils.buildShareData(
                        entry.getRawValue("EstateName"),
                        CH_EstateInfoFragment.getEstateUrl(context, entry.getRawValue("EstateID")),
                        BaseFragment.getDownloadUrlForEstateThumb(entry.getRawValue("Default_Img")),
                        entry.getRawValue("SellingPoint")
                );
                ShareUtils.share(getMyBaseAct(), shareItem);
            } else {
                to(CH_EstateInfoFragment.class, CH_EstateInfoFragment.newInstance(getFragment(), entry.getRawValue("EstateID"), entry));
            }
            // Saved after navigating so the returning fragment knows which row to refresh.
            bundle.putData("_SelectItem", entry);
        }
    };

    /**
     * Turned off while the list flings and back on when it is touched or goes idle, so bindView
     * skips image downloads during fast scrolls.
     */
    private boolean loadThumbs = true;
    private ImageLoader imageLoader;

    /**
     * Sizes and layout params cached once here so createFeatureRow and createDividerLine do not
     * recompute them for every row.
     */
    private int dividerPadding;
    private int itemTextSize;
    private int itemTextColor;
    private LinearLayout.LayoutParams iconParams;
    private LinearLayout.LayoutParams fullWidthParams;

    /**
     * Precomputes row styling and fills carList with defaults, so index lookups work before
     * initDepartMenu swaps in the list saved in bundle.
     */
    public EstateSearchFragment() {
        imageLoader = new ImageLoader(App.getContext());
        dividerPadding = ScreenUtils.getDimensionSize(R.dimen.dp_4);
        itemTextSize = 10;
        itemTextColor = ScreenUtils.getColorValue(R.color.text_c0c0c0);
        iconParams = ScreenUtils.createLayoutParams(ScreenUtils.getDimensionSize(R.dimen.dp_10), ScreenUtils.getDimensionSize(R.dimen.dp_10));
        fullWidthParams = ScreenUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        carList = createDefaultItems();
    }

    /**
     * Builds Name/Value nodes in a fixed order. That order defines the indices the rest of the
     * class relies on. The first value is App.companyPath as read at call time.
     */
    private static List<DataNode> createDefaultItems() {
        List<DataNode> list = new ArrayList<DataNode>();
        String[] names = new String[]{"二级", "住宅部", "工商铺部", "海外地产", "临深盘"};
        String[] values = new String[]{
                App.companyPath, // 二级
                "500.001", // 住宅
                "500.002", // 工商铺
                "500.003", // 海外
                "001.018", // 临深盘
        };
        for (int j = 0, k = names.length; j < k; j++) {
            DataNode item = new DataNode();
            item.putValue("Name", names[j]);
            item.putValue("Value", values[j]);
            list.add(item);
        }
        return list;
    }

    /**
     * Maps listType to a default department; for example 103 gives index 3. Types 1, 10, 11, 12, 0
     * and any unlisted value all fall to index 0.
     */
    private DataNode pickDefaultDepart() {
        switch (listType) {
            case 101:
                return carList.get(1);
            case 102:
                return carList.get(2);
            case 103:
                return carList.get(3);
            case 104:
                return carList.get(4);
            case 1:
            case 10:
            case 11:
            case 12:
            default:
                return carList.get(0);
        }
    }

    /**
     * Reuses the list saved under "CarList", or creates and saves the defaults on the first call,
     * so carList and the menu draw on the same stored entries.
     */
    private void initDepartMenu() {

        carList = bundle.getList("CarList");
        if (carList == null) {
            carList = createDefaultItems();
            bundle.putList("CarList", carList);
        }

        // The menu is built and added to layoutRoot only once; later calls only refresh carList
        // from bundle.
        if (departMenu == null) {
            final int barHeight = ScreenUtils.dipToPx(56);
            departMenu = new CarSelectLayout(context);
            // A department saved earlier takes precedence over the listType default and is saved
            // the first time it is chosen.
            DataNode depart = bundle.getItem("EstateDepartPath");
            if (depart == null) {
                depart = pickDefaultDepart();
                bundle.putData("EstateDepartPath", depart);
            }
            departMenu.setItemDefault(depart);
            departMenu.setDataList(carList);
            departMenu.setItemClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes any open condition dropdown before the list reloads under the new
                    // department.
                    getConditionView().hideDraneRen();
                    // Saved so the choice is restored as the menu's default when the menu is
                    // rebuilt.
                    bundle.putData("EstateDepartPath", departMenu.getSelectItem());
                    int carIndex = carList.indexOf(departMenu.getSelectItem());
                    if (carIndex == 4) {
                        // Makes requestPage drop the pull-down conditions and empty the list
                        // before loading page one for the new department.
                        reloadPending = true;
                        loadInitialPage();
                    } else if (carIndex == 3) {
                        reloadPending = true;
                        loadInitialPage();
                    } else {
                        reloadPending = true;
                        loadInitialPage();
                    }
                }
            });
            // Fixed 56dp bar added to the fragment root.
            layoutRoot.addView(departMenu, ScreenUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        }
    }

    /**
     * Shows a one-time guide over the list. The preference flag is stored before the overlay is
     * built, so later calls return at once even though onPageLoaded calls this after every
     * successful load.
     */
    private void showGuideOverlay() {
        if ("1".equals(PreferenceScope.System.getString(context, "opguide_estatelist"))) {
            return;
        }
        PreferenceScope.System.putString(context, "opguide_estatelist", "1");

        // Reuses the shared pull-up menu frame, reset and scrolled to the top before this guide's
        // views are added.
        final FrameLayout overlay = getMainPullupmenuView();
        BaseDraneRen.resetLayout(overlay);
        overlay.scrollTo(0, 0);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Black at alpha 0xb8 of 0xff, so the list shows through dimly.
        int itemColor = ColorPalette.argb(0xb8, 0, 0, 0);
        int titleHeight = ScreenUtils.dipToPx(48);
        // A dimmed 48dp strip covering the title bar area.
        View titleBar = new View(context);
        titleBar.setBackgroundColor(itemColor);
        layout.addView(titleBar, ScreenUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, titleHeight));

        // The weight of 1 lets the description panel fill the remaining height. The 56dp top
        // margin leaves an undimmed band equal to the department menu's 56dp height.
        LinearLayout.LayoutParams lParams = ScreenUtils.createWeightedLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        lParams.topMargin = ScreenUtils.dipToPx(56);

        LinearLayout descLayout = new LinearLayout(context);
        descLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        descLayout.setOrientation(LinearLayout.VERTICAL);
        descLayout.setBackgroundColor(itemColor);
        layout.addView(descLayout, lParams);

        int innerPadding = ScreenUtils.dipToPx(24);

        ImageView imageDesc = new ImageView(context);
        imageDesc.setImageResource(R.drawable.opguide_estatelist_desc);
        descLayout.addView(imageDesc, ScreenUtils.createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int dp4 = ScreenUtils.dipToPx(4);
        int dp2 = ScreenUtils.dipToPx(2);
        // 8dp, so the button gets 16dp horizontal and 8dp vertical padding.
        int padding = dp4 + dp4;

        TextView tvKnow = new TextView(context);
        tvKnow.setText("知道了");
        tvKnow.setTextSize(16);
        tvKnow.setTextColor(Color.WHITE);
        tvKnow.setBackgroundDrawable(BitmapUtils.createRoundedDrawable(0, dp4, dp2, Color.WHITE));
        tvKnow.setPadding(padding + padding, padding, padding + padding, padding);

        lParams = ScreenUtils.createLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.topMargin = innerPadding;

        descLayout.addView(tvKnow, lParams);

        // Any tap on the overlay dismisses it. The button has no listener of its own, so it relies
        // on this one.
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseDraneRen.resetLayout(overlay);
            }
        });

        overlay.addView(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Packs the search type (as a string) and keyword into relation data; onActivityCreated reads
     * them back under "Type" and "Search".
     */
    public static DataHolder buildSearchArgs(BaseFragment caller, int searchType, String keyword) {
        DataHolder holder = new DataHolder();
        DataNode relationData = new DataNode();
        relationData.putValue("Type", "" + searchType);
        relationData.putValue("Search", keyword);
        setRelationData(caller.getMyData(), holder, relationData);
        return holder;
    }

    /**
     * Per-row view cache stored as the row's tag. position is rewritten on every bind so the
     * shared click listener resolves the current entry.
     */
    private static class ItemHolder {
        private int position; // cached position
        private ImageView headerImage;
        private TextView titleView;
        private TextView priceView;
        private TextView unitView;
        private LinearLayout tagsLayout;
        private TextView descView;
        private TextView specialView;
        private LinearLayout arrowContent;
        private View addressLayout;
        private LinearLayout referralButton;
        private LinearLayout focusButton;
        private LinearLayout browseButton;
        private LinearLayout shareButton;
        private TextView referralCountView;
        private TextView focusCountView;
        private TextView browseCountView;
        private TextView shareCountView;
        private ImageView focusIcon;
    }

    /**
     * Expects a row whose child 0 is an ImageView and child 1 a TextView, as createFeatureRow
     * builds. An icon appears only for the two recognised feature names and is hidden for any
     * other or empty name. The value text is always set.
     */
    private void bindFeatureTag(ViewGroup layout, DataNode item) {
        String name = item.getRawValue("name");
        if (CommonUtils.isEmptyString(name)) {
            layout.getChildAt(0).setVisibility(View.GONE);
        } else if ("地铁".equals(name)) {
            ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_subway);
            layout.getChildAt(0).setVisibility(View.VISIBLE);
        } else if ("学校".equals(name)) {
            ((ImageView) layout.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_school);
            layout.getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            layout.getChildAt(0).setVisibility(View.GONE);
        }
        ((TextView) layout.getChildAt(1)).setText(item.getRawValue("value"));
    }

    /**
     * Adds the department conditions for the selected menu entry, matched by reference against
     * carList. A selection that matches no entry adds no department condition. Entries 1 and 2
     * also restrict CityName.
     */
    private void applyDepartFilter(SearchQuery.QueryBuilder builder) {
        DataNode item = departMenu.getSelectItem();
        if (item == carList.get(0)) {
            builder.addLike("EstateDepartPath", App.companyPath);
            // Entry 0 keeps everything under the company path except the path given here.
            builder.addNotLike("EstateDepartPath", "001.018");
        } else if (item == carList.get(1)) {
            builder.addLike("EstateDepartPath", "500.001"); // filter depart path with query key
            builder.addEqual("CityName", "深圳"); // and city name
        } else if (item == carList.get(2)) {
            builder.addLike("EstateDepartPath", "500.002"); // filter depart path with query key
            builder.addEqual("CityName", "深圳"); // and city name
        } else if (item == carList.get(3)) {
            builder.addLike("EstateDepartPath", "500.003"); // overseas
        } else if (item == carList.get(4)) {
            builder.addEqual("ShenZhenNearEstate", "ShenZhenNearEstate"); // set flag for query
        }
    }

    /**
     * The block's children alternate: a feature row at each even index and a divider after it at
     * the odd index. The last divider in use is hidden. For example, 3 items with 4 existing
     * children take the else path. Children 0 and 2 are rebound, then a new row (index 4) and
     * divider (index 5) are appended, and child 5 is hidden because it follows the last item.
     */
    private void bindAdditionalRows(ItemHolder holder, DataNode item) {
        List<DataNode> additionalItems = item.getChildren("Additional");
        // No additional items hides the whole block.
        if (additionalItems == null || 0 == additionalItems.size()) {
            holder.arrowContent.setVisibility(View.GONE);
            return;
        }
        // more child views than the items need
        if (additionalItems.size() + additionalItems.size() < holder.arrowContent.getChildCount()) {
            int maxLength = holder.arrowContent.getChildCount();
            int nSize = additionalItems.size();
            int index = 0;
            for (int i = 0; i < maxLength; i += 2) {
                if (index < nSize) {
                    bindFeatureTag((ViewGroup) holder.arrowContent.getChildAt(i), additionalItems.get(index));
                    holder.arrowContent.getChildAt(i).setVisibility(View.VISIBLE);
                    // is last line?
                    if (index + 1 < nSize) {
                        holder.arrowContent.getChildAt(i + 1).setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowContent.getChildAt(i + 1).setVisibility(View.GONE);
                    }
                } else {
                    holder.arrowContent.getChildAt(i).setVisibility(View.GONE);
                    // CLEANUP slice
                    if (i + 1 < maxLength) {
                        holder.arrowContent.getChildAt(i + 1).setVisibility(View.GONE);
                    }
                }
                index++;
            }
        } else {
            int nSize = additionalItems.size();
            int maxLength = holder.arrowContent.getChildCount();
            for (int j = 0; j < nSize; j++) {
                if ((j + j) < maxLength) {
                    bindFeatureTag((ViewGroup) holder.arrowContent.getChildAt(j + j), additionalItems.get(j));
                    holder.arrowContent.getChildAt(j + j).setVisibility(View.VISIBLE);
                } else {
                    LinearLayout featureLayout = createFeatureRow();
                    holder.arrowContent.addView(featureLayout);
                    bindFeatureTag(featureLayout, additionalItems.get(j));
                }
                // update slice / divider
                if (j + j + 1 < maxLength) {
                    if (j + 1 >= nSize) {
                        holder.arrowContent.getChildAt(j + j + 1).setVisibility(View.GONE);
                    } else {
                        holder.arrowContent.getChildAt(j + j + 1).setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.arrowContent.addView(createDividerLine(), fullWidthParams);
                    if (j + 1 >= nSize) {
                        holder.arrowContent.getChildAt(j + j + 1).setVisibility(View.GONE);
                    }
                }
            }
        }
        // Reached by both paths, so any non-empty list shows the block.
        holder.arrowContent.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the clear button when the keyword is empty, using INVISIBLE so the title layout keeps
     * its space.
     */
    private void setTitle(String keyword) {
        TextView tvTitle = (TextView) titleBar.findViewById(R.id.titlebar_title);
        tvTitle.setText(keyword);
        if (CommonUtils.isEmptyString(keyword)) {
            titleBar.findViewById(R.id.titlebar_clear).setVisibility(View.INVISIBLE);
        } else {
            titleBar.findViewById(R.id.titlebar_clear).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The target state is the inverse of IsConcern. Following is sent straight away, while
     * unfollowing asks for confirmation first. On success the callback updates the flag and count
     * locally instead of reloading the page.
     */
    private void toggleConcern(final DataNode item) {
        boolean isFollow = !item.isChecked("IsConcern");
        final boolean focus = isFollow;
        final CompletionCallback callback = new CompletionCallback() {
            @Override
            public void completed(Result result) {
                if (result.isSuccess()) {
                    item.putValue("IsConcern", focus ? "1" : "0");
                    // A missing or non-numeric count counts as 0. For example, "5" becomes "4"
                    // when unfollowing, and a blank count becomes "1" when following.
                    item.putValue("FocusCount", "" + (NumberUtils.parseIntOrZero(item.getRawValue("FocusCount")) + (focus ? +1 : -1)));
                    adapter.notifyDataSetChanged();
                    DialogUtils.showToast(
                            context,
                            result.getMessage()
                    );
                } else {
                    result.show(context);
                }
            }
        };
        if (isFollow) {
            FollowHelper.followOrUnfollow(
                    getFragment(),
                    focus,
                    item.getRawValue("EstateID"),
                    item.getRawValue("EstateName"),
                    callback);
        } else {
            // The negative listener is null, so cancelling the dialog changes nothing.
            DialogUtils.showConfirm(
                    context,
                    "是否取消关注？",
                    new DialogUtils.ClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FollowHelper.followOrUnfollow(
                                    getFragment(),
                                    focus,
                                    item.getRawValue("EstateID"),
                                    item.getRawValue("EstateName"),
                                    callback);
                        }
                    },
                    null
            );
        }
    }

    /**
     * Builds a feature row with an icon at child 0 and text at child 1, the indices bindFeatureTag
     * reads.
     */
    private LinearLayout createFeatureRow() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(0, dividerPadding, 0, dividerPadding);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        layout.addView(imageView, iconParams);

        TextView textView = new TextView(context);
        textView.setTextSize(itemTextSize);
        textView.setTextColor(itemTextColor);
        textView.setPadding(dividerPadding, 0, 0, 0);
        layout.addView(textView);

        return layout;
    }

    /**
     * Inflated without a parent; the caller adds it to the row block with fullWidthParams.
     */
    private View createDividerLine() {
        View view = getLayoutInflater().inflate(R.layout.ch___line_dash, null);
        view.setBackgroundDrawable(null);
        return view;
    }

    /**
     * Picks the list name by reference against entries 3 and 4. Every other selection gets the
     * general name. The result is sent as both ConditionName and ShowTop.
     */
    private String getRefListName() {
        return carList.get(3) == departMenu.getSelectItem() ? "RefOverseasEstListAll" : (carList.get(4) == departMenu.getSelectItem() ? "RefOtherEstListAll" : "RefEstateListAll");
    }

    /**
     * A clause of the form "field desc" sent as StrorderInfo. Type 1 gives null, so the condition
     * is omitted. Because default sits above case 12, any unlisted type falls through to the same
     * "DateOpen desc" as 12.
     */
    private String getSortOrderInfo() {
        String pOrderByField; // order field
        switch (listType) {
            case 1:
                pOrderByField = null;
                break;
            case 10:
                pOrderByField = "ReferralCount desc";
                break;
            case 11:
                pOrderByField = "IntroPoint1 desc";
                break;
            default:
            case 12:
                pOrderByField = "DateOpen desc";
                break;
        }
        return pOrderByField;
    }

    /**
     * Inflates one row and wires its clickable parts to itemClickListener, tagging each with the
     * holder so the listener can find the row.
     */
    @Override
    public View createView(Context context, int position, LayoutInflater inflater, DataNode item) {
        View view = inflater.inflate(R.layout.ch__item__looking_new, null);
        ItemHolder holder = new ItemHolder();
        view.setTag(holder);

        holder.headerImage = (ImageView) view.findViewById(R.id.inner_header);
        holder.unitView = (TextView) view.findViewById(R.id.inner_unit);
        holder.titleView = (TextView) view.findViewById(R.id.inner_title);
        holder.priceView = (TextView) view.findViewById(R.id.inner_price);
        holder.tagsLayout = (LinearLayout) view.findViewById(R.id.inner_tabs);
        holder.descView = (TextView) view.findViewById(R.id.inner_desc);
        holder.specialView = (TextView) view.findViewById(R.id.inner_special);
        holder.arrowContent = (LinearLayout) view.findViewById(R.id.inner_arrow_content);

        holder.addressLayout = view.findViewById(R.id.layout_address);
        holder.addressLayout.setOnClickListener(itemClickListener);
        holder.addressLayout.setTag(holder);

        holder.referralButton = (LinearLayout) view.findViewById(R.id.inner_btn);
        holder.focusButton = (LinearLayout) view.findViewById(R.id.inner_btn_2);
        holder.browseButton = (LinearLayout) view.findViewById(R.id.inner_btn_3);
        holder.shareButton = (LinearLayout) view.findViewById(R.id.inner_btn_4);

        // Each action button is assumed to hold its icon at child 0 and its count text at child 1.
        holder.referralCountView = (TextView) holder.referralButton.getChildAt(1);
        holder.focusCountView = (TextView) holder.focusButton.getChildAt(1);
        holder.browseCountView = (TextView) holder.browseButton.getChildAt(1);
        holder.shareCountView = (TextView) holder.shareButton.getChildAt(1);
        holder.focusIcon = (ImageView) holder.focusButton.getChildAt(0);

        holder.tagsLayout.setOnClickListener(itemClickListener);
        holder.tagsLayout.setTag(holder);

        // Users whose UserType is "4" do not get the referral button wired to the listener.
        if (!"4".equals(App.roleItem.getRawValue("UserType"))) {
            holder.referralButton.setOnClickListener(itemClickListener);
            holder.referralButton.setTag(holder);
        }
        holder.focusButton.setOnClickListener(itemClickListener);
        holder.focusButton.setTag(holder);
        holder.browseButton.setOnClickListener(itemClickListener);
        holder.browseButton.setTag(holder);
        holder.shareButton.setOnClickListener(itemClickListener);
        holder.shareButton.setTag(holder);

        // The share count is never shown, which is why it is left out of the minimum-width
        // settings below.
        holder.shareCountView.setVisibility(View.GONE);

        // The hint shows "0" whenever a count field is bound to an empty value.
        holder.referralCountView.setHint("0");
        holder.focusCountView.setHint("0");
        holder.browseCountView.setHint("0");
        holder.shareCountView.setHint("0");

        holder.referralCountView.setMinEms(2);
        holder.focusCountView.setMinEms(2);
        holder.browseCountView.setMinEms(2);

        ((ImageView) holder.referralButton.getChildAt(0)).setImageResource(R.drawable.ch__state_referral);
        ((ImageView) holder.focusButton.getChildAt(0)).setImageResource(R.drawable.ch__state_focus);
        ((ImageView) holder.browseButton.getChildAt(0)).setImageResource(R.drawable.ch__state_browser);
        ((ImageView) holder.shareButton.getChildAt(0)).setImageResource(R.drawable.ch__state_share);

        view.setOnClickListener(itemClickListener);

        return view;
    }

    /**
     * Fills a recycled row from the entry. It depends on tagStyler, which onPageLoaded creates
     * before handing the result to the base class.
     */
    @Override
    public View bindView(Context context, int position, View view, DataNode item) {

        ItemHolder holder = (ItemHolder) view.getTag();
        holder.position = position;

        holder.titleView.setText(item.getRawValue("EstateName"));
        holder.priceView.setText(item.getRawValue("APrice"));
        holder.descView.setText(item.getRawValue("Address"));
        holder.specialView.setText(item.getRawValue("IntroPoint"));
        holder.specialView.setTextColor(ColorPalette.ORANGE);

        // The unit appears only when APrice parses as an integer; any other price text is shown
        // with no unit.
        if (NumberUtils.isInteger(item.getRawValue("APrice"))) {
            holder.unitView.setText(item.getRawValue("APriceUnits"));
        } else {
            holder.unitView.setText("");
        }

        holder.referralCountView.setText(item.getRawValue("ReferralCount"));
        holder.focusCountView.setText(item.getRawValue("FocusCount"));
        holder.browseCountView.setText(item.getRawValue("BrowseCount"));

        // The focus icon reflects IsConcern, which toggleConcern updates before refreshing the
        // adapter.
        holder.focusIcon.setImageResource(item.isChecked("IsConcern") ? R.drawable.ch__state_focus_active : R.drawable.ch__state_focus);

        tagStyler.bindTags(holder.tagsLayout, item.getRawValue("Tag_Info"));

        bindAdditionalRows(holder, item);

        // While flinging, the image is set to the placeholder with no URL. onScrollIdle later
        // notifies the adapter so visible rows rebind with real thumbnails.
        if (loadThumbs) {
            imageLoader.displayImage(getDownloadUrlForEstateThumb(item.getRawValue("Default_Img")), holder.headerImage, true);
        } else {
            imageLoader.displayImage(null, holder.headerImage, R.drawable.bg_default_photo);
        }

        return view;
    }

    /**
     * Builds and sends one page query. The adapter is emptied through runOnUiThread because
     * adapter changes are made on the UI thread.
     */
    @Override
    protected Result requestPage(SafeTask task, int page, boolean clean) {

        // Normally starts from the pull-down menu's conditions. After a department change it
        // starts from a bare builder that includes query terms.
        QueryBuilder builder = createPullDownMenu();
        if (reloadPending) {
            builder = new QueryBuilder();
            builder.setIncludeQueryTerms(true);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(null);
                }
            });
        }
        builder.setPageIndex(page);

        builder.addEqual("ShowToSc", "1");
        builder.addEqual("QueryCompanyPath", App.companyPath); // query company path
        applyDepartFilter(builder);
        // Without a chosen city, the city code saved in preferences is used.
        if (selectedCity == null) {
            String cityPath = PreferenceScope.System.getString(context, "CityCode"); // find by local city path
            builder.addExtraCondition("CityCode", cityPath);
        } else {
            builder.addExtraCondition("CityCode", selectedCity.getRawValue("Path"));
        }

        if (!CommonUtils.isEmptyString(searchKeyword)) {
            builder.addPyQuery("Spell", searchKeyword);
        }

        // The default ordering for listType applies only when the user has set no search
        // conditions. Type 12 also limits results to the open-date window.
        if (!hasSearchCondition()) {
            String orderField = getOrderBy();
            if (!CommonUtils.isEmptyString(orderField)) {
                builder.addEqual("OrderBy", orderField);
                if (listType == 12) {
                    builder.addEqual("Open_Date", getOpenDateFilter());
                }
            }
        }
        builder.addExtraCondition("ConditionName", getRefListName());
        builder.addExtraCondition("ShowTop", getRefListName());
        String orderInfo = getSortOrderInfo();
        if (!CommonUtils.isEmptyString(orderInfo)) {
            builder.addExtraCondition("StrorderInfo", orderInfo);
        }
        // Requests the city list only until onPageLoaded has cached one.
        if (cityItems == null) {
            builder.addExtraCondition("IsGetCityQueryTerms", "1");
        }

        return App.sessionManager.getMobileApi().getMobileEstateListAllExpand(builder.toJson());
    }

    /**
     * Fetches a single estate by EstateID with the same filters as requestPage, so a refreshed row
     * matches what the list shows. It never resets the list or requests cities.
     */
    @Override
    protected Result requestItem(SafeTask task, DataNode item) {
        QueryBuilder builder = createPullDownMenu();
        builder.setPageIndex(1);
        builder.addEqual("EstateID", item.getRawValue("EstateID"));
        builder.addEqual("ShowToSc", "1");
        builder.addEqual("QueryCompanyPath", App.companyPath); // query company path
        applyDepartFilter(builder);
        if (selectedCity == null) {
            String cityPath = PreferenceScope.System.getString(context, "CityCode"); // find by local city path
            builder.addExtraCondition("CityCode", cityPath);
        } else {
            builder.addExtraCondition("CityCode", selectedCity.getRawValue("Path"));
        }

        if (!CommonUtils.isEmptyString(searchKeyword)) {
            builder.addPyQuery("Spell", searchKeyword);
        }

        if (!hasSearchCondition()) {
            String orderField = getOrderBy();
            if (!CommonUtils.isEmptyString(orderField)) {
                builder.addEqual("OrderBy", orderField);
                if (listType == 12) {
                    builder.addEqual("Open_Date", getOpenDateFilter());
                }
            }
        }
        builder.addExtraCondition("ConditionName", getRefListName());
        builder.addExtraCondition("ShowTop", getRefListName());
        String orderInfo = getSortOrderInfo();
        if (!CommonUtils.isEmptyString(orderInfo)) {
            builder.addExtraCondition("StrorderInfo", orderInfo);
        }
        return App.sessionManager.getMobileApi().getMobileEstateListAllExpand(builder.toJson());
    }

    /**
     * Runs in a fixed order: tag styling and the city list are set up first, then the reload flag
     * is handled, and only then does the base class show the items.
     */
    @Override
    public void onPageLoaded(Result result) {
        if (tagStyler == null) {
            tagStyler = new TagBinder(result.getData().getChildren("FeatureColor"));
            tagStyler.setTextSize(8);
            tagStyler.setCornerRadius(ScreenUtils.getDimensionSize(R.dimen.dp_6));
            tagStyler.setHorizontalPadding(ScreenUtils.getDimensionSize(R.dimen.dp_6));
        }
        if (cityItems == null) {
            // The list is saved to bundle even when the response lacks it, so a missing list stays
            // null and later pages keep requesting it.
            cityItems = result.getData().getChildren("SearchCityItem");
            bundle.putList("SearchCityItem", cityItems);
            if (cityItems != null) {
                String companyPath = App.companyPath;
                DataNode selectItem = null;
                // Selects the city whose Path equals the company path, or null when none matches.
                for (int j = 0, k = cityItems.size(); j < k; j++) {
                    if (companyPath.equals(cityItems.get(j).getRawValue("Path"))) {
                        selectItem = cityItems.get(j);
                        break;
                    }
                }
                selectedCity = selectItem;
                bundle.putData("SearchCityItem", selectedCity);
                refreshCityLabel();
            }
        } else {
            refreshCityLabel();
        }
        if (result.isSuccess()) {
            // After a successful reload the old rows are cleared once more, but only when the
            // condition view has children, and the flag is then reset.
            if (reloadPending && getConditionView().getChildCount() > 0) {
                adapter.setItems(null);
            }
            reloadPending = false;
        }
        super.onPageLoaded(result);
        if (result.isSuccess()) {
            showGuideOverlay();
        }
    }

    /**
     * Aligns the condition view with the implicit ordering. For example, listType 10 selects the
     * OrderBy item whose Value is "ReferralCount*DESC". Nothing changes when the group or value is
     * absent.
     */
    @Override
    public void onSearchItemsChanged(List<DataNode> list) {
        // test select order field
        DataNode pOrder = null;
        for (int j = 0, k = list.size(); j < k; j++) {
            if ("OrderBy".equals(list.get(j).getRawValue("OpField"))) {
                pOrder = list.get(j);
                break;
            }
        }
        if (pOrder != null) {
            String orderField = getOrderBy();
            if (!CommonUtils.isEmptyString(orderField)) {
                List<DataNode> orderItems = pOrder.getChildren("Item");
                // Assumes the OrderBy group always carries "Item" children.
                int k = orderItems.size();
                for (int j = 0; j < k; j++) {
                    if (orderItems.get(j).getValueOrEmpty("Value").equals(orderField)) {
                        getConditionView().setLevel(pOrder, orderItems.get(j));
                        break;
                    }
                }
            }
        }
        // test select filter date
        if (listType == 12) {
            // Item OpField=="Open_Date"
            DataNode pFilter = null;
            for (int j = 0, k = list.size(); j < k; j++) {
                if ("Open_Date".equals(list.get(j).getRawValue("OpField"))) {
                    pFilter = list.get(j);
                    break;
                }
            }
            if (pFilter != null) {
                String pOpenDate = getOpenDateFilter();
                if (!CommonUtils.isEmptyString(pOpenDate)) {
                    List<DataNode> filterItems = pFilter.getChildren("Item");
                    for (int j = 0, k = filterItems.size(); j < k; j++) {
                        if (filterItems.get(j).getValueOrEmpty("Value").equals(pOpenDate)) {
                            getConditionView().setLevel(pFilter, filterItems.get(j));
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * New data always loads thumbnails, even if the last scroll ended in a fling.
     */
    @Override
    public void showItems(List<DataNode> entries, boolean append) {
        loadThumbs = true;
        super.showItems(entries, append);
    }

    /**
     * The title bar is added only once, and the department menu is attached before the base class
     * builds its views.
     */
    @Override
    public void initViews() {
        if (titleBar == null) {
            titleBar = addTitlebar(1, "请输入楼盘", true);
            titleBar.findViewById(R.id.titlebar_clear).setOnClickListener(this);
            setTitle(searchKeyword);
        }

        initDepartMenu();

        super.initViews();
        listView.setBackgroundColor(ColorPalette.SMOKE_WHITE);
        listView.setDividerHeight(ScreenUtils.getDimensionSize(R.dimen.dp_12));

    }

    /**
     * Back handling. Closing the condition menu or the guide overlay returns false; only the base
     * class result can return true.
     */
    @Override
    public boolean isOK() {
        boolean handled = false;
        if (refreshIfEmpty()) {
            closeConditionMenu();
        } else if (getMainPullupmenuView().isShown()) {
            BaseDraneRen.resetLayout(getMainPullupmenuView());
        } else {
            handled = super.isOK();
        }
        return handled;
    }

    @Override
    public void onScrollFling() {
        loadThumbs = false;
    }

    /**
     * Re-enables thumbnails and rebinds visible rows so those skipped during the fling now load.
     */
    @Override
    public void onScrollIdle() {
        loadThumbs = true;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollTouch() {
        loadThumbs = true;
    }

    @Override
    public String getEmptyText() {
        return "没有找到楼盘信息";
    }

    /**
     * Matches estates whose Open_Date is 0 to 3 month boundaries after the current date, according
     * to DATEDIFF.
     */
    public String getOpenDateFilter() {
        return "DATEDIFF(mm,GETDATE(),Open_Date)>=0 AND DATEDIFF(mm,GETDATE(),Open_Date)<=3";
    }

    /**
     * Values use the "field*DESC" form and must equal a condition item's Value for
     * onSearchItemsChanged to select it. Type 1 gives null (no OrderBy), and any unlisted type
     * gives the same value as 12.
     */
    public String getOrderBy() {
        String orderField; // order field
        switch (listType) {
            case 1:
                orderField = null;
                break;
            case 10:
                orderField = "ReferralCount*DESC";
                break;
            case 11:
                orderField = "RefIntroPoint*DESC";
                break;
            case 12:
                orderField = "Open_Date*DESC";
                break;
            default:
                orderField = "Open_Date*DESC";
                break;
        }
        return orderField;
    }

    /**
     * Reads the relation data from the bundle backup and restores the cached city state before
     * super, so these fields are ready for the base class's setup.
     */
    @Override
    public void onActivityCreated(int transitType, Bundle bundle) {
        relationData = getRelationData(this.bundle.getBackup());
        listType = NumberUtils.parseIntOrZero(relationData.getRawValue("Type"));
        searchKeyword = relationData.getValueOrEmpty("Search");
        cityItems = this.bundle.getList("SearchCityItem");
        selectedCity = this.bundle.getItem("SearchCityItem");
        super.onActivityCreated(transitType, bundle);

        if (!CommonUtils.isEmptyString(searchKeyword)) {
            setTitle(searchKeyword);
        }
        restoreState();
    }

    /**
     * Clearing the keyword reloads the first page right away. The map opens only when the login
     * settings hold a non-zero coordinate; if both are 0 a toast is shown instead.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back:
                exit();
                break;
            case R.id.titlebar_layout_center:
                to(SearchFragment.class, SearchFragment.newArguments(getFragment(), 1, searchKeyword));
                break;
            case R.id.titlebar_clear:
                searchKeyword = "";
                setTitle(searchKeyword);
                loadInitialPage();
                break;
            case R.id.titlebar_other:
                if (NumberUtils.parseDoubleOrZero(App.getSetting("YPoint")) == 0d
                        && NumberUtils.parseDoubleOrZero(App.getSetting("XPoint")) == 0d) {
                    DialogUtils.showToast(context, "登录的时候没有返回经纬度信息");
                } else {
                    to(MapHouseFragment.class, MapHouseFragment.createRelationData(getFragment(), null));
                }
                break;
        }
    }

    /**
     * With no cached data, the first page loads. On return with a success result, "2" reruns the
     * search with the returned keyword and "21" loads the returned item's detail. Otherwise the
     * last clicked entry is refetched and its bundle slot cleared.
     */
    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        if (!hasCachedData()) {
            loadInitialPage();
        } else {
            DataNode navData = getRelationData(bundle.getData());
            if (isResultSuccess(navData)) {
                setResultSuccess(navData, Activity.RESULT_OK);
                if (compareResultResponse(navData, "2")) {
                    searchKeyword = navData.getRawValue("Search");
                    setTitle(searchKeyword);
                    loadInitialPage();
                } else if (compareResultResponse(navData, "21")) {
                    loadDetail(navData.getChild("_Data"));
                }
            } else {
                DataNode selectedItem = bundle.getItem("_SelectItem");
                bundle.putData("_SelectItem", (DataNode) null);
                fetchDetail(selectedItem, false);
            }
        }
        departMenu.alignMarker(1);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && layoutRoot != null) {
            setStatusBarColorDefault();
        }
    }

    /**
     * Keeps the latest keyword, including a cleared one, in the relation data for when the
     * fragment is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        relationData.putValue("Search", searchKeyword);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (departMenu != null) {
            departMenu.reselect();
        }
        setStatusBarColorDefault();
    }

    /**
     * The menu label at index 4 shows the selected city's name, or that entry's own Name when no
     * city is selected.
     */
    public void refreshCityLabel() {
        if (selectedCity != null) {
            departMenu.setItemText(4, selectedCity.getRawValue("CityName"));
        } else {
            departMenu.setItemText(4, carList.get(4).getRawValue("Name"));
        }
    }

}
