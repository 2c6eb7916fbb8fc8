/*
 * Shows the current employee's followed estates as a paged list whose rows can be swiped open to
 * reveal a delete button. Pages are fetched through the mobile API with an EmpID filter. Each row
 * is inflated once in createView, which caches its child views in an ItemHolder stored as the tag,
 * and is refilled in bindView. One shared click listener dispatches on which cached view was hit:
 * it opens another fragment, shares the estate, or unfollows it after a confirm. Scroll callbacks
 * toggle loadImages so thumbnails are skipped during a fling and loaded once the list settles.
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
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.wxapi.ShareUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.FollowHelper;
import com.cyrotor.other.centahouse.PagedListFragment;
import com.cyrotor.other.centahouse.SwipeListAdapter;
import com.cyrotor.other.centahouse.TagBinder;
import com.cyrotor.other.centahouse.fragment.notmix.CH_EstateInfoFragment;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.other.centahouse.util.SearchQuery;
import com.daimajia.swipe.SwipeLayout;

import java.util.List;

/**
 * This fragment supplies its own rows: initViews passes it to the SwipeListAdapter, which calls
 * createView and bindView here.
 */
public class AttentionFragment extends PagedListFragment {

    private View titleBar;
    private SafeTask task;

    /**
     * Stays null until the first onPageLoaded. After that it styles the tag chips placed in each
     * row's tabsLayout.
     */
    private TagBinder tagBinder;

    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Every view wired to this listener has the ItemHolder as its tag, set in createView.
            // Views without one would throw here. holder.position is set in bindView, so the data
            // is always the item last bound to this row.
            ItemHolder holder = (ItemHolder) v.getTag();
            DataNode data = (DataNode) adapter.getItemAt(holder.position);
            // Views are matched by identity in this order. tabsLayout and the swipe layout's
            // second child match no branch, so they reach the final else.
            if (v == holder.addressView) {
                //checkMapInfo
                to(NearbyMapFragment.class, NearbyMapFragment.createRelationData(getFragment(), data));
            } else if (holder.deleteButton == v) {
                //unfollow
                unfollowEstate(holder, data);
            } else if (v == holder.referralButton) {
                to(AddReferralFragment.class, AddReferralFragment.createReferralRelation(getFragment(), data));
            } else if (v == holder.focusButton) {
                // the focus button has no action
            } else if (v == holder.browseButton) {
                to(BrowseListFragment.class, BrowseListFragment.createBrowseRelation(getFragment(), data));
            } else if (v == holder.shareButton) {
                DataNode node = ShareUtils.buildShareData(data.getRawValue("EstateName"),
                        CH_EstateInfoFragment.getEstateUrl(context, data.getRawValue("EstateID")),
                        BaseFragment.getDownloadUrlForEstateThumb(data.getRawValue("Default_Img")),
                        data.getRawValue("SellingPoint"));
                ShareUtils.share(getMyBaseAct(), node);
            } else {
                // This default branch opens the estate detail. It serves both the tag strip and
                // the row surface.
                to(CH_EstateInfoFragment.class, CH_EstateInfoFragment.newInstance(getFragment(), data.getRawValue("EstateID"), data));
            }
        }
    };
    /**
     * Set to false by a fling and back to true by touch, idle or showItems. bindView reads it to
     * choose between the real thumbnail and the placeholder.
     */
    private boolean loadImages = true;
    private ImageLoader imageLoader;
    private int itemPadding;
    private int subTextSize;
    private int hintColor;
    /**
     * The same params object is passed to every icon that createItemLayout adds, so all feature
     * icons share one size.
     */
    private LinearLayout.LayoutParams iconParams;
    private LinearLayout.LayoutParams dividerParams;

    {
        // The instance initializer runs before any constructor body, so these values are ready
        // before the first row is created.
        imageLoader = new ImageLoader(App.getContext());
        itemPadding = ScreenUtils.getDimensionSize(R.dimen.dp_4);
        subTextSize = 10;
        hintColor = ScreenUtils.getColorValue(R.color.text_c0c0c0);
        iconParams = ScreenUtils.createLayoutParams(ScreenUtils.getDimensionSize(R.dimen.dp_10),
                ScreenUtils.getDimensionSize(R.dimen.dp_10));
        // Zero height, and createDivider clears the background: the dividers only keep the
        // alternating feature/divider order of the children and are never drawn.
        dividerParams = ScreenUtils.createLayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0);
    }

    /**
     * Expects a layout built by createItemLayout, with child 0 the icon and child 1 the text. Only
     * the two recognised names get an icon; an empty or any other name hides the icon but still
     * shows the value text.
     */
    private void bindFeature(ViewGroup container, DataNode data) {
        String nameKey = data.getRawValue("name");
        if (CommonUtils.isEmptyString(nameKey)) {
            container.getChildAt(0).setVisibility(View.GONE);
        } else if ("地铁".equals(nameKey)) {
            ((ImageView) container.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_subway);
            container.getChildAt(0).setVisibility(View.VISIBLE);
        } else if ("学校".equals(nameKey)) {
            ((ImageView) container.getChildAt(0)).setImageResource(R.drawable.ch__ic_feature_school);
            container.getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            container.getChildAt(0).setVisibility(View.GONE);
        }
        ((TextView) container.getChildAt(1)).setText(data.getRawValue("value"));
    }

    /**
     * The confirm dialog has no cancel handler, so declining does nothing. On success the row is
     * closed with the swipe layout's close(false), then the node is removed from the adapter.
     * The holder is captured by the callback, so the same view must still show this item when the
     * reply arrives.
     */
    private void unfollowEstate(final ItemHolder holder, final DataNode data) {
        // The callback is built up front but only runs after the user confirms and the follow
        // request completes.
        final FollowHelper.CompletionCallback callback = new FollowHelper.CompletionCallback() {

            @Override
            public void completed(Result result) {
                if (result.isSuccess()) {
                    // The row is closed before the item is removed, so the row view is not left
                    // swiped open when the list redraws.
                    holder.swipeLayout.close(false);
                    DialogUtils.showToast(context, result.getMessage());
                    adapter.removeItem(data);
                } else {
                    result.show(context);
                }
            }
        };
        DialogUtils.showConfirm(context, "是否取消关注？", new DialogUtils.ClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                FollowHelper.followOrUnfollow(
                        getFragment(),
                        false,
                        data.getRawValue("EstateID"),
                        data.getRawValue("EstateName"),
                        callback);
            }
        }, null);
    }

    /**
     * arrowContent holds alternating children: even indices are feature rows and odd indices are
     * dividers. The divider after a feature is visible only when another feature follows. Rows are
     * reused across binds, so surplus children from an earlier, longer item must be hidden.
     */
    private void bindAdditional(ItemHolder holder, DataNode data) {
        List<DataNode> additional = data.getChildren("Additional");
        // With no entries the whole block is hidden. The old children are left as they are and get
        // rebound on the next item that has entries.
        if (additional == null || additional.size() == 0) {
            holder.arrowContent.setVisibility(View.GONE);
            return;
        }

        // This branch runs when there are fewer features than existing pairs. Example: 2 features
        // and 6 children. With i=0, child 0 is bound and divider 1 is shown. With i=2, child 2 is
        // bound and divider 3 is hidden because it is last. With i=4, both child 4 and child 5 are
        // hidden.
        if (additional.size() + additional.size() < holder.arrowContent.getChildCount()) {
            int childCount = holder.arrowContent.getChildCount();
            int size = additional.size();
            for (int i = 0, j = 0; i < childCount; i += 2, j++) {
                if (j < size) {
                    View v = holder.arrowContent.getChildAt(i);
                    bindFeature((ViewGroup) v, additional.get(j));
                    v.setVisibility(View.VISIBLE);
                    if (j + 1 < size) {
                        holder.arrowContent.getChildAt(i + 1).setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowContent.getChildAt(i + 1).setVisibility(View.GONE);
                    }
                } else {
                    holder.arrowContent.getChildAt(i).setVisibility(View.GONE);
                    // This guard protects against an odd child count, where the final feature
                    // would have no divider after it.
                    if (i + 1 < childCount) {
                        holder.arrowContent.getChildAt(i + 1).setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // This branch runs when there are at least as many features as existing pairs, so
            // nothing needs hiding, only reuse and appending. Example: 3 features and 2 children.
            // Pair 0 is reused and its divider shown. Features 1 and 2 are created and appended as
            // children 2 and 4, with dividers 3 and 5; divider 5 is hidden.
            int size = additional.size();
            int childCount = holder.arrowContent.getChildCount();
            for (int i = 0; i < size; i++) {
                // childCount is a snapshot taken before any appends. Appended children always land
                // at indices at or above it, so the stale count still routes each index to reuse
                // or append correctly.
                if (i + i < childCount) {
                    View v = holder.arrowContent.getChildAt(i + i);
                    bindFeature((ViewGroup) v, additional.get(i));
                    v.setVisibility(View.VISIBLE);
                } else {
                    View v = createItemLayout();
                    holder.arrowContent.addView(v);
                    bindFeature((ViewGroup) v, additional.get(i));
                }
                if (i + i + 1 < childCount) {
                    if (i + 1 >= size) {
                        holder.arrowContent.getChildAt(i + i + 1).setVisibility(View.GONE);
                    } else {
                        holder.arrowContent.getChildAt(i + i + 1).setVisibility(View.VISIBLE);
                    }
                } else {
                    // A new divider is visible by default, so it is only hidden when its feature
                    // is the last one.
                    holder.arrowContent.addView(createDivider(), dividerParams);
                    if (i + 1 >= size) {
                        holder.arrowContent.getChildAt(i + i + 1).setVisibility(View.GONE);
                    }
                }
            }
        }
        holder.arrowContent.setVisibility(View.VISIBLE);
    }

    /**
     * Child order matters: bindFeature reads the icon at index 0 and the text at index 1.
     */
    private LinearLayout createItemLayout() {
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setPadding(0, itemPadding, 0, itemPadding);
        ll.setGravity(Gravity.CENTER_VERTICAL);

        ImageView ivLocIcon = new ImageView(context);
        ivLocIcon.setScaleType(ImageView.ScaleType.FIT_START);
        ll.addView(ivLocIcon, iconParams);

        TextView tv = new TextView(context);
        tv.setTextSize(subTextSize);
        tv.setTextColor(hintColor);
        tv.setPadding(itemPadding, 0, 0, 0);
        ll.addView(tv);
        return ll;
    }

    private View createDivider() {
        // Inflating with a null parent drops the XML root's layout params. The caller supplies
        // dividerParams when it adds the view.
        View v = getLayoutInflater().inflate(R.layout.ch___line_dash, null);
        v.setBackgroundDrawable(null);
        return v;
    }

    @Override
    public View createView(Context context, int position, LayoutInflater inflater, DataNode data) {
        // The layout root must be a SwipeLayout, because the view is cast to one further down.
        View view = inflater.inflate(R.layout.ch__mine_my_attention, null);

        ItemHolder holder = new ItemHolder();
        view.setTag(holder);
        holder.headerImage = (ImageView) view.findViewById(R.id.inner_header);
        holder.unitText = (TextView) view.findViewById(R.id.inner_unit);
        holder.titleText = (TextView) view.findViewById(R.id.inner_title);
        holder.priceText = (TextView) view.findViewById(R.id.inner_price);
        holder.tabsLayout = (LinearLayout) view.findViewById(R.id.inner_tabs);
        holder.descText = (TextView) view.findViewById(R.id.inner_desc);
        holder.specialText = (TextView) view.findViewById(R.id.inner_special);
        holder.arrowContent = (LinearLayout) view.findViewById(R.id.inner_arrow_content);
        holder.addressView = view.findViewById(R.id.layout_address);

        holder.referralButton = (LinearLayout) view.findViewById(R.id.inner_btn);
        holder.focusButton = (LinearLayout) view.findViewById(R.id.inner_btn_2);
        holder.browseButton = (LinearLayout) view.findViewById(R.id.inner_btn_3);
        holder.shareButton = (LinearLayout) view.findViewById(R.id.inner_btn_4);
        // Each action button is expected to hold its icon at child 0 and its count text at child
        // 1.
        holder.referralCountText = (TextView) holder.referralButton.getChildAt(1);
        holder.focusCountText = (TextView) holder.focusButton.getChildAt(1);
        holder.browseCountText = (TextView) holder.browseButton.getChildAt(1);
        holder.shareCountText = (TextView) holder.shareButton.getChildAt(1);
        holder.deleteButton = view.findViewById(R.id.inner_btn_del);

        // Every view that gets itemClickListener also gets the holder as its tag, because the
        // listener reads it unconditionally.
        holder.deleteButton.setTag(holder);
        holder.deleteButton.setOnClickListener(itemClickListener);
        holder.tabsLayout.setOnClickListener(itemClickListener);
        holder.tabsLayout.setTag(holder);
        holder.addressView.setOnClickListener(itemClickListener);
        holder.addressView.setTag(holder);
        holder.referralButton.setOnClickListener(itemClickListener);
        holder.referralButton.setTag(holder);
        holder.focusButton.setOnClickListener(itemClickListener);
        holder.focusButton.setTag(holder);
        holder.browseButton.setOnClickListener(itemClickListener);
        holder.browseButton.setTag(holder);
        holder.shareButton.setOnClickListener(itemClickListener);
        holder.shareButton.setTag(holder);

        //hide share count
        holder.shareCountText.setVisibility(View.GONE);
        // The zero hint is shown whenever the bound count text is empty, so a missing count still
        // reads as 0.
        holder.referralCountText.setHint("0");
        holder.focusCountText.setHint("0");
        holder.browseCountText.setHint("0");
        holder.shareCountText.setHint("0");

        holder.referralCountText.setMinEms(2);
        holder.focusCountText.setMinEms(2);
        holder.browseCountText.setMinEms(2);

        ((ImageView) holder.referralButton.getChildAt(0)).setImageResource(R.drawable.ch__state_referral);
        ((ImageView) holder.focusButton.getChildAt(0)).setImageResource(R.drawable.ch__state_focus_active);
        ((ImageView) holder.browseButton.getChildAt(0)).setImageResource(R.drawable.ch__state_browser);
        ((ImageView) holder.shareButton.getChildAt(0)).setImageResource(R.drawable.ch__state_share);

        SwipeLayout swipeLayout = (SwipeLayout) view;
        // The swipe layout's second child gets the listener too, so tapping the row surface opens
        // the estate detail.
        swipeLayout.getChildAt(1).setTag(holder);
        swipeLayout.getChildAt(1).setOnClickListener(itemClickListener);

        holder.swipeLayout = swipeLayout;

        // In LayDown mode the bottom view with the delete button stays put while the surface
        // slides over it.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        return view;
    }

    @Override
    public View bindView(Context context, int position, View view, DataNode data) {
        ItemHolder holder = (ItemHolder) view.getTag();
        // The position is refreshed on every bind, so the shared click listener always looks up
        // the item currently shown in this reused row.
        holder.position = position;
        holder.titleText.setText(data.getRawValue("EstateName"));
        holder.priceText.setText(data.getRawValue("APrice"));

        holder.descText.setText(data.getRawValue("Address"));
        holder.specialText.setText(data.getRawValue("IntroPoint"));

        holder.specialText.setTextColor(ColorPalette.ORANGE);

        // The unit is shown only when the price is an integer. A price such as "12000" gets its
        // unit; non-numeric price text gets none.
        if (NumberUtils.isInteger(data.getRawValue("APrice"))) {
            holder.unitText.setText(data.getRawValue("APriceUnits"));
        } else {
            holder.unitText.setText("");
        }

        holder.referralCountText.setText(data.getRawValue("ReferralCount"));
        holder.focusCountText.setText(data.getRawValue("FocusCount"));
        holder.browseCountText.setText(data.getRawValue("BrowseCount"));

        tagBinder.bindTags(holder.tabsLayout, data.getRawValue("Tag_Info"));

        bindAdditional(holder, data);

        // During a fling only the default photo is set. onScrollIdle rebinds every row so the real
        // thumbnails load afterwards.
        if (loadImages) {
            imageLoader.displayImage(getDownloadUrlForEstateThumb(data.getRawValue("Default_Img")), holder.headerImage, true);
        } else {
            imageLoader.displayImage(null, holder.headerImage, R.drawable.bg_default_photo);
        }
        // The width is 0 until the view has been laid out, so the loader's target size is only
        // updated once a measured row is bound. The setting applies to the loader as a whole, not
        // to one image.
        if (holder.headerImage.getWidth() > 0) {
            imageLoader.setImageSize(holder.headerImage.getWidth(), holder.headerImage.getHeight());
        }

        return view;
    }

    @Override
    protected Result requestPage(SafeTask task, int pageIndex, boolean replace) {
        // Each page request starts from createPullDownMenu's builder and adds the page index and
        // the current employee's ID. It calls the same API as requestItem.
        SearchQuery.QueryBuilder builder = createPullDownMenu();
        builder.setPageIndex(pageIndex);
        builder.addEqual("EmpID", App.empID);
        return App.sessionManager.getMobileApi().getMobileMyAttention(builder.toJson());
    }

    @Override
    protected Result requestItem(SafeTask task, DataNode data) {
        // The query is pinned to page 1 and filtered by this estate's ID as well as the employee,
        // which narrows the result to the single followed estate.
        SearchQuery.QueryBuilder builder = createPullDownMenu();
        builder.setPageIndex(1);
        builder.addEqual("EstateID", data.getRawValue("EstateID"));
        builder.addEqual("EmpID", App.empID);
        return App.sessionManager.getMobileApi().getMobileMyAttention(builder.toJson());
    }

    @Override
    public void onPageLoaded(Result result) {
        // The tag colours come from the "FeatureColor" list of the first page loaded and are never
        // rebuilt. tagBinder must exist before super.onPageLoaded binds rows, because bindView
        // uses it without a null check.
        if (tagBinder == null) {
            // This requires result.getData() to be non-null on the first loaded page, or
            // construction throws.
            tagBinder = new TagBinder(result.getData().getChildren("FeatureColor"));
            //再次调整样式
            tagBinder.setTextSize(8);
            tagBinder.setCornerRadius(ScreenUtils.getDimensionSize(R.dimen.dp_6));
            tagBinder.setHorizontalPadding(ScreenUtils.getDimensionSize(R.dimen.dp_6));
        }
        super.onPageLoaded(result);
    }

    @Override
    public void showItems(List<DataNode> nodes, boolean append) {
        // loadImages is reset before rows are shown, so a freshly loaded page gets thumbnails even
        // if the last scroll event was a fling.
        loadImages = true;
        super.showItems(nodes, append);
    }

    @Override
    public void initViews() {
        // The title bar is added only once, even if initViews runs again.
        if (null == titleBar) {
            titleBar = addTitlebar(0, "我的关注", true);
        }
        // The adapter starts with no data. Pages arrive later through onPageLoaded and showItems.
        setAdapter(new SwipeListAdapter(context, null, this) {

            @Override
            public int getSwipeLayoutResourceId(int position) {
                return R.id.swipe;
            }
        });

        super.initViews();

        listView.setBackgroundColor(ColorPalette.SMOKE_WHITE);
        listView.setDividerHeight(ScreenUtils.getDimensionSize(R.dimen.dp_12));
    }

    @Override
    public void onScrollFling() {
        // Thumbnail loading is skipped while the list flings, and placeholders are bound instead.
        loadImages = false;
    }

    @Override
    public void onScrollIdle() {
        loadImages = true;
        // This rebinds every visible row now that loadImages is true, replacing the placeholders
        // with real thumbnails.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onScrollTouch() {
        // Touching the list re-enables loading but does not rebind. Rows pick it up on their next
        // bind.
        loadImages = true;
    }

    @Override
    public void onActivityCreated(int index, Bundle savedInstanceState) {
        super.onActivityCreated(index, savedInstanceState);
        // restoreState runs only after the superclass has finished its own activity-created
        // handling.
        restoreState();
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back button is handled here; every other id is ignored.
        switch (v.getId()) {
            case R.id.titlebar_back:
                exit();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        removeTask(task);
        super.onDestroy();
    }

    /**
     * Caches each row's child views so binding avoids repeated findViewById calls. The same
     * instance is the tag on the row and on every clickable child.
     */
    private class ItemHolder {
        private int position;
        private ImageView headerImage;
        private TextView titleText, priceText, unitText;
        private LinearLayout tabsLayout;
        private TextView descText, specialText;
        private View addressView;
        private LinearLayout arrowContent;

        private View deleteButton;
        private LinearLayout referralButton;
        private LinearLayout focusButton;
        private LinearLayout browseButton;
        private LinearLayout shareButton;

        private TextView referralCountText;
        private TextView focusCountText;
        private TextView browseCountText;
        private TextView shareCountText;

        private SwipeLayout swipeLayout;
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Without cached data a fresh first page is requested. Otherwise the relation data in the
        // bundle decides what to do next.
        if (!hasCachedData()) {
            loadInitialPage();
        } else {
            DataNode node = getRelationData(bundle.getData());
            if (isResultSuccess(node)) {
                setResultSuccess(node, -1);
                // Only a successful relation whose response compares equal to "21" goes on to load
                // its "_Data" child as detail.
                if (compareResultResponse(node, "21")) {
                    loadDetail(node.getChild("_Data"));
                }
            }
        }
    }

    @Override
    public String getEmptyText() {
        // This text is shown when the followed-estate list comes back empty.
        return "您还没有关注楼盘";
    }
}
