package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;

import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.mobile.referral.FollowDetailFragment;
import com.cyrotor.cces.mobile.referral.TransferDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message centre (MessageAct) opened from the home's 消息 tile: its list and the page each message opens. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	/** Opens 消息 from the main screen's home and waits for its list; returns the row showing text. */
	private static View messageRow(String text) {
		MobilePages.main();
		AdapterView<?> tiles = MobilePages.firstList(MobilePages.current().getView());
		for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
			View tile = tiles.getAdapter().getView(i, null, tiles);
			if (MobilePages.texts(tile).contains("消息|")) tiles.performItemClick(tile, i, i);
		}
		MobilePages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof MessageAct);
		String list = MobilePages.waitForText("陈先生今天待回访");
		assertTrue(list, list.contains("欢迎使用"));
		return shownRow(text);
	}

	/** The row of the list now shown that shows text. */
	private static View shownRow(String text) {
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			if (MobilePages.texts(MobilePages.row(i)).contains(text)) return MobilePages.row(i);
		}
		throw new AssertionError("no message " + text + ": " + MobilePages.screen());
	}

	/** A follow-up message opens the follow-up it tells of; 返回 shows the list's rows again at once; a plain notice opens the
	 * referral page. */
	@Test
	public void aTappedMessageOpensItsPage() {
		messageRow("陈先生今天待回访").performClick();
		MobilePages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof FollowDetailFragment);
		String shown = MobilePages.waitForText("张三(2026-12-06 10:00)");
		assertTrue(shown, shown.contains("陈先生|13900000001|回访|张三(2026-12-06 10:00)"));

		MobilePages.click("返回");
		MobilePages.settle();
		shown = MobilePages.screen();
		assertTrue(shown, MobilePages.current() instanceof MessageAct && shown.contains("陈先生今天待回访") && shown.contains("欢迎使用"));
		shownRow("欢迎使用").performClick();
		MobilePages.settle();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof TransferDetailFragment);
	}
}
