package com.cyrotor.cces.mobile.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.cyrotor.cces.App;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.MainActForSecond;
import com.cyrotor.cces.mobile.MobilePages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J13 the message home tab (message.HomeFragment) and J14 its conversation list (MessageListFragment2). */
@RunWith(RobolectricTestRunner.class)
public class MessageHomeTest {

	@Before
	public void setUp() throws Exception {
		// sunqi's role has the workbench home (roleItem IsWorkBench) as the main screen's first tab
		StandInSession.logInAs("020", "device-e005", "sunqi", "555555");
		MobilePages.main();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof HomeFragment);
		MobilePages.waitForText("本周成交喜报");
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	private static void tapRow(String text) {
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			View row = MobilePages.row(i);
			if (MobilePages.texts(row).contains(text)) {
				row.performClick();
				MobilePages.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text + ": " + MobilePages.screen());
	}

	private static Intent nextStarted() {
		return shadowOf((Application) App.getContext()).getNextStartedActivity();
	}

	/** J13: the home tab shows the user's estate as its title and the conversations under it. */
	@Test
	public void theHomeTabShowsTheEstateAndConversations() {
		String shown = MobilePages.screen();
		assertTrue(shown, shown.contains("阳光花园|") && shown.contains("阳光花园群") && shown.contains("大家好"));
	}

	/** J14: a group row opens its group chat; a notice row opens the host with that kind of message list. */
	@Test
	public void aConversationRowOpensItsChat() {
		tapRow("阳光花园群");
		Intent chat = nextStarted();
		assertTrue(String.valueOf(chat), chat != null && chat.getData() != null);
		assertEquals("G01", chat.getData().getQueryParameter("targetId"));

		tapRow("本周成交喜报");
		Intent list = nextStarted();
		assertTrue(String.valueOf(list), list != null && MainActForSecond.class.getName().equals(list.getComponent().getClassName()));
		assertEquals("message_list", list.getStringExtra("param_type"));
		assertEquals("系统通知", ((DataNode) list.getSerializableExtra("param_dataRecord")).getRawValue("MesFlagName"));
	}
}
