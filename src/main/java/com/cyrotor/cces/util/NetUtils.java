package com.cyrotor.cces.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvafen.util.NetworkUtil;

import java.net.URLDecoder;

/**
 * The SOAP 1.2 envelope of a web service call, the reading of its reply, and small url helpers.
 */
public class NetUtils {

	public static final String DEFAULT_NAMESPACE = "http://tempuri.org/";

	/**
	 * The SOAP 1.2 request of method; params are the method's parameter elements.
	 *
	 * @param namespace the method's namespace, "" for http://tempuri.org/
	 */
	public static String buildSoapEnvelope(String method, String namespace, String params) {
		if (namespace == null || namespace.length() == 0) namespace = DEFAULT_NAMESPACE;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
		sb.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
		sb.append(" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		sb.append("<soap12:Body>");
		sb.append("<").append(method).append(" xmlns=\"").append(namespace).append("\">");
		sb.append(params == null ? "" : params);
		sb.append("</").append(method).append(">");
		sb.append("</soap12:Body></soap12:Envelope>");
		return sb.toString();
	}

	/**
	 * The text of &lt;METHODResult&gt; in a SOAP reply, unescaped; null when the reply holds none.
	 */
	public static String extractCdata(String body, String method) {
		if (body == null) return null;
		String open = "<" + method + "Result>";
		String close = "</" + method + "Result>";
		int start = body.indexOf(open);
		if (start < 0) {
			// <METHODResult/> is an empty result
			return body.indexOf("<" + method + "Result/>") >= 0 || body.indexOf("<" + method + "Result />") >= 0 ? "" : null;
		}
		start += open.length();
		int end = body.indexOf(close, start);
		if (end < 0) return null;
		return unescapeXml(body.substring(start, end));
	}

	/**
	 * Text content of an XML element: CDATA sections are kept as they are, entities are resolved.
	 */
	public static String unescapeXml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		int i = 0;
		while (i < text.length()) {
			if (text.startsWith("<![CDATA[", i)) {
				int end = text.indexOf("]]>", i + 9);
				if (end < 0) end = text.length();
				sb.append(text, i + 9, end);
				i = Math.min(end + 3, text.length());
			} else if (text.charAt(i) == '&') {
				int semi = text.indexOf(';', i);
				if (semi < 0) {
					sb.append('&');
					i++;
					continue;
				}
				String entity = text.substring(i + 1, semi);
				if ("lt".equals(entity)) sb.append('<');
				else if ("gt".equals(entity)) sb.append('>');
				else if ("amp".equals(entity)) sb.append('&');
				else if ("quot".equals(entity)) sb.append('"');
				else if ("apos".equals(entity)) sb.append('\'');
				else if (entity.startsWith("#x") || entity.startsWith("#X")) sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
				else if (entity.startsWith("#")) sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
				else sb.append('&').append(entity).append(';');
				i = semi + 1;
			} else {
				sb.append(text.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}

	/**
	 * value as a CDATA section; a "]]&gt;" inside it is split over two sections.
	 */
	public static String wrapCdata(String value) {
		if (value == null) value = "";
		return "<![CDATA[" + value.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}

	public static String extractHost(String url) {
		return NetworkUtil.extractHost(url);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) return false;
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String urlDecode(String text) {
		if (text == null) return null;
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/** "http://host/a/b.jpg?x=1" -> "b.jpg". */
	public static String lastPathSegment(String url) {
		if (url == null) return "";
		int query = url.indexOf('?');
		if (query >= 0) url = url.substring(0, query);
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
