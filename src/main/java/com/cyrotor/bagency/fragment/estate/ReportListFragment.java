/*
 * Shows the current employee's own reports as a paged list and opens a detail screen for the
 * tapped one. requestData asks the bagency manager for one page, passing App.empID alongside the
 * paging parameters. Each ReportViewHolder builds four fixed-size photo slots once in its
 * constructor, and its a method fills up to four of them from the row's "ReportImg" children
 * through Picasso. Tapping a row passes its "ReportID" to ReportDetailFragment2, and the first
 * load waits until the enter animation has ended.
 */
package com.cyrotor.bagency.fragment.estate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.api.Result;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.condition.BaseListFragment;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.condition.ImageGalleryActivity;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.squareup.picasso.Picasso;
import com.jcodecraeer.xrecyclerview.c;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.task.ApiAsyncTask;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import java.util.HashMap;
import java.util.List;

public class ReportListFragment extends BaseListFragment {

    /**
     * Static and shared by every holder; it and photoSize are computed once, from the screen width
     * at class load.
     */
    private static int itemPadding = ScreenUtil.getDimensionPx(R.dimen.dp_8);

    // four photos per row, each preceded by a gap, plus the trailing padding
    private static int photoSize = (ScreenUtil.getScreenWidth() - itemPadding * 4 - itemPadding) / 4;

    @Override
    protected Result requestData(ApiAsyncTask task, int page, boolean isRefresh) {
        // Only paging goes into the request parameters; the employee ID is a separate argument.
        DataNode param = SearchFieldHelper.pageParams(page);
        return App.bagencyManager.getMyReport(task, param, App.empID);
    }

    @Override
    public c createViewHolder(Context context, LayoutInflater inflater, int viewType) {
        return new ReportViewHolder(this, inflater.inflate(R.layout.mo_item_my_report_list, null));
    }

    @Override
    public void createLayout() {
        super.createLayout();
        recyclerView.setBackgroundColor(ColorPalette.GREY_SURFACE);
    }

    @Override
    public void bindViewHolder(c holder, int position, DataNode item) {
        // The holder keeps the item it is given so that its row click listener can read it later.
        holder.a(position, item);
    }

    public void openReport(DataNode record) {
        // Only the raw "ReportID" value is handed to the detail fragment, not the whole record.
        toFragment(ReportDetailFragment2.class, ReportDetailFragment2.newInstance(getFragment(), record.getRawValue("ReportID")));
    }

    @Override
    public void onActivityCreated(int transition, HashMap<String, Object> to) {
        super.onActivityCreated(transition, to);
        if (ifCreateView()) {
            setTitle("我的举报");
            setTitleLeftBtn(R.drawable.mo_btn_back);
        }
    }

    @Override
    public void onEnterAnimationEnd() {
        super.onEnterAnimationEnd();
        // Loading is skipped when a response already exists, so coming back to this screen does
        // not fetch again.
        if (!hasResponse()) {
            reload();
        }
    }

    public static class ReportViewHolder extends c {

        /**
         * Replaced on every bind; the click listener reads it at click time, so a reused holder
         * opens the record it currently shows.
         */
        private DataNode item;

        private BaseFragment fragment;

        private TextView titleView;

        private TextView timeView;

        private TextView statusView;

        private LinearLayout photosLayout;

        public ReportViewHolder(BaseFragment fragment, View itemView) {
            super(itemView);
            this.fragment = fragment;

            titleView = (TextView) itemView.findViewById(R.id.inner_title);
            timeView = (TextView) itemView.findViewById(R.id.inner_time);
            statusView = (TextView) itemView.findViewById(R.id.inner_status);

            photosLayout = (LinearLayout) itemView.findViewById(R.id.inner_layout_photos);
            // Left padding is 0 because each photo carries its own itemPadding left margin, which
            // gives the five gaps in the photoSize formula.
            photosLayout.setPadding(0, itemPadding, itemPadding, itemPadding);

            // One params object is shared by all four slots, so they all end up the same size.
            LinearLayout.LayoutParams params = ScreenUtil.LayoutParamsHelper.linearParams(
                    photoSize, photoSize);
            params.leftMargin = itemPadding;

            for (int i = 0; i < 4; i++) {
                ImageView photoView = new ImageView(fragment.context);
                // INVISIBLE rather than GONE keeps the empty slots' space, so filled photos stay
                // at fixed positions.
                photoView.setVisibility(View.INVISIBLE);
                photosLayout.addView(photoView, params);
            }

            // The holder is stored as the tag so that the shared click listener can get from the
            // clicked view back to its current item.
            itemView.setTag(this);
            itemView.setOnClickListener(clickListener);
        }

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DataNode item = ((ReportViewHolder) v.getTag()).item;
                // A row click does nothing unless the host fragment is a ReportListFragment.
                if (fragment instanceof ReportListFragment) {
                    ((ReportListFragment) fragment).openReport(item);
                }
            }
        };

        @Override
        public void a(int position, DataNode item) {
            this.item = item;

            titleView.setText(item.getRawValue("ReportTitle"));
            timeView.setText(item.getRawValue("ReportTimeText"));
            statusView.setText(item.getRawValue("Result"));

            final List<DataNode> images = item.getChildren("ReportImg");
            if (CommonUtils.isEmptyList(images)) {
                ((View) photosLayout.getParent()).setVisibility(View.GONE);
            } else {
                // Shows at most one image per slot: for example, 6 images and 4 slots give size 4,
                // and images 5 and 6 stay off screen.
                int size = images.size();
                int count = photosLayout.getChildCount();
                if (size > count) size = count;

                // Created on each bind and holding the full images list, so the gallery gets every
                // image, even those without a slot.
                View.OnClickListener imageClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataNode image = (DataNode) v.getTag();
                        fragment.toFragment(ImageGalleryActivity.class,
                                ImageGalleryActivity.openImageGallery(fragment, images, image, true));
                    }
                };

                for (int i = 0; i < count; i++) {
                    ImageView view = (ImageView) photosLayout.getChildAt(i);
                    if (i < size) {
                        String url = images.get(i).getValueOrEmpty("FileUrl");
                        view.setTag(images.get(i));
                        view.setOnClickListener(imageClickListener);
                        // For an empty URL, the pending Picasso request is cancelled first, so a
                        // load started for an earlier row cannot land in this reused view.
                        if (CommonUtils.isEmptyString(url)) {
                            Picasso.with(fragment.context).cancelRequest(view);
                            view.setImageDrawable(null);
                            view.setBackgroundResource(R.drawable.ch__bg_pic);
                        } else {
                            Picasso.with(fragment.context).load(url).resize(photoSize, photoSize).centerCrop().into(view);
                        }
                        view.setVisibility(View.VISIBLE);
                    } else {
                        // Slots beyond the image count are hidden but keep their space.
                        view.setVisibility(View.INVISIBLE);
                    }
                }
                ((View) photosLayout.getParent()).setVisibility(View.VISIBLE);
            }
        }
    }
}
