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
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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

import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class SurroCallTest {
    /** The caller's offer: its microphone only, as VideoClientFragment sends it. */
    static final String CALLER_OFFER = "v=0\r\no=- 7 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=msid:caller caller_audio\r\n";

    private static ActivityController<MainActivity> launched;
    private final Store store = TestBackend.store();

    @Test
    public void freeMinuteCountsDownThenBillsPerWholeSecond() throws Exception {
        Store.User caller = store.addUser("guest", "guest@example.com", "pass", "client", 0, 100);
        Store.User surro = store.addUser("host2", "host2@example.com", "pass", "surro", 36, 0);
        MainActivity activity = signInAndLaunch(surro);
        VideoSurroFragment fragment = openCall(activity, caller.id);
        // as CameraPermissionPeerObserver starts it when the caller's stream arrives
        fragment.setFree60secondsTimer(2);
        fragment.setupTimer60secondsFree();
        run(() -> "1".contentEquals(fragment.txtFreeTimeValue.getText()));
        run(() -> "Teraz".contentEquals(fragment.txtFreeTimeValue.getText()));
        assertTrue(fragment.txtFreeTimeValue.isAllCaps());
        run(() -> fragment.layoutFreeTimer.getVisibility() == View.GONE);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] text = new String[1];
        run(() -> (text[0] = String.valueOf(shadowOf(notifications).getNotification(99999).extras
                .getCharSequence(Notification.EXTRA_TEXT))).compareTo("Czas: 00:02") > 0);
        int seconds = Integer.parseInt(text[0].substring(9, 11));
        assertEquals(String.format(Locale.US, "Czas: 00:%02d    Zarobiłeś: $ %.2f", seconds, seconds * 0.01), text[0]);

        // 36 an hour is 0.01 a second, counted for whole seconds only
        assertEquals(0.9, Helpers.connectionCurrentPrice(90_999, 36.0), 1e-9);
        assertEquals(0.0, Helpers.connectionCurrentPrice(999, 36.0), 1e-9);
        assertEquals("$ 0.90", Helpers.priceFormatter(0.9));
        assertEquals("0.90", Helpers.priceFormatter(0.9, false));

        activity.sendBroadcast(new Intent("incoming_connection").putExtra("action_type", "close_video"));
        run(() -> activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentVideo) == null);
        assertNull(shadowOf(notifications).getNotification(99999));
    }

    @Test
    public void callerEndsTheCallAndTheSummaryCountsDownToClose() throws Exception {
        Store.User caller = store.addUser("quit", "quit@example.com", "pass", "client", 0, 100);
        Store.User surro = store.addUser("stay", "stay@example.com", "pass", "surro", 36, 0);
        store.accept(store.requestConnection(caller.id, surro.id, "standard", 0));
        MainActivity activity = signInAndLaunch(surro);
        try (Peer peer = new Peer(caller.id)) {
            VideoSurroFragment fragment = openCall(activity, caller.id);
            run(fragment::isConnected);
            fragment.setSummary15secondsTimer(3);
            // as VideoClientFragment ends it: EndCallListener
            peer.socket.emit("connection-end", new JSONObject().put("room", "global_" + surro.id)
                    .put("caller", caller.id).put("receiver", surro.id).put("sender", caller.id));
            run(() -> fragment.layoutConnectionSummarySurro.getVisibility() == View.VISIBLE);
            TextView countdown = fragment.layoutConnectionSummarySurro.findViewById(R.id.txtViewSummaryTimer);
            assertEquals("3s", countdown.getText().toString());
            for (String shown : new String[]{"2s", "1s", "0s"}) {
                run(() -> shown.contentEquals(countdown.getText()));
            }
            assertEquals("00:00:00", ((TextView) fragment.layoutConnectionSummarySurro.findViewById(R.id.txtViewSummaryTime)).getText().toString());
            run(() -> fragment.layoutConnectionSummaryBeforeClose.getVisibility() == View.VISIBLE);
            run(() -> activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentVideo) == null);
        }
    }

    static MainActivity signInAndLaunch(Store.User user) {
        TestBackend.get();
        RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", 0).edit()
                .putString("token", "\"" + store().issueToken(user.id) + "\"")
                .putString("user_id", "\"" + user.id + "\"").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        launched = CordovaHost.launch();
        return launched.get();
    }

    /** Destroys the launched MainActivity, whose call screens then close their sockets and relays. */
    @After
    public void finish() {
        closeLaunched();
    }

    static void closeLaunched() {
        if (launched != null) {
            launched.pause().stop().destroy();
            launched = null;
        }
    }

    private static Store store() {
        return TestBackend.store();
    }

    static VideoSurroFragment openCall(MainActivity activity, int callerId) {
        Intent prepare = new Intent("incoming_connection").putExtra("action_type", "connection_prepare")
                .putExtra("userId", String.valueOf(callerId)).putExtra("source", "standard").putExtra("priceMakeDeal", 36.0);
        activity.sendBroadcast(prepare);
        run(() -> activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentVideo) instanceof VideoSurroFragment);
        return (VideoSurroFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentVideo);
    }

    /**
     * Runs the main looper until the condition holds (60 s at most), its clock keeping pace with the
     * real one, on which the Timer threads and the relays run.
     */
    static void run(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() - start < 60000);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The other side of a call: socket.io in its own room, and logged in on both TLS relays. */
    static final class Peer implements AutoCloseable {
        final Socket socket;
        final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();
        final Relay signaling, messenger;

        Peer(int id, String... listen) throws Exception {
            IO.Options options = new IO.Options();
            options.forceNew = true;
            socket = IO.socket(Configuration.Companion.getSOCKET_URL(), options);
            for (String name : listen) {
                List<JSONObject> list = new CopyOnWriteArrayList<>();
                events.put(name, list);
                socket.on(name, args -> list.add((JSONObject) args[0]));
            }
            socket.connect();
            run(socket::connected);
            socket.emit("subscribe", new JSONObject().put("room", "global_" + id).put("user", id));
            signaling = new Relay(9090, id);
            messenger = new Relay(9098, id);
            signaling.message("login");
            messenger.message("login");
        }

        /** The first event of that name. */
        JSONObject event(String name) {
            List<JSONObject> list = events.get(name);
            run(() -> !list.isEmpty());
            return list.get(0);
        }

        @Override
        public void close() {
            socket.disconnect();
            signaling.closed = true;
            messenger.closed = true;
        }
    }

    /** A relay login over Ktor CIO's wss, as the app's SignalingService and MessengerService connect. */
    static final class Relay implements Function2<DefaultClientWebSocketSession, Continuation<? super Unit>, Object> {
        final List<JSONObject> received = new CopyOnWriteArrayList<>();
        private final Queue<String> outgoing = new ConcurrentLinkedQueue<>();
        volatile boolean closed;

        Relay(int port, int id) throws Exception {
            send(new JSONObject().put("type", "login").put("name", String.valueOf(id)));
            HttpClient client = HttpClientKt.HttpClient(CIO.INSTANCE, config -> {
                config.install(WebSockets.Feature, feature -> Unit.INSTANCE);
                return Unit.INSTANCE;
            });
            String url = "wss://" + Configuration.Companion.getWSS_SERVER_IP() + ":" + port + "/";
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
        }

        void send(JSONObject message) {
            outgoing.add(message.toString());
        }

        JSONObject message(String type) {
            return message(type, 0);
        }

        /** The index-th message of that type. */
        JSONObject message(String type, int index) {
            List<JSONObject> found = new ArrayList<>();
            try {
                run(() -> {
                    found.clear();
                    for (JSONObject message : received) {
                        if (type.equals(message.optString("type"))) found.add(message);
                    }
                    return found.size() > index;
                });
            } catch (AssertionError e) {
                throw new AssertionError("no " + type + " in " + received, e);
            }
            return found.get(index);
        }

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
