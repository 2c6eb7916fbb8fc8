/*
 * Wraps an Android PopupWindow tied to a context and holds the content view and display options.
 * The constructor creates the window with an interceptor that closes it on a touch outside its
 * bounds. show() runs the prepareContent hook, then fills in background, size and touch flags. It
 * does not place the window on screen; that is left to the caller.
 */
package app.draneren;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup {
	protected Context context;
	protected View contentView;
	protected WindowManager windowManager;
	protected PopupWindow popupWindow;
	protected Drawable background = null;
	private boolean focusable = true; // 默认能够获得焦点
	private boolean touchable = true; // 设置PopupWindow可触摸
	private boolean outsideTouchable = true; // 设置非PopupWindow区域可触摸
	public BasePopup(Context context) {
		this.context = context;
		popupWindow = new PopupWindow(context);
		// After dismissing, the outside touch is consumed by returning true. All other events
		// return false, so the popup's own views still receive them.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					popupWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	}

	protected void prepareContent() {
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
		popupWindow.setContentView(this.contentView);
	}

	
	/**
	 * Configures the popup window with the content view, background and touch settings.
	 */
	protected void show() {
		// Throws before any window setup, so a missing setContentView call fails at once rather
		// than configuring an empty popup.
		if (contentView == null)
			throw new IllegalStateException("setContentView was not called with a view to display.");

		prepareContent();

		// With no background supplied, an empty BitmapDrawable is set. On older platform versions,
		// PopupWindow reacts to outside touches and the back key only when it has a background.
		if (background == null) {
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
		} else {
			popupWindow.setBackgroundDrawable(background);
		}

		popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popupWindow.setTouchable(touchable);
		popupWindow.setFocusable(focusable);
		popupWindow.setOutsideTouchable(outsideTouchable);

		// setup the contentView
		popupWindow.setContentView(contentView);
		
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
	protected void onDismiss(){}
}
