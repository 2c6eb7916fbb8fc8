/*
 * Stand-in for the agency's servers (not the real ones, which can't be had here): a small working HTTP server
 * that speaks what the app sends. SOAP 1.2 at *.asmx paths (the city list at /GetCitys/APP_Service.asmx, the
 * per-city services and WorkFlowWebService.asmx), and the JSON POSTs of the agency API (ApiClient) and the
 * customer-centre API (RemoteApi). Its records live in memory, loaded at start from stubs/server/seed.json;
 * lists filter and page them, saves, edits and deletes change them. Methods it does not know answer an error.
 * Run: java standin.StandInServer [port] (port 80 by default, where stubs/hosts points the city-list host).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	private static final Pattern SOAP_METHOD = Pattern.compile("<(?:\\w+:)?Body>\\s*<(\\w+)");
	private static final Pattern SOAP_PARAM = Pattern.compile("<(\\w+)><!\\[CDATA\\[(.*?)\\]\\]></\\1>", Pattern.DOTALL);

	private final Map<String, JSONArray> tables = new HashMap<String, JSONArray>();
	private final Map<String, String[]> routes = new HashMap<String, String[]>();
	private HttpServer http;

	public StandInServer(String seedJson) throws JSONException {
		JSONObject seed = new JSONObject(seedJson);
		JSONObject data = seed.getJSONObject("tables");
		for (Iterator<String> i = data.keys(); i.hasNext();) {
			String name = i.next();
			tables.put(name, data.getJSONArray(name));
		}
		JSONObject r = seed.getJSONObject("routes");
		for (Iterator<String> i = r.keys(); i.hasNext();) {
			String name = i.next();
			routes.put(name, r.getString(name).trim().split("\\s+"));
		}
	}

	public static StandInServer start(int port, String seedPath) throws Exception {
		StandInServer server = new StandInServer(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.http.createContext("/", server::handle);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port, args.length > 1 ? args[1] : "stubs/server/seed.json");
		System.out.println("stand-in server on 127.0.0.1:" + port);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = read(exchange.getRequestBody());
		String contentType = "application/json; charset=utf-8";
		String reply;
		synchronized (this) {
			try {
				if (path.endsWith(".asmx")) {
					contentType = "application/soap+xml; charset=utf-8";
					reply = soap(body);
				} else {
					reply = api(path.replaceFirst("^.*?/((?:[A-Za-z]+)/[A-Za-z_]+)$", "$1"), body).toString();
				}
			} catch (Exception e) {
				reply = "{\"Code\":\"-1\",\"Mes\":\"" + e + "\",\"RtnCode\":\"-1\",\"RtnMsg\":\"" + e + "\"}";
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	// ---- SOAP: {Code, Mes, Obj} inside <MethodResult> ----

	private String soap(String envelope) throws JSONException {
		Matcher m = SOAP_METHOD.matcher(envelope);
		if (!m.find()) throw new JSONException("no SOAP method");
		String method = m.group(1);
		Map<String, String> params = new HashMap<String, String>();
		for (Matcher p = SOAP_PARAM.matcher(envelope); p.find();) params.put(p.group(1), p.group(2));
		JSONObject in = object(first(params.get("strJson"), params.get("strInfo"), params.get("strXml")));
		JSONObject base = object(params.get("strBaseItem"));
		JSONObject out = call(method, in, base, params, false);
		String json = out.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap12:Body><" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + json + "</"
				+ method + "Result></" + method + "Response></soap12:Body></soap12:Envelope>";
	}

	// ---- JSON API: {RtnCode, RtnMsg, content, Page} ----

	private JSONObject api(String path, String body) throws JSONException {
		JSONObject in = object(body);
		JSONObject auth = in.optJSONObject("vAuthObj");
		JSONObject flat = new JSONObject();
		for (Iterator<String> i = in.keys(); i.hasNext();) {
			String key = i.next();
			Object value = in.get(key);
			if (value instanceof String && ((String) value).startsWith("{")) value = object((String) value);
			if (value instanceof JSONObject && !key.equals("vAuthObj") && !key.equals("vPageAttribute")) {
				JSONObject inner = (JSONObject) value;
				for (Iterator<String> j = inner.keys(); j.hasNext();) {
					String k = j.next();
					flat.put(k, inner.get(k));
				}
			} else {
				flat.put(key.startsWith("v") && key.length() > 1 && Character.isUpperCase(key.charAt(1)) ? key.substring(1) : key, value);
			}
		}
		JSONObject page = in.optJSONObject("vPageAttribute");
		if (page != null) {
			flat.put("PageIndex", page.optString("PageIndex", "1"));
			flat.put("PageSize", page.optString("PageSize", "10"));
		}
		return call(path, flat, auth == null ? in : auth, new HashMap<String, String>(), true);
	}

	// ---- the one dispatcher: a route names a kind, a table and a key ----

	private JSONObject call(String name, JSONObject in, JSONObject base, Map<String, String> raw, boolean api) throws JSONException {
		String[] route = routes.get(name);
		if (route == null) return fail(api, "-1", "未知的方法：" + name);
		String kind = route[0];
		String table = route.length > 1 ? route[1] : null;
		String key = route.length > 2 ? route[2] : "ID";
		switch (kind) {
			case "cities":
				return ok(api, "", tables.get("cities"));
			case "version": {
				// the newest release of the platform, offered only when it is newer than the caller's version
				JSONArray newer = new JSONArray();
				for (JSONObject row : filter(table, new JSONObject().put("AppPlatForm", in.optString("AppPlatForm")))) {
					if (newerThan(row.optString("Version"), in.optString("AppVersion"))) newer.put(row);
				}
				return ok(api, "", newer);
			}
			case "login":
				return login(api, in);
			case "token":
				return ok(api, "", new JSONObject().put("Token", "token-" + base.optString("EmpID", in.optString("EmpID"))));
			case "count":
				return ok(api, "", new JSONObject().put("Count", String.valueOf(filter(table, in).size())));
			case "list":
				return list(api, table, in, false);
			case "array":
				return list(api, table, in, true);
			case "get": {
				JSONObject row = find(table, key, value(in, key));
				return row == null ? fail(api, "0", "记录不存在") : ok(api, "", row);
			}
			case "add": {
				JSONObject row = new JSONObject(in.toString());
				if (row.optString(key).isEmpty()) row.put(key, UUID.randomUUID().toString());
				if (!base.optString("EmpID").isEmpty() && !row.has("EmpID")) row.put("EmpID", base.optString("EmpID"));
				tables.get(table).put(row);
				return ok(api, "保存成功", new JSONObject().put(key, row.getString(key)));
			}
			case "set": {
				JSONObject row = find(table, key, value(in, key));
				if (row == null) return fail(api, "0", "记录不存在");
				for (Iterator<String> i = in.keys(); i.hasNext();) {
					String k = i.next();
					row.put(k, in.get(k));
				}
				return ok(api, "操作成功", row);
			}
			case "del": {
				JSONArray rows = tables.get(table);
				String id = value(in, key);
				for (int i = 0; i < rows.length(); i++) {
					if (id.equals(rows.getJSONObject(i).optString(key))) {
						rows.remove(i);
						return ok(api, "删除成功", new JSONObject());
					}
				}
				return fail(api, "0", "记录不存在");
			}
			default:
				return fail(api, "-1", "未知的方法：" + name);
		}
	}

	private JSONObject login(boolean api, JSONObject in) throws JSONException {
		JSONObject account = find("accounts", "LogonID", in.optString("LogonID"));
		if (account == null || !account.optString("Password").equals(in.optString("NewPwd"))) return fail(api, "0", "用户名或密码错误！");
		if ("0".equals(account.optString("IsAudit"))) return fail(api, "0", "账号尚未审核通过！");
		JSONObject device = find("devices", "MachineCode", in.optString("MachineCode"));
		if (device == null || !account.optString("EmpID").equals(device.optString("EmpID")) || !"1".equals(device.optString("State")))
			return fail(api, "0", "该设备未授权，请先申请设备授权！");
		JSONObject obj = new JSONObject(account.toString());
		obj.remove("Password");
		return ok(api, "登录成功", obj);
	}

	private JSONObject list(boolean api, String table, JSONObject in, boolean plain) throws JSONException {
		List<JSONObject> rows = filter(table, in);
		int size = Math.max(1, in.optInt("PageSize", 20));
		int index = Math.max(1, in.optInt("PageIndex", 1));
		JSONArray page = new JSONArray();
		for (int i = (index - 1) * size; i < rows.size() && i < index * size; i++) page.put(rows.get(i));
		if (api) {
			JSONObject out = ok(true, "", page);
			out.put("Page", new JSONObject().put("PageIndex", String.valueOf(index)).put("Rows", String.valueOf(rows.size()))
					.put("FlagMoreData", index * size < rows.size() ? "1" : "0"));
			return out;
		}
		return ok(false, "", plain ? page : new JSONObject().put("total", String.valueOf(rows.size())).put("rows", page));
	}

	/** Rows whose fields match the request: plain fields by equality, QueryWhere conditions by their relation. */
	private List<JSONObject> filter(String table, JSONObject in) throws JSONException {
		JSONArray all = tables.get(table);
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray where = in.optJSONArray("QueryWhere");
		for (int i = 0; i < all.length(); i++) {
			JSONObject row = all.getJSONObject(i);
			boolean keep = true;
			for (Iterator<String> k = in.keys(); k.hasNext() && keep;) {
				String field = k.next();
				Object want = in.get(field);
				if (row.has(field) && want instanceof String && !((String) want).isEmpty()) keep = want.equals(row.optString(field));
			}
			for (int w = 0; where != null && w < where.length() && keep; w++) {
				JSONObject c = where.getJSONObject(w);
				keep = matches(row.optString(c.optString("Name")), c.optString("Rel"), c.optString("Value"), row.has(c.optString("Name")));
			}
			String searchKey = in.optString("SearchKey");
			if (keep && !searchKey.isEmpty()) keep = row.toString().contains(searchKey);
			if (keep) out.add(row);
		}
		return out;
	}

	private static boolean matches(String have, String rel, String want, boolean present) {
		if (!present || want.isEmpty()) return true;
		int cmp = have.compareTo(want);
		switch (rel.toLowerCase()) {
			case "like":
			case "alllike":
				return have.contains(want);
			case ">=":
				return cmp >= 0;
			case ">":
				return cmp > 0;
			case "<=":
				return cmp <= 0;
			case "<":
				return cmp < 0;
			case "<>":
				return cmp != 0;
			case "in":
				return ("," + want + ",").contains("," + have + ",");
			case "not in":
				return !("," + want + ",").contains("," + have + ",");
			default:
				return cmp == 0;
		}
	}

	private static boolean newerThan(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
			if (p != q) return p > q;
		}
		return false;
	}

	private JSONObject find(String table, String key, String id) throws JSONException {
		JSONArray rows = tables.get(table);
		for (int i = 0; i < rows.length(); i++) {
			if (id != null && id.equals(rows.getJSONObject(i).optString(key))) return rows.getJSONObject(i);
		}
		return null;
	}

	private static String value(JSONObject in, String key) {
		String v = in.optString(key);
		return v.isEmpty() ? in.optString("ID") : v;
	}

	private static JSONObject ok(boolean api, String message, Object obj) throws JSONException {
		JSONObject out = new JSONObject();
		if (api) out.put("RtnCode", "1").put("RtnMsg", message).put("content", obj);
		else out.put("Code", "1").put("Mes", message).put("Obj", obj);
		return out;
	}

	private static JSONObject fail(boolean api, String code, String message) throws JSONException {
		return api ? new JSONObject().put("RtnCode", code).put("RtnMsg", message) : new JSONObject().put("Code", code).put("Mes", message);
	}

	private static JSONObject object(String json) {
		try {
			return json == null || json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	private static String first(String... values) {
		for (String v : values) if (v != null && v.trim().startsWith("{")) return v;
		return null;
	}
}
