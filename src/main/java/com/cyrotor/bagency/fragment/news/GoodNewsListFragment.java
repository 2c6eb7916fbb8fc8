/*
 * Lists good-news items under a looping image banner. createLayout inflates the header once and
 * attaches it to the recycler view. onResponse rebuilds the banner from the response's "Recommend"
 * children (dots, page listener, adapter and optional autoplay) and builds the tag styler once
 * before passing the response to the base class. handleResult stores the first or refreshed result
 * under "_response" in bundle and replaces the list. Later pages are appended and only their page
 * info is copied into the stored result, whose "FlagMoreData" flag decides whether loading more
 * stays on. List rows and banner pages both open NewsDetailFragment for the tapped item.
 */
package com.cyrotor.bagency.fragment.news;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.DraneRenFragment;
import com.cyrotor.bagency.condition.TagStyler;
import com.cyrotor.bagency.fragment.estate.EstateInfoFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.jcodecraeer.xrecyclerview.c;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.views.MyViewPager;

import java.util.HashMap;
import java.util.List;

public class GoodNewsListFragment extends DraneRenFragment {

    /**
     * A 16:9 banner; for example, a width of 1080 gives 9720 / 16 = 607 after integer division.
     */
    private int bannerHeight = ScreenUtils.getScreenWidth() * 9 / 16;

    private View headerView;
    private MyViewPager viewPager;
    private LinearLayout dotsLayout;
    private TextView descView;
    private ViewPager.OnPageChangeListener pageChangeListener;

    private TagStyler hotTypeStyle;

    private GoodNewsBannerAdapter bannerAdapter;

    private int rollTime;

    /**
     * "title" is read back in onActivityCreated to set the screen title.
     */
    public static FragmentArgs newInstance(BaseFragment from, String title, String estID) {
        HashMap<String, Object> to = new HashMap<>();
        to.put("title", title);
        to.put("estateId", estID);
        return newInstanceData(from, 1001, to);
    }

