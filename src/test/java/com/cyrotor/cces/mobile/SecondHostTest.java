package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.mobile.referral.FollowDetailFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J10 MainActForSecond (a message opened from outside the main screen) and J11 the message list of one kind. */
@RunWith(RobolectricTestRunner.class)
public class SecondHostTest {
	private MainActForSecond act;

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	/** Opens the host as a notification does (MainActForSecond.startWithRecord), returns it shown. */
	private MainActForSecond open(String type, DataNode record) {
		MainActForSecond.startWithRecord(App.getContext(), type, record);
		Intent intent = shadowOf((Application) App.getContext()).getNextStartedActivity();
		act = Robolectric.buildActivity(MainActForSecond.class, intent).setup().get();
		MobilePages.settle();
		return act;
	}

	private Object page() {
		return act.getSupportFragmentManager().findFragmentById(R.id.__content);
	}

	private String screen() {
		return MobilePages.texts(((android.support.v4.app.Fragment) page()).getView());
	}

	/** J10: a follow-up message opens its follow detail; once shown, the screen takes keys again (back closes it). */
	@Test
	public void aFollowMessageOpensItsDetailAndTheScreenAnswersBack() {
		DataNode message = new DataNode();
		message.putValue("MesFlag", "012");
		message.putValue("MesOutID", "F01");
		open("message", message);
		assertTrue(String.valueOf(page()), page() instanceof FollowDetailFragment);
		assertTrue(screen() + MobilePages.toast(), MobilePages.waitFor(() -> screen().contains("陈先生") && screen().contains("回访")));

		assertFalse("input stays locked after the first page", act.isVisible());
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(act.isFinishing());
	}

	/** J11: a message-list notification lists only messages of its kind, under the kind's name; a row opens its detail. */
	@Test
	public void aMessageListShowsOnlyItsKind() {
		DataNode kind = new DataNode();
		kind.putValue("MesFlag", "012");
		kind.putValue("MesFlagName", "跟进");
		open("message_list", kind);
		assertTrue(String.valueOf(page()), page() instanceof NotificationListFragment);
		assertTrue(screen() + MobilePages.toast(), MobilePages.waitFor(() -> screen().contains("陈先生今天待回访")));
		String shown = screen();
		assertTrue(shown, shown.contains("跟进|"));
		assertFalse(shown, shown.contains("欢迎使用"));

		android.widget.AdapterView<?> list = MobilePages.firstList(((android.support.v4.app.Fragment) page()).getView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			if (MobilePages.texts(row).contains("陈先生今天待回访")) row.performClick();
		}
		MobilePages.settle();
		assertTrue(String.valueOf(page()), page() instanceof FollowDetailFragment);
		assertTrue(screen() + MobilePages.toast(), MobilePages.waitFor(() -> screen().contains("陈先生") && screen().contains("回访")));
	}
}
