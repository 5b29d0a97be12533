/*
 * Drives the caller's side of a video call under Robolectric, against the backend's shared Store
 * and a Peer that plays the surrogate over its socket, signaling and messenger channels. Each test
 * signs a client in with signInAndLaunch and launches MainActivity. openWaiting then records the
 * request in the store and opens the waiting screen through the Clearnotification plugin. After
 * that, the test emits peer events and uses run to poll until the screen or the store reflects
 * them. The first test follows one call from ringing through offer and answer, timer, chat, cash
 * and top-up to its end. The second covers the timeout and cancellation by either side, and the
 * third covers SendCashFragment's amount checks and a refusal from the server.
 */
package me.surrogate.app;

import static me.surrogate.app.SurroCallTest.candidate;
import static me.surrogate.app.SurroCallTest.run;
import static me.surrogate.app.SurroCallTest.screen;
import static me.surrogate.app.SurroCallTest.signInAndLaunch;
import static me.surrogate.app.SurroCallTest.signal;
import static me.surrogate.app.SurroCallTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import me.surrogate.app.SurroCallTest.Peer;
import me.surrogate.app.activities.AddCash.AddCashActivity;
import me.surrogate.app.activities.VideoConnection.fragments.SendCashFragment;
import me.surrogate.app.activities.VideoConnection.fragments.VideoClientFragment;
import me.surrogate.app.activities.VideoConnection.fragments.WaitingConnectionFragment;
import me.surrogate.app.helpers.Configuration;
import me.surrogate.backend.Store;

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

