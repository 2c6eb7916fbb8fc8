/*
 * Lets an ImageView be dragged, pinch-zoomed and double-tap-zoomed by editing its image matrix,
 * while working with an optional parent pager so that page swipes still work. On the first touch
 * it switches the view to MATRIX scale type and saves that matrix as the base, which
 * isAtInitialScale and the release logic compare against. onTouch tracks a mode (0 idle, 1 drag, 2
 * pinch) and rebuilds the working matrix from startMatrix on each move. On release it pulls the
 * image back inside the view, or resets it when it has shrunk below the base scale. When lockPager
 * is set, drags above base scale switch MyViewPager scrolling off, then back on while the drag is
 * pinned at a horizontal edge. Taps and double taps go through a GestureDetector.
 */
package com.alvafen.base;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvafen.views.MyViewPager;

/**
 * 类描述：点击图片，图片放大缩小
 */
public class ZoomImageTouchListener implements View.OnClickListener,
        View.OnTouchListener {

    private ImageView imageView;

    /**
     * matrix is shown after every event, startMatrix is its state when a drag or pinch began, and
     * baseMatrix is the view's matrix when MATRIX mode was switched on.
     */
    private Matrix matrix = new Matrix();
    private Matrix startMatrix = new Matrix();
    private Matrix baseMatrix = new Matrix();

    /**
     * matrixValues is refreshed only on first setup, on moves while dragging and on release with
     * restoreOnUp. Scale checks therefore read the last refreshed values.
     */
    private float[] baseValues = new float[9];
    private float[] matrixValues = new float[9];
    private int[] viewSize = new int[2];
    /**
     * Displayed image size at base scale, set once during setup.
     */
    private int[] imageSize = new int[2];

    private float startRotation = 0f;
    /**
     * Pinch scaling divides by this, and a pinch only starts when it is above 10.
     */
    private float startDistance = 1f;

    /**
     * 0 idle, 1 dragging, 2 pinching.
     */
    private int mode = 0;
    private PointF startPoint = new PointF();
    private PointF lastPoint = new PointF();
    private PointF midPoint = new PointF();

    /**
     * restoreOnUp clamps or resets the image on release, rotationEnabled adds two-finger rotation,
     * and lockPager toggles MyViewPager scrolling instead of parent interception.
     */
    private boolean restoreOnUp = true;
    private boolean rotationEnabled = false;
    private boolean lockPager = true;

    private GestureDetector gestureDetector;

    private ViewGroup pager;
    /**
     * Set when a drag is pinned at the image's right or left end with lockPager on. Leaving the
     * edge clears the flag and locks the pager again. Both reset on each ACTION_DOWN.
     */
    private boolean hitLeftEdge;
    private boolean hitRightEdge;
    private boolean zoomed;

    /**
     * Angle in degrees of the line from pointer 1 to pointer 0, between -180 and 180. Only the
     * difference between two angles is used.
     */
    private float getRotationAngle(MotionEvent event) {
        double deltaX = event.getX(0) - event.getX(1);
        double deltaY = event.getY(0) - event.getY(1);
        double radians = Math.atan2(deltaY, deltaX);

        return (float) Math.toDegrees(radians);
    }

    /**
     * Average of the first two pointers, used as the pivot for pinch scaling and rotation.
     */
    private void setMidpoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * The argument goes to requestDisallowInterceptTouchEvent, so true keeps the parent from
     * intercepting. This applies only at base scale; otherwise interception is always allowed.
     */
    private void requestParentIntercept(boolean intercept){
        if(pager != null){
            if(!isAtInitialScale()){
                pager.requestDisallowInterceptTouchEvent(false);
            }else{
                pager.requestDisallowInterceptTouchEvent(intercept);
            }
        }
    }

    /**
     * Distance between the first two pointers; for example (0,0) and (30,40) give 50.
     */
    private float getSpacing(MotionEvent event){
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Only a MyViewPager parent is toggled; other parent types are left alone.
     */
    private void disablePagerScroll(){
        if(pager != null){
            if(pager instanceof MyViewPager){
                ((MyViewPager) pager).setNoScroll(true);
            }
        }
    }

    private void enablePagerScroll(){
        if(pager != null){
            if(pager instanceof MyViewPager){
                ((MyViewPager) pager).setNoScroll(false);
            }
        }
    }

    private void resetPagerScroll(){
        if(pager != null){
            if(pager instanceof MyViewPager){
                ((MyViewPager) pager).setNoScroll(false);
            }
        }
    }

    public ZoomImageTouchListener setPager(ViewGroup pager){
        this.pager = pager;
        return this;
    }

    /**
     * Compares only the x scale, by exact float equality, against the cached matrixValues.
     */
    public boolean isAtInitialScale(){
        return matrixValues[Matrix.MSCALE_X] == baseValues[Matrix.MSCALE_X];
    }

    public void applyBaseMatrix(){
        if(imageView != null){
            imageView.setImageMatrix(baseMatrix);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The listener assumes it is attached to an ImageView.
        imageView = (ImageView) v;

        // First touch only. The matrix read right after the switch to MATRIX becomes the base.
        if(!imageView.getScaleType().equals(ImageView.ScaleType.MATRIX)){
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            baseMatrix.set(imageView.getImageMatrix());
            baseMatrix.getValues(baseValues);
        }

        // One-time setup once the view has a width. Example: a 1080-wide view whose base matrix
        // shifts x by 40 gives an image width of 1080 - 80 = 1000.
        if(viewSize[0] <= 0){
            viewSize[0] = imageView.getWidth();
            viewSize[1] = imageView.getHeight();

            baseMatrix.getValues(matrixValues);

            imageSize[0] += viewSize[0] - 2 * matrixValues[Matrix.MTRANS_X];
            imageSize[1] += viewSize[1] - 2 * matrixValues[Matrix.MTRANS_Y];

            gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // At base scale the image zooms 2x about the view centre; otherwise it returns
                    // to the base.
                    zoomed = true;
                    if(isAtInitialScale()){
                        matrix.set(baseMatrix);
                        matrix.postScale(2, 2, imageView.getWidth()/2, imageView.getHeight()/2);
                        imageView.setImageMatrix(matrix);
                    }else{
                        applyBaseMatrix();
                    }

                    // Drag state is re-seeded from the new matrix so that a following move starts
                    // from it.
                    startMatrix.set(imageView.getImageMatrix());
                    matrix.set(startMatrix);
                    startPoint.set(e.getX(), e.getY());

                    mode = 1;
                    return super.onDoubleTap(e);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    ZoomImageTouchListener.this.onClick(imageView);
                    return super.onSingleTapConfirmed(e);
                }
            });

            // Setting a listener makes the view clickable, while clicks are reported through
            // onSingleTapConfirmed calling onClick.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // Masking removes the pointer index bits, so secondary finger down and up events match
        // their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK ) {
            case MotionEvent.ACTION_DOWN:{

                startMatrix.set(imageView.getImageMatrix());
                matrix.set(startMatrix);
                startPoint.set(event.getX(), event.getY());
                mode = 1; // Dragging

                hitLeftEdge = hitRightEdge = false;

                // Locks the pager at the start of a drag when the last known scale is above base.
                if(lockPager && matrixValues[Matrix.MSCALE_X] > baseValues[Matrix.MSCALE_X]){
                    disablePagerScroll();
                }

                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {

                mode = 0;
                if(restoreOnUp){
                    matrix.set(imageView.getImageMatrix());
                    matrix.getValues(matrixValues);

                    // Below base scale the image snaps back and the method returns early, skipping
                    // the setImageMatrix at the end.
                    if(matrixValues[Matrix.MSCALE_X] < baseValues[Matrix.MSCALE_X]){
                        imageView.setImageMatrix(baseMatrix);
                        return gestureDetector.onTouchEvent(event);
                    }else{

                        // Example: a 1000-wide view, a 1000-wide base image and scale 2 give width
                        // 2000. A translation of -1200 is past -1000, so deltaX is 200 and the
                        // image stops at -1000; a translation of 50 gives deltaX -50.
                        float scale = matrixValues[Matrix.MSCALE_X] / baseValues[Matrix.MSCALE_X];
                        float width =  scale * imageSize[0];
                        float height = scale * imageSize[1];

                        float deltaX = 0, deltaY = 0;
                        if (viewSize[0] < width) {
                            if ((viewSize[0] - width) > matrixValues[Matrix.MTRANS_X]) {
                                deltaX = (viewSize[0] - width) - matrixValues[Matrix.MTRANS_X];
                            } else if ((0) < matrixValues[Matrix.MTRANS_X]) {
                                deltaX = -matrixValues[Matrix.MTRANS_X];
                            }
                        }else {
                            // An image narrower than the view is kept between 0 and viewSize -
                            // width.
                            float edge = viewSize[0] - width;
                            if( matrixValues[Matrix.MTRANS_X] < 0 ){
                                deltaX = -matrixValues[Matrix.MTRANS_X];
                            }else if( matrixValues[Matrix.MTRANS_X] > edge ){
                                deltaX = edge - matrixValues[Matrix.MTRANS_X];
                            }
                        }

                        // The vertical axis follows the same rules.
                        if (viewSize[1] < height) {
                            if ((viewSize[1] - height) > matrixValues[Matrix.MTRANS_Y]) {
                                deltaY = viewSize[1] - height - matrixValues[Matrix.MTRANS_Y];
                            } else if ((0) < matrixValues[Matrix.MTRANS_Y]) {
                                deltaY = -matrixValues[Matrix.MTRANS_Y];
                            }
                        }else{
                            float edge = viewSize[1] - height;
                            if( matrixValues[Matrix.MTRANS_Y] < 0 ){
                                deltaY = -matrixValues[Matrix.MTRANS_Y];
                            }else if( matrixValues[Matrix.MTRANS_Y] > edge ){
                                deltaY = edge - matrixValues[Matrix.MTRANS_Y];
                            }
                        }

                        // Applied to the view by the setImageMatrix call after the switch.
                        matrix.postTranslate(deltaX, deltaY);
                        resetPagerScroll();
                    }

                }else{
                    // Without restoreOnUp the release only unlocks the pager and goes to the
                    // detector.
                    resetPagerScroll();
                    return gestureDetector.onTouchEvent(event);
                }

                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Pinching starts only when the fingers are more than 10 px apart; otherwise mode
                // is left unchanged.
                startDistance = getSpacing(event);

                if (startDistance > 10f) {
                    startMatrix.set(matrix);
                    setMidpoint(midPoint, event);
                    mode = 2; // Zooming

                    if (rotationEnabled) {
                        startRotation = getRotationAngle(event);
                    }
                }

                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                // Back to idle, so the remaining finger does not drag until a new ACTION_DOWN.
                mode = 0;
                break;
            case MotionEvent.ACTION_MOVE: {
                if (mode == 1) { // Dragging
                    // Each move is rebuilt from startMatrix plus the total offset since the down
                    // point.
                    matrix.set(startMatrix);
                    matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);

                    matrix.getValues(matrixValues);

                    float width =  matrixValues[Matrix.MSCALE_X] / baseValues[Matrix.MSCALE_X] * imageSize[0];

                    // Offset since the previous event, used to check whether this step crosses an
                    // edge.
                    float deltaX = event.getX() - lastPoint.x;
                    float deltaY = event.getY() - lastPoint.y;

                    if (viewSize[0] < width) {

                        float edgeWidth = width - viewSize[0];
                        // Example: width 2000 and view 1000 give edgeWidth 1000. A translation of
                        // -990 with deltaX -20 gives -1010, so the image is pinned at -1000.
                        if ((matrixValues[Matrix.MTRANS_X] + deltaX) < -edgeWidth) {
                            matrix.postTranslate(-edgeWidth - matrixValues[Matrix.MTRANS_X], 0);

                            if(lockPager){
                                hitRightEdge = true;
                                enablePagerScroll();
                            }
                            else{
                                requestParentIntercept(false);
                            }
                        } else if ((matrixValues[Matrix.MTRANS_X] + deltaX) > 0){
                            matrix.postTranslate(0 - matrixValues[Matrix.MTRANS_X], 0);

                            if(lockPager){
                                hitLeftEdge = true;
                                enablePagerScroll();
                            }
                            else{
                                requestParentIntercept(false);
                            }
                        }else{
                            // Back inside the range, the pager is locked again and the unclamped
                            // drag is applied.
                            if(hitLeftEdge){
                                hitLeftEdge = false;
                                disablePagerScroll();
                            }
                            if(hitRightEdge){
                                hitRightEdge = false;
                                disablePagerScroll();
                            }

                            matrix.set(startMatrix);
                            matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);

                            if(!lockPager){
                                requestParentIntercept(true);
                            }
                        }

                    }else{
                        // When the image is no wider than the view, horizontal motion is left to
                        // the pager.
                        if(lockPager){
                            enablePagerScroll();
                        }else{
                            requestParentIntercept(false);
                        }
                    }
                } else if (mode == 2) { // Zooming
                    float newDistance = getSpacing(event);
                    if (newDistance > 10f) {
                        matrix.set(startMatrix);
                        // Example: fingers moving from 200 to 300 px apart give a scale of 1.5
                        // about the midpoint from the pinch start.
                        float scale = (newDistance / startDistance); // setting the scaling of the matrix...if scale > 1 means zoom in...if scale < 1 means zoom out
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        if (rotationEnabled) {
                            float newRotation = getRotationAngle(event);
                            float add = newRotation - startRotation;
                            matrix.postRotate(add, midPoint.x, midPoint.y);
                        }
                    }
                }
                break;
            }
        }

        imageView.setImageMatrix(matrix);
        // Saved for the next move's offset.
        lastPoint.set(event.getX(), event.getY());

        boolean consumed;
        // ACTION_DOWN is always reported as consumed, so the rest of the gesture reaches this
        // listener. Other actions return the detector's result.
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            gestureDetector.onTouchEvent(event);
            consumed = true;
        }else{
            consumed = gestureDetector.onTouchEvent(event);
        }

        return consumed;
    }

    @Override
    public void onClick(View view) {
    }

}
