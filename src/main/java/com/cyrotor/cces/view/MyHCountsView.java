/*
 * Builds a horizontal bar of four equal-weight cells, each an icon followed by a count, separated
 * by thin dividers, for the focus, referral, comment and browse counts of one DataNode. initViews
 * creates the cells once and keeps each cell layout in a field. bindData then fills them from the
 * node, reading the icon as child 0 and the text as child 1 of each cell. A click on a cell goes
 * through onClick to the matching method of the CountsClickListener given to setCallback, and that
 * method receives the node last bound.
 */
package com.cyrotor.cces.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;

public class MyHCountsView extends LinearLayout implements View.OnClickListener
{
    /**
     * Icon tables indexed by state: index 0 is the default look and index 1 the highlighted one.
     * referralIcons has only index 0, and bindData uses index 1 only for focusIcons.
     */
    public static final int[] commentIcons =
            {R.drawable.btn_comment_2, R.drawable.btn_comment};
    public static final int[] browseIcons =
            {R.drawable.btn_browser_2, R.drawable.btn_browser};
    public static final int[] focusIcons =
            {R.drawable.btn_guanzhu_2, R.drawable.btn_guanzhu};
    public static final int[] referralIcons =
            {R.drawable.btn_zhuanjie};
    public static final int dividerColor = Color.parseColor("#dfdfdf");
    /**
     * Count text colors: index 0 for normal counts, and index 1 for a focus count whose node has
     * IsConcern equal to "1".
     */
    public static final int[] countColors =
            {Color.parseColor("#f87373"), Color.parseColor("#9d0101")};

    /**
     * Node from the latest bindData call, handed to the callback on click; it is null if a cell is
     * clicked before any binding.
     */
    private DataNode data;
    private LinearLayout commentLayout;
    private LinearLayout focusLayout;
    private LinearLayout referralLayout;
    private LinearLayout browseLayout;
    private CountsClickListener callback;

    public MyHCountsView(Context context)
    {
        super(context);
        initViews();
    }

    public MyHCountsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public MyHCountsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews()
    {
        Context context = getContext();
        int dividerWidth = ViewUtils.dpToPx(1.0F);
        int dividerMargin = ViewUtils.dpToPx(3.0F);
        int iconSize = ViewUtils.dpToPx(24.0F);
        int countMinWidth = ViewUtils.dpToPx(36.0F);
        // Each cell starts at a quarter of the screen width less 4 px; for example, a 1080 px
        // screen gives (1080 - 4) / 4 = 269 px. Weight 1 then shares any leftover or missing row
        // space equally among the four cells.
        int layoutWidth = (ViewUtils.getScreenWidth() - 4) / 4;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                layoutWidth, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
                iconSize, iconSize);
        // Dividers are 1 dp wide and fill the row height, less 3 dp at the top and at the bottom.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                dividerWidth, LayoutParams.MATCH_PARENT);
        dividerParams.topMargin = dividerMargin;
        dividerParams.bottomMargin = dividerMargin;

        // 关注次数视图列
        LinearLayout viewLayout = new LinearLayout(context);
        ImageView imageView = new ImageView(context);
        TextView textView = new TextView(context);
        viewLayout.setGravity(Gravity.CENTER);
        textView.setGravity(Gravity.CENTER);
        textView.setMinWidth(countMinWidth);
        // The icon must be added first and the text second, because bindData fetches them by child
        // index 0 and 1.
        viewLayout.addView(imageView, iconLayoutParams);
        viewLayout.addView(textView);
        addView(viewLayout, layoutParams);
        // Cells run along the row in the order focus, referral, comment, browse; bindData and
        // onClick reach them through these fields, not through their order.
        focusLayout = viewLayout;

        // 分割线
        View divider = new View(context);
        divider.setBackgroundColor(dividerColor);
        addView(divider, dividerParams);

        // 转介次数视图列
        viewLayout = new LinearLayout(context);
        imageView = new ImageView(context);
        textView = new TextView(context);
        viewLayout.setGravity(Gravity.CENTER);
        textView.setGravity(Gravity.CENTER);
        textView.setMinWidth(countMinWidth);
        viewLayout.addView(imageView, iconLayoutParams);
        viewLayout.addView(textView);
        addView(viewLayout, layoutParams);
        referralLayout = viewLayout;

