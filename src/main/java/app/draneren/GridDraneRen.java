/*
 * Builds a slide-in panel that lays ActionItems out as a paged grid with a title, a cancel button
 * and one indicator dot per page. paginate splits the items into pages of up to eight.
 * GridPagerAdapter turns each page into rows of four cells, caching the page views by position.
 * Tapping an item hides the panel at once and passes the item's action id to the listener. Tapping
 * the panel background, a row gap or cancel dismisses it with animation.
 */
package app.draneren;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.view.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GridDraneRen extends BaseDraneRen {

    /**
     * Receives the action id of the tapped item; when null, a tap only hides the panel.
     */
    private ActionItem.IndexListener listener;
    private String title;
    private List<ActionItem> items;

    /**
     * Uses the given list directly, without copying it; it is read when the content view is built.
     */
    public GridDraneRen(Context context, FrameLayout container, String title, List<ActionItem> items) {
        super(context, container);
        this.title = title;
        this.items = items;
    }

    public GridDraneRen(Context context,
                        FrameLayout container, String title, ActionItem[] items) {
        super(context, container);
        this.title = title;
        this.items = new ArrayList<ActionItem>();
        // Copies the array and skips null entries; a null array leaves the list empty.
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null)
                    this.items.add(items[i]);
            }
        }
    }

    /**
     * Splits the items into pages of eight (two rows of four), with a shorter last page for the
     * rest. E.g. 11 items give pages of 8 and 3, and 16 give exactly two full pages. Null or empty
     * items give no pages.
     */
    private List<ActionItem[]> paginate() {

        List<ActionItem[]> list = new ArrayList<ActionItem[]>();

        if (items != null && items.size() > 0){

            int pages = items.size() / 8;
            int index = 0;

            for (int i = 0; i < pages; i++) {
                ActionItem[] page = new ActionItem[8];
                for (int j = 0; j < page.length; j++) {
                    page[j] = items.get(index++);
                }
                list.add(page);
            }

            // Reached only when the item count is not a multiple of eight.
            if (index < items.size()) {

                ActionItem[] page = new ActionItem[items.size() - index];

                for (int j = 0; j < page.length; j++) {
                    page[j] = items.get(index++);
                }

                list.add(page);

            }
        }

        return list;

    }


    public void setListener(ActionItem.IndexListener listener) {
        this.listener = listener;
    }

    @Override
    public View createContentView() {

        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.old_draneren_up_grid, null);

        // Taps on the panel's own background dismiss it with animation.
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateDismiss();
            }
        });

        ((TextView) contentView.findViewById(R.id.title)).setText(title);

        ViewPager viewpager = (ViewPager) contentView.findViewById(R.id.viewpager);

        // Pages are computed once here; the adapter keeps this list.
        final GridPagerAdapter adapter = new GridPagerAdapter(this, paginate());

        viewpager.setAdapter(adapter);

        // A page holds at most eight items in rows of four, so a lone page of four or fewer needs
        // only one row. Having no pages at all also gets the short height.
        if (adapter.getCount() == 0 || (adapter.getCount() == 1 && adapter.getPage(0).length <= 4)) {
            // 只有一页且數據不超過4個，調整高度
            viewpager.getLayoutParams().height = ViewUtils.dpToPx(80);
        } else {
            viewpager.getLayoutParams().height = ViewUtils.dpToPx(160);
        }

        final LinearLayout layoutDots = (LinearLayout) contentView.findViewById(R.id.viewpager_dots);

        // Each dot gets the same padding on its left and right, twice the 2 dp unit.
        int temp = ViewUtils.dpToPx(2);
        int padding = temp + temp;
        int childCount = adapter.getCount();
        for (int i = 0; i < childCount; i++) {
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.draneren_dot_normal);
            imageView.setPadding(padding, 0, padding, 0);
            layoutDots.addView(imageView);
        }

        // The first page starts selected, and the tag stores the selected dot index for the page
        // listener.
        if (childCount > 0) {
            ((ImageView) layoutDots.getChildAt(0)).setImageResource(R.drawable.draneren_dot_select);
        }
        layoutDots.setTag(0);

        viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Reads the previously selected dot from the tag, so only two dots are redrawn per
                // page change.
                int oldPosition = (Integer) layoutDots.getTag();

                ((ImageView) layoutDots.getChildAt(oldPosition)).setImageResource(R.drawable.draneren_dot_normal);
                ((ImageView) layoutDots.getChildAt(position)).setImageResource(R.drawable.draneren_dot_select);

                layoutDots.setTag(position);

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        Button btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);

        btnCancel.setText("取    消");
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateDismiss();
            }
        });

        return contentView;
    }

    private static class GridPagerAdapter extends PagerAdapter {

        /**
         * Page views keyed by position. Entries are never removed, so a page that is destroyed and
         * later instantiated again reuses the same view.
         */
        public HashMap<Integer, View> viewCache;
        private Context context;
        private GridDraneRen owner;
        private List<ActionItem[]> pages;
        private LayoutInflater inflater;
        private LinearLayout.LayoutParams rowParams,cellParams;

        /**
         * Attached to each row, so taps in a row's gaps dismiss the panel with animation.
         */
        private View.OnClickListener rowClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                owner.animateDismiss();
            }
        };


        /**
         * Hides the panel at once, with no animation, before notifying. The tag is the ActionItem
         * set in createPage.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                owner.hideImmediately();
                ActionItem action = (ActionItem) v.getTag();
                if (owner.listener != null) {
                    owner.listener.onSelected(action.getActionId());
                }
            }
        };

        public GridPagerAdapter(GridDraneRen owner, List<ActionItem[]> list) {
            this.owner = owner;
            this.context = owner.context;
            inflater = LayoutInflater.from(context);
            this.pages = list;
            viewCache = new HashMap<Integer, View>();

            // All rows and cells share these params. Each cell has weight 1, so the cells of a row
            // split its width.
            rowParams = ViewUtils.heightParams(80, true);
            cellParams = ViewUtils.widthParams(0, true);
            cellParams.weight = 1;
        }

        public ActionItem[] getPage(int index) {
            return pages.get(index);
        }

        public View createPage(int pageIndex) {

            LinearLayout page = new LinearLayout(context);
            page.setOrientation(LinearLayout.VERTICAL);

            ActionItem[] items = pages.get(pageIndex);

            LinearLayout row = null;
            int index = 0;

            // A new row starts at every fourth item; index counts the cells in the current row.
            for (ActionItem actionItem : items) {
                if (index == 0) {
                    row = new LinearLayout(context);
                    page.addView(row, rowParams);
                    row.setOnClickListener(rowClickListener);
                }

                View v = inflater.inflate(R.layout.old_draneren_up_grid__item, null);
                ((TextView) v.findViewById(R.id.item_text)).setText(actionItem.getLabel());
                ((ImageView) v.findViewById(R.id.item_img)).setImageDrawable(actionItem.getIcon());
                v.setTag(actionItem);

                v.setOnClickListener(itemClickListener);
                row.addView(v, cellParams);

                index++;

                if (index == 4) {
                    index = 0;
                }
            }

            // 最后一行不足4个时用空白格补齐
            if (index > 0) {
                // Filler cells have no tag, no click listener and no background; they only keep
                // the real cells at a quarter width each. E.g. 6 items leave 2 in the second row,
                // so 2 blanks are added.
                while (index < 4) {
                    View v = inflater.inflate(R.layout.old_draneren_up_grid__item, null);
                    v.setBackgroundDrawable(null);
                    row.addView(v, cellParams);
                    index++;
                }
            }

            return page;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ViewPager viewPager = (ViewPager) container;
            // Takes the view out of the pager but leaves it in the cache for the next
            // instantiateItem.
            View v = viewCache.get(position);
            viewPager.removeView(v);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Builds the page only on first use.
            if (viewCache.get(position) == null) {
                viewCache.put(position, createPage(position));
            }
            ViewPager viewPager = (ViewPager) container;
            viewPager.addView(viewCache.get(position), 0);
            return viewCache.get(position);
        }

        @Override
        public boolean isViewFromObject(View container, Object object) {
            // instantiateItem returns the page view itself, so matching by identity is enough.
            return container == object;
        }
    }
}
