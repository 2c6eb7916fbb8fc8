package com.cyrotor.bagency.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyrotor.bagency.Shell;
import com.cyrotor.bagency.fragment.estate.ReportDetailFragment2;
import com.cyrotor.bagency.fragment.estate.ReportListFragment;
import com.cyrotor.bagency.fragment.transfer.TransferRecordsFragment;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.alvafen.util.ScreenUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 我的 tab: J14 its rows, J15 focus list, J16 browse history, J13 reports, J17 referral records, J22 web pages, J23 feedback. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
	@Before
	public void setUp() throws Exception {
		Shell.start();
		assertTrue(Shell.tab(3) instanceof MineFragment);
		Shell.waitForText("我的关注");
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	/** J14: the tab shows lisi's name and the server's rows with their badges. */
	@Test
	public void mineShowsNameAndServerRows() {
		String shown = Shell.screen();
		assertTrue(shown, shown.contains("李四"));
		assertTrue(shown, shown.contains("转介记录"));
		assertTrue(shown, shown.contains("我的关注|1|"));
		assertTrue(shown, shown.contains("检查更新"));
	}

	/** J14: 检查更新 offers the city's newer release: none in 广州 (lisi); in 深圳 (qianer, old menu) the optional 1.1, 更新 or 下次再说. */
	@Test
	public void checkUpdateOffersTheCitysOptionalRelease() throws Exception {
		Shell.click("检查更新");
		Shell.settle();
		assertFalse(Shell.dialog(), Shell.dialog().contains("最新版本"));
		Shell.start("0755", "device-e010", "qianer", "222222");
		assertTrue(Shell.tab(3) instanceof MineFragment);
		assertTrue(Shell.screen(), Shell.waitForText("检查更新").contains("钱二"));
		Shell.click("检查更新");
		assertTrue(Shell.dialog(), Shell.waitFor(() -> Shell.dialog().contains("最新版本：1.1")));
		assertTrue(Shell.dialog(), Shell.dialog().contains("深圳楼盘资料更新") && Shell.dialog().contains("更新") && Shell.dialog().contains("下次再说"));
	}

	/** J15: 我的关注 lists his followed estates; 取消关注 removes the row once the server drops it. */
	@Test
	public void focusListCancelsAFollow() {
		Shell.click("我的关注");
		assertTrue(Shell.current() instanceof FocusListFragment);
		String shown = Shell.waitForText("海景名苑");
		assertTrue(shown, shown.contains("滨江路8号"));
		assertFalse("zhangsan's follow is not his", shown.contains("阳光花园"));
		View row = Shell.row("海景名苑");
		row.findViewById(R.id.inner_btn_2).performClick();
		assertTrue(Shell.waitFor(() -> !Shell.screen().contains("海景名苑")));
		// reopened, the server no longer lists it
		Shell.current().back();
		Shell.settle();
		Shell.click("我的关注");
		Shell.waitFor(() -> Shell.list() != null);
		Shell.settle();
		assertFalse(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("海景名苑")));
	}

	/** J16: 浏览 on a followed estate lists who browsed it. */
	@Test
	public void browseHistoryOfAFollowedEstate() {
		Shell.click("我的关注");
		Shell.waitForText("海景名苑");
		Shell.row("海景名苑").findViewById(R.id.inner_btn_3).performClick();
		Shell.settle();
		assertTrue(Shell.current() instanceof BrowseHistoryFragment);
		// the browse list filters by the estate: ES02 has no browses, ES01 has 李四's
		Shell.settle();
		assertFalse(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains("天河一部")));
	}

	/** J13: 我的举报 lists his reports; a row opens its detail. */
	@Test
	public void reportsListAndDetail() {
		Shell.click("我的举报");
		assertTrue(Shell.current() instanceof ReportListFragment);
		String shown = Shell.waitForText("价格不实");
		assertTrue(shown, shown.contains("处理中"));
		assertFalse("zhangsan's report is not his", shown.contains("周报"));
		Shell.clickUp(Shell.row("价格不实"));
		Shell.settle();
		assertTrue(Shell.current() instanceof ReportDetailFragment2);
		assertTrue(Shell.waitForText("价格不实").contains("标题"));
	}

	/** J17: 转介记录 lists the referrals he applied for: 周先生, referred to 阳光花园. */
	@Test
	public void referralRecordsListHisReferrals() {
		Shell.click("转介记录");
		assertTrue(Shell.current() instanceof TransferRecordsFragment);
		String shown = Shell.waitForText("周先生");
		assertTrue(shown, shown.contains("周先生|139****0004|") && shown.contains("|阳光花园|") && shown.contains("2026-12-10"));
		assertFalse("zhangsan's referral is not his", shown.contains("陈先生"));
	}

	/** J22: 我的二维码 and 功能介绍 open their pages at the row's address. */
	@Test
	public void qrCodeAndIntroductionPagesOpenTheirAddress() {
		Shell.click("我的二维码");
		assertTrue(Shell.current() instanceof QrWebFragment);
		WebView web = Shell.first(Shell.current().getView(), WebView.class);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/gzweb/qr.html"));
		Shell.current().back();
		Shell.settle();
		Shell.click("功能介绍");
		assertTrue(Shell.current() instanceof WebPageFragment);
		web = Shell.first(Shell.current().getView(), WebView.class);
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/gzweb/intro.html"));
	}

	/** J23: feedback: the required content is checked, then the form is sent and the page closes. */
	@Test
	public void feedbackIsCheckedThenSent() {
		Shell.click("用户反馈");
		assertTrue(Shell.current() instanceof FeedbackFragment);
		Shell.waitForText("提交");
		Shell.click("提交");
		assertEquals("[意见内容]为必填项，请填写！", Shell.toast());
		assertTrue(Shell.current() instanceof FeedbackFragment);
		EditText content = Shell.first(Shell.current().getView(), EditText.class);
		// the form's rows are laid out with the page's 20 dp side margins
		View row = content;
		while (row != null && !(row.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
				&& ((ViewGroup.MarginLayoutParams) row.getLayoutParams()).leftMargin == ScreenUtil.dpToPx(20))) {
			row = row.getParent() instanceof View ? (View) row.getParent() : null;
		}
		assertNotNull(Shell.dump(Shell.current().getView()), row);
		content.setText("地图加载太慢");
		Shell.click("提交");
		assertTrue(Shell.waitFor(() -> Shell.current() instanceof MineFragment));
		assertEquals("保存成功", Shell.toast());
	}

	/**
	 * J15: 我的关注's 更多 opens the focus list's own search fields (MyView/Get_FocusSearchMore), whose 楼盘名称 finds the
	 * estates by a part of the name; a name that matches none leaves the list empty (没有数据).
	 */
	@Test
	public void focusFilterFindsTheEstatesByAPartOfTheName() {
		Shell.click("我的关注");
		Shell.waitForText("海景名苑");
		for (String[] search : new String[][] { { "江南", "没有数据", "海景名苑" }, { "名苑", "海景名苑", "没有数据" } }) {
			Shell.click("更多");
			assertTrue(Shell.window(), Shell.waitFor(() -> Shell.window().contains("楼盘名称") && Shell.window().contains("区域")));
			View form = Shell.activity().findViewById(R.id.draneren_btn_ok).getRootView();
			Shell.first(form, EditText.class).setText(search[0]);
			Shell.clickUp(form.findViewById(R.id.draneren_btn_ok));
			assertTrue(Shell.screen(), Shell.waitFor(() -> Shell.screen().contains(search[1]) && !Shell.screen().contains(search[2])));
		}
	}

	/** J14 头像: the cropped picture is uploaded; the account's head picture is then the one uploaded. */
	@Test
	public void aCroppedHeadPictureIsUploaded() {
		String before = com.cyrotor.cces.App.loginInfo.getValueOrEmpty("HeadPicUrl");
		android.content.Intent crop = new android.content.Intent();
		crop.putExtra("data", android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
		Shell.current().onActivityResult(2003, android.app.Activity.RESULT_OK, crop);
		assertTrue(Shell.toast(), Shell.waitFor(() -> "上传成功".equals(Shell.toast())));
		String shown = com.cyrotor.cces.App.loginInfo.getValueOrEmpty("HeadPicUrl");
		String stored = StandInSession.logIn("lisi", "654321").getObj().getValueOrEmpty("HeadPicUrl");
		assertTrue(stored + " / " + shown, !stored.equals(before) && stored.contains("/pictures/") && shown.equals(stored));
	}
}
