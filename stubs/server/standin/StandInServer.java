/*
 * Stand-in for the agency's servers (not the real ones, which can't be had here): a small working HTTP server
 * that speaks what the app sends. SOAP 1.2 at *.asmx paths (the city list at /GetCitys/APP_Service.asmx, the
 * per-city services and WorkFlowWebService.asmx), multipart uploads (routed by the address posted to), and the
 * JSON POSTs of the agency API (ApiClient) and the customer-centre API (RemoteApi). Its records live in memory,
 * loaded at start from stubs/server/seed.json; lists filter and page them, saves, edits, audits and deletes change
 * them, counts count them, and a form answers with the record it edits. Uploaded pictures are kept and served at
 * the address the reply gives; the web pages of the data's "webpages" table are served with their links, other
 * addresses fetched (the web pages the data names) answer a small page naming them. Log-in checks the account,
 * its approval, the app version and the device's authorisation from the data. Methods it does not know answer an
 * error. "{self}" in the data stands for this server's own address.
 * Run: java standin.StandInServer [port] [seed] (port 80 by default, where stubs/hosts points the city-list host).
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	private static final Pattern SOAP_METHOD = Pattern.compile("<(?:\\w+:)?Body>\\s*<(\\w+)");
	private static final Pattern SOAP_PARAM = Pattern.compile("<(\\w+)><!\\[CDATA\\[(.*?)\\]\\]></\\1>", Pattern.DOTALL);
	/** A reference to a stored record's field: "$table.Field.Out" or "$table.Field=Own.Out". */
	private static final Pattern RECORD_FIELD = Pattern.compile("\\$(\\w+)\\.(\\w+)(?:=(\\w+))?\\.(\\w+)");
	/**
	 * A web page's fragment repeated for each stored record of table whose Field the address's query names (by its field
	 * Own): "$each(table.Field=Own)...$end".
	 */
	private static final Pattern EACH = Pattern.compile("\\$each\\((\\w+)\\.(\\w+)(?:=(\\w+))?\\)(.*?)\\$end", Pattern.DOTALL);
	/** A record's own field inside a text: "$.Field". */
	private static final Pattern OWN_FIELD = Pattern.compile("\\$\\.(\\w+)");
	private static final Pattern PART = Pattern.compile("name=\"([^\"]+)\"(?:; filename=\"([^\"]*)\")?.*?\\r\\n\\r\\n(.*)\\r\\n\\z", Pattern.DOTALL);
	/** Routes that answer before log-in, so they are not held to the device check. */
	private static final List<String> OPEN_KINDS = java.util.Arrays.asList("cities", "version", "login");

	/** A plain light grey 400x300 PNG, larger than a list row's picture, so that a screen scales it to fit. */
	private static final byte[] PICTURE = png(400, 300, 0xCC);

	private final Map<String, JSONArray> tables = new HashMap<String, JSONArray>();
	/** Each route's steps: one, or those of a route given as a list (its first answers, the others follow it). */
	private final Map<String, List<String[]>> routes = new HashMap<String, List<String[]>>();
	private final JSONObject extras;
	private final JSONObject forms;
	private final JSONObject derived;
	/** Uploaded pictures by the path they are served at. */
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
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
			JSONArray steps = r.optJSONArray(name) == null ? new JSONArray().put(r.getString(name)) : r.getJSONArray(name);
			routes.put(name, new ArrayList<String[]>());
			for (int s = 0; s < steps.length(); s++) routes.get(name).add(steps.getString(s).trim().split("\\s+"));
		}
		extras = seed.optJSONObject("extras") == null ? new JSONObject() : seed.getJSONObject("extras");
		forms = seed.optJSONObject("forms") == null ? new JSONObject() : seed.getJSONObject("forms");
		derived = seed.optJSONObject("derived") == null ? new JSONObject() : seed.getJSONObject("derived");
	}

	public static StandInServer start(int port, String seedPath) throws Exception {
		return start("127.0.0.1", port, seedPath);
	}

	/** Starts the stand-in on host (a name the hosts setting points at this machine, or an address) and port. */
	public static StandInServer start(String host, int port, String seedPath) throws Exception {
		StandInServer server = new StandInServer(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		server.http = HttpServer.create(new InetSocketAddress(host, port), 0);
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
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		// a multipart body is read byte for byte (ISO-8859-1), so that its files keep their bytes
		String body = read(exchange.getRequestBody(), type.startsWith("multipart/") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
		String contentType = "application/json; charset=utf-8";
		int status = 200;
		String reply;
		synchronized (this) {
			try {
				if (!"POST".equals(exchange.getRequestMethod())) {
					// an uploaded picture is served as it came; the seed's pictures (estate photos, heads, ads,
					// ShowImage.aspx) are one plain placeholder;
					// a web page of the seed's "webpages" (by its Path) is served with its Title and Body (its links), whose
					// record references ($table.Field.Out) and repeated fragments ($each(table.Field)...$end) are read with the address's query;
					// any other address (the web pages the accounts and roles name) is a small page that names it
					byte[] stored = pictures.get(path);
					boolean picture = stored != null || path.matches("(?i).*\\.(png|jpe?g|gif)$") || path.contains("ShowImage");
					JSONObject page = picture ? null : find("webpages", "Path", path);
					String host = exchange.getRequestHeaders().getFirst("Host");
					byte[] bytes = stored != null ? stored : picture ? PICTURE
							: ("<html><head><title>" + (page == null ? path : page.optString("Title")) + "</title></head><body>"
									+ (page == null ? path : fill(page.optString("Body"), exchange.getRequestURI().getRawQuery()).replace("{self}", "http://" + host)) + "</body></html>").getBytes(StandardCharsets.UTF_8);
					exchange.getResponseHeaders().set("Content-Type", picture ? "image/png" : "text/html; charset=utf-8");
					exchange.sendResponseHeaders(200, bytes.length);
					exchange.getResponseBody().write(bytes);
					exchange.close();
					return;
				} else if (path.endsWith(".asmx")) {
					contentType = "application/soap+xml; charset=utf-8";
					reply = soap(body);
				} else if (type.startsWith("multipart/")) {
					reply = upload(path.replaceFirst("^.*/([A-Za-z_]+)(\\.\\w+)?$", "$1"), type.replaceFirst("^.*boundary=\"?([^\";]+).*$", "$1"), body).toString();
				} else {
					reply = api(path.replaceFirst("^.*?/([A-Za-z]+/[A-Za-z_]+)$", "$1"), body).toString();
				}
			} catch (Exception e) {
				reply = "{\"Code\":\"-1\",\"Mes\":\"" + e + "\",\"RtnCode\":\"500\",\"RtnMsg\":\"" + e + "\"}";
			}
		}
		String host = exchange.getRequestHeaders().getFirst("Host");
		byte[] bytes = reply.replace("{self}", "http://" + (host == null ? "127.0.0.1" : host)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A web page's body with its record references read for the fields of the address's query. */
	private String fill(String body, String query) throws JSONException {
		JSONObject in = new JSONObject();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			in.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		// each "$each(table.Field=Own)...$end" is its fragment once for each record that the query names, "$." there being that record
		StringBuffer repeated = new StringBuffer();
		Matcher each = EACH.matcher(body);
		while (each.find()) {
			String id = sent(in, each.group(3) == null ? each.group(2) : each.group(3));
			StringBuilder rows = new StringBuilder();
			if (!id.isEmpty()) {
				for (JSONObject r : filter(each.group(1), new JSONObject(), Collections.singletonMap(each.group(2), id))) {
					rows.append(own(each.group(4), r));
				}
			}
			each.appendReplacement(repeated, Matcher.quoteReplacement(rows.toString()));
		}
		body = each.appendTail(repeated).toString();
		StringBuffer out = new StringBuffer();
		Matcher m = RECORD_FIELD.matcher(body);
		while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(term(m.group(), in, new JSONObject(), "", null)));
		return m.appendTail(out).toString();
	}

	/** A text with each "$.Field" in it the record's field. */
	private static String own(String text, JSONObject row) {
		StringBuffer out = new StringBuffer();
		Matcher m = OWN_FIELD.matcher(text);
		while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(row.optString(m.group(1))));
		return m.appendTail(out).toString();
	}

	private static String read(InputStream in, java.nio.charset.Charset charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return new String(out.toByteArray(), charset);
	}

	// ---- SOAP: {Code, Mes, Obj} inside <MethodResult> ----

	private String soap(String envelope) throws JSONException {
		Matcher m = SOAP_METHOD.matcher(envelope);
		if (!m.find()) throw new JSONException("no SOAP method");
		String method = m.group(1);
		JSONObject in = new JSONObject();
		JSONObject base = new JSONObject();
		for (Matcher p = SOAP_PARAM.matcher(envelope); p.find();) param(p.group(1), p.group(2), in, base);
		JSONObject out = call(method, in, base, false, null);
		String json = out.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
				+ "<soap12:Body><" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + json + "</"
				+ method + "Result></" + method + "Response></soap12:Body></soap12:Envelope>";
	}

	/**
	 * A SOAP or multipart parameter: strBaseItem is the caller, strJson/strInfo/strXml the business data (a form's
	 * "Obj" rows, [{F, V}] or [{FD1, V1}], are its fields), others plain fields.
	 */
	private static void param(String name, String value, JSONObject in, JSONObject base) throws JSONException {
		if (name.equals("strBaseItem")) {
			JSONObject b = object(value);
			for (Iterator<String> i = b.keys(); i.hasNext();) {
				String k = i.next();
				base.put(k, b.get(k));
			}
		} else if (name.equals("strJson") || name.equals("strInfo") || name.equals("strXml")) {
			String v = value.trim();
			JSONObject o = v.startsWith("[") ? new JSONObject().put("List", new JSONArray(v)) : object(v);
			JSONArray form = o.optJSONArray("Obj");
			for (int i = 0; form != null && i < form.length(); i++) {
				JSONObject f = form.optJSONObject(i);
				if (f != null && f.has("F")) o.put(f.getString("F"), f.optString("V"));
				else if (f != null && f.has("FD1")) o.put(f.getString("FD1"), f.optString("V1"));
			}
			if (form != null) o.remove("Obj");
			for (Iterator<String> i = o.keys(); i.hasNext();) {
				String k = i.next();
				in.put(k, o.get(k));
			}
		} else if (!name.equals("strFormat")) {
			in.put(name, value);
		}
	}

	/**
	 * An upload: a multipart POST of strJson, strBaseItem, ContractID and files, routed by the name of the address
	 * it is posted to; each file is kept and served at its own address. The reply is plain JSON.
	 */
	private JSONObject upload(String route, String boundary, String body) throws JSONException {
		JSONObject in = new JSONObject();
		JSONObject base = new JSONObject();
		JSONArray files = new JSONArray();
		for (String part : body.split(Pattern.quote("--" + boundary))) {
			Matcher p = PART.matcher(part);
			if (!p.find()) continue;
			if (p.group(2) != null) {
				files.put(new JSONObject().put("FileID", p.group(1)).put("FileName", p.group(2))
						.put("FilePath", picture(p.group(3).getBytes(StandardCharsets.ISO_8859_1), p.group(2))));
			} else {
				param(p.group(1), new String(p.group(3).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), in, base);
			}
		}
		return call(route, in, base, false, files);
	}

	/** A PNG of one grey level (8-bit RGB rows, unfiltered). */
	private static byte[] png(int width, int height, int grey) {
		byte[] row = new byte[1 + 3 * width];
		java.util.Arrays.fill(row, 1, row.length, (byte) grey);
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(pixels)) {
			for (int y = 0; y < height; y++) z.write(row);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		chunk(png, "IHDR", java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(png, "IDAT", pixels.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
		out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
		out.write(data, 0, data.length);
		out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
	}

	/** Keeps a picture's bytes and gives the address where they are served. */
	private String picture(byte[] bytes, String name) {
		String path = "/pictures/" + UUID.randomUUID() + name.replaceFirst("^[^.]*", "");
		pictures.put(path, bytes);
		return "{self}" + path;
	}

	private static byte[] decode(String base64) {
		try {
			return java.util.Base64.getMimeDecoder().decode(base64);
		} catch (IllegalArgumentException e) {
			return base64.getBytes(StandardCharsets.UTF_8);
		}
	}

	/** Pictures sent as text (ImageDataBase64, as a field or a QueryWhere condition) are kept; the request then holds their address. */
	private void pictures(Object o) throws JSONException {
		if (o instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) o).length(); i++) pictures(((JSONArray) o).get(i));
		} else if (o instanceof JSONObject) {
			JSONObject j = (JSONObject) o;
			if (j.has("ImageDataBase64")) j.put("ImageDataBase64", picture(decode(j.optString("ImageDataBase64")), ".jpg"));
			if ("ImageDataBase64".equals(j.optString("Name")) && j.has("Value")) j.put("Value", picture(decode(j.optString("Value")), ".jpg"));
			for (Iterator<String> i = j.keys(); i.hasNext();) {
				Object v = j.get(i.next());
				if (!(v instanceof String)) pictures(v);
			}
		}
	}

	// ---- JSON API: {RtnCode "200", RtnMsg, content, Page} ----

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
					flat.put(k.startsWith("v") && k.length() > 1 && Character.isUpperCase(k.charAt(1)) ? k.substring(1) : k, inner.get(k));
				}
			} else if (!key.equals("vAuthObj") && !key.equals("vPageAttribute")) {
				flat.put(key.startsWith("v") && key.length() > 1 && Character.isUpperCase(key.charAt(1)) ? key.substring(1) : key, value);
			}
		}
		JSONObject page = in.optJSONObject("vPageAttribute");
		if (page != null) {
			flat.put("PageIndex", page.optString("PageIndex", "1"));
			if (page.has("PageSize")) flat.put("PageSize", page.optString("PageSize"));
		}
		if (!flat.has("PageSize")) flat.put("PageSize", "10");
		return call(path, flat, auth == null ? new JSONObject() : auth, true, null);
	}

	// ---- the one dispatcher: a route names a kind (":text" for Obj sent as a string), a table, a key (fields joined by
	// "," when several name a row) and terms: "Field=value" fills a field in, "Field:=value" forces it (for lists,
	// counts and deletes a term filters), "Field+=Token" and "Field-=Token" (sets and saves) add a token to or take it
	// from the row's comma list Field (the actions that its menus offer). A value "$Sent" takes the request's field Sent (a field or a QueryWhere
	// condition) as this field; "$EmpID" is the caller ("$caller.X" its field X), "$Now" the time, "$New" a new ID,
	// "$File" the address of the file uploaded, "$masked.X" the phone number that X gives with its middle four digits
	// hidden, and
	// "$table.Field.Out" the Out field of the stored record of table whose Field the request (or else the caller) names
	// ("$table.Field=Sent.Out" when the request names it by its field Sent). A forced term of a list or count stands
	// instead of the request's own condition on that field. A route given as a list of routes runs each in turn on
	// the request as sent (the first answers; the others follow when it succeeds). ----

	private JSONObject call(String name, JSONObject in, JSONObject caller, boolean api, JSONArray files) throws JSONException {
		List<String[]> route = routes.get(name);
		// a route named "Name#Field=value" answers Name for the requests whose Field is that value (with its own
		// extras, where the seed gives them under that name)
		String answering = name;
		for (Map.Entry<String, List<String[]>> r : routes.entrySet()) {
			String[] c = r.getKey().startsWith(name + "#") ? r.getKey().substring(name.length() + 1).split("=", 2) : new String[0];
			if (c.length == 2 && c[1].equals(sent(in, c[0]))) {
				route = r.getValue();
				answering = r.getKey();
			}
		}
		if (route == null) return fail(api, "-1", "未知的方法：" + name);
		// the routes that follow it take the request as it was sent, once the first has done its part
		String asSent = in.toString();
		JSONObject out = run(name, answering, route.get(0), in, caller, api, files);
		for (String[] next : route.subList(1, route.size())) {
			if ("1".equals(out.optString("Code")) || "200".equals(out.optString("RtnCode"))) run(null, null, next, new JSONObject(asSent), caller, api, files);
		}
		return out;
	}

	/**
	 * A route on a request (name null for one that follows another: its reply is not sent, and takes no extras);
	 * answering is the route's own name, whose extras stand before the method's.
	 */
	private JSONObject run(String name, String answering, String[] route, JSONObject in, JSONObject caller, boolean api, JSONArray files) throws JSONException {
		// "kind:text" sends Obj as a JSON string, as the callers that parse it themselves read it
		String kind = route[0].replaceFirst(":text$", "");
		String table = route.length > 1 ? route[1] : null;
		String key = route.length > 2 ? route[2] : "ID";
		String emp = caller.optString("EmpID");
		if (!OPEN_KINDS.contains(kind) && (api || !emp.isEmpty()) && !authorised(emp, caller.optString("MachineCode", caller.optString("DeviceID"))))
			return fail(api, api ? "402" : "-9", "该设备未授权或登录已失效，请重新登录！");
		pictures(in);
		Map<String, String> terms = new LinkedHashMap<String, String>();
		java.util.Set<String> forced = new java.util.HashSet<String>();
		Map<String, String> taken = new LinkedHashMap<String, String>();
		List<String[]> tokens = new ArrayList<String[]>();
		for (int i = 3; i < route.length; i++) {
			String[] t = route[i].split("=", 2);
			String v = t.length < 2 ? "" : t[1];
			if (t[0].matches("\\w+[+-]")) {
				// "Field+=Token" and "Field-=Token" add a token to, or take it from, the row's comma list Field
				tokens.add(new String[] { t[0].substring(0, t[0].length() - 1), t[0].substring(t[0].length() - 1), v });
				continue;
			}
			if (t[0].endsWith(":")) forced.add(t[0] = t[0].substring(0, t[0].length() - 1));
			if (v.matches("\\$\\w+") && !v.matches("\\$(EmpID|Now|New|File)")) taken.put(t[0], v.substring(1));
			terms.put(t[0], term(v, in, caller, emp, files));
		}
		// a request field that the route takes as another field is that field from here on
		for (String sent : taken.values()) take(in, sent);
		for (String field : taken.keySet()) in.put(field, terms.get(field));
		derive(table, emp);
		JSONObject out;
		JSONObject answered = null;
		switch (kind) {
			case "cities":
				out = ok(api, "", tables.get("cities"));
				break;
			case "version": {
				// the releases of the platform and city newer than the caller's version
				out = ok(api, "", new JSONArray(newer(table, in.optString("AppPlatForm"), in.optString("CityCode"), in.optString("AppVersion"))));
				break;
			}
			case "login":
				// the account logged in takes the route's extras; a refusal (or a WeChat id to bind) is answered as it stands
				out = login(in, caller, "weixin".equals(table));
				if (!"1".equals(out.optString("Code"))) return out;
				answered = out.getJSONObject("Obj");
				break;
			case "account":
				return account(table, in, emp);
			case "token":
				out = ok(api, "", new JSONObject().put("Token", "token-" + emp));
				break;
			case "count": {
				String n = String.valueOf(filter(table, unforced(in, forced), terms).size());
				out = ok(api, "", new JSONObject().put("total", n).put("Count", n));
				break;
			}
			case "counts":
				out = counts(route, in, emp);
				break;
			case "list":
			case "array": {
				List<JSONObject> rows = filter(table, unforced(in, forced), terms);
				out = list(api, rows, in, kind.equals("array"));
				// the extras of a list (its totals) are worked out over all the rows it lists
				answered = new JSONObject().put("rows", new JSONArray(rows)).put("page", out.opt(api ? "content" : "rows"));
				break;
			}
			case "map":
				out = map(api, table, in, terms);
				break;
			case "check": {
				// is the value taken: "2" with the record that holds it, "3" when it is free, with the value asked for
				List<JSONObject> found = named(table, key, in, caller);
				if (found.isEmpty()) return new JSONObject().put("Code", "3").put("Mes", sent(in, key) + "未登记，可以登记。")
						.put("Obj", new JSONObject().put(key, sent(in, key)));
				out = ok(api, sent(in, key) + "已登记！", found.get(0)).put("Code", "2");
				break;
			}
			case "get":
			case "detail": {
				// a detail is answered as its form (the seed's form named by the route or the table's sections) where there is one
				JSONArray form = !kind.equals("detail") ? null : forms.has(name) ? forms.getJSONArray(name) : forms.optJSONArray(table + ".sections");
				boolean keyed = !asked(in, key, caller).isEmpty();
				List<JSONObject> found = keyed ? rows(table, key, in, caller) : form != null ? new ArrayList<JSONObject>() : filter(table, in, terms);
				if (found.isEmpty() && (keyed || form == null)) return fail(api, "0", "记录不存在");
				// a form for a new record (no key sent) starts from what the request sends and the route's terms; its
				// "$each" items (as in extras) stand for the stored records of the one asked for
				if (found.isEmpty()) fillIn(in, in, terms, forced);
				answered = found.isEmpty() ? in : found.get(0);
				out = ok(api, "", kind.equals("get") ? answered : form != null ? fill(expand(form, in, caller, answered), answered) : new JSONArray().put(answered));
				// a few API screens read the record as Obj, and the list screens that load one read its Page
				if (api) out.put("Obj", clean(answered)).put("Page", new JSONObject().put("PageIndex", "1").put("Rows", String.valueOf(found.size())).put("FlagMoreData", "0"));
				break;
			}
			case "form":
				out = form(api, name, table, key, in, caller);
				break;
			case "add":
			case "dial":
			case "save": {
				// an add makes a row (one an item for a request about several), unless the key names one already, which
				// is answered as it stands; a save changes the row its key names, or makes it
				List<JSONObject> rows = new ArrayList<JSONObject>();
				for (JSONObject n : namers(in)) {
					List<JSONObject> found = named(table, key, n, caller);
					JSONObject row = found.isEmpty() ? added(table, key, n, emp) : found.get(0);
					if (found.isEmpty() || kind.equals("save")) {
						// a term that the request's own fields leave empty is worked out from the item (a field of its lists)
						Map<String, String> own = new LinkedHashMap<String, String>(terms);
						for (int i = 3; i < route.length; i++) {
							String f = route[i].split("=", 2)[0].replaceFirst(":$", "");
							if (own.containsKey(f) && own.get(f).isEmpty() && route[i].contains("=")) own.put(f, term(route[i].split("=", 2)[1], n, caller, emp, files));
						}
						merge(row, n, key);
						tables(row, n);
						fillIn(row, n, own, forced);
						tokens(row, tokens);
					}
					if (!rows.contains(row)) rows.add(row);
				}
				// the files uploaded with a record are its files, unless the route took the file as a field
				for (int f = 0; files != null && !takesFile(route) && f < files.length(); f++) {
					for (JSONObject row : rows) {
						JSONObject file = new JSONObject(files.getJSONObject(f).toString()).put("UploadDate", now());
						for (String k : key.split(",")) file.put(k, row.optString(k));
						tables.get("files").put(file);
					}
				}
				answered = rows.get(0);
				// a save answers the saved row, which some screens read as a one-row list
				JSONObject saved = api ? answered : new JSONObject(answered.toString()).put("total", "1").put("rows", new JSONArray().put(answered));
				out = ok(api, "保存成功", kind.equals("dial") ? answered.getString(key) : saved);
				break;
			}
			case "set":
			case "mark":
			case "default": {
				// each row named (by the key, each item of the request's lists, or its QueryWhere) takes the fields sent;
				// a mark takes the route's terms alone (a hand-over whose request describes the hand-over, not the record)
				Map<JSONObject, JSONObject> rows = new LinkedHashMap<JSONObject, JSONObject>();
				for (JSONObject n : namers(in)) {
					for (JSONObject row : named(table, key, n, caller)) rows.put(row, n);
				}
				if (rows.isEmpty()) for (JSONObject row : rows(table, key, in, caller)) rows.put(row, in);
				if (rows.isEmpty()) return fail(api, "0", "记录不存在");
				answered = rows.keySet().iterator().next();
				if (kind.equals("default")) {
					// one default per employee: the others of the same owner lose it
					for (JSONObject other : filter(table, new JSONObject().put("EmpID", answered.optString("EmpID")), new HashMap<String, String>())) {
						other.put("FlagDefault", "0").put("FlagDefaultDesc", "");
					}
				}
				for (Map.Entry<JSONObject, JSONObject> r : rows.entrySet()) {
					if (kind.equals("mark")) {
						for (Map.Entry<String, String> t : terms.entrySet()) r.getKey().put(t.getKey(), t.getValue());
						continue;
					}
					merge(r.getKey(), r.getValue(), key);
					fillIn(r.getKey(), r.getValue(), terms, forced);
					tokens(r.getKey(), tokens);
				}
				out = ok(api, "操作成功", answered);
				break;
			}
			case "del": {
				List<JSONObject> rows = rows(table, key, in, caller);
				rows.retainAll(filter(table, new JSONObject(), terms));
				if (rows.isEmpty()) return fail(api, "0", "记录不存在");
				JSONArray all = tables.get(table);
				for (int i = all.length() - 1; i >= 0; i--) {
					if (rows.contains(all.getJSONObject(i))) all.remove(i);
				}
				out = ok(api, "删除成功", new JSONObject());
				break;
			}
			case "draw":
				return draw(table, emp);
			default:
				return fail(api, "-1", "未知的方法：" + name);
		}
		// extras go beside Obj, those under "Obj" into it, worked out for the request and the record answered
		JSONObject extra = name == null ? null : extras.has(answering) ? extras.optJSONObject(answering) : extras.optJSONObject(name);
		for (Iterator<String> i = extra == null ? new JSONObject().keys() : extra.keys(); i.hasNext();) {
			String k = i.next();
			JSONObject into = k.equals("Obj") ? out.optJSONObject(api ? "content" : "Obj") : null;
			for (Iterator<String> j = into == null ? null : extra.getJSONObject(k).keys(); j != null && j.hasNext();) {
				String f = j.next();
				into.put(f, expand(extra.getJSONObject(k).get(f), in, caller, answered));
			}
			if (into == null) out.put(k, expand(extra.get(k), in, caller, answered));
		}
		if (route[0].endsWith(":text") && out.has("Obj")) out.put("Obj", out.get("Obj").toString());
		return out;
	}

	/** The route's token terms into the row: each a token added to ("+", at the end unless it holds it) or taken from ("-") its comma list (",A,B,"). */
	private static void tokens(JSONObject row, List<String[]> tokens) throws JSONException {
		for (String[] t : tokens) {
			String list = row.optString(t[0]);
			if (!list.startsWith(",")) list = "," + list;
			if (!list.endsWith(",")) list = list + ",";
			if (t[1].equals("-")) list = list.replace("," + t[2] + ",", ",");
			else if (!list.contains("," + t[2] + ",")) list = list + t[2] + ",";
			row.put(t[0], list);
		}
	}

	/** Whether the route takes the uploaded file as a field ("$File"). */
	private static boolean takesFile(String[] route) {
		for (String t : route) if (t.endsWith("=$File")) return true;
		return false;
	}

	/** A term's value for the request (see the dispatcher). */
	private String term(String v, JSONObject in, JSONObject caller, String emp, JSONArray files) throws JSONException {
		Matcher ref = RECORD_FIELD.matcher(v);
		if (ref.matches()) {
			String by = ref.group(3) == null ? ref.group(2) : ref.group(3), named = sent(in, by);
			JSONObject row = find(ref.group(1), ref.group(2), named.isEmpty() ? caller.optString(by) : named);
			return row == null ? "" : row.optString(ref.group(4));
		}
		if (v.startsWith("$masked.")) {
			String n = term("$" + v.substring(8), in, caller, emp, files);
			return n.length() < 8 ? n : n.substring(0, 3) + "****" + n.substring(n.length() - 4);
		}
		if (v.startsWith("$caller.")) return caller.optString(v.substring(8));
		if (v.equals("$EmpID")) return emp;
		if (v.equals("$Now")) return now();
		if (v.equals("$New")) return UUID.randomUUID().toString();
		if (v.equals("$File")) return files == null || files.length() == 0 ? "" : files.getJSONObject(0).getString("FilePath");
		return v.startsWith("$") ? sent(in, v.substring(1)) : v;
	}

	/** The request's field: a field it sends, or the value of its QueryWhere condition of that name. */
	private static String sent(JSONObject in, String field) throws JSONException {
		if (in.has(field)) return in.optString(field);
		JSONArray where = in.optJSONArray("QueryWhere");
		for (int w = 0; where != null && w < where.length(); w++) {
			if (where.getJSONObject(w).optString("Name").equalsIgnoreCase(field)) return where.getJSONObject(w).optString("Value");
		}
		return "";
	}

	/** Takes a field (or QueryWhere condition) out of the request. */
	private static void take(JSONObject in, String field) throws JSONException {
		in.remove(field);
		JSONArray where = in.optJSONArray("QueryWhere");
		for (int w = where == null ? -1 : where.length() - 1; w >= 0; w--) {
			if (where.getJSONObject(w).optString("Name").equalsIgnoreCase(field)) where.remove(w);
		}
	}

	/** A copy of the request without its conditions on the fields that the route forces: a forced term of a list stands instead of them. */
	private static JSONObject unforced(JSONObject in, java.util.Set<String> forced) throws JSONException {
		JSONObject copy = new JSONObject(in.toString());
		for (String field : forced) take(copy, field.replaceFirst("!$", ""));
		return copy;
	}

	/**
	 * The seed's derived fields of a table's rows: each the count of another table's rows sharing a field (and matching
	 * terms: "table Field Term=value ..."; "table Field=Own ..." where their Field holds this row's Own), "rows table
	 * Field ..." those rows themselves, "sum Sum table Field ..." the sum of their Sum, or "$table.Field.Out ..." (or
	 * "$table.Field=Own.Out ...", matching this row's Own) the Out field of the first of them.
	 */
	private void derive(String table, String emp) throws JSONException {
		JSONObject fields = table == null ? null : derived.optJSONObject(table);
		JSONArray all = tables.get(table);
		for (Iterator<String> f = fields == null ? new JSONObject().keys() : fields.keys(); f.hasNext();) {
			String field = f.next();
			String spec = fields.getString(field).trim();
			boolean listed = spec.startsWith("rows ");
			String summed = spec.startsWith("sum ") ? spec.split("\\s+")[1] : null;
			String[] d = spec.replaceFirst("^(rows|sum \\w+) ", "").split("\\s+");
			Matcher copy = RECORD_FIELD.matcher(d[0]);
			boolean copied = copy.matches();
			String[] link = copied ? new String[] { copy.group(2), copy.group(3) } : d[1].split("=", 2);
			String from = copied ? copy.group(1) : d[0], by = link[0];
			String own = link.length > 1 && link[1] != null ? link[1] : by;
			Map<String, String> terms = new HashMap<String, String>();
			for (int i = copied ? 1 : 2; i < d.length; i++) terms.put(d[i].split("=", 2)[0], d[i].split("=", 2)[1].equals("$EmpID") ? emp : d[i].split("=", 2)[1]);
			for (int i = 0; all != null && i < all.length(); i++) {
				JSONObject row = all.getJSONObject(i);
				Map<String, String> match = new HashMap<String, String>(terms);
				match.put(by, row.optString(own));
				List<JSONObject> found = filter(from, new JSONObject(), match);
				Object out = !copied ? null : found.isEmpty() || !found.get(0).has(copy.group(4)) ? "" : clean(found.get(0).get(copy.group(4)));
				row.put(field, copied ? out : listed ? clean(new JSONArray(found)) : summed != null ? sum(new JSONArray(found), summed) : String.valueOf(found.size()));
			}
		}
	}

	/**
	 * An extras value worked out for the request: "$." is the record the reply carries and "$.Field" its field, also
	 * inside a text (of a
	 * list, "$.page" is the page it replies, "$sum.Field" is the sum of Field over the rows it lists, all pages,
	 * "$count" their number and "$rows.Field=value" those whose Field holds value);
	 * "$table.Field" is the stored record of table whose Field the request names; {"$each": "table.Field", "$row":
	 * template} stands, in a list, for a row for each stored record of table whose Field the request (or else the record answered) names, or with
	 * "$.Field" for each item of the record's own list Field (the template, "$." there being that record or item,
	 * filled from it; or the record itself); a template that is a list gives its rows for each record.
	 */
	private Object expand(Object v, JSONObject in, JSONObject caller, JSONObject row) throws JSONException {
		if (v instanceof String) {
			String s = (String) v;
			if (s.equals("$.")) return row == null ? new JSONObject() : clean(row);
			JSONArray listed = row == null ? null : row.optJSONArray("rows");
			if (s.equals("$count")) return listed == null ? "0" : String.valueOf(listed.length());
			if (s.startsWith("$sum.")) return sum(listed == null ? new JSONArray() : listed, s.substring(5));
			if (s.startsWith("$rows.")) {
				// the rows it lists (all pages) whose field holds the value
				JSONArray a = new JSONArray();
				for (int i = 0; listed != null && i < listed.length(); i++) {
					if (listed.getJSONObject(i).optString(s.substring(6).split("=", 2)[0]).equals(s.split("=", 2)[1])) a.put(clean(listed.get(i)));
				}
				return a;
			}
			if (s.startsWith("$.")) return row == null || !row.has(s.substring(2)) ? "" : clean(row.get(s.substring(2)));
			if (row != null && OWN_FIELD.matcher(s).find()) return own(s, row);
			if (!s.matches("\\$\\w+\\.\\w+")) return s;
			String[] t = s.substring(1).split("\\.");
			JSONObject r = find(t[0], t[1], asked(in, t[1], caller));
			return r == null ? new JSONObject() : clean(r);
		}
		if (v instanceof JSONArray) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < ((JSONArray) v).length(); i++) {
				Object e = ((JSONArray) v).get(i);
				Object x = expand(e, in, caller, row);
				if (e instanceof JSONObject && ((JSONObject) e).has("$each")) {
					for (int j = 0; j < ((JSONArray) x).length(); j++) {
						Object rows = ((JSONArray) x).get(j);
						for (int k = 0; k < (rows instanceof JSONArray ? ((JSONArray) rows).length() : 1); k++) a.put(rows instanceof JSONArray ? ((JSONArray) rows).get(k) : rows);
					}
				} else {
					a.put(x);
				}
			}
			return a;
		}
		if (!(v instanceof JSONObject)) return v;
		JSONObject o = (JSONObject) v;
		if (o.has("$each")) {
			String[] t = o.getString("$each").split("\\.");
			String id = asked(in, t[1], caller);
			if (id.isEmpty() && row != null) id = row.optString(t[1]);
			Map<String, String> by = new HashMap<String, String>();
			by.put(t[1], id);
			List<JSONObject> each = id.isEmpty() || t[0].equals("$") ? new ArrayList<JSONObject>() : filter(t[0], new JSONObject(), by);
			// "$.Field": the items of the record's own list Field
			JSONArray own = t[0].equals("$") && row != null ? row.optJSONArray(t[1]) : null;
			for (int i = 0; own != null && i < own.length(); i++) each.add(own.getJSONObject(i));
			JSONArray a = new JSONArray();
			for (JSONObject r : each) {
				a.put(o.has("$row") ? fill(expand(o.get("$row"), in, caller, r), r) : clean(r));
			}
			return a;
		}
		JSONObject c = new JSONObject();
		for (Iterator<String> i = o.keys(); i.hasNext();) {
			String k = i.next();
			c.put(k, expand(o.get(k), in, caller, row));
		}
		return c;
	}

	/** The sum of the rows' field (its numbers). */
	private static String sum(JSONArray rows, String field) throws JSONException {
		java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
		for (int i = 0; i < rows.length(); i++) {
			String n = rows.getJSONObject(i).optString(field);
			if (n.matches("-?\\d+(\\.\\d+)?")) sum = sum.add(new java.math.BigDecimal(n));
		}
		return sum.stripTrailingZeros().toPlainString();
	}

	/** The value the request names for a field: the field or QueryWhere condition it sends, its ID, or the caller's field. */
	private static String asked(JSONObject in, String field, JSONObject caller) throws JSONException {
		String v = sent(in, field);
		return v.isEmpty() ? value(in, field, caller) : v;
	}

	/** A device passes when its row names the employee and is open (IsOpen "1"). */
	private boolean authorised(String emp, String machine) throws JSONException {
		for (JSONObject d : filter("devices", new JSONObject(), new HashMap<String, String>())) {
			if (d.optString("MachineCode").equals(machine) && d.optString("EmpID").equals(emp) && "1".equals(d.optString("IsOpen"))) return true;
		}
		return false;
	}

	/**
	 * Log-in by account and password, or by a bound WeChat id (no id: "3", ask WeChat; an unbound id: "2", bind it),
	 * among the accounts of the city logged in to (its code, companyPath): another city's account is an unknown one.
	 * Then the account's approval (refused with its status's text), the city's forced app version and the device's
	 * authorisation; an unknown device is recorded as waiting, for a manager to open (Save_AuthorizationInfo). Given
	 * both, the WeChat id is bound.
	 */
	private JSONObject login(JSONObject in, JSONObject base, boolean weixin) throws JSONException {
		String union = in.optString("WeiXinUnionid", in.optString("WeiXinCode"));
		String city = in.optString("companyPath", base.optString("CityCode"));
		Map<String, String> who = new HashMap<String, String>();
		who.put("CompanyPath", city);
		who.put(weixin ? "WeiXinUnionid" : "LogonID", weixin ? union : in.optString("LogonID"));
		List<JSONObject> found = filter("accounts", new JSONObject(), who);
		JSONObject account = found.isEmpty() ? null : found.get(0);
		if (!weixin) {
			if (account == null || !account.optString("Password").equals(in.optString("NewPwd", in.optString("Password"))))
				return fail(false, "0", "用户名或密码错误！");
		} else if (union.isEmpty()) {
			return fail(false, "3", "请先进行微信授权！");
		} else if (account == null) {
			return ok(false, "该微信尚未绑定账号，请先绑定！", new JSONObject().put("WeiXinUnionid", union)
					.put("WeiXinNickname", in.optString("WeiXinNickname"))).put("Code", "2");
		}
		String emp = account.optString("EmpID");
		derive("accounts", emp);
		if (!"0".equals(account.optString("EmpAuditStatus"))) return fail(false, "0", "账号" + account.optString("EmpAuditStatusText", "未启用") + "，请联系管理员！");
		for (JSONObject v : newer("versions", "Android", city, in.optString("VersionNumber", base.optString("AppVersion")))) {
			if ("1".equals(v.optString("ForceUpdating"))) return fail(false, "0", "当前版本过低，请先升级到" + v.optString("Version") + "版本！");
		}
		String machine = in.optString("MachineCode", base.optString("DeviceID"));
		if (!authorised(emp, machine)) {
			if (filter("devices", new JSONObject().put("MachineCode", machine).put("EmpID", emp), new HashMap<String, String>()).isEmpty() && !machine.isEmpty()) {
				tables.get("devices").put(new JSONObject().put("ID", UUID.randomUUID().toString()).put("MachineCode", machine).put("EmpID", emp)
						.put("EmpName", account.optString("empName")).put("EmpNameAndEmpNo", account.optString("empName") + "(" + emp + ")")
						.put("MachineName", in.optString("MachineName"))
						.put("MachineType", in.optString("MachineType")).put("MachineFullName", in.optString("MachineName") + " " + in.optString("MachineType"))
						.put("CompanyPath", account.optString("CompanyPath"))
						.put("IsOpen", "0").put("ApplyDate", now()).put("LastUseTime", now().substring(0, 16)).put("Remark", ""));
			}
			return fail(false, "0", "该设备尚未授权，已提交授权申请，请联系管理员审核！");
		}
		if (!union.isEmpty() && !in.optString("LogonID").isEmpty()) account.put("WeiXinUnionid", union).put("WeiXinNickname", in.optString("WeiXinNickname"));
		return ok(false, "登录成功", account);
	}

	/** Account upkeep: "code" sends a verification code, "register" adds an account awaiting approval, "reset" and "change" set the password. */
	private JSONObject account(String action, JSONObject in, String emp) throws JSONException {
		String mobile = in.optString("Mobile");
		if (action.equals("code")) {
			String code = String.valueOf(100000 + new java.util.Random().nextInt(900000));
			tables.get("smscodes").put(new JSONObject().put("Mobile", mobile).put("Code", code).put("SendTime", now()));
			return ok(false, "验证码已发送至" + mobile + "：" + code, new JSONObject());
		}
		JSONObject account = find("accounts", "LogonID", in.optString("LogonID"));
		if (action.equals("change")) {
			if (account == null || !account.optString("EmpID").equals(emp) || !account.optString("Password").equals(in.optString("OldPwd")))
				return fail(false, "0", "原密码错误！");
			account.put("Password", in.optString("NewPwd"));
			return ok(false, "密码修改成功！", new JSONObject());
		}
		boolean coded = false;
		for (JSONObject c : filter("smscodes", new JSONObject().put("Mobile", action.equals("register") ? in.optString("LogonID") : mobile), new HashMap<String, String>()))
			coded = coded || c.optString("Code").equals(in.optString("VerificationCode"));
		if (!coded || mobile.isEmpty() && in.optString("LogonID").isEmpty()) return fail(false, "0", "验证码错误！");
		if (action.equals("reset")) {
			if (account == null || !mobile.equals(account.optString("Mobile"))) return fail(false, "0", "账号与手机号不匹配！");
			account.put("Password", in.optString("NewPwd"));
			return ok(false, "密码已重置，请重新登录！", new JSONObject());
		}
		if (account != null) return fail(false, "0", "该账号已注册！");
		String id = UUID.randomUUID().toString();
		tables.get("accounts").put(new JSONObject().put("EmpID", id).put("empID", id).put("LogonID", in.optString("LogonID"))
				.put("EmpName", in.optString("empName")).put("Password", in.optString("NewPwd")).put("empName", in.optString("empName")).put("Mobile", in.optString("LogonID"))
				.put("CompanyName", in.optString("CompanyName")).put("CompanyPath", in.optString("companyPath")).put("EmpAuditStatus", "2")
				.put("EmpAuditStatusText", "待审核")
				.put("RegDate", now()).put("estateItem", new JSONArray()));
		return ok(false, "注册成功，请等待管理员审核！", new JSONObject());
	}

	/** Get_QueryInfoCount: one DataCountType answers {total}; none answers a row per type with its RowCount. */
	private JSONObject counts(String[] route, JSONObject in, String emp) throws JSONException {
		JSONArray rows = new JSONArray();
		String want = in.optString("DataCountType");
		for (int i = 1; i < route.length; i++) {
			String[] t = route[i].split("[=:]");
			if (!want.isEmpty() && !want.equals(t[0])) continue;
			Map<String, String> terms = new HashMap<String, String>();
			for (int j = 2; j + 1 < t.length; j += 2) terms.put(t[j], t[j + 1].equals("$EmpID") ? emp : t[j + 1]);
			int n = filter(t[1], want.isEmpty() ? new JSONObject() : in, terms).size();
			if (!want.isEmpty()) return ok(false, "", new JSONObject().put("total", String.valueOf(n)));
			rows.put(new JSONObject().put("DataCountType", t[0]).put("RowCount", String.valueOf(n)));
		}
		return want.isEmpty() ? ok(false, "", rows) : fail(false, "0", "未知的统计类型：" + want);
	}

	/**
	 * A form: the seed's field template (named by the route, or else by the table), each field's v1 filled from the
	 * stored record that the request names, or for a new record from what the request sends.
	 */
	private JSONObject form(boolean api, String name, String table, String key, JSONObject in, JSONObject caller) throws JSONException {
		List<JSONObject> found = named(table, key, in, caller);
		JSONObject row = found.isEmpty() ? in : found.get(0);
		JSONArray template = forms.has(name) ? forms.getJSONArray(name) : forms.optJSONArray(table);
		// sub-tables (the seed's name or table + ".List"): the header row, then a row per item of the record's list of the same Name
		JSONArray subs = forms.has(name + ".List") ? forms.getJSONArray(name + ".List") : forms.optJSONArray(table + ".List"), list = new JSONArray();
		for (int i = 0; subs != null && i < subs.length(); i++) {
			JSONObject sub = new JSONObject(subs.getJSONObject(i).toString());
			JSONObject header = sub.getJSONArray("Rows").getJSONObject(0);
			JSONArray items = row.optJSONArray(sub.getString("Name"));
			for (int j = 0; items != null && j < items.length(); j++) sub.getJSONArray("Rows").put(fill(header, items.getJSONObject(j)));
			list.put(sub);
		}
		return ok(api, "", new JSONObject().put("Fields", fill(template == null ? new JSONArray() : template, row)).put("List", list));
	}

	/**
	 * A copy of a form template with each field's value taken from the record (fd1/v1, fd2/v2, FD1/V1, ItemCode/Value,
	 * FieldName/Value); an item's ListVal shows its value too: the option of that value marked IsDefault "1", or
	 * else the value as its one entry. An item whose code names several fields (a period, "BeginDate EndDate") has
	 * their values joined the same way.
	 */
	private static Object fill(Object t, JSONObject row) throws JSONException {
		if (t instanceof JSONArray) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < ((JSONArray) t).length(); i++) a.put(fill(((JSONArray) t).get(i), row));
			return a;
		}
		if (!(t instanceof JSONObject)) return t;
		String joined = ((JSONObject) t).optString("ItemCode");
		if (row != null && joined.contains(" ") && !row.has(joined)) {
			StringBuilder v = new StringBuilder();
			boolean all = true;
			for (String f : joined.split(" ")) {
				all = all && row.has(f);
				v.append(' ').append(row.optString(f));
			}
			if (all) row = new JSONObject(row.toString()).put(joined, v.substring(1));
		}
		JSONObject o = new JSONObject();
		for (Iterator<String> i = ((JSONObject) t).keys(); i.hasNext();) {
			String k = i.next();
			o.put(k, fill(((JSONObject) t).get(k), row));
		}
		for (String[] pair : new String[][] { { "fd1", "v1" }, { "fd2", "v2" }, { "FD1", "V1" }, { "FD2", "V2" }, { "ItemCode", "Value" }, { "FieldName", "Value" } }) {
			if (row != null && o.has(pair[0]) && row.has(o.getString(pair[0])) && !(row.get(o.getString(pair[0])) instanceof JSONArray)) o.put(pair[1], row.get(o.getString(pair[0])));
		}
		String code = o.optString("ItemCode", o.optString("ItemSimcode"));
		JSONArray options = o.optJSONArray("ListVal");
		if (row != null && options != null && row.has(code) && !(row.get(code) instanceof JSONArray)) {
			String v = row.optString(code);
			boolean named = false;
			for (int i = 0; i < options.length(); i++) {
				JSONObject option = options.getJSONObject(i);
				named = named || option.has("Name");
				option.put("IsDefault", option.has("Name") && v.equals(option.optString("Value", option.optString("Name"))) ? "1" : "0");
			}
			if (!named) o.put("ListVal", new JSONArray().put(new JSONObject().put("Name", v).put("Value", v).put("IsDefault", "1")));
		}
		return o;
	}

	/** A map search: the rows within Distance km of the centre sent (CenterXPoint, CenterYPoint; a row's XPoint, YPoint). */
	private JSONObject map(boolean api, String table, JSONObject in, Map<String, String> terms) throws JSONException {
		double x = in.optDouble("CenterXPoint"), y = in.optDouble("CenterYPoint");
		JSONArray near = new JSONArray();
		for (JSONObject row : filter(table, in, terms)) {
			double dx = Math.toRadians(row.optDouble("XPoint") - x) * Math.cos(Math.toRadians(y)), dy = Math.toRadians(row.optDouble("YPoint") - y);
			if (6371 * Math.hypot(dx, dy) <= in.optDouble("Distance")) near.put(row);
		}
		return ok(api, "", new JSONObject().put("ReturnType", "EstateInfo").put("EstateMapList", near));
	}

	/** The red-packet draw: the caller's first undrawn packet is drawn; the reply holds it and the caller's drawn ones. */
	private JSONObject draw(String table, String emp) throws JSONException {
		JSONObject pick = null;
		int remain = 0;
		for (JSONObject r : filter(table, new JSONObject(), new HashMap<String, String>())) {
			if (r.optString("EmpID").equals(emp) && r.optString("DrawTime").isEmpty()) {
				if (pick == null) pick = r;
				else remain++;
			}
		}
		if (pick == null) return fail(false, "0", "红包已抽完！");
		pick.put("DrawTime", now());
		JSONArray drawn = new JSONArray();
		for (JSONObject r : filter(table, new JSONObject().put("EmpID", emp), new HashMap<String, String>())) {
			if (!r.optString("DrawTime").isEmpty()) drawn.put(r);
		}
		return ok(false, "恭喜您抽中" + pick.optString("RedBagMoney") + "元红包！", new JSONObject(pick.toString())
				.put("RemainCount", String.valueOf(remain)).put("rows", drawn));
	}

	private JSONObject list(boolean api, List<JSONObject> rows, JSONObject in, boolean plain) throws JSONException {
		int size = Math.max(1, in.optInt("PageSize", 20));
		int index = Math.max(1, in.optInt("PageIndex", 1));
		JSONArray page = new JSONArray();
		for (int i = (index - 1) * size; i < rows.size() && i < index * size; i++) page.put(rows.get(i));
		if (api) {
			JSONObject out = ok(true, "", page);
			out.put("Page", new JSONObject().put("PageIndex", String.valueOf(index)).put("Rows", String.valueOf(rows.size()))
					.put("FlagMoreData", index * size < rows.size() ? "1" : "0").put("QueryTime", "0"));
			return out;
		}
		if (plain) return ok(false, "", page);
		// the list screens read total and rows either in Obj or beside it
		return ok(false, "", new JSONObject().put("total", String.valueOf(rows.size())).put("rows", page))
				.put("total", String.valueOf(rows.size())).put("rows", clean(page));
	}

	/**
	 * Rows whose fields match the request: plain fields by equality, QueryWhere conditions (SOAP) by their relation,
	 * vSearchFields' Fields (API) by their relation with the fields of one GroupName or-ed, SearchKey anywhere in
	 * the row, and the route's fixed terms (Field=value, Field!=value).
	 */
	private List<JSONObject> filter(String table, JSONObject in, Map<String, String> terms) throws JSONException {
		JSONArray all = tables.get(table);
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray where = in.optJSONArray("QueryWhere");
		JSONArray fields = in.optJSONArray("Fields");
		for (int i = 0; all != null && i < all.length(); i++) {
			JSONObject row = all.getJSONObject(i);
			boolean keep = true;
			for (Iterator<String> k = in.keys(); k.hasNext() && keep;) {
				String field = k.next();
				Object want = in.get(field);
				if (row.has(field) && want instanceof String && !((String) want).isEmpty()) keep = want.equals(row.optString(field));
			}
			for (int w = 0; where != null && w < where.length() && keep; w++) {
				JSONObject c = where.getJSONObject(w);
				keep = matches(row, c.optString("Name"), c.optString("Rel"), c.optString("Value"), held(all, c.optString("Name")));
			}
			Map<String, Boolean> groups = new HashMap<String, Boolean>();
			for (int f = 0; fields != null && f < fields.length(); f++) {
				JSONObject c = fields.getJSONObject(f);
				String rel = c.optString("MLogicWhere", c.optString("Operation", "="));
				boolean hit = matches(row, c.optString("FieldName1"), rel.isEmpty() ? "=" : rel, c.optString("SearchValue"), held(all, c.optString("FieldName1")));
				String group = c.optString("GroupName", c.optString("FieldName1"));
				groups.put(group, Boolean.TRUE.equals(groups.get(group)) || hit);
			}
			keep = keep && !groups.containsValue(Boolean.FALSE);
			for (Map.Entry<String, String> t : terms.entrySet()) {
				boolean not = t.getKey().endsWith("!");
				String field = not ? t.getKey().substring(0, t.getKey().length() - 1) : t.getKey();
				keep = keep && (row.optString(field).equals(t.getValue()) != not);
			}
			String searchKey = in.optString("SearchKey");
			if (keep && !searchKey.isEmpty()) keep = row.toString().contains(searchKey);
			if (keep) out.add(row);
		}
		return out;
	}

	/** Whether some row holds the field (by its name in any case). */
	private static boolean held(JSONArray rows, String name) throws JSONException {
		for (int i = 0; i < rows.length(); i++) {
			for (Iterator<String> k = rows.getJSONObject(i).keys(); k.hasNext();) if (k.next().equalsIgnoreCase(name)) return true;
		}
		return false;
	}

	/**
	 * One condition on a row; one with no value does not filter, nor one on a field that no row of the table holds (the
	 * caller's context, not a field of these records); one on a field that other rows hold matches no row without it.
	 */
	private static boolean matches(JSONObject row, String name, String rel, String want, boolean held) {
		String field = null;
		for (Iterator<String> k = row.keys(); k.hasNext() && field == null;) {
			String f = k.next();
			if (f.equalsIgnoreCase(name)) field = f;
		}
		if (field == null || want.isEmpty()) return want.isEmpty() || !held;
		String have = row.optString(field);
		if (want.contains("^") && !rel.toLowerCase().contains("like")) {
			String[] range = want.split("\\^", -1);
			return (range[0].isEmpty() || compare(have, range[0]) >= 0) && (range[1].isEmpty() || compare(have, range[1]) <= 0);
		}
		int cmp = compare(have, want);
		switch (rel.toLowerCase()) {
			case "like":
			case "alllike":
				return have.contains(want.replace("%", ""));
			case "pyquery":
				return have.toLowerCase().contains(want.toLowerCase());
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
				return ("," + want.replace("'", "") + ",").contains("," + have + ",");
			case "not in":
				return !("," + want.replace("'", "") + ",").contains("," + have + ",");
			default:
				return cmp == 0;
		}
	}

	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/** The releases of the platform newer than the version, for every city or (a release with a CityCode) that city only. */
	private List<JSONObject> newer(String table, String platform, String city, String version) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject row : filter(table, new JSONObject().put("AppPlatForm", platform), new HashMap<String, String>())) {
			if (newerThan(row.optString("Version"), version) && (row.optString("CityCode").isEmpty() || row.optString("CityCode").equals(city))) out.add(row);
		}
		return out;
	}

	private static boolean newerThan(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
			if (p != q) return p > q;
		}
		return false;
	}

	private static int number(String s) {
		String digits = s.replaceAll("\\D", "");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	private JSONObject find(String table, String key, String id) throws JSONException {
		JSONArray rows = tables.get(table);
		for (int i = 0; rows != null && i < rows.length(); i++) {
			if (id != null && !id.isEmpty() && id.equals(rows.getJSONObject(i).optString(key))) return rows.getJSONObject(i);
		}
		return null;
	}

	/** The stored rows that the request names: by its key fields (see named), for each item of its lists, or else by its QueryWhere. */
	private List<JSONObject> rows(String table, String key, JSONObject in, JSONObject caller) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject n : namers(in)) {
			for (JSONObject row : named(table, key, n, caller)) if (!out.contains(row)) out.add(row);
		}
		JSONArray where = in.optJSONArray("QueryWhere");
		if (out.isEmpty() && where != null && where.length() > 0) out.addAll(filter(table, new JSONObject().put("QueryWhere", where), new HashMap<String, String>()));
		return out;
	}

	/**
	 * The stored rows whose key fields hold what the request names for them (a field or QueryWhere condition it sends,
	 * else the caller's; a comma list names each of its values); at least one must be named.
	 */
	private List<JSONObject> named(String table, String key, JSONObject in, JSONObject caller) throws JSONException {
		Map<String, String> want = new LinkedHashMap<String, String>();
		for (String k : key.split(",")) {
			String v = key.contains(",") ? sent(in, k) : asked(in, k, caller);
			if (v.isEmpty()) v = caller.optString(k);
			if (!v.isEmpty()) want.put(k, "," + v + ",");
		}
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray all = tables.get(table);
		for (int i = 0; !want.isEmpty() && all != null && i < all.length(); i++) {
			boolean hit = true;
			for (Map.Entry<String, String> w : want.entrySet()) {
				String have = all.getJSONObject(i).optString(w.getKey());
				hit = hit && !have.isEmpty() && w.getValue().contains("," + have + ",");
			}
			if (hit) out.add(all.getJSONObject(i));
		}
		return out;
	}

	/**
	 * Who a request is about: its own fields with one item of each of its lists named Item, ...Item or ...List (an item
	 * of every such list in turn, as many as the lists give together); or the request itself when it has none.
	 */
	private static List<JSONObject> namers(JSONObject in) throws JSONException {
		JSONObject own = new JSONObject();
		List<JSONArray> lists = new ArrayList<JSONArray>();
		for (Iterator<String> i = in.keys(); i.hasNext();) {
			String k = i.next();
			if (k.matches(".*Item|.+List") && in.get(k) instanceof JSONArray) lists.add(in.getJSONArray(k));
			else own.put(k, in.get(k));
		}
		List<JSONObject> out = new ArrayList<JSONObject>();
		out.add(own);
		for (JSONArray list : lists) {
			List<JSONObject> more = new ArrayList<JSONObject>();
			for (JSONObject n : out) {
				for (int j = 0; j < list.length(); j++) {
					JSONObject item = list.optJSONObject(j), m = new JSONObject(n.toString());
					for (Iterator<String> f = item == null ? new JSONObject().keys() : item.keys(); f.hasNext();) {
						String field = f.next();
						m.put(field, item.get(field));
					}
					if (item != null) more.add(m);
				}
			}
			if (!more.isEmpty()) out = more;
		}
		return out;
	}

	/** A new row of the table from what the request sends, with a new ID for its key and the caller as its EmpID where it sends none. */
	private JSONObject added(String table, String key, JSONObject in, String emp) throws JSONException {
		JSONObject row = new JSONObject(in.toString());
		for (String control : new String[] { "PageIndex", "PageSize", "QueryWhere", "List" }) row.remove(control);
		if (!key.contains(",") && row.optString(key).isEmpty()) row.put(key, UUID.randomUUID().toString());
		if (!emp.isEmpty() && !row.has("EmpID")) row.put("EmpID", emp);
		tables.get(table).put(row);
		return row;
	}

	/** The fields sent, into the row (not its key, by which it was named); a table's rows sent replace the row's, less those flagged deleted. */
	private static void merge(JSONObject row, JSONObject in, String key) throws JSONException {
		List<String> keys = java.util.Arrays.asList(key.split(","));
		for (Iterator<String> i = in.keys(); i.hasNext();) {
			String k = i.next();
			if (keys.contains(k) || java.util.Arrays.asList("PageIndex", "PageSize", "QueryWhere", "List").contains(k)) continue;
			Object v = in.get(k);
			for (int j = v instanceof JSONArray ? ((JSONArray) v).length() - 1 : -1; j >= 0; j--) {
				JSONObject item = ((JSONArray) v).optJSONObject(j);
				if (item != null && "1".equals(item.optString("FlagDeleted"))) ((JSONArray) v).remove(j);
			}
			row.put(k, clean(v));
		}
	}

	/** A form's tables (its List of {NAME, ROWS: [{Obj: [{F, V}]}]}) into the row: each NAME the list of its rows' fields. */
	private static void tables(JSONObject row, JSONObject in) throws JSONException {
		JSONArray list = in.optJSONArray("List");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject table = list.optJSONObject(i);
			if (table == null || !table.has("NAME") || table.optJSONArray("ROWS") == null) continue;
			JSONArray rows = new JSONArray();
			for (int r = 0; r < table.getJSONArray("ROWS").length(); r++) {
				JSONObject fields = new JSONObject();
				JSONArray obj = table.getJSONArray("ROWS").getJSONObject(r).optJSONArray("Obj");
				for (int f = 0; obj != null && f < obj.length(); f++) fields.put(obj.getJSONObject(f).getString("F"), obj.getJSONObject(f).optString("V"));
				rows.put(fields);
			}
			row.put(table.getString("NAME"), rows);
		}
	}

	/** The route's terms into the row: those the request does not send, and the forced ones. */
	private static void fillIn(JSONObject row, JSONObject in, Map<String, String> terms, java.util.Set<String> forced) throws JSONException {
		for (Map.Entry<String, String> t : terms.entrySet()) {
			if (!in.has(t.getKey()) || forced.contains(t.getKey())) row.put(t.getKey(), t.getValue());
		}
	}

	/** The key value that a request names: its own field, its ID, or (for the caller's own record) the caller's field. */
	private static String value(JSONObject in, String key, JSONObject caller) {
		String v = in.optString(key);
		if (v.isEmpty()) v = in.optString("ID");
		return v.isEmpty() ? caller.optString(key) : v;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static JSONObject ok(boolean api, String message, Object obj) throws JSONException {
		JSONObject out = new JSONObject();
		obj = clean(obj);
		if (api) out.put("RtnCode", "200").put("RtnMsg", message).put("content", obj);
		else out.put("Code", "1").put("Mes", message).put("Obj", obj);
		return out;
	}

	/** A copy of a reply value without any Password field. */
	private static Object clean(Object o) throws JSONException {
		if (o instanceof JSONArray) {
			JSONArray a = new JSONArray();
			for (int i = 0; i < ((JSONArray) o).length(); i++) a.put(clean(((JSONArray) o).get(i)));
			return a;
		}
		if (!(o instanceof JSONObject)) return o;
		JSONObject c = new JSONObject();
		for (Iterator<String> i = ((JSONObject) o).keys(); i.hasNext();) {
			String k = i.next();
			if (!k.equals("Password")) c.put(k, clean(((JSONObject) o).get(k)));
		}
		return c;
	}

	private static JSONObject fail(boolean api, String code, String message) throws JSONException {
		return api ? new JSONObject().put("RtnCode", code.equals("402") ? code : "500").put("RtnMsg", message)
				: new JSONObject().put("Code", code).put("Mes", message);
	}

	private static JSONObject object(String json) {
		try {
			return json == null || json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
