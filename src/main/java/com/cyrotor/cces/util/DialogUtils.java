/*
 * Static wrappers around Android dialogs, toasts and the library's bottom list menus. The list
 * pickers build a ListDraneRen or FilterListMenu on a given container or on the activity's content
 * layout, and pre-select an item or key. Each picker then forwards the chosen index to a
 * DialogInterface.OnClickListener with a null dialog argument. The alert helpers build
 * AlertDialogs with fixed or caller-given button texts, and several of them route a cancel to the
 * positive listener. showShakeToast places a short toast just below or above a view, corrected by
 * getStatusBarHeight, and shakes that view.
 */
package com.cyrotor.cces.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.draneren.BaseDraneRen;
import app.draneren.FilterListMenu;
import app.draneren.ListDraneRen;

import com.cyrotor.cces.R;
import com.cyrotor.cces.base.BaseMainActivity;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.view.ViewUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DialogUtils {

	/**
	 * Gets the resource id of the platform's internal status_bar_height dimen by reflection, then
	 * resolves it to pixels through the context's resources; if any step throws, such as the class
	 * or field being absent, the trace is printed and 0 is returned.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(o).toString());
			result = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return result;
	}

	/**
	 * 显示底部列表选择
	 * 
	 * @param container
	 * @param title
	 * @param dataList
	 * @param searchField
	 * @param listener
	 * @return
	 */
	public static ListDraneRen showSelectionDialog(FrameLayout container, String title, final DataNode showNode, List<DataNode> dataList, String searchField,
			String[] fields, final DialogInterface.OnClickListener listener) {
		ListDraneRen draneRen = new ListDraneRen(container.getContext(), container, title, dataList, searchField, fields);
		// The library callback only carries an index, so the listener is called with a null
		// DialogInterface and must not use its dialog argument.
		draneRen.setSelectListener(new BaseDraneRen.SelectListener() {

			@Override
			public void onSelected(int index) {
				if (listener != null)
					listener.onClick(null, index);
			}
		});
		// The current choice is passed as a node here, whereas showPicker passes a key string
		// through addSelectedKey.
		draneRen.setSelectedItem(showNode);
		draneRen.show();
		return draneRen;
	}

	/**
	 * 显示底部列表选择
	 * 
	 * @param container
	 * @param title
	 * @param dataList
	 * @param searchField
	 * @param listener
	 * @return
	 */
	public static ListDraneRen showPicker(FrameLayout container, String title, String showValue, List<DataNode> dataList, String searchField,
			final DialogInterface.OnClickListener listener) {
		ListDraneRen draneRen = new ListDraneRen(container.getContext(), container, title, dataList, searchField);
		draneRen.setSelectListener(new BaseDraneRen.SelectListener() {

			@Override
			public void onSelected(int index) {
				if (listener != null)
					listener.onClick(null, index);
			}
		});
		// A null or empty showValue leaves nothing pre-selected.
		if (!TextUtils.isEmpty(showValue)) {
			draneRen.addSelectedKey(showValue);
		}
		draneRen.show();
		return draneRen;
	}

	/**
	 * 等待窗口
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param listener
	 * @return
	 */
	public static ProgressDialog showProgressDialog(Context context, String title, String message, DismissListener listener) {
		// A null title or message keeps the ProgressDialog default; the caller owns the returned
		// dialog and must dismiss it, and that dismissal is what runs the listener.
		ProgressDialog dialog = new ProgressDialog(context);
		if (title != null)
			dialog.setTitle(title);
		if (message != null)
			dialog.setMessage(message);
		if (listener != null) {
			dialog.setOnDismissListener(listener);
		}
		dialog.show();
		return dialog;
	}

	public static void showToastAtView(Context context, View anchorView, String message) {
		// The toast is placed against the anchor's parent, and that parent is what shakes; an
		// anchor with no parent gets the toast at its default place and nothing shakes.
		showShakeToast(context, (View) anchorView.getParent(), message);
	}

	/**
	 * 显示一个底部下拉对话框
	 * 
	 * @param context
	 * @param container
	 * @param title
	 * @param dataList
	 */
	public static void showListDialog(final Context context, FrameLayout container, String title, String showValue, List<DataNode> dataList, String searchField,
			final DialogInterface.OnClickListener listener) {
		// Same flow as showPicker, but it uses FilterListMenu with single selection and returns
		// nothing to the caller.
		FilterListMenu listMenu = new FilterListMenu(context, container, title, dataList, searchField);
		listMenu.setSingleSelectListener(new BaseDraneRen.SelectListener() {

			@Override
			public void onSelected(int index) {
				if (listener != null)
					listener.onClick(null, index);
			}
		});
		if (!TextUtils.isEmpty(showValue)) {
			listMenu.addSelectedKey(showValue);
		}
		listMenu.show();
	}

	/**
	 * 显示提示toast
	 * 
	 * @param context
	 * @param message
	 */
	public static void showToast(Context context, String message) {
		// A null or empty message shows nothing.
		if (message != null && message.length() > 0) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 显示提示对话框
	 * 
	 * @param context
	 * @param message
	 */
	public static void showAlert(Context context, String message, ClickListener listener) {
		// With a null listener the close button still dismisses the dialog.
		new AlertDialog.Builder(context).setTitle("提示").setMessage(message).setPositiveButton("关闭", listener).create().show();
	}

	/**
	 * 显示提示对话框
	 * 
	 * @param context
	 * @param message
	 */
	public static void showAlertWithCancel(Context context, String message, final ClickListener listener) {
		// Cancelling the dialog, for example with the back key, calls the listener with
		// BUTTON_POSITIVE, so callers handle closing and cancelling in one place.
		final Dialog alert = new AlertDialog.Builder(context).setTitle("提示").setMessage(message).setPositiveButton("关闭", listener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) {
							listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					}
				}).create();
		alert.show();
	}

	/**
	 * 显示选择提示对话框
	 * 
	 * @param context
	 * @param message
	 */
	public static void showConfirm(Context context, String message, ClickListener positive, ClickListener negative) {
		// Either listener may be null; each button still closes the dialog.
		new AlertDialog.Builder(context).setTitle("提示").setMessage(message).setPositiveButton("确定", positive).setNegativeButton("取消", negative).create()
				.show();
	}

	/**
	 * 显示底部列表选择
	 * 
	 * @param context
	 * @param title
	 * @param dataList
	 * @param searchField
	 * @param listener
	 */
	public static void showPickerWithSelection(Context context, String title, DataNode showNode, List<DataNode> dataList, String searchField, String[] fields,
			final DialogInterface.OnClickListener listener) {
		// The context must be a BaseMainActivity, whose content layout hosts the menu; any other
		// context throws ClassCastException at this cast.
		FilterListMenu draneRen = new FilterListMenu(context, ((BaseMainActivity) context).getContentLayout(), title, dataList, searchField, fields);
		draneRen.setSingleSelectListener(new BaseDraneRen.SelectListener() {

			@Override
			public void onSelected(int index) {
				if (listener != null)
					listener.onClick(null, index);
			}
		});
		draneRen.setSelectedItem(showNode);
		draneRen.show();
	}

	/**
	 * 显示提示对话框
	 * 
	 * @param context
	 * @param message
	 */
	public static void showAlertWithTitle(Context context, String title, String message, ClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("关闭", listener).create().show();
	}

	/**
	 * 显示选择提示对话框
	 * 
	 * @param context
	 * @param message
	 */
	public static void showConfirmWithTitle(Context context, String title, String message, ClickListener positive, ClickListener negative) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("确定", positive).setNegativeButton("取消", negative).create()
				.show();
	}

	/**
	 * 显示提示对话框
	 * 
	 * @param context
	 * @param message
	 */
	public static void showCustomAlert(Context context, String title, String message, String button, final ClickListener listener) {
		// Same cancel-to-positive mapping as showAlertWithCancel, but with a caller-given title
		// and button text.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, listener)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) {
							listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					}
				}).create().show();
	}

	/**
	 * 显示提示对话框
	 * 
	 * @param context
	 * @param message
	 */
	public static void showTwoButtonAlert(Context context, String title, String message, String pButton, ClickListener pListener, String nButton,
			ClickListener nListener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(pButton, pListener).setNegativeButton(nButton, nListener)
				.create().show();
	}

	/**
	 * 显示两按钮提示对话框
	 * 
	 * @param context
	 * @param message
	 */
	public static void showTwoButtonAlertOnDismiss(Context context, String title, String message, String pButton, ClickListener pListener, String nButton,
			ClickListener nListener, DismissListener dismiss) {
		// setCancelable(false) stops the back key from closing it, so only the two buttons end the
		// dialog; the dismiss listener runs after either of them.
		Dialog alert = new AlertDialog.Builder(context).setCancelable(false).setTitle(title).setMessage(message).setPositiveButton(pButton, pListener)
				.setNegativeButton(nButton, nListener).create();
		alert.setOnDismissListener(dismiss);
		alert.show();
	}

	/**
	 * 显示提示对话框
	 * 
	 * @param context
	 * @param message
	 */
	public static void showThreeButtonAlert(Context context, String title, String message, String buttonPositive, ClickListener listenerPositive,
			String buttonNeutral, ClickListener listenerNeutral, String buttonNegative, ClickListener listenerNegative) {
		// Android lays the three buttons out in its own order, whatever the order of these setter
		// calls.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(buttonPositive, listenerPositive)
				.setNegativeButton(buttonNegative, listenerNegative).setNeutralButton(buttonNeutral, listenerNeutral).create().show();
	}

	/**
	 * 列表选择窗口
	 * 
	 * @param context
	 * @param title
	 * @param showValue
	 * @param dataList
	 * @param searchField
	 * @param listener
	 */
	public static void showListSelection(Context context, String title, String showValue, List<DataNode> dataList, String searchField,
			final DialogInterface.OnClickListener listener) {
		// As in showPickerWithSelection, the context is cast to BaseMainActivity to reach its
		// content layout.
		FilterListMenu listMenu = new FilterListMenu(context, ((BaseMainActivity) context).getContentLayout(), title, dataList, searchField);
		listMenu.setSingleSelectListener(new BaseDraneRen.SelectListener() {

			@Override
			public void onSelected(int index) {
				if (listener != null)
					listener.onClick(null, index);
			}
		});
		if (!TextUtils.isEmpty(showValue)) {
			listMenu.addSelectedKey(showValue);
		}
		listMenu.show();
	}

	/**
	 * 字符串列表对话框
	 * 
	 * @param context
	 * @param title
	 * @param showValue
	 * @param dataList
	 * @param listener
	 */
	public static void showStringListDialog(Context context, String title, String showValue, String[] dataList, final DialogInterface.OnClickListener listener) {
		// Each string is wrapped in a DataNode under "Name", which is also passed on as the search
		// field; a null array gives an empty list.
		List<DataNode> list = new ArrayList<DataNode>();
		if (dataList != null) {
			for (int i = 0; i < dataList.length; i++) {
				DataNode node = new DataNode();
				node.putValue("Name", dataList[i]);
				list.add(node);
			}
		}
		showListSelection(context, title, showValue, list, "Name", listener);
	}

	/**
	 * 显示提示对话框
	 * 
	 * @param context
	 * @param message
	 */
	public static void showAlertWithTitleAndCancel(Context context, String title, String message, final ClickListener listener) {
		// Cancel maps to the positive listener as in showAlertWithCancel, here with a caller title
		// and a 确定 button.
		final Dialog alert = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("确定", listener)
				.setOnCancelListener(new CancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) {
							listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					}
				}).create();
		alert.show();
	}

	/**
	 * showValue holds comma-separated keys to pre-check and must not be null; for example "a,b"
	 * pre-checks keys a and b, and "" passes a single empty key.
	 */
	public static void showItemPicker(Context context, String title, List<DataNode> dataList, String showValue, String searchField, final ItemClickListener listener) {
		FilterListMenu listMenu = new FilterListMenu(context, ((BaseMainActivity) context).getContentLayout(), title, dataList, searchField);
		listMenu.setMultiSelectKeys(showValue.split(","), listener);
		listMenu.show();
	}

	/**
	 * 多列表选择窗口
	 * 
	 * @param context
	 * @param title
	 * @param dataList
	 * @param selectedList
	 * @param searchField
	 * @param listener
	 */
	public static void showMultiItemPicker(Context context, String title, List<DataNode> dataList, List<DataNode> selectedList, String searchField,
			final ItemClickListener listener) {
		// Pre-checks by a list of nodes rather than by a key string as showItemPicker does.
		FilterListMenu listMenu = new FilterListMenu(context, ((BaseMainActivity) context).getContentLayout(), title, dataList, searchField);
		listMenu.setMultiSelectItems(selectedList, listener);
		listMenu.show();
	}

	public static void showItemsAlert(Context context, String title, String[] items, final DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The item index is forwarded when a listener exists, and the list is dismissed
				// either way; the 取消 button has no listener and only closes.
				if (listener != null) {
					listener.onClick(dialog, which);
				}
				dialog.dismiss();
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * 显示提示toast
	 * 
	 * @param context
	 * @param message
	 */
	public static void showShakeToast(Context context, View clickView, String message) {
		// An empty message shows no toast, but a non-null clickView is still shaken below.
		if (message != null && message.length() > 0) {
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			// A null view shows the toast at its default position, and there is nothing to shake.
			if (clickView == null) {
				toast.show();
				return;
			}
			int[] location = new int[2];
			clickView.getLocationOnScreen(location);
			int statusHeight = getStatusBarHeight(context);

			// A toast whose bottom would come within 48dp of the screen bottom is placed above the
			// view instead of below it.
			int topLimit = ViewUtils.getScreenHeight() - ViewUtils.dpToPx(48.0F);
			View view = toast.getView();
			// A text toast has no view from Android 11 (targetSdk 30+) on: its height counts as 0 then.
			int viewHeight = 0;
			if (view != null) {
				view.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				viewHeight = view.getMeasuredHeight();
			}

			// Example: view top 800, height 100, toast 60, status bar 50, limit 1776:
			// 800+100+60=960 < 1776, so the offset is 900-50=850 below; otherwise it would be
			// 800-50-60=690 above.
			if (location[1] + clickView.getHeight() + viewHeight < topLimit) {
				// 显示在下方
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] + clickView.getHeight() - statusHeight);
			} else {
				// 显示在上方
				toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] - getStatusBarHeight(context) - viewHeight);
			}
			toast.show();
		}
		// The shake runs whether or not a toast was shown, as long as there is a view.
		if (clickView != null)
			clickView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.shake));
	}

	/**
	 * These four interfaces add no methods; they only give shorter names to the platform and
	 * library listener types used above.
	 */
	public interface ClickListener extends DialogInterface.OnClickListener {
	}

	public interface DismissListener extends DialogInterface.OnDismissListener {
	}

	public interface CancelListener extends DialogInterface.OnCancelListener {
	}

	public interface ItemClickListener extends BaseDraneRen.CheckListener {
	}
}
