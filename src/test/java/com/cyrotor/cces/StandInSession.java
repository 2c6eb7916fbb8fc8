package com.cyrotor.cces;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.user.PreferenceScope;

import com.squareup.picasso.Picasso;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import standin.StandInServer;

/**
 * Test helper: the stand-in server with fresh seed data at the city-list host, a city chosen as the log-in
 * screen stores it, and a user logged in through the app's own client, on an authorised device; at a test's end its
 * screens are stopped and destroyed and the app's background work ends before the stand-in stops.
 */
public final class StandInSession {
	private static StandInServer server;
	/** The application whose activities are watched, and its activities not yet destroyed, in the order created. */
	private static Application watched;
	private static final List<Activity> screens = new ArrayList<Activity>();
	/** Picasso's download pool, and the downloads it had ended at the last wait. */
	private static ThreadPoolExecutor pictures;
	private static long downloads;

	private StandInSession() {
	}

	/** Starts the stand-in with its seed data, replacing one that runs (the test's screens stay). */
	public static void startServer() throws Exception {
		serverDown();
		watchScreens();
		server = StandInServer.start("apphub.example", 80, "stubs/server/seed.json");
	}

	/** The stand-in stops while the test goes on (its screens stay), once the app's background work has ended. */
	public static void serverDown() {
		awaitBackgroundWork();
		if (server != null) server.stop();
		server = null;
	}

	/**
	 * Ends a test: its screens are paused, stopped and destroyed as when the user leaves the app (their own onStop
	 * ends what they run), the app's background calls and picture downloads end and reach the screen, then the
	 * stand-in stops.
	 */
	public static void stopServer() {
		try {
			for (int i = screens.size() - 1; i >= 0; i--) {
				ActivityController<?> controller = Screens.controller(screens.get(i));
				if (controller != null) controller.close();
			}
		} finally {
			screens.clear();
			// the home pages' galleries play on after their screens are gone (no screen of the app stops them): they
			// are stopped here, or their page turns would run in the next test
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t instanceof com.cyrotor.cces.view.MyPhotoGallery.AutoPlayThread) ((com.cyrotor.cces.view.MyPhotoGallery.AutoPlayThread) t).setCancelled(true);
				if (t instanceof com.cyrotor.bagencyold.old.dialog.MyRepeatViewPager.AutoPlayThread) ((com.cyrotor.bagencyold.old.dialog.MyRepeatViewPager.AutoPlayThread) t).setCancelled(true);
				if (t instanceof com.cyrotor.other.centahouse.MyViewPager.AutoPlayThread) ((com.cyrotor.other.centahouse.MyViewPager.AutoPlayThread) t).setStopped(true);
				if (t instanceof com.alvafen.views.MyViewPager.AutoPlayThread) ((com.alvafen.views.MyViewPager.AutoPlayThread) t).setStopped(true);
			}
			serverDown();
		}
	}

	/** Keeps the activities that the test's application creates, until they are destroyed. */
	private static void watchScreens() {
		Application app = RuntimeEnvironment.getApplication();
		if (app == watched) return;
		watched = app;
		screens.clear();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				screens.add(activity);
			}

			public void onActivityDestroyed(Activity activity) {
				screens.remove(activity);
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
			}

			public void onActivityPaused(Activity activity) {
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}
		});
	}

	/**
	 * Waits until the app's background calls and Picasso's downloads have ended and their results have reached the
	 * screen. Picasso, one instance for the whole run, gets a download pool that can be waited on before the app
	 * first uses it.
	 */
	private static void awaitBackgroundWork() {
		if (pictures == null) {
			pictures = new ThreadPoolExecutor(3, 3, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
			Picasso.setSingletonInstance(new Picasso.Builder(RuntimeEnvironment.getApplication()).executor(pictures).build());
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			// a result that reaches the screen may start another call, so the pools must stay idle across one more pass
			for (long quiet = 0; quiet < 2 && System.currentTimeMillis() < end;) {
				LockSupport.parkNanos(20000000L);
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				quiet = tasks.getActiveCount() > 0 || pictures.getActiveCount() > 0 || !pictures.getQueue().isEmpty() ? 0 : quiet + 1;
			}
			if (pictures.getCompletedTaskCount() == downloads) return;
			downloads = pictures.getCompletedTaskCount();
			// downloads ran: Picasso's dispatcher hands a picture to the screen after a 200 ms batch and retries a
			// failed download after 500 ms (of the clock, which moves only with the main looper)
			for (int i = 0; i < 6; i++) {
				LockSupport.parkNanos(20000000L);
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}
	}

	/** Picks the city from the city list, storing what LoginFragment's city picker stores. */
	public static void chooseCity(String cityCode) {
		Context context = App.getContext();
		for (DataNode node : App.sessionManager.getAppCityListNormal().getData().getChildren("Obj")) {
			if (!cityCode.equals(node.getRawValue("CityCode"))) continue;
			PreferenceScope.System.putBoolean(context, "HasDistrict", true);
			PreferenceScope.System.putBoolean(context, "HasWebApiUrl", true);
			for (String key : new String[] { "District", "CityName", "CityWebservieUrl", "CityWebApiUrl", "CityCode", "ShowName",
					"WebDomainName", "IsEnableOutsideReg" }) {
				PreferenceScope.System.putString(context, key, node.getValueOrEmpty(key));
			}
		}
	}

	/** Gives this device the id that the stand-in's data has authorised (or not) for an account. */
	public static void useDevice(String androidId) {
		Settings.Secure.putString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		PreferenceScope.System.putString(App.getContext(), "DeviceID", "");
	}

	/** Logs in as LoginFragment does; on success the app's login state is loaded. */
	public static Result logIn(String logonId, String password) {
		Context context = App.getContext();
		DataNode node = new DataNode();
		node.putValue("VersionNumber", App.getAppVersion(context));
		node.putValue("LogonID", logonId);
		node.putValue("NewPwd", password);
		node.putValue("CustomerPlatform", "2");
		node.putValue("companyPath", PreferenceScope.System.getString(context, "CityCode"));
		node.putValue("MachineCode", App.getDeviceId3(context));
		Result result = App.sessionManager.userLoginManyWaysNorm(node.toJsonString(), App.buildUserParams());
		if (result.isSuccess()) App.loadLoginInfo(context, result.getObj());
		return result;
	}

	/** The usual start of a job's test: fresh data, the Guangzhou city, and zhangsan logged in on his device. */
	public static void logInAsAgent() throws Exception {
		logInAs("020", "device-e001", "zhangsan", "123456");
	}

	/** Fresh data, the city, and a seed account (README, "Accounts") logged in on its authorised device. */
	public static void logInAs(String cityCode, String device, String logonId, String password) throws Exception {
		startServer();
		chooseCity(cityCode);
		useDevice(device);
		Result result = logIn(logonId, password);
		if (!result.isSuccess()) throw new IllegalStateException(result.getMessage());
	}
}
