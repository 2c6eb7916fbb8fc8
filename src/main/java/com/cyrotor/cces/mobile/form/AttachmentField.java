/*
 * Builds a form row that shows a record's attachment rows as square thumbnail tiles, four to a
 * line, and ends the grid with an add tile. buildContent resolves the attachment node named by the
 * record's "AT" value. It skips row 0, which is the template, and any row whose BeingState is "2",
 * and makes a tile for each remaining row with buildItemView. Tapping a tile opens
 * PictureViewerFragment with the row, the attachment node and the record packed into a DataHolder.
 * A long press offers delete when permitted, removing the row from ROWS and rebuilding. The add
 * tile copies the template row and opens PhotoAttachment. refreshView rebuilds only when the ROWS
 * size no longer matches lastRowCount.
 */
package com.cyrotor.cces.mobile.form;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.async.BitmapLoadTask;
import com.cyrotor.cces.base.ObjectCache;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.mobile.adjust.PhotoAttachment;
import com.cyrotor.cces.mobile.adjust.PictureViewerFragment;
import com.cyrotor.cces.util.DialogUtils;
import com.cyrotor.cces.util.IntentUtils;
import com.alvafen.util.digest.Md5Util;
import com.cyrotor.cces.view.ViewUtils;

import app.draneren.ActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 附件缩略图网格：每行四项，最后一项为添加按钮
 */
public class AttachmentField extends FormRow {
    /**
     * Gap between tiles and between lines, taken from FormRow's horizontal padding.
     */
    public static int spacing = hPadding;
    /**
     * Screen width minus five gaps (one to the left of each of the four tiles plus one trailing),
     * split four ways; e.g. width 1080 and spacing 20 give (1080 - 100) / 4 = 245 px per tile.
     */
    public static int itemSize = (ViewUtils.getScreenWidth() - spacing * 5) / 4;
    /**
     * These LayoutParams are static and shared by every tile of every instance, so changing one of
     * them changes all tiles.
     */
    public static FrameLayout.LayoutParams fillParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    public static FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    public static FrameLayout.LayoutParams matchWidthParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    static {
        // The caption bar sits along the bottom of a tile, and the add icon (wrapParams) is
        // centred.
        matchWidthParams.gravity = android.view.Gravity.BOTTOM;
        wrapParams.gravity = android.view.Gravity.CENTER;
    }

    /**
     * ROWS size at the last build, counting the template row and rows hidden by BeingState "2";
     * refreshView compares against it.
     */
    private int lastRowCount;
    /**
     * Resolved again on every buildContent; the click, long-click and add listeners all read this
     * node, so it must be set before any tile is touched.
     */
    private DataNode attachment;

    /**
     * The grid is built straight away, so controller.findRowByName must already be able to resolve
     * the record's AT value.
     */
    public AttachmentField(FormAdapter controller, DataNode record) {
        super(controller, record, false);
        setMinimumHeight(0);
        buildContent();
    }

    /**
     * Returns the file-system path of the first row for a media content URI. The cursor is used
     * without a null or empty check; a resolver cursor is closed here after reading.
     */
    public final static String getPathFromUri(Activity ctx, Uri contentUri) {
        final String[] projection = {
                MediaStore.Images.Media.DATA
        };
        Cursor cursor = null;
        // On API 19 and later the cursor comes from ContentResolver.query and is closed in the
        // finally block; earlier versions use Activity.managedQuery, whose cursor the activity
        // manages, so it is left open here.
        if (isKitKatOrLater())
            cursor = ctx.getContentResolver().query(contentUri, projection, null, null, null);
        else
            cursor = ctx.managedQuery(contentUri, projection, null, null, null);

        try {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row of the result is read.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (isKitKatOrLater()) cursor.close();
        }
    }

