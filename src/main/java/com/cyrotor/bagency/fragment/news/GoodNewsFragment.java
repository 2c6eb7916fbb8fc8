/*
 * Shows a paged list of estate good-news items under a looping banner of recommended entries, and
 * opens a detail page when either one is tapped. The arguments built by newInstance come back in
 * onActivityCreated, which stores estateId so that requestData can filter each page request by it.
 * Each result passes through handleResult: a first page rebuilds the banner through onResponse,
 * and a later page adds its rows to the stored response. createLayout builds the header views
 * (header, dot row, pager) and must run before any response arrives, because onResponse and
 * handleResult use them without null checks.
 */
package com.cyrotor.bagency.fragment.news;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import com.cyrotor.bagency.fragment.estate.EstateInfoFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.util.NumberUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.views.MyViewPager;

import java.util.HashMap;
import java.util.List;

public class GoodNewsFragment extends DraneRenFragment {

    private GoodNewsBannerAdapter bannerAdapter;
    private TextView descText;
    private MyViewPager viewPager;
    private LinearLayout dotsLayout;
    private View contentView;
    private String estateId;
    private int rollTime;
    /**
     * Holds the listener added by the last banner rebuild so the next rebuild can remove it.
     * Without it, each first-page reload would leave one more listener attached to the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Banner height in pixels at 16:9 of the screen width, using integer division. For example, a
     * 1080-pixel-wide screen gives 1080 * 9 / 16 = 607.
     */
    private int imageHeight = ScreenUtils.getScreenWidth() * 9 / 16;

