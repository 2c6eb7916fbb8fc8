package com.cyrotor.cces.mobile.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.mobile.MobilePages;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14 the conversation list (MessageListFragment2) of the workbench home (message.HomeFragment). */
@RunWith(RobolectricTestRunner.class)
public class AgentConversationsTest {

	@After
	public void tearDown() {
		// JUnit runs this even when the test's assertions fail.
		StandInSession.stopServer();
	}

	/** The workbench home (sunqi's role) lists his conversations; the group chat, which has no head picture, shows the default group portrait. */
	@Test
	public void aConversationWithNoHeadPictureShowsTheDefaultPortrait() throws Exception {
		StandInSession.logInAs("020", "device-e005", "sunqi", "555555");
		MobilePages.main();
		assertTrue(String.valueOf(MobilePages.current()), MobilePages.current() instanceof HomeFragment);
		// Waiting for the full 4/4 count means every row is bound before the search loop reads
		// them.
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("已全部加载 (4/4)")));
		View row = null;
		// The loop stops at the first matching row; if none matches, row stays null and
		// findViewById below throws.
		for (int i = 0; row == null && i < MobilePages.rowCount(); i++) {
			if (MobilePages.texts(MobilePages.row(i)).contains("阳光花园群")) row = MobilePages.row(i);
		}
		MobilePages.settle();
		// The trailing bar ends one view's text in these joined strings, so each check matches a
		// view's text that ends there.
		assertTrue(MobilePages.screen(), MobilePages.texts(row).contains("大家好|") && MobilePages.texts(row).contains("1|"));
		ImageView header = (ImageView) row.findViewById(R.id.inner_header);
		// Compares the resource id the header drawable was created from, not the image pixels.
		assertEquals(R.drawable.rc_default_group_portrait, shadowOf(header.getDrawable()).getCreatedFromResId());
	}
}
