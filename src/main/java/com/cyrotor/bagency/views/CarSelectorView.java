/*
 * Shows a horizontal row of equal-width text items built from DataNodes, with a marker (label plus
 * car image) laid over the selected item. setShowFieldName and setItemDefault are meant to come
 * before setDataList, which builds the items, creates the marker and preselects the item whose
 * field value matches the default. A tap on another item runs three animation steps tracked by
 * animState and moved on in onAnimationEnd: the label shrinks, the marker slides to the new item,
 * then the label grows back. Taps are ignored while a step runs, and layoutMarker finally pins the
 * marker to the selected item's bounds.
 */
package com.cyrotor.bagency.views;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import java.util.List;

public class CarSelectorView extends FrameLayout implements Animation.AnimationListener {

    private boolean needTreeObserver = true;
    private List<DataNode> dataList;
    private ViewGroup carContainer;
    private OnClickListener itemClickListener;
    private int animState; // 动画状态 0:没在做动画 1:标记缩小动画 2:标记移动动画 3:标记放大动画
    private TextView markerText;
    private ImageView carImage;
    /**
     * Step now running on the marker or its label, kept so resetAnimation can cancel it.
     */
    private Animation currentAnimation;
    private LinearLayout markerLayout;
    /**
     * Item layout now marked; its tag is the DataNode returned by getSelectItem. Each item's first
     * child is its text.
     */
    private View selectedView;
    /**
     * Item selected just before selectedView; the slide starts from it, and its text is shown
     * again afterwards.
     */
    private ViewGroup previousView;
    private Context context;
    private String fieldName;
    /**
     * Item to preselect by fieldName value, and the result of getSelectItem while nothing is
     * selected.
     */
    private DataNode defaultItem;

    public CarSelectorView(Context context) {
        super(context);
        init();
    }

    private void init() {
        context = getContext();
        // Items join this row with weight 1 each, so they share the width equally.
        carContainer = new LinearLayout(context);
        ((LinearLayout) carContainer).setOrientation(LinearLayout.HORIZONTAL);
        addView(carContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.drawable.carview_bg);
    }

    /**
     * Needs markerText and markerLayout, so it works only after setDataList has built them.
     * Animation applies only when there was a previous selection; otherwise the marker is placed
     * at once.
     */
    private void selectView(View itemView, boolean animation) {
        if (itemView != null) {
            previousView = (ViewGroup) selectedView;
            selectedView = itemView;

            if (previousView == null) { // 没有作过选择
                markerText.setText(((DataNode) selectedView.getTag()).getRawValue(fieldName));
                markerLayout.setVisibility(View.VISIBLE);
                // Posted so the item's size and position are read after layout; before that they
                // can still be zero.
                markerLayout.post(new Runnable() {

                    @Override
                    public void run() {
                        layoutMarker(1);
                    }
                });
            } else {
                if (animation) { // 作动画
                    advanceAnimation();
                } else { // 不作动画
                    previousView.getChildAt(0).setVisibility(View.INVISIBLE);

                    markerText.setText(((DataNode) selectedView.getTag()).getRawValue(fieldName));
                    markerLayout.setVisibility(View.VISIBLE);

                    // 处理标记的位置
                    markerLayout.post(new Runnable() {

                        @Override
                        public void run() {
                            layoutMarker(1);
                        }
                    });
                }
            }
        }
    }

    /**
     * In state 0 starts the shrink step. The state 1 branch starts the slide, just as
     * onAnimationEnd does once the shrink ends.
     */
    private void advanceAnimation() {
        if (animState == 0) {
            // 标记缩小消失动画
            animState = 1;
            // The previous item shows its text again, and the new item's text is hidden, since the
            // marker label will cover it.
            previousView.getChildAt(0).setVisibility(View.VISIBLE);
            ((ViewGroup) selectedView).getChildAt(0).setVisibility(View.INVISIBLE);
            // Shrinks the label from full size to zero in 100 ms.
            Animation animation = new ScaleAnimation(1, 0, 1, 0, 0.5f, 1.0f);
            animation.setDuration(100);
            animation.setAnimationListener(this);
            currentAnimation = animation;
            markerText.startAnimation(currentAnimation);
        } else if (animState == 1) {
            // 标记移动动画
            animState = 2;

            // Slides by the gap between the marker's left edge and the new item's, e.g. marker at
            // 0 and item at 240 gives 240 px. Fill-after holds it there until layoutMarker really
            // moves it.
            TranslateAnimation translateAnim = new TranslateAnimation(0, selectedView.getLeft() - markerLayout.getLeft(), 0, 0);
            translateAnim.setFillEnabled(true);
            translateAnim.setFillAfter(true);
            translateAnim.setDuration(300);
            translateAnim.setAnimationListener(this);
            currentAnimation = translateAnim;
            markerLayout.startAnimation(currentAnimation);
        }
    }

