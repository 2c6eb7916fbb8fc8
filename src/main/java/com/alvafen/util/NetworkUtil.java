/*
 * Two independent static helpers: one pulls the host out of a URL string by plain text slicing,
 * and the other asks the system connectivity service whether the active network is connected.
 */
package com.alvafen.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static String extractHost(String url) {
		String host = "";
		if (url == null || url.length() == 0) {
			return host;
		}

		int doubleSlash = url.indexOf("//");
		if (doubleSlash > -1) {
			int start = doubleSlash + 2;
			int slash = url.indexOf("/", start);
			// 没有路径时主机名一直到结尾
			if (slash < 0) {
				slash = url.length();
			}
			host = url.substring(start, slash);

			if (host.indexOf(":") >= 0) {
				host = host.substring(0, host.indexOf(":"));
			}
		}

		return host;
	}

	/**
	 * 当前网络是否已连接
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Any exception, such as a missing system service, is printed and reported as false.
		boolean result = false;
		try { 
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE); 
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						result = true;
					}
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

}