import java.lang.reflect.Field;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ClientCallTest {
    /** The surrogate's answer: its microphone and camera. */
    private static final String SURRO_ANSWER = "v=0\r\no=- 9 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=msid:surro surro_audio\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\na=msid:surro surro_video\r\n";

    /**
     * The same store the app's requests reach, so wallets, connection status and notifications can
     * be asserted directly instead of through the UI.
     */
    private final Store store = TestBackend.store();

    @Test
    public void outgoingCallRingsConnectsChatsSendsCashTopsUpAndEnds() throws Exception {
        Store.User caller = user("payer", "client"), surro = user("host", "surro");
        MainActivity activity = signInAndLaunch(caller);
        // The event names given to Peer are the ones this test later reads back with peer.event.
        try (Peer peer = new Peer(surro.id, "connection-end")) {
            // The waiting screen must exist before connection-prepare is emitted, because that
            // event hands over from it to the call screen.
            openWaiting(activity, caller.id, surro.id);
            // the surrogate accepted: ConnectionAcceptCallback's connection-prepare hands over to the call screen
            peer.socket.emit("connection-prepare", new JSONObject().put("room", "global_" + caller.id)
                    .put("_room", caller.id + "_" + surro.id).put("caller", caller.id).put("receiver", surro.id));
            run(() -> screen(activity) instanceof VideoClientFragment);
            VideoClientFragment call = (VideoClientFragment) screen(activity);

            // the offer follows the surrogate's heartbeat (sent every second once it is logged in to signaling)
            JSONObject online = new JSONObject().put("room", "global_" + caller.id);
            // A one-element array, because a lambda cannot assign a local variable. It holds the
            // time of the last heartbeat, so polls less than 1000 ms apart do not emit again: a
            // poll at 0 emits, one 200 ms later does not, and one at 1001 ms does.
            long[] beat = {0};
            run(() -> {
                if (System.currentTimeMillis() - beat[0] > 1000) {
                    beat[0] = System.currentTimeMillis();
                    peer.socket.emit("connection-surrogate-online", online);
                }
                // The loop ends once the app's offer has reached the peer's signaling channel,
                // which is why the heartbeat has to keep going until then.
                return peer.signaling.received.stream().anyMatch(message -> "offer".equals(message.optString("type")));
            });
            // Index 0 is the first offer the app sent; it must carry an audio section.
            assertTrue(peer.signaling.message("offer", 0).getJSONObject("offer").getString("sdp").contains("m=audio"));
            // The reply carries SURRO_ANSWER as its SDP, followed by one candidate from the
            // surrogate, which is what the app needs to finish the connection.
            peer.signaling.send(signal("answer", caller.id).put("answer", new JSONObject().put("type", "answer").put("sdp", SURRO_ANSWER)));
            peer.signaling.send(candidate(caller.id, 1));
            // Reads the app's first candidate, so each side has sent one before the overlay is
            // checked.
            peer.signaling.message("candidate", 0);
            // The waiting overlay over the video hides only once the connection is up.
            run(() -> call.layoutOverlayVideoWaiting.getVisibility() == View.GONE);

            // the time and price the surrogate's FreeTimerTask sends
            peer.socket.emit("connection-timer", new JSONObject().put("room", "global_" + caller.id).put("timer", new JSONObject()
                    .put("seconds", 5).put("minutes", 0).put("hours", 0).put("human", "00:05").put("price", "0.05").put("nextPrice", "0.06")));
            // The screen shows the timer's human field as it is, and the price with a "$ " prefix,
            // as the next line checks.
            run(() -> "00:05".contentEquals(call.txtViewTimerValue.getText()));
            assertEquals("$ 0.05", call.txtViewConnectionCost.getText().toString());

            // chat both ways
            peer.messenger.send(new JSONObject().put("type", "send-message").put("data", new JSONObject()
                    .put("sender", surro.id).put("receiver", caller.id).put("message", "hi")));
            run(() -> call.getChatMessagesList().size() == 1);
            assertEquals("hi", call.getChatMessagesList().get(0).getContent());
            call.editTextChatMessage.setText("hello");
            call.requireView().findViewById(R.id.btnSendChatMessage).performClick();
            // What the user types is sent as send-message with the text in data.message.
            assertEquals("hello", peer.messenger.message("send-message", 0).getJSONObject("data").getString("message"));

            // cash from the wallet getWallet loaded; the surrogate is told in the chat
            call.requireView().findViewById(R.id.btnShowSendCash).performClick();
            // Opening the send-cash form loads the wallet; the caller starts at 100.
            run(() -> call.getWalletValue() == 100);
            ((EditText) call.frameLayoutSendCash.findViewById(R.id.editTextSendCashValue)).setText("5");
            call.frameLayoutSendCash.findViewById(R.id.btnSendCash).performClick();
            // Index 1, because index 0 on the messenger is the "hello" chat message sent above.
            assertEquals("send-cash", peer.messenger.message("send-message", 1).getJSONObject("data").getString("type"));
            // The 5 moves in the store from the caller (100 to 95) to the surrogate (0 to 5).
            assertEquals(95, store.user(caller.id).wallet, 0.001);
            assertEquals(5, store.user(surro.id).wallet, 0.001);
            // The form hides itself after a successful send.
            assertEquals(View.GONE, call.frameLayoutSendCash.getVisibility());

            // a top-up: AddCashActivity's result reloads the wallet
            call.requireView().findViewById(R.id.btnAddCash).performClick();
            // The add-cash button starts AddCashActivity for a result through the host activity,
            // so the request appears on that activity's shadow.
            ShadowActivity.IntentForResult topUp = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(AddCashActivity.class.getName(), topUp.intent.getComponent().getClassName());
            synchronized (store) { // the top-up paid, which the Stripe stand-in never does
                store.user(caller.id).wallet += 25;
            }
            // The result carries the AddCash extra set to "finish". The call screen reacts to it
            // by reloading the wallet, which now reads 95 + 25 = 120.
            shadowOf(activity).receiveResult(topUp.intent, Activity.RESULT_OK, new Intent().putExtra("AddCash", "finish"));
            run(() -> call.getWalletValue() == 120);

            // back button: end confirmation; the surrogate's room gets connection-end, the screen closes
            CordovaHost.exec(activity, "Clearnotification", "clear", new JSONArray().put("back_button_click"));
            run(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // Confirming the dialog ends the call. Dismissing it instead would leave the call
            // running and the following waits would never pass.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The connection-end payload names the caller as an int.
            assertEquals(caller.id, peer.event("connection-end").getInt("caller"));
            run(() -> "ended".equals(store.latestConnection(caller.id).status));
            run(() -> screen(activity) == null);
        }
    }

    @Test
    public void waitingScreenTimesOutOrIsCanceledByEitherSide() throws Exception {
        Store.User caller = user("waiter", "client"), surro = user("busy", "surro");
        MainActivity activity = signInAndLaunch(caller);
        try (Peer peer = new Peer(surro.id, "connection-canceled", "connection-cancel")) {
            // nobody answers in 45 s (the Timer's task, run now): saved as canceled, the surrogate's room told
            WaitingConnectionFragment waiting = openWaiting(activity, caller.id, surro.id);
            // timer45seconds is private, so it is read by reflection and run at once instead of
            // waiting 45 s.
            Field timeout = WaitingConnectionFragment.class.getDeclaredField("timer45seconds");
            timeout.setAccessible(true);
            ((TimerTask) timeout.get(waiting)).run();
            // On a timeout, the app tells the surrogate's room with the caller id in the receiver
            // field, read as an int.
            assertEquals(caller.id, peer.event("connection-canceled").getInt("receiver"));
            assertEquals("Połączenie odrzucone", waiting.textViewWaitingInformation.getText().toString());
            run(() -> "canceled".equals(store.latestConnection(caller.id).status));
            // The timeout also stores a notification from the surrogate to the caller with the
            // reverted flag set.
            run(() -> store.notifications().stream().anyMatch(n -> n.sender == surro.id && n.user == caller.id && n.reverted));
            // Running the 3-second task directly closes the screen without the real delay.
            waiting.timer3seconds.run();
            run(() -> screen(activity) == null);

            // the caller cancels while it rings
            WaitingConnectionFragment canceled = openWaiting(activity, caller.id, surro.id);
            // Waiting for the surrogate's nick makes sure the profile has loaded before the cancel
            // tap.
            run(() -> "busy".contentEquals(canceled.txtWaitingUsername.getText()));
            canceled.requireView().findViewById(R.id.btnConnectionCancel).performClick();
            // Here the receiver is compared as a string, not as an int as in the timeout case.
            assertEquals(String.valueOf(caller.id), peer.event("connection-cancel").getString("receiver"));
            run(() -> screen(activity) == null);
            run(() -> "canceled".equals(store.latestConnection(caller.id).status));

            // the surrogate declines
            WaitingConnectionFragment declined = openWaiting(activity, caller.id, surro.id);
            // The surrogate's decline is emitted into the caller's global room, which the waiting
            // screen's socket listens on.
            peer.socket.emit("connection-cancel", new JSONObject().put("room", "global_" + caller.id)
                    .put("caller", caller.id).put("receiver", surro.id));
            run(() -> "Połączenie odrzucone".contentEquals(declined.textViewWaitingInformation.getText()));
            run(() -> screen(activity) == null);
        }
    }

    @Test
    public void sendCashRefusesEmptyTinyAndWalletEmptyingAmounts() throws Exception {
        Store.User caller = user("giver", "client"), surro = user("taker", "surro");
        MainActivity activity = signInAndLaunch(caller);
        // the call screen around it has set the token
        Configuration.Companion.setTOKEN(store.issueToken(caller.id));
        SendCashFragment sendCash = new SendCashFragment();
        sendCash.setOtherUserId(surro.id);
        // commitNow makes the view exist before the next lines look up its children.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainFragmentVideo, sendCash).commitNow();
        // a wallet of 100, of which the next second of the call takes 0.10
        sendCash.changeValueOfWallet(100, 99.9);
        EditText amount = sendCash.requireView().findViewById(R.id.editTextSendCashValue);
        for (String value : new String[]{"", ".", "0.09", "99.9"}) {
            amount.setText(value);
            sendCash.requireView().findViewById(R.id.btnSendCash).performClick();
            // The input value is the assertion message, so a failure names the amount that slipped
            // through.
            assertEquals(value, "Nieprawidłowa kwota. Dostępne środki: $ 100.00", ShadowToast.getTextOfLatestToast());
        }
        amount.setText("99.8");
        sendCash.requireView().findViewById(R.id.btnSendCash).performClick();
        run(() -> "Przesłano $ 99.80".equals(ShadowToast.getTextOfLatestToast()));
        // The store moves the full 99.8: the caller keeps 100 - 99.8 = 0.2 and the surrogate holds
        // 99.8.
        assertEquals(0.2, store.user(caller.id).wallet, 0.001);
        assertEquals(99.8, store.user(surro.id).wallet, 0.001);

        // the server refuses what the wallet no longer holds: its reason shows, not "sent"
        amount.setText("0.5");
        // The form still uses the values set above, so 0.5 passes its own check and reaches the
        // server, which holds only 0.2 for the caller.
        sendCash.requireView().findViewById(R.id.btnSendCash).performClick();
        run(() -> "Not enough money in the wallet: 0.20".equals(ShadowToast.getTextOfLatestToast()));
        // the call screen closes the form before the answer comes
        amount.setText("0.1");
        sendCash.requireView().findViewById(R.id.btnSendCash).performClick();
        // The fragment is removed before the reply arrives, and the success toast must still
        // appear.
        activity.getSupportFragmentManager().beginTransaction().remove(sendCash).commitNow();
        run(() -> "Przesłano $ 0.10".equals(ShadowToast.getTextOfLatestToast()));
    }

    @After
    public void finish() {
        // Cleanup of the launched activity is left to SurroCallTest's shared helper.
        SurroCallTest.closeLaunched();
    }

    /** The web app asks for the call (connection-request), then opens the waiting screen, which fills and rings. */
    private static WaitingConnectionFragment openWaiting(MainActivity activity, int callerId, int surroId) throws Exception {
        // Counts the broadcasts sent so far, so the check below looks only at the ones this
        // opening sent.
        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        // The type and the number passed here match the plugin argument below, so the screen and
        // the store describe the same request.
        TestBackend.store().requestConnection(callerId, surroId, "standard", 36);
        // The plugin argument is one comma-separated string: the action, the surrogate id, the
        // type and the number.
        CordovaHost.exec(activity, "Clearnotification", "clear", new JSONArray().put("open_waiting_connection," + surroId + ",standard,36"));
        run(() -> screen(activity) instanceof WaitingConnectionFragment);
        WaitingConnectionFragment waiting = (WaitingConnectionFragment) screen(activity);
        // Waits until the fragment has created its 3-second timer, which the timeout test later
        // runs directly.
        run(() -> waiting.timer3seconds != null);
        // The progress bar starts full.
        assertEquals(100, waiting.progressBarWaiting.getProgress());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().skip(before)
                .anyMatch(intent -> "appSurrogateVideoTwice".equals(intent.getAction())));
        // Waiting for the screen's socket to connect means events the peer emits afterwards are
        // not lost.
        run(waiting.socket::connected);
        return waiting;
    }
}
