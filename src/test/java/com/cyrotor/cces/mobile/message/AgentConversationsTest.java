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

/** J14 the conversation list (MessageListFragment2) of the agent's message home (message.HomeFragment). */
@RunWith(RobolectricTestRunner.class)
public class AgentConversationsTest {

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	/** A conversation with no head picture (the seed's SS1 of zhangsan) is listed with the default portrait. */
	@Test
	public void aConversationWithNoHeadPictureShowsTheDefaultPortrait() throws Exception {
		StandInSession.logInAsAgent();
		MobilePages.start().to(HomeFragment.class, null);
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> MobilePages.screen().contains("已全部加载 (1/1)")));
		View row = null;
		for (int i = 0; row == null && i < MobilePages.rowCount(); i++) {
			if (MobilePages.row(i).findViewById(R.id.inner_header) != null) row = MobilePages.row(i);
		}
		MobilePages.settle();
		assertTrue(MobilePages.texts(row), MobilePages.texts(row).contains("1|"));
		ImageView header = (ImageView) row.findViewById(R.id.inner_header);
		assertEquals(R.drawable.rc_ic_def_coversation_portrait, shadowOf(header.getDrawable()).getCreatedFromResId());
	}
}
