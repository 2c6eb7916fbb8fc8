/*
 * Builds a home screen with a header photo gallery that plays by itself, a paged grid of category
 * buttons, a list of news rows and an optional promotional picture, all inside one scroll view.
 * onActivityCreated builds the views once through initViews, then starts two SafeTasks: one
 * requests the news list and one requests the header images. Each task stores its result in the
 * shared bundle and redraws its section, so data already held in the bundle appears first and is
 * replaced when a request succeeds. The title bar background fades in as the page scrolls past the
 * header, and taps on buttons, news rows and photos open other fragments through to().
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.cces.view.MyPhotoGallery;
import com.cyrotor.cces.view.MyScrollView;
import com.cyrotor.cces.view.MyViewPager;
import com.cyrotor.cces.view.SpringbackScrollView;
import com.cyrotor.cces.view.ViewUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.fragment.notmix.CH_EstateInfoFragment;
import com.cyrotor.other.centahouse.fragment.notmix.CH_ShowUrlFragment;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CentahouseHomeFragment extends BaseFragment {

    /**
     * Maps category display names to icon drawables. The static block fills it once, and
     * afterwards it is only read, through iconForCategory, by both the news rows and the menu
     * buttons.
     */
    private static final HashMap<String, Integer> categoryIcons = new HashMap<>();
    /**
     * Holds the promotional picture's width and height, computed lazily. The width is the screen
     * width and the height is six twentieths of it using integer division, so a 1080-pixel screen
     * gives 1080 / 20 * 6 = 324. The array is static, so it is computed once per process.
     */
    private static int[] specialPicSize;
    /**
     * Index 0 is the unselected page dot and index 1 the selected one; both setupFunctionPager and
     * onPageSelected rely on this order.
     */
    private static final int[] dotDrawables = new int[]{R.drawable.draneren_dot_normal, R.drawable.draneren_dot_select};

    static {
        categoryIcons.put("最多转介", R.drawable.ch__icon_zuiduozhuanjie);
        categoryIcons.put("最高佣金", R.drawable.ch__icon_zuigaoyongjin);
        categoryIcons.put("最新开盘", R.drawable.ch__icon_zuixinkaipan);
        categoryIcons.put("住宅部", R.drawable.ch__icon_zhuzhaibu);
        categoryIcons.put("工商铺部", R.drawable.ch__icon_gongshangpubu);
        categoryIcons.put("海外地产", R.drawable.ch__icon_haiwaidichan);
        categoryIcons.put("临深盘", R.drawable.ch__icon_waixiaobu);
        categoryIcons.put("更多楼盘", R.drawable.ch__icon_more);
        categoryIcons.put("转介动态", R.drawable.ch__icon_zhuanjiedongtai);
        categoryIcons.put("楼盘动态", R.drawable.ch__icon_loupandongtai);
        categoryIcons.put("楼盘活动", R.drawable.ch__icon_loupanhuodong);
        categoryIcons.put("中原资讯", R.drawable.ch__icon_zhongyuanzixun);
    }

    /**
     * Returns the icon for a category name. Any name not put in the static block, null included,
     * falls back to the launcher icon.
     */
    public static int iconForCategory(String category) {
        return categoryIcons.containsKey(category) ? categoryIcons.get(category) : R.drawable.ic_launcher;
    }

    /**
     * Set at the end of building the layout; once it is non-null, later initViews calls do
     * nothing.
     */
    private View rootView;

    private View titleLayout;

    private RelativeLayout headerLayout;

    /**
     * Header height in pixels. It is the scroll distance over which the title fades in and also
     * the height given to gallery images; it stays 0 until initViews sets it.
     */
    private int headerHeight;

    private LinearLayout newsLayout;

    private View functionLayout;

    private MyViewPager functionPager;

    private LinearLayout dotsLayout;

    private ImageView specialPicView;

    private LinearLayout specialPicsLayout;

    private SafeTask dataTask;

    private SafeTask headersTask;

    private MyPhotoGallery photoGallery;

    private EstatePhotoAdapter photoAdapter;

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);

        // Computed before initViews because initViews sizes the promotional picture view from
        // specialPicSize[1].
        if (specialPicSize == null) {
            specialPicSize = new int[] { ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth() / 20 * 6 };
        }

        if (ifCreateView()) {
            initViews();
        }
        // updateHeaderGallery runs before loadHeaders so that headers already held in the bundle
        // show at once; the request then refreshes them when it returns.
        loadNewsData();
        updateHeaderGallery();
        loadHeaders();


        //加载特采图片
        String url = App.loginInfo.getValueOrEmpty("HHJRPicUrl");
        // With no URL the promotional section is hidden. Otherwise the picture is fetched into a
        // cache file named by the URL's digest, and the section becomes visible before the bitmap
        // arrives.
        if (CommonUtils.isEmptyString(url)) {
            specialPicsLayout.setVisibility(View.GONE);
        } else {
            final BitmapLoadTask task = new BitmapLoadTask(context);
            task.setListener(new BitmapLoadTask.OnBitmapLoadListener() {

                @Override
                public void onBitmapLoaded(Bitmap result) {
                    // The load can finish after the fragment has left its activity; returning
                    // early keeps the callback away from the views then. A null result, which is a
                    // failed load, shows the default photo.
                    if (isDetached()) {
                        return;
                    }
                    if (result == null) {
                        specialPicView.setImageResource(R.drawable.bg_default_photo);
                    } else {
                        specialPicView.setImageBitmap(result);
                    }
                }
            });
            // The bitmap is decoded at the display size computed in specialPicSize.
            task.setWidth(specialPicSize[0]);
            task.setHeight(specialPicSize[1]);
            task.execute(url, Helpers.FilePaths.adFile(App.digest(url)).getAbsolutePath());
            specialPicsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Both request tasks are removed before the base class tears down, so their results are
        // not delivered to a destroyed fragment.
        removeTask(this.dataTask);
        removeTask(this.headersTask);
        super.onDestroy();
    }

    /**
     * Maps the scroll offset linearly to an alpha from 0 to 255 across the header height. For
     * example, with headerHeight 400 a scrollY of 100 gives 100 * 255 / 400 = 63, and any scrollY
     * of 400 or more gives 255. A negative offset from spring-back overscroll would give a
     * negative alpha, so it is clamped to 0.
     */
    private void updateTitleAlpha(int scrollY) {
        int alpha = scrollY < headerHeight ? (scrollY * 255 / headerHeight) : 255;
        if (alpha < 0) alpha = 0;
        ((ImageView) titleLayout.findViewById(R.id.titlebar_bg)).setAlpha(alpha);
    }

    /**
     * Rebuilds the page dots and the menu adapter from items. A null or empty list leaves the
     * adapter null, adds no dots and makes the dot row invisible.
     */
    private void setupFunctionPager(List<DataNode> items) {
        this.dotsLayout.removeAllViews();
        MenuPagerAdapter adapter = null;
        if (!CommonUtils.isEmptyList(items)) {
            adapter = new MenuPagerAdapter(this.context, items);

            functionPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Marks as selected the dot whose index equals the selected page position and
                    // resets every other dot.
                    if (dotsLayout.getChildCount() > 0) {
                        int count = dotsLayout.getChildCount();
                        for (int i = 0; i < count; i++) {
                            ImageView iv = (ImageView) dotsLayout.getChildAt(i);
                            iv.setImageResource(i == position ? dotDrawables[1] : dotDrawables[0]);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });

            // Dots are added only when there is more than one page. With the eight built-in menu
            // items there is exactly one page, so no dots appear and the row below is made
            // invisible.
            if (adapter.getCount() > 1) {
                int size = ScreenUtils.getDimensionSize(R.dimen.dp_8);
                LinearLayout.LayoutParams lp2 = ScreenUtils.createLayoutParams(size, size);
                lp2.leftMargin = ScreenUtils.getDimensionSize(R.dimen.dp_3);
                lp2.rightMargin = lp2.leftMargin;
                int count = adapter.getCount();
                for (int i = 0; i < count; i++) {
                    ImageView iv = new ImageView(context);
                    // the first page is shown initially, so its dot starts selected
                    iv.setImageResource(i == 0 ? dotDrawables[1] : dotDrawables[0]);
                    dotsLayout.addView(iv, lp2);
                }
            }
        }

        // INVISIBLE rather than GONE keeps the dot row's space, which the function area's fixed
        // height already includes.
        if (dotsLayout.getChildCount() > 0) {
            dotsLayout.setVisibility(View.VISIBLE);
        } else {
            dotsLayout.setVisibility(View.INVISIBLE);
        }
        functionPager.setAdapter(adapter);
    }

    private void loadHeaders() {
        // The SafeTask runs requestHeaders in the background and handleHeaders on completion. A
        // failed result leaves both the bundle and the gallery unchanged.
        this.headersTask = new SafeTask(this.context) {

            public Result requestHeaders(XmlBuilder... params) {
                return App.sessionManager.getHomePageImage();
            }

            public void handleHeaders(Result result) {
                if (result.isSuccess()) {
                    // Stores the returned "Obj" nodes under "Headers" in the bundle.
                    // updateHeaderGallery reads them from there, both now and when the views are
                    // built again later.
                    bundle.getData().putChildren("Headers", result.getData().getChildren("Obj"));
                    updateHeaderGallery();
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return requestHeaders(params);
            }

            @Override
            public void onPostExecute(Result result) {
                handleHeaders(result);
            }
        };
        // The request needs no parameters, so an empty array is passed.
        this.headersTask.execute(new XmlBuilder[0]);
    }

    /**
     * Shows one row per result, with separator lines between rows, reusing row views left from an
     * earlier call and trimming any extras. It then totals the rows' RowCount values to decide
     * whether the main activity shows its progress indicator.
     */
    private void showNews(List<DataNode> results) {
        int newsCount = 0;
        if (!CommonUtils.isEmptyList(results)) {

            final LayoutInflater inflater = getLayoutInflater();
            LinearLayout.LayoutParams lp = ScreenUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtils.getDimensionSize(R.dimen.line));
            lp.leftMargin = ScreenUtils.getDimensionSize(R.dimen.dp_7);
            lp.rightMargin = lp.leftMargin;

            int size = newsLayout.getChildCount();
            int resultSize = results.size();
            for (int i = 0; i < resultSize; i++) {
                // News rows and separators interleave in newsLayout: row i sits at child 2*i and
                // its separator at 2*i-1, so three results occupy children 0..4. A separator is
                // added only when the existing child count cannot already hold index 2*i-1.
                if (i > 0 && i + i > size) {
                    View line = inflater.inflate(R.layout.ch___line, null);
                    newsLayout.addView(line, lp);
                }
                DataNode node = results.get(i);
                // Existing row views are reused on later loads instead of being re-inflated; a row
                // is inflated and added only when child 2*i does not exist yet. Rows from an
                // earlier, longer result list are removed after the loop.
                View item = i + i + 1 > size ? inflater.inflate(R.layout.ch__home__item_news, null) : newsLayout.getChildAt(i + i);
                if (i + i + 1 > size) {
                    newsLayout.addView(item);
                }
                ((ImageView) item.findViewById(R.id.inner_img)).setImageResource(iconForCategory(node.getRawValue("MsgTypeText")));
                ((TextView) item.findViewById(R.id.inner_title)).setText(node.getRawValue("MsgTypeText"));
                ((TextView) item.findViewById(R.id.inner_content)).setText(node.getRawValue("MsgTitle"));
                ((TextView) item.findViewById(R.id.inner_time)).setText(node.getRawValue("MsgDate"));
                // An empty or non-numeric RowCount counts as 0 and hides the badge. For counts
                // "3", "" and "2", newsCount ends at 5.
                int count = NumberUtils.parseIntOrZero(node.getRawValue("RowCount"));
                ((TextView) item.findViewById(R.id.inner_count)).setText(node.getRawValue("RowCount"));
                item.findViewById(R.id.inner_count).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                newsCount += count;
                item.setTag(node);
                item.setOnClickListener(itemClickListener);
            }
        }
        // Keeps n rows plus n - 1 separators. If the layout held 5 rows (9 children) and 3 results
        // arrive, keep is 5 and the last 4 children are removed; with no results every child is
        // removed.
        int keep = CommonUtils.isEmptyList(results) ? 0 : results.size() * 2 - 1;
        if (newsLayout.getChildCount() > keep) {
            newsLayout.removeViews(keep, newsLayout.getChildCount() - keep);
        }
        // Passes whether any row has a positive count to the main activity's setShowProgress.
        getMainBaseAct().setShowProgress(newsCount > 0);
    }

    /**
     * Without headers the adapter is set to null and the indicators are rebuilt, so the gallery
     * empties; auto-play is started only in the branch that has data.
     */
    private void updateHeaderGallery() {
        List<DataNode> children = this.bundle.getData().getChildren("Headers");
        if (!CommonUtils.isEmptyList(children)) {
            // The gallery adapter is rebuilt on each header update with data, so refreshed
            // headers replace the ones shown before.
            // The adapter takes the header's height as set when the view was built.
            this.photoAdapter = new EstatePhotoAdapter(this, children, new int[] { ScreenUtils.getScreenWidth(), this.headerHeight });
            this.photoGallery.setAdapter(this.photoAdapter);
            this.photoGallery.populateIndicators(ViewUtils.dimenSize(R.dimen.round_2));
            this.photoGallery.resetToInitialPage();
            this.photoGallery.startAutoPlay();
            return;
        }
        this.photoAdapter = null;
        this.photoGallery.setAdapter(this.photoAdapter);
        this.photoGallery.populateIndicators(ViewUtils.dimenSize(R.dimen.round_2));
    }

    /**
     * Builds the whole layout only once, guarded by rootView, and wires scrolling, the header, the
     * menu pager, any stored news and the promotional picture.
     */
    private void initViews() {
        if (this.rootView == null) {
            View view = getLayoutInflater().inflate(R.layout.ch__home, null);
            this.titleLayout = view.findViewById(R.id.layout_title);
            this.titleLayout.findViewById(R.id.btn_search).setOnClickListener(this);
            SpringbackScrollView scrollView = (SpringbackScrollView) view.findViewById(R.id.scrollview);
            scrollView.setOnScroll(new MyScrollView.OnScrollListener() {
                @Override
                public void onScrolled(MyScrollView myScrollView, int scrollX, int scrollY) {
                    updateTitleAlpha(scrollY);
                }
            });
            this.headerLayout = (RelativeLayout) scrollView.findViewById(R.id.layout_header);
            this.newsLayout = (LinearLayout) scrollView.findViewById(R.id.layout_news);
            this.functionLayout = scrollView.findViewById(R.id.layout_func);
            int[] size = App.getHeaderImageSize();
            // The header height must be set here, before headerHeight is read from the same layout
            // params below.
            this.headerLayout.getLayoutParams().height = size[1];
            this.headerLayout.setLayoutParams(this.headerLayout.getLayoutParams());
            // The gallery is created only once and fills the header layout.
            if (this.photoGallery == null) {
                this.photoGallery = new MyPhotoGallery(this.context);
                LinearLayout.LayoutParams lp = ScreenUtils.createMatchParentLayoutParams();
                this.headerLayout.addView(this.photoGallery, lp);
            }
            this.headerHeight = this.headerLayout.getLayoutParams().height;
            // A scroll offset of 0 gives alpha 0, so the title background starts fully transparent
            // over the header.
            updateTitleAlpha(0);

            this.functionPager = (MyViewPager) this.functionLayout.findViewById(R.id.viewpager);
            this.dotsLayout = (LinearLayout) this.functionLayout.findViewById(R.id.layout_dots);
            int dotOffset = ScreenUtils.getDimensionSize(R.dimen.dp_8);
            // The function area is 160dp for the pages plus 8dp twice to leave room for the dot
            // row.
            this.functionLayout.getLayoutParams().height = ScreenUtils.getDimensionSize(R.dimen.dp_160) + dotOffset + dotOffset;
            this.functionLayout.setLayoutParams(this.functionLayout.getLayoutParams());
            this.rootView = view;
            setupFunctionPager(buildMenuItems());

            // News stored under "_Data_2" by an earlier successful loadNewsData is drawn right
            // away, before the new request returns.
            DataNode newsData = this.bundle.getItem("_Data_2");
            if (newsData != null) {
                showNews(newsData.getChildren("Obj"));
            }

            // The built layout is attached to the base fragment's layoutRoot, filling it.
            this.layoutRoot.addView(this.rootView, ScreenUtils.createMatchParentLayoutParams());

            //添加特采图片
            specialPicView = (ImageView) view.findViewById(R.id.img_special_pic);
            specialPicView.setScaleType(ImageView.ScaleType.FIT_XY);
            specialPicsLayout = (LinearLayout) view.findViewById(R.id.layout_special_pics);
            // Sizing this view needs specialPicSize, which onActivityCreated sets before calling
            // initViews.
            specialPicView.getLayoutParams().height = specialPicSize[1];
            specialPicView.setLayoutParams(specialPicView.getLayoutParams());

            specialPicView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The link is read at tap time, so it follows the login info current at that
                    // moment.
                    String Url = App.loginInfo.getValueOrEmpty("HHJRLinkUrl");
                    DataHolder dataHolder = CH_ShowUrlFragment.newInstance(getFragment(), Url, null);
                    to(CH_ShowUrlFragment.class, dataHolder);
                }
            });
        }
    }

    /**
     * Only the search button is routed here; it opens SearchFragment with 0 and an empty string.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_search:
            to(SearchFragment.class, SearchFragment.newArguments(getFragment(), 0, ""));
            break;
        default:
            break;
        }
    }

    /**
     * Builds the eight fixed menu entries, pairing names and types by index. Each type is stored
     * as a string in "Type", and MenuPagerAdapter parses it back when the button is tapped; the
     * names also select the icons through iconForCategory.
     */
    private List<DataNode> buildMenuItems() {
        List<DataNode> nodes = new ArrayList<>();
        String[] names = new String[] { "最多转介", "最高佣金", "最新开盘", "更多楼盘", "住宅部", "工商铺部", "海外地产", "临深盘" };
        int[] types = new int[] { 10, 11, 12, 0, 101, 102, 103, 104 };
        for (int i = 0; i < names.length; i++) {
            DataNode node = new DataNode();
            node.putValue("Name", names[i]);
            node.putValue("Type", "" + types[i]);
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * The request body is an empty DataNode serialized to JSON. On success the whole result is
     * stored under "_Data_2", so initViews can redraw it later, and the rows are drawn; on failure
     * the current rows stay.
     */
    private void loadNewsData() {
        this.dataTask = new SafeTask(this.context) {

            public Result requestNews(XmlBuilder... params) {
                DataNode requestData = new DataNode();
                return App.sessionManager.getMobileApi().getMobileFirstPageMsgList(requestData.toJsonString());
            }

            public void handleNews(Result result) {
                if (result.isSuccess()) {
                    bundle.putData("_Data_2", result.getData());
                    showNews(result.getData().getChildren("Obj"));
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return requestNews(params);
            }

            @Override
            public void onPostExecute(Result result) {
                handleNews(result);
            }
        };
        this.dataTask.execute(new XmlBuilder[0]);
    }

    /**
     * Reads the node that showNews tagged on the row and chooses the destination from its MsgType.
     * Only four types open a screen; any other value, including an empty one, does nothing.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DataNode node = (DataNode) v.getTag();
            String type = node.getValueOrEmpty("MsgType");
            if ("EstateDynamic".equals(type)) {
                to(EstateDynamicTabFragment.class, EstateDynamicTabFragment.createArguments(getFragment(), node));
            } else if ("EstateActivity".equals(type)) {
                to(HotActivityFragment.class, HotActivityFragment.createArguments(getFragment(), node));
            } else if ("NewsInfo".equals(type)) {
                to(NewsListFragment.class, NewsListFragment.newInstance(getFragment(), node));
            } else if ("RefDynamic".equals(type)) {
                to(RefDynamicListFragment.class, RefDynamicListFragment.newInstance(getFragment(), node));
            }
        }
    };
    /**
     * Lays the menu items out eight to a page, in two rows of four equal-width buttons.
     */
    private class MenuPagerAdapter extends MyViewPager.LoopPagerAdapter {

        private final int pageCount;
        private final LinearLayout.LayoutParams buttonLayoutParams;
        private final LayoutInflater inflater;

        public MenuPagerAdapter(Context c, List<DataNode> items) {
            super(c, items);
            this.inflater = LayoutInflater.from(c);
            // Performs a ceiling division by eight: 8 items give 1 page, 9 items give 2 and 16
            // items give 2.
            int count = items.size() / 8;
            int surplus = items.size() % 8 == 0 ? 0 : 1;
            this.pageCount = count + surplus;
            // A width of 0 with weight 1 splits each row equally among its four buttons; the same
            // params object is reused for every button.
            this.buttonLayoutParams = ScreenUtils.createLayoutParams(0, ScreenUtils.getDimensionSize(R.dimen.dp_80));
            this.buttonLayoutParams.weight = 1;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            LinearLayout group = new LinearLayout(context);
            group.setOrientation(LinearLayout.VERTICAL);

            // Page position covers items start to start + 7, and a new row begins at offsets 0 and
            // 4. Slots past the end of the list are still inflated but made INVISIBLE, so a
            // partial last page keeps the grid spacing; with 10 items, page 1 shows items 8 and 9
            // and six empty slots.
            int start = position * 8;
            int end = start + 8;
            LinearLayout layout = null;
            for (int i = start; i < end; i++) {
                if (i == start || i == start + 4) {
                    layout = new LinearLayout(context);
                    group.addView(layout);
                }

                View v = inflater.inflate(R.layout.ch__home__item_btn, null);
                if (i < items.size()) {
                    DataNode node = items.get(i);
                    ((ImageView) v.findViewById(R.id.inner_img)).setImageResource(iconForCategory(node.getRawValue("Name")));
                    ((TextView) v.findViewById(R.id.inner_text)).setText(node.getRawValue("Name"));
                    v.setTag(node);
                    v.setOnClickListener(this);
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.INVISIBLE);
                }

                layout.addView(v, buttonLayoutParams);
            }
            return group;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * An unparsable Type becomes 0 before EstateSearchFragment is opened with it.
         */
        @Override
        public void onClick(View v) {
            DataNode node = (DataNode) v.getTag();
            DataHolder dataHolder = EstateSearchFragment.buildSearchArgs(getFragment(), NumberUtils.parseIntOrZero(node.getRawValue("Type")), "");
            to(EstateSearchFragment.class, dataHolder);
        }
    }

    /**
     * Provides one full-width ImageView per header node, loads its image through a cache file
     * named by ImageID, and opens the estate's info screen when tapped.
     */
    public static class EstatePhotoAdapter extends MyPhotoGallery.PhotoPagerAdapter<DataNode> {

        private int imageWidth, imageHeight;

        private BaseFragment host;

        /**
         * Holds each header node with a load in flight, mapped to the position whose view should
         * get its bitmap; at most one load per node runs at a time.
         */
        private HashMap<DataNode, Integer> pendingPositions = new HashMap<>();

        public EstatePhotoAdapter(BaseFragment host, List<DataNode> items, int[] bounds) {
            super(host.context, items);
            this.host = host;
            this.imageWidth = bounds[0];
            this.imageHeight = bounds[1];
        }

        @Override
        public View createView(ViewGroup container, int position) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            iv.setOnClickListener(this);
            iv.setTag(position);
            // The view must be in viewCache before loadImage, which looks it up by position to set
            // the placeholder.
            viewCache.put(position, iv);
            loadImage(position, getItem(position));
            return iv;
        }

        public File getImageFile(DataNode node) {
            return Helpers.FilePaths.attentionHeaderFile(node.getRawValue("ImageID"));
        }

        @Override
        public String getDescription(int position) {
            return items.get(position).getRawValue("EstateName");
        }

        public void loadImage(final int position, final DataNode item) {
            // If this node is already loading, only its target position is updated; the running
            // load then paints the latest position, and no second request starts.
            if (this.pendingPositions.containsKey(item)) {
                this.pendingPositions.put(item, position);
                return;
            }
            this.pendingPositions.put(item, position);

            ((ImageView) viewCache.get(position)).setImageResource(R.drawable.bg_default_photo);

            File imgFile = getImageFile(item);
            BitmapLoadTask task = new BitmapLoadTask(context);
            task.setListener(new BitmapLoadTask.OnBitmapLoadListener() {

                @Override
                public void onBitmapLoaded(Bitmap result) {
                    if (host.isDetached()) {
                        return;
                    }
                    // Reads and clears the pending entry, then paints the bitmap, or the default
                    // photo when the load failed, only if a view is still cached at that position.
                    int loadingPosition = pendingPositions.get(item);
                    pendingPositions.remove(item);
                    if (result != null && viewCache.get(loadingPosition) != null) {
                        ((ImageView) viewCache.get(loadingPosition)).setImageBitmap(result);
                    } else if (viewCache.get(loadingPosition) != null) {
                        ((ImageView) viewCache.get(loadingPosition)).setImageResource(R.drawable.bg_default_photo);
                    }
                }
            });
            task.setWidth(imageWidth);
            task.setHeight(imageHeight);
            // The download goes to the full image URL for the node and is cached at the node's
            // header file path.
            task.execute(App.getFullImageUrl(item), imgFile.getAbsolutePath());
        }

        @Override
        public void onClick(View v) {
            // The tag holds the position set in createView, which selects the header node to open.
            int index = ((Integer) v.getTag());
            DataNode node = getItem(index);
            host.to(CH_EstateInfoFragment.class, CH_EstateInfoFragment.newInstance(this.host, node.getRawValue("EstateID"), node));
        }
    }

}
