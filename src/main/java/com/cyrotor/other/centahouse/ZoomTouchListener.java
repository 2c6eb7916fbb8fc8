/*
 * Touch listener that lets an ImageView be dragged, pinch-zoomed, optionally rotated, and
 * double-tapped between base scale and 2x. On first touch it switches the view to matrix scaling
 * and records that matrix as the base; each event then edits currentMatrix from savedMatrix and
 * applies it. On release the image is snapped back inside the frame, or to the base matrix when
 * zoomed below it. Moves ask the parent not to intercept only while the image is wider than the
 * frame and not at an edge, so horizontal swipes still reach a pager.
 */
package com.cyrotor.other.centahouse;

import static android.graphics.Matrix.MSCALE_X;
import static android.graphics.Matrix.MTRANS_X;
import static android.graphics.Matrix.MTRANS_Y;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ZoomTouchListener implements View.OnClickListener, View.OnTouchListener {

    private ImageView imageView;
    private Matrix currentMatrix = new Matrix();
    private Matrix savedMatrix = new Matrix();
    private Matrix baseMatrix = new Matrix();
    private float[] baseValues = new float[9];
    private float[] currentValues = new float[9];

    private final static int NONE = 0;
    private final static int DRAG = 1;
    private final static int ZOOM = 2;

    private int touchMode = 0;

    // 显示框的大小
    private int[] imageSize = new int[]{0, 0};
    // 图片在初始矩阵下的显示大小
    private int[] imageOffset = new int[]{0, 0};
    // 按下时的触摸坐标
    private PointF downPoint = new PointF();
    // 手指最后一个位置
    private PointF lastPoint = new PointF();
    // 双指缩放的中心点
    private PointF midPoint = new PointF();
    // 双指放大时，初始的角度
    private float startAngle = 0;
    // 双指初始距离
    private float startDistance = 1;

    private GestureDetector gestureDetector;
    private boolean doubleTapped;
    private boolean canZoom = true, canRotate = false;

    /**
     * Angle of the line between the first two pointers in degrees, from -180 to 180, used as the
     * rotation delta while zooming.
     */
    private float getAngle(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(deltaY, deltaX);
        return (float) Math.toDegrees(radians);
    }

    private void calcMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private ViewGroup parentView;

    /**
     * Away from base scale the parent is always allowed to intercept; at base scale the given flag
     * is passed through.
     */
    private void requestParentIntercept(boolean b) {
        if (this.parentView != null) {
            if (!isAtBaseScale()) {
                parentView.requestDisallowInterceptTouchEvent(false);
            } else {
                parentView.requestDisallowInterceptTouchEvent(b);
            }
        }
    }

    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public ZoomTouchListener setParentView(ViewGroup parentView) {
        this.parentView = parentView;
        return this;
    }

    /**
     * Exact float match on the X scale; currentValues is only refreshed on first touch and on
     * release.
     */
    public boolean isAtBaseScale() {
        return currentValues[MSCALE_X] == baseValues[MSCALE_X];
    }

    public void applyMatrix() {
        if (imageView != null) {
            imageView.setImageMatrix(baseMatrix);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @SuppressLint("ClickableViewAccessibility")
    @SuppressWarnings("deprecation")
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        imageView = (ImageView) v;
        // 首次触摸时切换为矩阵模式，并记录初始矩阵
        if (!imageView.getScaleType().equals(ImageView.ScaleType.MATRIX)) {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            baseMatrix.set(imageView.getImageMatrix());
            baseMatrix.getValues(baseValues);
        }

        if (imageSize[0] <= 0) {
            imageSize[0] = imageView.getWidth();
            imageSize[1] = imageView.getHeight();

            baseMatrix.getValues(currentValues);

            // 显示框大小减去两侧留白
            imageOffset[0] += imageSize[0] - 2 * currentValues[MTRANS_X];
            imageOffset[1] += imageSize[1] - 2 * currentValues[MTRANS_Y];

            gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    doubleTapped = true;
                    if (isAtBaseScale()) {
                        currentMatrix.set(baseMatrix);
                        currentMatrix.postScale(2.0f, 2.0f, imageView.getWidth() / 2, imageView.getHeight() / 2);
                        imageView.setImageMatrix(currentMatrix);
                    } else {
                        applyMatrix();
                    }

                    savedMatrix.set(imageView.getImageMatrix());
                    currentMatrix.set(savedMatrix);
                    downPoint.set(e.getX(), e.getY());
                    touchMode = DRAG;
                    return super.onDoubleTap(e);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    ZoomTouchListener.this.onClick(imageView);
                    return super.onSingleTapConfirmed(e);
                }
            });

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(imageView.getImageMatrix());
                currentMatrix.set(savedMatrix);
                downPoint.set(event.getX(), event.getY());
                touchMode = DRAG;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                touchMode = NONE;

                // With zooming off the matrix is left as it is and no clamping runs.
                if (!canZoom) {
                    return gestureDetector.onTouchEvent(event);
                }

                currentMatrix.set(imageView.getImageMatrix());
                currentMatrix.getValues(currentValues);

                // Zoomed below base: snap straight to the base matrix and return before
                // currentMatrix is applied.
                if (currentValues[MSCALE_X] < baseValues[MSCALE_X]) {
                    imageView.setImageMatrix(baseMatrix);
                    return gestureDetector.onTouchEvent(event);
                }

                // Example: base scale 0.5, current 1.0 gives trueScale 2, so a 1000 px drawn width
                // becomes 2000.
                float trueScale = currentValues[MSCALE_X] / baseValues[MSCALE_X];
                float trueWidth = imageOffset[0] * trueScale;
                float trueHeight = imageOffset[1] * trueScale;

                float dx = 0;
                float dy = 0;

                // Wider than the frame, translation must stay between frame - width and 0.
                // Example: frame 1080, width 2000, translation -1000 is below -920, so dx = 80.
                if (imageSize[0] < trueWidth) {
                    if ((imageSize[0] - trueWidth) > currentValues[MTRANS_X]) {
                        dx = (imageSize[0] - trueWidth) - currentValues[MTRANS_X];
                    } else if (0 < currentValues[MTRANS_X]) {
                        dx = -currentValues[MTRANS_X];
                    }
                } else {
                    // Narrower than the frame, the image must stay between 0 and the spare width
                    // on that axis.
                    float xDiff = (imageSize[0] - trueWidth);
                    if (currentValues[MTRANS_X] < 0) {
                        dx = -currentValues[MTRANS_X];
                    } else if (currentValues[MTRANS_X] > xDiff) {
                        dx = xDiff - currentValues[MTRANS_X];
                    }
                }
                if (imageSize[1] < trueHeight) {
                    if ((imageSize[1] - trueHeight) > currentValues[MTRANS_Y]) {
                        dy = (imageSize[1] - trueHeight) - currentValues[MTRANS_Y];
                    } else if (0 < currentValues[MTRANS_Y]) {
                        dy = -currentValues[MTRANS_Y];
                    }
                } else {
                    float yDiff = (imageSize[1] - trueHeight);
                    if (currentValues[MTRANS_Y] < 0) {
                        dy = -currentValues[MTRANS_Y];
                    } else if (currentValues[MTRANS_Y] > yDiff) {
                        dy = yDiff - currentValues[MTRANS_Y];
                    }
                }

                currentMatrix.postTranslate(dx, dy);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
                startDistance = getDistance(event);
                // Pointers within 10 px of each other don't start a zoom, so the scale never
                // divides by a near-zero start distance.
                if (startDistance > 10f) {
                    savedMatrix.set(currentMatrix);
                    calcMidPoint(midPoint, event);
                    touchMode = ZOOM;

                    if (canRotate) {
                        startAngle = getAngle(event);
                    }

                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    // The drag is always rebuilt from savedMatrix plus the offset since
                    // ACTION_DOWN, so repeated moves don't add up.
                    currentMatrix.set(savedMatrix);
                    currentMatrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);

                    // Width uses currentValues as last read, not the matrix being built by this
                    // move.
                    float trueWidth = currentValues[MSCALE_X] / baseValues[MSCALE_X] * imageOffset[0];
                    float moveX = event.getX() - lastPoint.x;
                    float moveY = event.getY() - lastPoint.y;
                    if (imageSize[0] >= trueWidth) {
                        // 图片宽度没有超过显示框则放开parent的touch事件
                        requestParentIntercept(false);
                        break;
                    }
                    float[] liveValues = new float[9];
                    currentMatrix.getValues(liveValues);
                    // Past the right edge the image is pinned to it and the parent may take the
                    // gesture; past the left edge it is pinned at 0 likewise.
                    if ((-(trueWidth - imageSize[0])) > currentValues[MTRANS_X] + moveX) {
                        float xd = -(trueWidth - imageSize[0]) - liveValues[MTRANS_X];
                        currentMatrix.postTranslate(xd, 0);
                        // 允许parent截获触控
                        requestParentIntercept(false);
                        break;
                    } else if (0 < currentValues[MTRANS_X] + moveX) {
                        float back = 0 - liveValues[MTRANS_X];
                        currentMatrix.postTranslate(back, 0);
                        // 允许parent截获触控
                        requestParentIntercept(false);
                        break;
                    } else {
                        currentMatrix.set(savedMatrix);
                        currentMatrix.postTranslate(event.getX() - downPoint.x, event.getY() - downPoint.y);
                        // 禁止parent截获触控
                        requestParentIntercept(true);
                    }
                } else if (touchMode == ZOOM) {
                    float newDistance = getDistance(event);
                    if (newDistance > 10f) {
                        currentMatrix.set(savedMatrix);

                        // Example: fingers 200 px apart at start and 300 px now scale savedMatrix
                        // by 1.5 around the start midpoint.
                        float scale = newDistance / startDistance;

                        currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);

                        if (canRotate) {
                            float currentAngle = getAngle(event);
                            float deltaAngle = currentAngle - startAngle;
                            currentMatrix.postRotate(deltaAngle, midPoint.x, midPoint.y);
                        }

                    }
                }

                break;
        }

        // Every event that reaches here applies currentMatrix and also goes to the gesture
        // detector, whose result says whether the touch is consumed.
        imageView.setImageMatrix(currentMatrix);
        lastPoint.set(event.getX(), event.getY());
        return gestureDetector.onTouchEvent(event);
    }

}
