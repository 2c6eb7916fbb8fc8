/*
 * Loads an estate's photo groups and flattens every group's "Item" list into one combined record,
 * which a single pager pages through, with one tab per group in a horizontal strip. The groups
 * come from the bundle cache when the fragment is recreated. Otherwise onEnterAnimationEnd fetches
 * them and buildTabs runs in the result callback. buildTabs fills offsets, where each group starts
 * in the flat list, and typeIndexMap, so a tab click can jump to its group's first page.
 * updateSelection maps the current page back to a group through offsets to highlight its tab,
 * scroll the strip and set the title. initViews must run before buildTabs, since buildTabs uses
 * buttonLayout and viewPager.
 */
package com.cyrotor.bagency.fragment.estate;

import android.content.res.ColorStateList;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ZoomImageTouchListener;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.views.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//图片浏览
public class EstatePhotoFragment extends BaseFragment {
    private View rootView;
    private MyViewPager viewPager;

    private PhotoPagerAdapter adapter;

    private LinearLayout buttonLayout;

    private DataNode allRecord;
    private HashMap<DataNode, Integer> typeIndexMap = new HashMap<>();

    private List<DataNode> photoTypes;
    private HashMap<DataNode, View> tabViews = new HashMap<>();

    private View selectedTab;

    private String estateId;

    private ApiAsyncTask loadTask;

    private DataNode selectRecord;
    private HorizontalScrollView tabScroll;
    private int[] offsets;

    public EstatePhotoFragment() {
    }

