package com.cyrotor.other;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.Screens;
import com.cyrotor.cces.base.ObjectCache.DataHolder;
import com.cyrotor.cces.mobile.MainActForSecond;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: opens a page in the app's page host and waits for its background work. */
public final class Pages {
	private Pages() {
	}

	/** Starts the stand-alone page host (as MainActForSecond.startWithRecord does) and opens the page in it. */
	public static MainActForSecond open(Class<?> page, DataHolder holder) {
		MainActForSecond host = Screens.host("page").get();
		host.replacePage(page, holder);
		settle();
		return host;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T current(MainActForSecond host) {
		return (T) Screens.page(host);
	}

	/** Runs the main looper on (animations included) for a little while. */
	public static void settle() {
		Screens.settle();
	}

	/** Lets background tasks finish: idles the main looper until the condition holds, at most 8 s. */
	public static boolean waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 8000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				if (Boolean.TRUE.equals(condition.call())) return true;
				Thread.sleep(30);
			}
			shadowOf(Looper.getMainLooper()).idle();
			return Boolean.TRUE.equals(condition.call());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until the list shows at least n rows (header and footer views not counted). */
	public static boolean waitForRows(final ListView list, final int n) {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).size() >= n;
			}
		});
	}

	/** The list's row views (header and footer views left out), laid out once. */
	public static List<View> rows(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		List<View> out = new ArrayList<View>();
		int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
		for (int i = list.getHeaderViewsCount(); i < count - list.getFooterViewsCount(); i++) {
			out.add(list.getAdapter().getView(i, null, list));
		}
		return out;
	}

	/** All the text that the view and its children show, joined by "|". */
	public static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** Presses the positive button of the dialog shown last (as the user confirms it). */
	public static void confirm() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		Screens.pressPositive(dialog);
		settle();
	}

	/** The message of the alert dialog shown last. */
	public static String lastDialogMessage() {
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (dialog == null) return null;
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
