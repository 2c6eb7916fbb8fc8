/*
 * Builds a MyPhotoGallery, or refills an existing one, with a PhotoGalleryAdapter over DataNode
 * rows; both paths then add indicators and go to the initial page. Each page is an ImageView whose
 * bitmap loads asynchronously from the row's "ActivePic" URL and a local file path built from that
 * URL's last segment. A default drawable is shown when loading yields null. Tapping a page opens
 * WebViewFragment for that row. createGallery also clears the background of the gallery's
 * description layout.
 */
package com.cyrotor.cces.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers.FilePaths;
import com.cyrotor.cces.view.MyPhotoGallery;
import com.cyrotor.cces.view.ViewUtils;
import com.cyrotor.other.attention.WebViewFragment;

import java.util.List;

public class PhotoGalleryUtils {

    public static MyPhotoGallery createGallery(MobileBaseFragment fragment, List<DataNode> files, int[] gallerySize) {
        MyPhotoGallery gallery = new MyPhotoGallery(fragment.context);
        gallery.setAdapter(new PhotoGalleryUtils.PhotoGalleryAdapter(fragment, files, gallerySize));
        gallery.getLayoutDescribe().setBackgroundDrawable(null);
        gallery.populateIndicators(ViewUtils.dimenSize(R.dimen.round_2));
        gallery.resetToInitialPage();
        return gallery;
    }

    /**
     * Returns the text after the last '/': "a/b/c.jpg" gives "c.jpg", and a path with no slash is
     * returned whole. split drops trailing empty strings, so "a/b/" gives "b".
     */
    public static final String lastSegment(String path) {
        String[] segments = path.split("/");
        return segments[segments.length - 1];
    }

    public static void bindGallery(MyPhotoGallery gallery, MobileBaseFragment fragment, List<DataNode> files,
            int[] gallerySize) {
        gallery.setAdapter(new PhotoGalleryUtils.PhotoGalleryAdapter(fragment, files, gallerySize));
        gallery.populateIndicators(ViewUtils.dimenSize(R.dimen.round_2));
        gallery.resetToInitialPage();
    }

    /**
     * Full screen width, with the height at an 80:640 ratio using integer division: a width of 720
     * gives 90.
     */
    public static int[] gallerySize() {
        int[] size = new int[2];
        size[0] = ViewUtils.getScreenWidth();
        size[1] = 80 * size[0] / 640;
        return size;
    }

    private final static void loadThumbnail(final Context context, final ImageView imageView, String thumbUrl,
            String imageUrl, int[] gallerySize, BitmapLoadTask.OnBitmapLoadListener listener) {
        BitmapLoadTask loadTask = new BitmapLoadTask(context);
        loadTask.setListener(listener);
        // A null size leaves the task's own width and height.
        if (gallerySize != null) {
            loadTask.setWidth(gallerySize[0]);
            loadTask.setHeight(gallerySize[1]);
        }
        loadTask.execute(new String[] { thumbUrl, imageUrl });
    }

    public static class PhotoGalleryAdapter extends MyPhotoGallery.PhotoPagerAdapter<DataNode> {

        private MobileBaseFragment host;
        private int[] gallerySize;

        public PhotoGalleryAdapter(MobileBaseFragment host, List<DataNode> files, int[] gallerySize) {
            super(host.context, files);
            this.host = host;
            this.gallerySize = gallerySize;
        }

        @Override
        public String getDescription(int position) {
            return null;
        }

        @Override
        public View createView(ViewGroup container, int position) {
            final ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setOnClickListener(this);
            // The page index is stored as the tag because onClick reads it to find the row.
            imageView.setTag(Integer.valueOf(position));

            DataNode file = getItem(position);
            String thuUrl = file.getRawValue("ActivePic");
            // The large image path is the local active-picture file named after the last segment
            // of the thumbnail URL.
            String bigUrl = FilePaths.activePicFile(PhotoGalleryUtils.lastSegment(thuUrl)).getAbsolutePath();
            loadThumbnail(host.context, imageView, thuUrl, bigUrl, gallerySize, new BitmapLoadTask.OnBitmapLoadListener() {
                @Override
                public void onBitmapLoaded(Bitmap bm) {
                    if (imageView != null) {
                        if (bm == null) {
                            imageView.setImageResource(R.drawable.bg_default_photo);
                        } else {
                            imageView.setImageBitmap(bm);
                        }
                    }
                }
            });
            return imageView;
        }

        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            DataNode file = getItem(position);
            host.to(WebViewFragment.class, WebViewFragment.newInstance(file));
        }
    }
}
