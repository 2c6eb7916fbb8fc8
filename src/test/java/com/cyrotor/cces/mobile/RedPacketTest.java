package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.XmlBuilder;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J9 red packets: the draw screen MainAct opens after the first draw, the next draw, and everyone's history. */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTest {

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	/** J9: after the first draw, the screen shows it and one left; drawing again shows the amount, none left; history lists both. */
	@Test
	public void drawTheRedPacketsAndSeeTheHistory() {
		// The request carries strJson, which holds the EmpID, and strBaseItem, which holds the
		// user parameters.
		DataNode json = new DataNode();
		json.putValue("EmpID", App.empID);
		XmlBuilder xb = new XmlBuilder();
		xb.put("strJson", json.toJsonString());
		xb.put("strBaseItem", App.buildUserParams());
		Result first = App.sessionManager.callService("DrawRedBag", xb).toApiResult();
		assertTrue(first.getMessage(), first.isSuccess());
		Intent intent = new Intent(App.getContext(), RedpackageFirstAct.class).putExtra("redBagRecord", first.getObj());

		RedpackageFirstAct act = Robolectric.buildActivity(RedpackageFirstAct.class, intent).setup().get();
		View root = act.getWindow().getDecorView();
		String shown = MobilePages.texts(root);
		// Checks the first draw's amount and the remaining count of one as the page's texts render
		// them.
		assertTrue(shown, shown.contains("8.88") && shown.contains("1|"));

		act.findViewById(R.id.iv_redpackage_third_open).performClick();
		// The draw completes asynchronously, so the test waits for the remaining count to read 0.
		assertTrue(MobilePages.waitFor(() -> "0".equals(String.valueOf(((android.widget.TextView) act.findViewById(R.id.tv_redpackage_remaincount)).getText()))));
		assertEquals("恭喜您抽中1.66元红包！", MobilePages.toast());
		shown = MobilePages.texts(root);
		assertTrue(shown, shown.contains("1.66") && shown.contains("8.88"));
		// With none left, the open button is hidden.
		assertEquals(View.INVISIBLE, act.findViewById(R.id.iv_redpackage_third_open).getVisibility());

		act.findViewById(R.id.tv_redpackage_third_look).performClick();
		// The started intent is only recorded, so the test builds the history activity from it
		// itself.
		Intent next = shadowOf(act).getNextStartedActivity();
		RedpackageSecondAct history = Robolectric.buildActivity(RedpackageSecondAct.class, next).setup().get();
		// The history loads asynchronously, so the test waits for the second draw's amount and
		// then checks for the first one.
		assertTrue(MobilePages.waitFor(() -> MobilePages.texts(history.getWindow().getDecorView()).contains("1.66")));
		assertTrue(MobilePages.texts(history.getWindow().getDecorView()).contains("8.88"));
	}
}
