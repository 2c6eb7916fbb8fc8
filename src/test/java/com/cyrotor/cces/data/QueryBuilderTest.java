package com.cyrotor.cces.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.App;
import com.cyrotor.cces.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The paged query that list screens send (strJson of QueryBuilder) and the page and total that come back. */
@RunWith(RobolectricTestRunner.class)
public class QueryBuilderTest {

	@Before
	public void logIn() throws Exception {
		StandInSession.logInAsAgent();
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	@Test
	public void queryCarriesPageAndConditionsInOrder() throws Exception {
		Helpers.QueryBuilder query = new Helpers.QueryBuilder();
		query.addEquals("EstateID", "ES01");
		query.addLike("CustName", "陈");
		query.insertEquals("OwnedEmpID", "E001", 0);
		query.removeByName("CustName");
		query.setPageIndex(3);

		DataNode sent = JsonParser.parse(query.toJson());
		assertEquals("3", sent.getRawValue("PageIndex"));
		assertEquals(String.valueOf(Helpers.QueryBuilder.getPageSize()), sent.getRawValue("PageSize"));
		List<DataNode> where = sent.getChildren("QueryWhere");
		assertEquals(2, where.size());
		assertEquals("OwnedEmpID", where.get(0).getRawValue("Name"));
		assertEquals("=", where.get(0).getRawValue("Rel"));
		assertEquals("E001", where.get(0).getRawValue("Value"));
		assertEquals("and", where.get(0).getRawValue("Logic"));
		assertEquals("EstateID", where.get(1).getRawValue("Name"));
	}

	@Test
	public void serverFiltersByTheConditionsAndPagesByTheIndex() {
		Helpers.QueryBuilder query = new Helpers.QueryBuilder();
		query.addEquals("EstateID", "ES01");
		Result first = App.sessionManager.getMyCustomerInfo(query.toJson(), App.buildUserParams());
		List<DataNode> all = first.getObj().getChildren("rows");
		assertEquals(String.valueOf(all.size()), first.getObj().getRawValue("total"));
		for (DataNode row : all) assertEquals("ES01", row.getRawValue("EstateID"));

		query.insertEquals("OwnedEmpID", App.empID, 0);
		Result mine = App.sessionManager.getMyCustomerInfo(query.toJson(), App.buildUserParams());
		List<DataNode> owned = mine.getObj().getChildren("rows");
		assertTrue(owned.size() > 0 && owned.size() < all.size());
		for (DataNode row : owned) assertEquals(App.empID, row.getRawValue("OwnedEmpID"));

		query.setPageIndex(2);
		Result second = App.sessionManager.getMyCustomerInfo(query.toJson(), App.buildUserParams());
		assertEquals(String.valueOf(owned.size()), second.getObj().getRawValue("total"));
		assertEquals(0, second.getObj().getChildren("rows").size());
	}
}
