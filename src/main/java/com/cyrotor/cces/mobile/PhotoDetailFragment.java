/*
 * Shows one photo and its description as a page in a ViewPager, and lets the user drag and
 * pinch-zoom it. onActivityCreated calls initViews, which reads the description and two URLs from
 * the arguments, binds the views, attaches a PhotoTouchListener tied to PhotoShowAct.viewPager and
 * starts a BitmapLoadTask with the thumbnail and full URLs; the task's callback hides the progress
 * bar. onDestroy cancels the task when canExecute reports false. The touch listener switches the
 * ImageView to matrix scaling on its first touch, remembers the fitted matrix, and on each event
 * edits a working matrix that it applies to the view. While dragging, it lets the pager take the
 * gesture once the image edge is reached.
 */
package com.cyrotor.cces.mobile;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.base.BaseFragment;

public class PhotoDetailFragment extends BaseFragment {

    /** 图片描述 */
    private String description;

    private String thumbUrl;

    private String imageUrl;

    private ImageView imageView;
    private TextView detailsView;

    private BitmapLoadTask loadTask;
    private ProgressBar progressBar;

    public PhotoDetailFragment() {
    }

    /**
     * The three values go into the arguments, which the framework keeps when it recreates the
     * fragment through the no-argument constructor.
     */
    public PhotoDetailFragment(String des, String thumb, String image) {
        Bundle args = new Bundle();
        args.putString("description", des);
        args.putString("thumbUrl", thumb);
        args.putString("imageUrl", image);
        setArguments(args);
    }

    /**
     * Needs initViews to have set progressBar, imageView and both URLs first. Each call creates a
     * new task; the progress bar is hidden even when the bitmap is null, and then the image view
     * is left unchanged.
     */
    public void loadImage() {
        progressBar.setVisibility(View.VISIBLE);
        loadTask = new BitmapLoadTask(context);
        loadTask.setListener(new BitmapLoadTask.OnBitmapLoadListener() {
            @Override
            public void onBitmapLoaded(Bitmap bm) {
                progressBar.setVisibility(View.GONE);
                if (bm != null) {// 加载成功
                    imageView.setImageBitmap(bm);
                }
            }
        });
        loadTask.execute(thumbUrl, imageUrl);
    }

