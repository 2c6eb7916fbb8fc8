/*
 * Touch listener that pans, pinch-zooms and optionally rotates an ImageView by editing its image
 * matrix, then on release pulls the image back inside the view. mode is 0 when idle, 1 while
 * dragging and 2 while pinching; startMatrix holds the matrix at gesture start and savedMatrix is
 * rebuilt from it and applied after each event. minMatrix and initValues record the first matrix
 * as the smallest scale kept on release.
 */
package com.cyrotor.cces.base;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageTouchListener implements View.OnTouchListener{
	private ImageView imageView;

	private Matrix savedMatrix = new Matrix();
	private Matrix startMatrix = new Matrix();
	private Matrix minMatrix = new Matrix();

	private float[] initValues = new float[9];
	private float[] currentValues = new float[9];

	private int mode = 0;
	private int[] viewSize = new int[2];
	private int[] imageSize = new int[2];
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	private float startRotation = 0f;
	private float startDistance = 1f;

	private boolean enabledRestrict = true;
	private boolean rotatable = false;

	/**
	 * Angle in degrees of the line from the second pointer to the first; atan2 keeps it within
	 * -180 to 180.
	 */
	private float calculateRotation(MotionEvent event){
		@SuppressWarnings("deprecation")
		double x = event.getX(0) - event.getX(1);
		@SuppressWarnings("deprecation")
		double y = event.getY(0) - event.getY(1);
		return (float) Math.toDegrees(Math.atan2(y, x));
	}

	/**
	 * 取两指的中间点
	 */
	private void calculateMidPoint(PointF point, MotionEvent event){
		point.set((event.getX(0) + event.getX(1)) / 2,
			(event.getY(0) + event.getY(1)) / 2);
	}

	/**
	 * 计算两指的距离
	 */
	private float calculateSpacing(MotionEvent event){
		@SuppressWarnings("deprecation")
		float x = event.getX(0) - event.getX(1);
		@SuppressWarnings("deprecation")
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event){
		imageView = (ImageView) v;

		// On the first touch the view switches to MATRIX, and the matrix read right after the
		// switch becomes the minimum.
		if(!imageView.getScaleType().equals(ImageView.ScaleType.MATRIX)){
			imageView.setScaleType(ImageView.ScaleType.MATRIX);

			minMatrix.set(imageView.getImageMatrix());
			minMatrix.getValues(initValues);
		}

		if(viewSize[0] <= 0){
			viewSize[0] = imageView.getWidth();
			viewSize[1] = imageView.getHeight();
			minMatrix.getValues(currentValues);
			// Estimates the shown image size at minimum scale, taking it as centred: a 1080 px
			// wide view with x translation 40 gives 1080 - 80 = 1000.
			imageSize[0] = (int) (imageSize[0] + (viewSize[0] - currentValues[2] * 2));
			imageSize[1] = (int) (imageSize[1] + (viewSize[1] - currentValues[5] * 2));
		}

		switch(event.getAction()&MotionEvent.ACTION_MASK){

			case MotionEvent.ACTION_DOWN:
				startMatrix.set(imageView.getImageMatrix());
				savedMatrix.set(startMatrix);

				startPoint.set(event.getX(), event.getY());
				mode = 1;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mode = 0;
				if(enabledRestrict){
					savedMatrix.set(imageView.getImageMatrix());
					savedMatrix.getValues(currentValues);
					
					// Zoomed out below the minimum: snap back to minMatrix and return before
					// savedMatrix is applied.
					if(currentValues[0] < initValues[0]){
						imageView.setImageMatrix(minMatrix);
						return true;
					}
					float scale = currentValues[0] / initValues[0];
					
					float dx = 0f;
					float dy = 0f;
					float mapWidth = imageSize[0] * scale;
					float mapHeight = imageSize[1] * scale;

					// A wider image may leave no gap at either edge: with view 1080, mapped width
					// 2000 and x -1000, dx = 80 aligns the right edge. A narrower one stays
					// between 0 and the free width: mapped width 1000 allows 0 to 80, so x -10
					// moves 10 right and x 100 moves 20 left.
					if(viewSize[0] < mapWidth){
						if(viewSize[0] - mapWidth > currentValues[2])
							dx = viewSize[0] - mapWidth - currentValues[2];
						else if(0 < currentValues[2])
							dx = -currentValues[2];
					}else{
						float scopeWidth = viewSize[0] - mapWidth;
						if(currentValues[2] < 0){
							dx = -currentValues[2];
						}else if(currentValues[2] > scopeWidth){
							dx = scopeWidth - currentValues[2];
						}
					}
					if(viewSize[1] < mapHeight){
						if(viewSize[1] - mapHeight > currentValues[5])
							dy = viewSize[1] - mapHeight - currentValues[5];
						else if(0 < currentValues[5])
							dy = -currentValues[5];
					}else{
						float scopeHeight = viewSize[1] - mapHeight;
						if(currentValues[5] < 0){
							dy = -currentValues[5];
						}else if(currentValues[5] > scopeHeight){
							dy = scopeHeight - currentValues[5];
						}
					}
					savedMatrix.postTranslate(dx, dy);
				}else{
					// Without the restriction the release keeps the matrix last applied during the
					// move.
					return true;
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				@SuppressWarnings("deprecation")
				float currentDistance = calculateSpacing(event);
				startDistance = currentDistance;

				// Spacings of 10 px or less are ignored, since the scale divides by startDistance
				// and a tiny start would magnify jitter.
				if(startDistance > 10f){
					startMatrix.set(savedMatrix);
					calculateMidPoint(midPoint, event);
					mode = 2;

					if(rotatable){
						startRotation = calculateRotation(event);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(mode == 1){
					// Rebuilt from the start matrix with the total offset, so each move replaces
					// rather than adds to the last.
					savedMatrix.set(startMatrix);
					savedMatrix.postTranslate(event.getX() - startPoint.x,
						event.getY() - startPoint.y);
				}else if(mode == 2){
					float newDistance = calculateSpacing(event);

					if(newDistance > 10f){
						savedMatrix.set(startMatrix);
						// Example: fingers 200 px apart at start and 300 px now give scale 1.5
						// about the starting midpoint.
						float scale = newDistance / startDistance;
						savedMatrix.postScale(scale, scale, midPoint.x,
							midPoint.y);

						if(rotatable){
							float fromRotation = calculateRotation(event);
							float rotationDelta = fromRotation - startRotation;
							savedMatrix.postRotate(rotationDelta, midPoint.x, midPoint.y);
						}
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// After one pinch finger lifts, moves change nothing until another finger goes
				// down or a new gesture starts.
				mode = 0;
				break;
		}
		imageView.setImageMatrix(savedMatrix);
		return true;
	}
}
