package com.cyrotor.cces.mobile.adjust;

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
}
