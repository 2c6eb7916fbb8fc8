/*
 * Stand-in for RongCloud IMKit's io.rong.imkit.RongContext (no registry serves IMKit): the
 * application context that IMKit keeps once RongIM.init() has run.
 */
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

public class RongContext extends ContextWrapper {
    private static RongContext instance;

    private RongContext(Context base) {
        super(base);
    }

    public static void init(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new RongContext(app != null ? app : context);
        }
    }

    /** The context set by RongIM.init(); null before it. */
    public static RongContext getInstance() {
        return instance;
    }
}
