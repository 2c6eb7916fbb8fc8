package app.draneren;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A popup grid of actions under an anchor view; the adapter draws the actions and handles their
 * clicks.
 */
public class ActionMenu extends BasePopup {

	private GridView gridView;

	public ActionMenu(Context context) {
		super(context);
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
		gridView = new GridView(context);
		gridView.setNumColumns(GridView.AUTO_FIT);
		gridView.setColumnWidth((int) (80 * context.getResources().getDisplayMetrics().density));
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setPadding(pad, pad, pad, pad);
		gridView.setBackgroundColor(Color.WHITE);
		background = new ColorDrawable(Color.WHITE);
		setContentView(gridView);
	}

	public void setAdapter(ListAdapter adapter) {
		gridView.setAdapter(adapter);
	}

	/** Shows the actions under anchor. */
	public void show(View anchor) {
		show();
		popupWindow.setWidth(anchor.getRootView().getWidth());
		popupWindow.showAsDropDown(anchor);
	}
}
