package com.cyrotor.cces.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyrotor.cces.App;
import com.cyrotor.cces.R;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.data.DataNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** J26 授权管理: the pending devices, opening one (the log-in gate then lets it in), and disabling an open one. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthTest {

	@Before
	public void setUp() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void tearDown() {
		StandInSession.stopServer();
	}

	static DataNode device(String id) {
		for (DataNode d : MobilePages.rows(App.sessionManager.getAuthorizationInfo("{}", App.buildUserParams()))) {
			if (id.equals(d.getRawValue("ID"))) return d;
		}
		throw new AssertionError("no device " + id);
	}

	static void tapSwitch(String text) {
		for (int i = 0; i < MobilePages.rowCount(); i++) {
			View row = MobilePages.row(i);
			if (MobilePages.texts(row).contains(text)) {
				row.findViewById(R.id.inner_img_2).performClick();
				MobilePages.settle();
				return;
			}
		}
		throw new AssertionError("no row shows " + text + ": " + MobilePages.screen());
	}

	/**
	 * J26: a pending device is refused at log-in until a manager, from the link of his 我的 page, opens it (type and remark),
	 * then it is let in. A new device refused at log-in is filed as pending, with its employee and the time of the request.
	 */
	@Test
	public void aPendingDeviceIsLetInOnlyOnceOpened() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String before = day.format(new Date());
		StandInSession.useDevice("device-e001-new");
		assertFalse(StandInSession.logIn("zhangsan", "123456").isSuccess());
		String after = day.format(new Date());
		StandInSession.useDevice("device-e001-old");
		assertFalse(StandInSession.logIn("zhangsan", "123456").isSuccess());
		StandInSession.useDevice("device-e001");
		assertTrue(StandInSession.logIn("zhangsan", "123456").isSuccess());

		MobilePages.link("menuturn://Type/AuthorizationManager");
		String list = MobilePages.waitForText("旧手机");
		assertTrue(list, list.contains("授权管理"));
		assertFalse("only pending devices are listed at first: " + list, list.contains("Pixel 张三"));
		// the request is stamped between the two readings, which differ only across midnight
		String today = list.contains(after) ? after : before;
		tapSwitch(today);
		assertTrue(MobilePages.screen(), MobilePages.screen().contains("最近使用|" + today) && MobilePages.screen().contains("使用员工|张三(E001)|"));
		MobilePages.click("返回");
		MobilePages.settle();

		tapSwitch("旧手机");
		assertTrue(MobilePages.current() instanceof MachineEditFragment);
		MobilePages.current().getView().findViewWithTag("MachineType").performClick();
		MobilePages.settle();
		assertTrue(MobilePages.picker(), MobilePages.pick("手机"));
		MobilePages.type("请写备注", "张三新机");
		MobilePages.view(R.id.titlebar_btn_other).performClick();
		assertTrue(MobilePages.waitFor(() -> "1".equals(device("DV3").getRawValue("IsOpen"))));
		assertEquals("1", device("DV3").getRawValue("MachineType"));
		assertEquals("张三新机", device("DV3").getRawValue("Remark"));
		assertTrue(MobilePages.waitFor(() -> MobilePages.current() instanceof MachineAuthFragment));

		StandInSession.useDevice("device-e001-old");
		assertTrue(StandInSession.logIn("zhangsan", "123456").isSuccess());
	}

	/** An open device, once disabled from the list after the confirm, is refused at log-in. */
	@Test
	public void disablingAnOpenDeviceShutsItOut() {
		DataNode all = new DataNode();
		all.putValue("IsOpen", "1");
		com.cyrotor.cces.base.ObjectCache.DataHolder holder = new com.cyrotor.cces.base.ObjectCache.DataHolder();
		holder.putBackup("MySearchItem", all);
		MobilePages.start().to(MachineAuthFragment.class, holder);
		String list = MobilePages.waitForText("Mi 李四");
		tapSwitch("Mi 李四");
		MobilePages.clickInDialog("确定");
		assertTrue(MobilePages.waitFor(() -> "0".equals(device("DV2").getRawValue("IsOpen"))));
		StandInSession.useDevice("device-e002");
		assertFalse(StandInSession.logIn("lisi", "654321").isSuccess());
	}
}
