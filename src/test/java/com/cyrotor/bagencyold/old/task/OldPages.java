package com.cyrotor.bagencyold.old.task;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrotor.cces.Screens;
import com.cyrotor.cces.mobile.MobilePages;

/** Test helper for the customer-centre pages: the form field that sits beside a label, and the page text. */
final class OldPages {
	private OldPages() {
	}

	/** The input in the same form row as the label text (the first EditText under the label's nearest row). */
	static EditText field(String label) {
		View v = MobilePages.find(MobilePages.current().getView(), label);
		if (v == null) throw new AssertionError("no label \"" + label + "\": " + MobilePages.screen());
		for (View p = v; p.getParent() instanceof View; p = (View) p.getParent()) {
			EditText e = firstEdit(p);
			if (e != null) return e;
		}
		throw new AssertionError("no input beside \"" + label + "\"");
	}

	private static EditText firstEdit(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	/** Waits until the page of the class is shown with text on it. */
	static boolean waitForPage(final Class<?> page, final String text) {
		return MobilePages.waitFor(() -> page.isInstance(MobilePages.current()) && MobilePages.screen().contains(text));
	}

	/** The view showing text on the current page, clicked (the row itself when it is a list row). */
	static void tap(String text) {
		MobilePages.click(text);
	}

	/** Presses the positive button of the alert now showing; returns its message text. */
	static String confirm() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (!(d instanceof android.app.AlertDialog) || !d.isShowing()) throw new AssertionError("no alert showing");
		String text = MobilePages.dialog();
		Screens.pressPositive(d);
		MobilePages.settle();
		return text;
	}

	/** Picks the row showing text in a list on the current page (a drop-down menu); returns whether one was found. */
	static boolean pickInPage(String text) {
		return pickIn(MobilePages.current().getView(), text);
	}

	private static boolean pickIn(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (MobilePages.find(row, text) != null) {
					list.performItemClick(row, i, list.getAdapter().getItemId(i));
					MobilePages.settle();
					return true;
				}
			}
			return false;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (pickIn(((ViewGroup) v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}
}
