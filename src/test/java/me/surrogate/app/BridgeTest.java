/*
 * Drives MainActivity under Robolectric to check the bridge between native Android events and the
 * Cordova web app. Two shadows record side effects: JsProbe keeps each URL the web view loads, so
 * a fired event shows up as a fireEvent script URL, and KeyguardProbe keeps the activity that
 * asked to dismiss the keyguard. Native commands go through CordovaHost.exec on the
 * Clearnotification plugin's clear action, with the command as its only argument. Values handed
 * between native code and the web app live in the NativeStorage shared preferences. Each test
 * clears the loaded-URL list first, and fired idles the main looper before looking, so queued work
 * has run.
 */
package me.surrogate.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.*;
import android.os.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;
import com.google.firebase.provider.FirebaseInitProvider;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import me.surrogate.app.activities.PhotoViewerActivity;

/** Opening the app, the web app's events and the Clearnotification commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.JsProbe.class, BridgeTest.KeyguardProbe.class})
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Keeps what the web view loads: each fireEvent is one. */
    @Implements(WebView.class)
    public static class JsProbe extends ShadowWebView {
        /**
         * Static because Robolectric creates the shadow instance, so the test reaches the record
         * only through the class.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    /** The system side of requestDismissKeyguard: remembers who asked. */
    @Implements(KeyguardManager.class)
    public static class KeyguardProbe extends ShadowKeyguardManager {
        static Activity asked;

        @Implementation
        protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
            // The callback is never called, so a test sees only that the request was made.
            asked = activity;
        }
    }

    // Overrides the two connectivity callbacks without calling super, so it records the order of
    // reports instead of running the real handlers.
    public static class NetworkProbe extends MainActivity {
        final List<String> reports = new ArrayList<>();

        @Override
        public void networkConnected(NetworkInfo activeNetwork) {
            reports.add("connected");
        }

        @Override
        public void networkDisconnected() {
            reports.add("disconnected");
        }
    }

    @Before
    public void clearProbes() {
        // The list is static, so without this an earlier test's loads could satisfy fired.
        JsProbe.loaded.clear();
    }

    // True if the web view loaded exactly this fireEvent call; args must match the generated text
    // character for character, spaces included.
    private static boolean fired(String args) {
        ShadowLooper.idleMainLooper();
        return JsProbe.loaded.contains("javascript:cordova.plugins.notification.local.fireEvent(" + args + ")");
    }

    // Runs one command through the plugin, then idles the main looper so posted work is done
    // before the caller checks; the result may be null.
    private static PluginResult clear(Activity activity, String command) throws Exception {
        PluginResult result = CordovaHost.exec((MainActivity) activity, "Clearnotification", "clear", new JSONArray().put(command));
        ShadowLooper.idleMainLooper();
        return result;
    }

    private SharedPreferences prefs() {
        // Values here are JSON text, so a plain string is stored with its quotes, as the tests
        // below do.
        return app.getSharedPreferences("NativeStorage", 0);
    }

    /** A link as Firebase hands it on: the deep link and the extra getDynamicLink(intent) reads. */
    private static Intent dynamicLink(String deepLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // Puts the link data under the extra the Firebase library reads, so the activity treats
        // the intent as a dynamic link.
        SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, deepLink, 0, 0L, null, null),
                intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
        return intent;
    }

    @Test
    public void openedFromNotificationDeepLinkOrDynamicLinkStoresItsPreferenceAndFiresItsEvent() {
        String push = "{\"module\": \"chat\", \"chat_id\": 42}";
        // A push extra is both stored verbatim and fired as a click event.
        CordovaHost.launch(new Intent(app, MainActivity.class).putExtra("push", push));
        assertEquals(push, prefs().getString("push", null));
        // the extra reaches the web app as a string that it parses, never as script
        assertTrue(fired("\"click\",JSON.parse(\"{\\\"module\\\": \\\"chat\\\", \\\"chat_id\\\": 42}\")"));

        // A plain view intent with a web URL is handled as a profile deep link: its URL is stored
        // and the deep-link event fires.
        CordovaHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://surrogate.me/ana")));
        assertEquals("{\"share_profile\": \"https://surrogate.me/ana\"}", prefs().getString("share_profile_deep_link", null));
        assertTrue(fired("\"share_profile_show_deep_link\", {}"));

        // a Firebase dynamic link, here to the running app
        CordovaHost.launch().newIntent(dynamicLink("https://surrogate.me/share/18"));
        // For a link ending in share/18 only 18 is stored, under a different key than the deep
        // link above.
        assertTrue(fired("\"share_profile_show\", {}"));
        assertEquals("{\"share_profile\": \"18\"}", prefs().getString("share_profile", null));
    }

    @Test
    public void broadcastsReachTheWebAppWithTheirValues() {
        MainActivity a = CordovaHost.launch().get();
        ArrayList<String> urls = new ArrayList<>(List.of("/g/1.jpg", "/g/2.jpg"));
        // Each row pairs a broadcast with the exact event it must fire; progress is renamed prg,
        // and for content_uploaded the module extra becomes the event name while inputModuleName
        // becomes the module field.
        Object[][] cases = {
            {new Intent("payment_done"), "\"payment_done\", {}"},
            {new Intent("gallery_new_file").putStringArrayListExtra("urls", urls), "\"gallery_new_file\", {\"urls\": [\"/g/1.jpg\", \"/g/2.jpg\"]}"},
            {new Intent("upload_progress").putExtra("module", "gallery").putExtra("type", "image").putExtra("progress", "{\"p\":4}"),
                "\"upload_progress\", {\"module\": \"gallery\", \"type\": \"image\", \"prg\": \"{\\\"p\\\":4}\"}"},
            {new Intent("content_uploaded").putExtra("module", "upload_error").putExtra("inputModuleName", "cover_video").putExtra("code", 413),
                "\"upload_error\", {\"module\": \"cover_video\", \"code\": 413}"},
        };
        for (Object[] c : cases) {
            a.sendBroadcast((Intent) c[0]);
            // The expected text doubles as the failure message, so a failing row names itself.
            assertTrue((String) c[1], fired((String) c[1]));
        }
    }

    @Test
    public void receiversTakeOnlyTheAppsOwnBroadcastsAndGoWithTheActivity() throws Exception {
        ActivityController<MainActivity> controller = CordovaHost.launch();
        Intent stories = new Intent("new_promo_stories").putExtra("json", "{\"files\": 2}");
        Context otherApp = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "other.app";
            }
        };
        // Robolectric's internal send is reached by reflection because only it takes an explicit
        // sender context, here one that reports another package.
        Method send = ShadowInstrumentation.class.getDeclaredMethod("sendBroadcastWithPermission", Intent.class, String.class, Context.class, int.class);
        send.setAccessible(true);
        send.invoke(Shadow.extract(InstrumentationRegistry.getInstrumentation()), stories, null, otherApp, 0);
        // The same intent from another package fires nothing; sent by the app itself it fires.
        assertFalse(fired("\"new_promo_stories\", {\"files\": 2}"));
        app.sendBroadcast(stories);
        assertTrue(fired("\"new_promo_stories\", {\"files\": 2}"));

        // the caller's cancel of a call whose screen was never opened (the app was hidden)
        app.sendBroadcast(new Intent("incoming_connection").putExtra("action_type", "close"));
        // Idling runs the receiver; the test only needs this close to pass without throwing.
        ShadowLooper.idleMainLooper();

        // After destroy no receiver matches payment_done, so the activity unregistered its
        // broadcast receivers.
        MainActivity destroyed = controller.pause().stop().destroy().get();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("payment_done")).isEmpty());
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("clear_lock_filter").putExtra("clear_lock", "true"));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(destroyed).getShowWhenLocked());
    }

    /** Background for ms (MainActivity's recorded pause time moved back), then back: the diff events fired. */
    private static String backAfter(ActivityController<MainActivity> controller, long ms) throws Exception {
        // bgModeInit is private, so reflection reads and rewrites it.
        Field bgModeInit = MainActivity.class.getDeclaredField("bgModeInit");
        bgModeInit.setAccessible(true);
        controller.pause();
        // Moved after pause, so the time pause records is shifted back by ms, as if the app had
        // been hidden that long.
        bgModeInit.setLong(controller.get(), bgModeInit.getLong(controller.get()) - ms);
        // Cleared only now, so events fired before the resume are not counted.
        JsProbe.loaded.clear();
        controller.resume();
        String diffs = "";
        // Each diff event found is appended, so two fired together would come back as both names
        // joined.
        for (String diff : new String[]{"diff1", "diff2", "diff3"}) {
            diffs += fired("\"" + diff + "\"") ? diff : "";
        }
        return diffs;
    }

    @Test
    public void backFromBackgroundFiresTheEventOfItsSpan() throws Exception {
        ActivityController<MainActivity> controller = CordovaHost.launch();
        // Spans and their events: one hour and one second gives diff1, 15 minutes diff2, 3 minutes
        // and 6 seconds diff3, 4 seconds none.
        assertEquals("diff1", backAfter(controller, 3601000));
        assertEquals("diff2", backAfter(controller, 900000));
        assertEquals("diff3", backAfter(controller, 180000));
        assertEquals("diff3", backAfter(controller, 6000));
        assertEquals("", backAfter(controller, 4000));

        // a call that ended in picture-in-picture hides its overlay when the app comes back
        MainActivity.isPiPEnabledAfterVideoConnection = true;
        // An instant pause and resume, too short for any diff event, so only the overlay event is
        // checked.
        controller.pause().resume();
        assertTrue(fired("\"video-connection-overlay-when-pip-hide\""));
        // The resume also clears the static flag, so a later return fires no overlay event.
        assertFalse(MainActivity.isPiPEnabledAfterVideoConnection);
    }

    @Test
    public void lockScreenCommandsReachMainActivity() throws Exception {
        MainActivity activity = CordovaHost.launch().get();
        // With the keyguard reported as locked, wakeup asks the system to dismiss it, and the
        // probe records the asking activity.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setInRestrictedInputMode(true);
        clear(activity, "wakeup");
        assertSame(activity, KeyguardProbe.asked);

        // lock and unlock switch whether the activity shows over the lock screen.
        clear(activity, "lock");
        assertFalse(shadowOf(activity).getShowWhenLocked());
        clear(activity, "unlock");
        assertTrue(shadowOf(activity).getShowWhenLocked());
    }

    // Posts on the chat channel; tagExtra goes into the notification's extras, while tag is the
    // platform notification tag.
    private void post(String tag, int id, String tagExtra) {
        Bundle extras = new Bundle();
        extras.putString("tag", tagExtra);
        notifications.notify(tag, id, new NotificationCompat.Builder(app, "chat_messages")
                .setSmallIcon(R.drawable.ic_stat_onesignal_default).setExtras(extras).build());
    }

    @Test
    public void clearCancelsAGroupByItsTagExtraOrOneNotificationById() throws Exception {
        MainActivity activity = CordovaHost.launch().get();
        // Two notifications carry group names in their extras; the third has only a platform tag
        // and id 12.
        post(null, 5, "chat_messages");
        post(null, 9, "ranking_messages");
        post("tagged", 12, null);

        // The group name cancels the notification whose tag extra equals it, so 3 active become 2.
        assertEquals("{\"status\": \"ok\"}", clear(activity, "chat_messages").getStrMessage());
        assertEquals(2, notifications.getActiveNotifications().length);

        // A number is taken as an id: cancelling 12 leaves only 9.
        assertEquals("Id = 12", clear(activity, "12").getStrMessage());
        assertEquals(1, notifications.getActiveNotifications().length);
        assertEquals(9, notifications.getActiveNotifications()[0].getId());
    }

    @Test
    public void openPhotoShowsTheImageFromTheUrl() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3×2 PNG, so the width read back at the end shows that this image was displayed.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = CordovaHost.launch().get();
            // open_photo returns no result; it starts the photo viewer, whose intent is then used
            // to build a real viewer activity.
            assertNull(clear(activity, "open_photo,http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png"));
            ImageView image = Robolectric.buildActivity(PhotoViewerActivity.class, shadowOf(activity).getNextStartedActivity())
                    .setup().get().findViewById(R.id.imageViewPhotoViewer);
            // Picasso hands results on in 200 ms batches of the looper clock
            for (int i = 0; i < 400 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
                // Advancing the looper clock lets Picasso deliver, the sleep gives its download
                // thread real time, and the loop gives up after 400 rounds.
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
            }
            assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void backButtonGoesToBothCallReceivers() throws Exception {
        MainActivity activity = CordovaHost.launch().get();
        // Cleared so only the broadcasts from this command are listed.
        shadowOf(app).clearBroadcastIntents();
        clear(activity, "back_button_click");

        List<String> reached = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertEquals("back_button", sent.getStringExtra("action_type"));
            // The first receiver's enclosing class shows where it was registered.
            reached.add(sent.getAction() + " " + shadowOf(app).getReceiversForIntent(sent).get(0).getClass().getEnclosingClass().getSimpleName());
        }
        // back_button_click becomes two broadcasts in this order, both handled inside
        // MainActivity.
        assertEquals(List.of("waiting_connection MainActivity", "incoming_connection MainActivity"), reached);
    }

    @Test
    public void promoStoryKeyboardAndVibrationCommandsActOnTheDevice() throws Exception {
        // Touch mode lets the EditText below take focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MainActivity activity = CordovaHost.launch().get();
        prefs().edit().putString("downloaded_promo_story", "\"story.mp4\"").commit();
        shadowOf(app).clearBroadcastIntents();
        clear(activity, "downloaded_promo_story");
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // The file is looked up under DCIM/Camera in external storage, named by the stored value
        // without its quotes.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/story.mp4")), scan.getData());

        EditText field = new EditText(activity);
        ((FrameLayout) activity.findViewById(R.id.mainFragmentVideo)).addView(field);
        assertTrue(field.requestFocus());
        clear(activity, "clear_keyboard");
        // Clearing the keyboard also drops focus from the field.
        assertNull(activity.getCurrentFocus());

        clear(activity, "vibrate-light");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // vibrate-light is one 250 ms vibration.
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void ongoingConnectionNotificationIsPostedUpdatedAndRemovedAlsoWithTheTask() throws Exception {
        MainActivity activity = CordovaHost.launch().get();
        // Title and text are read from preferences as JSON strings; the notification shows them
        // unquoted.
        prefs().edit().putString("connection_title", "\"Call with ana\"").putString("connection_text", "\"00:01\"").commit();
        clear(activity, "connection_push_create");
        // Create, update and delete all act on the notification with id 99999.
        Notification posted = shadowOf(notifications).getNotification(99999);
        assertEquals("Call with ana", posted.extras.getString(Notification.EXTRA_TITLE));
        // Masking keeps only the ongoing bit, so other flags do not affect the check.
        assertEquals(Notification.FLAG_ONGOING_EVENT, posted.flags & Notification.FLAG_ONGOING_EVENT);
        prefs().edit().putString("connection_text", "\"00:02\"").commit();
        clear(activity, "connection_push_update");
        assertEquals("00:02", shadowOf(notifications).getNotification(99999).extras.getString(Notification.EXTRA_TEXT));
        clear(activity, "connection_push_delete");
        assertNull(shadowOf(notifications).getNotification(99999));

        // swiped from recents: the service MainActivity started clears it
        Intent started = shadowOf(app).getNextStartedService();
        // MainActivity started this service at launch; the service is then built from that same
        // intent.
        assertEquals(OnClearFromRecentService.class.getName(), started.getComponent().getClassName());
        OnClearFromRecentService service = Robolectric.buildService(OnClearFromRecentService.class, started).create().get();
        clear(activity, "connection_push_create");
        // Removing the task clears the ongoing notification, and the service stops itself.
        service.onTaskRemoved(activity.getIntent());
        assertNull(shadowOf(notifications).getNotification(99999));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void connectivityChangesAreReportedToMainActivity() {
        // Firebase is initialised through its provider before the activity is built.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "me.surrogate.app.firebaseinitprovider");
        NetworkProbe activity = Robolectric.buildActivity(NetworkProbe.class, new Intent(app, NetworkProbe.class)).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each state becomes an active Wi-Fi NetworkInfo, with the detailed state looked up by the
        // same name.
        for (NetworkInfo.State state : new NetworkInfo.State[]{NetworkInfo.State.DISCONNECTED, NetworkInfo.State.CONNECTED}) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling delivers the broadcast before the next state is set, so the reports keep
            // their order.
            ShadowLooper.idleMainLooper();
        }
        // One report for each change, disconnect first, as the states were sent.
        assertEquals(List.of("disconnected", "connected"), activity.reports);
    }
}
