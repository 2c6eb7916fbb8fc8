/*
 * Stand-in for RongCloud IMLib's io.rong.common.RLog (no registry serves IMLib): logging to logcat.
 */
package io.rong.common;

import android.util.Log;

public class RLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
