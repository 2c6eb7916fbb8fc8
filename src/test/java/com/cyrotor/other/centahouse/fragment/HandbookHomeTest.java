package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;
import com.cyrotor.other.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C1: the referral handbook's home page: news rows with their counts, a row and a category opening their lists. */
@RunWith(RobolectricTestRunner.class)
public class HandbookHomeTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private static View clickableWithText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			View v = view;
			while (v != null && !(v.getTag() instanceof DataNode)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
			return v;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = clickableWithText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * From the main screen: 转介宝典, once it shows its 华信资讯 row, and that row, which opens its news list (shown once it
	 * lists its rows). Returns what 转介宝典 showed.
	 */
	public static String openNews() {
		MobilePages.main();
		MobilePages.tab("转介宝典");
		String shown = MobilePages.waitForText("华信资讯");
		MobilePages.click("华信资讯");
		assertTrue(MobilePages.current() instanceof NewsListFragment && Pages.waitForRows((ListView) MobilePages.view(R.id.list), 1));
		return shown;
	}

	/** From the main screen's 转介宝典: the 华信资讯 row names its list's latest item (its title, date and count) and opens that list. */
	@Test
	public void newsRowsShowTheirCountsAndOpenTheirLists() {
		String shown = openNews();
		assertTrue(shown, shown.contains("华信资讯|2026-12-11|广州楼市周报|1|") && shown.contains("转介动态|2026-12-12|海景名苑8栋602成交|"));
		ListView list = (ListView) MobilePages.view(R.id.list);
		assertTrue(Pages.text(list), Pages.text(Pages.rows(list).get(0)).contains("广州楼市周报|2026-12-11"));
	}

	/** From the main screen's 转介宝典: scrolled down, the title bar's background fades in. */
	@Test
	public void titleBarFadesInWhenScrolled() {
		MobilePages.main();
		MobilePages.tab("转介宝典");
		MobilePages.waitForText("华信资讯");
		View page = MobilePages.current().getView();
		page.findViewById(R.id.scrollview).scrollTo(0, 5000);
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		assertTrue(((ImageView) page.findViewById(R.id.titlebar_bg)).getImageAlpha() > 0);
	}

	@Test
	public void categoryButtonOpensTheEstateList() {
		MainActForSecond host = Pages.open(CentahouseHomeFragment.class, null);
		View page = Pages.current(host).getView();
		clickableWithText(page, "最多转介").performClick();
		Pages.settle();
		assertTrue(Pages.current(host) instanceof EstateSearchFragment);
	}
}
