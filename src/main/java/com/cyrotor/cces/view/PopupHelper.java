/*
 * Shows one tappable item in a PopupWindow laid over a list row, with the static current field
 * tracking the open popup; each show first dismisses the previous one. Tapping the item closes the
 * popup and then reports the item, and the popup's dismiss listener forwards every close to
 * callback.onDismiss.
 */
package com.cyrotor.cces.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * The "取消关注" (unfollow) popup shown beside a list row; the item handed to the callback carries
 * the row's tag.
 */
public class PopupHelper {

	public interface PopupCallback {
		public void onItemClick(View v);

		public void onDismiss();
	}

	private static PopupWindow current;

	public static void show(Activity activity, View anchor, final PopupCallback callback) {
		dismiss(activity);
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		final TextView item = new TextView(activity);
		item.setText("取消关注");
		item.setTextColor(Color.WHITE);
		item.setBackgroundColor(Color.parseColor("#E53935"));
		item.setGravity(Gravity.CENTER);
		item.setPadding(pad * 2, pad, pad * 2, pad);
		// The item carries the anchor's tag, so onItemClick can tell which row the popup was
		// opened from.
		item.setTag(anchor.getTag());
		// The popup matches the row's height once the row has been laid out; an unmeasured row
		// (height 0) falls back to wrap content.
		final PopupWindow popup = new PopupWindow(item, ViewGroup.LayoutParams.WRAP_CONTENT, anchor.getHeight() > 0 ? anchor.getHeight()
				: ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// current is cleared only if it is still this popup, so an older popup closing
				// late does not drop a newer one.
				if (current == popup) current = null;
				callback.onDismiss();
			}
		});
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is closed before the item is reported to the callback.
				popup.dismiss();
				callback.onItemClick(v);
			}
		});
		current = popup;
		// With pad at 12dp, x is the row width minus 96dp, and y is minus the row height, so the
		// popup overlays the row's own line near its right end instead of dropping below it.
		popup.showAsDropDown(anchor, anchor.getWidth() - pad * 8, -anchor.getHeight());
	}

	public static void dismiss(Context context) {
		if (current != null && current.isShowing()) current.dismiss();
		current = null;
	}
}
