/*
 * Shows an estate's room types one per page in a looping pager, with the title showing the page
 * number and the total. The list comes from the bundle cache when the fragment is recreated.
 * Otherwise onEnterAnimationEnd fetches it and setRoomTypes runs in the result callback.
 * setRoomTypes caches the list, builds the adapter and opens the page whose "RoomType_ID" matches
 * selectRecord. Each page shows the room type's text fields and image and a declaration, and a tap
 * on the price area opens the mortgage calculator.
 */
package com.cyrotor.bagency.fragment.estate;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.mobile.common.MortgageCalculatorAct;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ZoomImageTouchListener;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.ActivityStarter;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;
import com.alvafen.views.MyViewPager;

import java.util.HashMap;
import java.util.List;

//户型图
public class RoomTypeFragment extends BaseFragment {
    public RoomTypeFragment() {
    }

    private View rootView;
    private MyViewPager viewPager;
    private RoomTypePagerAdapter adapter;

    private String estateId;
    private DataNode dataRecord;
    private DataNode selectRecord;
    private List<DataNode> roomTypes;

    private ApiAsyncTask loadTask;

    public static FragmentArgs newInstance(BaseFragment owner, String estateId, DataNode dataRecord, DataNode selectRecord) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("vEstateID", estateId);
        data.put("dataRecord", dataRecord);
        data.put("selectRecord", selectRecord);
        return newInstanceData(owner, 1001, data);
    }

    private void initViews() {
        // The null check keeps a repeated call from inflating and attaching a second layout.
        if (rootView == null) {
            rootView = getLayoutInflater().inflate(R.layout.room_type, null);
            viewPager = (MyViewPager) rootView.findViewById(R.id.viewpager);// 图片查看器
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Page changes can fire before setRoomTypes has created the adapter, and
                    // updateTitle reads adapter.getRealCount().
                    if (adapter != null)
                        updateTitle(viewPager.getCurPosition());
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
    }

    private void updateTitle(int position) {
        // Uses the real entry count, so the title reads, for example, "2/5" for the second of five
        // room types.
        setTitle((position + 1) + "/" + adapter.getRealCount());
    }

    private void setRoomTypes(List<DataNode> roomTypes) {
        if (CommonUtils.isEmptyList(roomTypes)) {
            return;
        }

        this.roomTypes = roomTypes;

        // Caches the list so a recreated fragment restores it in onActivityCreated instead of
        // reloading.
        bundle.put("_Data", roomTypes);

        adapter = new RoomTypePagerAdapter(this, this.roomTypes);

        int defaultItem = 0;
        // The empty check repeats the guard above. A selected record without "RoomType_ID" keeps
        // the first item selected.
        if (!CommonUtils.isEmptyList(roomTypes) && selectRecord != null) {
            // Picks the first room type whose "RoomType_ID" equals the selected record's. With no
            // match the pager opens on item 0.
            String roomTypeId = selectRecord.getRawValue("RoomType_ID");
            int size = roomTypes.size();
            for (int i = 0; i < size; i++) {
                DataNode roomType = roomTypes.get(i);
                if (roomTypeId != null && roomTypeId.equals(roomType.getRawValue("RoomType_ID"))) {
                    defaultItem = i;
                    break;
                }
            }
        }

        // The adapter is set before the current item so the index refers to this list. The title
        // is then set directly from the pager's position rather than through the listener.
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(defaultItem);
        updateTitle(viewPager.getCurPosition());
    }

    private void loadData() {
        // On success the list goes to setRoomTypes. On error the message is shown and the fragment
        // goes back, and cancelling also goes back.
        loadTask = new ApiAsyncTask(context) {
            @Override
            public Result runInBackground(Void... params) {
                return App.bagencyManager.getRoomTypes(this, estateId);
            }

            @Override
            public void onResult(Result result) {
                if (result.isOk()) {
                    List<DataNode> typeRecords = result.getContentList();
                    setRoomTypes(typeRecords);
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
        // The loading dialog is shown before execute so it covers the whole request.
        loadTask.showDialog("正在加载数据！");
        loadTask.execute();
    }

    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> data) {
        super.onActivityCreated(requestCode, data);
        estateId = (String) data.get("vEstateID");
        dataRecord = (DataNode) data.get("dataRecord");
        selectRecord = (DataNode) data.get("selectRecord");
        // A non-empty cached list lets setRoomTypes build the pages at once and stops
        // onEnterAnimationEnd from loading again.
        roomTypes = (List<DataNode>) bundle.get("_Data");

        if (ifCreateView()) {
            setTitle("");
            setTitleLeftBtn(R.drawable.mo_btn_back);

            initViews();
            setRoomTypes(roomTypes);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Drops the pending load so its callback cannot run after the fragment is destroyed.
        removeTask(loadTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Fetches only when nothing was restored from the bundle.
        if (CommonUtils.isEmptyList(roomTypes)) {
            loadData();
        }
    }

    /**
     * One page per room type; positions map to entries through getItemAt.
     */
    public static class RoomTypePagerAdapter extends
            MyViewPager.LoopPagerAdapter<DataNode> {

        private RoomTypeFragment owner;

        public RoomTypePagerAdapter(RoomTypeFragment owner,
                                    List<DataNode> dataList) {
            super(owner.context, dataList);
            this.owner = owner;
        }

        /**
         * A tap exits the viewer only while isAtInitialScale is true. setPager ties the zoom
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
                    R.layout.room_type_item_new_add, null);

            DataNode record = getItemAt(position);
            TextView tvTitle = (TextView) rootView
                    .findViewById(R.id.inner_title);// 标题
            String title = record.getRawValue("RoomTypeInfo");
            tvTitle.setText(title);

            TextView tvInfo = (TextView) rootView.findViewById(R.id.inner_text);
            tvInfo.setText(record.getRawValue("Squares"));

            TextView tvPrice = (TextView) rootView
                    .findViewById(R.id.inner_price);// 均价
            String price = record.getRawValue("RoomTypePrices");
            tvPrice.setText(price);

            // A record with an empty "RightsDeclarationInfo" gets the fixed fallback notice
            // instead.
            if (record.isEmpty("RightsDeclarationInfo")) {
                ((TextView) rootView.findViewById(R.id.inner_desc)).setText("以上内容仅供参考，实际以项目现场为准");
            } else {
                ((TextView) rootView.findViewById(R.id.inner_desc)).setText(record.getRawValue("RightsDeclarationInfo"));
            }

            // Opens the mortgage calculator activity. No room-type values are passed to it.
            rootView.findViewById(R.id.inner_layout_price).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityStarter.start(context, MortgageCalculatorAct.class);
                }
            });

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
            // The zoom listener is attached only when the image loads. On error the placeholder
            // stays, shown with FIT_CENTER and no zoom.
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
