/*
 * Builds a vertical list of text buttons, one for each ActionItem in the given order, followed by
 * a cancel row. Tapping an item resets the panel at once and then passes that item's action id to
 * the IndexListener. Tapping cancel or the panel's own background runs the dismiss animation
 * instead.
 */
package app.draneren;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.cces.R;

import java.util.ArrayList;
import java.util.List;

public class ButtonDraneRen extends BaseDraneRen {

	public static final int BUTTON_COLOR = Color.parseColor("#039fc7");

	public static final int CANCEL_COLOR = Color.parseColor("#3ee5fe");

	/**
	 * May stay null; item taps then only close the panel.
	 */
	private ActionItem.IndexListener listener;
	private String title;
	private List<ActionItem> items;

	public ButtonDraneRen(Context context, FrameLayout container, String title, ActionItem[] items) {
		super(context,container);
		this.title = title;
		// A null array gives an empty list, so only the cancel row is shown.
		this.items = new ArrayList<ActionItem>();
		if (items != null){
			for (int i = 0; i < items.length; i++) {
				this.items.add(items[i]);
			}
		}
	}


	public void setListener(ActionItem.IndexListener listener) {
		this.listener = listener;
	}

	@Override
	public View createContentView() {

		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView= inflater.inflate(R.layout.old_draneren_up_button, null);

		final LinearLayout layoutContent = (LinearLayout) contentView.findViewById(R.id.layout_content);
		contentView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animateDismiss();
			}
		});
		
		((TextView) contentView.findViewById(R.id.title)).setText(title);
		
		View.OnClickListener onItemClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The container is reset before the listener runs, so a listener that calls show()
				// again starts from an empty container.
				hideImmediately();
				if (listener != null){
					// Reads back the Integer stored from getActionId() when the buttons were
					// built.
					listener.onSelected((Integer) v.getTag());
				}
			}
		};
		
		int size = items.size();
		for (int i = 0; i < size; i++) {
			ActionItem action = items.get(i) ;

			View tmpView = inflater.inflate(R.layout.old_draneren_up_button__item, null);
			TextView btn = (TextView) tmpView.findViewById(R.id.item_button);
			btn.setText(action.getLabel());
			// A non-zero tag is used as the text colour; zero keeps the layout's text colour and
			// sets BUTTON_COLOR as the background.
			if (action.getTag() != 0){
				btn.setTextColor(action.getTag());
			}else {
				btn.setBackgroundColor(BUTTON_COLOR);
			}
			
			// A non-zero mode sets the background, overriding BUTTON_COLOR from the branch above.
			if (action.getMode() != 0){
				btn.setBackgroundColor(action.getMode());
			}
			
			btn.setOnClickListener(onItemClick);
			btn.setTag(action.getActionId());
			layoutContent.addView(tmpView);
		}
		
		// Reuses the item layout and is added after the loop, so it always sits below every item.
		View btnCancel = inflater.inflate(R.layout.old_draneren_up_button__item, null);
		TextView btn = (TextView) btnCancel.findViewById(R.id.item_button);
		btn.setText("取    消");
		btn.setTextColor(Color.WHITE);
		btn.setBackgroundColor(CANCEL_COLOR);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				animateDismiss();
			}
		});
		layoutContent.addView(btnCancel);
		
		return contentView;
	}


}
