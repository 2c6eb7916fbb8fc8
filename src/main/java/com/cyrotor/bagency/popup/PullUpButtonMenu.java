/*
 * Shows a titled vertical list with one button per ActionItem, plus an optional cancel button, as
 * the content DraneRen slides up. Tapping an item removes the menu at once and passes the item's
 * code to the listener. Tapping the cancel button or the space around the buttons slides the menu
 * out with hide() instead.
 */
package com.cyrotor.bagency.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagency.condition.ColorPalette;
import com.cyrotor.bagency.popup.ActionItem.ActionListener;
import com.cyrotor.cces.R;

import java.util.ArrayList;
import java.util.List;

public class PullUpButtonMenu extends DraneRen {
	public static final int itemBgColor = ColorPalette.SCARLET;
	public static final int cancelBgColor = ColorPalette.INK_BLUE;
	private String title;
	private List<ActionItem> items;
	private boolean showCancelButton = true;
	private ActionListener listener;
	
	public PullUpButtonMenu(Context context, FrameLayout container, String title, List<ActionItem> items) {
		super(context, container);
		this.title = title;
		// The caller's list is kept as is; only its state at the first show is used, since the
		// content is built once.
		this.items = items;
	}
	
	/**
	 * A null array gives an empty menu; otherwise the items are copied into a new list.
	 */
	public PullUpButtonMenu(Context context, FrameLayout container, String title, ActionItem[] items) {
		super(context, container);
		this.title = title;
		this.items = new ArrayList<ActionItem>();
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				this.items.add(items[i]);
			}
		}
	}
	
	/**
	 * Returns this for chaining. It must be set before the first show, because the content is
	 * built only once.
	 */
	public PullUpButtonMenu setShowCancelButton(boolean showCancelButton) {
		this.showCancelButton = showCancelButton;
		return this;
	}
	
	public void setOnItemClickListener(ActionListener listener) {
		this.listener = listener;
	}

	@Override
	public View createContentView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.draneren_up_button, null);
		LinearLayout layout_content = (LinearLayout) contentView.findViewById(R.id.layout_content);
		contentView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		((TextView)contentView.findViewById(R.id.title)).setText(title);
		// Shared by all item buttons; the item code is read back from the button's tag and unboxed
		// as Integer.
		View.OnClickListener ocl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onAction((Integer)v.getTag());
				}
			}
		};
		int itemCount = items.size();
		ActionItem item;
		View itemLayout;
		TextView item_button;
		for (int i = 0; i < itemCount; i++) {
			item = items.get(i);
			itemLayout = inflater.inflate(R.layout.draneren_up_button__item, null);
			item_button = (TextView) itemLayout.findViewById(R.id.item_button);
			item_button.setText(item.getLabel());
			// A non-zero getIndex() value is used as the text color; zero keeps the layout's
			// color.
			if(item.getIndex()!=0){
				item_button.setTextColor(item.getIndex());
			}
			item_button.setBackgroundColor(PullUpButtonMenu.itemBgColor);
			item_button.setOnClickListener(ocl);
			item_button.setTag(item.getCode());
			layout_content.addView(itemLayout);
		}
		
		// The cancel button comes after all items, in white on the cancel color.
		if(showCancelButton){
			itemLayout = inflater.inflate(R.layout.draneren_up_button__item, null);
			item_button = (TextView) itemLayout.findViewById(R.id.item_button);
			item_button.setText("取    消");
			item_button.setTextColor(Color.WHITE);
			item_button.setBackgroundColor(PullUpButtonMenu.cancelBgColor);
			item_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hide();
				}
			});
			layout_content.addView(itemLayout);
		}

		return contentView;
	}
}