    public final static boolean isKitKatOrLater() {
        // API level 19 is Android 4.4 (KitKat).
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Builds one tile: a centre-cropped image filling the frame, with a white single-line caption
     * across the bottom. It tags the tile with the row so the shared listeners can find it, then
     * shows a PDF icon or starts a bitmap load sized to itemSize.
     */
    public View buildItemView(final DataNode row) {
        List<DataNode> fields = row.getChildren("Obj");

        FrameLayout container = new FrameLayout(context);
        container.setBackgroundResource(R.drawable.cces_bg_table);

        final ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(imageView, fillParams);
        TextView descView = new TextView(context);
        descView.setBackgroundResource(R.drawable.rowview_bg_desc);
        descView.setGravity(android.view.Gravity.CENTER);
        descView.setSingleLine(true);
        descView.setTextColor(Color.WHITE);
        descView.setTextSize(12);
        container.addView(descView, matchWidthParams);

        // The caption prefers FileType's V2 and falls back to MessageType's V2; with neither, the
        // caption stays empty.
        DataNode field = FormAdapter.findRowByField(fields, "FileType");
        if (field != null) descView.setText(field.getValue("V2"));
        else {
            field = FormAdapter.findRowByField(fields, "MessageType");
            if (field != null) descView.setText(field.getValue("V2"));
        }

        container.setOnClickListener(clickListener);
        container.setOnLongClickListener(longClickListener);
        // The row is carried in the tag because clickListener and longClickListener are single
        // instances shared by all tiles.
        container.setTag(row);
        field = FormAdapter.findRowByField(fields, "FilePath");
        // A row without FilePath gets an empty path here; the later null check on field skips loading.
        String path = field != null ? field.getValue("V1") : "";

        // pdf 文件显示 pdf 图标，其余加载缩略图
        if (IntentUtils.hasFileExtension(path, "pdf")) {
            imageView.setImageResource(R.drawable.mimetype_pdf);
        } else {

            BitmapLoadTask imageLoadTask = new BitmapLoadTask(context);
            imageLoadTask.setWidth(itemSize);
            imageLoadTask.setHeight(itemSize);
            imageLoadTask.setListener(new BitmapLoadTask.OnBitmapLoadListener() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                    // The bitmap is applied only if the row is still on screen when loading
                    // finishes; otherwise the tile keeps no image.
                    if (AttachmentField.this != null && AttachmentField.this.isShown()) imageView.setImageBitmap(bitmap);
                }
            });

            if (field != null) {
                // For rows with BeingState "1", the first argument is empty and the second is V1
                // as given. Other rows pass V1 sized by App.appendImageSize, plus a picture-cache
                // file named by the MD5 hex of that sized URL, so each URL and size pair gets its
                // own cache file.
                if ("1".equals(row.getValue("BeingState"))) {
                    imageLoadTask.execute("", field.getValue("V1"));
                } else {
                    String url = App.appendImageSize(field.getValue("V1"), itemSize, itemSize, true);
                    imageLoadTask.execute(url, Helpers.FilePaths.pictureFile(Md5Util.md5Hex(url)).getAbsolutePath());
                }

            }
        }

