package com.cyrotor.bagency;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.cyrotor.bagency.condition.BaseActivity;
import com.cyrotor.bagency.condition.BaseFragment;
import com.cyrotor.bagency.fragment.MainAct;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.Result;
import com.alvafen.base.ReferralDetailFragment.FragmentArgs;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Test helper: the stand-in server, lisi (the special user type LoginFragment sends to the bagency shell) logged
 * in on his device, the bagency MainAct with its four tabs, and what the page now shown says.
 */
public final class Shell {
	private static MainAct act;

	private Shell() {
	}

	/** Fresh data, Guangzhou, lisi logged in on device-e002; then the bagency shell opened as LoginFragment opens it. */
	public static MainAct start() throws Exception {
		return start("020", "device-e002", "lisi", "654321");
	}

	/** Fresh data, the city, a special-user account logged in on its device; then the bagency shell opened as LoginFragment opens it. */
	public static MainAct start(String cityCode, String device, String logonId, String password) throws Exception {
		StandInSession.startServer();
		StandInSession.chooseCity(cityCode);
		StandInSession.useDevice(device);
		Result r = StandInSession.logIn(logonId, password);
		if (!r.isSuccess()) throw new IllegalStateException(r.getMessage());
		act = Robolectric.buildActivity(MainAct.class).setup().get();
		settle();
		return act;
	}

	public static MainAct activity() {
		return act;
	}

	/** The page now shown. */
	public static BaseFragment current() {
		return (BaseFragment) act.getSupportFragmentManager().findFragmentById(BaseActivity.getContentId());
	}

	/** Opens a page from the page now shown, as the app's toFragment does; returns it once shown. */
	public static BaseFragment open(Class<? extends BaseFragment> page, FragmentArgs args) {
		current().toFragment(page, args);
		settle();
		return current();
	}

	/** Taps tab i (0 消息, 1 找盘, 2 客户, 3 我的). */
	public static BaseFragment tab(int i) {
		int[] ids = { com.cyrotor.cces.R.id.tab_1, com.cyrotor.cces.R.id.tab_2, com.cyrotor.cces.R.id.tab_3, com.cyrotor.cces.R.id.tab_4 };
		act.findViewById(ids[i]).performClick();
		settle();
		return current();
	}

	public static void settle() {
		Screens.settle();
	}

	/** Lets background work run until the condition holds, up to 8 s; returns whether it held. */
	public static boolean waitFor(Callable<Boolean> condition) {
		return Screens.waitFor(condition, 8000);
	}

	public static String waitForText(String text) {
		waitFor(() -> screen().contains(text));
		return screen();
	}

	/** The text the page now shown shows (list rows rendered through their adapters). */
	public static String screen() {
		StringBuilder out = new StringBuilder();
		BaseFragment page = current();
		if (page != null && page.getView() != null) collect(page.getView(), out);
		return out.toString();
	}

	/** The text of the whole window (pages, pull menus, top drawer). */
	public static String window() {
		StringBuilder out = new StringBuilder();
		collect(act.getWindow().getDecorView(), out);
		return out.toString();
	}

	public static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing() || d.getWindow() == null) return "";
		StringBuilder out = new StringBuilder();
		collect(d.getWindow().getDecorView(), out);
		return out.toString();
	}

	public static String toast() {
		return Screens.toast();
	}

	public static void collect(View v, StringBuilder out) {
		if (v == null || v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.length() > 0) out.append(t).append('|');
		}
		if (v instanceof RecyclerView) {
			RecyclerView list = (RecyclerView) v;
			// headers are shown as they are (making them again would take them off the list)
			for (int i = 0; i < list.getChildCount(); i++) {
				if (isHeader(list, list.getChildViewHolder(list.getChildAt(i)).getItemViewType())) collect(list.getChildAt(i), out);
			}
			RecyclerView.Adapter<?> a = list.getAdapter();
			for (int i = 0; a != null && i < a.getItemCount(); i++) {
				if (!isHeader(list, a.getItemViewType(i))) collect(rowView(list, i), out);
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

	/** XRecyclerView gives its header views types from -100000 up. */
	private static boolean isHeader(RecyclerView list, int type) {
		return type < -99000;
	}

	/** Row i of a recycler list, made and bound by its adapter (headers included, as the list counts them). */
	@SuppressWarnings("unchecked")
	public static View rowView(RecyclerView list, int i) {
		RecyclerView.Adapter<RecyclerView.ViewHolder> a = list.getAdapter();
		RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(i));
		a.bindViewHolder(h, i);
		return h.itemView;
	}

	/** The first recycler list on the page now shown. */
	public static RecyclerView list() {
		return first(current().getView(), RecyclerView.class);
	}

	/** The row of the page's recycler list that shows text (made and bound by the adapter), or null. */
	public static View row(String text) {
		RecyclerView list = list();
		for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
			if (isHeader(list, list.getAdapter().getItemViewType(i))) continue;
			View r = rowView(list, i);
			StringBuilder t = new StringBuilder();
			collect(r, t);
			if (t.toString().contains(text)) return r;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T first(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T f = first(((ViewGroup) v).getChildAt(i), type);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Every view under root with its visibility and text (for failure messages). */
	public static String dump(View v) {
		StringBuilder out = new StringBuilder();
		dump(v, "", out);
		return out.toString();
	}

	private static void dump(View v, String indent, StringBuilder out) {
		out.append(indent).append(v.getClass().getSimpleName()).append(' ').append(v.getVisibility() == View.VISIBLE ? "" : v.getVisibility() == View.GONE ? "GONE" : "INVISIBLE");
		if (v instanceof TextView) out.append(" \"").append(((TextView) v).getText()).append('"');
		out.append('\n');
		if (v instanceof ViewGroup && !(v instanceof RecyclerView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + " ", out);
		}
	}

	/** The first shown view under root whose text equals text, or null. */
	public static View find(View root, String text) {
		if (root == null || root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && (text.equals(String.valueOf(((TextView) root).getText()))
				|| ((TextView) root).getText().length() == 0 && text.equals(String.valueOf(((TextView) root).getHint())))) return root;
		if (root instanceof ViewGroup && !(root instanceof AdapterView) && !(root instanceof RecyclerView)) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Clicks the view showing text under root (or its nearest clickable parent). */
	public static void click(View root, String text) {
		View v = find(root, text);
		if (v == null) {
			StringBuilder t = new StringBuilder();
			collect(root, t);
			throw new AssertionError("no view shows \"" + text + "\": " + t);
		}
		clickUp(v);
		settle();
	}

	/** Clicks the view showing text on the page now shown. */
	public static void click(String text) {
		click(current().getView(), text);
	}

	public static void clickInDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		click(d.getWindow().getDecorView(), text);
	}

	public static void clickUp(View v) {
		Screens.clickUp(v);
		settle();
	}
}
