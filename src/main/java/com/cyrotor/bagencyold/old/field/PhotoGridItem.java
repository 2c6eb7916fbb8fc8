/*
 * Lays out the record's "List" children as square photo cells, four per row, each showing its
 * image through host.loadImage with its "ImageType" caption. An add button follows in the next
 * free slot. Tapping a cell passes the list and that item to host.onGroupChanged, while tapping
 * the add button shows photo select and take options. An empty or absent list is replaced by a new
 * empty list that is also put on the record.
 */
package com.cyrotor.bagencyold.old.field;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.dial.ColorPalette;
import com.cyrotor.bagencyold.old.pulldown.MenuOption;
import com.cyrotor.cces.R;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.util.DataUtils;
import com.alvafen.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridItem extends FormRow {
	public static RelativeLayout.LayoutParams imageParams = ScreenUtil.LayoutParamsHelper.relativeMatchFill(),
			labelParams = ScreenUtil.LayoutParamsHelper.relativeMatchWrap();
	/**
	 * Four columns share the width with five gaps of smallSpacing: four cell left margins plus
	 * contentLayout's right padding. Example: a 1080-px screen with smallSpacing 10 gives (1080 -
	 * 50) / 4 = 257 px per side.
	 */
	public static int columnWidth = (ScreenUtil.getScreenWidth() - smallSpacing * 5) / 4;
	public static LinearLayout.LayoutParams cellParams = ScreenUtil.LayoutParamsHelper.linearParams(columnWidth,
			columnWidth);
	static {
		labelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		cellParams.leftMargin = smallSpacing;
		cellParams.topMargin = smallSpacing;
	}

	private List<DataNode> items;

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DataNode item = (DataNode) v.getTag();
			// The add button carries no tag, so a null tag tells it apart from photo cells, which
			// are tagged with their DataNode.
			if (item == null) {
				List<MenuOption> options = new ArrayList<MenuOption>();
				options.add(MenuOption.SELECT_PHOTO);
				options.add(MenuOption.TAKE_PHOTO);
				host.showActionMenu(v, options, new MenuOption.OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// context must be an Activity for these casts; menu positions other than
						// 200 and 201 do nothing.
						if (position == 200) {
							host.openCamera((Activity)context);
						}else if(position == 201){
							host.openCameraWithPath((Activity)context);
						}
					}
				});
			} else {
				host.onGroupChanged(items, item);
			}
		}
	};
	private OnLongClickListener longClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return false;
		}
	};

	public PhotoGridItem(DynamicFormAdapter adapter, DataNode dataRecord) {
		super(adapter, dataRecord, false);
		init();
	}

	private void init() {
		contentLayout.setPadding(0, 0, smallSpacing, smallSpacing);
		items = dataRecord.getChildren("List");
		if (DataUtils.isEmptyList(items)) {
			items = new ArrayList<DataNode>();
			dataRecord.putChildren("List", items);
		}
		buildContent();
	}

	private View createCell(DataNode item) {
		RelativeLayout layout = new RelativeLayout(context);

		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		layout.addView(image, imageParams);

		TextView label = new TextView(context);
		label.setText(item.getRawValue("ImageType"));
		label.setTextColor(Color.WHITE);
		label.setTextSize(12);
		label.setBackgroundColor(ColorPalette.TRANSLUCENT_BLACK);
		label.setSingleLine(true);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(label, labelParams);

		layout.setOnClickListener(clickListener);
		layout.setOnLongClickListener(longClickListener);

		layout.setTag(item);

		host.loadImage(image, item, columnWidth, columnWidth);
		return layout;
	}

	public void buildContent() {
		contentLayout.removeAllViews();
		LinearLayout rowLayout = null;
		int index = 0;
		if (!DataUtils.isEmptyList(items)) {
			for (int i = 0, len = items.size(); i < len; i++) {
				// index counts cells in the current row: a new LinearLayout starts whenever index
				// is 0, and index wraps to 0 after the fourth cell. Example: 5 items put four
				// cells in row one and the fifth in row two, leaving index at 1.
				if (index == 0) {
					rowLayout = new LinearLayout(context);
					contentLayout.addView(rowLayout);
				}
				rowLayout.addView(createCell(items.get(i)), cellParams);
				if ((++index) == 4)
					index = 0;
			}
		}
		// With no items, or with the last row full, the add button starts a new row; otherwise it
		// joins the partly filled row. Example: 4 items leave index 0, so the button sits alone in
		// row two.
		if (index == 0) {
			rowLayout = new LinearLayout(context);
			contentLayout.addView(rowLayout);
		}
		ImageView addButton = new ImageView(context);
		addButton.setImageResource(R.drawable.btn_photo_add);
		addButton.setOnClickListener(clickListener);
		rowLayout.addView(addButton, cellParams);
	}

	@Override
	public boolean requestInputFocus() {
		return false;
	}

	@Override
	public void refreshValue() {

	}
}
