/*
 * Draws a horizontal row of equally wide item cells, one per DataNode, with a marker that sits
 * over the selected cell; the marker is a text bubble stacked above a car image. setItemDefault
 * must be called before setDataList, which builds the cells and selects the cell whose "Value"
 * matches the default item, or the first cell if none matches. It then waits for the first layout
 * with a non-zero width and places the marker without animation. Clicking another cell while idle
 * starts a three-stage chain driven by this view's own AnimationListener callbacks: the bubble
 * shrinks, the marker slides, then the bubble grows with the new name. animStage and
 * currentAnimation are the state shared between the click handler and those callbacks.
 */
package com.cyrotor.other.centahouse.fragment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.other.centahouse.ColorPalette;
import com.cyrotor.other.centahouse.util.ScreenUtils;

import java.util.List;

public class CarSelectLayout extends FrameLayout implements Animation.AnimationListener {

    /**
     * Each child is one cell, a LinearLayout whose first child is its TextView label; setItemText
     * and the label hiding rely on that order.
     */
    private LinearLayout itemRow;
    /**
     * markerLayout, bubbleText and carIcon are created in setDataList, so the marker methods need
     * setDataList to have run first.
     */
    private LinearLayout markerLayout;
    private TextView bubbleText;
    private ImageView carIcon;

    /**
     * selectedView is the current cell; selectView copies its old value into selectedParent, which
     * therefore holds the previously selected cell rather than a parent view.
     */
    private View selectedView;
    private ViewGroup selectedParent;
    /**
     * Holds the running step of the chain so cancelAnimation can stop it; it is null when idle.
     */
    private Animation currentAnimation;
    /**
     * Returned by getSelectItem while no cell is selected, and its "Value" picks the initial cell
     * in setDataList.
     */
    private DataNode defaultItem;
    private List<DataNode> items;

    // 0: idle, 1: bubble shrinking, 2: marker sliding, 3: bubble growing
    private int animStage;
    private Context context;
    /**
     * Notified on every cell click, including clicks ignored because an animation is running.
     */
    private OnClickListener itemClickListener;

    public CarSelectLayout(Context context) {
        super(context);
        init();
    }

    /**
     * Only the row is added here; markerLayout is added later in setDataList, so it is drawn on
     * top of the row.
     */
    private void init() {
        context = getContext();
        itemRow = new LinearLayout(context);
        itemRow.setOrientation(LinearLayout.HORIZONTAL);
        addView(itemRow, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.drawable.carview_bg);
    }