        // 分割线
        divider = new View(context);
        divider.setBackgroundColor(dividerColor);
        addView(divider, dividerParams);

        // 评论次数视图列
        viewLayout = new LinearLayout(context);
        imageView = new ImageView(context);
        textView = new TextView(context);
        viewLayout.setGravity(Gravity.CENTER);
        textView.setGravity(Gravity.CENTER);
        textView.setMinWidth(countMinWidth);
        viewLayout.addView(imageView, iconLayoutParams);
        viewLayout.addView(textView);
        addView(viewLayout, layoutParams);
        commentLayout = viewLayout;

        // 分割线
        divider = new View(context);
        divider.setBackgroundColor(dividerColor);
        addView(divider, dividerParams);

        // 浏览次数视图列
        viewLayout = new LinearLayout(context);
        imageView = new ImageView(context);
        textView = new TextView(context);
        viewLayout.setGravity(Gravity.CENTER);
        textView.setGravity(Gravity.CENTER);
        textView.setMinWidth(countMinWidth);
        viewLayout.addView(imageView, iconLayoutParams);
        viewLayout.addView(textView);
        addView(viewLayout, layoutParams);
        browseLayout = viewLayout;

        // All four cells share this view as their listener, and onClick tells them apart by
        // identity.
        commentLayout.setOnClickListener(this);
        focusLayout.setOnClickListener(this);
        referralLayout.setOnClickListener(this);
        browseLayout.setOnClickListener(this);
    }

    /**
     * Stores the node for click callbacks and shows each count as the raw value of its key. Every
     * icon and color is set again on each call, so a reused view never keeps a previous node's
     * highlight.
     */
    public void bindData(DataNode data)
    {
        this.data = data;

        // 评论次数
        ImageView imageView = (ImageView) commentLayout.getChildAt(0);
        TextView textView = (TextView) commentLayout.getChildAt(1);

        textView.setText(data.getRawValue("CommentCount"));
        imageView.setImageResource(commentIcons[0]);
        textView.setTextColor(countColors[0]);

        // 转介次数
        imageView = (ImageView) referralLayout.getChildAt(0);
        textView = (TextView) referralLayout.getChildAt(1);

        textView.setText(data.getRawValue("ReferralCount"));
        imageView.setImageResource(referralIcons[0]);
        textView.setTextColor(countColors[0]);

        // 关注次数
        imageView = (ImageView) focusLayout.getChildAt(0);
        textView = (TextView) focusLayout.getChildAt(1);

        textView.setText(data.getRawValue("FocusCount"));
        // Only the exact string "1" marks the item as followed and switches the focus cell to its
        // second icon and darker color; any other value, including null, gives the default look.
        if("1".equals(data.getRawValue("IsConcern")))
        {
            imageView.setImageResource(focusIcons[1]);
            textView.setTextColor(countColors[1]);
        }
        else
        {
            imageView.setImageResource(focusIcons[0]);
            textView.setTextColor(countColors[0]);
        }

        // 浏览次数
        imageView = (ImageView) browseLayout.getChildAt(0);
        textView = (TextView) browseLayout.getChildAt(1);

        textView.setText(data.getRawValue("BrowseTime"));
        imageView.setImageResource(browseIcons[0]);
        textView.setTextColor(countColors[0]);
    }

    @Override
    public void onClick(View v)
    {
        // Clicks are ignored while no callback is set; v is compared by reference to the four cell
        // layouts, so a click on any other view does nothing.
        if(callback != null)
        {
            if(v == commentLayout)
                callback.onCommentClick(data);
            else if(v == focusLayout)
                callback.onFocusClick(data);
            else if(v == referralLayout)
                callback.onReferralClick(data);
            else if(v == browseLayout)
                callback.onBrowseClick(data);
        }
    }

    /**
     * A class with empty bodies rather than an interface, so a caller overrides only the clicks it
     * cares about.
     */
    public static class CountsClickListener
    {
        /**
         * 点击浏览次数事件
         */
        public void onBrowseClick(DataNode data)
        {

        }

        /**
         * 点击关注次数事件
         */
        public void onFocusClick(DataNode data)
        {

        }

        public void onCommentClick(DataNode data)
        {

        }

        /**
         * 点击转介次数事件
         */
        public void onReferralClick(DataNode data)
        {

        }
    }

    public void setCallback(CountsClickListener callback)
    {
        this.callback = callback;
    }
}