    /**
     * Stores the title and the estate id in the argument map under "title" and "estaeId", the same
     * keys onActivityCreated reads back, so both sides must change together. 1001 is passed
     * through as the request code.
     */
    public static FragmentArgs newInstance(BaseFragment oldFragment, String title, String estateId) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("title", title);
        data.put("estaeId", estateId);
        return newInstanceData(oldFragment, 1001, data);
    }

    /**
     * 动态的设置HeaderView的顶部Margin值，Header里面的内容要动态显示
     */

    private void setHeaderTopMargin(int topMargin){
        // The cast requires nullLayout to sit in a FrameLayout. onResponse passes imageHeight when
        // a banner is shown and 0 when none is, so this offset follows the header height.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) nullLayout.getLayoutParams();
        params.topMargin = topMargin;
        nullLayout.setLayoutParams(params);
    }

    @Override
    protected Result requestData(ApiAsyncTask apiAsyncTask, int i, boolean b) {
        // The page index i becomes the paging parameters. IsRecommend is always "0", and EstateID
        // is added only when a non-empty estate id came in with the arguments; without one, the
        // request is not narrowed to an estate.
        DataNode search = SearchFieldHelper.pageParams(i);
        DataNode extraData = new DataNode();
        extraData.putValue("IsRecommend", "0");
        if (!TextUtils.isEmpty(estateId)) {
            extraData.putValue("EstateID", estateId);
        }
        return App.bagencyManager.getGoodNewsList(apiAsyncTask, search, extraData);
    }

    @Override
    public com.jcodecraeer.xrecyclerview.c createViewHolder(Context context, LayoutInflater layoutInflater, int i) {
        // Every row inflates the same item layout, whatever the view type i is.
        return new GoodNewsHolder(layoutInflater.inflate(R.layout.mo_estate_good_news_layout_item, null));
    }

    @Override
    public void createLayout() {
        super.createLayout();
        // The null check makes sure the header is inflated and added to recyclerView once, even if
        // createLayout runs again. The dot row's parent stays invisible until a non-empty response
        // fills it.
        if (contentView == null) {
            contentView = getLayoutInflater().inflate(R.layout.mo_estate_good_news_layout, null);
            //轮播图
            viewPager = (MyViewPager) contentView.findViewById(R.id.viewpager);
            //小圆点
            dotsLayout = (LinearLayout) contentView.findViewById(R.id.viewpager_dots);
            ((View) dotsLayout.getParent()).setVisibility(View.INVISIBLE);
            // The header takes the full width and the 16:9 imageHeight.
            contentView.setLayoutParams(ScreenUtils.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight));
            recyclerView.addHeaderView(contentView);
            descText = (TextView) contentView.findViewById(R.id.viewpager_desc);
        }
    }

    @Override
    public void onResponse(Result result) {
        DataNode contentData = result.getContentData();
        // Recommend children feed the banner. The list rows come separately from EstGoodNews in
        // handleResult.
        List<DataNode> headerList = contentData.getChildren("Recommend");
        Log.i("GZB", "headerList的大小："+headerList.size());
        // With no recommended entries, the header is hidden and the nullLayout margin goes back to
        // 0. Otherwise the dots, listener and adapter are all rebuilt from this result.
        if (CommonUtils.isEmptyList(headerList)) {
            setHeaderTopMargin(0);
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            setHeaderTopMargin(imageHeight);
            // The dots are cleared and recreated so their count equals headerList.size(). For
            // three entries, the row gets three dots, all starting as dotIcons[0].
            dotsLayout.removeAllViews();
            ((View) dotsLayout.getParent()).setVisibility(View.VISIBLE);
            final int dotSize = ScreenUtils.getDimensionSize(R.dimen.dp_5);
            LinearLayout.LayoutParams params = ScreenUtils.createLayoutParams(dotSize,
                    dotSize);
            params.rightMargin = ScreenUtils.getDimensionSize(R.dimen.dp_8);
            for (int i = 0, size = headerList.size(); i < size; i++) {
                ImageView dot = new ImageView(context);
                dot.setImageResource(EstateInfoFragment.dotIcons[0]);
                dotsLayout.addView(dot, params);
            }
            viewPager.stopAutoPlay();
            // The listener from an earlier response is removed before a new one is added, and it
            // reads the current bannerAdapter field.
            if (pageChangeListener != null) {
                viewPager.removeOnPageChangeListener(pageChangeListener);
            }
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Maps the looping pager position back to an index in headerList, so dot i
                    // matches entry i. The dot at that index gets dotIcons[1], every other dot
                    // gets dotIcons[0], and the caption shows that entry's NewsTitle.
                    int dotPosition = bannerAdapter.getRealPosition(position);
                    int count = dotsLayout.getChildCount();
                    for (int i = 0; i < count; i++) {
                        ImageView dot = (ImageView) dotsLayout.getChildAt(i);
                        if (dotPosition == i) {
                            dot.setImageResource(EstateInfoFragment.dotIcons[1]);
                        } else {
                            dot.setImageResource(EstateInfoFragment.dotIcons[0]);
                        }
                    }
                    DataNode banner = (DataNode) bannerAdapter.getItemAt(dotPosition);
                    descText.setText(banner.getRawValue("NewsTitle"));
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);
            viewPager.setLoop(true);
            // Assigning the field inside the setAdapter call keeps the field and the pager on the
            // same adapter, which the listener needs for getRealPosition and getItemAt.
            viewPager.setAdapter(bannerAdapter = new GoodNewsBannerAdapter(this, headerList));
            viewPager.resetPosition();
            // Autoplay starts only when there is more than one entry. The interval comes from the
            // first entry's RollTime, with 3000 passed to parseIntOrDefault as the default. So
            // "5000" rolls every 5000, while 0 or a negative value leaves the banner still.
            if (bannerAdapter != null && bannerAdapter.getRealCount() > 1) {
                rollTime = NumberUtils.parseIntOrDefault(headerList.get(0).getRawValue("RollTime"),
                        3000);
                if (rollTime > 0) {
                    viewPager.startAutoPlayWithInterval(rollTime);
                }
            }
        }
        // The base class still receives the result after the header has been rebuilt.
        super.onResponse(result);
    }

    /**
     * 头部轮播图的点击切换事件
     */
    public class GoodNewsBannerAdapter extends MyViewPager.LoopPagerAdapter<DataNode> {
        private GoodNewsFragment fragment;

        public GoodNewsBannerAdapter(GoodNewsFragment context, List<DataNode> data) {
            super(context.context, data);
            fragment = context;
        }

        @Override
        public View createView(ViewGroup parent, int position) {
            //从源数据中拿到布局中需要显示的数据
            DataNode item = getItemAt(position);
            //创建控件
            ImageView img = new ImageView(context);
            //设置控件属性
            img.setScaleType(ImageView.ScaleType.FIT_XY);
            // Requests the image at full screen width and the same 16:9 height as imageHeight, to
            // match the header size.
            BaseFragment.loadImageWithPicasso(img, item.getRawValue("NewsImagesUrl"), ScreenUtils
                    .getScreenWidth(), ScreenUtils.getScreenWidth() * 9 / 16, 0,
                    R.drawable.ch__bg_pic_big, null);
            // The position given to createView is kept as the tag, so onClick passes that same
            // position to getItemAt and opens that entry.
            img.setTag(position);
            img.setOnClickListener(this);
            return img;
        }

        @Override
        public void onClick(View v) {
            DataNode banner = getItemAt((Integer) v.getTag());
            GoodNewsFragment.this.openDetail(banner);
        }
    }

    /**
     * 列表适配器的绑定事件
     */
    @Override
    public void bindViewHolder(com.jcodecraeer.xrecyclerview.c c, int i, DataNode dataRecord) {
        // The record is stored as the root's tag, so the click listener opens whichever record the
        // row holds when it is tapped, not the one it held when the listener was made.
        GoodNewsHolder holder = (GoodNewsHolder) c;
        holder.titleText.setText(dataRecord.getRawValue("NewsTitle"));
        holder.estateTimeText.setText(dataRecord.getRawValue("AddDateText"));
        holder.estateNameText.setText(dataRecord.getRawValue("EstateName"));
        holder.layoutRoot.setTag(dataRecord);
        holder.layoutRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDetail((DataNode) v.getTag());
            }
        });
        // The row image uses the same NewsImagesUrl field as the banner, at a fixed 300 by 200
        // size.
        loadImageWithPicasso(holder.headerImage, dataRecord.getRawValue("NewsImagesUrl"), 300, 200,
                0, R.drawable.ch__bg_pic, null);
    }

    @Override
    public void handleResult(boolean requestSuccess, boolean firstPage, Result result) {
        // The header is rebuilt only for the first page; load-more pages go to the base class
        // alone. (DraneRenFragment hands over only successful results, always with false first.)
        if (firstPage) {
            onResponse(result);
        } else {
            super.onResponse(result);
        }
        // EstGoodNews holds only this page's rows.
        List<DataNode> items = result.getContentData().getChildren("EstGoodNews");
        Result res;
        // A first page, or a later page with nothing stored yet, replaces the rows and stores this
        // result under "_response"; an empty first page also shows status 0. A later page adds its
        // rows and copies only its page info into the stored result, so the FlagMoreData check
        // below reads the newest page.
        if (firstPage || bundle.get("_response") == null) {
            bundle.put("_response", result);
            res = result;
            showItems(items, true);
            if (CommonUtils.isEmptyList(items)) {
                showStatus(0);
            }
        } else {
            res = (Result) bundle.get("_response");
            res.setPage(result.getPage());
            showItems(items, false);
        }
        // While FlagMoreData is set, scrolling can request the next page. Once it is cleared,
        // load-more is turned off and loadMoreComplete ends the current load-more.
        if (res.getPage().isChecked("FlagMoreData")) {
            recyclerView.setLoadingMoreEnabled(true);
        } else {
            recyclerView.setLoadingMoreEnabled(false);
            recyclerView.loadMoreComplete();
        }
        adapter.notifyDataSetChanged();
        // Runs on every result, including later pages, and sizes the header from this result's own
        // Recommend list.
        if (CommonUtils.isEmptyList(result.getContentData().getChildren("Recommend"))) {
            //当服务器返回的头部数据为空的时候，就不显示HeaderView
            contentView.getLayoutParams().height = 0;
        } else {
            contentView.getLayoutParams().height = imageHeight;
            recyclerView.setVisibility(View.VISIBLE);
        }
        showSortButton();
    }

    /**
     * 列表条目控件
     */
    class GoodNewsHolder extends com.jcodecraeer.xrecyclerview.c {
        private LinearLayout layoutRoot;
        private ImageView headerImage;
        private TextView titleText;
        private TextView timeText;
        private TextView estateNameText;
        private TextView estateTimeText;

        public GoodNewsHolder(View itemView) {
            super(itemView);
            // Casts the root to LinearLayout, so the item layout must have a LinearLayout at its
            // root.
            layoutRoot = (LinearLayout) itemView;
            headerImage = (ImageView) itemView.findViewById(R.id.inner_header);
            titleText = (TextView) itemView.findViewById(R.id.inner_title);
            timeText = (TextView) itemView.findViewById(R.id.inner_time);
            estateNameText = (TextView) itemView.findViewById(R.id.inner_estate_name);
            estateTimeText = (TextView) itemView.findViewById(R.id.inner_estate_time);
        }
    }

    /**
     * 打开详情页面的方法
     *
     * @param data 数据源
     */
    public void openDetail(DataNode data) {
        // Both the banner click and the row click end here. The tapped record is handed to the
        // detail fragment's arguments.
        toFragment(GoodNewsDetailFragment.class, GoodNewsDetailFragment.newInstance(getFragment(),
                data));
    }

    @Override
    public void onActivityCreated(int code, HashMap<String, Object> data) {
        super.onActivityCreated(code, data);
        // Reads the keys that newInstance wrote. The title and back button are set only when
        // ifCreateView() returns true, but estateId is stored either way so that requestData can
        // use it.
        String title = (String) data.get("title");
        estateId = (String) data.get("estaeId");
        if (ifCreateView()) {
            setTitle(title);
            setTitleLeftBtn(R.drawable.mo_btn_back);
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loads only when no response is held yet, so a fragment that already has data keeps it
        // instead of fetching again.
        if (!hasResponse()) {
            reload();
        }
    }
}
