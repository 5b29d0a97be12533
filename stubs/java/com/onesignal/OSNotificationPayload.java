/* Stand-in for OneSignal 3.x's com.onesignal.OSNotificationPayload (the SDK is built on the old
 * support library, which can't share a build with Cordova 10's AndroidX): the push's id and its
 * custom data, as read from the "json_payload" extra (see NotificationExtenderService). */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    /** "notificationID" of the push, or null if it has none. */
    public final String notificationID;
    /** "additionalData" of the push, or null if it has none. */
    public final JSONObject additionalData;

    OSNotificationPayload(String notificationID, JSONObject additionalData) {
        this.notificationID = notificationID;
        this.additionalData = additionalData;
    }
}
