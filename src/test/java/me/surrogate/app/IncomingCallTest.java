/*
 * Covers the callee's side of an incoming call. The test opens its own socket as the caller, asks
 * for the call, and then checks both what that socket hears and what the Store records. call
 * creates both users, saves the callee's id and token where the app reads them at startup, and
 * subscribes the caller's socket to both users' global rooms. open and openLoaded show the
 * incoming screen through the Clearnotification plugin, while other tests send the accept or
 * cancel notification broadcasts instead. Several tests stop TestBackend so the app's loads or its
 * disconnect check fail, and restart it in finally so later tests still have a backend.
 */
package me.surrogate.app;

import static me.surrogate.app.SurroCallTest.run;
import static me.surrogate.app.SurroCallTest.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import me.surrogate.app.activities.VideoConnection.fragments.IncomingConnectionFragment;
import me.surrogate.app.activities.VideoConnection.fragments.VideoSurroFragment;
import me.surrogate.app.helpers.Configuration;
import me.surrogate.app.listeners.NotificationAcceptBroadcastReceiver;
import me.surrogate.app.listeners.NotificationCancelBroadcastReceiver;
import me.surrogate.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = TestBackend.store();
    /** The caller's socket (in its own and the callee's room): last payload by event. */
    private final Map<String, JSONObject> events = new ConcurrentHashMap<>();
    private Socket caller;
    private ActivityController<MainActivity> controller;
    private Store.User from, me;

    @Before
    public void setUp() {
        // Gives every data source empty media info, so ShadowMediaPlayer accepts the ringtone and
        // lets it start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // A static flag, so it is cleared before each test in case an earlier test left it set.
        MainActivity.showingIncomingConnection = false;
    }

    @After
    public void tearDown() {
        if (caller != null) caller.close();
        // Takes the activity through pause, stop and destroy, so its sockets and timers stop
        // before the next test.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Caller and callee, the callee signed in as the web app does, the call asked for on the caller's socket. */
    private void call(String callerRole, String calleeRole, boolean grant) throws Exception {
        // The nanoTime suffix keeps nicks and emails unique across tests that share one store.
        String n = "in" + System.nanoTime();
        // The caller starts with 100 in the wallet and the callee with 0.
        from = store.addUser(n + "a", n + "a@example.com", "pass", callerRole, 36, 100);
        me = store.addUser(n + "b", n + "b@example.com", "pass", calleeRole, 36, 0);
        // Both values are saved as JSON strings, quotes included. commit writes them at once, so
        // they are in place before the activity launches.
        app.getSharedPreferences("NativeStorage", 0).edit().putString("user_id", "\"" + me.id + "\"")
                .putString("token", "\"" + store.issueToken(me.id) + "\"").commit();
        // Without the grant, the screen has to ask for the camera and microphone, which one test
        // relies on.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        IO.Options options = new IO.Options();
        options.forceNew = true;
        // Websocket only, because emits made while the transport upgrades from polling can be
        // lost.
        options.transports = new String[]{"websocket"}; // emits made during a polling upgrade can get lost
        caller = IO.socket(Configuration.Companion.getSOCKET_URL(), options);
        for (String event : Arrays.asList("connection-accept", "connection-accepted", "connection-prepare",
                "connection-cancel", "connection-canceled-my-devices", "user-status-change")) {
            // Only the last payload of each event is kept; a later one with the same name
            // overwrites it.
            caller.on(event, args -> events.put(event, (JSONObject) args[0]));
        }
        caller.connect();
        // Joining the callee's room as well lets the caller's socket hear what the callee's screen
        // sends there.
        caller.emit("subscribe", new JSONObject().put("room", "global_" + from.id).put("user", from.id));
        caller.emit("subscribe", new JSONObject().put("room", "global_" + me.id));
        caller.emit("connection-request", new JSONObject().put("caller", from.id).put("receiver", me.id));
        // Waits until the store has the call, so the screen opened afterwards finds it.
        run(() -> store.activeConnection(from.id, me.id) != null);
    }

    private MainActivity open() throws Exception {
        controller = CordovaHost.launch();
        MainActivity activity = controller.get();
        // The plugin argument is "open_incoming_connection," followed by the caller's id.
        CordovaHost.exec(activity, "Clearnotification", "clear", new JSONArray().put("open_incoming_connection," + from.id));
        run(() -> screen(activity) instanceof IncomingConnectionFragment);
        return activity;
    }

    /** Opened, with the caller's nick and the price shown: both accounts and the call loaded. */
    private MainActivity openLoaded() throws Exception {
        MainActivity activity = open();
        // The nick comes from the caller's profile and the price from the call, so waiting for
        // both means every load has finished.
        run(() -> text(activity, R.id.txtWaitingUsername).equals(from.nick)
                && text(activity, R.id.txtWaitingPricePerMinute).equals("$0.6/min"));
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns an empty string for a missing view, so polling goes on instead of failing on
        // null.
        return view == null ? "" : view.getText().toString();
    }

    private static boolean canceledShown(MainActivity activity) {
        return text(activity, R.id.textViewIncomingInformation).equals(activity.getString(R.string.polaczenieAnulowane));
    }

    private void cancelFromCaller() throws Exception {
        // Emitting before the screen's socket is in the room would send the cancel to nobody.
        run(() -> store.isOnline(me.id)); // the screen's socket has joined the callee's room
        caller.emit("connection-cancel", new JSONObject().put("room", "global_" + me.id)
                .put("caller", "" + from.id).put("receiver", "" + me.id));
    }

    /** Caller and the callee's other devices told, canceled call saved, statuses freed. */
    private void assertDeclined(int user1, int user2) throws Exception {
        awaitEvents("connection-cancel", "connection-canceled-my-devices", "user-status-change");
        assertEquals("" + me.id, events.get("connection-cancel").getString("receiver"));
        assertEquals("" + me.id, events.get("connection-canceled-my-devices").getString("caller"));
        JSONObject status = events.get("user-status-change");
        // Joined into one string, so a failure shows all three fields together.
        assertEquals(user1 + " " + user2 + " free", status.get("user1") + " " + status.get("user2") + " " + status.get("status"));
        // A declined call leaves a video notification from the callee to the caller.
        run(() -> store.notifications().stream().anyMatch(n -> n.sender == me.id && n.user == from.id && n.connectionType.equals("video")));
    }

    /** Caller and the callee's other devices told, shared room smaller id first, surrogate taken. */
    private void assertAccepted() throws Exception {
        awaitEvents("connection-accept", "connection-accepted", "connection-prepare", "user-status-change");
        assertEquals("" + me.id, events.get("connection-accept").getString("receiver"));
        assertEquals(me.id, events.get("connection-accepted").getInt("caller"));
        assertEquals(from.id + "_" + me.id, events.get("connection-prepare").getString("_room"));
        // Accepting marks the surrogate as taken.
        assertEquals("taken", store.user(me.id).status);
    }

    @Test
    public void pluginRingsShowsCallerAndCallerCancelClosesIn3s() throws Exception {
        call("client", "surro", true);
        // Set before the screen opens, so it loads this image as the caller's avatar.
        from.path = avatar();
        MainActivity activity = openLoaded();
        // The ringtone player is private, so it is read by reflection.
        Field player = IncomingConnectionFragment.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        MediaPlayer ring = (MediaPlayer) player.get(screen(activity));
        assertTrue(ring.isLooping() && shadowOf(ring).getState() == ShadowMediaPlayer.State.STARTED);
        ImageView avatar = activity.findViewById(R.id.imageWaitingAvatar);
        // Width 20 shows the 30x20 upload was cropped to a 20x20 circle.
        run(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 20);

        long canceledAt = System.currentTimeMillis();
        cancelFromCaller();
        run(() -> canceledShown(activity));
        // After a cancel, the accept buttons are hidden and the ringtone is released, which the
        // next line checks as the END state.
        assertEquals(View.GONE, activity.findViewById(R.id.btnConnectionAcceptContainer).getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
        run(() -> screen(activity) == null);
        // The screen stays at least 3000 ms after the cancel, showing the canceled message until
        // then.
        assertTrue(System.currentTimeMillis() - canceledAt >= 3000);
    }

    @Test
    public void acceptTellsCallerAndOpensSurrogateCallScreen() throws Exception {
        call("client", "surro", true);
        MainActivity activity = openLoaded();
        activity.findViewById(R.id.btnConnectionAccept).performClick();
        assertAccepted();
        run(() -> screen(activity) instanceof VideoSurroFragment);
    }

    @Test
    public void declineTellsCallerFreesStatusAndCloses() throws Exception {
        call("client", "surro", true);
        MainActivity activity = openLoaded();
        activity.findViewById(R.id.btnConnectionCancel).performClick();
        // With a surrogate as the callee, both user fields name the callee, whose status is freed.
        assertDeclined(me.id, me.id);
        run(() -> screen(activity) == null);
    }

    @Test
    public void refusedCameraIsExplainedAndDeclinesTheCall() throws Exception {
        call("client", "surro", false);
        MainActivity activity = openLoaded();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // -1 is PERMISSION_DENIED for both permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        assertEquals(activity.getString(R.string.permissionCameraMicrophone),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertDeclined(me.id, me.id);
        run(() -> screen(activity) == null);
    }

    @Test
    public void notificationAcceptTellsCallerAndOpensTheCall() throws Exception {
        call("client", "surro", true);
        controller = CordovaHost.launch();
        MainActivity activity = controller.get();
        // The receivers below run with this static set to the caller.
        MainActivity.videoConnectionOtherUser = from.id;
        app.sendBroadcast(new Intent(app, NotificationAcceptBroadcastReceiver.class)
                .putExtra("userId", "" + from.id).putExtra("action", "connection_accept"));
        assertAccepted();
        // The receiver starts MainActivity on the application. newIntent delivers that intent to
        // the running activity, as Android does for an activity already on top.
        run(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        controller.newIntent(started);
        run(() -> screen(activity) instanceof VideoSurroFragment);
        // the call sets itself up (0.5 s later) while the screen is still there
        run(() -> ((VideoSurroFragment) screen(activity)).btnVideoConnectionAccept.getVisibility() == View.GONE);
    }

    @Test
    public void notificationAcceptGoesOnWhenTheDisconnectCheckFails() throws Exception {
        call("client", "surro", true);
        MainActivity.videoConnectionOtherUser = from.id;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        app.sendBroadcast(new Intent(app, NotificationAcceptBroadcastReceiver.class)
                .putExtra("userId", "" + from.id).putExtra("action", "connection_accept"));
        main.idle();
        try {
            // Each pass waits until a server answer has been posted to the main looper, then runs
            // it. The backend is stopped before the second answer is handled, so the disconnect
            // check that follows it fails.
            for (int answer = 0; answer < 2; answer++) { // my account, then the caller's profile
                long end = System.currentTimeMillis() + 10000;
                while (main.isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
                if (answer == 1) TestBackend.get().stop(); // the disconnect check then fails
                main.idle();
            }
            run(() -> shadowOf(app).peekNextStartedActivity() != null);
        } finally {
            TestBackend.get().start();
        }
        Intent started = shadowOf(app).getNextStartedActivity();
        // The accept still goes ahead, with the flag and the caller's id as extras.
        assertTrue(started.getBooleanExtra("incoming_connection_accepted", false));
        assertEquals("" + from.id, started.getStringExtra("userId"));
    }

    @Test
    public void notificationCancelTellsCallerAndFreesStatus() throws Exception {
        call("client", "surro", true);
        MainActivity.videoConnectionOtherUser = from.id;
        app.sendBroadcast(new Intent(app, NotificationCancelBroadcastReceiver.class)
                .putExtra("userId", "" + from.id).putExtra("action", "connection_cancel"));
        assertDeclined(me.id, me.id);
    }

    @Test
    public void statusTitleDecidesWhoseStatusIsFreed() throws Exception {
        // Roles swapped: the callee is a client, so the status freed below is the caller's, the
        // surrogate's.
        call("surro", "client", true);
        MainActivity activity = openLoaded();
        activity.findViewById(R.id.btnConnectionCancel).performClick();
        assertDeclined(from.id, from.id);
    }

    @Test
    public void failedDisconnectCheckIsRetried() throws Exception {
        call("client", "surro", true);
        // The call is canceled before the screen opens. Its first disconnect check fails with the
        // backend down, so only a retry after the restart can show the canceled message.
        store.cancel(store.activeConnection(from.id, me.id));
        MainActivity activity;
        TestBackend.get().stop();
        try {
            activity = open();
            idle(1000);
        } finally {
            TestBackend.get().start();
        }
        run(() -> canceledShown(activity));
    }

    @Test
    public void cancelTapAfterTheProfilesFailedToLoadStillDeclines() throws Exception {
        call("client", "surro", true);
        MainActivity activity;
        TestBackend.get().stop();
        try {
            activity = open();
            idle(1000); // the account and the caller's profile have failed
        } finally {
            TestBackend.get().start();
        }
        activity.findViewById(R.id.btnConnectionCancel).performClick();
        // The cancel tap still records the declined notification, even though the profiles never
        // loaded.
        run(() -> store.notifications().stream().anyMatch(n -> n.sender == me.id && n.user == from.id && n.connectionType.equals("video")));
        run(() -> screen(activity) == null);
    }

    @Test
    public void callCanceledBeforeOpeningClosesOnce() throws Exception {
        call("client", "surro", true);
        store.cancel(store.activeConnection(from.id, me.id));
        MainActivity activity = open();
        run(() -> canceledShown(activity));
        // Both the missing call and the canceled disconnect check lead to a close. Each close
        // happens 3 s later, and after both the screen must still be gone.
        idle(1000); // the call (gone) and the disconnect check (canceled) have both come back
        Thread.sleep(3000); // both would close together
        ShadowLooper.idleMainLooper();
        assertNull(screen(activity));
    }

    @Test
    public void cancelTapAfterCallerCanceledClosesAtOnce() throws Exception {
        call("client", "surro", true);
        MainActivity activity = openLoaded();
        cancelFromCaller();
        run(() -> canceledShown(activity));
        // After the caller's cancel, a tap closes the screen without the 3-second wait.
        activity.findViewById(R.id.btnConnectionCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(screen(activity));
    }

    private void awaitEvents(String... names) throws InterruptedException {
        // Returns only once every named event has arrived at least once.
        run(() -> events.keySet().containsAll(Arrays.asList(names)));
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Waits in real time through run, so work posted while waiting can still be handled.
        run(() -> System.currentTimeMillis() >= end);
    }

    /** A 30x20 image the backend serves; the circle crop makes it 20x20. */
    private String avatar() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An empty 30x20 PNG, encoded in memory.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        Store.UploadedFile file = new Store.UploadedFile();
        file.contentType = "image/png";
        file.data = png.toByteArray();
        Store.Upload upload = new Store.Upload();
        upload.files.add(file);
        // The URL points at the first file of the new upload on the backend's API.
        return Configuration.Companion.getAPI_URL() + "/uploads/" + store.addUpload(upload).id + "/0";
    }
}
