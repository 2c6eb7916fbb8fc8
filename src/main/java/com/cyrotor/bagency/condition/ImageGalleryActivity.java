/*
 * Full-screen, swipeable viewer for a list of image records. openImageGallery packs the list, the
 * record to open on and a read-only flag into data under request code 1002. On creation the start
 * page is restored from a saved position or found by locating the opening record in the list, and
 * ImagePagerAdapter builds each page, loading a remote or local image through Picasso. Unless
 * read-only, the right title button deletes the current image after confirmation: the record is
 * removed from the shared list, result 400 is set, and the viewer closes once the list is empty.
 */
package com.cyrotor.bagency.condition;

import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.util.NumberUtils;
import com.squareup.picasso.Callback;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.base.ZoomImageTouchListener;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;
import com.alvafen.util.ScreenUtil;
import com.alvafen.util.ScreenUtil.LayoutParamsHelper;
import com.alvafen.util.UiUtils;
import com.alvafen.util.UiUtils.ClickCallback;

import java.util.HashMap;
import java.util.List;

public class ImageGalleryActivity extends BaseFragment {

    /*
     * user interface
     */

    private ViewPager viewPager;

    /*
     * data
     */

    private List<DataNode> items;
    /**
     * The record the gallery was opened on; it is used only to find the starting index by
     * reference.
     */
    private DataNode item;
    /**
     * Index of the page on screen. onPageSelected keeps it in step with the pager, and onPause
     * saves it into bundle.
     */
    private int position;
    private ImagePagerAdapter adapter;
    private boolean readOnly;

