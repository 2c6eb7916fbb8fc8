package com.cyrotor.cces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvafen.task.ApiAsyncTask;
import com.alvafen.task2.HttpTask;
import com.cyrotor.bagency.api.SearchFieldHelper;
import com.cyrotor.bagencyold.old.api.ApiResult;
import com.cyrotor.cces.data.DataNode;
import com.cyrotor.cces.data.Result;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The stand-in server (stubs/server) answers the app's own clients with answers computed from its data: the city
 * list and the log-in through WebServiceClient (SOAP), a list and a save through ApiClient, a list through RemoteApi.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

	@Before
	public void start() throws Exception {
		StandInSession.startServer();
		StandInSession.chooseCity("020");
		StandInSession.useDevice("device-e001");
	}

	@After
	public void stop() {
		StandInSession.stopServer();
	}

	@Test
	public void cityListGivesTheCitiesWithServiceUrlsAtTheStandIn() {
		Result result = App.sessionManager.getAppCityListNormal();
		assertTrue(result.isOk());
		List<DataNode> cities = result.getData().getChildren("Obj");
		assertEquals(2, cities.size());
		assertEquals("020", cities.get(0).getRawValue("CityCode"));
		assertEquals("http://apphub.example/gz/APP_Service.asmx", cities.get(0).getRawValue("CityWebservieUrl"));
	}

	@Test
	public void logInWithTheRightPasswordLoadsTheAccount() {
		Result result = StandInSession.logIn("zhangsan", "123456");
		assertTrue(result.getMessage(), result.isSuccess());
		assertEquals("E001", App.empID);
		assertEquals("ES01", App.estateID);
		assertEquals("", App.loginInfo.getValueOrEmpty("Password"));
	}

	@Test
	public void logInWithAWrongPasswordIsRefused() {
		Result result = StandInSession.logIn("zhangsan", "654321");
		assertFalse(result.isSuccess());
		assertEquals("用户名或密码错误！", result.getMessage());
	}

	@Test
	public void logInFromADeviceNotAuthorisedIsRefused() {
		StandInSession.useDevice("device-unknown");
		Result result = StandInSession.logIn("zhangsan", "123456");
		assertFalse(result.isSuccess());
		assertTrue(result.getMessage(), result.getMessage().contains("授权"));
	}

	@Test
	public void customerSavedThroughApiClientShowsInTheNextList() {
		StandInSession.logIn("zhangsan", "123456");
		ApiAsyncTask task = new ApiAsyncTask(App.getContext()) {
			@Override
			public com.cyrotor.bagency.api.Result runInBackground(Void... params) {
				return null;
			}

			@Override
			public void onResult(com.cyrotor.bagency.api.Result data) {
			}
		};
		com.cyrotor.bagency.api.Result before = App.bagencyManager.getMyCustomerList(task, SearchFieldHelper.pageParams(1), byName("赵"));
		assertTrue(before.getMessage(), before.isOk());
		assertEquals(0, before.getContentList().size());

		DataNode customer = new DataNode();
		customer.putValue("CustName", "赵先生");
		customer.putValue("ContactNumber", "13700000009");
		assertTrue(App.bagencyManager.saveCustomerInfo(task, customer).isOk());

		com.cyrotor.bagency.api.Result after = App.bagencyManager.getMyCustomerList(task, SearchFieldHelper.pageParams(1), byName("赵"));
		assertEquals(1, after.getContentList().size());
		assertEquals("13700000009", after.getContentList().get(0).getRawValue("ContactNumber"));
		assertEquals("1", after.getPage().getRawValue("Rows"));
	}

	@Test
	public void remoteApiListsTheCallersOwnSeatPhones() {
		StandInSession.logIn("zhangsan", "123456");
		HttpTask task = new HttpTask(App.getContext()) {
			@Override
			public ApiResult doInBackground2(Void... params) {
				return null;
			}

			@Override
			public void onResult(ApiResult result) {
			}
		};
		ApiResult result = App.oldBagencyClient.getMySeatList(task, SearchFieldHelper.pageParams(1), SearchFieldHelper.fieldsParams(new ArrayList<DataNode>()));
		assertTrue(result.getMessageText(), result.isSuccess());
		List<DataNode> seats = result.getContentList();
		assertEquals(2, seats.size());
		for (DataNode seat : seats) assertEquals("E001", seat.getRawValue("EmpID"));
	}

	private static DataNode byName(String name) {
		List<DataNode> items = new ArrayList<DataNode>();
		items.add(SearchFieldHelper.buildSearchField("CustNumber", "ContactNumber", null, name, "string", "like", "客户电话"));
		items.add(SearchFieldHelper.buildSearchField("CustNumber", "CustName", null, name, "string", "like", "客户姓名"));
		return SearchFieldHelper.fieldsParams(items);
	}
}
