/*
 * Runs the app's payment paths under Robolectric against the shared test backend store. These are
 * the Stripe and Fondy commands sent through the Cordova host, and the top-up screen that creates
 * Stripe sessions. Each path ends by loading a fireEvent script into the main web view or by
 * finishing a screen, and lastJs reads the most recent script. playStripePage checks the URL the
 * payment screen loaded, fetches that page from the backend and closes it through the AppAndroid
 * interface, as the page itself would.
 */
package me.surrogate.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.cloudipsp.android.CardInputLayout;
import com.cloudipsp.android.Cloudipsp;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

import me.surrogate.app.activities.AddCash.AddCashActivity;
import me.surrogate.app.helpers.Configuration;
import me.surrogate.backend.Store;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Prefix of every event script; tests append the event name and its data.
     */
    private static final String EVENT = "javascript:cordova.plugins.notification.local.fireEvent(";
    private final Store store = TestBackend.store();

    private static String lastJs(MainActivity main) {
        // Only the most recent script is returned, so an event must be the last thing relayed to
        // match.
        return shadowOf((WebView) CordovaHost.appView(main).getView()).getLastLoadedUrl();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Plays the Stripe page the payment screen loaded: the page is the session's, and it closes itself. */
    private static void playStripePage(PaymentActivity payment, Store.StripeSession session) throws Exception {
        WebView web = payment.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The URL carries the session's paymentIntent, value and id after the API base with "-v2"
        // appended.
        assertEquals(Configuration.Companion.getAPI_URL() + "-v2/payment/stripe?paymentIntent=" + session.paymentIntent
                + "&value=" + session.value + "&session=" + session.id, url);
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // The amount is shown with two decimals in US format: 12.5 renders "Top up $ 12.50".
        assertTrue(html, html.contains(String.format(Locale.US, "Top up $ %.2f", session.value)) && html.contains("AppAndroid.closePayment()"));

        ((AndroidAppInterface) shadowOf(web).getJavascriptInterface("AppAndroid")).closePayment();
        idleMainLooper();
        assertTrue(payment.isFinishing());
    }

    @Test
    public void stripePluginOpensTheSessionsPageWhichClosesWithPaymentDone() throws Exception {
        // The session belongs to the store's first user and is for 12.5.
        Store.StripeSession session = store.prepareStripe(store.users().get(0).id, 12.5);
        MainActivity main = CordovaHost.launch().get();
        // The plugin reads these NativeStorage values to build the payment screen's intent.
        main.getSharedPreferences("NativeStorage", 0).edit().putString("value", "12.5")
                .putString("paymentIntent", session.paymentIntent).putString("session", session.id).commit();

        CordovaHost.exec(main, "Clearnotification", "clear", new JSONArray().put("open_payment_stripe"));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class, started).setup();
        // a link to another origin opens outside the page that has AppAndroid
        WebView web = payment.get().findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A URL on the session page's own origin loads in the web view, while another origin is
        // handed off as a started activity with that URL as its data.
        assertFalse(client.shouldOverrideUrlLoading(web, Configuration.Companion.getAPI_URL() + "-v2/payment/stripe?session=" + session.id));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/terms"));
        assertEquals(Uri.parse("https://elsewhere.example/terms"), shadowOf(payment.get()).getNextStartedActivity().getData());
        playStripePage(payment.get(), session);

        // The main activity relays payment_done only once the payment screen is destroyed.
        payment.pause().stop().destroy();
        idleMainLooper();
        assertEquals(EVENT + "\"payment_done\", {})", lastJs(main));
    }

    private static void fillCard(PaymentFondyActivity fondy, String number) {
        CardInputLayout card = fondy.findViewById(R.id.card_layout);
        // Fills the card number, month "12", a two-digit year one past the current one, and the
        // security code, in the order of the card layout's four child fields.
        String[] values = {number, "12", String.valueOf(Calendar.getInstance().get(Calendar.YEAR) % 100 + 1), "123"};
        for (int i = 0; i < 4; i++) ((EditText) card.getChildAt(i)).setText(values[i]);
    }

    @Test
    public void fondyPluginRefusesBadOrDeclinedCardsAndTellsTheWebAppWhenPaid() throws Exception {
        MainActivity main = CordovaHost.launch().get();
        main.getSharedPreferences("NativeStorage", 0).edit().putString("value", "7.5").putString("email", "a@b.c").commit();
        CordovaHost.exec(main, "Clearnotification", "clear", new JSONArray().put("open_payment_fondy"));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("7.5 a@b.c", started.getDoubleExtra("value", 0) + " " + started.getStringExtra("email"));
        PaymentFondyActivity fondy = Robolectric.buildActivity(PaymentFondyActivity.class, started).setup().get();

        // This number differs in its last digit from the one below and is refused without any
        // toast.
        fillCard(fondy, "4242 4242 4242 4241");
        click(fondy, R.id.btnPay);
        assertEquals(0, ShadowToast.shownToastCount());
        // A well-formed number is sent and declined with a toast, and the screen stays open.
        fillCard(fondy, "4242 4242 4242 4242");
        click(fondy, R.id.btnPay);
        idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment declined"));
        assertFalse(fondy.isFinishing());
        assertFalse(lastJs(main).contains("payment_done_fondy"));

        // With this static flag set the next pay succeeds; finally clears it so later tests start
        // declined again.
        Cloudipsp.paid = true;
        try {
            click(fondy, R.id.btnPay);
        } finally {
            Cloudipsp.paid = false;
        }
        idleMainLooper();
        assertTrue(fondy.isFinishing());
        assertEquals(EVENT + "\"payment_done_fondy\", {})", lastJs(main));
    }

    private ActivityController<AddCashActivity> addCash() {
        // Each call makes a new client user and sets its token app-wide before the screen is
        // built.
        Configuration.Companion.setTOKEN(store.issueToken(store.addUser("ac", "ac@example.com", "p", "client", 20, 0).id));
        return Robolectric.buildActivity(AddCashActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddCashActivity.class)).setup();
    }

    private static Intent awaitStarted(Activity activity) {
        // The start comes after backend work, so the method waits through TestBackend.await, then
        // consumes the intent.
        TestBackend.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void addCashPreparesTheStripeSessionOpensThePageAndFinishesWhenItCloses() throws Exception {
        // Preset 50 plus the Stripe button creates a backend session for 50, whose id comes back
        // in the started intent.
        ActivityController<AddCashActivity> addCash = addCash();
        AddCashActivity activity = addCash.get();
        click(activity, R.id.txtAmount50);
        click(activity, R.id.btnPaymentStripe);
        Intent started = awaitStarted(activity);
        Store.StripeSession session = store.stripeSession(started.getStringExtra("session"));
        assertEquals(50.0, session.value, 0.001);

        // The payment screen covers the top-up screen and finishes over it, as on Android.
        addCash.pause().stop();
        ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class, started).setup();
        playStripePage(payment.get(), session);
        payment.pause();
        addCash.restart().start().resume();
        payment.stop().destroy();
        idleMainLooper();
        assertTrue(activity.isFinishing());
        // The top-up screen finishes with a result intent whose AddCash extra is "finish".
        assertEquals("finish", shadowOf(activity).getResultIntent().getStringExtra("AddCash"));
    }

    private static void typeCustomAmount(AddCashActivity activity, String text) {
        EditText custom = activity.findViewById(R.id.editTextCustomAmount);
        // Focus is set on the field and recorded as the activity's current focus. After the text
        // is set, a touch-down is dispatched to the activity, as a tap away from the field would
        // send.
        custom.requestFocus();
        shadowOf(activity).setCurrentFocus(custom);
        custom.setText(text);
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * Amounts under 1 are refused with a toast and start nothing. Custom text "0" or "." leaves
     * the picked preset in place, while "25,5", with a comma decimal, replaces it as 25.5.
     */
    @Test
    public void amountsBelowOneAreRefusedAndACustomAmountReplacesAPresetOnlyWhenAboveZero() {
        AddCashActivity activity = addCash().get();
        click(activity, R.id.btnPaymentStripe);
        typeCustomAmount(activity, "0.5");
        click(activity, R.id.btnPaymentCard);
        // The click with no amount and the one with 0.5 each show a toast, so two are awaited.
        TestBackend.await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.minimalnaKwotaDoladowania), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        click(activity, R.id.txtAmount10);
        typeCustomAmount(activity, "0");
        typeCustomAmount(activity, ".");
        click(activity, R.id.btnPaymentStripe);
        assertEquals(10.0, awaitStarted(activity).getDoubleExtra("value", 0), 0.001);
        typeCustomAmount(activity, "25,5");
        click(activity, R.id.btnPaymentCard);
        // Here the card button also creates a Stripe session in the store, for 25.5.
        assertEquals(25.5, store.stripeSession(awaitStarted(activity).getStringExtra("session")).value, 0.001);

        // A payment_done_fondy broadcast alone finishes the top-up screen.
        activity.sendBroadcast(new Intent("payment_done_fondy"));
        idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
