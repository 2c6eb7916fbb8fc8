/*
 * Shows one contract attachment as a pager page. The constructor reads the row's Name and Value
 * and derives a local cache path from them. bindViews then takes one of two paths: a PDF gets an
 * icon that downloads and opens the file on tap, and anything else is loaded as a bitmap through
 * BitmapLoadTask. Once a bitmap arrives, ZoomTouchListener handles dragging and pinch zoom by
 * editing the image matrix, and it lets the parent ViewPager take horizontal swipes when the image
 * is at an edge. onDestroy cancels a load that is still running.
 */
package com.cyrotor.cces.mobile.adjust;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.async.DownloadTask;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.mobile.MobileBaseFragment;
import com.cyrotor.cces.util.IntentUtils;
import com.cyrotor.cces.util.NetUtils;

import java.io.File;

/**
 * 合同 - 图片查看
 *
 */
public class PictureFragment extends MobileBaseFragment {

	private TextView detailsText;

	private ImageView imageView;

	private ProgressBar progressBar;

	private String fileName;

	private String fileUrl;

	private String localPath;

	private PictureListFragment listFragment;

	private DataNode row;

	private BitmapLoadTask loader;

	public PictureFragment() {

	}

	/**
	 * The cached image file is keyed by a digest of the name concatenated with the URL, so the
	 * same URL under a different name gets its own local file.
	 */
	public PictureFragment(PictureListFragment listFragment, DataNode row) {
		this.listFragment = listFragment;
		this.row = row;
		this.fileName = this.row.getRawValue("Name");
		this.fileUrl = this.row.getRawValue("Value");
		File localFile = Helpers.FilePaths.pictureFile(App.digest(fileName + fileUrl));
		this.localPath = localFile.getAbsolutePath();
	}

	/**
	 * Opens an existing file at path at once; otherwise it downloads fileUrl to path behind a
	 * progress dialog and opens the file afterwards only if it then exists, so a failed download
	 * opens nothing.
	 */
	private void downloadAndOpen(final String fileUrl, final String path, final String mimeType) {
		File file = new File(path);
		if (file.exists()) {
			IntentUtils.openFile(context, file, mimeType);
		} else {
			DownloadTask task = new DownloadTask(context, null, -1) {

				@Override
				public String doInBackground(String... params) {
					download(params[0], params[1]);
					return params[1];
				}

				@Override
				public void onPostExecute(String localPath) {
					File file = new File(path);
					if (file.exists()) {
						IntentUtils.openFile(context, file, mimeType);
					}
				}

				@Override
				public void onProgressUpdate(Integer... params) {
				}
			};
			task.setProgressDialog("正在下载中...");
			task.execute(fileUrl, path);
		}
	}

