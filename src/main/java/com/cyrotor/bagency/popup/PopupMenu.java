/*
 * Shows a list adapter's rows in a popup panel, with an arrow that points at an anchor view. show
 * reads the screen and anchor positions and puts the panel on whichever side of the anchor has
 * more room. The panel takes the smaller of 60% of the screen and the measured list plus padding.
 * It then places the panel and arrow horizontally so the arrow tip sits at the anchor's center
 * while the panel stays on screen. Finally it picks an animation from animationMode and shows the
 * window. setAdapter and setBackgroundColor only take effect on the next show, because show builds
 * a new view tree each time.
 */
package com.cyrotor.bagency.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import app.draneren.ActionItem;
import com.cyrotor.cces.R;

public class PopupMenu extends BasePopup implements PopupWindow.OnDismissListener {
    private ListView listView;
    private LinearLayout panel;
    /**
     * Values 1 to 4 fix the left, right, center or reflect style, 5 picks one from the anchor's
     * horizontal position, and any other value leaves the window's style unchanged.
     */
    private int animationMode = 5;
    private int popupWidth;
    private int popupHeight;
    private int backgroundColor;
    private int screenWidth;
    private int screenHeight;
    private RelativeLayout container;
    private BaseAdapter adapter;
    private ActionItem.ActionListener dismissCallback;

    public PopupMenu(Context context) {
        super(context);
    }

    /**
     * Mode 5 splits the screen at quarters. With screenWidth 1080 the cuts are 270 and 810, so
     * requestedX 200 gives Left, 500 gives Center, and 810 or more gives Right; onTop picks the
     * pop-up variant over the pop-down one.
     */
    private void setAnimation(int screenWidth, int requestedX, boolean onTop) {
        switch (animationMode) {
        case 1:
            popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
                    : R.style.Animations_PopDownMenu_Left);
            break;

        case 2:
            popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
                    : R.style.Animations_PopDownMenu_Right);
            break;

