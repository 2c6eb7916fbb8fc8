/*
 * Builds an estate home screen with a photo carousel header, a paged grid of function buttons with
 * page dots, a single ad image and a list of news messages. onActivityCreated inflates the views
 * once through initViews and renders any home data already kept in the shared bundle.
 * onEnterAnimationEnd fetches the home page only when no data is held, and fetches the message
 * list on every call. Both results are stored in the bundle under "_Data" and "_Data_2" and pushed
 * to the views through refreshData and refreshMessages. Clicks open other fragments through
 * toFragment, with arguments built by each target's factory method.
 */
package com.cyrotor.bagency.fragment.estate;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.fragment.news.ActivityListFragment;
import com.cyrotor.bagency.fragment.news.GoodNewsFragment;
import com.cyrotor.bagency.fragment.news.GoodNewsListFragment;
import com.cyrotor.bagency.fragment.news.HotActivityFragment;
import com.cyrotor.bagency.fragment.notmix.WebBrowserFragment;
import com.cyrotor.bagency.views.MyScrollView;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.view.MyPhotoGallery;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.cyrotor.cces.util.NumberUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.views.MyViewPager;
import com.squareup.picasso.Callback;

import java.util.HashMap;
import java.util.List;

public class EstateHomeFragment extends BaseFragment {
    /**
     * Static, so these pixel sizes are computed once when the class loads and are shared by every
     * instance.
     */
    private static int gallerySpacing = ScreenUtil.getDimensionPx(R.dimen.dp_2);
    private static int dotSize = ScreenUtil.getDimensionPx(R.dimen.dp_8);

    /**
     * Index 0 is the normal dot and index 1 the selected dot; both dot creation and the page
     * listener rely on this order.
     */
    private static final int[] dotDrawables = {R.drawable.draneren_dot_normal, R.drawable.draneren_dot_select};

    private RelativeLayout header;
    private MyPhotoGallery photoGallery;

    private View funcLayout;
    private MyViewPager buttonPager;
    private LinearLayout dotsLayout;

    private ImageView specialPic;
    private LinearLayout specialPicsLayout;

    private LinearLayout newsLayout;

    private View titleLayout;
    private View homeView;

    private PhotoGalleryAdapter photoAdapter;
    /**
     * Static and filled once in onActivityCreated as screen width by 6/20 of it, with the division
     * done first: a 1080 px screen gives 1080 / 20 * 6 = 324. initViews reads imageSize[1], so it
     * must be set before initViews runs.
     */
    private static int[] imageSize;
    /**
     * Kept as fields so onDestroy can remove both requests.
     */
    private ApiAsyncTask homeLoadTask;

    private ApiAsyncTask messageLoadTask;

    /**
     * The adapter is built only when none exists, so a later non-empty list is ignored while the
     * carousel is showing. An empty or null list drops the adapter and rebuilds the indicators, so
     * the next non-empty list creates a fresh carousel.
     */
    private void updatePhotos(List<DataNode> photos) {
        if (!CommonUtils.isEmptyList(photos)) {
            if (photoAdapter == null) {
                // The header height was set in initViews from App.getHeaderImageSize, so the
                // photos are requested at the full header size.
                photoAdapter = new PhotoGalleryAdapter(this, photos, new int[]{ScreenUtil.getScreenWidth(), header.getLayoutParams().height});
                photoGallery.setAdapter(photoAdapter);
                photoGallery.populateIndicators(gallerySpacing);
                photoGallery.resetToInitialPage();
                photoGallery.startAutoPlay();
            }
        } else {
            photoAdapter = null;
            photoGallery.setAdapter(photoAdapter);
            photoGallery.populateIndicators(gallerySpacing);
        }
    }

