package com.cyrotor.cces;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;
import com.cyrotor.cces.user.PreferenceScope;

import org.robolectric.Shadows;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.LockSupport;

import standin.StandInServer;

/**
 * Test helper: the stand-in server with fresh seed data at the city-list host, a city chosen as the log-in
 * screen stores it, and a user logged in through the app's own client, on an authorised device.
 */
public final class StandInSession {
	private static StandInServer server;

	private StandInSession() {
	}

	/** Starts the stand-in with its seed data, replacing one that runs. */
	public static void startServer() throws Exception {
		stopServer();
		server = StandInServer.start("apphub.example", 80, "stubs/server/seed.json");
	}

	/** Stops the stand-in once the app's background calls have ended and their results reached the screen. */
	public static void stopServer() {
		// a test's screens are never stopped: their galleries' auto-play threads are stopped as the screens' onStop does,
		// or their page turns would reach the next test's screens
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof com.cyrotor.cces.view.MyPhotoGallery.AutoPlayThread) ((com.cyrotor.cces.view.MyPhotoGallery.AutoPlayThread) t).setCancelled(true);
			if (t instanceof com.cyrotor.bagencyold.old.dialog.MyRepeatViewPager.AutoPlayThread) ((com.cyrotor.bagencyold.old.dialog.MyRepeatViewPager.AutoPlayThread) t).setCancelled(true);
			if (t instanceof com.cyrotor.other.centahouse.MyViewPager.AutoPlayThread) ((com.cyrotor.other.centahouse.MyViewPager.AutoPlayThread) t).setStopped(true);
			if (t instanceof com.alvafen.views.MyViewPager.AutoPlayThread) ((com.alvafen.views.MyViewPager.AutoPlayThread) t).setStopped(true);
		}
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// a result that reaches the screen may start another call, so the pool must stay idle across one more pass
		for (long end = System.currentTimeMillis() + 20000, quiet = 0; quiet < 2 && System.currentTimeMillis() < end;) {
			LockSupport.parkNanos(20000000L);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			quiet = tasks.getActiveCount() > 0 ? 0 : quiet + 1;
		}
		if (server != null) server.stop();
		server = null;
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
