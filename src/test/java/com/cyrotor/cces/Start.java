package com.cyrotor.cces;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.SandboxTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

/**
 * The start (README, "Start"): the stand-in server with its seed data at the city-list host, then the app run from its
 * launcher in Robolectric ({@link StartRun}), printing each screen. -Dstart.user=account/password (zhangsan/123456),
 * -Dstart.city=the city as the picker shows it (广州, code 020); the device is the one the seed authorises for the account.
 */
public class Start {
	private static final String SEED = "stubs/server/seed.json";

	public static void main(String[] args) throws Exception {
		String user = System.getProperty("start.user", "");
		if (user.isEmpty() || user.startsWith("${")) System.setProperty("start.user", user = "zhangsan/123456");
		if (System.getProperty("start.device") == null) System.setProperty("start.device", authorisedDevice(user.split("/")[0]));
		StandInServer server = StandInServer.start("apphub.example", 80, SEED);
		Result result;
		try {
			result = new JUnitCore().run(Request.runner(new Runner()));
		} finally {
			server.stop();
		}
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Robolectric's runner with StartRun.start as its one method (the start is no test, so it carries no @Test). */
	static class Runner extends RobolectricTestRunner {
		Runner() throws InitializationError {
			super(StartRun.class);
		}

		@Override
		protected List<FrameworkMethod> computeTestMethods() {
			return start(getTestClass().getJavaClass());
		}

		@Override
		protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> sandboxed) throws InitializationError {
			return new HelperTestRunner(sandboxed) {
				@Override
				protected List<FrameworkMethod> computeTestMethods() {
					return start(getTestClass().getJavaClass());
				}
			};
		}

		private static List<FrameworkMethod> start(Class<?> startRun) {
			try {
				return Collections.singletonList(new FrameworkMethod(startRun.getMethod("start")));
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The seed's open device of the account (empty if it has none). */
	private static String authorisedDevice(String logonId) throws Exception {
		JSONObject tables = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8)).getJSONObject("tables");
		String emp = "";
		JSONArray accounts = tables.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			if (accounts.getJSONObject(i).optString("LogonID").equals(logonId)) emp = accounts.getJSONObject(i).optString("EmpID");
		}
		JSONArray devices = tables.getJSONArray("devices");
		for (int i = 0; i < devices.length(); i++) {
			JSONObject device = devices.getJSONObject(i);
			if (device.optString("EmpID").equals(emp) && "1".equals(device.optString("IsOpen"))) return device.optString("MachineCode");
		}
		return "";
	}
}