    /**
     * Called from selectView when a click starts the chain at stage 0: the stage 0 branch re-shows
     * the old cell's label, hides the new cell's label, and shrinks the bubble over 100 ms. That
     * animation ends in onAnimationEnd with animStage 1.
     */
    private void advanceAnimation() {
        if (animStage == 0) {
            animStage = 1;
            selectedParent.getChildAt(0).setVisibility(View.VISIBLE);
            ((ViewGroup) selectedView).getChildAt(0).setVisibility(View.INVISIBLE);
            ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, 0.5f, 1);
            animation.setDuration(100);
            animation.setAnimationListener(this);
            currentAnimation = animation;
            bubbleText.startAnimation(currentAnimation);
        } else if (animStage == 1) {
            animStage = 2;
            TranslateAnimation animation = new TranslateAnimation(markerLayout.getLeft(), selectedView.getLeft(), 0, 0);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);
            animation.setDuration(300);
            animation.setAnimationListener(this);
            currentAnimation = animation;
            markerLayout.startAnimation(currentAnimation);
        }
    }

    /**
     * Stops any running step and returns to idle; selectedParent must already be set, because its
     * label is shown again.
     */
    private void cancelAnimation() {
        if (currentAnimation != null) {
            currentAnimation.cancel();
            currentAnimation = null;
        }
        animStage = 0;
        selectedParent.getChildAt(0).setVisibility(View.VISIBLE);
    }

    /**
     * With anim false, the label hidden is the one of the cell selected before this call; on
     * reselect and on the first layout, that is the same cell as view.
     */
    private void selectView(View view, boolean anim) {
        selectedParent = (ViewGroup) selectedView;
        selectedView = view;
        if (anim) {
            advanceAnimation();
        } else {
            selectedParent.getChildAt(0).setVisibility(View.INVISIBLE);
            bubbleText.setText(((DataNode) selectedView.getTag()).getRawValue("Name"));
            markerLayout.setVisibility(View.VISIBLE);
            // Posting defers alignment until after the layout pass caused by making markerLayout
            // visible, so that pass does not immediately replace the bounds set in alignMarker.
            markerLayout.post(new Runnable() {
                public void run() {
                    alignMarker(1);
                }
            });
        }
    }

    /**
     * Snaps the marker back over the current selection without animating.
     */
    public void reselect() {
        selectView(selectedView, false);
    }

    /**
     * Sets the marker's bounds directly so it spans the selected cell horizontally and keeps its
     * vertical bounds; a cell from 120 to 240 px gives the marker left 120 and right 240.
     */
    public void alignMarker(int frameIndex) {
        markerLayout.layout(selectedView.getLeft(), markerLayout.getTop(), selectedView.getRight(), markerLayout
                .getBottom());
    }

    /**
     * Indexes at or past the number of cells are ignored.
     */
    public void setItemText(int itemIndex, String text) {
        if (itemRow.getChildCount() > itemIndex) {
            ((TextView) ((LinearLayout) itemRow.getChildAt(itemIndex))
                    .getChildAt(0))
                    .setText(text);
        }
    }

    /**
     * Before a selection exists this falls back to the default item; afterwards it returns the
     * DataNode tagged on the selected cell.
     */
    public DataNode getSelectItem() {
        if (selectedView == null) {
            return defaultItem;
        }
        return (DataNode) selectedView.getTag();
    }

    /**
     * Drives stages 1 to 3; each step registers this listener, so the end of one step starts the
     * next.
     */
    public void onAnimationEnd(Animation animation) {
        if (animStage == 1) {
            bubbleText.clearAnimation();
            bubbleText.setVisibility(View.INVISIBLE);
            animStage = 2;
            // Offsets are relative to the marker's current place: a marker at left 0 and a target
            // cell at 240 gives a 240 px slide, and fillAfter holds it there until it is cleared.
            TranslateAnimation animation2 = new TranslateAnimation(0, selectedView.getLeft() - markerLayout.getLeft(), 0, 0);
            animation2.setFillEnabled(true);
            animation2.setFillAfter(true);
            animation2.setDuration(300);
            animation2.setAnimationListener(this);
            currentAnimation = animation2;
            // The name is swapped while the bubble is invisible, so the change is not seen.
            bubbleText.setText(((DataNode) selectedView.getTag()).getRawValue("Name"));
            markerLayout.startAnimation(currentAnimation);
        } else if (animStage == 2) {
            // The held translation is cleared before the real move; otherwise it would be added on
            // top of the new position set by alignMarker.
            markerLayout.clearAnimation();
            alignMarker(1);
            ((ViewGroup) selectedView).getChildAt(0).setVisibility(View.INVISIBLE);
            animStage = 3;
            ScaleAnimation animation2 = new ScaleAnimation(0, 1, 0, 1, 0.5f, 1);
            animation2.setDuration(100);
            animation2.setAnimationListener(this);
            currentAnimation = animation2;
            bubbleText.startAnimation(currentAnimation);
        } else if (animStage == 3) {
            // Returning to 0 lets the click handler accept new selections again.
            animStage = 0;
            currentAnimation = null;
            bubbleText.clearAnimation();
            alignMarker(1);
        }
    }

    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * The bubble was hidden when stage 1 ended, so it becomes visible only as the grow step
     * starts.
     */
    public void onAnimationStart(Animation animation) {
        if (animStage == 1 || animStage == 2) {
        } else if (animStage == 3) {
            bubbleText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Appends one cell per item, and all cells share one weight-1, zero-width LayoutParams, so
     * they split the width equally; for example, 4 items in 480 px give 120 px each.
     */
    public void setDataList(List<DataNode> dataNodes) {
        items = dataNodes;
        LinearLayout.LayoutParams itemLP = ScreenUtils.createWeightedLayoutParams(0, LayoutParams.MATCH_PARENT, 1);
        OnClickListener clickListener = new OnClickListener() {

            // A click starts the chain only when idle and on a cell other than the selected one.
            public void onClick(View view) {
                if (animStage == 0) {
                    if (selectedView == view) {
                        if (animStage != 0) {
                            cancelAnimation();
                            bubbleText.setText(((DataNode) selectedView
                                    .getTag())
                                    .getRawValue("Name"));
                            bubbleText.setVisibility(View.VISIBLE);
                            alignMarker(1);
                        }
                    } else {
                        selectView(view, true);
                    }
                }
                if (itemClickListener != null) {
                    itemClickListener.onClick(view);
                }
            }
        };

        int textTopPadding = ScreenUtils.dipToPx(10);
        // defaultItem must be non-null here; if it has no "Value", the empty string is matched
        // against each item.
        String selectedValue = defaultItem.getValueOrEmpty("Value");
        int count = items.size();
        for (int i = 0; i < count; i++) {
            DataNode dataNode = items.get(i);
            LinearLayout itemView = new LinearLayout(context);
            itemView.setGravity(Gravity.CENTER_HORIZONTAL);
            TextView textView = new TextView(context);
            textView.setTextSize(11);
            textView.setPadding(0, textTopPadding, 0, 0);
            textView.setTextColor(ColorPalette.MEDIUM_GRAY);
            textView.setText(dataNode.getRawValue("Name"));
            itemView.addView(textView);
            itemView.setOnClickListener(clickListener);
            itemView.setTag(dataNode);
            // If several items match, the last one wins, because later matches overwrite
            // selectedView.
            if (selectedValue.equals(dataNode.getRawValue("Value"))) {
                selectedView = itemView;
            }
            itemRow.addView(itemView, itemLP);
        }
        // With no match, the first cell is used, so the list must be non-empty.
        if (selectedView == null) {
            selectedView = itemRow.getChildAt(0);
        }
        // Cell bounds are unknown until laid out; the listener removes itself on the first pass
        // with a positive width, so the initial placement happens once.
        selectedView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (selectedView.getWidth() > 0) {
                    selectedView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    selectView(selectedView, false);
                }
            }
        });
        markerLayout = new LinearLayout(context);
        // Kept GONE until the first selectView makes it visible at the right place.
        markerLayout.setVisibility(View.GONE);
        markerLayout.setOrientation(LinearLayout.VERTICAL);
        markerLayout.setGravity(Gravity.CENTER);
        bubbleText = new TextView(context);
        int padding4px = ScreenUtils.dipToPx(4);
        int padding8px = padding4px * 2;
        bubbleText.setTextSize(12);
        bubbleText.setPadding(padding8px, 0, padding8px, 0);
        bubbleText.setGravity(Gravity.CENTER_HORIZONTAL);
        bubbleText.setTextColor(ColorPalette.NEAR_WHITE);
        bubbleText.setBackgroundResource(R.drawable.carview_marker);

        // Weight 1 with zero height gives the bubble the height left above the 38×20 dp car image.
        LinearLayout.LayoutParams labelLP = ScreenUtils.createWeightedLayoutParams(
                LayoutParams.WRAP_CONTENT, 0, 1);
        markerLayout.addView(bubbleText, labelLP);
        markerLayout.setPadding(0, padding4px, 0, 0);

        carIcon = new ImageView(context);
        carIcon.setImageResource(R.drawable.carview_car);
        markerLayout.addView(carIcon, ScreenUtils.createLayoutParams(
                ScreenUtils.dipToPx(38), ScreenUtils.dipToPx(20)));

        addView(markerLayout, new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

    }

    public void setItemClickListener(OnClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemDefault(DataNode itemDefault) {
        this.defaultItem = itemDefault;
    }

}