    /**
     * Moves nullLayout down by the banner height when a banner shows, or back to 0 when none does.
     */
    private void setHeaderTopMargin(int height) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) nullLayout.getLayoutParams();
        layoutParams.topMargin = height;
        nullLayout.setLayoutParams(layoutParams);
    }

    @Override
    protected Result requestData(ApiAsyncTask task, int page, boolean isRefresh) {
        DataNode param = SearchFieldHelper.pageParams(page);
        return App.bagencyManager.getCentaNewsList(task, param);
    }

    @Override
    public c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        return new GoodNewsViewHolder(inflater.inflate(R.layout.mo_estate_good_news_layout_item, null));
    }

    @Override
    public void createLayout() {
        super.createLayout();

        // The null check lets createLayout run again without inflating and attaching a second
        // header.
        if (headerView == null) {
            headerView = getLayoutInflater().inflate(R.layout.mo_estate_good_news_layout, null);

            viewPager = (MyViewPager) headerView.findViewById(R.id.viewpager);
            dotsLayout = (LinearLayout) headerView.findViewById(R.id.viewpager_dots);
            ((View) dotsLayout.getParent()).setVisibility(View.INVISIBLE);

            headerView.setLayoutParams(ScreenUtils.createLayoutParams(-1, bannerHeight));

            recyclerView.g(headerView);

            descView = (TextView) headerView.findViewById(R.id.viewpager_desc);
        }
    }

    @Override
    public void onResponse(Result response) {
        List<DataNode> headerList = response.getContentData().getChildren("Recommend");

        // Logs a size of 0 when the "Recommend" list is missing.
        Log.i("GZB", "headerList的大小：" + (headerList == null ? 0 : headerList.size()));
        // With no recommended items, the header is hidden and the top offset is reset.
        if (CommonUtils.isEmptyList(headerList)) {
            setHeaderTopMargin(0);
            headerView.setVisibility(View.GONE);
        } else {
            // Old dots are cleared first, so repeated responses do not pile up dots; then one dot
            // per banner item is added, each starting with the first icon.
            dotsLayout.removeAllViews();
            ((View) dotsLayout.getParent()).setVisibility(View.VISIBLE);

            setHeaderTopMargin(bannerHeight);

            int w = ScreenUtils.getDimensionSize(R.dimen.dp_5);
            LinearLayout.LayoutParams imageParams = ScreenUtils.createLayoutParams(w, w);
            imageParams.rightMargin = ScreenUtils.getDimensionSize(R.dimen.dp_8);

            int size = headerList.size();
            for (int i = 0; i < size; i++) {
                ImageView view = new ImageView(this.context);
                view.setImageResource(EstateInfoFragment.dotIcons[0]);
                dotsLayout.addView(view, imageParams);
            }

            // Autoplay stops before the adapter is swapped, so it does not go on cycling over the
            // old pages.
            viewPager.stopAutoPlay();

            // The listener from an earlier response is removed before a new one is added; it reads
            // the current bannerAdapter.
            if (pageChangeListener != null) {
                viewPager.removeOnPageChangeListener(pageChangeListener);
            }
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int i) {
                }

                @Override
                public void onPageScrolled(int i, float offset, int offsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // The loop position is mapped back to an item index, which picks the
                    // highlighted dot and the caption text.
                    int realPosition = bannerAdapter.getRealPosition(position);
                    int count = dotsLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        ImageView imageView = (ImageView) dotsLayout.getChildAt(i);
                        if (realPosition == i) {
                            imageView.setImageResource(EstateInfoFragment.dotIcons[1]);
                        } else {
                            imageView.setImageResource(EstateInfoFragment.dotIcons[0]);
                        }
                    }
                    DataNode item = bannerAdapter.getItemAt(realPosition);
                    descView.setText(item.getRawValue("News_Title"));
                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);

            viewPager.setLoop(true);
            viewPager.setAdapter(bannerAdapter = new GoodNewsBannerAdapter(GoodNewsListFragment.this, headerList));
            viewPager.resetPosition();
            // Autoplay runs only with more than one item. Its interval comes from the first item's
            // "RollTime", falling back to 3000, and a value of 0 or less turns autoplay off.
            if (bannerAdapter != null && bannerAdapter.getRealCount() > 1) {
                rollTime = NumberUtils.parseIntOrDefault(headerList.get(0).getRawValue("RollTime"), 3000);
                if (rollTime > 0) {
                    viewPager.startAutoPlayWithInterval(rollTime);
                }
            }

            headerView.setVisibility(View.VISIBLE);
        }

        // Built only from the first response's "HotActivityTypeColor" children, which come from
        // getData rather than getContentData; later responses do not change the tag colours.
        if (hotTypeStyle == null) {
            hotTypeStyle = new TagStyler(response.getData().getChildren("HotActivityTypeColor"));
            hotTypeStyle.setTagTextSize(8);
            hotTypeStyle.setTagRadius(ScreenUtils.getDimensionSize(R.dimen.dp_6));
            hotTypeStyle.setTagPaddingHorizontal(ScreenUtils.getDimensionSize(R.dimen.dp_6));
        }

        // Called last, after the banner and the styler are ready.
        super.onResponse(response);
    }

    @Override
    public void bindViewHolder(c holder, int position, DataNode item) {
        GoodNewsViewHolder viewHolder = (GoodNewsViewHolder) holder;
        viewHolder.titleView.setText(item.getRawValue("News_Title"));
        viewHolder.estateNameView.setText(item.getRawValue("Add_DateText"));

        viewHolder.tabsLayout.setTag(item);
        viewHolder.headerContainer.setTag(item);
        // The item is read from the tag at click time, so a reused row opens what it currently
        // shows.
        viewHolder.headerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataNode item = (DataNode) v.getTag();
                openNewsDetail(item);
            }
        });

        // Depends on hotTypeStyle having been set by onResponse before any row is bound.
        hotTypeStyle.bindTags(viewHolder.tabsLayout, item.getRawValue("HotActivityType"));
        loadImageWithPicasso(viewHolder.headerImage,
                item.getRawValue("NewsImagesUrl"), 300, 200, 0, R.drawable.ch__bg_pic, null);
    }

    @Override
    public void handleResult(boolean fromCache, boolean isRefresh, Result result) {
        // The banner is rebuilt for a refresh or a replayed response, not for load-more pages,
        // which go to the base class alone.
        if (isRefresh) {
            onResponse(result);
        } else {
            super.onResponse(result);
        }
        // List rows come from "EstNewsList", while the banner reads "Recommend" from the same
        // content.
        List<DataNode> items = result.getContentData().getChildren("EstNewsList");

        Result response;
        // Either a refresh, or no stored result yet, replaces the list and becomes the stored
        // "_response".
        if (isRefresh || bundle.get("_response") == null) {
            bundle.put("_response", result);
            response = result;
            showItems(items, true);
            if (CommonUtils.isEmptyList(items)) {
                showStatus(0);
            }
        } else {
            // For a load-more page, only its page info is copied onto the stored result, so the
            // "FlagMoreData" check below reflects the newest page.
            response = (Result) bundle.get("_response");
            response.setPage(result.getPage());
            showItems(items, false);
        }

        if (response.getPage().isChecked("FlagMoreData")) {
            recyclerView.setLoadingMoreEnabled(true);
        } else {
            recyclerView.setLoadingMoreEnabled(false);
            recyclerView.t();
        }

        adapter.c();

        // Header height follows "Recommend": 0 collapses it when the list is empty, and otherwise
        // it is restored to bannerHeight.
        if (CommonUtils.isEmptyList(result.getContentData().getChildren("Recommend"))) {
            headerView.getLayoutParams().height = 0;
        } else {
            headerView.getLayoutParams().height = bannerHeight;
            recyclerView.setVisibility(View.VISIBLE);
        }

        showSortButton();
    }

    public void openNewsDetail(DataNode node) {
        toFragment(NewsDetailFragment.class, NewsDetailFragment.newInstance(getFragment(), node));
    }

    @Override
    public void onActivityCreated(int transition, HashMap<String, Object> to) {
        super.onActivityCreated(transition, to);
        // "title" is the value put in by newInstance.
        String title = (String) to.get("title");

        if (ifCreateView()) {
            setTitle(title);
            setTitleLeftBtn(R.drawable.mo_btn_back);
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // As in the report list, the first fetch happens only after the enter animation, and only
        // if no response exists yet.
        if (!hasResponse()) {
            reload();
        }
    }

    class GoodNewsViewHolder extends c {

        public ImageView headerImage;
        public TextView titleView;
        public TextView timeView;

        public LinearLayout tabsLayout;

        private LinearLayout headerContainer;

        private TextView estateNameView;

        public GoodNewsViewHolder(View itemView) {
            super(itemView);
            headerContainer = (LinearLayout) itemView;
            headerImage = (ImageView) itemView.findViewById(R.id.inner_header);
            titleView = (TextView) itemView.findViewById(R.id.inner_title);
            timeView = (TextView) itemView.findViewById(R.id.inner_time);
            tabsLayout = (LinearLayout) itemView.findViewById(R.id.inner_tabs);
            estateNameView = (TextView) itemView.findViewById(R.id.inner_estate_name);
        }
    }

    /**
     * Supplies the banner pages for the looping view pager; the adapter itself acts as each page's
     * click listener.
     */
    public class GoodNewsBannerAdapter extends MyViewPager.LoopPagerAdapter<DataNode> {

        private GoodNewsListFragment hostFragment;

        public GoodNewsBannerAdapter(GoodNewsListFragment hostFragment, List<DataNode> items) {
            super(hostFragment.context, items);
            this.hostFragment = hostFragment;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            DataNode item = getItemAt(position);
            ImageView view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_XY);

            // Loads the image at full screen width and 16:9 height, the same shape as
            // bannerHeight.
            BaseFragment.loadImageWithPicasso(view, item.getRawValue("NewsImagesUrl"),
                    ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth() * 9 / 16, 0,
                    R.drawable.ch__bg_pic_big, null);
            // The page position is stored as the tag so that onClick can look up the same item
            // with getItemAt.
            view.setTag(Integer.valueOf(position));
            view.setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View v) {
            int position = ((Integer) v.getTag()).intValue();
            DataNode item = getItemAt(position);
            // Goes through the enclosing fragment's openNewsDetail, the same path a list-row click
            // takes.
            openNewsDetail(item);
        }
    }
}
