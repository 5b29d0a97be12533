/*
 * Robolectric tests that follow a push from the extender job to PushJobIntentService and on to
 * started activities, posted notifications and the web view. A shadow JobScheduler records every
 * enqueued job. runJob replays the oldest recorded job by binding its service and feeding it that
 * single work item through a proxy callback. So each push() runs the extender job, and deliver()
 * then also runs the push job the extender queued. Tests first set up state (sign-in values in
 * NativeStorage, backend chats and connections, MainActivity's static flags), then check what was
 * started, posted or loaded. The recorded queue and the static flags live across tests, so both
 * are reset before each one.
 */
package me.surrogate.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.Pair;
import android.webkit.WebView;

import androidx.core.app.JobIntentService;

import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import me.surrogate.app.helpers.Configuration;
import me.surrogate.app.listeners.NotificationAcceptBroadcastReceiver;
import me.surrogate.app.listeners.NotificationCancelBroadcastReceiver;
import me.surrogate.backend.Store;

/** A push delivered to NotificationExtenderSilent and handled by PushJobIntentService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.RecordingJobScheduler.class)
public class PushTest {
    /** Robolectric's JobScheduler, keeping the work the app enqueues so that it can be run. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static because Robolectric, not the test, creates the shadow; it outlives each test and
         * reset() empties it. Pairs are queued in enqueue order and runJob takes them from the
         * head.
         */
        static final ConcurrentLinkedQueue<Pair<JobInfo, JobWorkItem>> WORK = new ConcurrentLinkedQueue<>();

        /**
         * Records the job and its work, then still calls the shadow's own enqueue so its
         * bookkeeping and return value stay as before.
         */
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            WORK.add(new Pair<>(job, work));
            return super.enqueue(job, work);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Store store = TestBackend.store();
    /**
     * Values written here are JSON string literals with their quotes included, so a user id 4 is
     * stored as "4" with the quote marks.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    @Before
    public void reset() {
        // Jobs and static flags left over from one test would otherwise change what the next test
        // sees.
        RecordingJobScheduler.WORK.clear();
        MainActivity.showingIncomingConnection = MainActivity.isAppStarted = MainActivity.isAppVisible = false;
        MainActivity.incomingIntent = null;
        Configuration.Companion.setNEW_CONNECTION(false);
    }

    /** Runs the next enqueued job as JobScheduler does: service bound, job started, work handed out. */
    private void runJob(Class<? extends Service> service) throws Exception {
        // Takes the oldest recorded job (NoSuchElementException if none was enqueued) and checks
        // it targets the expected service.
        Pair<JobInfo, JobWorkItem> job = RecordingJobScheduler.WORK.remove();
        assertEquals(service.getName(), job.first.getService().getClassName());
        // dequeueWork hands out the recorded item on its first call and null on every later one,
        // since the index is capped at 1. Null is what tells JobIntentService its queue is empty.
        JobWorkItem[] work = {job.second, null};
        AtomicInteger asked = new AtomicInteger();
        Binder callback = new Binder();
        // The proxy answers completeWork with true and asBinder with the binder itself. Attaching
        // it as the binder's local interface lets the service's stub find it without a
        // transaction.
        callback.attachInterface((IInterface) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(), new Class<?>[]{IJobCallback.class},
                (proxy, method, args) -> method.getName().equals("dequeueWork") ? work[Math.min(asked.getAndIncrement(), 1)]
                        : method.getName().equals("completeWork") ? Boolean.TRUE : method.getName().equals("asBinder") ? callback : null),
                "android.app.job.IJobCallback");
        // Creates the service and binds it. onBind yields the job service stub, and startJob
        // receives the callback and the recorded job id.
        ServiceController<? extends Service> controller = Robolectric.buildService(service).create();
        IJobService.Stub.asInterface(controller.get().onBind(new Intent())).startJob(new JobParameters(callback, null,
                job.first.getId(), new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null));
        // Two dequeues mean the item was taken and the service came back for more, so its work is
        // done. Idling then runs what it posted to the main looper before the service is
        // destroyed.
        TestBackend.await(() -> asked.get() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    /** The push handed to the extender as OneSignal's service does. */
    private void push(JSONObject data) throws Exception {
        // With data null, JSONObject.put drops the key, so that payload has no additionalData at
        // all.
        JSONObject push = new JSONObject().put("notificationID", "n1").put("additionalData", data);
        JobIntentService.enqueueWork(app, NotificationExtenderSilent.class, 2071862118, new Intent().putExtra("json_payload", push.toString()));
        runJob(NotificationExtenderSilent.class);
    }

    private void deliver(JSONObject data) throws Exception {
        // The extender must have queued the push job, or the remove in the second runJob throws.
        push(data);
        runJob(PushJobIntentService.class);
    }

    /** The activity the extender started, if any; the push must go on as it came. */
    private Intent extend(JSONObject data) throws Exception {
        push(data);
        // peek leaves the push job queued for the runJob below. Its content extra must equal the
        // additional data unchanged.
        assertEquals(data.toString(), RecordingJobScheduler.WORK.peek().second.getIntent().getStringExtra("content"));
        runJob(PushJobIntentService.class);
        // Null when neither job started an activity.
        return shadowOf(app).getNextStartedActivity();
    }

    private static JSONObject extras(Object... pairs) throws JSONException {
        JSONObject extras = new JSONObject();
        // Keys and values alternate, so extras("module", "likes") yields
        // {"title":"Hi","message":"news","extras":{"module":"likes"}}. An odd count makes pairs[i
        // + 1] throw.
        for (int i = 0; i < pairs.length; i += 2) extras.put((String) pairs[i], pairs[i + 1]);
        return new JSONObject().put("title", "Hi").put("message", "news").put("extras", extras);
    }

    private Store.User signedIn() {
        Store.User me = user("push-me");
        // Issues a backend token for a new user and stores it with the user id. commit writes
        // synchronously, before any push job runs.
        prefs.edit().putString("token", "\"" + store.issueToken(me.id) + "\"").putString("user_id", "\"" + me.id + "\"").commit();
        return me;
    }

    private Store.User user(String nick) {
        return store.addUser(nick, nick + "@example.com", "pass", "client", 20, 10);
    }

    /** A chat push for a message the backend holds. */
    private JSONObject chat(String module, Store.User from, Store.User to) throws JSONException {
        JsonObject body = new JsonObject();
        body.addProperty("content", "Hi from " + from.nick);
        // chatId is the id the backend gave the new chat, and shown(push) looks the notification
        // up by it. senderId goes as a quoted JSON string.
        return extras("module", module, "chatId", store.addChat(from.id, to.id, body).id, "senderId", "\"" + from.id + "\"");
    }

    private Notification shown(int id) {
        return shadowOf(manager).getNotification(id);
    }

    private Notification shown(JSONObject push) {
        // The notification id is the push's chatId; optInt gives 0 when it is missing.
        return shown(push.optJSONObject("extras").optInt("chatId"));
    }

    private static String lastJs(ActivityController<MainActivity> main) {
        // The last URL loaded into the Cordova web view, where pushes for the web app arrive as
        // javascript: URLs.
        return shadowOf((WebView) CordovaHost.appView(main.get()).getView()).getLastLoadedUrl();
    }

    @Test
    public void callPushBringsTheAppForwardAndEveryPushGoesOn() throws Exception {
        JSONObject call = extras("type", "connection_messages", "caller", 5);
        // A connection push starts MainActivity with the push JSON under an extra named after its
        // type. The mask below ignores any other flags and requires both NEW_TASK and
        // REORDER_TO_FRONT.
        Intent opened = extend(call);
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(call.toString(), opened.getStringExtra("connection_messages"));
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        assertEquals(flags, opened.getFlags() & flags);
        // A push without extras, and one without additional data at all, still run the push job
        // but start nothing.
        assertNull(extend(new JSONObject().put("message", "no extras")));
        push(null); // a push without additional data
        runJob(PushJobIntentService.class);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openingExtrasFollowTypeActionAndNewConnection() throws Exception {
        // When an action is present, its value names the extra instead of the type.
        JSONObject canceled = extras("type", "connection_messages", "action", "canceled_connection");
        Intent opened = extend(canceled);
        assertEquals(canceled.toString(), opened.getStringExtra("canceled_connection"));
        assertFalse(opened.hasExtra("connection_messages"));
        JSONObject inPerson = extras("type", "in_person_messages");
        assertEquals(inPerson.toString(), extend(inPerson).getStringExtra("in_person_messages"));

        // With NEW_CONNECTION set, the caller also goes as the string userId, "7" here. Once an
        // incoming connection is already showing, the same push starts nothing.
        Configuration.Companion.setNEW_CONNECTION(true);
        JSONObject call = extras("type", "connection_messages", "caller", 7);
        opened = extend(call);
        assertEquals(call.toString(), opened.getStringExtra("connection_messages"));
        assertEquals("7", opened.getStringExtra("userId"));
        MainActivity.showingIncomingConnection = true;
        assertNull(extend(call));
    }

    @Test
    public void chatPushNotifiesTheChatFetchedWithTheStoredToken() throws Exception {
        // The notification text comes from the backend, which needs the token signedIn stored. The
        // job posts the notification asynchronously, hence the wait.
        JSONObject push = chat("chat", user("push-ann"), signedIn());
        deliver(push);
        TestBackend.await(() -> shown(push) != null);
        Notification chat = shown(push);
        assertEquals("chat_messages", chat.getChannelId());
        assertEquals("Hi from push-ann", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The tap intent carries module and chat_id, e.g. {"module": "chat", "chat_id": 12} for
        // chat 12.
        assertEquals("{\"module\": \"chat\", \"chat_id\": " + push.getJSONObject("extras").getInt("chatId") + "}",
                shadowOf(chat.contentIntent).getSavedIntent().getStringExtra("push"));
    }

    @Test
    public void chatIsNotNotifiedWhileItIsOpenAndVisibleOrACallShows() throws Exception {
        Store.User me = signedIn(), ann = user("push-ann"), bob = user("push-bob");
        ActivityController<MainActivity> main = CordovaHost.launch();
        // Marks the chat with ann as the one open in the web app.
        prefs.edit().putString("module", "\"chat\"").putString("receiverId", "\"" + ann.id + "\"").commit();

        // Four chats: open is ann's while her chat is open and the app visible; duringCall arrives
        // while a call shows; other is bob's; hidden is ann's again after the activity pauses.
        JSONObject open = chat("chat", ann, me), duringCall = chat("chat-message", bob, me), other = chat("chat", bob, me), hidden = chat("chat", ann, me);
        deliver(open);
        MainActivity.showingIncomingConnection = true;
        deliver(duringCall);
        MainActivity.showingIncomingConnection = false;
        deliver(other);
        TestBackend.await(() -> shown(other) != null);
        main.pause();
        deliver(hidden);
        TestBackend.await(() -> shown(hidden) != null);
        // These nulls are checked only after later pushes have shown, which gives the earlier ones
        // time to have been posted had they not been skipped.
        assertNull(shown(open));
        assertNull(shown(duringCall));
    }

    @Test
    public void loginLogoutAndUploadPushesReachTheWebApp() throws Exception {
        ActivityController<MainActivity> main = CordovaHost.launch();
        // Every push carries the same extras, and values holds what each module passes on. Login
        // passes four fields, the cover upload passes only order_position with its quotes dropped,
        // and the rest pass an empty object.
        String[] modules = {"master_login", "master_logout", "promo_video_uploaded", "share_instagram_created", "cover_video_uploaded"};
        String[] values = {"{\"token\": \"t\", \"user_id\": \"9\", \"dark_mode\": \"1\", \"application_language\": \"pl\"}", "{}", "{}", "{}",
                "{\"order_position\": \"3\"}"};
        for (int i = 0; i < modules.length; i++) {
            deliver(extras("module", modules[i], "token", "t", "user_id", "9", "dark_mode", "1", "application_language", "pl", "order_position", "\"3\""));
            assertEquals("javascript:cordova.plugins.notification.local.fireEvent(\"" + modules[i] + "\", " + values[i] + ")", lastJs(main));
        }
        String last = lastJs(main);
        // A login push without token or user id loads no new JavaScript, so the last URL stays.
        deliver(extras("module", "master_login"));
        assertEquals(last, lastJs(main));
    }

    @Test
    public void otherPushIsNotifiedOnItsChannelWithItsFixedOrGivenId() throws Exception {
        // Six pushes are delivered and five notifications are asserted. Ranking and promo coin
        // posts use the fixed ids 1313 and 1212, with ranking ignoring the id 5 it was given.
        // notification_messages and likes posts are found under the ids they were given, and
        // 998877 is a fixed id on the notification_messages channel.
        deliver(extras("module", "ranking_messages").put("id", 5));
        deliver(extras("module", "promo_coin_messages"));
        deliver(extras("module", "abuse_warning"));
        deliver(extras("module", "notification_messages").put("id", 41));
        deliver(extras("module", "likes").put("id", 42));
        deliver(extras("module", "likes"));
        assertEquals(5, shadowOf(manager).size());
        assertEquals("ranking_messages", shown(1313).getChannelId());
        // The tap intent keeps the push, whose module is read back from it.
        assertEquals("ranking_messages", new JSONObject(shadowOf(shown(1313).contentIntent).getSavedIntent().getStringExtra("push")).getString("module"));
        assertEquals("promo_coin_messages", shown(1212).getChannelId());
        assertEquals("notification_messages", shown(998877).getChannelId());
        assertEquals("notification_messages", shown(41).getChannelId());
        assertEquals("likes", shown(42).getChannelId());
    }

    @Test
    public void malformedContentIsDropped() throws Exception {
        // One string is not JSON and the other has no extras. Both are enqueued straight to the
        // push job, skipping the extender.
        for (String content : new String[]{"{not json", "{\"message\": \"no extras\"}"}) {
            PushJobIntentService.enqueueWork(app, new Intent().putExtra("content", content));
            runJob(PushJobIntentService.class);
        }
        assertEquals(0, shadowOf(manager).size());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void callPushPostsTheCallUnlessTheCheckSaysCanceled() throws Exception {
        Store.User caller = user("push-caller");
        // The first connection is canceled before its push arrives, so nothing is posted under id
        // 77. A fresh request then lets the next push through, posted under the caller's id.
        store.cancel(store.requestConnection(caller.id, signedIn().id, "", 0));
        deliver(extras("module", "connection_messages").put("id", 77));
        store.requestConnection(caller.id, signedIn().id, "", 0);
        deliver(extras("module", "connection_messages").put("id", caller.id));
        TestBackend.await(() -> shown(caller.id) != null);
        assertNull(shown(77));

        Notification call = shown(caller.id);
        assertEquals("connection_messages", call.getChannelId());
        Class<?>[] receivers = {NotificationCancelBroadcastReceiver.class, NotificationAcceptBroadcastReceiver.class};
        for (int i = 0; i < 2; i++) {
            // Action 0 goes to the cancel receiver and action 1 to the accept receiver, each with
            // the caller's id as a string.
            Intent action = shadowOf(call.actions[i].actionIntent).getSavedIntent();
            assertEquals(receivers[i].getName(), action.getComponent().getClassName());
            assertEquals(String.valueOf(caller.id), action.getStringExtra("userId"));
        }

        Store.User next = user("push-next");
        // A second caller's notification must carry its own id in every action, not the first
        // caller's.
        store.requestConnection(next.id, signedIn().id, "", 0);
        deliver(extras("module", "connection_messages").put("id", next.id));
        TestBackend.await(() -> shown(next.id) != null);
        for (Notification.Action action : shown(next.id).actions) {
            assertEquals(String.valueOf(next.id), shadowOf(action.actionIntent).getSavedIntent().getStringExtra("userId"));
        }
    }
}
