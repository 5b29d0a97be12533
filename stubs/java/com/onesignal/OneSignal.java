/* Stand-in for OneSignal 3.x's com.onesignal.OneSignal (the SDK is built on the old support
 * library, which can't share a build with Cordova 10's AndroidX). Only cancelGroupedNotifications:
 * it cancels, through the NotificationManager, every active notification whose group is the given
 * group. It uses the application Context kept by NotificationExtenderService when that service was
 * created; before any extender service has been created it does nothing. */
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

public final class OneSignal {
    static volatile Context appContext;

    private OneSignal() {
    }

    public static void cancelGroupedNotifications(String group) {
        Context context = appContext;
        if (context == null || group == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            if (group.equals(active.getNotification().getGroup())) {
                manager.cancel(active.getTag(), active.getId());
            }
        }
    }
}
