/*
 * Forwards debug messages to android.util.Log.d with the caller's tag unchanged.
 */
package com.cyrotor.cces.util;

import android.util.Log;

public class LogUtils {
	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
