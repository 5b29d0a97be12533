/*
 * Hosts the Cordova web app and bridges native events into it, almost always by loading a
 * javascript: URL that calls cordova.plugins.notification.local.fireEvent with an event name and a
 * payload. onCreate registers broadcast receivers, creates notification channels and stacks a
 * fragment container over the web view. The waiting_connection and incoming_connection receivers
 * swap video fragments in that container according to an action_type extra, and touch, network,
 * chat-click and cash callbacks are fanned out to whichever video fragment exists. onPause and
 * onResume turn time spent away into web events, and onNewIntent handles notification clicks and
 * links, saving values to the NativeStorage preferences before firing events.
 */
package me.surrogate.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import me.surrogate.app.activities.VideoConnection.fragments.AddCashFragment;
import me.surrogate.app.activities.VideoConnection.fragments.IncomingConnectionFragment;
import me.surrogate.app.activities.VideoConnection.fragments.SendCashFragment;
import me.surrogate.app.activities.VideoConnection.fragments.VideoClientFragment;
import me.surrogate.app.activities.VideoConnection.fragments.VideoSurroFragment;
import me.surrogate.app.activities.VideoConnection.fragments.WaitingConnectionFragment;
import me.surrogate.app.activities.VideoConnection.helpers.IChatMessageClickable;
import me.surrogate.app.interfaces.INetworkConnectivityStatus;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of the incoming, waiting, video and cash fragments, plus the
 * network and chat-click callbacks, so those fragments can call back through the activity; most of
 * these callbacks just pass the call on to the client and surrogate video fragments.
 */
