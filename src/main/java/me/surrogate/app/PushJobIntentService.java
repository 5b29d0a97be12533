package me.surrogate.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import me.surrogate.app.api.ApiClient;
import me.surrogate.app.helpers.Configuration;
import me.surrogate.app.listeners.NotificationAcceptBroadcastReceiver;
import me.surrogate.app.listeners.NotificationCancelBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles push payloads that arrive as a JSON string in the "content" extra. The value of
 * extras.module picks the outcome: a chat notification fetched from the API, an in-app
 * "content_uploaded" broadcast, or a generic notification built from the payload itself.
 */
public class PushJobIntentService extends JobIntentService {

    private static final String TAG = "PushJobIntentService";
    private static final int JOB_ID = 0x02;
    final Handler mHandler = new Handler();

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        // Every enqueued push shares this job id, so JobIntentService handles them one at a time
        // on its worker.
        enqueueWork(context, PushJobIntentService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        JSONObject push = null;

        try {
            // A malformed "content" extra leaves push null, and the push is then dropped
            // without further action.
            push = new JSONObject(intent.getStringExtra("content"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (push != null) {
            try {
                JSONObject jsonExtras = push.getJSONObject("extras");

                // Quote characters are stripped from both sides before comparing, so "\"chat\""
                // and "chat" match.
                String module = jsonExtras.getString("module").replace("\"", "");
                // Get user data from preferences
                SharedPreferences prefs = getBaseContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                // With no stored module this defaults to "push", which never equals "chat", so the
                // notification stays enabled.
                String currentModule = prefs.getString("module", "push").replace("\"", "");

                Boolean showNotification = true;
                // A chat push is suppressed only when the user is on the chat screen with this
                // same sender and the activity is visible. Every other chat push notifies.
                if (module.equals("chat") && currentModule.equals("chat")) {
                    String receiverId = prefs.getString("receiverId", "null").replace("\"", "");
                    Boolean isVisible = MainActivity.isActivityVisible();
                    String senderId = jsonExtras.getString("senderId").replace("\"", "");

                    if (senderId.equals(receiverId) && isVisible) {
                        showNotification = false;
                    }
                }

                if (module.equals("chat") || module.equals("chat-message")) {
                    // Nothing is shown while an incoming connection is on screen. The notification
                    // text comes from the chat record fetched from the API, not from the push
                    // payload.
                    if (showNotification && !MainActivity.showingIncomingConnection) {
                        String chatUrl = Configuration.Companion.getAPI_URL() + "/chat/get/" + jsonExtras.getString("chatId");

                        // A new Volley queue is created for each push and stopped once it has
                        // answered. Its response arrives on the main thread, possibly after
                        // onHandleWork has returned, so the notification (which may download an
                        // image) is built on a thread of its own.
                        RequestQueue queue = Volley.newRequestQueue(PushJobIntentService.this);
                        StringRequest stringRequest = new StringRequest(Request.Method.GET, chatUrl,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        queue.stop();
                                        new Thread(() -> {
                                            try {
                                                showNotification(intent, response);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }).start();
                                    }
                                },
                                new Response.ErrorListener() {
                                    // If the fetch fails, no notification appears for this push.
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        queue.stop();
                                    }
                                }
                        ) {
                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> headers = new HashMap<>();
                                headers.put("Authorization", "Bearer " + prefs.getString("token", null).replace("\"", ""));
                                return headers;
                            }
                        };

                        queue.add(stringRequest);
                    }
                } else if (module.equals("master_login") || module.equals("master_logout")) {
                    // A login or logout push without a token is dropped. The optional fields are
                    // forwarded only when present.
                    if (jsonExtras.has("token")) {
                        Intent resultIntent = new Intent("content_uploaded");
                        // setPackage limits delivery to receivers inside this app.
                        resultIntent.setPackage(getPackageName());
                        resultIntent.putExtra("module", module);
                        resultIntent.putExtra("token", jsonExtras.getString("token"));
                        if (jsonExtras.has("user_id")) {
                            resultIntent.putExtra("user_id", jsonExtras.getString("user_id"));
                        }
                        if (jsonExtras.has("dark_mode")) {
                            resultIntent.putExtra("dark_mode", jsonExtras.getString("dark_mode"));
                        }
                        if (jsonExtras.has("application_language")) {
                            resultIntent.putExtra("application_language", jsonExtras.getString("application_language"));
                        }
                        getApplication().sendBroadcast(resultIntent);
                    }
                } else if (module.equals("promo_video_uploaded") || module.equals("cover_video_uploaded")
                        || module.equals("share_instagram_created")) {
                    // Upload events reuse the "content_uploaded" action. The server module name is
                    // mapped to the name receivers expect, e.g. promo_video_uploaded becomes
                    // promo_video.
                    Intent resultIntent = new Intent("content_uploaded");
                    resultIntent.setPackage(getPackageName());
                    if (module.equals("promo_video_uploaded")) {
                        resultIntent.putExtra("module", "promo_video");
                    }
                    if (module.equals("share_instagram_created")) {
                        resultIntent.putExtra("module", "share_instagram_created");
                    }
                    if (module.equals("cover_video_uploaded")) {
                        resultIntent.putExtra("module", "cover_video");
                        if (jsonExtras.has("order_position")) {
                            resultIntent.putExtra("order_position", jsonExtras.getString("order_position").replace("\"", ""));
                        }
                    }
                    getApplication().sendBroadcast(resultIntent);
                } else {
                    // Any other module falls through to a generic notification built from the
                    // whole payload.
                    showNotificationOtherThanChat(intent, push.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        showToast("Job Execution Finished");
    }

    /**
     * Builds a chat notification from the chat JSON returned by the API. "module", "id" and
     * "content" are required; a missing one throws JSONException.
     */
    void showNotification(Intent intent, String content) throws JSONException {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        JSONObject push = new JSONObject(content);
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The tap payload is a hand-built JSON string. For example, module "chat" with id 42 gives
        // {"module": "chat", "chat_id": 42}.
        notificationIntent.putExtra("push", "{\"module\": \"" + push.getString("module") + "\", \"chat_id\": " + push.getInt("id") + "}");
        // A unique action makes each intent distinct, so FLAG_UPDATE_CURRENT with request code 0
        // does not overwrite the extras of an earlier notification's intent.
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ic_stat_onesignal_default));
        if (push.has("title"))
            builder.setContentTitle(push.getString("title"));
        if (push.has("image"))
            builder.setLargeIcon(getBitmapFromURL(push.getString("image")));

        builder
                .setAutoCancel(true)
                .setContentText(push.getString("content"))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(push.getString("content")))
                .setPriority(Notification.PRIORITY_MAX);

        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder
                    .setChannelId("chat_messages");
        }

        builder.setPriority(Notification.PRIORITY_MAX);

        Bundle extras = new Bundle();
        extras.putString("tag", "chat_messages");
        builder.setExtras(extras);

        builder.setContentIntent(contentIntent);
        // Without an id nothing is posted. The chat id doubles as the notification id, so a newer
        // message in the same chat replaces the older one.
        if (push.has("id")) {
            manager.notify(push.getInt("id"), builder.build());
        }

    }

