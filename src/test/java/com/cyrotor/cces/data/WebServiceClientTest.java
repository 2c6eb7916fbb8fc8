package com.cyrotor.cces.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrotor.cces.App;
import com.cyrotor.cces.StandInSession;
import com.cyrotor.cces.user.PreferenceScope;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SOAP request that WebServiceClient sends and how it reads the reply, down to the Result a screen shows for
 * each way a call can fail. A small fixture server on the test's loopback address answers what each case needs.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest {

	/**
	 * The handler writes these on the server's thread, and the tests read them once the call has
	 * returned.
	 */
	private HttpServer fixture;
	private String requestBody;
	private String requestType;

	@Before
	public void start() throws Exception {
		StandInSession.startServer();
		StandInSession.chooseCity("020");
		// Port 0 lets the system pick a free port, and fixtureUrl reads that port back from
		// getAddress.
		fixture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fixture.createContext("/", this::answer);
		fixture.start();
	}

	@After
	public void stop() {
		fixture.stop(0);
		StandInSession.stopServer();
	}

	private void answer(HttpExchange exchange) throws java.io.IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reads the request body one byte at a time until the stream ends.
		for (int b; (b = in.read()) >= 0;) bytes.write(b);
		requestBody = bytes.toString("UTF-8");
		requestType = exchange.getRequestHeaders().getFirst("Content-Type");
		// The method is the first element inside soap12:Body that is followed by a space (its
		// xmlns attribute). For "<soap12:Body><Get_QueryInfoCount xmlns=..." that gives
		// Get_QueryInfoCount, and no match gives "", which falls to the last branch.
		Matcher m = Pattern.compile("<soap12:Body><(\\w+) ").matcher(requestBody);
		String method = m.find() ? m.group(1) : "";
		int status = 200;
		String reply;
		if (method.equals("Broken")) {
			status = 500;
			reply = "server error";
		} else if (method.equals("NoResult")) {
			// This is status 200, but the body has no Result element at all.
			reply = "<html>maintenance</html>";
		} else if (method.equals("BadJson")) {
			// The escaped content reads as "<html>" once unescaped, so the Result element is found
			// but holds no JSON.
			reply = "<BadJsonResponse xmlns=\"http://tempuri.org/\"><BadJsonResult>&lt;html&gt;</BadJsonResult></BadJsonResponse>";
		} else {
			// Mes is XML-escaped here, so a client that unescapes the reply reports "a<b & c".
			reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
					+ "<soap12:Body><" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>"
					+ "{\"Code\":\"1\",\"Mes\":\"a&lt;b &amp; c\",\"Obj\":{\"total\":\"12\",\"Name\":\"阳光花园\"}}"
					+ "</" + method + "Result></" + method + "Response></soap12:Body></soap12:Envelope>";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream o = exchange.getResponseBody()) {
			o.write(out);
		}
	}

	private void useService(String url) {
		// chooseCity stores the same key, so overwriting it sends every later call to this
		// address.
		PreferenceScope.System.putString(App.getContext(), "CityWebservieUrl", url);
	}

	private String fixtureUrl() {
		return "http://127.0.0.1:" + fixture.getAddress().getPort() + "/gz/APP_Service.asmx";
	}

	@Test
	public void requestIsASoap12EnvelopeAndTheEscapedReplyIsReadAsJson() {
		useService(fixtureUrl());
		Result result = App.sessionManager.getQueryInfoCount("{\"Name\":\"x]]>y<z\"}", "{}", "2");

		assertEquals("application/soap+xml; charset=UTF-8", requestType);
		assertTrue(requestBody, requestBody.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope "));
		assertTrue(requestBody, requestBody.contains("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
				+ "<Get_QueryInfoCount xmlns=\"http://tempuri.org/\">"));
		// a "]]>" inside a value is split over two CDATA sections, so the value reaches the server whole
		assertTrue(requestBody, requestBody.contains("<strJson><![CDATA[{\"Name\":\"x]]]]><![CDATA[>y<z\"}]]></strJson>"));
		assertTrue(requestBody, requestBody.contains("<DataCountType><![CDATA[2]]></DataCountType>"));
		assertTrue(requestBody, requestBody.endsWith("</Get_QueryInfoCount></soap12:Body></soap12:Envelope>"));

		assertTrue(result.isOk());
		assertEquals("a<b & c", result.getMessage());
		assertEquals("12", result.getObj().getRawValue("total"));
		assertEquals("阳光花园", result.getObj().getRawValue("Name"));
	}

	@Test
	public void eachFailureGivesAFailedResultWhoseMessageTheScreenShows() throws Exception {
		useService(fixtureUrl());
		Result http = App.sessionManager.callService("Broken", new XmlBuilder()).toApiResult();
		// A non-200 status gives code -3, and show() toasts the message with the status code in
		// it.
		assertEquals("-3", http.getCode());
		assertTrue(http.show(App.getContext()));
		assertEquals("网络错误，错误码为：【500】！", ShadowToast.getTextOfLatestToast());

		Result noResult = App.sessionManager.callService("NoResult", new XmlBuilder()).toApiResult();
		assertFalse(noResult.isSuccess());
		assertEquals("请求失败", noResult.getMessage());

		Result badJson = App.sessionManager.callService("BadJson", new XmlBuilder()).toApiResult();
		assertEquals("-1", badJson.getCode());
		assertEquals("数据出问题了！", badJson.getMessage());

		int closed;
		// Binding port 0 and closing the socket again leaves a port with nothing listening, so the
		// connection is refused and the call fails with code -2.
		try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closed = s.getLocalPort();
		}
		useService("http://127.0.0.1:" + closed + "/gz/APP_Service.asmx");
		Result down = App.sessionManager.callService("Get_MyFocus", new XmlBuilder()).toApiResult();
		assertEquals("-2", down.getCode());
		assertFalse(down.isSuccess());
	}
}