public class MainActivity extends CordovaActivity implements IncomingConnectionFragment.OnFragmentInteractionListener,
        WaitingConnectionFragment.OnFragmentInteractionListener,
        VideoClientFragment.OnFragmentInteractionListener,
        VideoSurroFragment.OnFragmentInteractionListener,
        AddCashFragment.OnFragmentInteractionListener,
        SendCashFragment.OnFragmentInteractionListener,
        INetworkConnectivityStatus,
        IChatMessageClickable
{
    /**
     * Set true in onCreate and onResume and false in onPause and onDestroy; the
     * incoming_connection receiver shows the incoming screen only while it is true.
     */
    public static boolean isAppVisible = false;
    /**
     * This class only clears it, in onDestroy.
     */
    public static boolean showingIncomingConnection = false;
    /**
     * Set when a video connection closes while the activity is in picture-in-picture; the next
     * onResume clears it and fires the PiP overlay hide event.
     */
    public static boolean isPiPEnabledAfterVideoConnection = false;
    /**
     * Read by startMediaList so the media list is not opened on top of itself; this class never
     * writes it.
     */
    public static boolean isMediaListVisible = false;
    public static boolean isMediaRecorderVisible = false;
    public static int videoConnectionOtherUser = 0;

    /**
     * Application context stored in onCreate; the receivers and onConfigurationChanged read the
     * NativeStorage preferences through it.
     */
    public static Context appContext;

    private IncomingConnectionFragment fragmentIncoming;
    private WaitingConnectionFragment fragmentWaiting;
    private VideoClientFragment fragmentVideoClient;
    private VideoSurroFragment fragmentVideoSurro;
    private FragmentManager fragmentManager;
    /**
     * Full-size overlay built in onCreate with the id mainFragmentVideo; every video fragment
     * transaction targets that id.
     */
    private FrameLayout fragmentContainerView;

    /**
     * Set by onNewIntent whenever the intent carries extras, and cleared only in onResume's
     * one-hour branch, where it suppresses the diff1 event once.
     */
    private boolean openingPush = false;
    /**
     * Wall-clock milliseconds recorded in onPause; onResume measures the time away from it and
     * then resets it, so 0 means there is no pause to measure.
     */
    private long bgModeInit = 0;

    /**
     * Incremented by sendAfterVideoReload and wrapped back to 0 when it reaches 5.
     */
    private int counterOfFinishedVideoConnection = 0;

    /**
     * Time of the last onUserInteraction call, compared against the leave time in onUserLeaveHint.
     */
    long userInteractionTime = 0;

    /**
     * Pending connection intent; while it is non-null, onNewIntent turns it into a
     * connection_prepare broadcast and then clears it.
     */
    public static Intent incomingIntent;
    /**
     * User id of the latest connection_prepare, sent with the app-reload-after-video event; it
     * stays 0 until the first one.
     */
    private int lastConnectionUserId = 0;

    /**
     * Set by receiverMediaList; while it is true, a permission result opens the media list once
     * the storage permissions are all granted, and startMediaList clears it after launching the
     * list.
     */
    private boolean shouldStartMediaList = false;

    // request code for the media list permissions
    public static int REQUEST_CODE = 62235;

    /**
     * Throttle for the waiting screen: cleared when a waiting screen is shown and set again by a
     * Timer one second later.
     */
    private boolean canDoIncomingWaitingConnection = true;

    /** A signature permission: only this app can send the broadcasts its receivers take. */
    private static final String OWN_BROADCAST = "me.surrogate.app.permission.OWN_BROADCAST";
    // receivers registered in onCreate, unregistered in onDestroy
    private final List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    /**
     * Tracks the same visibility as isAppVisible, but only onResume and onPause write it; exposed
     * through isActivityVisible.
     */
    private static boolean activityVisible;
    /**
     * True from onCreate until onDestroy.
     */
    public static boolean isAppStarted;

    static public void showToast() {
    }

    static public void showToastMsg() {
    }

    /**
     * Reports whether the activity is between onResume and onPause.
     */
    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
        isAppVisible = true;

        // runOnUiThread runs the Runnable at once when the caller is already on the main thread,
        // as here, and posts it otherwise; the same wrapper surrounds every loadUrl call in this
        // class, whatever thread calls in.
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"blur-close-keyboard\")";
                // Loading a javascript: URL runs the script inside the page, so the page receives
                // blur-close-keyboard on every resume.
                view.loadUrl("javascript:" + js);
            }
        });

        // Time-away buckets, largest first: an hour or more fires diff1, 15 to 59 minutes fires
        // diff2, and 6 seconds up to 15 minutes fires diff3; 5 seconds or less fires nothing.
        // Example: 20 minutes away gives msDiff 1,200,000, hours 0 and minutes 20, so diff2; 3
        // seconds gives minutes 0 and seconds 3, so nothing; 90 seconds gives minutes 1, so diff3.
        if(bgModeInit > 0) {
            long msDiff = (new Date()).getTime() - bgModeInit;
            final int hours =(int) (msDiff / (1000 * 60 * 60));
            // Minutes and seconds are remainders within the hour and within the minute; hours is
            // tested first, so the wrap at 60 minutes never hides a long absence.
            final int minutes = (int) ((msDiff / (1000 * 60)) % 60);
            final int seconds = (int) ((msDiff / 1000) % 60);

            // A resume after an hour or more fires diff1, unless a notification opened the app, in
            // which case the openingPush flag is consumed instead.
            if(hours >= 1) {
                // more than 1 hours
                if(!this.openingPush) {
                    sendDiff1Restart();
                } else {
                    this.openingPush = false;
                }
            } else if (minutes >= 15) {
                // more than 15 minutes, but less than 1 hours
                final String js = "cordova.plugins.notification.local.fireEvent(\"diff2\")";
                final CordovaWebView view2 = appView;
                ((Activity) view2.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view2.loadUrl("javascript:" + js);
                    }
                });
            } else if ((minutes == 0 && seconds > 5) || minutes >= 1) {
                // more than 5 seconds but less than 15 minutes
                final String js = "cordova.plugins.notification.local.fireEvent(\"diff3\")";
                final CordovaWebView view2 = appView;
                ((Activity) view2.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        view2.loadUrl("javascript:" + js);
                    }
                });
            }
        }
        // Reset on every resume, so a resume with no onPause before it, such as the first one
        // after onCreate, never fires a time event.
        this.bgModeInit = 0;

        // Clears the PiP overlay once the user returns from picture-in-picture after a video
        // connection closed there.
        if(isPiPEnabledAfterVideoConnection) {
            isPiPEnabledAfterVideoConnection = false;
            showHideVideoConnectionOverlayWhenPiP(false);
        }

        // Replays a connection intent left pending while the activity was not in front;
        // onNewIntent converts it into a broadcast.
        if(MainActivity.incomingIntent != null) {
            onNewIntent(MainActivity.incomingIntent);
        }
    }

    /**
     * Handles the appIonicRestart broadcast: fires app-reload-after-video with the last
     * connection's user id, for example {"userId": 42}, and then resumes the Cordova web view.
     */
    private void sendAfterVideoReload() {
        this.counterOfFinishedVideoConnection++;
        final String js = "cordova.plugins.notification.local.fireEvent(\"app-reload-after-video\", {\"userId\": "+this.lastConnectionUserId+"})";

        final CordovaWebView view2 = appView;
        ((Activity) view2.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view2.loadUrl("javascript:" + js);
            }
        });
        appView.handleResume(true);

        // Keeps the counter between 0 and 4 after each call: the fifth call raises it to 5 and
        // this branch returns it to 0.
        if(this.counterOfFinishedVideoConnection == 5) {
            this.counterOfFinishedVideoConnection = 0;
        }
    }

    /**
     * Fires video-connection-overlay-show when show is true and the hide event otherwise; the
     * connection receivers call it whenever they add or remove a video screen.
     */
    private void showHideVideoConnectionOverlay(Boolean show) {
        String event = !show ? "video-connection-overlay-hide" : "video-connection-overlay-show";
        final String js = "cordova.plugins.notification.local.fireEvent(\""+event+"\")";
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Same pattern with the when-pip event names, used when a connection closes inside or outside
     * picture-in-picture and again by onResume to hide it.
     */
    private void showHideVideoConnectionOverlayWhenPiP(Boolean show) {
        String event = !show ? "video-connection-overlay-when-pip-hide" : "video-connection-overlay-when-pip-show";
        final String js = "cordova.plugins.notification.local.fireEvent(\""+event+"\")";
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Fires diff1, the event for an absence of an hour or more.
     */
    private void sendDiff1Restart() {
        final String js = "cordova.plugins.notification.local.fireEvent(\"diff1\")";
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
        isAppVisible = false;

        // Stamped first, so onResume measures the whole time away.
        this.bgModeInit = (new Date()).getTime();

        // app in background
        SharedPreferences prefs = getBaseContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        // The module value defaults to push; it is stored with JSON quotes, so a saved "chat"
        // compares as chat after the quotes are stripped.
        String module = prefs.getString("module", "push");

        String unquotedModule = module.replace("\"", "");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With the screen on, leaving the activity asks every live video fragment to enter
        // picture-in-picture; a pause while the screen reports off skips the request.
        final boolean isScreenOn = pm.isScreenOn();

        if(isScreenOn) {
            if (fragmentVideoSurro != null) {
                fragmentVideoSurro.onFragmentInteraction(Uri.parse("pipEnable"));
            }
            if (fragmentVideoClient != null) {
                fragmentVideoClient.onFragmentInteraction(Uri.parse("pipEnable"));
            }
        }

        // Only in the chat module does pausing also fire the keyboard-close event.
        if(unquotedModule.equals("chat")) {
            final CordovaWebView view = appView;
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String js = "cordova.plugins.notification.local.fireEvent(\"blur-close-keyboard\")";
                    view.loadUrl("javascript:" + js);
                }
            });
        }
    }

    /**
     * Results for the incoming fragment's request code go to that fragment when it exists.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == IncomingConnectionFragment.Companion.getREQUEST_CODE()) {
            if(fragmentIncoming != null) {
                fragmentIncoming.onRequestPermissionsResultResponse(requestCode, permissions, grantResults);
            }
        }

        // Runs for any request code: when a media list is pending and both storage permissions are
        // now granted, the list opens; after a denial the pending flag stays set.
        if(shouldStartMediaList) {
            if(getMissingPermissionsMediaList().size() <= 0) {
                this.startMediaList();
            }
        }
    }

    /**
     * Opens MediaFileSelectActivity for a result with request code 0 unless the list is already
     * visible; the pending flag is cleared only when the list is actually launched.
     */
    private void startMediaList() {
        if(!isMediaListVisible) {
            Intent i = new Intent(this, MediaFileSelectActivity.class);
            startActivityForResult(i, 0);
            shouldStartMediaList = false;
        }
    }

    /**
     * Requests only the missing storage permissions under REQUEST_CODE, and the answer comes back
     * through onRequestPermissionsResult; when none are missing, the media list opens at once.
     */
    public void askForMultiplePermissions() {
        List<String> permissions = getMissingPermissionsMediaList();
        if (!permissions.isEmpty()) {
            String[] permissionsArray = new String[permissions.size()];
            permissionsArray = permissions.toArray(permissionsArray);
            ActivityCompat.requestPermissions(this, permissionsArray, REQUEST_CODE);
        } else {
            this.startMediaList();
        }
    }

    /**
     * Returns the missing storage permissions, write before read; an empty list means both are
     * granted.
     */
    private List<String> getMissingPermissionsMediaList() {
        List<String> permission = new ArrayList<String>();

        if(!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permission.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        return permission;
    }

    /**
     * True only when the check against the application context returns PERMISSION_GRANTED.
     */
    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            // Cancels the notification with id 99999 at start; any exception from the cancel is
            // swallowed.
            notifyMgr.cancel(99999);
        } catch (Exception e) {
        }

        isAppStarted = true;
        isAppVisible = true;
        // Stored statically so the receivers can reach the NativeStorage preferences.
        appContext = getApplicationContext();

        // Each receiver below checks its action and calls the method that fires the matching web
        // event; registerOwnReceiver makes the OWN_BROADCAST permission a condition of delivery
        // and records the receiver so onDestroy can unregister it.
        BroadcastReceiver receiverLoaderPromoStoriesShow = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("show_loader_promo_stories")) {
                    showLoaderPromoStories();
                }
            }
        };
        registerOwnReceiver(receiverLoaderPromoStoriesShow, new IntentFilter("show_loader_promo_stories"));

        BroadcastReceiver receiverLoaderPromoStoriesHide = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("hide_loader_promo_stories")) {
                    hideLoaderPromoStories();
                }
            }
        };
        registerOwnReceiver(receiverLoaderPromoStoriesHide, new IntentFilter("hide_loader_promo_stories"));

        BroadcastReceiver receiverNewPromoStoriesInfo = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("new_promo_stories")) {
                    sendInfoAboutNewPromoStories(intent.getStringExtra("json"));
                }
            }
        };
        registerOwnReceiver(receiverNewPromoStoriesInfo, new IntentFilter("new_promo_stories"));

        BroadcastReceiver receiverClosedActivityVideoRecorder = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("closed_activity_video_recorder")) {
                    closedActivityVideoRecorder();
                }
            }
        };
        registerOwnReceiver(receiverClosedActivityVideoRecorder, new IntentFilter("closed_activity_video_recorder"));

        BroadcastReceiver receiverPromoVideoNewFile = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("promo_video_new_file")) {
                    // The flip value is sent only when the extra exists; otherwise the overload
                    // without flip leaves it out of the payload.
                    if(intent.hasExtra("flip")) {
                        promoVideoNewFile(intent.getStringExtra("url"), intent.getBooleanExtra("flip", false));
                    } else {
                        promoVideoNewFile(intent.getStringExtra("url"));
                    }
                }
            }
        };
        registerOwnReceiver(receiverPromoVideoNewFile, new IntentFilter("promo_video_new_file"));

        BroadcastReceiver receiverAvatarNewFile = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("avatar_new_file")) {
                    avatarNewFile(intent.getStringExtra("url"));
                }
            }
        };
        registerOwnReceiver(receiverAvatarNewFile, new IntentFilter("avatar_new_file"));

        BroadcastReceiver receiverGalleryNewFile = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("gallery_new_file")) {
                    // The urls extra must be present, because galleryNewFiles reads its size.
                    ArrayList<String> urls = intent.getStringArrayListExtra("urls");
                    galleryNewFiles(urls);
                }
            }
        };
        registerOwnReceiver(receiverGalleryNewFile, new IntentFilter("gallery_new_file"));

        BroadcastReceiver receiverPaymentDone = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("payment_done")) {
                    paymentDone();
                }
            }
        };
        registerOwnReceiver(receiverPaymentDone, new IntentFilter("payment_done"));

        BroadcastReceiver receiverPaymentDoneFondy = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("payment_done_fondy")) {
                    paymentDoneFondy();
                }
            }
        };
        registerOwnReceiver(receiverPaymentDoneFondy, new IntentFilter("payment_done_fondy"));

        BroadcastReceiver receiverCoverVideoNewFile = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("cover_video_new_file")) {
                    coverVideoNewFile(intent.getStringExtra("url"));
                }
            }
        };
        registerOwnReceiver(receiverCoverVideoNewFile, new IntentFilter("cover_video_new_file"));

        BroadcastReceiver receiverCoverImageNewFile = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("cover_image_new_file")) {
                    coverImageNewFile(intent.getStringExtra("url"));
                }
            }
        };
        registerOwnReceiver(receiverCoverImageNewFile, new IntentFilter("cover_image_new_file"));

        BroadcastReceiver receiverAppSurrogateVideoTwice = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("appSurrogateVideoTwice")) {
                    appSurrogateVideoTwice();
                }
            }
        };
        registerOwnReceiver(receiverAppSurrogateVideoTwice, new IntentFilter("appSurrogateVideoTwice"));

        BroadcastReceiver receiverAppIonicRestart = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("appIonicRestart")) {
                    sendAfterVideoReload();
                }
            }
        };
        registerOwnReceiver(receiverAppIonicRestart, new IntentFilter("appIonicRestart"));

        BroadcastReceiver receiverContentUploaded = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dispatches on the module extra; an unknown module is ignored, and an intent
                // without the extra does nothing.
                if(intent.hasExtra("module")) {
                    String module = intent.getStringExtra("module");
                    switch (module) {
                        case "upload_error":
                            // A missing code extra reads as 0.
                            uploadError(intent.getStringExtra("inputModuleName"), intent.getIntExtra("code", 0));
                            break;
                        case "cover_video":
                            coverVideoUploaded(intent.getStringExtra("order_position"));
                            break;
                        case "master_logout":
                            masterLogout();
                            break;
                        case "promo_video":
                            promoVideoUploaded();
                            break;
                        case "share_instagram_created":
                            shareInstagramCreated();
                            break;
                        case "master_login":
                            masterLogin(intent.getStringExtra("token"), intent.getStringExtra("user_id"), intent.getStringExtra("dark_mode"), intent.getStringExtra("application_language"));
                            break;
                    }
                }
            }
        };
        registerOwnReceiver(receiverContentUploaded, new IntentFilter("content_uploaded"));

        BroadcastReceiver receiverUploadingContent = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Progress broadcasts without a module extra are dropped.
                if(intent.hasExtra("module")) {
                    uploadingContentProgress(intent);
                }
            }
        };
        registerOwnReceiver(receiverUploadingContent, new IntentFilter("upload_progress"));

        BroadcastReceiver receiverWaitingVideo = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("waiting_connection")) {
                    // Applies the language saved under translator, with quotes stripped and
                    // lowercased, for example "DE" becomes de, to the resources and the default
                    // locale before any fragment is built, so fragment text uses it; en is used
                    // when nothing is saved.
                    SharedPreferences prefs = appContext.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    Configuration conf = getResources().getConfiguration();
                    String language = prefs.getString("translator", "en");
                    language = language.replace("\"", "");
                    language = language.toLowerCase();
                    Locale locale = new Locale(language);
                    conf.setLocale(locale);
                    getResources().updateConfiguration(conf, dm);
                    Locale.setDefault(locale);

                    // With action_type the broadcast steps an existing client connection: prepare
                    // swaps the waiting screen for the video, close_video and close remove them,
                    // and back_button is forwarded. Without it, the broadcast opens the waiting
                    // screen.
                    if (intent.hasExtra("action_type")) {
                        switch (intent.getStringExtra("action_type")) {
                            case "connection_prepare":
                                showHideVideoConnectionOverlay(true);
                                // Resumes the Cordova web view while the video fragment takes over
                                // the container.
                                appView.handleResume(true);

                                // userId arrives as a string and is parsed, so a missing or
                                // non-numeric value makes parseInt throw; priceMakeDeal is read as
                                // a double extra and is 0.00 when absent.
                                lastConnectionUserId = Integer.parseInt(intent.getStringExtra("userId"));
                                fragmentVideoClient = VideoClientFragment.Companion.newInstance(
                                        Integer.parseInt(intent.getStringExtra("userId")),
                                        intent.getStringExtra("source"),
                                        intent.getDoubleExtra("priceMakeDeal", 0.00)
                                );
                                // Removing the waiting screen and placing the video happen in one
                                // transaction; commitAllowingStateLoss lets it run even after the
                                // activity state has been saved.
                                fragmentManager.beginTransaction()
                                        .remove(fragmentWaiting)
                                        .replace(R.id.mainFragmentVideo, fragmentVideoClient)
                                        .commitAllowingStateLoss();
                                fragmentWaiting = null;
                                break;
                            case "close_video":
                                // Records whether the close happened in picture-in-picture, so
                                // onResume can clear the PiP overlay later.
                                if(isInPictureInPictureMode()) {
                                    isPiPEnabledAfterVideoConnection = true;
                                    showHideVideoConnectionOverlayWhenPiP(true);
                                } else {
                                    isPiPEnabledAfterVideoConnection = false;
                                    showHideVideoConnectionOverlayWhenPiP(false);
                                }
                                showHideVideoConnectionOverlay(false);
                                fragmentManager.beginTransaction().remove(fragmentVideoClient).commitAllowingStateLoss();
                                fragmentWaiting = null;
                                fragmentVideoClient = null;
                                // Clearing the pending intent stops onResume from replaying a
                                // connection that has already ended.
                                MainActivity.incomingIntent = null;
                                break;
                            case "close":
                                showHideVideoConnectionOverlay(false);
                                fragmentManager.beginTransaction().remove(fragmentWaiting).commitAllowingStateLoss();
                                fragmentWaiting = null;
                                break;
                            case "back_button":
                                if(fragmentVideoClient != null) {
                                    fragmentVideoClient.onButtonPressed(Uri.parse("back_button"));
                                }
                                break;
                        }
                    } else if(canDoIncomingWaitingConnection) {
                        // The flag is dropped before the screen opens, so a second broadcast
                        // within one second is ignored. Example: two broadcasts 300 ms apart open
                        // a single waiting screen.
                        canDoIncomingWaitingConnection = false;

                        showHideVideoConnectionOverlay(true);
                        // Unlike connection_prepare, the price comes in a string extra named price
                        // and is parsed with Double.parseDouble.
                        fragmentWaiting = WaitingConnectionFragment.Companion.newInstance(
                                Integer.parseInt(intent.getStringExtra("userId")),
                                intent.getStringExtra("source"),
                                Double.parseDouble(intent.getStringExtra("price"))
                        );
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                                .replace(R.id.mainFragmentVideo, fragmentWaiting)
                                .commit();

                        // blocks repeated waiting screens for one second
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                canDoIncomingWaitingConnection = true;
                            }
                        }, 1000);
                    }
                }
            }
        };
        registerOwnReceiver(receiverWaitingVideo, new IntentFilter("waiting_connection"));

        /* RECEIVE CONNECTION NOTIFICATION */
        BroadcastReceiver receiverIncomingConnection = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Surrogate-side twin of the waiting receiver: the same locale step and the same
                // action_type steps, but using VideoSurroFragment and the incoming screen, with no
                // one-second throttle.
                if (action.equals("incoming_connection")) {
                    SharedPreferences prefs = appContext.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    Configuration conf = getResources().getConfiguration();
                    String language = prefs.getString("translator", "en");
                    language = language.replace("\"", "");
                    language = language.toLowerCase();
                    Locale locale = new Locale(language);
                    conf.setLocale(locale);
                    getResources().updateConfiguration(conf, dm);
                    Locale.setDefault(locale);

                    if (intent.hasExtra("action_type")) {
                        switch (intent.getStringExtra("action_type")) {
                            case "connection_prepare":
                                showHideVideoConnectionOverlay(true);
                                appView.handleResume(true);

                                lastConnectionUserId = Integer.parseInt(intent.getStringExtra("userId"));
                                fragmentVideoSurro = VideoSurroFragment.Companion.newInstance(
                                        Integer.parseInt(intent.getStringExtra("userId")),
                                        intent.getStringExtra("source"),
                                        intent.getDoubleExtra("priceMakeDeal", 0.00)
                                );
                                FragmentTransaction fragmentTransactionSurro = fragmentManager.beginTransaction();
                                // The incoming screen may be absent, for example when prepare
                                // comes from the pending incomingIntent replayed by onNewIntent,
                                // so it is removed only when set.
                                if(fragmentIncoming != null) {
                                    fragmentTransactionSurro.remove(fragmentIncoming);
                                }
                                fragmentTransactionSurro.replace(R.id.mainFragmentVideo, fragmentVideoSurro).commitAllowingStateLoss();
                                fragmentIncoming = null;
                                break;
                            case "close_video":
                                if(isInPictureInPictureMode()) {
                                    isPiPEnabledAfterVideoConnection = true;
                                    showHideVideoConnectionOverlayWhenPiP(true);
                                } else {
                                    isPiPEnabledAfterVideoConnection = false;
                                    showHideVideoConnectionOverlayWhenPiP(false);
                                }
                                showHideVideoConnectionOverlay(false);
                                fragmentManager.beginTransaction().remove(fragmentVideoSurro).commitAllowingStateLoss();
                                fragmentWaiting = null;
                                fragmentVideoSurro = null;
                                MainActivity.incomingIntent = null;
                                break;
                            case "close":
                                showHideVideoConnectionOverlay(false);
                                if(fragmentIncoming != null) {
                                    fragmentManager.beginTransaction().remove(fragmentIncoming).commitAllowingStateLoss();
                                }
                                fragmentIncoming = null;
                                break;
                            case "back_button":
                                if(fragmentVideoSurro != null) {
                                    fragmentVideoSurro.onButtonPressed(Uri.parse("back_button"));
                                }
                                break;
                        }
                    } else if(isAppVisible) { // InApp was opened or resumed
                        // The incoming screen is shown only while the activity is visible;
                        // otherwise the broadcast is dropped.
                        showHideVideoConnectionOverlay(true);

                        fragmentIncoming = IncomingConnectionFragment.Companion.newInstance(Integer.parseInt(intent.getStringExtra("userId")));
                        fragmentManager.beginTransaction()
                                .setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
                                .replace(R.id.mainFragmentVideo, fragmentIncoming)
                                .commitAllowingStateLoss();
                    }
                }
            }
        };
        registerOwnReceiver(receiverIncomingConnection, new IntentFilter("incoming_connection"));

        BroadcastReceiver receiverNetwork = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the active network on every connectivity broadcast and reports connected
                // or disconnected to the live video fragments.
                NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    networkConnected(activeNetwork);
                } else {
                    networkDisconnected();
                }
            }
        };
        // Registered without OWN_BROADCAST because the system sends this broadcast, but still
        // added to the list so onDestroy unregisters it.
        registerReceiver(receiverNetwork, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registeredReceivers.add(receiverNetwork);

        // The two local receivers are registered with LocalBroadcastManager, not in
        // registeredReceivers, and onDestroy unregisters them separately.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverClearLock, new IntentFilter("clear_lock_filter")
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiverMediaList, new IntentFilter("media_list_permission_filter")
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Lets the layout extend under the system bars while keeping the insets stable.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        // The task moves behind other apps, and the same intent is then started again from the
        // application context.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
            getApplicationContext().startActivity(getIntent());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // On API 27 and up the activity may appear over the lock screen and turns the screen
            // on when it starts.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        // Loads the Cordova start page into appView.
        loadUrl(launchUrl);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The launching intent takes the same path as later ones, so a notification that started
        // the app is handled too. A broadcast sent here reaches the main-thread receivers only
        // after onCreate returns, by which time fragmentManager is set.
        onNewIntent(getIntent());

        try {
            // Any failure to start the service is ignored.
            startService(new Intent(MainActivity.this, OnClearFromRecentService.class));
        } catch(Exception e) {
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Groups are created first, then channels that refer to them by id; creating a channel
            // that already exists with the same settings has no effect, so this block runs on
            // every start.
            NotificationChannelGroup channelGroupChat = new NotificationChannelGroup("chat", "Chat");
            notifyMgr.createNotificationChannelGroup(channelGroupChat);

            NotificationChannelGroup channelGroupRanking =
                    new NotificationChannelGroup("ranking", "Ranking");
            notifyMgr.createNotificationChannelGroup(channelGroupRanking);

            NotificationChannelGroup channelGroupPromoCoin =
                    new NotificationChannelGroup("promo_coin", "PromoCoin");
            notifyMgr.createNotificationChannelGroup(channelGroupPromoCoin);

            NotificationChannelGroup channelGroupConnection =
                    new NotificationChannelGroup("connection", "Transmission notification");
            notifyMgr.createNotificationChannelGroup(channelGroupConnection);

            NotificationChannelGroup channelGroupNotification =
                    new NotificationChannelGroup("notification", "Notification");
            notifyMgr.createNotificationChannelGroup(channelGroupNotification);


            NotificationChannel mChannelChat =
                    new NotificationChannel("chat_messages", "Chat Messages", NotificationManager.IMPORTANCE_HIGH);
            mChannelChat.setGroup("chat");
            notifyMgr.createNotificationChannel(mChannelChat);

            NotificationChannel mChannelRanking = new NotificationChannel("ranking_messages",
                    "Ranking Messages",
                    NotificationManager.IMPORTANCE_HIGH);
            mChannelRanking.setGroup("ranking");
            notifyMgr.createNotificationChannel(mChannelRanking);

            NotificationChannel mChannelPromoCoin = new NotificationChannel("promo_coin_messages",
                    "PromoCoin Messages",
                    NotificationManager.IMPORTANCE_HIGH);
            mChannelPromoCoin.setGroup("promo_coin");
            notifyMgr.createNotificationChannel(mChannelPromoCoin);


            NotificationChannel mChannelConnection =
                    new NotificationChannel("connection_messages",
                            "Transmission Messages",
                            NotificationManager.IMPORTANCE_HIGH);
            mChannelConnection.setGroup("connection");

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            // Incoming-connection notifications play the bundled ringtone with ringtone usage.
            mChannelConnection.setSound(Uri.parse("android.resource://" + this.getPackageName() + "/" + R.raw.ringtone), attributes);
            notifyMgr.createNotificationChannel(mChannelConnection);

            NotificationChannel mChannelConnectionTimer =
                    new NotificationChannel("connection_timer",
                            "Transmission Timer",
                            NotificationManager.IMPORTANCE_HIGH);
            mChannelConnectionTimer.setGroup("connection");
            // Timer notifications are silent.
            mChannelConnectionTimer.setSound(null, null);
            notifyMgr.createNotificationChannel(mChannelConnectionTimer);

            NotificationChannel mChannelInPersonMeeting =
                    new NotificationChannel("in_person_messages",
                            "In Person Messages",
                            NotificationManager.IMPORTANCE_HIGH);
            mChannelInPersonMeeting.setGroup("connection");
            notifyMgr.createNotificationChannel(mChannelInPersonMeeting);

            NotificationChannel mChannelNotificationMessages =
                    new NotificationChannel("notification_messages",
                            "Notification Messages",
                            NotificationManager.IMPORTANCE_HIGH);
            mChannelNotificationMessages.setGroup("notification");
            notifyMgr.createNotificationChannel(mChannelNotificationMessages);

            // With IMPORTANCE_NONE, notifications on this channel are not shown to the user.
            NotificationChannel mChannelNotificationService =
                    new NotificationChannel("notification_service",
                            "Notification Serive",
                            NotificationManager.IMPORTANCE_NONE);
            mChannelNotificationService.setGroup("notification");
            notifyMgr.createNotificationChannel(mChannelNotificationService);
        }

        // Container for the video fragments; it is added to the web view's parent after the web
        // view, so it draws on top of it and fills it.
        fragmentContainerView = new FrameLayout(this);
        fragmentContainerView.setId(R.id.mainFragmentVideo);

        ((ViewGroup) appView.getEngine().getView().getParent()).addView(fragmentContainerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        // Set last; the receivers run on the main thread, so none can reach fragmentManager before
        // onCreate ends.
        fragmentManager = getSupportFragmentManager();

        // If a pending incoming intent is still set at this point, it is handled too.
        if(MainActivity.incomingIntent != null) {
            onNewIntent(MainActivity.incomingIntent);
        }
    }

    /**
     * registerReceiver with a broadcast permission delivers only broadcasts whose sender holds
     * OWN_BROADCAST, and the null handler runs onReceive on the main thread; the list lets
     * onDestroy unregister each receiver.
     */
    private void registerOwnReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter, OWN_BROADCAST, null);
        registeredReceivers.add(receiver);
    }

    /**
     * Asks Firebase Dynamic Links for a link in the current intent, with listeners tied to this
     * activity. On success the last path segment, for example abc123 for a link ending in
     * /p/abc123, is saved as {"share_profile": "abc123"} and share_profile_show fires; a link with
     * no path segments does nothing, and failures are ignored.
     */
    private void onDynamicLink() {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();

                            List<String> segmentsList = deepLink.getPathSegments();
                            String paramAction = segmentsList.isEmpty() ? "" : segmentsList.get(segmentsList.size() - 1);
                            if(paramAction.length() > 0) {
                                SharedPreferences prefs = getBaseContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("share_profile", "{\"share_profile\": \"" + paramAction + "\"}");
                                // commit writes synchronously, so the value is stored before the
                                // web event fires.
                                editor.commit();
                                shareProfileShow();
                            }
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                    }
                });
    }

    /* HANDLE CLICKING UP NOTIFICATION */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes this intent the one onDynamicLink reads through getIntent.
        super.onNewIntent(intent);
        setIntent(intent);

        onDynamicLink();

        /* DEEP-LINK*/
        if(intent != null) {
            String deepLinkAction = intent.getAction();
            Uri deepLinkData = intent.getData();
            // A VIEW intent with data is treated as a profile deep link: the full URI is saved
            // under share_profile_deep_link and share_profile_show_deep_link fires.
            if (deepLinkAction != null && Intent.ACTION_VIEW.equals(deepLinkAction) && deepLinkData != null) {
                SharedPreferences prefs = getBaseContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("share_profile_deep_link", "{\"share_profile\": \"" + deepLinkData.toString() + "\"}");
                editor.commit();
                shareProfileShowDeepLink();
            }
        }


        // Connection and in-person notifications may open over the lock screen and turn the screen
        // on.
        if(
                (intent.hasExtra("in_person_messages") || intent.hasExtra("connection_messages"))
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
        ) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        if (intent.hasExtra("canceled_connection")) {
            // JSONObject.quote turns the extra's JSON text into a quoted, escaped JS string, and
            // JSON.parse turns it back into an object in the page. Example: the text {"id":5}
            // arrives in the page as the object with id 5.
            final String js = "cordova.plugins.notification.local.fireEvent(\"canceled_connection\",JSON.parse("+JSONObject.quote(intent.getStringExtra("canceled_connection"))+"))";
            final CordovaWebView view = appView;
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript:" + js);
                }
            });
        }

        if (intent.hasExtra("in_person_messages")) {
            final String js = "cordova.plugins.notification.local.fireEvent(\"in_person_messages\",JSON.parse("+JSONObject.quote(intent.getStringExtra("in_person_messages"))+"))";
            final CordovaWebView view = appView;
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript:" + js);
                }
            });
        }

        if (intent.hasExtra("connection_messages")) {
            final String js = "cordova.plugins.notification.local.fireEvent(\"connection_messages\",JSON.parse("+JSONObject.quote(intent.getStringExtra("connection_messages"))+"))";
            final CordovaWebView view = appView;
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript:" + js);
                }
            });
        }

        // Turns a pending connection intent into a connection_prepare broadcast, which the
        // incoming_connection receiver answers by opening the surrogate video; the intent is then
        // cleared so it is sent only once.
        if(MainActivity.incomingIntent != null) {
            Intent i = new Intent("incoming_connection");
            i.putExtra("action_type", "connection_prepare");
            i.putExtra("userId", MainActivity.incomingIntent.getStringExtra("userId"));
            i.putExtra("source", MainActivity.incomingIntent.getStringExtra("source"));
            i.putExtra("priceMakeDeal", MainActivity.incomingIntent.getDoubleExtra("priceMakeDeal", 0.00));
            this.sendBroadcast(i);
            MainActivity.incomingIntent = null;
        }

        Bundle bundle = intent.getExtras();
        // Every intent with extras counts as a notification click: push defaults to {}, is saved
        // under push and fires click, and openingPush makes the next resume after an hour or more
        // skip diff1.
        if (bundle != null) {
            this.openingPush = true;

            String push = bundle.getString("push", "{}");
            final String js = "cordova.plugins.notification.local.fireEvent(\"click\",JSON.parse("+JSONObject.quote(push)+"))";
            SharedPreferences prefs = getBaseContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("push", push);
            editor.commit();

            final CordovaWebView view = appView;
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl("javascript:" + js);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        MainActivity.showingIncomingConnection = false;
        MainActivity.isAppVisible = false;
        MainActivity.isAppStarted = false;

        // Drops the module and receiverId keys when present and always push, committing
        // synchronously before teardown.
        SharedPreferences prefs = getBaseContext().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String module = prefs.getString("module", "null");
        if(!module.equals("null")) {
            editor.remove("module");
        }
        String receiverId = prefs.getString("receiverId", "null");
        if(!receiverId.equals("null")) {
            editor.remove("receiverId");
        }
        editor.remove("push");
        editor.commit();

        NotificationManager notifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try {
            notifyMgr.cancel(99999);
        } catch (Exception e) {
        }

        // Unregisters everything that registerOwnReceiver and the network registration added.
        for (BroadcastReceiver registered : registeredReceivers) {
            unregisterReceiver(registered);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverClearLock);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverMediaList);

        super.onDestroy();
    }

    /**
     * Builds {module, type, prg} with all three values as strings; only the progress value has its
     * double quotes escaped. The progress extra must be present, since replace is called on it.
     * Example: module cover, type video and progress 40 give {"module": "cover", "type": "video",
     * "prg": "40"}.
     */
    public void uploadingContentProgress(Intent intent) {
        final String js = "cordova.plugins.notification.local.fireEvent(\"upload_progress\", {"
                +"\"module\": "+"\""+intent.getStringExtra("module")+"\""
                +", "
                +"\"type\": "+"\""+intent.getStringExtra("type")+"\""
                +", "
                +"\"prg\": "+"\""+intent.getStringExtra("progress").replace("\"", "\\\"")+"\""
                + "})";

        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Tells the page that the video recorder screen closed, with an empty payload.
     */
    public void closedActivityVideoRecorder() {
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"closed_activity_video_recorder\", {})";
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Joins the URLs into a JS array literal with ", " between items: ["a", "b"] for two items and
     * [] for an empty list; the list itself must not be null.
     */
    public void galleryNewFiles(ArrayList<String> urls) {
        String urlsString = "[";
        for(int i = 0; i < urls.size(); i++) {
            urlsString += "\""+urls.get(i)+"\"";
            if(i < urls.size() - 1) {
                urlsString += ", ";
            }
        }
        urlsString += "]";

        final String js = "cordova.plugins.notification.local.fireEvent(\"gallery_new_file\", {\"urls\": "+urlsString+"})";
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Sends the URL as a string under url, with no flip key.
     */
    public void promoVideoNewFile(final String url) {
        final String js = "cordova.plugins.notification.local.fireEvent(\"promo_video_new_file\", {\"url\": \""+url+"\"})";

        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * flip is concatenated as the literal true or false, so the page receives a boolean next to
     * the URL string.
     */
    public void promoVideoNewFile(final String url, Boolean flip) {
        final String js = "cordova.plugins.notification.local.fireEvent(\"promo_video_new_file\", {\"flip\": "+flip+", \"url\": \""+url+"\"})";

        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Sends the new cover video URL under url.
     */
    public void coverVideoNewFile(final String url) {
        final String js = "cordova.plugins.notification.local.fireEvent(\"cover_video_new_file\", {\"url\": \""+url+"\"})";

        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Sends the new cover image URL under url.
     */
    public void coverImageNewFile(final String url) {
        final String js = "cordova.plugins.notification.local.fireEvent(\"cover_image_new_file\", {\"url\": \""+url+"\"})";

        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * The URL goes under the key content, not url as in the other new-file events.
     */
    public void avatarNewFile(final String url) {
        final String js = "cordova.plugins.notification.local.fireEvent(\"avatar_new_file\", {\"content\": \""+url+"\"})";

        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Tells the page to show its loader, with an empty payload; paired with
     * hideLoaderPromoStories.
     */
    public void showLoaderPromoStories() {
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"show_loader_promo_stories\", {})";
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Tells the page to hide the loader that showLoaderPromoStories showed.
     */
    public void hideLoaderPromoStories() {
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"hide_loader_promo_stories\", {})";
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * The json extra is inserted as-is as the event payload, so it must already be a JavaScript
     * expression such as an object literal; a missing extra becomes the literal null.
     */
    public void sendInfoAboutNewPromoStories(final String json) {
        final String js = "cordova.plugins.notification.local.fireEvent(\"new_promo_stories\", "+json+")";

        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Fires payment_done with an empty payload; paymentDoneFondy below does the same for the
     * second payment broadcast.
     */
    public void paymentDone() {
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"payment_done\", {})";
                view.loadUrl("javascript:" + js);
            }
        });
    }

    public void paymentDoneFondy() {
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"payment_done_fondy\", {})";
                view.loadUrl("javascript:" + js);
            }
        });
    }

    public void shareInstagramCreated() {
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"share_instagram_created\", {})";
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Fires promo_video_uploaded with an empty payload when the content_uploaded broadcast names
     * promo_video.
     */
    public void promoVideoUploaded() {
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"promo_video_uploaded\", {})";
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * order_position is sent as a quoted string, even when it holds a number.
     */
    public void coverVideoUploaded(String orderPosition) {
        final String js = "cordova.plugins.notification.local.fireEvent(\"cover_video_uploaded\", {\"order_position\": \""+orderPosition+"\"})";

        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Fires app_surrogate_video_twice with an empty payload for the appSurrogateVideoTwice
     * broadcast.
     */
    public void appSurrogateVideoTwice() {
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"app_surrogate_video_twice\", {})";
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * The code goes in unquoted, so the page receives a number, while the module name is quoted.
     */
    public void uploadError(String moduleName, Integer code) {
        final String js = "cordova.plugins.notification.local.fireEvent(\"upload_error\", {\"module\": \""+moduleName+"\", \"code\": "+code+"})";

        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * All four values are sent as quoted strings, so a dark_mode of true arrives as the string
     * "true".
     */
    public void masterLogin(String token, String userId, String darkMode, String applicationLanguage) {
        final String js = "cordova.plugins.notification.local.fireEvent(\"master_login\", {"
                +"\"token\": \""+token+"\", "
                +"\"user_id\": \""+userId+"\", "
                +"\"dark_mode\": \""+darkMode+"\", "
                +"\"application_language\": \""+applicationLanguage+"\""
                +"})";

        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * Fires master_logout with an empty payload for the master_logout module of content_uploaded.
     */
    public void masterLogout() {
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"master_logout\", {})";
                view.loadUrl("javascript:" + js);
            }
        });
    }

    public void shareProfileShow() {
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"share_profile_show\", {})";
                view.loadUrl("javascript:" + js);
            }
        });

        // Replacing the activity intent with an empty one means later getIntent reads no longer
        // see the link that was just handled.
        setIntent(new Intent());
    }

    /**
     * Same as shareProfileShow, for the deep-link event saved by onNewIntent.
     */
    public void shareProfileShowDeepLink() {
        final CordovaWebView view = appView;
        ((Activity) view.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = "cordova.plugins.notification.local.fireEvent(\"share_profile_show_deep_link\", {})";
                view.loadUrl("javascript:" + js);
            }
        });

        setIntent(new Intent());
    }

    /**
     * Passes the fragment's Uri message to both video fragments; whichever one is null is skipped.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
        if(fragmentVideoClient != null) {
            fragmentVideoClient.onFragmentInteraction(uri);
        }

        if(fragmentVideoSurro != null) {
            fragmentVideoSurro.onFragmentInteraction(uri);
        }

    }

    /**
     * Explains missing permissions with the permissionCameraMicrophone text; the positive button
     * opens this app's details page in system settings, and both buttons close the dialog.
     */
    @Override
    public void showMissingPermissionsDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.permissionCameraMicrophone));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.tak),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);

                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(getString(R.string.zamknij),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Passes the amount to whichever video fragment exists.
     */
    @Override
    public void onSendCashListener(double amount) {
        if(fragmentVideoClient != null) {
            fragmentVideoClient.onSendCashListener(amount);
        }

        if(fragmentVideoSurro != null) {
            fragmentVideoSurro.onSendCashListener(amount);
        }
    }

    /**
     * Called by the network receiver; passes the connected network to both video fragments when
     * present.
     */
    @Override
    public void networkConnected(NetworkInfo activeNetwork) {
        if(fragmentVideoClient != null) {
            fragmentVideoClient.networkConnected(activeNetwork);
        }

        if(fragmentVideoSurro != null) {
            fragmentVideoSurro.networkConnected(activeNetwork);
        }
    }

    /**
     * Called by the network receiver when no network is connected; informs both video fragments
     * when present.
     */
    @Override
    public void networkDisconnected() {
        if(fragmentVideoClient != null) {
            fragmentVideoClient.networkDisconnected();
        }

        if(fragmentVideoSurro != null) {
            fragmentVideoSurro.networkDisconnected();
        }
    }

    /**
     * Passes the chat-click callback to whichever video fragment exists.
     */
    @Override
    public void onChatMessageClickable() {
        if(fragmentVideoClient != null) {
            fragmentVideoClient.onChatMessageClickable();
        }

        if(fragmentVideoSurro != null) {
            fragmentVideoSurro.onChatMessageClickable();
        }
    }

    /**
     * Stamps every user interaction so that onUserLeaveHint can tell a user-driven leave, such as
     * pressing Home, which Android precedes with onUserInteraction, from other leaves.
     */
    @Override
    public void onUserInteraction() {
        userInteractionTime = System.currentTimeMillis();
        super.onUserInteraction();
    }

    @Override
    protected void onUserLeaveHint() {
        long currentTime = System.currentTimeMillis();
        long interactionDiff = currentTime - userInteractionTime;
        super.onUserLeaveHint();

        // Example: onUserInteraction at t and onUserLeaveHint 10 ms later give 10 < 100, so
        // picture-in-picture is requested; a leave with no interaction in the last 100 ms requests
        // nothing.
        if(interactionDiff < 100) {
            if (fragmentVideoSurro != null) {
                fragmentVideoSurro.onFragmentInteraction(Uri.parse("pipEnable"));
            }
            if (fragmentVideoClient != null) {
                fragmentVideoClient.onFragmentInteraction(Uri.parse("pipEnable"));
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Both video fragments see every touch, together with the focused view, before normal
        // dispatch; the return value comes only from the default dispatch.
        if(fragmentVideoClient != null) {
            fragmentVideoClient.onDispatchTouchEvent(ev, getCurrentFocus());
        }

        if(fragmentVideoSurro != null) {
            fragmentVideoSurro.onDispatchTouchEvent(ev, getCurrentFocus());
        }

        return super.dispatchTouchEvent( ev );
    }

    /**
     * A configuration change can bring back the system locale, so the saved translator language is
     * applied again with the same steps as the connection receivers.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        SharedPreferences prefs = appContext.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration conf = getResources().getConfiguration();
        String language = prefs.getString("translator", "en");
        language = language.replace("\"", "");
        language = language.toLowerCase();
        Locale locale = new Locale(language);
        conf.setLocale(locale);
        getResources().updateConfiguration(conf, dm);
        Locale.setDefault(locale);
    }

    /**
     * Local receiver for clear_lock_filter that acts only on API 27 and up: wakeup asks the system
     * to dismiss the keyguard when it is locked, true stops showing over the lock screen and false
     * shows over it again. The clear_lock extra must be present; any other value does nothing.
     */
    public BroadcastReceiver receiverClearLock = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String value = intent.getStringExtra("clear_lock");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    if (value.equals("wakeup")) {
                        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                        if (keyguardManager.inKeyguardRestrictedInputMode()) {
                            keyguardManager.requestDismissKeyguard(MainActivity.this, null);
                        }
                    } else if (value.equals("true")) {
                        setShowWhenLocked(false);
                    } else if (value.equals("false")) {
                        setShowWhenLocked(true);
                    }
                }
            }
        }
    };

    /**
     * Local receiver for media_list_permission_filter: marks the media list as pending, then
     * either requests the storage permissions or opens the list directly.
     */
    public BroadcastReceiver receiverMediaList = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                MainActivity.this.shouldStartMediaList = true;

                MainActivity.this.askForMultiplePermissions();
            }
        }
    };
}
