/*
 * End-to-end Robolectric tests of the surrogate's side of a video call, run against the test
 * backend. Each test adds a caller and a surrogate, accepts a connection between them, signs the
 * surrogate in and launches MainActivity. It then broadcasts the prepare intent that opens
 * VideoSurroFragment. A Peer plays the caller over socket.io and two websocket relays, one for
 * signaling and one for chat, while run() advances the main looper in small steps until an
 * expected screen state, event or message appears. The launched activity sits in a static field so
 * the @After hook can destroy it, closing the call screen's connections before the next test.
 */
package me.surrogate.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.ktor.client.HttpClient;
import io.ktor.client.HttpClientKt;
import io.ktor.client.engine.cio.CIO;
import io.ktor.client.features.websocket.DefaultClientWebSocketSession;
import io.ktor.client.features.websocket.WebSockets;
import io.ktor.http.cio.websocket.Frame;
import io.socket.client.IO;
import io.socket.client.Socket;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Dispatchers;

import me.surrogate.app.activities.VideoConnection.fragments.VideoSurroFragment;
import me.surrogate.app.activities.VideoConnection.helpers.RTCClient;
import me.surrogate.app.helpers.Configuration;
import me.surrogate.app.helpers.Helpers;
import me.surrogate.app.models.ChatMessage;
import me.surrogate.backend.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.webrtc.SessionDescription;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SurroCallTest {
    /** The caller's offer: its microphone only, as VideoClientFragment sends it. */
    private static final String CALLER_OFFER = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=msid:caller caller_audio\r\n";

    /**
     * Static so closeLaunched can reach it after each test; null when nothing is running.
     */
    private static ActivityController<MainActivity> launched;
    private final Store store = TestBackend.store();

    @Test
    public void acceptedCallAnswersBillsChatsAndEndsInTheSummaryCountdown() throws Exception {
        Store.User caller = user("caller", "client"), surro = user("surro", "surro");
        store.accept(store.requestConnection(caller.id, surro.id, "standard", 0));
        MainActivity activity = signInAndLaunch(surro);
        // The Peer attaches listeners for these event names before it connects, so none is missed.
        try (Peer peer = new Peer(caller.id, "connection-surrogate-online", "connection-timer", "camera-switch-ended",
                "video-recorder-accept")) {
            VideoSurroFragment fragment = openCall(activity, caller.id);
            // Shortens the free period to 2 s so its countdown ends within the test.
            fragment.setFree60secondsTimer(2);
            peer.event("connection-surrogate-online");
            // The offer and a candidate go through the signaling relay addressed to the
            // surrogate's id. The answer must then add video, which the offer lacked.
            peer.signaling.send(signal("offer", surro.id).put("offer", new JSONObject().put("type", "offer").put("sdp", CALLER_OFFER)));
            peer.signaling.send(candidate(surro.id, 0));
            assertTrue(peer.signaling.message("answer", 0).getJSONObject("answer").getString("sdp").contains("m=video"));
            peer.signaling.message("candidate", 0);
            // The waiting overlay hides once the call is under way.
            run(() -> fragment.layoutOverlayVideoWaiting.getVisibility() == View.GONE);

            // the free minute (2 s here) counts down, then billing: time and price per whole second go to
            // the ongoing notification and to the caller
            run(() -> "1".contentEquals(fragment.txtFreeTimeValue.getText()));
            // When the free time ends, the value switches to a fixed word shown in capitals, then
            // the free timer hides.
            run(() -> "Teraz".contentEquals(fragment.txtFreeTimeValue.getText()) && fragment.txtFreeTimeValue.isAllCaps());
            run(() -> fragment.layoutFreeTimer.getVisibility() == View.GONE);
            JSONObject timer = peer.event("connection-timer").getJSONObject("timer");
            int seconds = timer.getInt("seconds");
            // At 36 an hour the rate is 36/3600 = 0.01 a second. So at 5 seconds the caller gets
            // 00:05 0.05 0.06, where nextPrice is one second more.
            assertEquals(String.format(Locale.US, "00:%02d %.2f %.2f", seconds, seconds * 0.01, (seconds + 1) * 0.01),
                    timer.getString("human") + " " + timer.getString("price") + " " + timer.getString("nextPrice"));
            // 90 999 gives 0.90, not 0.91: the partial second is not billed.
            assertEquals("0.90", Helpers.priceFormatter(Helpers.connectionCurrentPrice(90_999, 36.0), false));
            assertEquals("started", store.latestConnection(surro.id).status);
            String text = notification(activity).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            // Characters 9 and 10 are the SS in Czas: 00:SS. They are read back so the text can be
            // checked whichever second it shows.
            seconds = Integer.parseInt(text.substring(9, 11));
            assertEquals(String.format(Locale.US, "Czas: 00:%02d    Zarobiłeś: $ %.2f", seconds, seconds * 0.01), text);
            assertEquals("connection_timer", notification(activity).getChannelId());

            // chat: the caller's message appears, fades, a tap keeps it; a sent one reaches the caller
            peer.messenger.send(new JSONObject().put("type", "send-message").put("data", new JSONObject()
                    .put("sender", caller.id).put("receiver", surro.id).put("message", "hi")));
            // The caller's chat message arrives through the messenger relay.
            run(() -> fragment.getChatMessagesList().size() == 1);
            ChatMessage received = fragment.getChatMessagesList().get(0);
            assertEquals("hi", received.getContent());
            // Its visibility timer runs down to 0. A tap on the row sets it back to 10.
            run(() -> received.getTimerOfVisibility() == 0);
            ListView list = fragment.listViewChatContainer;
            list.getAdapter().getView(0, null, list).performClick();
            assertEquals(10, received.getTimerOfVisibility());
            ((EditText) fragment.requireView().findViewById(R.id.chat_box_send_message_text)).setText("hello");
            fragment.requireView().findViewById(R.id.btnChatBoxSendMessage).performClick();
            // The sent text reaches the caller as a send-message over the same relay.
            assertEquals("hello", peer.messenger.message("send-message", 0).getJSONObject("data").getString("message"));

            // the caller switches its camera and asks to record
            peer.socket.emit("camera-switch", new JSONObject().put("room", "global_" + surro.id).put("sender", caller.id));
            // The surrogate answers the caller's camera-switch with camera-switch-ended and
            // activeCamera 0.
            assertEquals(0, peer.event("camera-switch-ended").getInt("activeCamera"));
            peer.socket.emit("video-recorder-asking", new JSONObject().put("room", "global_" + surro.id));
            View recording = fragment.requireView().findViewById(R.id.layoutOverlayVideoRecordingWaiting);
            run(() -> recording.getVisibility() == View.VISIBLE);
            recording.findViewById(R.id.btnVideoConnectionRecorderAccept).performClick();
            // Accepting the recording request emits video-recorder-accept addressed to the caller.
            assertEquals(caller.id, peer.event("video-recorder-accept").getInt("receiver"));

            // back button: the end confirmation, declined
            CordovaHost.exec(activity, "Clearnotification", "clear", new JSONArray().put("back_button_click"));
            // The back button arrives as a Cordova plugin call and opens the end confirmation.
            // Declining closes it, and the call goes on.
            run(() -> fragment.getPopupWindow() != null && fragment.getPopupWindow().isShowing());
            fragment.getPopupWindow().getContentView().findViewById(R.id.btnVideoSurroEndNo).performClick();
            assertTrue(!fragment.getPopupWindow().isShowing() && !fragment.getConnectionFinished());

            // the caller ends it (EndCallListener): the summary shows the bill, counts down and closes
            fragment.setSummary15secondsTimer(3);
            peer.socket.emit("connection-end", new JSONObject().put("room", "global_" + surro.id)
                    .put("caller", caller.id).put("receiver", surro.id).put("sender", caller.id));
            run(() -> fragment.layoutConnectionSummarySurro.getVisibility() == View.VISIBLE);
            TextView countdown = fragment.layoutConnectionSummarySurro.findViewById(R.id.txtViewSummaryTimer);
            assertEquals("3s", countdown.getText().toString());
            for (String shown : new String[]{"2s", "1s", "0s"}) {
                run(() -> shown.contentEquals(countdown.getText()));
            }
            // The summary shows the backend's transaction for this call, formatted to two
            // decimals, and the amount must be above zero.
            Store.Transaction bill = store.latestCallTransaction(surro.id);
            assertEquals(String.format(Locale.US, "$ %.2f", bill.value),
                    ((TextView) fragment.requireView().findViewById(R.id.txtViewSummaryValue)).getText().toString());
            assertTrue(bill.value > 0);
            run(() -> fragment.layoutConnectionSummaryBeforeClose.getVisibility() == View.VISIBLE);
            // After the countdown the fragment is removed and the ongoing notification 99999 is
            // cleared.
            run(() -> screen(activity) == null);
            assertNull(notification(activity));
        }
    }

    @Test
    public void missingCallerShowsTheOverlayThenVibratesThenEndsTheCall() throws Exception {
        Store.User caller = user("gone", "client"), surro = user("left", "surro");
        store.accept(store.requestConnection(caller.id, surro.id, "standard", 0));
        MainActivity activity = signInAndLaunch(surro);
        VideoSurroFragment fragment = openCall(activity, caller.id);
        run(fragment::isConnected);
        // A long free period keeps the free timer out of this test.
        fragment.setFree60secondsTimer(1000);
        RTCClient rtc = fragment.getRtcClient();
        // No Peer here: the offer is fed to the RTC client directly and answered locally, so no
        // media from a caller ever arrives.
        rtc.onRemoteSessionReceived(new SessionDescription(SessionDescription.Type.OFFER, CALLER_OFFER));
        rtc.answer(fragment.getSdpObserver());
        // Pings may start once the connection is up and answered.
        run(fragment::getCanStartSendingPingPong);
        // the caller's media stops: each getStats reports the same bytesReceived, a missing ping
        rtc.getPeerConnection().close();
        TextView info = fragment.layoutOverlayVideoError.findViewById(R.id.txtViewVideoConnectionErrorInfo);
        // With bytesReceived unchanged, the missing pings bring up the error overlay.
        run(() -> fragment.layoutOverlayVideoError.getVisibility() == View.VISIBLE);
        assertEquals("Brak połączenia z rozmówcą", info.getText().toString());
        // from here the bands by count alone: the stats thread stops, as its pings land on either side
        // of a tick's reading, which may then step over 8 (and a tick in 8..18 settles the vibration)
        rtc.getPeerConnection().dispose();
        Thread.sleep(200); // the last stats task, already queued, still counts
        // From 8 missed pings, and with the vibration flag clear, the phone vibrates with the
        // pattern 0, 1000, 500, 1000 ms.
        fragment.setMissingUserPingCounter(8);
        fragment.setMissingClientVibration(false); // as a ping from the caller clears it
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        run(() -> shadowOf(vibrator).getPattern() != null);
        assertArrayEquals(new long[]{0, 1000, 500, 1000}, shadowOf(vibrator).getPattern());
        // At 55 missed pings the overlay switches to its second message.
        fragment.setMissingUserPingCounter(55);
        run(() -> info.getText().toString().startsWith("Rozmówca nadal niedostępny"));
        // at last this side ends the call: connection-end to the caller's room, which the backend bills
        fragment.setSummary15secondsTimer(1);
        // At 59 this side ends the call. The 1 s summary lets the screen close soon after.
        fragment.setMissingUserPingCounter(59);
        // The backend marks the connection ended once it receives connection-end.
        run(() -> "ended".equals(store.latestConnection(surro.id).status));
        assertEquals(View.VISIBLE, fragment.layoutConnectionSummarySurro.getVisibility());
        run(() -> screen(activity) == null);
    }

    @Test
    public void relaysUnreachableAtOpeningConnectOnceTheNetworkReturns() throws Exception {
        Store.User caller = user("early", "client"), surro = user("ready", "surro");
        store.accept(store.requestConnection(caller.id, surro.id, "standard", 0));
        MainActivity activity = signInAndLaunch(surro);
        VideoSurroFragment fragment;
        // The backend is stopped while the call screen opens, so both relays refuse it.
        TestBackend.get().stop();
        try {
            fragment = openCall(activity, caller.id);
            // Two seconds of real time is about one second of looper time, since run() advances 5
            // ms per 10 ms slept.
            long until = System.currentTimeMillis() + 2000;
            run(() -> System.currentTimeMillis() >= until); // both relays have refused the call screen
        } finally {
            // Restarted in finally so that a failure here still leaves the backend running for
            // later tests.
            TestBackend.get().start();
        }
        // Off, then on: the return to a connected network is what makes the call screen reconnect.
        network(activity, false);
        network(activity, true);
        run(fragment::isConnected);
        try (Peer peer = new Peer(caller.id)) {
            ((EditText) fragment.requireView().findViewById(R.id.chat_box_send_message_text)).setText("back");
            fragment.requireView().findViewById(R.id.btnChatBoxSendMessage).performClick();
            assertEquals("back", peer.messenger.message("send-message", 0).getJSONObject("data").getString("message"));
        }
    }

    /** The connectivity broadcast MainActivity hands to the call screen, online or not. */
    private static void network(MainActivity activity, boolean connected) {
        // The active network is set first because the broadcast's receivers read it; idling then
        // delivers the broadcast on the main looper.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void finish() {
        closeLaunched();
    }

    /** Destroys the launched MainActivity, whose call screens then close their sockets and relays. */
    static void closeLaunched() {
        if (launched != null) {
            // Runs the lifecycle in order: pause, stop, destroy.
            launched.pause().stop().destroy();
            launched = null;
        }
    }

    static Store.User user(String nick, String role) {
        // A surrogate gets 36 and 0, any other role 0 and 100. The 36 matches the priceMakeDeal
        // that openCall sends.
        return TestBackend.store().addUser(nick, nick + "@example.com", "pass", role, role.equals("surro") ? 36 : 0,
                role.equals("surro") ? 0 : 100);
    }

    static MainActivity signInAndLaunch(Store.User user) {
        // Token and user id are stored as JSON string literals with quotes included, and commit
        // writes them before the launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", 0).edit()
                .putString("token", "\"" + TestBackend.store().issueToken(user.id) + "\"")
                .putString("user_id", "\"" + user.id + "\"").commit();
        // Camera and microphone are granted up front so the call screen can capture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        launched = CordovaHost.launch();
        return launched.get();
    }

    /** What ConnectionAcceptCallback broadcasts once the surrogate accepted. */
    private static VideoSurroFragment openCall(MainActivity activity, int callerId) {
        // A priceMakeDeal of 36.0 gives the 0.01 a second checked in the first test.
        activity.sendBroadcast(new Intent("incoming_connection").putExtra("action_type", "connection_prepare")
                .putExtra("userId", String.valueOf(callerId)).putExtra("source", "standard").putExtra("priceMakeDeal", 36.0));
        // Waits until the mainFragmentVideo container holds the call screen.
        run(() -> screen(activity) instanceof VideoSurroFragment);
        return (VideoSurroFragment) screen(activity);
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentVideo);
    }

    private static Notification notification(MainActivity activity) {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99999);
    }

    static JSONObject signal(String type, int to) throws Exception {
        // name carries the target user id as a string.
        return new JSONObject().put("type", type).put("name", String.valueOf(to));
    }

    static JSONObject candidate(int to, int mid) throws Exception {
        // The port is 5000 followed by mid, so mid 0 gives 50000.
        return signal("candidate", to).put("candidate", new JSONObject().put("sdpMid", String.valueOf(mid))
                .put("sdpMLineIndex", mid).put("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 5000" + mid + " typ host"));
    }

    /**
     * Runs the main looper until the condition holds (60 s at most), its clock 5 ms on per 10 ms of
     * real time, never in bursts.
     */
    static void run(BooleanSupplier condition) {
        // The condition is tested before any sleep, so one already true returns at once. The
        // timeout uses nanoTime, which is real time, and an interrupt fails the test as an
        // AssertionError.
        long start = System.nanoTime();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() - start < 60_000_000_000L);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
    }

    /** The other side of a call: socket.io in its own room, logged in on both TLS relays. */
    static final class Peer implements AutoCloseable {
        final Socket socket;
        final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();
        final Relay signaling, messenger;

        Peer(int id, String... listen) throws Exception {
            IO.Options options = new IO.Options();
            // forceNew gives the Peer its own connection, separate from any the app has open.
            options.forceNew = true;
            socket = IO.socket(Configuration.Companion.getSOCKET_URL(), options);
            // The lists exist and listeners are attached before connect, so an early event is
            // still recorded. event() works only for names listed here.
            for (String name : listen) {
                List<JSONObject> list = new CopyOnWriteArrayList<>();
                events.put(name, list);
                socket.on(name, args -> list.add((JSONObject) args[0]));
            }
            socket.connect();
            run(socket::connected);
            // Joins the room global_<id> for the caller's id, where the app's events for this
            // caller arrive.
            socket.emit("subscribe", new JSONObject().put("room", "global_" + id).put("user", id));
            // Each Relay returns only once its login has been answered.
            signaling = new Relay(9090, id);
            messenger = new Relay(9098, id);
        }

        JSONObject event(String name) {
            List<JSONObject> list = events.get(name);
            // Waits for the first such event and returns it; any later ones stay in the list
            // unread.
            run(() -> !list.isEmpty());
            return list.get(0);
        }

        @Override
        public void close() {
            socket.disconnect();
            // Stops both relay loops, which then leave their sessions and close their clients.
            signaling.closed = true;
            messenger.closed = true;
        }
    }

    /** A relay login over Ktor CIO's wss, as SignalingService and MessengerService connect. */
    static final class Relay implements Function2<DefaultClientWebSocketSession, Continuation<? super Unit>, Object> {
        /**
         * Messages parsed from text frames, kept in arrival order.
         */
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        private final Queue<String> outgoing = new ConcurrentLinkedQueue<>();
        volatile boolean closed;

        Relay(int port, int id) throws Exception {
            // Queued before the thread starts, so login is the first frame sent.
            send(new JSONObject().put("type", "login").put("name", String.valueOf(id)));
            HttpClient client = HttpClientKt.HttpClient(CIO.INSTANCE, config -> {
                config.install(WebSockets.Feature, feature -> Unit.INSTANCE);
                return Unit.INSTANCE;
            });
            String url = "wss://" + Configuration.Companion.getWSS_SERVER_IP() + ":" + port + "/";
            // The blocking wss call runs on its own daemon thread until invoke returns or fails.
            // Errors are dropped, and the client is closed either way.
            Thread thread = new Thread(() -> {
                try {
                    kotlinx.coroutines.BuildersKt.runBlocking(Dispatchers.getIO(), (scope, cont) ->
                            io.ktor.client.features.websocket.BuildersKt.wss(client, url, request -> Unit.INSTANCE, this, cont));
                } catch (Exception ignored) {
                } finally {
                    client.close();
                }
            });
            thread.setDaemon(true);
            thread.start();
            // Waits for the relay's login reply before the constructor returns.
            message("login", 0);
        }

        void send(JSONObject message) {
            outgoing.add(message.toString());
        }

        /** The index-th message of that type. */
        JSONObject message(String type, int index) {
            // An array holds the filtered list because the lambda cannot assign a local. Index 0
            // is the first message of that type.
            List<JSONObject>[] found = new List[1];
            try {
                run(() -> (found[0] = received.stream().filter(m -> type.equals(m.optString("type")))
                        .collect(Collectors.toList())).size() > index);
            } catch (AssertionError e) {
                // The timeout is rethrown with every message received so far, to show what did
                // arrive.
                throw new AssertionError("no " + type + " in " + received, e);
            }
            return found[0].get(index);
        }

        /**
         * The session block that wss runs. It polls without suspending, taking at most one frame
         * and sending at most one queued message per round, and sleeps 5 ms only when nothing was
         * received or sent. Setting closed, or any exception, ends it, and returning Unit ends the
         * session.
         */
        @Override
        public Object invoke(DefaultClientWebSocketSession session, Continuation<? super Unit> continuation) {
            try {
                while (!closed) {
                    Frame frame = session.getIncoming().poll();
                    if (frame instanceof Frame.Text) {
                        received.add(new JSONObject(new String(frame.getData(), StandardCharsets.UTF_8)));
                    }
                    String next = outgoing.poll();
                    if (next != null) {
                        session.getOutgoing().offer(new Frame.Text(next));
                    } else if (frame == null) {
                        Thread.sleep(5);
                    }
                }
            } catch (Exception ignored) {
            }
            return Unit.INSTANCE;
        }
    }
}
