/* Stand-in for OneSignal 3.x's com.onesignal.OSNotificationReceivedResult (the SDK is built on the
 * old support library, which can't share a build with Cordova 10's AndroidX): what
 * NotificationExtenderService.onNotificationProcessing is given for one push. */
package com.onesignal;

public class OSNotificationReceivedResult {
    public final OSNotificationPayload payload;

    OSNotificationReceivedResult(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
