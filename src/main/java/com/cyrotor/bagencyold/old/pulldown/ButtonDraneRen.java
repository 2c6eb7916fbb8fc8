/*
 * Builds a bottom-sliding menu from MenuOption entries, one button per option plus an optional
 * cancel button, on top of the base slide animation. Each option button carries its option code as
 * its tag. Tapping it closes the menu at once and passes that code to the listener. Tapping the
 * cancel button or the content's own background animates the menu away instead.
 */
package com.cyrotor.bagencyold.old.pulldown;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.bagencyold.old.dial.ColorPalette;
import com.cyrotor.cces.R;

import java.util.ArrayList;
import java.util.List;

public class ButtonDraneRen extends BaseDraneRen {

	public static final int cancelColor = ColorPalette.SLATE;
	public static final int buttonColor = ColorPalette.CYAN_LIGHT;

	private List<MenuOption> options;
	private String title;
	private boolean showCancel = true;
	private MenuOption.OnItemClickListener listener;

	public ButtonDraneRen(Context context, FrameLayout container,
			String title, List<MenuOption> options) {
		super(context, container);
		this.title = title;
		this.options = options;
	}

	/**
	 * Copies the array into a new list; a null array gives an empty menu.
	 */
	public ButtonDraneRen(Context context, FrameLayout container,
			String title, MenuOption[] ops) {
		super(context, container);
		this.title = title;
		this.options = new ArrayList<>();
		if (ops != null) {
			for (int i = 0; i < ops.length; i++) {
				options.add(ops[i]);
			}
		}
	}

	/**
	 * Returns this for chaining. It takes effect only if called before the first show(), because
	 * the view is built once.
	 */
	public ButtonDraneRen setShowCancel(boolean showCancel) {
		this.showCancel = showCancel;
		return this;
	}

	public void setListener(MenuOption.OnItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public View createView() {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View contentView = inflater.inflate(R.layout.bpullmenu_up_button, null);
		final LinearLayout contentLayout = (LinearLayout) contentView.findViewById(R.id.layout_content);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		((TextView) contentView.findViewById(R.id.title)).setText(title);

		final View.OnClickListener buttonClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without animation before reporting the code, so the listener acts after
				// the menu is gone.
				hideImmediately();
				if (listener != null) {
					listener.onItemClick((Integer) v.getTag());
				}
			}
		};
		final int num = options.size();
		for (int i = 0; i < num; i++) {
			MenuOption op = options.get(i);

			View optionView = inflater.inflate(R.layout.bpullmenu_up_button__item, null);
			TextView button = (TextView) optionView.findViewById(R.id.item_button);
			button.setText(op.getTitle());
			// A text color of 0 keeps the color set by the item layout.
			if (op.getTextColor() != 0) {
				button.setTextColor(op.getTextColor());
			}
			button.setBackgroundColor(buttonColor);
			button.setOnClickListener(buttonClick);
			// The tag carries the option code back to the shared click handler.
			button.setTag(Integer.valueOf(op.getCode()));
			contentLayout.addView(optionView);
		}
		// The cancel button uses the animated hide() and reports nothing to the listener.
		if (showCancel) {
			View optionView = inflater.inflate(R.layout.bpullmenu_up_button__item, null);
			TextView button = (TextView) optionView.findViewById(R.id.item_button);
			button.setText("取    消");
			button.setTextColor(Color.WHITE);
			button.setBackgroundColor(cancelColor);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hide();
				}
			});
			contentLayout.addView(optionView);
		}
		return contentView;
	}

}
