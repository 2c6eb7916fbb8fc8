package com.cyrotor.cces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.mobile.MainActForSecond;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Test helper shared by the parts' helpers: the main looper and background tasks run until a deadline, the text a view
 * tree, the latest dialog and toast show, clicking a view by its text, picking a list row, and the app's page host
 * (MainActForSecond).
 */
public final class Screens {
	private Screens() {
	}

	/** Starts the page host as the app does for a message type (param_type), with no page of its own yet. */
	public static ActivityController<MainActForSecond> host(String type) {
		Intent intent = new Intent(App.getContext(), MainActForSecond.class);
		intent.putExtra("param_type", type);
		intent.putExtra("param_dataRecord", new DataNode());
		return Robolectric.buildActivity(MainActForSecond.class, intent).setup();
	}

	/** The controller that built the activity (Robolectric keeps it on the activity's shadow), or null. */
	public static ActivityController<?> controller(android.app.Activity activity) {
		return org.robolectric.util.ReflectionHelpers.getField(org.robolectric.shadow.api.Shadow.extract(activity), "controller");
	}

	/** The user leaves the screen (the home key): it is paused and stopped, as the system does. */
	public static void leave(android.app.Activity activity) {
		controller(activity).pause().stop();
		settle();
	}

	/** The page the host now shows. */
	public static Fragment page(FragmentActivity host) {
		return host.getSupportFragmentManager().findFragmentById(R.id.__content);
	}

	/** Runs the main looper a little (animations, posted work, finished background tasks). */
	public static void settle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	/** Lets background work run until the condition holds, up to millis; returns whether it held. */
	public static boolean waitFor(Callable<Boolean> condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			settle();
			try {
				if (Boolean.TRUE.equals(condition.call())) return true;
			} catch (Exception e) {
				// not yet
			}
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** All the text a user sees in the view tree (hints of empty fields in brackets, list rows rendered through their adapters). */
	public static String texts(View v) {
		StringBuilder out = new StringBuilder();
		collect(v, out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) out.append(t).append('|');
			CharSequence h = ((TextView) v).getHint();
			if ((t == null || t.length() == 0) && h != null) out.append('(').append(h).append(")|");
		}
		if (v instanceof ExpandableListView) {
			ExpandableListView list = (ExpandableListView) v;
			android.widget.ExpandableListAdapter a = list.getExpandableListAdapter();
			for (int g = 0; a != null && g < a.getGroupCount(); g++) {
				collect(a.getGroupView(g, list.isGroupExpanded(g), null, list), out);
				if (list.isGroupExpanded(g)) {
					for (int c = 0; c < a.getChildrenCount(g); c++) collect(a.getChildView(g, c, c == a.getChildrenCount(g) - 1, null, list), out);
				}
			}
			return;
		}
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			Adapter a = list.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) collect(a.getView(i, null, list), out);
			return;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** The text of the latest dialog still showing, or "". */
	public static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing() || d.getWindow() == null) return "";
		return texts(d.getWindow().getDecorView());
	}

	/** The latest toast's text, or "". */
	public static String toast() {
		String t = ShadowToast.getTextOfLatestToast();
		return t == null ? "" : t;
	}

	/** Presses the positive button of the alert dialog (platform or support). */
	public static void pressPositive(Dialog d) {
		if (d instanceof android.app.AlertDialog) ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		else ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The first shown view under root whose text (or hint, when empty) equals text, or null; list rows are not searched. */
	public static View find(View root, String text) {
		if (root == null || root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && (text.equals(String.valueOf(((TextView) root).getText()))
				|| ((TextView) root).getText().length() == 0 && text.equals(String.valueOf(((TextView) root).getHint())))) return root;
		if (root instanceof ViewGroup && !(root instanceof AdapterView)) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Clicks the view showing text under root (or its nearest clickable parent), then settles; where tells the failure. */
	public static void click(View root, String text, Supplier<String> where) {
		View v = find(root, text);
		if (v == null) throw new AssertionError("no view shows \"" + text + "\"" + where.get());
		clickUp(v);
		settle();
	}

	/** Clicks the view or its nearest parent that has a click listener. */
	public static void clickUp(View v) {
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
		v.performClick();
	}

	/** Clicks the row of the list whose text contains text (as the list's item click); returns whether one was found. */
	public static boolean pickRow(AdapterView<?> list, String text) {
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, (ViewGroup) list);
			if (texts(row).contains(text)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				settle();
				return true;
			}
		}
		return false;
	}

	/** The rows of a list reply read straight from the stand-in (Obj.rows, rows, or Obj as a list). */
	public static List<DataNode> rows(Result r) {
		DataNode d = r.getData();
		if (d.getChildren("rows") != null) return d.getChildren("rows");
		if (d.getChild("Obj") != null && d.getChild("Obj").getChildren("rows") != null) return d.getChild("Obj").getChildren("rows");
		return d.getChildren("Obj");
	}
}