    private void initViews() {
        final View v = getView();
        // getArguments must be non-null here, so an instance made with the no-argument constructor
        // and never given arguments would fail at this point.
        description = getArguments().getString("description");
        thumbUrl = getArguments().getString("thumbUrl");
        imageUrl = getArguments().getString("imageUrl");
        imageView = (ImageView) v.findViewById(R.id.iv_img);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);
        detailsView = (TextView) v.findViewById(R.id.tv_details);
        detailsView.setText(description);
        // Reads the static PhotoShowAct.viewPager at this moment, so the pager has to exist before
        // this fragment's activity is created.
        imageView.setOnTouchListener(new PhotoTouchListener(PhotoShowAct.viewPager));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 空实现，仅拦截点击事件
            }
        });
        loadImage();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_photo_show_detail, null);
    }

    @Override
    public void onDestroy() {
        // cancel is called only when canExecute returns false.
        if (loadTask != null && !loadTask.canExecute())
            loadTask.cancel();
        super.onDestroy();
    }

    /**
     * matrixValues keeps the fitted scale from the first touch on the loaded bitmap; a scale below
     * it snaps back to tempMatrix on release.
     */
    public class PhotoTouchListener implements View.OnTouchListener {
        /**
         * matrix is edited and applied on every event, savedMatrix is the snapshot taken at
         * finger-down or zoom start, and tempMatrix is the fitted matrix.
         */
        Matrix matrix = new Matrix();
        Matrix savedMatrix = new Matrix();
        Matrix tempMatrix = new Matrix();
        /**
         * matrixValues holds the fitted matrix's values for scale comparisons; savedValues is
         * scratch space refilled from the current matrix.
         */
        float[] matrixValues = new float[9];
        float[] savedValues = new float[9];
        int touchMode = 0;
        /**
         * Both sizes are filled on the first touch and then reused, giving the view size and the
         * fitted image's displayed size.
         */
        private int[] viewSize = new int[2];
        private int[] imageSize = new int[2];
        static final int NONE = 0;
        static final int DRAG = 1;
        static final int ZOOM = 2;
        PointF startPoint = new PointF();
        PointF lastPoint = new PointF();
        PointF midPoint = new PointF();
        float oldDist = 1f;

        private ViewPager viewPager;

        public PhotoTouchListener(ViewPager viewPager) {
            this.viewPager = viewPager;
        }

        /**
         * Distance between the first two pointers, e.g. points (0,0) and (30,40) give 50.
         */
        private float spacing(MotionEvent event) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }

        private void midPoint(PointF point, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2, y / 2);
        }

        public boolean onTouch(View view, MotionEvent event) {
            float tran_x = 0;
            float tran_y = 0;
            ImageView imageView = (ImageView) view;
            // Until the bitmap shows there is no fitted matrix to capture.
            if (imageView.getDrawable() == null)
                return true;
            // This runs only once, because the scale type stays MATRIX afterwards. The view's
            // matrix at that moment is the fit from the previous scale type, and it is stored as
            // tempMatrix.
            if (!imageView.getScaleType().equals(ImageView.ScaleType.MATRIX)) {
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                tempMatrix.set(imageView.getImageMatrix());
                tempMatrix.getValues(matrixValues);
            }
            if (viewSize[0] <= 0) {
                viewSize[0] = imageView.getWidth();
                viewSize[1] = imageView.getHeight();
                tempMatrix.getValues(savedValues);
                // The fitted image sits centred, so its size is the view size minus twice the
                // offset: a 1080-wide view with MTRANS_X 90 gives an image width of 900.
                imageSize[0] += viewSize[0] - 2 * savedValues[Matrix.MTRANS_X];
                imageSize[1] += viewSize[1] - 2 * savedValues[Matrix.MTRANS_Y];
            }
            // Masking drops the pointer index, so second-finger down/up events match
            // ACTION_POINTER_DOWN/UP.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(imageView.getImageMatrix());
                matrix.set(savedMatrix);
                startPoint.set(event.getX(), event.getY());
                touchMode = DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // When the fingers are 10 or less apart, zoom is not entered and the mode stays
                // DRAG.
                if (oldDist > 10f) {
                    savedMatrix.set(matrix);
                    midPoint(midPoint, event);
                    touchMode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = NONE;
                matrix.set(imageView.getImageMatrix());
                matrix.getValues(savedValues);
                // Zoomed below the fit: snap back and return early, which skips both
                // setImageMatrix(matrix) and the lastPoint update at the end.
                if (savedValues[Matrix.MSCALE_X] < matrixValues[Matrix.MSCALE_X]) {
                    imageView.setImageMatrix(tempMatrix);
                    return true;
                } else {
                    // s is the zoom relative to the fit: fitted scale 0.5 and current 1.0 give s
                    // 2, so a 900-wide image is treated as 1800.
                    float s = savedValues[Matrix.MSCALE_X] / matrixValues[Matrix.MSCALE_X];
                    float img_w = imageSize[0] * s;
                    float img_h = imageSize[1] * s;

                    // An image wider than the view must keep MTRANS_X within [view - img, 0] so no
                    // gap shows. With view 1080, img 1800 and MTRANS_X -900, the lower bound is
                    // -720, so tran_x is 180. With MTRANS_X 100, tran_x is -100.
                    if (viewSize[0] < img_w) {
                        if (viewSize[0] - img_w > savedValues[Matrix.MTRANS_X]) {
                            tran_x = viewSize[0] - img_w - savedValues[Matrix.MTRANS_X];
                        } else if (0 < savedValues[Matrix.MTRANS_X]) {
                            tran_x = -savedValues[Matrix.MTRANS_X];
                        }
                    } else {
                        // A narrower image is kept within [0, over], fully inside the view.
                        float over = viewSize[0] - img_w;
                        if (savedValues[Matrix.MTRANS_X] < 0) {
                            tran_x = -savedValues[Matrix.MTRANS_X];
                        } else if (savedValues[Matrix.MTRANS_X] > over) {
                            tran_x = over - savedValues[Matrix.MTRANS_X];
                        }
                    }

                    // Same clamping as the horizontal case, applied to height and MTRANS_Y.
                    if (viewSize[1] < img_h) {
                        if (viewSize[1] - img_h > savedValues[Matrix.MTRANS_Y]) {
                            tran_y = viewSize[1] - img_h - savedValues[Matrix.MTRANS_Y];
                        } else if (0 < savedValues[Matrix.MTRANS_Y]) {
                            tran_y = -savedValues[Matrix.MTRANS_Y];
                        }
                    } else {
                        float over = viewSize[1] - img_h;
                        if (savedValues[Matrix.MTRANS_Y] < 0) {
                            tran_y = -savedValues[Matrix.MTRANS_Y];
                        } else if (savedValues[Matrix.MTRANS_Y] > over) {
                            tran_y = over - savedValues[Matrix.MTRANS_Y];
                        }
                    }
                    matrix.postTranslate(tran_x, tran_y);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    matrix.set(imageView.getImageMatrix());
                    matrix.getValues(savedValues);
                    // moveX is the change since the previous event, not since finger-down. It is
                    // used to test whether this step would push past an edge; if so, the image is
                    // pinned at that edge and the pager may intercept to change page.
                    float img_w = savedValues[Matrix.MSCALE_X] / matrixValues[Matrix.MSCALE_X] * imageSize[0];
                    float moveX = event.getX() - lastPoint.x;
                    float moveY = event.getY() - lastPoint.y;
                    if (viewSize[0] >= img_w) {
                        this.viewPager.requestDisallowInterceptTouchEvent(false);
                    } else if (savedValues[Matrix.MTRANS_X] + moveX < -(img_w - viewSize[0])) {
                        matrix.postTranslate(-(img_w - viewSize[0]) - savedValues[Matrix.MTRANS_X], moveY);
                        this.viewPager.requestDisallowInterceptTouchEvent(false);
                    } else if (savedValues[Matrix.MTRANS_X] + moveX > 0) {
                        matrix.postTranslate(0 - savedValues[Matrix.MTRANS_X], moveY);
                        this.viewPager.requestDisallowInterceptTouchEvent(false);
                    } else {
                        // Within the edges, the total offset from startPoint is applied to the
                        // finger-down snapshot, and the pager is told not to intercept so the drag
                        // does not turn pages.
                        matrix.set(savedMatrix);
                        matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
                        this.viewPager.requestDisallowInterceptTouchEvent(true);
                    }
                } else if (touchMode == ZOOM) {
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        matrix.set(savedMatrix);
                        // Scale is relative to the spacing at second-finger down and pivots on the
                        // midpoint from that moment: 100 growing to 150 gives 1.5.
                        float scale = newDist / oldDist;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // After a finger lifts, ACTION_MOVE does nothing until the next ACTION_DOWN sets
                // DRAG again.
                touchMode = NONE;
                break;
            default:
                break;
            }
            // Reached on every path except the early snap-back; lastPoint then supplies the next
            // move's delta.
            imageView.setImageMatrix(matrix);
            lastPoint.set(event.getX(), event.getY());
            return true;
        }
    }

}
