package com.cyrotor.cces;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.cces.mobile.LogoAct;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start's Android part (README, "Start"), run by {@link Start} against the stand-in server: it builds the launcher,
 * LogoAct, through the manifest's application and follows each activity that the app starts, printing every screen
 * (activity, title, the texts it shows). On the log-in screen it does what a user does (picks the city, types account
 * and password, taps log in); on a screen with tabs it taps each tab. The start tests share its steps. It asserts
 * nothing and is no test: {@link Start} runs start() in Robolectric's runner.
 */
public class StartRun {
	private static final int[] TABS = { R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4, R.id.tab_5 };
	private static ActivityController<? extends Activity> current;
	private static int toastsSeen;

	public void start() throws Exception {
		String[] user = property("start.user", "zhangsan/123456").split("/", 2);
		useDevice(property("start.device", "device-e001"));
		Activity screen = launch();
		while (screen != null) {
			show(screen);
			if (!tabs(screen).isEmpty()) {
				for (View tab : tabs(screen)) {
					tap(tab);
					System.out.println("-- tab " + texts(tab));
					show(screen);
				}
				return;
			}
			if (screen.findViewById(R.id.btn_login) != null) {
				logIn(screen, property("start.city", "广州"), user[0], user.length > 1 ? user[1] : "");
			}
			Activity next = next(10000);
			if (next == null) show(screen); // where the app stays, e.g. a log-in refused
			screen = next;
		}
	}

	private static String property(String key, String fallback) {
		String value = System.getProperty(key, "");
		return value.isEmpty() || value.startsWith("${") ? fallback : value;
	}

	/** The device's ANDROID_ID, as the stand-in's data has it authorised for an account. */
	public static void useDevice(String androidId) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
	}

	/** Builds the launcher activity as a tap on the app's icon does. */
	public static Activity launch() {
		current = Robolectric.buildActivity(LogoAct.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		return current.get();
	}

	/** Lets the main looper and the background tasks run for a while (the clock moves with them). */
	public static void settle(long millis) {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(50);
		}
	}

	/** Waits for the next activity that the app starts and builds it with the app's intent; null if none comes. */
	public static Activity next(long millis) {
		for (long t = 0; t < millis; t += 50) {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				if (current.get().isFinishing()) current.pause().stop().destroy();
				else current.pause().stop();
				current = Robolectric.buildActivity(activityClass(intent), intent).setup();
				settle(1500);
				return current.get();
			}
			settle(50);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The log-in screen as a user fills it: the city from the city picker, the account, the password, then log in. */
	public static void logIn(Activity screen, String city, String account, String password) {
		tap(screen.findViewById(R.id.tv_city));
		ListView cities = null;
		for (int t = 0; t < 100 && cities == null; t++) {
			settle(100);
			cities = shownList(screen.getWindow().getDecorView());
		}
		show(screen);
		for (int i = 0; cities != null && i < cities.getAdapter().getCount(); i++) {
			View row = cities.getAdapter().getView(i, null, cities);
			if (texts(row).contains(city)) {
				System.out.println("-- picks " + city);
				cities.performItemClick(row, i, cities.getAdapter().getItemId(i));
				break;
			}
		}
		settle(500);
		((EditText) screen.findViewById(R.id.edt_uname)).setText(account);
		((EditText) screen.findViewById(R.id.edt_pwd)).setText(password);
		System.out.println("-- types " + account + " and the password, taps " + texts(screen.findViewById(R.id.btn_login)));
		tap(screen.findViewById(R.id.btn_login));
	}

	private static ListView shownList(View view) {
		if (view instanceof ListView && view.isShown() && ((ListView) view).getAdapter() != null
				&& ((ListView) view).getAdapter().getCount() > 0) return (ListView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = shownList(((ViewGroup) view).getChildAt(i));
				if (list != null) return list;
			}
		}
		return null;
	}

	/** The screen's tab bar entries that show. */
	public static List<View> tabs(Activity screen) {
		List<View> tabs = new ArrayList<View>();
		for (int id : TABS) {
			View tab = screen.findViewById(id);
			if (tab != null && tab.isShown()) tabs.add(tab);
		}
		return tabs;
	}

	public static void tap(View view) {
		view.performClick();
		settle(1500);
	}

	/** Prints the screen: activity, title, the texts it shows, the dialogs over it and the latest toast if new. */
	public static void show(Activity screen) {
		View bar = screen.findViewById(R.id.titlebar_title); // the app's own title bar, else the activity's title
		CharSequence title = bar != null && bar.isShown() ? ((TextView) bar).getText() : screen.getTitle();
		System.out.println("== " + screen.getClass().getName() + "  \"" + title + "\"");
		System.out.println("   " + texts(screen.getWindow().getDecorView()));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			String texts = dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : null;
			if (texts != null) System.out.println("   dialog: " + (texts.isEmpty() ? "(pictures only)" : texts));
		}
		if (ShadowToast.shownToastCount() > toastsSeen) System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		toastsSeen = ShadowToast.shownToastCount();
	}

	/** The texts that a view shows, in order, joined by " | " (a password shows as dots). */
	public static String texts(View view) {
		List<String> texts = new ArrayList<String>();
		collect(view, texts);
		return String.join(" | ", texts);
	}

	private static void collect(View view, List<String> texts) {
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().toString().trim();
			if (shown.isEmpty() && text.getHint() != null) shown = "[" + text.getHint() + "]";
			else if (text.getTransformationMethod() instanceof PasswordTransformationMethod) shown = shown.replaceAll(".", "•");
			if (!shown.isEmpty()) texts.add(shown.replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
