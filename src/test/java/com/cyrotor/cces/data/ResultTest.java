package com.cyrotor.cces.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Which reply codes count as success (any code above 0) and which as plain OK (only "1"), and what is shown. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {

	@Test
	public void codesAboveZeroSucceedButOnlyOneIsOk() {
		for (String code : new String[] { "1", "2", "3", "9" }) {
			assertTrue(code, new Result(code, "").isSuccess());
		}
		assertTrue(new Result("1", "").isOk());
		assertFalse(new Result("2", "").isOk());
		for (String code : new String[] { "0", "-1", "-3", "", "abc", null }) {
			Result result = new Result(code, "失败");
			assertFalse(code, result.isSuccess());
			assertFalse(code, result.isOk());
		}
		assertEquals("", new Result(null, "").getCode());
	}

	@Test
	public void aFailureIsToastedAndASuccessShowsNothing() {
		assertFalse(new Result("2", "请先绑定").show(App.getContext()));
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		Result offline = Result.networkError();
		assertTrue(offline.show(App.getContext()));
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void replyRootGivesCodeMessageObjAndRows() throws Exception {
		Result result = new Result(JsonParser.parse("{\"Code\":\"1\",\"Mes\":\"ok\",\"Obj\":[{\"ID\":\"a\"},{\"ID\":\"b\"}]}"));
		assertTrue(result.isOk());
		assertEquals("ok", result.getMessage());
		assertEquals("b", result.getRows().get(1).getRawValue("ID"));

		List<DataNode> rows = new ArrayList<DataNode>();
		rows.add(new DataNode());
		Result list = Result.buildListResult("1", "", rows);
		assertEquals("1", list.getObj().getRawValue("total"));
		assertEquals(1, list.getObj().getChildren("rows").size());
	}
}