	/**
	 * Needs getView() to be non-null, so it runs from onActivityCreated after the layout has been
	 * inflated.
	 */
	private void bindViews() {
		View view = getView();
		this.imageView = (ImageView) view.findViewById(R.id.iv_img);
		this.progressBar = (ProgressBar) view.findViewById(R.id.progress);
		this.detailsText = (TextView) view.findViewById(R.id.tv_details);
		this.detailsText.setText(fileName);
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		// The PDF case is chosen from the URL's extension, not the display name; such files get a
		// centered type icon instead of a preview and are only opened externally.
		if (IntentUtils.hasFileExtension(this.fileUrl, "pdf")) {
			imageView.setImageResource(R.drawable.mimetype_pdf);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// PDFs are cached by a digest of the URL plus its last path segment, so
					// different URLs with the same file name get separate local files.
					File f = Helpers.FilePaths.fileFile(App.digest(fileUrl) + "_" + NetUtils.lastPathSegment(fileUrl));
					downloadAndOpen(fileUrl, f.getAbsolutePath(), null);
				}
			});
		} else {
			loadImage();
		}
	}

	/**
	 * A null bitmap hides the spinner but leaves no image and no zoom listener. The listener is
	 * attached only after the bitmap is set, so its first touch captures the matrix of the real
	 * image as the baseline.
	 */
	public void loadImage() {
		progressBar.setVisibility(View.VISIBLE);
		this.loader = new BitmapLoadTask(context);
		this.loader.setListener(new BitmapLoadTask.OnBitmapLoadListener() {

			@Override
			public void onBitmapLoaded(Bitmap bitmap) {
				progressBar.setVisibility(View.GONE);
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
					imageView.setOnTouchListener(new ZoomTouchListener(listFragment == null ? null : listFragment.viewPager));
				}
			}
		});
		this.loader.execute(fileUrl, this.localPath);
	}

	@Override
	public void onActivityCreated(int layoutId, Bundle savedInstanceState) {
		super.onActivityCreated(layoutId, savedInstanceState);
		if (ifCreateView()) {
			bindViews();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.table_contract_picture_show, null);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled only when canExecute() reports false.
		if (this.loader != null && !this.loader.canExecute()) {
			this.loader.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 图片拖动与缩放；图片横向拖到边缘时交还 ViewPager 处理翻页。
	 */
	public static class ZoomTouchListener implements View.OnTouchListener {

		private ViewPager viewPager;

		public ZoomTouchListener(ViewPager vPager) {
			this.viewPager = vPager;
		}

		/**
		 * matrix is the working matrix applied after every event. savedMatrix is the snapshot
		 * taken when a gesture starts. baseMatrix is the fitted matrix captured on the first
		 * touch, and scale values are measured against it.
		 */
		Matrix matrix = new Matrix();
		Matrix savedMatrix = new Matrix();
		Matrix baseMatrix = new Matrix();

		float[] baseValues = new float[9];
		float[] matrixValues = new float[9];

		static final int NONE = 0;
		static final int DRAG = 1;
		static final int ZOOM = 2;
		/**
		 * Holds DRAG between ACTION_DOWN and the end of the gesture, and ZOOM after a second
		 * finger lands far enough away; MOVE events are ignored in NONE.
		 */
		int mode = NONE;

		private int[] viewSize = new int[2];

		/**
		 * Holds the displayed image size at base scale, inferred on the first touch as the view
		 * size minus twice the base inset. For example, a view width of 1080 and a base MTRANS_X
		 * of 90 give a content width of 900.
		 */
		private int[] contentSize = new int[2];

		PointF startPoint = new PointF();
		PointF lastPoint = new PointF();
		PointF midPoint = new PointF();
		float oldDist = 1f;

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

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView view = (ImageView) v;
			// On the first touch the scale type is switched to MATRIX and the fitted matrix left
			// by the previous scale type becomes the baseline; this must happen before any matrix
			// is set.
			if (!view.getScaleType().equals(ImageView.ScaleType.MATRIX)) {
				view.setScaleType(ImageView.ScaleType.MATRIX);
				baseMatrix.set(view.getImageMatrix());
				baseMatrix.getValues(baseValues);
			}

			// This runs once, when the view has a measured size; the calculation assumes the
			// content is centred symmetrically.
			if (viewSize[0] <= 0) {
				viewSize[0] = view.getWidth();
				viewSize[1] = view.getHeight();
				baseMatrix.getValues(matrixValues);
				contentSize[0] += viewSize[0] - 2 * matrixValues[Matrix.MTRANS_X];
				contentSize[1] += viewSize[1] - 2 * matrixValues[Matrix.MTRANS_Y];
			}

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(view.getImageMatrix());
				matrix.set(savedMatrix);
				startPoint.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			// Zoom starts only when the fingers are more than 10 px apart, which keeps the later
			// newDist / oldDist away from a tiny divisor.
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(midPoint, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mode = NONE;
				matrix.set(view.getImageMatrix());
				matrix.getValues(matrixValues);
				// Zooming out below the fitted scale snaps back to the base matrix and returns
				// early, so this event neither clamps nor updates lastPoint.
				if (matrixValues[Matrix.MSCALE_X] < baseValues[Matrix.MSCALE_X]) {
					view.setImageMatrix(baseMatrix);
					return true;
				}

				// The content size is scaled by the zoom relative to the base. For example, 900 at
				// a relative scale of 2 gives 1800.
				float curScaleX = matrixValues[Matrix.MSCALE_X] / baseValues[Matrix.MSCALE_X];
				float conentMaxWidth = contentSize[0] * curScaleX;
				float conentMaxHeight = contentSize[1] * curScaleX;

				float tx = 0.0f;
				float ty = 0.0f;
				// Content wider than the view is clamped so MTRANS_X stays within [view - content,
				// 0]. For example, with view 1080, content 1800 and MTRANS_X -800, tx becomes -720
				// + 800 = 80. Narrower content is kept within [0, gap] instead.
				if (viewSize[0] < conentMaxWidth) {
					if (viewSize[0] - conentMaxWidth > matrixValues[Matrix.MTRANS_X]) {
						tx = viewSize[0] - conentMaxWidth - matrixValues[Matrix.MTRANS_X];
					} else if (0.0 < matrixValues[Matrix.MTRANS_X]) {
						tx = -matrixValues[Matrix.MTRANS_X];
					}
				} else {
					float gapX = viewSize[0] - conentMaxWidth;
					if (matrixValues[Matrix.MTRANS_X] < 0) {
						tx = -matrixValues[Matrix.MTRANS_X];
					} else if (matrixValues[Matrix.MTRANS_X] > gapX) {
						tx = gapX - matrixValues[Matrix.MTRANS_X];
					}
				}

				// The vertical axis uses the same clamping rules with the view and content
				// heights.
				if (viewSize[1] < conentMaxHeight) {
					if (viewSize[1] - conentMaxHeight > matrixValues[Matrix.MTRANS_Y]) {
						ty = viewSize[1] - conentMaxHeight - matrixValues[Matrix.MTRANS_Y];
					} else if (0.0 < matrixValues[Matrix.MTRANS_Y]) {
						ty = -matrixValues[Matrix.MTRANS_Y];
					}
				} else {
					float gapY = viewSize[1] - conentMaxHeight;
					if (matrixValues[Matrix.MTRANS_Y] < 0) {
						ty = -matrixValues[Matrix.MTRANS_Y];
					} else if (matrixValues[Matrix.MTRANS_Y] > gapY) {
						ty = gapY - matrixValues[Matrix.MTRANS_Y];
					}
				}
				matrix.postTranslate(tx, ty);
				break;
			// The edge test uses the step since the previous event (lastPoint), but the in-bounds
			// move is applied as the total offset from startPoint onto savedMatrix.
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(view.getImageMatrix());
					matrix.getValues(matrixValues);
					float currentWidth = matrixValues[Matrix.MSCALE_X] / baseValues[Matrix.MSCALE_X] * contentSize[0];
					float gapX = event.getX() - lastPoint.x;
					float gapY = event.getY() - lastPoint.y;
					if (viewSize[0] < currentWidth) {
						// A step that would pull the right or left edge past the view pins that
						// edge and lets the ViewPager intercept, so the swipe turns the page.
						// Otherwise the pager is kept out of the gesture.
						if ((gapX + matrixValues[Matrix.MTRANS_X]) < -(currentWidth - viewSize[0])) {
							matrix.postTranslate(-(currentWidth - viewSize[0]) - matrixValues[Matrix.MTRANS_X], gapY);
							this.viewPager.requestDisallowInterceptTouchEvent(false);
						} else if ((gapX + matrixValues[Matrix.MTRANS_X]) > 0) {
							matrix.postTranslate(0.0f - matrixValues[Matrix.MTRANS_X], gapY);
							this.viewPager.requestDisallowInterceptTouchEvent(false);
						} else {
							this.viewPager.requestDisallowInterceptTouchEvent(true);
							matrix.set(savedMatrix);
							matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
						}
					} else {
						this.viewPager.requestDisallowInterceptTouchEvent(false);
					}
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// The scale is taken relative to the snapshot around the initial midpoint.
						// For example, fingers going from 200 px to 300 px apart give 1.5.
						float scale = newDist / oldDist;
						matrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting one finger ends the zoom, and the remaining finger does not drag until a
				// new ACTION_DOWN.
				mode = NONE;
				break;
			}

			// Every event that gets this far applies the working matrix and records lastPoint for
			// the next MOVE delta.
			view.setImageMatrix(matrix);
			lastPoint.set(event.getX(), event.getY());
			return true;
		}
	}

}
