package com.cyrotor.cces.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** How a server reply becomes the DataNode tree that screens read, and how a node goes back out as JSON. */
@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

	private static final String REPLY = "{\"Code\":1,\"Mes\":null,\"Obj\":{\"total\":2,\"IsVip\":true,"
			+ "\"rows\":[{\"CustName\":\"陈先生\",\"Level\":\"不限\"},\"stray\",{\"CustName\":\"刘女士\",\"Tags\":[]}]}}";

	@Test
	public void replyValuesBecomeTextAndNestedObjectsAndArraysBecomeChildren() throws Exception {
		DataNode root = JsonParser.parse(REPLY);
		assertEquals("1", root.getRawValue("Code"));
		// a JSON null reads as empty text, not "null"
		assertEquals("", root.getRawValue("Mes"));
		DataNode obj = root.getChild("Obj");
		assertEquals("2", obj.getRawValue("total"));
		assertEquals("true", obj.getRawValue("IsVip"));
		// only objects are rows; anything else in the array is dropped
		List<DataNode> rows = obj.getChildren("rows");
		assertEquals(2, rows.size());
		assertEquals("刘女士", rows.get(1).getRawValue("CustName"));
		assertEquals(0, rows.get(1).getChildren("Tags").size());
		// "不限" (any) is kept as stored but reads as no value through getValue
		assertEquals("不限", rows.get(0).getRawValue("Level"));
		assertEquals("", rows.get(0).getValue("Level"));
		assertNull(rows.get(0).getChildren("Missing"));
		assertNull(obj.getChild("Missing"));
	}

	@Test
	public void nodeGoesOutAsTheSameJsonAndDeepCopiesShareNothing() throws Exception {
		DataNode root = JsonParser.parse(REPLY);
		DataNode again = JsonParser.parse(root.toJsonString());
		assertEquals("陈先生", again.getChild("Obj").getChildren("rows").get(0).getRawValue("CustName"));
		assertEquals("2", again.getChild("Obj").getRawValue("total"));

		DataNode copy = DataNode.deepCopy(root);
		copy.getChild("Obj").getChildren("rows").get(0).putValue("CustName", "改");
		copy.getChild("Obj").getChildren("rows").remove(1);
		assertEquals("陈先生", root.getChild("Obj").getChildren("rows").get(0).getRawValue("CustName"));
		assertEquals(2, root.getChild("Obj").getChildren("rows").size());
		assertNotSame(root.getChild("Obj"), copy.getChild("Obj"));
	}

	@Test
	public void badTextFailsTheParseButGivesAnEmptyList() {
		try {
			JsonParser.parse("<html>error</html>");
			throw new AssertionError("parsed");
		} catch (Exception expected) {
		}
		assertTrue(JsonParser.parseList("not json").isEmpty());
		assertTrue(JsonParser.parseList(null).isEmpty());
		assertEquals(1, JsonParser.parseList("[{\"a\":\"1\"}]").size());
	}
}
