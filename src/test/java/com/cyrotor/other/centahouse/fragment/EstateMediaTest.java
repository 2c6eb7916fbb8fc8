/*
 * Robolectric tests of an estate's photo and room-type pages. The first opens EstatePhotoFragment
 * for ES01 and reads the title bar, which shows the photo type and an index within that type, then
 * checks that a type tab jumps to the type's first photo. The second reaches the photo page from
 * the main screen by triggering the estate web page's link and reads the loaded bitmaps by
 * caption. It then goes back, reopens the page, and checks that the same bitmaps show with
 * spinners hidden and zoom listeners set. The last opens RoomTypeFragment at room type R02.
 */
package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.other.centahouse.ZoomTouchListener;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.other.Pages;
import com.cyrotor.other.centahouse.BaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** C5a the estate's photos by type, C5b its room types. */
@RunWith(RobolectricTestRunner.class)
public class EstateMediaTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	/**
	 * Waits until the view's text equals the string exactly, reading the text afresh on each
	 * check, and returns whether it did.
	 */
	private static boolean waitForText(final TextView view, final String text) {
		return Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		});
	}

	@Test
	public void photosPageThroughAllTypesAndATypeTabJumpsToItsFirstPhoto() {
		MainActForSecond host = Pages.open(EstatePhotoFragment.class, EstatePhotoFragment.createArguments(new BaseFragment(), "ES01", new DataNode()));
		View page = Pages.current(host).getView();
		TextView title = (TextView) page.findViewById(R.id.titlebar_title);
		// The title joins type and index with a space and an ideographic space (U+3000), so the
		// match must include both: 效果图, then 1 of 2.
		boolean shown = waitForText(title, "效果图 \u30001/2");
		assertTrue("[" + title.getText() + "] " + Pages.current(host) + " " + Pages.lastToast(), shown);

		View realTab = null;
		// Keeps the last touchable TextView labelled 实景图; if there is none, realTab stays null.
		for (View tab : page.getTouchables()) {
			if (tab instanceof TextView && "实景图".equals(((TextView) tab).getText().toString())) realTab = tab;
		}
		realTab.performClick();
		Pages.settle();
		// The tab moves to its type's first photo, and the index counts only that type: 1 of 1.
		assertEquals("实景图 \u30001/1", title.getText().toString());
	}

	/** C5a from the main screen (转介宝典, 更多楼盘, the estate's page and its 楼盘图片 link): a photo seen before is shown at once on the next visit (no spinner), each with its own picture, and can be zoomed. */
	@Test
	public void photosSeenBeforeShowAtOnceOnTheNextVisit() {
		MobilePages.main();
		MobilePages.tab("转介宝典");
		MobilePages.click("更多楼盘");
		assertTrue(Pages.waitFor(() -> MobilePages.screen().contains("阳光花园")));
		// Clicks every row whose texts contain the estate name.
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			if (MobilePages.texts(MobilePages.row(i)).contains("阳光花园")) MobilePages.row(i).performClick();
		}
		Pages.settle();
		final WebView estatePage = (WebView) find(MobilePages.current().getView(), WebView.class);
		// Triggers the page's photo link by handing its URL to the WebView's client, as a tap on
		// the link would.
		shadowOf(estatePage).getWebViewClient().shouldOverrideUrlLoading(estatePage, "skipurl://Type/EstateImg");
		Pages.settle();
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Map<String, Bitmap> shown = photos(MobilePages.current().getView());
				// Ready only when both photos are present and each has a bitmap with its spinner
				// gone.
				return shown.size() == 2 && !shown.containsValue(null);
			}
		}));
		Map<String, Bitmap> before = photos(MobilePages.current().getView());

		// Leaves the photo page and reopens it from the same estate page.
		MobilePages.current().back();
		Pages.settle();
		shadowOf(estatePage).getWebViewClient().shouldOverrideUrlLoading(estatePage, "skipurl://Type/EstateImg");
		// Only the main looper's pending tasks are run here, not a full Pages.settle, so the
		// bitmaps checked below must be there at once.
		shadowOf(Looper.getMainLooper()).idle();
		final View page = MobilePages.current().getView();
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return views(page, R.id.inner_img).size() == 2;
			}
		}));
		// The map must equal the one from the first visit: the same captions with equal bitmaps.
		assertEquals(before, photos(page));
		// Reference comparison: the two captions must hold different bitmap objects, not one
		// shared picture.
		assertTrue(before.get("效果图一") != before.get("效果图二"));
		for (View progress : views(page, R.id.inner_progress)) assertEquals(View.GONE, progress.getVisibility());
		for (View photo : views(page, R.id.inner_img)) assertTrue(shadowOf(photo).getOnTouchListener() instanceof ZoomTouchListener);
	}

	/** The pictures the photo pages show, by their caption (null while one is still loading). */
	private static Map<String, Bitmap> photos(View page) {
		Map<String, Bitmap> out = new HashMap<String, Bitmap>();
		for (View photo : views(page, R.id.inner_img)) {
			View item = (View) photo.getParent();
			Drawable d = ((ImageView) photo).getDrawable();
			TextView caption = (TextView) item.findViewById(R.id.inner_title);
			// A caption maps to null unless the image holds a BitmapDrawable and the item's
			// spinner is GONE; items with the same caption overwrite each other.
			out.put(caption.getText().toString(), d instanceof BitmapDrawable && item.findViewById(R.id.inner_progress).getVisibility() == View.GONE ? ((BitmapDrawable) d).getBitmap() : null);
		}
		return out;
	}

	/**
	 * Depth-first search that returns the first view that is an instance of type, the root
	 * included, or null.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * Collects every view with the id in depth-first order, the root included; unlike findViewById
	 * it returns all matches, one per photo item.
	 */
	private static List<View> views(View v, int id) {
		List<View> out = new ArrayList<View>();
		if (v.getId() == id) out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), id));
		return out;
	}

	@Test
	public void roomTypesStartAtTheRoomTypeAsked() {
		DataNode asked = new DataNode();
		asked.putValue("RoomType_ID", "R02");
		MainActForSecond host = Pages.open(RoomTypeFragment.class, RoomTypeFragment.createArguments(new BaseFragment(), "ES01", asked));
		View page = Pages.current(host).getView();
		TextView title = (TextView) page.findViewById(R.id.titlebar_title);
		// R02 is the second of two room types, so the page opens at 2/2 rather than at the first.
		assertTrue(title.getText().toString(), waitForText(title, "2/2"));
	}
}
