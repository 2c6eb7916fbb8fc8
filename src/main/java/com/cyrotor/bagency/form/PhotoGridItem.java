/*
 * Lays out the record's photos as a grid of square tiles, four per row, with an add tile at the
 * end unless the record is in browse mode. initGrid sizes the tiles from the screen width, picks
 * the photo list and builds the grid, and addItem and addItems append to the list and then rebuild
 * the whole grid. Tapping a photo opens the list view on it through the host. Tapping the add tile
 * offers album or camera, and a long press may open the host's search menu.
 */
package com.cyrotor.bagency.form;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.bagency.popup.ActionItem;
import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.alvafen.util.CommonUtils;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 照片网格，非只读时末尾带添加按钮。
 */
public class PhotoGridItem extends FormRow {
    private int columns = 4;
    private List<DataNode> items;

    public PhotoGridItem(FormAdapter adapter, DataNode dataRecord) {
        super(adapter, dataRecord, false);
        initGrid();
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only photo tiles carry a record as their tag and the add tile has none, so a null
            // tag means the add tile was tapped.
            DataNode tag = (DataNode) v.getTag();
            if (tag == null) {
                List<ActionItem> actions = new ArrayList<>();
                actions.add(ActionItem.PICK_PHOTO);
                actions.add(ActionItem.TAKE_PHOTO);
                host.showActionMenu(v, actions, new ActionItem.ActionListener() {
                    @Override
                    public void onAction(int id) {
                        if (id == 200) {
                            // In both branches the row's record is handed to host.setTag before
                            // the album or camera starts.
                            host.setTag(dataRecord);
                            host.pickFromAlbum((Activity)context);
                        } else if (id == 201) {
                            host.setTag(dataRecord);
                            host.takePhoto((Activity)context);
                        }
                    }
                });
            } else {
                host.openListFragment(items, tag, readOnly);
            }
        }
    };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            DataNode tag = (DataNode) v.getTag();
            // Returning true consumes the long press, so grids in browse mode and grids without
            // item text show no menu.
            if(readOnly)
                return true;
            return showItemText ? host.showSearchMenu(v, items, tag) : true;
        }
    };

    /**
     * These initializers run after the super constructor sets host and dataRecord but before
     * initGrid in the constructor body, so readOnly and showItemText are ready when the grid is
     * first built.
     */
    private boolean showItemText = host.isRefreshEnabled();
    private boolean readOnly = dataRecord.isChecked("_StatusBrowse");

    @Override
    public void refresh() {

    }

    public void addItem(DataNode data) {
        items.add(data);
        afterBuild();
    }

    public void addItems(List<DataNode> newItems) {
        items.addAll(newItems);
        afterBuild();
    }

    @Override
    public boolean canEdit() {
        return false;
    }

    public LinearLayout.LayoutParams itemParams;

    public int itemSize;

    /**
     * These are shared by every instance, and the static block below adds the top and bottom
     * alignment rules once.
     */
    public static RelativeLayout.LayoutParams fullParams = ScreenUtil.LayoutParamsHelper.relativeMatchFill();
    public static RelativeLayout.LayoutParams bottomParams = ScreenUtil.LayoutParamsHelper.relativeMatchWrap();
    public static RelativeLayout.LayoutParams topParams = ScreenUtil.LayoutParamsHelper.relativeMatchWrap();

    static {
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    private void initGrid() {
        // Four tiles need five gaps, one before each tile and one at the right edge from the
        // padding below. A 1080 px screen with 20 px spacing gives (1080 - 100) / 4 = 245 px
        // tiles, and integer division drops any remainder.
        itemSize = (ScreenUtil.getScreenWidth() - spacing * (columns + 1)) / columns;
        itemParams = ScreenUtil.LayoutParamsHelper.linearParams(itemSize, itemSize);
        itemParams.leftMargin = spacing;
        itemParams.topMargin = spacing;
        contentLayout.setPadding(0, 0, spacing, spacing);

        // If "List" has no children, the "item" children are used instead, or a new empty list if
        // those are empty too. The chosen list is written back under "List".
        items = dataRecord.getChildren("List");

        if (CommonUtils.isEmptyList(items)) {
            if (CommonUtils.isEmptyList(dataRecord.getChildren("item")))
                items = new ArrayList<>();
            else
                items = dataRecord.getChildren("item");

            dataRecord.putChildren("List", items);
        }

        afterBuild();
    }

    private View buildItemView(DataNode dataRecord) {
        RelativeLayout layout = new RelativeLayout(context);

        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setId(R.id.inner_img);
        layout.addView(view, fullParams);

        if (showItemText) {
            TextView textView = new TextView(context);
            textView.setId(R.id.inner_text);
            // A record with no "ImageType" shows the hint instead.
            textView.setText(dataRecord.getRawValue("ImageType"));  // 设置照片的分类
            textView.setTextColor(Color.WHITE);
            textView.setHint("未分类");
            textView.setHintTextColor(Color.WHITE);
            textView.setTextSize(12);
            textView.setBackgroundColor(ColorPalette.TRANSLUCENT_BLACK);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            layout.addView(textView, bottomParams);
        }
        return layout;
    }

    public void afterBuild() {
        // Every build starts from an empty layout, which is why adding one photo rebuilds every
        // tile.
        contentLayout.removeAllViews();

        int rowCount = 0;
        LinearLayout row = null;

        if (!CommonUtils.isEmptyList(items)) {
            View view;
            int count = items.size();
            for (int i = 0; i < count; ++i) {
                DataNode record = items.get(i);
                if (record == null)
                    continue;
                if (record != null) {
                    // Records without "ImageID" get their "FileID", "FileName" and "FileUrl"
                    // copied into the Image keys, so both key sets are filled before the tile is
                    // built.
                    if (record.isEmpty("ImageID")) {
                        record.putValue("ImageID", record.getRawValue("FileID"));
                        record.putValue("ImageName", record.getRawValue("FileName"));
                        record.putValue("ImagePath", record.getRawValue("FileUrl"));
                    }
                }

                // Null records are skipped above, so only real records reach buildItemView and
                // loadImage.
                host.onRecordDetached(record);
                // rowCount counts the tiles in the current row. A new row starts whenever it is
                // zero, and it wraps back to zero after the fourth tile.
                if (rowCount == 0) {
                    row = new LinearLayout(context);
                    contentLayout.addView(row);
                }

                // A custom view from the host is used when it returns one; otherwise the default
                // image tile with its optional caption is built.
                view = host.createCustomView(record);

                if (view == null)
                    view = buildItemView(record);

                view.setOnClickListener(itemClickListener);
                view.setOnLongClickListener(itemLongClickListener);
                view.setTag(record);

                row.addView(view, itemParams);

                host.loadImage((ImageView) view.findViewById(R.id.inner_img), record, itemSize, itemSize);

                if (++rowCount == columns)
                    rowCount = 0;
            }
        }

        // 只读时不再允许添加照片。
        if (readOnly) {
            return;
        }

        // The add tile follows the last photo. With five photos it joins the second row beside the
        // fifth; with four photos rowCount has wrapped to zero, so it starts a new row.
        if (rowCount == 0) {
            row = new LinearLayout(context);
            contentLayout.addView(row);
        }

        ImageView addBtn = new ImageView(context);
        addBtn.setImageResource(R.drawable.btn_photo_add);
        addBtn.setOnClickListener(itemClickListener);
        addBtn.setOnLongClickListener(itemLongClickListener);
        row.addView(addBtn, itemParams);
    }
}
