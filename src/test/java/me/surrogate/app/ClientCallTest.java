package me.surrogate.app;

import static me.surrogate.app.SurroCallTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import me.surrogate.app.SurroCallTest.Peer;
import me.surrogate.app.activities.AddCash.AddCashActivity;
import me.surrogate.app.activities.VideoConnection.fragments.SendCashFragment;
import me.surrogate.app.activities.VideoConnection.fragments.VideoClientFragment;
import me.surrogate.app.activities.VideoConnection.fragments.WaitingConnectionFragment;
import me.surrogate.app.helpers.Configuration;
import me.surrogate.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class ClientCallTest {
    /** The surrogate's answer: its microphone and camera. */
    private static final String SURRO_ANSWER = "v=0\r\no=- 9 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=msid:surro surro_audio\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=msid:surro surro_video\r\n";

    private final Store store = TestBackend.store();

    @After
    public void finish() {
        SurroCallTest.closeLaunched();
    }

    @Test
    public void outgoingCallRingsConnectsChatsSendsCashTopsUpAndEnds() throws Exception {
        Store.User caller = store.addUser("payer", "payer@example.com", "pass", "client", 0, 100);
        Store.User surro = store.addUser("host", "host@example.com", "pass", "surro", 36, 0);
        MainActivity activity = SurroCallTest.signInAndLaunch(caller);
        try (Peer peer = new Peer(surro.id, "connection-end")) {
            WaitingConnectionFragment waiting = openWaiting(activity, caller.id, surro.id);

            // the surrogate accepts: ConnectionAcceptCallback's connection-prepare hands over to the call screen
            peer.socket.emit("connection-prepare", new JSONObject().put("room", "global_" + caller.id)
                    .put("_room", caller.id + "_" + surro.id).put("caller", caller.id).put("receiver", surro.id));
            run(() -> fragment(activity) instanceof VideoClientFragment);
            VideoClientFragment call = (VideoClientFragment) fragment(activity);
            assertTrue(waiting.isDetached() || !waiting.isAdded());

            // the surrogate's heartbeat once it is logged in to signaling
            long[] beat = {0};
            JSONObject online = new JSONObject().put("room", "global_" + caller.id);
            run(() -> {
                if (System.currentTimeMillis() - beat[0] > 1000) {
                    beat[0] = System.currentTimeMillis();
                    peer.socket.emit("connection-surrogate-online", online);
                }
                return peer.signaling.received.stream().anyMatch(message -> "offer".equals(message.optString("type")));
            });
            assertTrue(peer.signaling.message("offer").getJSONObject("offer").getString("sdp").contains("m=audio"));
            peer.signaling.send(new JSONObject().put("type", "answer").put("name", String.valueOf(caller.id))
                    .put("answer", new JSONObject().put("type", "answer").put("sdp", SURRO_ANSWER)));
            peer.signaling.send(new JSONObject().put("type", "candidate").put("name", String.valueOf(caller.id))
                    .put("candidate", new JSONObject().put("sdpMid", "1").put("sdpMLineIndex", 1)
                            .put("candidate", "candidate:2 1 udp 2122260223 127.0.0.1 50001 typ host generation 0")));
            peer.signaling.message("candidate");
            run(() -> call.layoutOverlayVideoWaiting.getVisibility() == View.GONE);

            // the time and price the surrogate's FreeTimerTask sends
            peer.socket.emit("connection-timer", new JSONObject().put("room", "global_" + caller.id)
                    .put("timer", new JSONObject().put("seconds", 5).put("minutes", 0).put("hours", 0).put("human", "00:05")
                            .put("price", "0.05").put("nextPrice", "0.06").put("isAlive", true)));
            run(() -> "00:05".contentEquals(call.txtViewTimerValue.getText()));
            assertEquals("$ 0.05", call.txtViewConnectionCost.getText().toString());

            // chat both ways
            peer.messenger.send(new JSONObject().put("type", "send-message").put("data", new JSONObject()
                    .put("sender", surro.id).put("receiver", caller.id).put("message", "hi")));
            run(() -> call.getChatMessagesList().size() == 1);
            assertEquals("hi", call.getChatMessagesList().get(0).getContent());
            call.editTextChatMessage.setText("hello");
            call.requireView().findViewById(R.id.btnSendChatMessage).performClick();
            assertEquals("hello", peer.messenger.message("send-message").getJSONObject("data").getString("message"));

            // send cash from the wallet getWallet loaded; the surrogate is told in the chat
            call.requireView().findViewById(R.id.btnShowSendCash).performClick();
            assertEquals(View.VISIBLE, call.frameLayoutSendCash.getVisibility());
            run(() -> call.getWalletValue() == 100);
            ((EditText) call.frameLayoutSendCash.findViewById(R.id.editTextSendCashValue)).setText("5");
            call.frameLayoutSendCash.findViewById(R.id.btnSendCash).performClick();
            JSONObject cash = peer.messenger.message("send-message", 1).getJSONObject("data");
            assertEquals("send-cash", cash.getString("type"));
            assertEquals(95, store.user(caller.id).wallet, 0.001);
            assertEquals(5, store.user(surro.id).wallet, 0.001);

            // top-up: AddCashActivity's result brings the wallet back
            call.requireView().findViewById(R.id.btnAddCash).performClick();
            ShadowActivity.IntentForResult topUp = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(AddCashActivity.class.getName(), topUp.intent.getComponent().getClassName());
            store.payStripe(store.prepareStripe(caller.id, 25));
            shadowOf(activity).receiveResult(topUp.intent, Activity.RESULT_OK, new Intent().putExtra("AddCash", "finish"));
            run(() -> call.getWalletValue() == 120);

            // back button: end confirmation; the surrogate's EndCallListener gets connection-end, the screen closes
            CordovaHost.exec(activity, "Clearnotification", "clear", new JSONArray().put("back_button_click"));
            run(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(caller.id, peer.event("connection-end").getInt("caller"));
            run(() -> "ended".equals(store.latestConnection(caller.id).status));
            run(() -> fragment(activity) == null);
        }
    }

    @Test
    public void waitingScreenTimesOutOrIsCanceledByEitherSide() throws Exception {
        Store.User caller = store.addUser("waiter", "waiter@example.com", "pass", "client", 0, 100);
        Store.User surro = store.addUser("busy", "busy@example.com", "pass", "surro", 36, 0);
        MainActivity activity = SurroCallTest.signInAndLaunch(caller);
        try (Peer peer = new Peer(surro.id, "connection-canceled", "connection-cancel")) {
            // nobody answers in 45 s: the call is saved as canceled and the surrogate's room told
            WaitingConnectionFragment waiting = openWaiting(activity, caller.id, surro.id);
            java.lang.reflect.Field timeout = WaitingConnectionFragment.class.getDeclaredField("timer45seconds");
            timeout.setAccessible(true);
            ((java.util.TimerTask) timeout.get(waiting)).run();
            assertEquals(caller.id, peer.event("connection-canceled").getInt("receiver"));
            assertEquals("Połączenie odrzucone", waiting.textViewWaitingInformation.getText().toString());
            run(() -> "canceled".equals(store.latestConnection(caller.id).status));
            run(() -> store.notifications().stream().anyMatch(n -> n.sender == surro.id && n.user == caller.id && n.reverted));
            waiting.timer3seconds.run();
            run(() -> fragment(activity) == null);

            // the caller cancels while it rings
            WaitingConnectionFragment canceled = openWaiting(activity, caller.id, surro.id);
            run(() -> "busy".contentEquals(canceled.txtWaitingUsername.getText()));
            canceled.requireView().findViewById(R.id.btnConnectionCancel).performClick();
            assertEquals(String.valueOf(caller.id), peer.event("connection-cancel").getString("receiver"));
            run(() -> fragment(activity) == null);
            run(() -> "canceled".equals(store.latestConnection(caller.id).status));

            // the surrogate declines
            WaitingConnectionFragment declined = openWaiting(activity, caller.id, surro.id);
            peer.socket.emit("connection-cancel", new JSONObject().put("room", "global_" + caller.id)
                    .put("caller", caller.id).put("receiver", surro.id));
            run(() -> "Połączenie odrzucone".contentEquals(declined.textViewWaitingInformation.getText()));
            run(() -> fragment(activity) == null);
        }
    }

    @Test
    public void sendCashRefusesEmptyTinyAndWalletEmptyingAmounts() throws Exception {
        Store.User caller = store.addUser("giver", "giver@example.com", "pass", "client", 0, 10);
        Store.User surro = store.addUser("taker", "taker@example.com", "pass", "surro", 36, 0);
        MainActivity activity = SurroCallTest.signInAndLaunch(caller);
        // the call screen around it has set the token
        Configuration.Companion.setTOKEN(activity.getSharedPreferences("NativeStorage", 0).getString("token", "").replace("\"", ""));
        SendCashFragment sendCash = new SendCashFragment();
        sendCash.setOtherUserId(surro.id);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainFragmentVideo, sendCash).commitNow();
        // a wallet of 10, of which the next second of the call takes 0.10
        sendCash.changeValueOfWallet(10, 9.9);
        EditText amount = sendCash.requireView().findViewById(R.id.editTextSendCashValue);
        String refused = "Nieprawidłowa kwota. Dostępne środki: $ 10.00";
        for (String value : new String[]{"", "0.09", "9.9"}) {
            amount.setText(value);
            sendCash.requireView().findViewById(R.id.btnSendCash).performClick();
            assertEquals(value, refused, ShadowToast.getTextOfLatestToast());
        }
        amount.setText("9.8");
        sendCash.requireView().findViewById(R.id.btnSendCash).performClick();
        run(() -> "Przesłano $ 9.80".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0.2, store.user(caller.id).wallet, 0.001);
        assertEquals(9.8, store.user(surro.id).wallet, 0.001);
    }

    private static WaitingConnectionFragment openWaiting(MainActivity activity, int callerId, int surroId) throws Exception {
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        // the web app asks for the call first (connection-request), then opens the waiting screen
        TestBackend.store().requestConnection(callerId, surroId, "standard", 36);
        CordovaHost.exec(activity, "Clearnotification", "clear",
                new JSONArray().put("open_waiting_connection," + surroId + ",standard,36"));
        run(() -> fragment(activity) instanceof WaitingConnectionFragment);
        WaitingConnectionFragment waiting = (WaitingConnectionFragment) fragment(activity);
        // progress to 100, then ringing with its timeout set
        run(() -> waiting.timer3seconds != null);
        assertEquals(100, waiting.progressBarWaiting.getProgress());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().skip(before)
                .anyMatch(i -> "appSurrogateVideoTwice".equals(i.getAction())));
        run(waiting.socket::connected);
        return waiting;
    }

    private static Fragment fragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainFragmentVideo);
    }
}
