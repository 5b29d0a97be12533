/*
 * Bridges JavaScript calls into native Android actions through Cordova. The "clear" action takes
 * one string command from args[0] and runs it through a chain of checks. These cover removing
 * notifications by group tag or numeric id, comma-separated open commands, payment and media
 * recorder screens, keyboard focus, an ongoing connection notification, vibration and lock
 * broadcasts. The "upload" action copies fields from a JSON string into an upload object and
 * starts a background service with it. Several commands read their inputs from the "NativeStorage"
 * shared preferences instead of args, so those keys must be written before the call.
 */
package info.oblaren.plugin;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

import me.surrogate.app.BackgroundUploadIonicFileService;
import me.surrogate.app.MainActivity;
import me.surrogate.app.PaymentActivity;
import me.surrogate.app.PaymentFondyActivity;
import me.surrogate.app.R;
import me.surrogate.app.RecorderConfigurationSingleton;
import me.surrogate.app.UploadMediaIonicFile;
import me.surrogate.app.VideoRecorderActivity;
import me.surrogate.app.activities.PhotoViewerActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Clearnotification extends CordovaPlugin {

    /**
     * Created only by "connection_push_create" and reused by "connection_push_update", so the
     * update keeps the title, icon and flags of the last create and only swaps the text.
     */
    private NotificationCompat.Builder mBuilder;
    /**
     * Set together with mBuilder in "connection_push_create"; update and delete use it, so create
     * has to run first in the plugin instance.
     */
    private NotificationManager mNotificationManager;

    /**
     * Returns true for every "clear" command it reaches and for "upload", and false for any other
     * action, which Cordova reports as an invalid action. Only the tag-based clear and the
     * numeric-id clear call back to JavaScript; the other commands return true without a callback.
     * The order of the checks matters: a command that matches none of the named cases reaches the
     * numeric-id branch at the end.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("clear")) {
            String command = args.getString(0);

            // These six strings are notification group names; a command equal to one of them
            // removes every active notification whose "tag" extra holds that same string.
            if (command.equals("chat_messages") ||
                command.equals("ranking_messages") ||
                    command.equals("promo_coin_messages") ||
                    command.equals("connection_messages") ||
                    command.equals("in_person_messages") ||
                    command.equals("notification_messages")
            ) {
                NotificationManager notificationManager = (NotificationManager) this.cordova.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                // getActiveNotifications needs API 23; on older devices nothing is cancelled but
                // the success result is still sent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                        Bundle extras = notification.getNotification().extras;
                        // Notifications without a "tag" extra get "random_string", which can never
                        // equal one of the six group commands, so they are left alone.
                        String channelId = extras.getString("tag", "random_string");

                        if (Objects.requireNonNull(channelId).equals(command)) {
                            // Cancels with both tag and id, because a notification posted with a
                            // tag is not removed by its id alone.
                            notificationManager.cancel(notification.getTag(), notification.getId());
                        }
                    }
                }

                callbackContext.success("{\"status\": \"ok\"}");

                return true;
            }

            // Commands with arguments are comma separated, e.g.
            // "open_waiting_connection,42,chat,5" gives userId "42", source "chat" and price "5".
            // An argument that itself contains a comma is split too, and a command with too few
            // parts throws ArrayIndexOutOfBoundsException.
            String[] commandParts = command.split(",");

            if (commandParts[0].equals("open_photo") || commandParts[0].equals("open_waiting_connection") || commandParts[0].equals("open_incoming_connection")) {

                switch (commandParts[0]) {
                    case "open_photo":
                        Intent i = new Intent(this.cordova.getContext(), PhotoViewerActivity.class);
                        i.putExtra("url", commandParts[1]);
                        this.cordova.startActivityForResult(this, i, 0);
                        break;

                    case "open_waiting_connection":
                        Intent intent = new Intent("waiting_connection");
                        intent.putExtra("userId", commandParts[1]);
                        intent.putExtra("source", commandParts[2]);
                        intent.putExtra("price", commandParts[3]);
                        // Limiting the broadcast to the app's own package keeps other apps from
                        // receiving the user id and price.
                        intent.setPackage(this.cordova.getActivity().getPackageName());
                        this.cordova.getActivity().sendBroadcast(intent);

                        break;

                    case "open_incoming_connection":

                        // The static flag on MainActivity prevents a second incoming-connection
                        // screen while one is already showing; the command is simply ignored then.
                        if (!MainActivity.showingIncomingConnection) {
                            openIncomingConnection(commandParts[1]);
                        }
                        break;
                }

                return true;
            }

            // Broadcasts the back press to both the waiting and incoming connection receivers,
            // since either screen may be the one open.
            if (command.equals("back_button_click")) {
                Intent intent = new Intent("waiting_connection");
                intent.putExtra("action_type", "back_button");
                intent.setPackage(this.cordova.getActivity().getPackageName());
                this.cordova.getActivity().sendBroadcast(intent);

                Intent intent2 = new Intent("incoming_connection");
                intent2.putExtra("action_type", "back_button");
                intent2.setPackage(this.cordova.getActivity().getPackageName());
                this.cordova.getActivity().sendBroadcast(intent2);

                return true;
            }

            if (command.equals("open_payment_fondy")) {
                Intent i = new Intent(this.cordova.getContext(), PaymentFondyActivity.class);
                SharedPreferences preferences = this.cordova.getContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                String value = preferences.getString("value", "0");
                String email = preferences.getString("email", "");
                // Double.valueOf throws NumberFormatException for a stored value that is not
                // numeric; a missing key gives "0" and so 0.0.
                i.putExtra("value", Double.valueOf(value));
                i.putExtra("email", email);
                this.cordova.startActivityForResult(this, i, 0);
                return true;
            }

            if (command.equals("open_payment_stripe")) {
                Intent i = new Intent(this.cordova.getContext(), PaymentActivity.class);
                SharedPreferences preferences = this.cordova.getContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                String value = preferences.getString("value", "0");
                // A missing key yields the literal string "null", not a Java null, so the
                // receiving activity gets a non-null extra either way.
                String paymentIntent = preferences.getString("paymentIntent", "null");
                String session = preferences.getString("session", "null");
                i.putExtra("value", Double.valueOf(value));
                i.putExtra("paymentIntent", paymentIntent);
                i.putExtra("session", session);
                this.cordova.startActivityForResult(this, i, 0);
                return true;
            }

            // Each recorder command first writes its settings into the shared
            // RecorderConfigurationSingleton, then the branch at the end decides whether to scan a
            // file, broadcast a gallery-only request or open the recorder. Every configuring
            // branch sets all six module flags, so exactly one module is true afterwards, with one
            // exception: the cover video command sets both moduleCoverVideo and moduleCoverImage.
            if (command.equals("open_video_promo_stories_recorder") ||
                    command.equals("open_video_promo_movie_recorder") ||
                    command.equals("open_video_promo_movie_recorder_gallery_only") ||
                    command.equals("open_profile_image") ||
                    command.equals("open_gallery_recorder") ||
                    command.equals("open_cover_video_recorder") ||
                    command.equals("open_profile_image_gallery_only") ||
                    command.equals("open_gallery_recorder_gallery_only") ||
                    command.equals("open_cover_image") ||
                    command.equals("open_cover_image_gallery_only") ||
                    command.equals("downloaded_promo_story")
            ) {
                // The movie recorder and its gallery-only variant use identical settings: one
                // video of up to 60000 ms (60 s), photos hidden.
                if (command.equals("open_video_promo_movie_recorder")) {
                    RecorderConfigurationSingleton.getInstance().modulePromoVideo = true;
                    RecorderConfigurationSingleton.getInstance().moduleAvatar = false;
                    RecorderConfigurationSingleton.getInstance().modulePromoStories = false;
                    RecorderConfigurationSingleton.getInstance().moduleCoverVideo = false;
                    RecorderConfigurationSingleton.getInstance().moduleCoverImage = false;
                    RecorderConfigurationSingleton.getInstance().moduleGallery = false;
                    RecorderConfigurationSingleton.getInstance().timeDurationMilliseconds = 60000;
                    RecorderConfigurationSingleton.getInstance().fileLimit = 1;
                    RecorderConfigurationSingleton.getInstance().showVideos = true;
                    RecorderConfigurationSingleton.getInstance().showPhotos = false;
                }

                if (command.equals("open_video_promo_movie_recorder_gallery_only")) {
                    RecorderConfigurationSingleton.getInstance().modulePromoVideo = true;
                    RecorderConfigurationSingleton.getInstance().moduleAvatar = false;
                    RecorderConfigurationSingleton.getInstance().modulePromoStories = false;
                    RecorderConfigurationSingleton.getInstance().moduleCoverVideo = false;
                    RecorderConfigurationSingleton.getInstance().moduleCoverImage = false;
                    RecorderConfigurationSingleton.getInstance().moduleGallery = false;
                    RecorderConfigurationSingleton.getInstance().timeDurationMilliseconds = 60000;
                    RecorderConfigurationSingleton.getInstance().fileLimit = 1;
                    RecorderConfigurationSingleton.getInstance().showVideos = true;
                    RecorderConfigurationSingleton.getInstance().showPhotos = false;
                }

                if (command.equals("open_cover_video_recorder")) {
                    RecorderConfigurationSingleton.getInstance().moduleCoverVideo = true;
                    RecorderConfigurationSingleton.getInstance().moduleCoverImage = true;
                    RecorderConfigurationSingleton.getInstance().modulePromoVideo = false;
                    RecorderConfigurationSingleton.getInstance().moduleAvatar = false;
                    RecorderConfigurationSingleton.getInstance().modulePromoStories = false;
                    RecorderConfigurationSingleton.getInstance().moduleGallery = false;
                    RecorderConfigurationSingleton.getInstance().timeDurationMilliseconds = 30000;
                    RecorderConfigurationSingleton.getInstance().fileLimit = 1;
                    RecorderConfigurationSingleton.getInstance().showVideos = true;
                    RecorderConfigurationSingleton.getInstance().showPhotos = false;
                }

                // Promo stories allow up to 10 files of up to 15000 ms each and show both photos
                // and videos.
                if (command.equals("open_video_promo_stories_recorder")) {
                    RecorderConfigurationSingleton.getInstance().modulePromoStories = true;
                    RecorderConfigurationSingleton.getInstance().modulePromoVideo = false;
                    RecorderConfigurationSingleton.getInstance().moduleAvatar = false;
                    RecorderConfigurationSingleton.getInstance().moduleCoverVideo = false;
                    RecorderConfigurationSingleton.getInstance().moduleCoverImage = false;
                    RecorderConfigurationSingleton.getInstance().moduleGallery = false;
                    RecorderConfigurationSingleton.getInstance().timeDurationMilliseconds = 15000;
                    RecorderConfigurationSingleton.getInstance().fileLimit = 10;
                    RecorderConfigurationSingleton.getInstance().showVideos = true;
                    RecorderConfigurationSingleton.getInstance().showPhotos = true;
                }

                if (command.equals("open_gallery_recorder") || command.equals("open_gallery_recorder_gallery_only")) {
                    RecorderConfigurationSingleton.getInstance().moduleGallery = true;
                    RecorderConfigurationSingleton.getInstance().modulePromoStories = false;
                    RecorderConfigurationSingleton.getInstance().modulePromoVideo = false;
                    RecorderConfigurationSingleton.getInstance().moduleAvatar = false;
                    RecorderConfigurationSingleton.getInstance().moduleCoverVideo = false;
                    RecorderConfigurationSingleton.getInstance().moduleCoverImage = false;
                    RecorderConfigurationSingleton.getInstance().timeDurationMilliseconds = 15000;

                    SharedPreferences preferences = this.cordova.getContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                    // The file limit comes from stored preferences, default "10"; a non-numeric
                    // value makes Integer.valueOf throw NumberFormatException.
                    String value = preferences.getString("photosCounter", "10");

                    RecorderConfigurationSingleton.getInstance().fileLimit = Integer.valueOf(value);
                    RecorderConfigurationSingleton.getInstance().showVideos = false;
                    RecorderConfigurationSingleton.getInstance().showPhotos = true;
                }

                // The profile and cover image branches leave timeDurationMilliseconds unchanged,
                // so it keeps the value of the previous command.
                if (command.equals("open_profile_image") || command.equals("open_profile_image_gallery_only")) {
                    RecorderConfigurationSingleton.getInstance().moduleAvatar = true;
                    RecorderConfigurationSingleton.getInstance().modulePromoVideo = false;
                    RecorderConfigurationSingleton.getInstance().modulePromoStories = false;
                    RecorderConfigurationSingleton.getInstance().moduleCoverVideo = false;
                    RecorderConfigurationSingleton.getInstance().moduleCoverImage = false;
                    RecorderConfigurationSingleton.getInstance().moduleGallery = false;
                    RecorderConfigurationSingleton.getInstance().fileLimit = 1;
                    RecorderConfigurationSingleton.getInstance().showVideos = false;
                    RecorderConfigurationSingleton.getInstance().showPhotos = true;
                }

                if (command.equals("open_cover_image") || command.equals("open_cover_image_gallery_only")) {
                    RecorderConfigurationSingleton.getInstance().moduleCoverImage = true;
                    RecorderConfigurationSingleton.getInstance().moduleAvatar = false;
                    RecorderConfigurationSingleton.getInstance().modulePromoVideo = false;
                    RecorderConfigurationSingleton.getInstance().modulePromoStories = false;
                    RecorderConfigurationSingleton.getInstance().moduleCoverVideo = false;
                    RecorderConfigurationSingleton.getInstance().moduleGallery = false;
                    RecorderConfigurationSingleton.getInstance().fileLimit = 1;
                    RecorderConfigurationSingleton.getInstance().showVideos = false;
                    RecorderConfigurationSingleton.getInstance().showPhotos = true;
                }

                // "downloaded_promo_story" sets no recorder fields and opens nothing; it only asks
                // the media scanner to index the file so it shows up in the gallery.
                if (command.equals("downloaded_promo_story")) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

                    SharedPreferences preferences = this.cordova.getContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                    // Double quotes are stripped from the stored value before it is used as a file
                    // name; an empty value makes the path point at the Camera folder itself.
                    String path = preferences.getString("downloaded_promo_story", "").replace("\"", "");

                    File file = new File(Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/" + path);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    this.cordova.getContext().sendBroadcast(mediaScanIntent);

                } else {
                    // The gallery-only variants keep their recorder settings in the singleton but,
                    // instead of starting an activity, send a local broadcast that only receivers
                    // registered in this process get.
                    if (command.equals("open_profile_image_gallery_only") ||
                            command.equals("open_gallery_recorder_gallery_only") ||
                            command.equals("open_cover_image_gallery_only") ||
                            command.equals("open_video_promo_movie_recorder_gallery_only")) {
                        Intent intent = new Intent("media_list_permission_filter");
                        intent.putExtra("media_list_permission", "true");
                        LocalBroadcastManager.getInstance(this.cordova.getContext()).sendBroadcast(intent);

                    } else {
                        // The flag is set before the activity starts, so repeating the command
                        // while it is true does not open a second recorder.
                        if (!MainActivity.isMediaRecorderVisible) {
                            MainActivity.isMediaRecorderVisible = true;

                            Intent i = new Intent(this.cordova.getContext(), VideoRecorderActivity.class);
                            this.cordova.startActivityForResult(this, i, 0);
                        }
                    }
                }

                return true;
            }

            if (command.equals("clear_keyboard")) {
                // The root view of the activity content is what loses focus; clearing focus there
                // is what hides the keyboard when this command runs.
                View view = this.cordova.getActivity().findViewById(android.R.id.content).getRootView();
                // Cordova calls execute off the UI thread, and view methods such as clearFocus
                // must run on the UI thread, hence runOnUiThread.
                this.cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view.clearFocus();
                    }
                });

                return true;
            }

            if (command.equals("connection_push_update")) {
                SharedPreferences preferences = this.cordova.getContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                String text = preferences.getString("connection_text", "");

                // Reusing the builder keeps the title, icon, ongoing and alert-once settings; with
                // setOnlyAlertOnce the new text replaces the old without sounding again.
                mBuilder.setContentText(text.replace("\"", ""));
                // All three connection commands use the fixed id 99999, so update replaces and
                // delete removes the same notification that create posted.
                mNotificationManager.notify(99999, mBuilder.build());

                return true;
            }

            if (command.equals("connection_push_delete")) {
                mNotificationManager.cancel(99999);

                return true;
            }

            if (command.equals("connection_push_create")) {
                // A builder without a channel id is created here, and setChannelId below then
                // assigns "connection_messages", the same name used as a clear command above.
                mBuilder = new NotificationCompat.Builder(this.cordova.getContext());
                mNotificationManager = (NotificationManager) this.cordova.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

                SharedPreferences preferences = this.cordova.getContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                String title = preferences.getString("connection_title", "");
                String text = preferences.getString("connection_text", "");
                String icon = preferences.getString("connection_icon", "");

                // setOngoing keeps the notification from being swiped away, and
                // setAutoCancel(false) keeps it in place when tapped, so only
                // "connection_push_delete" removes it.
                mBuilder.setContentTitle(title.replace("\"", ""))
                        .setContentText(text.replace("\"", ""))
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setChannelId("connection_messages")
                        .setLargeIcon(getBitmapFromURL(icon.replace("\"", "")))
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default);

                mNotificationManager.notify(99999, mBuilder.build());

                return true;
            }

            if (command.equals("vibrate-light")) {

                // VibrationEffect needs API 26, so older devices do not vibrate at all; the effect
                // lasts 250 ms at amplitude 50 on the 1 to 255 scale.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Vibrator vibrator = (Vibrator) this.cordova.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(VibrationEffect.createOneShot(250, 50));
                }

                return true;
            }

            // The three lock commands differ only in the "clear_lock" extra: "wakeup", "false" for
            // unlock and "true" for lock, all sent to the same local receiver.
            if (command.equals("wakeup")) {
                Intent intent = new Intent("clear_lock_filter");
                intent.putExtra("clear_lock", "wakeup");
                LocalBroadcastManager.getInstance(this.cordova.getContext()).sendBroadcast(intent);

                return true;
            }

            if (command.equals("unlock")) {
                Intent intent = new Intent("clear_lock_filter");
                intent.putExtra("clear_lock", "false");
                LocalBroadcastManager.getInstance(this.cordova.getContext()).sendBroadcast(intent);

                return true;
            }

            if (command.equals("lock")) {
                Intent intent = new Intent("clear_lock_filter");
                intent.putExtra("clear_lock", "true");
                LocalBroadcastManager.getInstance(this.cordova.getContext()).sendBroadcast(intent);

                return true;
            }

            // Any command not matched above is treated as a notification id, e.g. "17" cancels the
            // active notification whose id is 17.
            String message = "Id = " + command;

            NotificationManager notificationManager = (NotificationManager) this.cordova.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                    // parseInt runs once per active notification, so a non-numeric command throws
                    // NumberFormatException only when at least one notification is showing; with
                    // none, "Id = ..." is still returned as success.
                    if (Integer.parseInt(command) == (notification.getId())) {
                        notificationManager.cancel(notification.getTag(), notification.getId());
                    }
                }
            }

            callbackContext.success(message);

            return true;
        }

        // args[0] must be a JSON object encoded as a string, not a JSON object, because it is
        // parsed with new JSONObject.
        if (action.equals("upload")) {
            UploadMediaIonicFile data = new UploadMediaIonicFile();
            JSONObject jsonObject = new JSONObject(args.getString(0));

            // Every field is optional and copied only when present, so absent keys leave the
            // upload object's default values in place.
            if (jsonObject.has("fileKey")) {
                data.setFileKey(jsonObject.getString("fileKey"));
            }

            if (jsonObject.has("fileName")) {
                data.setFileName(jsonObject.getString("fileName"));
            }

            if (jsonObject.has("mimeType")) {
                data.setMimeType(jsonObject.getString("mimeType"));
            }

            if (jsonObject.has("headers")) {
                JSONObject authorization = jsonObject.getJSONObject("headers");
                // If "headers" is present it must contain "Authorization", otherwise getString
                // throws JSONException and no upload starts.
                data.setAuthorizationToken(authorization.getString("Authorization"));
            }

            if (jsonObject.has("params")) {
                JSONObject params = jsonObject.getJSONObject("params");

                if (params.has("user_id")) {
                    data.setParamsUserId(params.getString("user_id"));
                }

                if (params.has("module")) {
                    data.setModule(params.getString("module"));
                }

                if (params.has("order_position")) {
                    data.setParamsOrderPosition(params.getString("order_position"));
                }

                if (params.has("title")) {
                    data.setParamsTitle(params.getString("title"));
                }

                if (params.has("hash_tags")) {
                    data.setParamsHashTags(params.getString("hash_tags"));
                }

                if (params.has("rotate")) {
                    data.setParamsRotate(params.getString("rotate"));
                }

                if (params.has("width")) {
                    data.setParamsWidth(params.getString("width"));
                }

                if (params.has("height")) {
                    data.setParamsHeight(params.getString("height"));
                }

                if (params.has("coverVertical")) {
                    data.setParamsCoverVertical(params.getString("coverVertical"));
                }

                if (params.has("coverHorizontal")) {
                    data.setParamsCoverHorizontal(params.getString("coverHorizontal"));
                }

                if (params.has("videoFlip")) {
                    data.setParamsFlip(params.getString("videoFlip"));
                }

                if (params.has("uploadUrl")) {
                    data.setUploadUrl(params.getString("uploadUrl"));
                }

                if (params.has("url")) {
                    data.setUrl(params.getString("url"));
                }
            }

            Intent intent = new Intent(this.cordova.getActivity().getApplicationContext(), BackgroundUploadIonicFileService.class);

            Bundle bundle = new Bundle();
            // The upload object goes into the bundle as a Serializable, so the service receives
            // its own serialized copy instead of this instance.
            bundle.putSerializable("file", data);
            intent.putExtras(bundle);

            this.cordova.getActivity().startService(intent);

            return true;
        }

        return false;
    }

    /**
     * Downloads an image from src and decodes it, returning null when the URL is malformed, the
     * connection fails or times out after 15000 ms, or the data is not a decodable image. It
     * blocks the calling thread until the download finishes.
     */
    public Bitmap getBitmapFromURL(String src) {
        try {
            // Allows every operation on the current thread policy, so network access on this
            // thread does not raise StrictMode's network-on-main-thread error.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            URL url = new URL(src);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setDoInput(true);
            connection.connect();
            // try-with-resources closes the stream first, then the finally block disconnects, so
            // the connection is released on success and on decode failure alike.
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            } finally {
                connection.disconnect();
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Brings MainActivity forward, reusing an existing instance thanks to REORDER_TO_FRONT, then
     * broadcasts the user id to the incoming connection receiver, limited to this app's package.
     */
    private void openIncomingConnection(String userId) {
        Intent toRun = new Intent(this.cordova.getContext(), MainActivity.class);
        toRun.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.cordova.getActivity().startActivity(toRun);

        Intent intent = new Intent("incoming_connection");
        intent.putExtra("userId", userId);
        intent.setPackage(this.cordova.getActivity().getPackageName());
        this.cordova.getActivity().sendBroadcast(intent);
    }
}
