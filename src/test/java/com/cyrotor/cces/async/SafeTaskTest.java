package com.cyrotor.cces.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cyrotor.cces.App;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.Helpers;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.data.XmlBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SafeTask runs its call off the main thread and hands the Result to the screen on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class SafeTaskTest {

	/**
	 * Set inside doInBackground, so it stays null when the call is never made.
	 */
	private Thread workThread;
	private Thread deliveryThread;
	private Result delivered;

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	private SafeTask focusTask() {
		return new SafeTask(App.getContext()) {
			@Override
			public Result doInBackground(XmlBuilder... params) {
				workThread = Thread.currentThread();
				return App.sessionManager.getMyFocus(new Helpers.QueryBuilder());
			}

			@Override
			public void onPostExecute(Result result) {
				// Compared with the main looper's thread to prove where the Result is delivered.
				deliveryThread = Thread.currentThread();
				delivered = result;
			}
		};
	}

	@Test
	public void theCallRunsInTheBackgroundAndItsResultArrivesOnTheMainThread() throws Exception {
		StandInSession.logInAsAgent();
		SafeTask task = focusTask();
		task.execute(new XmlBuilder());
		assertFalse(task.canExecute());
		// Waits up to 100 × 50 ms = 5 s. The sleep lets the background thread finish, and idle
		// runs the onPostExecute it posted to the paused main looper.
		for (int i = 0; i < 100 && delivered == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(delivered != null && delivered.isOk());
		assertNotSame(Looper.getMainLooper().getThread(), workThread);
		assertSame(Looper.getMainLooper().getThread(), deliveryThread);
		assertTrue(task.canExecute());
	}

	@Test
	public void aTaskStoppedWhenItsPageIsLeftDeliversNothing() throws Exception {
		StandInSession.logInAsAgent();
		SafeTask task = focusTask();
		task.execute(new XmlBuilder());
		SafeTask.stopTask(task);
		// Gives the stopped task a 1 s window (20 × 50 ms) in which any delivery would have shown
		// up.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(delivered);
		assertTrue(task.canExecute());
	}

	@Test
	public void withNoNetworkTheScreenIsToldAtOnceAndNothingIsSent() {
		ConnectivityManager manager = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the task report failure synchronously, so delivered is
		// already set when execute returns.
		shadowOf(manager).setActiveNetworkInfo(null);
		focusTask().execute(new XmlBuilder());
		assertNull(workThread);
		assertFalse(delivered.isSuccess());
		assertEquals("网络不可用", delivered.getMessage());
	}
}
