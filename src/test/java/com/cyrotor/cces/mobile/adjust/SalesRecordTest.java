package com.cyrotor.cces.mobile.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.base.ObjectCache.DataHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A1 销售记录: the list of the agent's deals from the server. */
@RunWith(RobolectricTestRunner.class)
public class SalesRecordTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	@Test
	public void salesRecordsListTheDealsWithCustomerPriceAndContractNo() {
		PageHost host = PageHost.start();
		host.open(SalesRecordFragment.class, new DataHolder());
		assertTrue(host.screen(), host.waitForText("HT-CT02"));
		String screen = host.screen();
		assertTrue(screen, screen.contains("刘女士") && screen.contains("HT-CT01") && screen.contains("3400000"));
	}

	/** A2: a row tap opens the deal report (audit mode), which loads the contract the row names (handed over in the backup node). */
	@Test
	public void tappingADealOpensItsDealReport() {
		PageHost host = PageHost.start();
		host.open(SalesRecordFragment.class, new DataHolder());
		assertTrue(host.waitForText("HT-CT02"));
		assertTrue(host.tapRow("HT-CT01"));
		assertTrue(host.screen(), host.waitForText("合同信息"));
		assertNotNull(host.current(ContractOperationFragment.class));
		String screen = host.screen();
		assertTrue(screen, screen.contains("成交报告") && screen.contains("合同编号") && screen.contains("签约日期"));
		assertTrue(screen, screen.contains("HT-CT01") && screen.contains("3400000") && !screen.contains("HT-CT02"));

		// a pending deal (CanOperType 1) opens in audit mode: 审核, once agreed, audits it on the server
		host.tapTitle(com.cyrotor.cces.R.id.titlebar_btn_other);
		assertTrue(String.valueOf(PageHost.confirmDialog()).contains("是否审核？"));
		assertTrue(PageHost.waitFor(() -> "1".equals(PageHost.contract("CT01").getRawValue("FlagAudit"))));
		assertEquals("1", PageHost.contract("CT01").getRawValue("OperType"));
	}
}