    /**
     * Builds a notification from the raw push. It requires "extras" containing "module", plus a
     * "message" field. The module selects the channel, tag and notification id.
     */
    void showNotificationOtherThanChat(Intent intent, String content) throws JSONException {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        JSONObject push = new JSONObject(content);
        // extras is read as a string and parsed again, which works whether it holds an object or a
        // JSON string.
        JSONObject extra = new JSONObject(push.getString("extras"));
        String module = extra.getString("module");

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        JSONObject pushJson = new JSONObject(content);
        // The tap payload is the whole push, with module copied to the top level.
        pushJson.put("module", module);
        notificationIntent.putExtra("push", pushJson.toString());
        notificationIntent.setAction(Long.toString(System.currentTimeMillis()));

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.ic_stat_onesignal_default));
        if (push.has("title"))
            builder.setContentTitle(push.getString("title"));
        if (push.has("image"))
            builder.setLargeIcon(getBitmapFromURL(push.getString("image")));

        builder
                .setAutoCancel(true)
                .setContentText(push.getString("message"))
                .setDefaults(Notification.DEFAULT_SOUND);

        if (push.has("picture")) {
            builder
                    .setStyle(
                            new NotificationCompat.BigPictureStyle()
                                    .bigPicture(getBitmapFromURL(push.getString("picture")))
                                    .setSummaryText(push.getString("message"))
                    );
        } else {
            builder
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(push.getString("message")));
        }

        builder.setPriority(Notification.PRIORITY_MAX);

        Bundle extras = new Bundle();
        extras.putString("tag", module);
        builder.setExtras(extras);

        // From API 26 each module posts to the channel of the same name. An empty module sets no
        // channel.
        if (module.length() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(module);
        }

        builder.setContentIntent(contentIntent);

        // An id of 0 or less means the final notify is skipped.
        Integer uniqueId = 0;

        if (push.has("id"))
            uniqueId = push.getInt("id");

        // Fixed ids make each newer promo coin, ranking or abuse-warning notification replace the
        // previous one of its kind.
        if (module.equals("promo_coin_messages")) {
            uniqueId = 1212;
        }

        if (module.equals("ranking_messages")) {
            uniqueId = 1313;
        }

        // notification_messages requires "id"; without it JSONException is thrown.
        if (module.equals("notification_messages")) {
            uniqueId = push.getInt("id");
        }

        if (module.equals("abuse_warning")) {
            // Abuse warnings post to the notification_messages channel.
            uniqueId = 998877;
            builder
                    .setChannelId("notification_messages");
        }

        // Call category and public visibility let these call-style notifications show in full on
        // the lock screen.
        if (module.equals("in_person_messages") || module.equals("connection_messages")) {
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        if (module.equals("connection_messages")) {
            SharedPreferences prefs = getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            // user_id is stored as a possibly quoted string. A non-numeric value throws
            // NumberFormatException.
            Integer selfUserId = Integer.valueOf(prefs.getString("user_id", "0").replace("\"", ""));

            // For connection pushes the push id is the other user's id, and it is also used as the
            // notification id.
            MainActivity.videoConnectionOtherUser = uniqueId;

            final Integer connectionUserId = uniqueId;
            ApiClient apiClient = new ApiClient(this);
            // The connection notification is posted from this asynchronous callback, which is why
            // the final notify skips connection_messages.
            apiClient.postDisconnectCheck(selfUserId, (response, error) -> {
                // A failed check (null response) still shows the call. Only a "canceled" status
                // suppresses it.
                if (response == null || !response.getStatus().equals("canceled")) {
                    builder.setOngoing(true);
                    builder.setAutoCancel(false);
                    builder.setWhen(System.currentTimeMillis());

                    // accept
                    Intent acceptIntent = new Intent(PushJobIntentService.this, NotificationAcceptBroadcastReceiver.class);
                    acceptIntent.putExtra("userId", connectionUserId.toString());
                    acceptIntent.putExtra("action", "connection_accept");

                    // Request codes 1 and 2 keep the accept and cancel PendingIntents apart, and
                    // FLAG_UPDATE_CURRENT gives them this push's user id.
                    PendingIntent acceptPendingIntent = PendingIntent.getBroadcast(PushJobIntentService.this, 1, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Action actionAccept =
                            new NotificationCompat.Action.Builder(R.mipmap.ic_launcher,
                                    getString(R.string.akceptuj), acceptPendingIntent)
                                    .build();

                    // cancel
                    Intent cancelIntent = new Intent(PushJobIntentService.this, NotificationCancelBroadcastReceiver.class);
                    cancelIntent.putExtra("userId", connectionUserId.toString());
                    cancelIntent.putExtra("action", "connection_cancel");

                    PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(PushJobIntentService.this, 2, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Action actionCancel =
                            new NotificationCompat.Action.Builder(R.mipmap.ic_launcher,
                                    getString(R.string.anuluj), cancelPendingIntent)
                                    .build();

                    Intent fullScreenIntent = new Intent(PushJobIntentService.this, MainActivity.class);
                    fullScreenIntent.putExtra("userId", connectionUserId.toString());


                    PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(PushJobIntentService.this, 0,
                            fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Passing true asks the system to show it immediately, as for an incoming
                    // call.
                    builder.setFullScreenIntent(fullScreenPendingIntent, true);

                    Bundle connectionExtras = new Bundle();
                    connectionExtras.putInt("userId", connectionUserId);
                    // This replaces the earlier tag bundle, so connection notifications carry only
                    // userId.
                    builder.setExtras(connectionExtras);

                    builder.addAction(actionCancel);
                    builder.addAction(actionAccept);

                    if (connectionUserId > 0) {
                        Notification notification = builder.build();
                        // FLAG_INSISTENT repeats the sound until the notification is answered or
                        // cancelled.
                        notification.flags |= Notification.FLAG_INSISTENT;

                        // The notification is posted only when no incoming connection is on screen
                        // and the app is either not started or not visible.
                        if (MainActivity.showingIncomingConnection == false && (MainActivity.isAppStarted == false || MainActivity.isAppStarted == true && MainActivity.isAppVisible == false)) {
                            manager.notify(connectionUserId, notification);
                        }
                    }
                }

                return null;
            });
        }

        // Connection notifications are built here but never posted; the callback above posts them.
        if (uniqueId > 0) {
            Notification notification = builder.build();

            if (!module.equals("connection_messages")) {
                manager.notify(uniqueId, notification);
            }
        }
    }

    /**
     * Returns null on an I/O failure. permitAll lifts StrictMode checks on the calling thread so
     * the network access does not throw. The connect and read timeouts are 15 s each.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    void showToast(final CharSequence text) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
