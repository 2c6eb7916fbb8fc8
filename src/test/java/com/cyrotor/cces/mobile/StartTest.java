package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.Screens;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.StartRun;
import com.cyrotor.cces.view.MyPhotoGallery;
import com.cyrotor.cces.view.PullDoorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** The start jobs (J1 splash and start ad, J3 log-in, J8 main tabbed screen), run from the launcher as StartRun does. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		StandInSession.startServer();
		// as in a new process: the log-in of an earlier test (App's statics outlive it here) is gone
		App.empID = null;
		App.companyPath = null;
		StartRun.useDevice("device-e001");
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	/** From the launcher: the splash, the start ad from the server's data, then after its time the log-in screen. */
	private static Activity toLogIn() {
		StartRun.launch();
		Activity ad = StartRun.next(10000);
		assertTrue(String.valueOf(ad), ad instanceof LogoAdAct);
		return StartRun.next(10000);
	}

	/** J1: the splash opens the start ad, which opens the log-in screen once its time (3 s in the seed) is up. */
	@Test
	public void splashShowsTheStartAdThenTheLogInScreen() {
		Activity login = toLogIn();
		assertTrue(String.valueOf(login), login instanceof LoginAct);
		assertTrue(login.findViewById(R.id.btn_login).isShown());
	}

	/** J3: a wrong password shows the server's error and stays on the log-in screen; the right one opens the main screen. */
	@Test
	public void logInWithAWrongThenTheRightPassword() {
		Activity login = toLogIn();
		StartRun.logIn(login, "广州", "zhangsan", "000000");
		assertNull(StartRun.next(2000));
		assertEquals("用户名或密码错误！", ShadowToast.getTextOfLatestToast());

		StartRun.logIn(login, "广州", "zhangsan", "123456");
		Activity main = StartRun.next(10000);
		assertTrue(String.valueOf(main), main instanceof MainAct);
		assertEquals("E001", App.empID);
	}

	/** J3: with 记住密码 ticked (as the screen opens), the next start's log-in screen has the account and password filled in. */
	@Test
	public void theRememberedPasswordFillsTheNextLogIn() {
		Activity login = toLogIn();
		assertTrue(((CheckBox) login.findViewById(R.id.chk_remember_pwd)).isChecked());
		StartRun.logIn(login, "广州", "zhangsan", "123456");
		assertTrue(StartRun.next(10000) instanceof MainAct);

		Activity again = toLogIn();
		assertEquals("zhangsan", ((TextView) again.findViewById(R.id.edt_uname)).getText().toString());
		assertEquals("123456", ((TextView) again.findViewById(R.id.edt_pwd)).getText().toString());
	}

	/** J8: each tab of the main screen opens its own page in the content area. */
	@Test
	public void eachTabOfTheMainScreenOpensItsPage() {
		StartRun.logIn(toLogIn(), "广州", "zhangsan", "123456");
		Activity main = StartRun.next(10000);
		Set<Class<?>> pages = new HashSet<Class<?>>();
		for (View tab : StartRun.tabs(main)) {
			StartRun.tap(tab);
			Fragment page = ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.__content);
			assertTrue(StartRun.texts(tab), page != null && page.getView().isShown());
			assertTrue(StartRun.texts(tab), pages.add(page.getClass()));
		}
		assertEquals(5, pages.size());
	}

	/** J8: zhangsan's two theme pictures (ThemePicItem) are shown on the main screen's pull door at log-in, which opens by itself after ThemePicPauseTime. */
	@Test
	public void theMainScreensPullDoorShowsTheThemePictures() {
		StartRun.logIn(toLogIn(), "广州", "zhangsan", "123456");
		Activity main = StartRun.next(10000);
		View door = main.findViewById(R.id.pullDoorView);
		assertTrue(door.isShown());
		MyPhotoGallery gallery = (MyPhotoGallery) door.findViewById(R.id.pullDoorView_photos);
		MainAct.ThemePicAdapter pictures = (MainAct.ThemePicAdapter) gallery.getViewPager().getAdapter();
		assertEquals(2, pictures.getItemCount());
		assertEquals("http://apphub.example/gzweb/theme2.png", pictures.getItem(1).getRawValue("ThemePic"));
		// each picture is fetched from its address (kept under its own name); the door opens by itself after its time
		assertTrue(Screens.waitFor(() -> pictures.getThemePicFile(pictures.getItem(0)).exists()
				&& pictures.getThemePicFile(pictures.getItem(1)).exists() && ((PullDoorView) door).isOpened(), 10000));
	}

	/** J3: an account of the special user type (lisi, on his own authorised device) opens the agency's main screen. */
	@Test
	public void theSpecialUserTypeOpensTheAgencyMainScreen() {
		Activity login = toLogIn();
		StandInSession.useDevice("device-e002");
		StartRun.logIn(login, "广州", "lisi", "654321");
		Activity main = StartRun.next(10000);
		assertTrue(String.valueOf(main), main instanceof com.cyrotor.bagency.fragment.MainAct);
		assertEquals(4, StartRun.tabs(main).size());
	}

	/** J3: the log-in screen shows the head picture of the account last logged in, also one that the server gives as a plain address (lisi's). */
	@Test
	public void theLogInScreenShowsTheLastAccountsHeadPicture() {
		StandInSession.useDevice("device-e002");
		StartRun.logIn(toLogIn(), "广州", "lisi", "654321");
		assertTrue(StartRun.next(10000) instanceof com.cyrotor.bagency.fragment.MainAct);
		final android.widget.ImageView head = (android.widget.ImageView) toLogIn().findViewById(R.id.user_header);
		// the picture that the server gives at the account's head address, fetched by the app's own loader
		final android.graphics.Bitmap picture = new com.alvafen.task2.ImageLoadTask(App.getContext())
				.loadBitmap(App.loginInfo.getValueOrEmpty("HeadPicUrl"), new java.io.File(App.getContext().getCacheDir(), "head").getPath());
		assertTrue(com.cyrotor.cces.Screens.waitFor(() -> head.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == picture.getWidth(), 10000));
	}

	/**
	 * J3 and 更多's 检测更新: a city's newer release is offered. 总部's optional one (更新 or 下次再说) by 检测更新 and by the
	 * log-in screen as it opens; 佛山's forced one refuses the log-in of 佛山's own account (总部's is unknown there), and
	 * the log-in screen then offers only 更新.
	 */
	@Test
	public void theCitysNewerReleaseIsOffered() {
		StandInSession.useDevice("device-e008");
		StartRun.logIn(toLogIn(), "总部", "zhengshi", "888888");
		Activity boss = StartRun.next(10000);
		for (View tab : StartRun.tabs(boss)) if (StartRun.texts(tab).contains("更多")) StartRun.tap(tab);
		StartRun.tap(boss.findViewById(R.id.layout_update));
		assertTrue(Screens.dialog(), Screens.dialog().startsWith("最新版本：1.1|") && Screens.dialog().contains("|下次再说|"));

		// the next start (总部 and 佛山 have no start ad)
		StartRun.launch();
		Activity login = StartRun.next(10000);
		assertTrue(Screens.dialog(), login instanceof LoginAct && Screens.dialog().startsWith("最新版本：1.1|"));
		MobilePages.clickInDialog("下次再说");
		StartRun.logIn(login, "佛山", "zhengshi", "888888");
		assertNull(StartRun.next(2000));
		assertEquals("用户名或密码错误！", ShadowToast.getTextOfLatestToast());
		StandInSession.useDevice("device-e009");
		StartRun.logIn(login, "佛山", "fengshiyi", "999999");
		assertNull(StartRun.next(2000));
		assertEquals("当前版本过低，请先升级到1.2版本！", ShadowToast.getTextOfLatestToast());
		StartRun.launch();
		StartRun.next(10000);
		assertTrue(Screens.dialog(), Screens.dialog().startsWith("最新版本：1.2|") && !Screens.dialog().contains("下次再说"));
	}
}
