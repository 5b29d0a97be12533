/* Stand-in for OneSignal 3.x's com.onesignal.NotificationExtenderService (the SDK is built on the
 * old support library, which can't share a build with Cordova 10's AndroidX). An
 * androidx.core.app.JobIntentService: each work Intent is one delivered push, carried as JSON text
 * in the String extra "json_payload" (EXTRA_PAYLOAD):
 *     {"notificationID": "<push id>", "additionalData": { ...the push's custom data... }}
 * Both keys are optional (the payload field is then null). onHandleWork turns it into an
 * OSNotificationReceivedResult and calls onNotificationProcessing; work without the extra, or whose
 * extra is not a JSON object, is dropped. The stand-in never displays a notification itself, so the
 * boolean result ("handled, don't display") needs no further action. Deliver a push with
 * JobIntentService.enqueueWork(context, TheExtender.class, jobId, intent). When created, the service
 * gives its application Context to OneSignal for cancelGroupedNotifications. */
package com.onesignal;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends JobIntentService {
    public static final String EXTRA_PAYLOAD = "json_payload";

    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.appContext = getApplicationContext();
    }

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    protected void onHandleWork(Intent intent) {
        String json = intent.getStringExtra(EXTRA_PAYLOAD);
        if (json == null) {
            return;
        }
        JSONObject push;
        try {
            push = new JSONObject(json);
        } catch (JSONException notAnObject) {
            return;
        }
        String id = push.isNull("notificationID") ? null : push.optString("notificationID");
        OSNotificationPayload payload = new OSNotificationPayload(id, push.optJSONObject("additionalData"));
        onNotificationProcessing(new OSNotificationReceivedResult(payload));
    }
}