    /**
     * The read-only flag travels as the string "1" or "0" and is parsed back in onActivityCreated.
     * Deletions are made on whatever list object arrives under _Data.
     */
    public static FragmentArgs openImageGallery(BaseFragment from, List<DataNode> items, DataNode item, boolean readOnly) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("_Data", items);
        data.put("_Data_2", item);
        data.put("vType", readOnly ? "1" : "0");
        return BaseFragment.newInstanceData(from, 1002, data);
    }

    @Override
    public void back() {
        super.back();
    }

    @Override
    public void onActivityCreated(int requestCode, HashMap<String, Object> data) {
        super.onActivityCreated(requestCode, data);

        items = (List<DataNode>) data.get("_Data");
        item = (DataNode) data.get("_Data_2");
        String vType = (String) data.get("vType");
        readOnly = NumberUtils.parseIntOrZero(vType) == 1;
        // A position saved by onPause takes precedence over the search, so coming back reopens the
        // page last shown rather than the opening record.
        Object v = bundle.get("_SelectPosition");
        if (v == null) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                DataNode item2 = items.get(i);
                // Records are compared by reference, not equals. If the record is not found,
                // position keeps its current value, which is 0 on first creation.
                if (item2 == item) {
                    position = i;
                    break;
                }
            }
        } else {
            position = (Integer) v;
        }

        if (ifCreateView()) {
            // the adapter is created only below, so the title comes from the list
            setTitle(items.get(position).getRawValue("ImageName"));
            setTitleLeftBtn(R.drawable.btn_back);
            if (!readOnly) {
                setTitleRightBtn(R.drawable.btn_remove, null);
            }

            viewPager = (ViewPager) getLayoutInflater().inflate(R.layout._viewpager, null);
            addViewToRoot(viewPager, LayoutParamsHelper.linearMatchFill());
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int pos) {
                    position = pos;
                    setTitle(adapter.getItem(position).getRawValue("ImageName"));
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {
                }
            });
            setupAdapter();
        }
    }

    @Override
    public void onPause() {
        // Saved so that onActivityCreated restores this page instead of searching for the opening
        // record again.
        bundle.put("_SelectPosition", position);
        super.onPause();
    }

    @Override
    protected void titleRightOnClick() {
        // Deletion runs only from the confirming click callback.
        UiUtils.showConfirmDialog(context, "确认要删除吗？", new ClickCallback() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCurrentImage();
            }
        }, null);
    }

    private void deleteCurrentImage() {
        // Removes the first element equal to the current record. Position then steps back one page
        // unless it is already 0: deleting page 2 of 3 leaves position 1, while deleting page 0
        // keeps position 0, which now shows the next image.
        items.remove(items.get(position));
        if (position > 0) {
            position--;
        }
        // The result is set again on each deletion, so the caller learns that the list changed.
        notifyDeleted();
        // The adapter holds the same list, so its count already reflects the removal.
        if (adapter.getCount() == 0) {
            back();
        } else {
            // Setting the adapter again makes the pager discard and rebuild its pages. The default
            // PagerAdapter.getItemPosition reports existing pages as unchanged, so a data-change
            // notice alone would not refresh them.
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(position);
            setTitle(adapter.getItem(position).getRawValue("ImageName"));
        }
    }

    private void notifyDeleted() {
        setResult(400, null);
    }

    private void setupAdapter() {
        // The adapter and the gallery share one list object, so removals in deleteCurrentImage are
        // visible to getCount and getItem.
        adapter = new ImagePagerAdapter(this, items);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(position);
    }

    private static class ImagePagerAdapter extends PagerAdapter {

        private List<DataNode> items;
        /**
         * Maps each page index to the view inflated for it, so destroyItem can remove that view. A
         * later instantiateItem for the same index overwrites the entry.
         */
        private HashMap<Integer, View> viewCache;
        private ImageGalleryActivity gallery;
        private View.OnClickListener emptyClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        };

        private ImagePagerAdapter(ImageGalleryActivity gallery, List<DataNode> items) {
            this.gallery = gallery;
            this.items = items;
            viewCache = new HashMap<Integer, View>();
        }

        public DataNode getItem(int position) {
            return items.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Looks the view up by index rather than using the object argument. The two are the
            // same view, because instantiateItem returns the view it caches.
            container.removeView(viewCache.get(position));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = gallery.getLayoutInflater().inflate(R.layout.item_image_accessory, null);
            container.addView(view);
            DataNode item = items.get(position);
            // Accessory records (no ImageID yet) are rewritten in place from the File fields on
            // display, and the caller's record changes too.
            if (item != null && item.isEmpty("ImageID")) {
                // convert accessory item to image item
                item.putValue("ImageID", item.getRawValue("FileID"));
                item.putValue("ImageName", item.getRawValue("FileName"));
                item.putValue("ImagePath", item.getRawValue("FileUrl"));
            }
            String imagePath = item.getRawValue("ImagePath");
            final ImageView imageView = (ImageView) view.findViewById(R.id.inner_img);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.inner_progress);
            TextView accessoryName = (TextView) view.findViewById(R.id.inner_btn);
	// The name label in the shared page layout is hidden in this gallery.
	accessoryName.setVisibility(View.GONE);

            // Both outcomes hide the spinner and attach the zoom listener, so the page stays
            // interactive after a failed load.
            Callback callback = new Callback() {

                @Override
                public void onSuccess() {
                    progressBar.setVisibility(View.GONE);
                    imageView.setOnTouchListener(new ZoomImageTouchListener());
                }

                @Override
                public void onError() {
                    progressBar.setVisibility(View.GONE);
                    imageView.setOnTouchListener(new ZoomImageTouchListener());
                }
            };

            // Paths starting with "http", which includes "https", are fetched over the network;
            // any other path is loaded as a local file. Both are sized to the screen.
            if (imagePath.startsWith("http")) {
                gallery.loadImageWithPicasso(imageView, imagePath, ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight(), 0, 0, callback);
            } else {
                gallery.loadImageWithPicassoFile(imageView, imagePath, ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight(), 0, 0, callback);
            }

            viewCache.put(position, view);
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Each page object is the inflated view itself, as returned by instantiateItem.
            return view == obj;
        }
    }

}
