package com.cyrotor.bagency.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.cyrotor.bagency.Api;
import com.cyrotor.bagency.Shell;
import com.cyrotor.bagency.fragment.customer.CustomerListFragment;
import com.cyrotor.bagency.fragment.estate.EstateHomeFragment;
import com.cyrotor.bagency.fragment.estate.EstateInfoFragment;
import com.cyrotor.bagency.fragment.message.MessageListFragment;
import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.mobile.LoginAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** J0 the bagency shell (tabs, page stack, back key), Result's error paths (402, server message), J28 the call window. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
	@Before
	public void setUp() throws Exception {
		Shell.start();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	private static boolean back() {
		boolean handled = Shell.activity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Shell.settle();
		return handled;
	}

	/** J0: the tabs switch pages and keep each tab's stack; back pops a page, then goes to tab 0, then asks to quit. */
	@Test
	public void tabsKeepTheirStacksAndBackUnwinds() {
		assertTrue(Shell.current() instanceof MessageListFragment);
		assertTrue(Shell.tab(1) instanceof EstateHomeFragment);
		Shell.waitForText("全部楼盘");
		Shell.open(EstateInfoFragment.class, EstateInfoFragment.buildEstateData(Shell.current(), "ES02"));
		assertTrue(Shell.waitForText("滨江路8号").contains("滨江路8号"));
		assertTrue(Shell.tab(2) instanceof CustomerListFragment);
		assertTrue("the estate tab comes back on its pushed page", Shell.tab(1) instanceof EstateInfoFragment);
		back();
		assertTrue(Shell.current() instanceof EstateHomeFragment);
		back();
		assertTrue(Shell.current() instanceof MessageListFragment);
		back();
		assertTrue(Shell.dialog(), Shell.dialog().contains("是否退出？"));
		assertFalse(Shell.activity().isFinishing());
	}

	/** Result.handleError: a server message is shown in a dialog; a page that could not load closes. */
	@Test
	public void serverMessageIsShownAndTheEmptyPageCloses() {
		Shell.tab(1);
		Shell.waitForText("全部楼盘");
		Shell.open(EstateInfoFragment.class, EstateInfoFragment.buildEstateData(Shell.current(), "NO-SUCH"));
		assertTrue(Shell.waitFor(() -> Shell.dialog().contains("记录不存在")));
		assertTrue(Shell.current() instanceof EstateHomeFragment);
	}

	/** A list whose server cannot be reached shows its failure state with a retry, and the error in a dialog. */
	@Test
	public void unreachableServerShowsTheRetryState() {
		Shell.tab(2);
		Shell.waitForText("赵先生");
		StandInSession.serverDown();
		((CustomerListFragment) Shell.current()).onRefresh();
		assertTrue(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("加载失败，点我刷新")));
		assertFalse(Shell.screen(), Shell.screen().contains("赵先生"));
		assertTrue(Shell.dialog(), Shell.dialog().contains("Connection refused"));
	}

	/** Result.handleError 402: a request the server refuses as logged out sends the user back to log in. */
	@Test
	public void refusedLoginGoesBackToLogIn() {
		Shell.waitForText("阳光花园群");
		StandInSession.useDevice("device-unknown");
		Shell.tab(3);
		assertTrue(Shell.waitFor(() -> Shell.activity().isFinishing()));
		Intent next = shadowOf(Shell.activity()).getNextStartedActivity();
		while (next != null && !LoginAct.class.getName().equals(next.getComponent().getClassName())) next = shadowOf(Shell.activity()).getNextStartedActivity();
		assertNotNull("log-in screen opened", next);
	}

	/** The call window's view, as the window manager holds it. */
	private static View callWindow() {
		WindowManager wm = (WindowManager) Shell.activity().getSystemService(Context.WINDOW_SERVICE);
		List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
		for (View v : views) {
			if (v.findViewById(R.id.window_phone_desc) != null) return v;
		}
		return null;
	}

	/** Whether the app's background tasks (AsyncTask's pool) have ended, their results posted to the main looper. */
	private static boolean tasksEnded() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** The first call the stand-in holds. */
	private static String call() {
		return App.bagencyManager.getCallState(Api.task(), "").getData().toJsonString();
	}

	/** J28: a call through the call centre shows the dialling bar and places the call; hanging up cancels it on the server. */
	@Test
	public void callCentreDialsAndHangsUp() {
		Shell.current().callTelephone("Customer", "C11", "T1", "赵先生", "13900000011");
		Shell.settle();
		View bar = callWindow();
		assertNotNull("the dialling bar shows", bar);
		assertEquals("正在拨号(赵先生)...", ((android.widget.TextView) bar.findViewById(R.id.window_phone_desc)).getText().toString());
		// placed, and its reply handled by the app (which keeps the call's id to cancel it) before the user hangs up
		assertTrue(Shell.waitFor(() -> call().contains("呼叫中") && tasksEnded()));
		Shell.settle();
		assertTrue(call(), call().contains("13900000011"));
		Shell.clickUp(bar.findViewById(R.id.window_phone_layout_hangup));
		assertTrue(call(), Shell.waitFor(() -> call().contains("已挂断")));
		assertTrue(callWindow() == null);
	}

	/** J0 second shell: an estate message from a chat opens MainActForSecond on that estate's details. */
	@Test
	public void estateMessageOpensTheEstateInTheSecondShell() {
		com.cyrotor.cces.data.DataNode estate = new com.cyrotor.cces.data.DataNode();
		estate.putValue("EstateID", "ES02");
		MainActForSecond.start(Shell.activity(), "type_message_estate", estate);
		Intent next = shadowOf(Shell.activity()).getNextStartedActivity();
		assertEquals(MainActForSecond.class.getName(), next.getComponent().getClassName());
		final MainActForSecond second = org.robolectric.Robolectric.buildActivity(MainActForSecond.class, next).setup().get();
		assertTrue(Shell.dump(second.getWindow().getDecorView()), Shell.waitFor(() -> {
			StringBuilder t = new StringBuilder();
			Shell.collect(second.findViewById(com.cyrotor.bagency.condition.BaseActivity.getContentId()), t);
			return t.toString().contains("滨江路8号");
		}));
	}
}
