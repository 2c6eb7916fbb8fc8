/*
 * Stand-in for RongCloud's io.rong.push.RongPushClient (no registry serves it): clears the
 * app's notifications.
 */
package io.rong.push;

import android.app.NotificationManager;
import android.content.Context;

public class RongPushClient {
    public static void clearAllPushNotifications(Context context) {
        if (context == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
    }
}
