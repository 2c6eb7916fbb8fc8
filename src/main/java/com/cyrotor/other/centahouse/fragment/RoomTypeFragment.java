/*
 * Shows an estate's room types as a swipeable pager of pictures with name, area and price, and a
 * title-bar counter such as 3/8. createArguments stores the estate id and a focus node;
 * onActivityCreated reads them back and builds the views. After the enter animation, room types
 * are either reused from the bundle extra or fetched by estate id in a SafeTask behind a progress
 * dialog. showRoomTypes caches the result, builds the adapter and opens the pager on the room type
 * whose RoomType_ID matches the focus node. The adapter loads each page's picture through an
 * ImageLoader, and a tap on a picture at base zoom closes the fragment.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.image.ImageLoader;
import com.alvafen.image.loader.ImageLoadListener;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.SafeTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.mobile.common.MortgageCalculatorFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.other.centahouse.BaseFragment;
import com.cyrotor.other.centahouse.MyViewPager;
import com.cyrotor.other.centahouse.ZoomTouchListener;
import com.cyrotor.other.centahouse.util.CommonUtils;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.List;

public class RoomTypeFragment extends BaseFragment {
    private View titlebar;
    private View contentView;
    private MyViewPager viewPager;
    private View reservationButton;
    private View callButton;
    private View loanButton;
    private SafeTask loadTask;

    private RoomTypeAdapter adapter;
    private DataNode data;
    private String estateId;

    private DataNode relationData;

    /**
     * The title starts empty and updateTitle later fills it with the counter; the contentView
     * guard means views and listeners are built and attached only once.
     */
    private void initViews() {
        if (titlebar == null) {
            titlebar = addTitlebar(0, "", true);
        }

        if (contentView == null) {
            contentView = getLayoutInflater().inflate(R.layout.ch__room_type, null);
            viewPager = (MyViewPager) contentView.findViewById(R.id.viewpager);
            reservationButton = contentView.findViewById(R.id.btn_reservation);
            callButton = contentView.findViewById(R.id.btn_call);
            loanButton = contentView.findViewById(R.id.btn_loan);

            reservationButton.setOnClickListener(this);
            callButton.setOnClickListener(this);
            loanButton.setOnClickListener(this);
            // The counter reads getCurPosition from the pager rather than the callback's position;
            // the adapter check skips updates before the first load, since updateTitle needs the
            // adapter's size.
            viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (adapter != null) {
                        updateTitle(viewPager.getCurPosition());
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset,
                                           int positionOffsetPixels) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            layoutRoot.addView(contentView, ScreenUtils.createMatchParentLayoutParams());
        }
    }

    /**
     * Stores estateId as a plain value and data under "_Data"; data may be null, and the call
     * button checks for that.
     */
    public static DataHolder createArguments(BaseFragment fromFragment, String estateId, DataNode data) {
        DataHolder holder = new DataHolder();

        DataNode dataNode = new DataNode();
        dataNode.putValue("EstateID", estateId);
        dataNode.putChild("_Data", data);

        setRelationData(fromFragment.getMyData(), holder, dataNode);

        return holder;
    }

    /**
     * The index is zero-based, so index 2 with 8 room types shows "3/8"; adapter must already be
     * set.
     */
    private void updateTitle(int index) {
        TextView titleView = (TextView) titlebar.findViewById(R.id.titlebar_title);
        titleView.setText((index + 1) + "/" + adapter.getDataSize());
    }

    private void toggleCollection(ImageView imageView, DataNode roomType) {
    }

    /**
     * Keeps the whole response as the bundle extra, so onEnterAnimationEnd can show it again
     * without a new request.
     */
    private void showRoomTypes(Result result) {
        bundle.setExtra(result.getData());
        final List<DataNode> roomTypes = result.getData().getChildren("Obj");

        adapter = new RoomTypeAdapter(this, roomTypes, new ImageLoader(context));
        // The first matching RoomType_ID wins; if the focus id matches the third item, startIndex
        // is 2. It stays 0 when the list is empty, data is null or nothing matches.
        int startIndex = 0;
        if (!CommonUtils.isEmptyList(roomTypes) && data != null) {
            String focusRoomTypeId = data.getValueOrEmpty("RoomType_ID");
            int dataSize = roomTypes.size();
            for (int i = 0; i < dataSize; i++) {
                DataNode dataNode = roomTypes.get(i);
                if (focusRoomTypeId.equals(dataNode.getRawValue("RoomType_ID"))) {
                    startIndex = i;
                    break;
                }
            }
        }

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0 + startIndex);
        // The title is read back from the pager after the jump, so the counter matches the page
        // actually shown.
        updateTitle(viewPager.getCurPosition());
    }

    /**
     * Sends the EstateID as JSON to the room-type API. On success it shows the room types; on
     * failure it shows the error and exits. Dismissing the progress dialog also exits. The task is
     * kept in loadTask so onDestroy can remove it.
     */
    private void loadRoomTypes() {
        loadTask = new SafeTask(context) {
            public Result queryRoomTypes(XmlBuilder... params) {
                DataNode dataNode = new DataNode();
                dataNode.putValue("EstateID", estateId);
                return App.sessionManager.getMobileApi().getMobileRoomTypeByEstateId(dataNode.toJsonString());
            }

            public void onResult(Result result) {
                if (result.isSuccess()) {
                    showRoomTypes(result);
                } else {
                    result.show(context);
                    exit();
                }
            }

            @Override
            public Result doInBackground(XmlBuilder... params) {
                return queryRoomTypes(params);
            }

            @Override
            public void onPostExecute(Result result) {
                onResult(result);
            }

            @Override
            public void onProgressDialogDismiss() {
                exit();
            }
        };

        // The dialog is set before execute so it is shown for the whole request; the query does
        // not read the empty parameter array.
        loadTask.setProgressDialog("正在加载中");
        loadTask.execute(new XmlBuilder[0]);
    }

    @Override
    public void onActivityCreated(int type, Bundle savedInstanceState) {
        super.onActivityCreated(type, savedInstanceState);

        // data comes from the "_Data" child and estateId from the relation node's own EstateID
        // value, as createArguments stored them.
        relationData = getRelationData(bundle.getBackup());
        data = relationData.getChild("_Data");
        estateId = relationData.getRawValue("EstateID");

        // Views are built only when ifCreateView() returns true.
        if (ifCreateView()) {
            initViews();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back: {
                exit();
            }
            break;
            case R.id.btn_call: {
                // Uses the "_Data" node, so the tap is ignored if the fragment was opened with null data.
                if (data != null) {
                    call("是否咨询？", data.getRawValue("Ask_Tel"));
                }
            }
            break;
            // The reservation and loan buttons have listeners but no action here.
            case R.id.btn_reservation:
            case R.id.btn_loan:
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Removes the room-type task before the base class tears down.
        removeTask(loadTask);
        super.onDestroy();
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();

        // A non-null extra is the response saved by showRoomTypes; it is wrapped in a new Result
        // and shown without a network request.
        DataNode extra = bundle.getExtra();
        if (extra == null) {
            loadRoomTypes();
        } else {
            showRoomTypes(new Result(extra));
        }
    }

    /**
     * Builds one page per room-type node; it keeps the fragment for inflating views, navigating
     * and exiting.
     */
    public static class RoomTypeAdapter extends MyViewPager.LoopPagerAdapter {
        private RoomTypeFragment fragment;
        private ImageLoader imageLoader;

        public RoomTypeAdapter(RoomTypeFragment fragment,
                               List<DataNode> data, ImageLoader imageLoader) {
            super(fragment.context, data);
            this.fragment = fragment;
            this.imageLoader = imageLoader;
        }

        /**
         * A tap closes the fragment only at base scale, so tapping while zoomed in does not leave
         * the screen.
         */
        private ZoomTouchListener createDismissListener() {
            return new ZoomTouchListener() {
                @Override
                public void onClick(View view) {
                    if (isAtBaseScale()) {
                        fragment.exit();
                    }
                }
            }.setParentView(fragment.viewPager);
        }

        @Override
        public View createView(ViewGroup container, int position) {
            View result = fragment.getLayoutInflater().inflate(R.layout.ch__room_type__item, null);

            final DataNode item = getItem(position);
            TextView innerTitleView = (TextView) result.findViewById(R.id.inner_title);
            TextView innerTextView = (TextView) result.findViewById(R.id.inner_text);
            TextView innerPriceView = (TextView) result.findViewById(R.id.inner_price);

            innerTitleView.setText(item.getRawValue("RoomTypeName"));
            innerTextView.setText(item.getRawValue("Squares"));
            innerPriceView.setText(item.getRawValue("RoomTypePrices"));

            // The collection button is hidden but still wired: its icon follows IsCollection, and
            // un-collecting asks for confirmation first, while collecting calls toggleCollection
            // directly.
            final ImageView button = (ImageView) result.findViewById(R.id.inner_btn);
            button.setVisibility(View.GONE);
            button.setImageResource(item.isChecked("IsCollection") ? R.drawable.ch__btn_collect_focus : R.drawable.ch__btn_collect);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.isChecked("IsCollection")) {
                        DialogUtils.showConfirm(RoomTypeAdapter.this.context, "是否取消收藏？", new DialogUtils.ClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fragment.toggleCollection(button, item);
                            }
                        }, null);
                    } else {
                        fragment.toggleCollection(button, item);
                    }
                }
            });

            // Tapping the price area opens the mortgage calculator with no arguments.
            result.findViewById(R.id.inner_layout_price).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.to(MortgageCalculatorFragment.class, null);
                }
            });

            ImageView imgView = (ImageView) result.findViewById(R.id.inner_img);
            ProgressBar progressBar = (ProgressBar) result.findViewById(R.id.inner_progress);
            loadImage(imgView, progressBar, item);

            return result;
        }

        /**
         * The URL comes from PicID. A cached bitmap is shown at once with the zoom listener.
         * Otherwise the progress bar shows while the image loads; a null bitmap gets the
         * placeholder drawable with FIT_CENTER and no zoom listener. The progress bar is hidden in
         * both load outcomes.
         */
        public void loadImage(final ImageView imageView, final ProgressBar progressBar, final DataNode item) {
            final String url = BaseFragment.getDownloadUrl(item.getRawValue("PicID"));
            Bitmap bitmap = imageLoader.getCachedBitmap(url);
            if (bitmap == null) {
                progressBar.setVisibility(View.VISIBLE);
                imageLoader.loadImage(url, imageView, new ImageLoadListener() {
                    @Override
                    public void onLoaded(boolean success, ImageView imageView, String url, Bitmap bmp) {
                        if (CommonUtils.isNull(bmp)) {
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            imageView.setImageResource(R.drawable.ch__bg_pic_big);
                        } else {
                            imageView.setOnTouchListener(createDismissListener());
                        }

                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else {
                imageView.setImageBitmap(bitmap);
                imageView.setOnTouchListener(createDismissListener());
            }
        }

        @Override
        public void onClick(View arg0) {
        }
    }
}
