/*
 * Sends debug messages to Log.d while the static enabled flag stays true.
 */
package com.alvafen.util;

import android.util.Log;

public class Logger {
    
    private static boolean enabled = true;
    
    public static void debug(String tag, String msg) {
        if(enabled) {
            Log.d(tag, msg);
        }
    }
}