    public static FragmentArgs newInstance(BaseFragment owner, String estateId, DataNode selectRecord) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("vEstateID", estateId);
        data.put("selectRecord", selectRecord);
        return newInstanceData(owner, 1001, data);
    }

    private void initViews() {
        // Inflated without a parent and attached to layoutRoot at the end of this method.
        rootView = getLayoutInflater().inflate(R.layout.room_all, null);
        viewPager = (MyViewPager) rootView.findViewById(R.id.viewpager);// 图片查看器

        buttonLayout = (LinearLayout) rootView.findViewById(R.id.layout_btns);
        // Makes the tab strip at least one screen wide.
        buttonLayout.setMinimumWidth(ScreenUtil.getScreenWidth());
        // The cast requires layout_btns to sit directly inside a HorizontalScrollView in the
        // layout, or it throws ClassCastException.
        tabScroll = (HorizontalScrollView) buttonLayout.getParent();

        // 监听事件
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // A page change can arrive before showPhotoAt has set an adapter, and
                // updateSelection dereferences adapter, photoTypes and offsets.
                if (adapter != null)
                    updateSelection();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        layoutRoot.addView(rootView,
                ScreenUtil.LayoutParamsHelper.linearMatchFill());
    }

    private void showPhotoAt(DataNode record, int index) {
        adapter = new PhotoPagerAdapter(this, record);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(index);
    }

    /**
     * An empty list returns before any state is touched, so offsets and the tabs stay unset until
     * a non-empty list arrives.
     */
    private void buildTabs(List<DataNode> types) {
        if (CommonUtils.isEmptyList(types)) {
            return;
        }

        photoTypes = types;

        // Caches the groups so a recreated fragment rebuilds from the bundle in onActivityCreated,
        // and onEnterAnimationEnd skips the reload.
        bundle.put("_Data", photoTypes);

        ColorStateList ctList = ScreenUtil
                .getColorStateList(R.color.color_estate_tag);

        // Every tab's tag is a group whose start index was put in typeIndexMap, so a tap jumps the
        // pager to that group's first photo.
        View.OnClickListener clickListener = (view) -> {
            DataNode record = (DataNode) view.getTag();
            viewPager.setCurrentItem(typeIndexMap.get(record));
        };

        int padding = ScreenUtil.getDimensionPx(R.dimen.dp_16);
        // Left padding is 0 because each tab gets the same amount as its leftMargin.
        buttonLayout.setPadding(0, padding, padding, padding);

        LinearLayout.LayoutParams params = ScreenUtil.LayoutParamsHelper.linearParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, ScreenUtil.getDimensionPx(R.dimen.dp_30));
        params.leftMargin = padding;

        allRecord = new DataNode();
        allRecord.putValue("PhotoType", "全部");

        List<DataNode> all = new ArrayList<>();
        allRecord.putChildren("Item", all);

        // One extra slot holds the total count, so offsets[i + 1] is the end of group i even for
        // the last group.
        offsets = new int[types.size() + 1];
        int size = types.size();

        for (int i = 0; i < size; i++) {
            DataNode r = types.get(i);
            // A group's start equals the flat list's size before its items are appended. With
            // groups of 3, 0 and 2 items, offsets becomes [0, 3, 3, 5] and the empty group also
            // starts at 3.
            typeIndexMap.put(r, all.size());

            offsets[i] = all.size();
            all.addAll(r.getChildren("Item"));
        }
        offsets[types.size()] = all.size();

        int i = 0;
        size = types.size();
        for (i = 0; i < size; i++) {
            DataNode r = types.get(i);
            TextView tv = new TextView(context);
            tv.setTextColor(ctList);
            tv.setTextSize(14f);
            tv.setGravity(Gravity.CENTER);
            tv.setText(r.getRawValue("PhotoType"));
            tv.setOnClickListener(clickListener);
            tv.setBackgroundResource(R.drawable.bg_estate_tag);
            tv.setPadding(padding, 0, padding, 0);

            tv.setTag(r);

            tabViews.put(r, tv);

            buttonLayout.addView(tv, params);
        }
        // Starts on the photo matching selectRecord, or on page 0.
        int top = getSelectImageIndex(all);
        showPhotoAt(allRecord, top);
        // Sets the highlight and title for the first page directly rather than waiting for the
        // page-change listener.
        updateSelection();

    }

    /**
     * Linear search for the first flattened photo whose "ImageID" equals selectRecord's. Returns 0
     * when there is no selected record or no match.
     */
    private int getSelectImageIndex(List<DataNode> all) {
        int top = 0;
        // A selected record without "ImageID" gives a null imageID, which matches no photo and
        // leaves page 0.
        if (!CommonUtils.isNull(selectRecord)) {
            String imageID = selectRecord.getRawValue("ImageID");
            int count = all.size();
            for (int i = 0; i < count; i++) {
                String photoImageId = all.get(i).getRawValue("ImageID");
                if (imageID != null && imageID.equals(photoImageId)) {
                    top = i;
                    break;
                }
            }
        }
        return top;
    }

    /**
     * Finds the group whose range [offsets[i], offsets[i+1]) holds the current page. Falls back to
     * tab 0 when none matches. With offsets [0, 3, 3, 5] and page 4, groups 0 and 1 fail and group
     * 2 matches, because the empty group's range 3..3 holds nothing.
     */
    private void updateSelection() {
        int top = viewPager.getCurPosition();
        int tab = 0;
        int size = photoTypes.size();
        for (int i = 0; i < size; i++) {
            if (top >= offsets[i] && top < offsets[i + 1]) {
                tab = i;
                break;
            }
        }

        if (selectedTab != null)
            selectedTab.setSelected(false);
        selectedTab = tabViews.get(photoTypes.get(tab));
        selectedTab.setSelected(true);

        // Scrolls only when the strip is wider than its scroll view. The offset centres the tab:
        // left 600, width 100 and scroll width 400 give 600 + 50 - 200 = 450.
        if (buttonLayout.getWidth() > tabScroll.getWidth()) {
            int center = selectedTab.getLeft() + selectedTab.getWidth() / 2 - tabScroll.getWidth() / 2;
            tabScroll.scrollTo(center, 0);
        }
        // The name comes from the photo's own "PhotoType". The position is counted within the
        // group: for page 4 in offsets [0, 3, 3, 5] it is 4 + 1 - 3 = 2 of 5 - 3 = 2.
        setTitle(adapter.getItemAt(top).getRawValue("PhotoType") + " 　" + (top + 1 - offsets[tab]) + "/" + (offsets[tab + 1] - offsets[tab]));
    }

    private void loadData() {
        // On success the result list goes to buildTabs. On failure the error is shown and the
        // fragment goes back, and a cancelled load also goes back.
        loadTask = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... params) {
                return App.bagencyManager.getEstatePhotos(this, estateId);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    List<DataNode> typeRecords = result.getContentList();
                    buildTabs(typeRecords);
                } else {
                    result.handleError(context);
                    back();
                }
            }

            @Override
            public void onCancelled() {
                back();
            }
        };
        loadTask.showDialog("正在加载数据！");
        loadTask.execute();
    }

    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> data) {
        super.onActivityCreated(requestCode, data);
        // Keys match those written by newInstance.
        estateId = (String) data.get("vEstateID");
        selectRecord = (DataNode) data.get("selectRecord");
        photoTypes = (List<DataNode>) bundle.get("_Data");
        if (ifCreateView()) {
            setTitle("");
            setTitleLeftBtn(R.drawable.mo_btn_back);

            initViews();
            buildTabs(photoTypes);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.titlebar_back:
                exit();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Drops the pending load so its callback does not touch the fragment after destroy.
        removeTask(loadTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loads from the API only when no cached groups were restored.
        if (CommonUtils.isEmptyList(photoTypes)) {
            loadData();
        }
    }

    /**
     * Pages over the flattened "Item" list of one record. getItemAt maps a pager position to an
     * entry.
     */
    public static class PhotoPagerAdapter extends
            MyViewPager.LoopPagerAdapter<DataNode> {
        private DataNode photoType;

        private EstatePhotoFragment owner;

        public PhotoPagerAdapter(EstatePhotoFragment owner, DataNode photoType) {
            // Pages over the record's "Item" children, which for this fragment is the flattened
            // list built in buildTabs.
            super(owner.context, photoType.getChildren("Item"));
            this.photoType = photoType;
            this.owner = owner;
        }

        /**
         * A tap closes the viewer only while isAtInitialScale is true. setPager links the zoom
         * handling to this fragment's pager.
         */
        private ZoomImageTouchListener newTouchListener() {
            return new ZoomImageTouchListener() {
                @Override
                public void onClick(View v) {
                    if (isAtInitialScale())
                        owner.exit();
                }

            }.setPager(owner.viewPager);
        }

        @Override
        public View createView(ViewGroup container, int position) {
            View rootView = owner.getLayoutInflater().inflate(
                    R.layout.room_all__item, null);

            DataNode record = getItemAt(position);
            TextView tvTitle = (TextView) rootView
                    .findViewById(R.id.inner_title);// 标题
            String title = record.getRawValue("ImgDes");
            tvTitle.setText(title);

            ImageView imageView = (ImageView) rootView
                    .findViewById(R.id.inner_img);// 图片显示区域

            ProgressBar progress = (ProgressBar) rootView
                    .findViewById(R.id.inner_progress);

            loadImage(imageView, progress, record);
            return rootView;
        }

        @Override
        public void onClick(View view) {
        }

        public void loadImage(final ImageView imageView,
                              final ProgressBar progress, final DataNode record) {
            // The zoom listener is attached only after a successful load. A failed image keeps the
            // placeholder, shown with FIT_CENTER and no zoom.
            BaseFragment.loadImageWithPicasso(imageView, record.getRawValue("ShowImgUrl"), 0, 0, 0,
                    R.drawable.ch__bg_pic_big, new com.squareup.picasso.Callback() {

                        @Override
                        public void onSuccess() {
                            imageView.setOnTouchListener(newTouchListener());
                        }

                        @Override
                        public void onError() {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        }
                    });
        }

    }
}