    /**
     * Cancels any running step, returns to state 0 and shows the previous item's text;
     * previousView must be set.
     */
    private void resetAnimation() {
        if (currentAnimation != null) {
            currentAnimation.cancel();
            currentAnimation = null;
        }
        animState = 0;
        previousView.getChildAt(0).setVisibility(View.VISIBLE);
    }

    /**
     * 把标记放到选中项的位置和大小上
     */
    public void layoutMarker(int state) {
        // The cast holds because setDataList adds markerLayout as a direct child of this
        // FrameLayout.
        FrameLayout.LayoutParams lp = (LayoutParams) markerLayout.getLayoutParams();
        lp.width = selectedView.getWidth();
        lp.height = selectedView.getHeight();

        // The item's position inside the row becomes the marker's margin in this frame, where the
        // row is placed at full size.
        lp.leftMargin = selectedView.getLeft();
        lp.topMargin = selectedView.getTop();
        markerLayout.setLayoutParams(lp);
    }

    public int getCarSize() {
        // Counts the items built by the last setDataList; zero after an empty list.
        return carContainer == null ? 0 : carContainer.getChildCount();

    }

    public DataNode getSelectItem() {
        // Falls back to defaultItem before any selection, including when no item matched it.
        return selectedView == null ? defaultItem : (DataNode) selectedView.getTag();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Shrink done: the hidden label takes the new item's text, and the marker starts its 300
        // ms slide.
        if (animState == 1) {
            markerText.clearAnimation();
            markerText.setVisibility(View.INVISIBLE);
            // 标记移动动画
            animState = 2;
            TranslateAnimation translateAnim = new TranslateAnimation(0, selectedView.getLeft() - markerLayout.getLeft(), 0, 0);
            translateAnim.setFillEnabled(true);
            translateAnim.setFillAfter(true);
            translateAnim.setDuration(300);
            translateAnim.setAnimationListener(this);
            currentAnimation = translateAnim;
            markerText.setText(((DataNode) selectedView.getTag()).getRawValue(fieldName));
            markerLayout.startAnimation(currentAnimation);
        } else if (animState == 2) {
            // Slide done: the translation is dropped and layoutMarker sets real margins at the new
            // item, so the visual offset becomes the real position.
            markerLayout.clearAnimation();
            layoutMarker(1);

            ((ViewGroup) selectedView).getChildAt(0).setVisibility(View.INVISIBLE);

            // 标记放大动画
            animState = 3;
            // Grows the label from zero to full size in 100 ms; onAnimationStart makes it visible
            // as this begins.
            Animation scaleIn = new ScaleAnimation(0, 1, 0, 1, 0.5f, 1.0f);
            scaleIn.setDuration(100);
            scaleIn.setAnimationListener(this);
            currentAnimation = scaleIn;
            markerText.startAnimation(currentAnimation);
        } else if (animState == 3) {
            // Last step: back to state 0, so taps are accepted again.
            animState = 0;
            resetAnimation(); // 允许再次启动动画
            currentAnimation = null;
            markerText.clearAnimation();
            layoutMarker(1);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Only the grow step needs work at its start, since the label has been hidden since the
        // shrink ended.
        if (animState == 1) {
        } else if (animState == 2) {
        } else if (animState == 3) {
            // 让标记的文字显现
            markerText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the view: old items and the old marker are removed and the selection is cleared.
     * fieldName must already be set. A null or empty list leaves no items and no marker.
     */
    public void setDataList(List<DataNode> dataList) {
        this.dataList = dataList;
        carContainer.removeAllViews();
        selectedView = null;
        if (markerLayout != null) {
            removeView(markerLayout);
        }
        if (!CommonUtils.isEmptyList(dataList)) {
            LinearLayout.LayoutParams ps = ScreenUtil.LayoutParamsHelper.linearWeighted(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            OnClickListener carClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // While a step runs, a tap is ignored completely, including itemClickListener.
                    if (animState == 0) {
                        // Tapping the item already selected starts no animation but still reaches
                        // itemClickListener.
                        if (selectedView == v) {
                            // 点的是当前的
                            if (animState != 0) {
                                resetAnimation();
                                markerText.setText(((DataNode) selectedView.getTag()).getRawValue(fieldName));
                                markerText.setVisibility(View.VISIBLE);
                                layoutMarker(1);
                            }
                        } else {

                            selectView(v, true);
                        }
                        if (itemClickListener != null) {
                            itemClickListener.onClick(v);
                        }
                    }

                }
            };

            int margin1 = ScreenUtil.dpToPx(10);
            String gradeId = defaultItem == null ? "" : defaultItem.getValueOrEmpty(fieldName);
            for (int i = 0, size = dataList.size(); i < size; i++) {
                DataNode r = dataList.get(i);
                LinearLayout itemLayout = new LinearLayout(context);
                itemLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                TextView textView = new TextView(context);
                textView.setTextSize(11);
                textView.setPadding(0, margin1, 0, 0);
                textView.setTextColor(ColorPalette.MEDIUM_GRAY);
                textView.setText(r.getRawValue(fieldName));

                itemLayout.addView(textView);

                itemLayout.setOnClickListener(carClickListener);
                itemLayout.setTag(r);

                // Checked for every item, so if several match the default, the last one is
                // preselected.
                if (gradeId.equals(r.getRawValue(fieldName))) {
                    selectedView = itemLayout;
                }
                carContainer.addView(itemLayout, ps);
            }

            // create markerLayout
            markerLayout = new LinearLayout(context);
            // Stays hidden until selectView shows it, which with no preselection is the first tap.
            markerLayout.setVisibility(View.GONE);
            markerLayout.setOrientation(LinearLayout.VERTICAL);
            markerLayout.setGravity(Gravity.CENTER);

            // create markerText
            markerText = new TextView(context);
            int margin2 = ScreenUtil.dpToPx(2);
            // Paddings come from 2 dp: 4 dp and 8 dp, e.g. at 2 px per dp they are 4, 8 and 16 px.
            int margin4 = margin2 + margin2;
            int margin8 = margin4 + margin4;
            markerText.setTextSize(11);
            markerText.setPadding(margin8, margin2, margin8, 0);
            markerText.setGravity(Gravity.CENTER_HORIZONTAL);
            markerText.setTextColor(ColorPalette.NEAR_WHITE); // 设置颜色
            markerText.setBackgroundResource(R.drawable.carview_marker);

            // Zero height with weight 1 gives the label whatever height the car image leaves in
            // the marker.
            LinearLayout.LayoutParams lp = ScreenUtil.LayoutParamsHelper.linearWeighted(LayoutParams.WRAP_CONTENT, 0, 1);

            markerLayout.addView(markerText, lp);
            markerLayout.setPadding(0, margin4, 0, 0);

            // create carImage
            carImage = new ImageView(context);
            carImage.setImageResource(R.drawable.carview_car);
            LinearLayout.LayoutParams lp2 = ScreenUtil.LayoutParamsHelper.linearParams(ScreenUtil.dpToPx(38),
                    ScreenUtil.dpToPx(20));
            markerLayout.addView(carImage, lp2);

            // Added after the row, so the marker draws on top of the items.
            addView(markerLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            if (selectedView != null) { // 要处理选中的车
                // selectedView already holds this item, so selectView treats it as its own
                // previous selection. It takes the branch without animation, which hides that
                // item's text and places the marker.
                selectView(selectedView, false);
            }
        }
    }

    /**
     * Called after a tap has been handled, with the tapped item view, whose tag is its DataNode.
     */
    public void setItemClickListener(OnClickListener l) {
        itemClickListener = l;
    }

    /**
     * Takes effect at the next setDataList.
     */
    public void setItemDefault(DataNode defaultItem) {
        this.defaultItem = defaultItem;
    }

    public void setNeedTreeObserver(boolean needTreeObserver) {
        this.needTreeObserver = needTreeObserver;
    }

    /**
     * Key of the DataNode value shown on the items and the marker, and matched against
     * defaultItem.
     */
    public void setShowFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

}
