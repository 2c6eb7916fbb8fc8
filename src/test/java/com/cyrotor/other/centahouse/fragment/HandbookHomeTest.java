/*
 * Opens the handbook home page and checks that its news rows load with their counts, and that
 * tapping a news category or an estate category moves the host to the matching list page.
 */
package com.cyrotor.other.centahouse.fragment;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.other.Pages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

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

	/**
	 * Searches depth-first for the first TextView whose text equals the given text exactly, then
	 * climbs its parents to the nearest view tagged with a DataNode, the view that takes the tap;
	 * it returns null when no text matches or no ancestor carries such a tag, so the caller's
	 * performClick would throw.
	 */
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

	@Test
	public void newsRowsShowTheirCountsAndOpenTheirLists() {
		MainActForSecond host = Pages.open(CentahouseHomeFragment.class, null);
		final View page = Pages.current(host).getView();
		final View news = page.findViewById(R.id.layout_news);
		// The news block fills from a background load, so its text is polled until the category
		// heading shows.
		assertTrue(Pages.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Pages.text(news).contains("华信资讯");
			}
		}));
		String shown = Pages.text(news);
		assertTrue(shown, shown.contains("阳光花园成交喜报") && shown.contains("2"));

		clickableWithText(news, "华信资讯").performClick();
		Pages.settle();
		assertTrue(Pages.current(host) instanceof NewsListFragment);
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
