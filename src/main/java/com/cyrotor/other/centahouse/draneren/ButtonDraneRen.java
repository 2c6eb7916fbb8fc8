/*
 * Shows a titled action sheet with one button per ShareItem and a trailing cancel button. Tapping
 * an item closes the sheet instantly and passes that item's action id to the listener. Tapping
 * cancel or the background slides the sheet away.
 */
package com.cyrotor.other.centahouse.draneren;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.other.centahouse.ColorPalette;

import java.util.ArrayList;
import java.util.List;

public class ButtonDraneRen extends BaseDraneRen {
	public static final int itemColor = ColorPalette.CORAL_ORANGE;
	public static final int cancelColor = ColorPalette.SLATE_GRAY;
	
	private List<ShareItem> items;
	private ShareItem.OnSelectListener listener;
	private String title;
	
	public ButtonDraneRen(Context context, FrameLayout container, String title, ShareItem[] items) {
		super(context, container);
		this.title = title;
		
		// The array is copied into a list that this object owns; a null array gives an empty
		// sheet.
		this.items = new ArrayList<ShareItem>();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				this.items.add(items[i]);
			}
		}
	}
	
	public void setOnItemSelectedListener(ShareItem.OnSelectListener listener) {
		this.listener = listener;
	}
	
	@Override
	public View createView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.ch__draneren_up_button, null);
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.layout_content);
		// Taps that land outside the buttons reach the root and slide the sheet away.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateHide();
			}
		});
		((TextView)view.findViewById(R.id.title)).setText(title);
	
		// One listener serves every item button; the action id comes from the button's tag, which
		// is set in the loop below.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				// Closes without animation before the listener runs, so the listener acts on a
				// closed sheet.
				hide();
				if (ButtonDraneRen.this.listener != null) {
					ButtonDraneRen.this.listener.onSelected((Integer)v.getTag());
				}
			}
		};
		
		for (int i = 0, len = items.size(); i < len; i++) {
			ShareItem item = items.get(i);
			View item_view = inflater.inflate(R.layout.ch__draneren_up_button__item, null);
			TextView button = (TextView)item_view.findViewById(R.id.item_button);
			button.setText(item.getLabel());
			// A nonzero type is used directly as the text color; 0 keeps the layout's color.
			if (item.getType() != 0) {
				button.setTextColor(item.getType());
			}
			button.setBackgroundColor(itemColor);
			button.setOnClickListener(listener);
			button.setTag(item.getActionId());
			layout.addView(item_view);
		}
		
		// The cancel row reuses the item layout and is always last; it animates the hide and
		// reports nothing.
		View cancel_view = inflater.inflate(R.layout.ch__draneren_up_button__item, null);
		TextView button = (TextView)cancel_view.findViewById(R.id.item_button);
		button.setText("取    消");
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(cancelColor);
        button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				animateHide();
			}
		});
		layout.addView(cancel_view);
		
		return view;
	}
	
}