    /**
     * On success the content becomes data and is also put in the bundle, so a recreated view can
     * render in onActivityCreated without fetching again; failed results go to handleError. The
     * progress flag only decides whether a dialog is shown while loading.
     */
    private void loadHomeData(boolean progress) {
        homeLoadTask = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... params) {
                return App.bagencyManager.getSearchHomePage(this);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    data = result.getContentData();
                    bundle.put("_Data", data);
                    refreshData();
                } else {
                    result.handleError(context);
                }
            }

        };
        if (progress) {
            homeLoadTask.showDialog("正在加载数据！", false);
        }
        homeLoadTask.execute();
    }


    /**
     * Guarded by homeView so inflation happens once per fragment instance; later calls do nothing.
     */
    private void initViews() {
        if (homeView == null) {
            View view = getLayoutInflater().inflate(R.layout.mo_estate_home, null);

            titleLayout = view.findViewById(R.id.layout_title);
            titleLayout.findViewById(R.id.btn_search).setOnClickListener(this);

            MyScrollView scrollView = (MyScrollView) view.findViewById(R.id.scrollview);
            header = (RelativeLayout) scrollView.findViewById(R.id.layout_header);
            newsLayout = (LinearLayout) scrollView.findViewById(R.id.layout_news);
            funcLayout = scrollView.findViewById(R.id.layout_func);

            int[] widthHeight = App.getHeaderImageSize();
            // Writing the height and then reassigning the same LayoutParams is what makes the view
            // pick up the new size.
            header.getLayoutParams().height = widthHeight[1];
            header.setLayoutParams(header.getLayoutParams());
            if (photoGallery == null) {
                photoGallery = new MyPhotoGallery(context, R.layout.mo__photo_gallery);
                LinearLayout.LayoutParams params = ScreenUtil.LayoutParamsHelper.linearMatchFill();
                header.addView(photoGallery, params);
            }

            buttonPager = (MyViewPager) funcLayout.findViewById(R.id.viewpager);
            dotsLayout = (LinearLayout) funcLayout.findViewById(R.id.layout_dots);
            // Starting height allows room for two dots plus two 80 dp button rows; updateButtons
            // resets it to the real row count.
            funcLayout.getLayoutParams().height = dotSize + dotSize + ScreenUtil.getDimensionPx(R.dimen.dp_160);
            funcLayout.setLayoutParams(funcLayout.getLayoutParams());

            specialPic = (ImageView) view.findViewById(R.id.img_special_pic);
            specialPic.setScaleType(ImageView.ScaleType.FIT_XY);
            specialPicsLayout = (LinearLayout) view.findViewById(R.id.layout_special_pics);
            // The ad image is as wide as the screen and imageSize[1] tall, and FIT_XY stretches
            // the picture to that box.
            specialPic.getLayoutParams().height = imageSize[1];
            specialPic.setLayoutParams(specialPic.getLayoutParams());
            specialPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the "HhAd" node that updateSpecialPic sets; its HHJRLinkUrl is
                    // opened in WebBrowserFragment with request code 1001.
                    DataNode record = (DataNode) v.getTag();
                    String url = record.getRawValue("HHJRLinkUrl");

                    FragmentArgs args = WebBrowserFragment.newInstance(getFragment(), 1001,
                            WebBrowserFragment.newDataRecord("", url, null));
                    toFragment(WebBrowserFragment.class, args);
                }
            });

            homeView = view;
            // Stays invisible until refreshData has data to show.
            homeView.setVisibility(View.INVISIBLE);
            layoutRoot.addView(homeView, ScreenUtil.LayoutParamsHelper.linearMatchFill());
        }

    }

    /**
     * Rebuilds the page dots on each call. Dots are added only when there is more than one page,
     * and the first dot starts selected. An empty or null list leaves the adapter null, hides the
     * dots and removes the whole function area with GONE.
     */
    private void updateButtons(List<DataNode> buttons) {
        dotsLayout.removeAllViews();
        HomeButtonAdapter adapter = null;
        if (!CommonUtils.isEmptyList(buttons)) {
            adapter = new HomeButtonAdapter(context, buttons);
            buttonPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageSelected(int arg0) {
                    // The dot whose index equals the selected page gets the selected drawable and
                    // every other dot is reset to normal.
                    if (dotsLayout.getChildCount() > 0) {
                        final int count = dotsLayout.getChildCount();
                        ImageView dot = null;
                        for (int i = 0; i < count; i++) {
                            dot = (ImageView) dotsLayout.getChildAt(i);
                            dot.setImageResource(i == arg0 ? dotDrawables[1] : dotDrawables[0]);
                        }
                    }
                }
            });

            // A single page needs no indicator, so no dots are added and the block below hides the
            // dot row.
            if (adapter.getCount() > 1) {
                // One LayoutParams object is shared by all dots, each getting 3 dp margins on both
                // sides.
                LinearLayout.LayoutParams dotParams = ScreenUtil.LayoutParamsHelper.linearParams(dotSize, dotSize);
                dotParams.leftMargin = ScreenUtil.getDimensionPx(R.dimen.dp_3);
                dotParams.rightMargin = dotParams.leftMargin;
                final int count = adapter.getCount();
                ImageView dot;
                for (int i = 0; i < count; i++) {
                    dot = new ImageView(context);
                    dot.setImageResource(i == 0 ? dotDrawables[1] : dotDrawables[0]);
                    dotsLayout.addView(dot, dotParams);
                }
            }
            // Four buttons or fewer fill one row, so the area is one 80 dp row tall; otherwise two
            // rows. For example 6 buttons use slots 0–3 and 4–5 of page 0, giving 160 dp.
            if (buttons.size() <= 4) {
                funcLayout.getLayoutParams().height = dotSize + dotSize + ScreenUtil.getDimensionPx(R.dimen.dp_80);
                funcLayout.setLayoutParams(funcLayout.getLayoutParams());
            } else {
                funcLayout.getLayoutParams().height = dotSize + dotSize + ScreenUtil.getDimensionPx(R.dimen.dp_160);
                funcLayout.setLayoutParams(funcLayout.getLayoutParams());
            }

        }
        // INVISIBLE rather than GONE keeps the dot row's space, so the layout does not shift when
        // dots come and go.
        if (dotsLayout.getChildCount() > 0) {
            dotsLayout.setVisibility(View.VISIBLE);
        } else {
            dotsLayout.setVisibility(View.INVISIBLE);

        }


        buttonPager.setAdapter(adapter);
        if (CommonUtils.isEmptyList(buttons)) {
            funcLayout.setVisibility(View.GONE);
        } else {
            funcLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The ad area is hidden when there is no data or no "HhAd" child. Otherwise it is shown only
     * after the image loads, and hidden again if loading fails.
     */
    private void updateSpecialPic() {
        if (CommonUtils.isNull(data) || CommonUtils.isNull(data.getChild("HhAd"))) {
            specialPicsLayout.setVisibility(View.GONE);
        } else {
            DataNode pic = data.getChild("HhAd");
            String picUrl = pic.getRawValue("HHJRPicUrl");

            // Read back by the click listener set in initViews.
            specialPic.setTag(pic);
            loadImageWithPicasso(specialPic, picUrl, imageSize[0], imageSize[1], 0, 0, new Callback() {
                @Override
                public void onSuccess() {
                    specialPicsLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    specialPicsLayout.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Static nested adapter that keeps the host fragment for its context and for navigation. Each
     * photo view is tagged with its position and put in the superclass's viewCache under that
     * position. A click opens EstateInfoFragment for the item's EstateID.
     */
    private static class PhotoGalleryAdapter extends MyPhotoGallery.PhotoPagerAdapter<DataNode> {
        private BaseFragment host;
        private int imageWidth, imageHeight;

        public PhotoGalleryAdapter(BaseFragment host, List<DataNode> photos, int[] size) {
            super(host.context, photos);
            this.host = host;
            this.imageWidth = size[0];
            this.imageHeight = size[1];
        }

        @Override
        public View createView(ViewGroup container, int position) {
            ImageView photoView = new ImageView(context);
            photoView.setOnClickListener(this);
            photoView.setTag(position);
            viewCache.put(position, photoView);

            // The image URL is built at the gallery size passed in, so the server image matches
            // the header.
            loadImageWithPicasso(photoView, buildItemUrl(getItem(position)), imageWidth, imageHeight, 0, 0, null);
            return photoView;
        }

        @Override
        public String getDescription(int position) {
            // Caption text for each page is the item's EstateName.
            return items.get(position).getRawValue("EstateName");
        }

        public String buildItemUrl(DataNode data) {
            return App.buildImageUrl(data.getRawValue("ImgUrl"), data.getRawValue("ImageID"),
                    imageWidth, imageHeight,
                    false);
        }

        @Override
        public void onClick(View v) {
            // The tag is the position set in createView, so the item comes from the adapter's own
            // list.
            int index = (Integer) v.getTag();
            DataNode item = getItem(index);

            FragmentArgs args = EstateInfoFragment.buildEstateData(host, item.getRawValue("EstateID"));
            host.toFragment(EstateInfoFragment.class, args);
        }
    }

    /**
     * Not static, because onClick needs the enclosing fragment's getFragment and toFragment.
     */
    private class HomeButtonAdapter extends MyViewPager.LoopPagerAdapter<DataNode> {
        private LayoutInflater inflater;
        private int pageCount;
        private LinearLayout.LayoutParams itemParams;

        /**
         * The page count is the number of buttons divided by 8, rounded up: 9 buttons give 9 / 8 =
         * 1 plus 1 for the remainder, so 2 pages; 16 give exactly 2; an empty list gives 0.
         */
        public HomeButtonAdapter(Context context, List<DataNode> buttons) {
            super(context, buttons);
            this.inflater = LayoutInflater.from(context);
            // 8 buttons per page, two rows of 4
            this.pageCount = buttons.size() / 8 + (buttons.size() % 8 == 0 ? 0 : 1);
            // Zero width with weight 1 makes the four items in a row share its width equally, each
            // 80 dp tall.
            this.itemParams = ScreenUtil.LayoutParamsHelper.linearParams(0, ScreenUtil.getDimensionPx(R.dimen.dp_80));
            this.itemParams.weight = 1;
        }

        /**
         * Page p covers indexes p*8 to p*8+7, and a new row starts at the first and fifth slot.
         * Slots past the end of the list are still inflated but left INVISIBLE so the last page
         * keeps the grid alignment. With 10 buttons, page 1 shows indexes 8 and 9 and hides 10 to
         * 15.
         */
        @Override
        public View createView(ViewGroup container, int position) {
            LinearLayout pageView = new LinearLayout(context);
            pageView.setOrientation(LinearLayout.VERTICAL);

            LinearLayout row = null;
            int start = position * 8;
            int end = start + 8;
            DataNode item;
            View itemView;
            for (int index = start; index < end; index++) {
                if (index == start || index == start + 4) {
                    row = new LinearLayout(context);
                    pageView.addView(row);
                }

                itemView = inflater.inflate(R.layout.ch__home__item_btn, null);

                if (index < items.size()) {
                    item = items.get(index);

                    loadImageWithPicasso((ImageView) itemView.findViewById(R.id.inner_img), item.getRawValue("ImageUrl"), 0, 0, 0, R.drawable.ic_launcher, null);
                    ((TextView) itemView.findViewById(R.id.inner_text)).setText(item.getRawValue("Title"));
                    itemView.setTag(item);
                    itemView.setOnClickListener(this);

                    itemView.setVisibility(View.VISIBLE);
                } else {
                    itemView.setVisibility(View.INVISIBLE);
                }

                // The same weighted params object is reused for every item.
                row.addView(itemView, this.itemParams);
            }

            return pageView;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * Only the "GetEsateEvent" event is handled; it opens EstateSearchFragment with the item's
         * DefaultSearch and SearchTable. Any other event name does nothing.
         */
        @Override
        public void onClick(View v) {
            DataNode item = (DataNode) v.getTag();
            String event = item.getRawValue("EventName");
            if ("GetEsateEvent".equals(event)) {
                FragmentArgs args = EstateSearchFragment.buildArguments(getFragment(), item.getRawValue("DefaultSearch"), item.getRawValue("SearchTable"));
                toFragment(EstateSearchFragment.class, args);
            }

        }
    }

    /**
     * Reuses the existing children: item i sits at child 2i and the divider before it at 2i-1.
     * Missing children are appended, and extra ones are trimmed to 2n-1. Going from 3 items (5
     * children) to 2 reuses children 0 and 2, then removes children 3 and 4.
     */
    private void updateNews(List<DataNode> messages) {
        if (!CommonUtils.isEmptyList(messages)) {
            LayoutInflater inflater = getLayoutInflater();

            View view;
            TextView text;
            ImageView image;
            DataNode item;
            LinearLayout.LayoutParams lineParams = ScreenUtil.LayoutParamsHelper.linearParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ScreenUtil.getDimensionPx(R.dimen.line)
            );
            lineParams.leftMargin = ScreenUtil.getDimensionPx(R.dimen.dp_7);
            lineParams.rightMargin = lineParams.leftMargin;

            // news items sit at even child indexes, separated by divider lines
            int childCount = newsLayout.getChildCount();
            final int totalCount = messages.size();
            int unreadCount = 0;
            int unread;
            for (int i = 0; i < totalCount; i++) {
                // A divider is appended only when slot 2i-1 does not exist yet. With 3 existing
                // children and i = 2, 4 > 3 adds the divider at index 3.
                if (i > 0 && (i + i > childCount)) {
                    view = inflater.inflate(R.layout.ch___line, null);
                    newsLayout.addView(view, lineParams);
                }

                item = messages.get(i);
                // An item view is inflated only when child 2i is missing; otherwise the existing
                // view at 2i is refilled.
                if (i + i + 1 > childCount) {
                    view = inflater.inflate(R.layout.ch__home__item_news, null);
                    newsLayout.addView(view);
                } else {
                    view = newsLayout.getChildAt(i + i);
                }

                image = (ImageView) view.findViewById(R.id.inner_img);
                loadImageWithPicasso(image, item.getRawValue("ImageUrl"), 0, 0, 0, R.drawable.ic_launcher, null);

                text = (TextView) view.findViewById(R.id.inner_title);
                text.setText(item.getRawValue("MsgTypeText"));

                text = (TextView) view.findViewById(R.id.inner_content);
                text.setText(item.getRawValue("MsgTitle"));
                text = (TextView) view.findViewById(R.id.inner_time);
                text.setText(item.getRawValue("MsgDate"));
                // The unread badge shows the raw RowCount text, but it is visible only when that
                // text parses to a positive number.
                unread = NumberUtils.parseIntOrZero(item.getRawValue("RowCount"));
                text = (TextView) view.findViewById(R.id.inner_count);
                text.setText(item.getRawValue("RowCount"));
                view.findViewById(R.id.inner_count).setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
                unreadCount += unread;

                view.setTag(item);
                // The listener is a field set at construction, so it already exists when
                // updateNews runs.
                view.setOnClickListener(newsClickListener);
            }

            // n items plus n-1 dividers: 3 messages keep 5 children.
            int keepCount = totalCount + totalCount - 1;
            if (newsLayout.getChildCount() > keepCount) {
                newsLayout.removeViews(keepCount, newsLayout.getChildCount() - keepCount);
            }

        } else {
            // An empty or null list clears all items and dividers.
            newsLayout.removeAllViews();
        }
    }

    /**
     * Routes on the trimmed MsgType, passing MsgTypeText as each target's title argument. Types
     * not listed are ignored.
     */
    private View.OnClickListener newsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentArgs args;
            DataNode data = (DataNode) v.getTag();
            switch (data.getRawValue("MsgType").toString().trim()) {
                case "EstateActivity":
                    args = HotActivityFragment.newInstance(getFragment(), data.getRawValue("MsgTypeText"), "");
                    toFragment(HotActivityFragment.class, args);
                    break;
                case "EstateGoodNews":
                    args = GoodNewsFragment.newInstance(getFragment(), data.getRawValue("MsgTypeText"), "");
                    toFragment(GoodNewsFragment.class, args);
                    break;
                case "NewsInfo":
                    args = GoodNewsListFragment.newInstance(getFragment(), data.getRawValue("MsgTypeText"), "");
                    toFragment(GoodNewsListFragment.class, args);
                    break;
                case "RefDynamic":
                    args = ActivityListFragment.newInstance(getFragment(), data.getRawValue("MsgTypeText"));
                    toFragment(ActivityListFragment.class, args);
                    break;
            }
        }
    };

    @Override
    public boolean hasTitleBar() {
        // No shared title bar; the layout supplies its own title area holding the search button.
        return false;
    }

    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> arguments) {
        super.onActivityCreated(requestCode, arguments);
        if (imageSize == null) {
            imageSize = new int[]{ScreenUtil.getScreenWidth(), ScreenUtil.getScreenWidth() / 20 * 6};
        }

        data = (DataNode) bundle.get("_Data");

        if (ifCreateView()) {
            initViews();

            refreshData();
        }
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();
        switch (vid) {
            case R.id.btn_search:
                toFragment(EstateSearchFragment2.class, EstateSearchFragment2.newInstance(getFragment(), 0, ""));
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The home and message requests are removed from the task list here.
        removeTask(homeLoadTask);
        removeTask(messageLoadTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();

        if (CommonUtils.isNull(data)) {
            loadHomeData(true);
        }

        loadMessages();
    }

    /**
     * Loads without a dialog. On success the "HomeMsgList" children go into the bundle under
     * "_Data_2" and are rendered; a failed result is dropped without handling, and exceptions
     * while reading it are only printed.
     */
    private void loadMessages() {
        messageLoadTask = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... params) {
                return App.bagencyManager.getHomeMsgList(this);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    try {
                        List<DataNode> messages = result.getContentData().getChildren("HomeMsgList");
                        bundle.put("_Data_2", messages);

                        refreshMessages();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        };
        messageLoadTask.execute();
    }

    /**
     * Home page content; null until loadHomeData succeeds or onActivityCreated restores it from
     * the bundle.
     */
    private DataNode data;

    /**
     * Needs initViews to have run, since homeView and the other views must exist. Carousel and
     * buttons are updated first, then messages, then the screen is revealed before the ad image
     * starts loading.
     */
    private void refreshData() {
        if (data != null) {
            updatePhotos(data.getChildren("EstatePhotoList"));
            updateButtons(data.getChildren("HomeButtonList"));

            refreshMessages();

            if (homeView.getVisibility() != View.VISIBLE) {
                homeView.setVisibility(View.VISIBLE);
            }
            updateSpecialPic();

        }
    }

    /**
     * Prefers the separately loaded list in "_Data_2". When that is empty or missing it falls back
     * to the home data's "HomeMsgList". So a message list loaded before the home page is not
     * replaced when refreshData runs later.
     */
    private void refreshMessages() {
        List<DataNode> messages = (List<DataNode>) bundle.get("_Data_2");
        if (CommonUtils.isEmptyList(messages)) {
            if (data != null) {
                updateNews(data.getChildren("HomeMsgList"));
            }
        } else {
            updateNews(messages);
        }
    }
}
