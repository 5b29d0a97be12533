/*
 * Handles each incoming push. It first clears grouped notifications. For connection or in-person
 * message pushes it brings MainActivity forward, with the whole payload attached as an extra named
 * by the message kind. Whatever happens before, the payload then goes to PushJobIntentService as a
 * string. MainActivity's showingIncomingConnection flag and Configuration's NEW_CONNECTION decide
 * whether the activity is started.
 */
package me.surrogate.app;

import android.content.Intent;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.onesignal.OneSignal;

import me.surrogate.app.helpers.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationExtenderSilent extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
        // A push without additional data goes on as an empty object.
        JSONObject data = receivedResult.payload.additionalData != null ? receivedResult.payload.additionalData : new JSONObject();

        try {
            // Grouped notifications for this push's id are cleared first; any failure there is
            // ignored so processing continues.
            OneSignal.cancelGroupedNotifications(receivedResult.payload.notificationID);
        } catch (Exception ignored) { }

        try {
            // getJSONObject and getString throw when extras or type is missing; the catch below
            // then skips the activity launch, but the payload is still enqueued.
            if ((data.getJSONObject("extras").getString("type").equals("connection_messages") || data.getJSONObject("extras").getString("type").equals("in_person_messages"))) { // Show full-screen notification
                // Without NEW_CONNECTION the activity is always started; with it, only when
                // MainActivity is not already showing an incoming connection.
                if (!Configuration.Companion.getNEW_CONNECTION()) {
                    Intent intent;
                    intent = new Intent(this, MainActivity.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // NEW_TASK is needed to start an activity from this service's context, and
                    // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
                    // another.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                    // A canceled_connection action takes precedence over the type: the payload
                    // goes under that extra and no type extra is added.
                    if (data.getJSONObject("extras").has("action") && (data.getJSONObject("extras").getString("action").equals("canceled_connection")))
                        intent.putExtra("canceled_connection", data.toString());
                    else {
                        if (data.getJSONObject("extras").getString("type").equals("in_person_messages"))
                            intent.putExtra("in_person_messages", data.toString());

                        if (data.getJSONObject("extras").getString("type").equals("connection_messages")) {
                            intent.putExtra("connection_messages", data.toString());
                        }
                    }

                    startActivity(intent);
                }
                else {
                    if (!MainActivity.showingIncomingConnection) {
                        Intent intent;
                        intent = new Intent(this, MainActivity.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                        if (data.getJSONObject("extras").has("action") && (data.getJSONObject("extras").getString("action").equals("canceled_connection")))
                            intent.putExtra("canceled_connection", data.toString());
                        else {
                            if (data.getJSONObject("extras").getString("type").equals("in_person_messages"))
                                intent.putExtra("in_person_messages", data.toString());

                            if (data.getJSONObject("extras").getString("type").equals("connection_messages")) {
                                intent.putExtra("connection_messages", data.toString());
                                // Only this branch adds userId, the integer caller from extras as
                                // a string; getInt throws if caller is missing, and then no
                                // activity is started.
                                intent.putExtra("userId", String.valueOf(data.getJSONObject("extras").getInt("caller")));
                            }
                        }

                        startActivity(intent);
                    }
                }
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
        }

        // Every push reaches PushJobIntentService, whatever happened above.
        Intent intent = new Intent(this, PushJobIntentService.class);
        intent.putExtra("content", data.toString());
        PushJobIntentService.enqueueWork(this, intent);

        // Returning true tells the OneSignal extender that the push was handled here, so it shows
        // no notification of its own.
        return true;
    }
}
