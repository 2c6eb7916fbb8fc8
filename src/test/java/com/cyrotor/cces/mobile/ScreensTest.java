package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.MenuOptions;
import com.cyrotor.cces.mobile.common.MyWebAct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J12 the message centre, J27 deal customers to complete, J24 the web page screen, J32 the photo viewer, and the guide pages that LogoGuideAct shows. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	private static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf((Application) App.getContext()).getNextStartedActivity();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** J12: the 消息 tile lists all messages; the 转介 tab (MesFlag 01x) keeps only that group; 跟进 (001) none of them. */
	@Test
	public void theMessageCentreFiltersByTab() {
		MenuOptions.openOption(MobilePages.start(), MenuOptions.optionRegistry.get("消息"));
		String all = MobilePages.waitForText("陈先生今天待回访");
		assertTrue(all, all.contains("欢迎使用"));
		MobilePages.view(R.id.type_4).performClick();
		assertTrue(MobilePages.screen(), MobilePages.waitFor(() -> !MobilePages.screen().contains("欢迎使用")
				&& MobilePages.screen().contains("陈先生今天待回访")));
		MobilePages.view(R.id.type_2).performClick();
		assertTrue(MobilePages.waitFor(() -> !MobilePages.screen().contains("陈先生今天待回访")));
		assertFalse(MobilePages.screen(), MobilePages.screen().contains("欢迎使用"));
	}

	/** J27: the 成交客完善 tile lists the estate's deal customers with their price and area. */
	@Test
	public void dealCustomersToComplete() {
		MenuOptions.openOption(MobilePages.start(), MenuOptions.optionRegistry.get("成交客完善"));
		String list = MobilePages.waitForText("陈先生");
		assertTrue(list, list.contains("成交待完善客户") && list.contains("刘女士") && list.contains("3400000") && list.contains("98㎡"));
	}

	/** J24: MyWebAct shows the page its caller names; started without one it says so and closes. */
	@Test
	public void theWebPageScreen() {
		MyWebAct.start(App.getContext(), MyWebAct.buildParams("MO宝二维码", "http://apphub.example/anzhuang/ad.html", null));
		MyWebAct web = next(MyWebAct.class);
		MobilePages.settle();
		assertTrue(MobilePages.texts(web.getWindow().getDecorView()), MobilePages.texts(web.getWindow().getDecorView()).contains("MO宝二维码"));

		MyWebAct bare = Robolectric.buildActivity(MyWebAct.class, new Intent(App.getContext(), MyWebAct.class)).setup().get();
		assertEquals("请检查传入的参数是否正确", MobilePages.toast());
		assertTrue(bare.isFinishing());
	}

	/** J32: the viewer opens at the picture asked for, counts n/total, and follows a page change. */
	@Test
	public void thePhotoViewerCountsThePictures() {
		String[] urls = { "http://apphub.example/gzweb/head.png", "http://apphub.example/gzweb/qr.png" };
		String[] local = { new java.io.File(App.getContext().getCacheDir(), "p1.png").getPath(),
				new java.io.File(App.getContext().getCacheDir(), "p2.png").getPath() };
		PhotoShowAct.startImageViewer(App.getContext(), local, urls, 1);
		PhotoShowAct act = next(PhotoShowAct.class);
		MobilePages.settle();
		String shown = MobilePages.texts(act.getWindow().getDecorView());
		assertTrue(shown, shown.contains("图片详情") && shown.contains("2/2"));
		((ViewPager) act.findViewById(R.id.viewpager)).setCurrentItem(0);
		MobilePages.settle();
		assertTrue(MobilePages.texts(act.getWindow().getDecorView()).contains("1/2"));
	}

	/** J32: re-created (a rotation), the viewer keeps each page's picture and caption. */
	@Test
	public void thePhotoViewerSurvivesRecreation() {
		String[] local = { new java.io.File(App.getContext().getCacheDir(), "p3.png").getPath() };
		PhotoShowAct.startNamedImageViewer(App.getContext(), new String[] { "客厅" }, local, new String[] { "http://apphub.example/gzweb/head.png" }, 0);
		ActivityController<PhotoShowAct> viewer = Robolectric.buildActivity(PhotoShowAct.class,
				shadowOf((Application) App.getContext()).getNextStartedActivity()).setup();
		MobilePages.settle();
		viewer.recreate();
		Fragment page = viewer.get().getSupportFragmentManager().getFragments().get(0);
		assertTrue(MobilePages.waitFor(() -> ((ImageView) page.getView().findViewById(R.id.iv_img)).getDrawable() != null));
		assertEquals("客厅", ((TextView) page.getView().findViewById(R.id.tv_details)).getText().toString());
	}

	/** J32: a touch while the picture still loads does not keep the viewer from fitting the picture once it shows. */
	@Test
	public void aTouchBeforeThePictureLoadsKeepsItFitted() {
		PausedExecutorService loads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(loads);
		String[] local = { new java.io.File(App.getContext().getCacheDir(), "p4.png").getPath() };
		PhotoShowAct.startImageViewer(App.getContext(), local, new String[] { "http://apphub.example/gzweb/head.png" }, 0);
		PhotoShowAct act = next(PhotoShowAct.class);
		ImageView image = act.findViewById(R.id.iv_img);
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		loads.runAll();
		assertTrue(MobilePages.waitFor(() -> image.getDrawable() != null));
		float[] shown = new float[9];
		image.getImageMatrix().getValues(shown);
		float fitted = Math.min(image.getWidth() / 400f, image.getHeight() / 300f);
		assertEquals(fitted, shown[android.graphics.Matrix.MSCALE_X], 0.01f);
	}

	/** Re-created, the guide keeps its pages: the web page still loads the bundled guide, and the last page its picture and its 立即体验, which opens the log-in. */
	@Test
	public void theGuideSurvivesRecreation() {
		ActivityController<LogoGuideAct> guide = Robolectric.buildActivity(LogoGuideAct.class).setup();
		((ViewPager) guide.get().findViewById(R.id.photo_gallery_viewpager)).setCurrentItem(1);
		MobilePages.settle();
		guide.recreate();
		MobilePages.settle();
		Fragment web = null;
		for (Fragment page : guide.get().getSupportFragmentManager().getFragments()) {
			if (page instanceof WebPageFragment) web = page;
		}
		assertEquals("file:///android_asset/logoguide/guide.html", shadowOf((WebView) web.getView()).getLastLoadedUrl());
		ImageView logo = guide.get().findViewById(R.id.logo);
		assertEquals(R.drawable.guide_8, shadowOf(logo.getDrawable()).getCreatedFromResId());
		MobilePages.find(guide.get().getWindow().getDecorView(), "立即体验").performClick();
		assertEquals(LoginAct.class.getName(), shadowOf((Application) App.getContext()).getNextStartedActivity().getComponent().getClassName());
	}
}