        case 3:
            popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
                    : R.style.Animations_PopDownMenu_Center);
            break;

        case 4:
            popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect
                    : R.style.Animations_PopDownMenu_Reflect);
            break;

        case 5:
            if (requestedX <= screenWidth / 4) {
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left
                        : R.style.Animations_PopDownMenu_Left);
            }
            else if (requestedX > screenWidth / 4 && requestedX < screenWidth / 4 * 3) {
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center
                        : R.style.Animations_PopDownMenu_Center);
            }
            else {
                popupWindow.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right
                        : R.style.Animations_PopDownMenu_Right);
            }
            break;
        }
    }

    /**
     * Measures every row with unspecified size specs to get the widest row and the sum of the row
     * heights, plus one divider between each pair. With no rows the height comes out as minus one
     * divider height. The list must already have an adapter.
     */
    private static int[] measureListSize(ListView listView) {
        ListAdapter adapt = listView.getAdapter();
        int totalHeight = 0;
        int count = adapt.getCount();
        int maxWidth = 0;
        for (int i = 0; i < count; i++) {
            View listItem = adapt.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
            if (maxWidth < listItem.getMeasuredWidth())
                maxWidth = listItem.getMeasuredWidth();
        }
        return new int[] {
                maxWidth, totalHeight + listView.getDividerHeight() * (listView.getCount() - 1)
        };
    }

    /**
     * Rounds half up for positive values: 5 dp at density 1.5 gives (int) 8.0, which is 8.
     */
    public int dpToPx(DisplayMetrics metrics, float dp) {
        return (int) (dp * metrics.density + 0.5f);
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    public void show(View anchor) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        int spacing = dpToPx(metrics, 5);
        boolean onTop;
        int popupY;
        Bitmap arrowBitmap;

        // 是否在锚点View 的上方显示
        int[] location = new int[2];
        // Screen coordinates are used because the window is later shown at absolute positions.
        // With a 1920 px screen and an anchor from 1500 to 1600, 1500 > 320, so the panel goes
        // above.
        anchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(
                location[0],
                location[1],
                location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());
        if (anchorRect.top > screenHeight - anchorRect.bottom) {
            onTop = true;
        }
        else {
            onTop = false;
        }

        // 内容部分的容器
        container = new RelativeLayout(context);

        panel = new LinearLayout(context);
        listView = new ListView(context);

        // 两个容器的颜色和边界
        panel.setBackgroundColor(backgroundColor);
        listView.setCacheColorHint(0);
        // The id lets the down arrow be placed BELOW the panel inside the RelativeLayout.
        panel.setId(10000);
        panel.setPadding(spacing, spacing, spacing, spacing);
        listView.setAdapter(adapter);

        // 确定面板的宽度和高度, 默认为屏幕宽度和高度的60%，但如果根据内容的计算得出这两个值要更小，就取内容所决定的值
        popupWidth = screenWidth * 3 / 5;
        popupHeight = screenHeight * 3 / 5;
        // With a 1080 px screen the default width is 648; a 400 px wide list with 10 px spacing
        // narrows it to 420.
        int listSize[] = measureListSize(listView);

        if (listSize[0] + spacing + spacing < popupWidth) {
            popupWidth = listSize[0] + spacing + spacing;
        }
        if (listSize[1] + spacing + spacing < popupHeight) {
            popupHeight = listSize[1] + spacing + spacing;
        }
        panel.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(popupWidth,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(popupWidth, popupHeight);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        if (onTop) {
            arrowBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.action3d_arrow_down);
            int arrowHeight = arrowBitmap.getHeight();

            // Only the panel's layout height shrinks when panel plus arrow would pass the screen
            // top. With popupHeight 800, arrow 20 and anchor top 600, the panel loses 220 px and
            // becomes 580.
            if (popupHeight + arrowHeight > anchorRect.top) {
                panelParams.height -= (popupHeight - anchorRect.top + arrowHeight);
            }

            popupY = anchorRect.top - popupHeight - arrowHeight;
            // The negative margin pulls the arrow 2 dp up over the panel's bottom edge so the two
            // join.
            arrowParams.topMargin = -dpToPx(metrics, 2);
            arrowParams.addRule(RelativeLayout.BELOW, 10000);
        }
        else {
            arrowBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.action3d_arrow_up);
            int arrowHeight = arrowBitmap.getHeight();
            // Below the anchor the up arrow keeps its default top position, and the panel is
            // pushed down by the arrow height to sit under it.
            panelParams.topMargin = arrowHeight;

            popupY = anchorRect.bottom;
            if (popupHeight > screenHeight - anchorRect.bottom) {
                // no adjustment below the anchor
            }
        }

        int arrowWidth = arrowBitmap.getWidth();
        int arrowTipX = anchorRect.centerX();

        // If centering the container on the tip would cross a screen edge, the container is pinned
        // to that edge and the arrow offset moves to stay under the tip. With screen 1080, width
        // 648 and tip 900, 180 < 324, so the container starts at 432 and the arrow at 468 minus
        // half its width.
        if (arrowTipX > screenWidth / 2) { /* right 1/2 */
            if (screenWidth - arrowTipX < containerParams.width / 2) {
                containerParams.leftMargin = screenWidth - containerParams.width;
                arrowParams.leftMargin = arrowTipX - containerParams.leftMargin - arrowWidth / 2;
            }
            else {
                containerParams.leftMargin = arrowTipX - containerParams.width / 2;
                arrowParams.leftMargin = containerParams.width / 2 - arrowWidth / 2;
            }
        }
        else { /* left 1/2 */
            if (arrowTipX < containerParams.width / 2) {
                containerParams.leftMargin = 0;
                arrowParams.leftMargin = arrowTipX - arrowWidth / 2;
            }
            else {
                containerParams.leftMargin = arrowTipX - containerParams.width / 2;
                arrowParams.leftMargin = containerParams.width / 2 - arrowWidth / 2;
            }
        }

        container.addView(panel, panelParams);
        ImageView arrowView = new ImageView(context);
        arrowView.setImageBitmap(arrowBitmap);
        container.addView(arrowView, arrowParams);
        container.setLayoutParams(containerParams);

        // 重要：设置窗口内容视图和动画后，再显示窗口
        setContentView(container);
        show();
        // requestedX is the arrow's left edge on screen. The style is set before showAtLocation so
        // that it applies to this showing.
        setAnimation(screenWidth, anchorRect.centerX() - arrowWidth / 2, onTop);
        // NO_GRAVITY makes x and y offsets from the screen's top-left, which matches the screen
        // coordinates computed above.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, containerParams.leftMargin, popupY);
    }

    @Override
    public void onDismiss() {
        if (dismissCallback != null)
            dismissCallback.onAction();
    }
}
