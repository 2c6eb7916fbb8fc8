package com.cyrotor.cces.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The paged query that list screens send (strJson of QueryBuilder). */
@RunWith(RobolectricTestRunner.class)
public class QueryBuilderTest {

	/** J28 my customers (MyCustomerFragment): the owner condition goes first, the _EstateID switch is dropped, the page is sent. */
	@Test
	public void myCustomersQuerySendsTheOwnerFirstWithoutTheEstateSwitchAndThePage() throws Exception {
		Helpers.QueryBuilder query = new Helpers.QueryBuilder();
		query.addEquals("EstateID", "ES01");
		query.addLike("_EstateID", "1");
		query.insertEquals("OwnedEmpID", "E001", 0);
		query.removeByName("_EstateID");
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
}