        return container;
    }

    /**
     * Opens the picture viewer for the tapped row. _CurType is "2" here versus "1" for the add
     * tile, and _IsBrowse is "1" whenever the controller has an extra row. Before navigating it
     * also stores the record under "List" in the host's cache base.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            DataNode row = (DataNode) view.getTag();
            ObjectCache.DataHolder next = new ObjectCache.DataHolder();
            next.putBackupString("_CurType", "2");
            next.putBackup("ROW", row);
            next.putBackup("_Data", attachment);
            next.putBackup("_OtherData", dataRecord);
            next.putBackupString("_IsBrowse", controller.getExtraRow() == null ? "0" : "1");
            DataNode cacheData = controller.host.getCacheBase(next.getData());
            cacheData.putChild("List", dataRecord);
            controller.host.setCacheBase(controller.host.getMyData().getData(), cacheData);
            next.putBackup("_Data2", controller.getExtraRow());
            controller.host.to(PictureViewerFragment.class, next);
        }
    };

    /**
     * Long press on a tile. Deletion is refused with an alert in browse mode (extra row present)
     * or when a Power field exists whose V1 lacks ",Del,"; e.g. "Add,Del,Edit" allows it and
     * "Del,Edit" does not. A row with no Power field may be deleted. Returning true consumes the
     * press, so the click listener does not also fire.
     */
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final DataNode row = (DataNode) view.getTag();
            List<DataNode> fields1 = row.getChildren("Obj");
            // 先判断对该附件是否有删除权限
            DataNode power1 = FormAdapter.findRowByField(fields1, "Power");

            if (controller.getExtraRow() != null || (power1 != null && !power1.getValueOrEmpty("V1").contains(",Del,"))) {
                DialogUtils.showAlert(context, "您没有附件删除权限", null);
            } else {
                controller.showActionMenu(view, new ActionItem[]{
                        ActionItem.createDeleteItem(1, 0)
                }, new ActionItem.IndexListener() {
                    @Override
                    public void onSelected(int i) {
                        // Index 0 is the single delete item in the menu.
                        switch (i) {
                            case 0:
                                if ("1".equals(row.getValue("BeingState"))) {
                                    attachment.getChildren("ROWS").remove(row);
                                } else {
                                    attachment.getChildren("ROWS").remove(row);
                                }
                                // Rebuilding also resets lastRowCount to the new ROWS size.
                                buildContent();
                                break;

                            case 1:
                                break;

                            default:
                                break;
                        }
                    }
                });
            }


            return true;
        }
    };

    /**
     * Clears all tiles and re-resolves the attachment node, so a rebuild reflects the current data
     * even if the node was replaced.
     */
    protected void buildContent() {
        contentLayout.removeAllViews();
        contentLayout.setPadding(0, 0, 0, spacing);
        attachment = controller.findRowByName(dataRecord.getValue("AT"));

        LinearLayout.LayoutParams rowParams = null;
        LinearLayout line = null;

        if (attachment != null) {
            List<DataNode> rows = attachment.getChildren("ROWS");
            rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemSize);
            rowParams.topMargin = spacing;
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(itemSize, itemSize);
            itemParams.leftMargin = spacing;
            int childCount = 0;

            // A missing attachment node or empty ROWS leaves the row blank, without even the add
            // tile.
            if (rows != null && rows.size() > 0) {
                lastRowCount = rows.size();
                int count = rows.size();
                // 第 0 行是模板，不显示
                for (int i = 1; i < count; i++) {
                    DataNode node = rows.get(i);
                    // Rows marked BeingState "2" are not drawn but still count toward
                    // lastRowCount.
                    if (!"2".equals(node.getValue("BeingState"))) {
                        if (childCount == 0) {
                            // new line
                            line = new LinearLayout(context);
                            line.setOrientation(LinearLayout.HORIZONTAL);
                            contentLayout.addView(line, rowParams);
                        }
                        line.addView(buildItemView(node), itemParams);
                        // childCount wraps to 0 after the fourth tile, so the next visible row
                        // opens a new line.
                        if (++childCount == 4)
                            childCount = 0;
                    }
                }
                // The add tile takes the next free slot, or starts a new line when the last one is
                // full; e.g. 3 visible rows put it fourth on line one, 4 visible rows put it alone
                // on line two, and 0 rows give a line holding only the add tile.
                if (childCount == 0) {
                    // new line
                    line = new LinearLayout(context);
                    line.setOrientation(LinearLayout.HORIZONTAL);
                    contentLayout.addView(line, rowParams);
                }
                line.addView(getItemForAdd(), itemParams);
            }
        }
    }

    @Override
    public void refreshView() {
        // Rebuilds only when the ROWS size changes; edits that keep the size leave the tiles as
        // they are.
        if (attachment != null) {
            List<DataNode> rows = attachment.getChildren("ROWS");
            if (rows != null && rows.size() > 0) {
                if (lastRowCount != rows.size()) buildContent();
            }
        }
    }

    @Override
    public void setValues(DataNode target) {

    }

    @Override
    public boolean requestInputFocus() {
        return false;
    }

    public void reload() {
        buildContent();
    }

    /**
     * Builds the add tile. On tap it copies ROWS[0] as the new row and copies each Obj child into
     * a fresh list set on that copy, so the new row does not share the template's field list. It
     * then opens PhotoAttachment with _CurType "1". ROWS is non-empty here because buildContent
     * adds this tile only when it is.
     */
    public View getItemForAdd() {
        FrameLayout container = new FrameLayout(context);
        container.setBackgroundResource(R.drawable.cces_bg_table);
        ImageView imageView = new ImageView(context);
        container.addView(imageView, wrapParams);
        imageView.setImageResource(R.drawable.ic_option_tianjia);
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ObjectCache.DataHolder next = new ObjectCache.DataHolder();
                next.putBackupString("_CurType", "1");
                DataNode itemData = attachment.getChildren("ROWS").get(0);
                DataNode row = itemData.copy();
                List<DataNode> fields = new ArrayList<DataNode>();
                List<DataNode> oldFields = itemData.getChildren("Obj");
                for (int i = 0; i < oldFields.size(); i++) {
                    fields.add(oldFields.get(i).copy());
                }
                row.putChildren("Obj", fields);
                next.putBackup("ROW", row);
                next.putBackup("_Data", attachment);
                DataNode cacheData = controller.host.getCacheBase(next.getData());
                cacheData.putChild("List", dataRecord);
                controller.host.setCacheBase(controller.host.getMyData().getData(), cacheData);
                next.putBackup("_Data2", controller.getExtraRow());
                controller.host.to(PhotoAttachment.class, next);
            }
        });
        return container;
    }

}
