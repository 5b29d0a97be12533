/*
 * Shows a payment web page from the API in a WebView and closes itself when a close_payment
 * broadcast arrives. The page gets JavaScript, DOM storage and the AndroidAppInterface bridge
 * under the name AppAndroid. Links to other origins are handed to an outside viewer. A flag pairs
 * receiver registration in onCreate and onResume with its removal in onPause and onDestroy, and
 * onDestroy announces payment_done.
 */
package me.surrogate.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import androidx.appcompat.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.surrogate.app.helpers.Configuration;

public class PaymentActivity extends AppCompatActivity {
    private WebView webView;
    private BroadcastReceiver receiver;
    /**
     * Tracks whether receiver is registered, so onCreate followed by onResume registers only once
     * and no unregister runs twice.
     */
    private Boolean receiverRegistered = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        setupRegisterReceivers();

        webView = findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        webView.setWebViewClient(new WebViewClient() {
            // Only pages of the API's own origin load here, where AppAndroid is; others open outside.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri page = Uri.parse(url);
                Uri api = Uri.parse(Configuration.Companion.getAPI_URL());
                // getPort gives -1 when a URL names no port, so a URL without a port and one that
                // spells out the default port do not match here.
                if (TextUtils.equals(page.getScheme(), api.getScheme()) && TextUtils.equals(page.getHost(), api.getHost()) && page.getPort() == api.getPort()) {
                    return false;
                }
                // Returning true after handing the URL to ACTION_VIEW keeps the WebView from
                // loading it.
                startActivity(new Intent(Intent.ACTION_VIEW, page));
                return true;
            }
        });
        webView.addJavascriptInterface(new AndroidAppInterface(this), "AppAndroid");
        // The three intent extras are URL-encoded into the query; value is a double, so 12.5 is
        // sent as 12.5 and a missing value as 0.0.
        webView.loadUrl(Configuration.Companion.getAPI_URL() + "-v2/payment/stripe?paymentIntent=" + Uri.encode(getIntent().getStringExtra("paymentIntent")) + "&value=" + Uri.encode(String.valueOf(getIntent().getDoubleExtra("value", 0))) + "&session=" + Uri.encode(getIntent().getStringExtra("session")));
    }

    @Override
    protected void onResume() {
        // Registers before super.onResume, and does nothing if onCreate or an earlier resume
        // already registered.
        setupRegisterReceivers();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (receiverRegistered) {
            // The flag is cleared so that the next onResume registers a fresh receiver.
            receiverRegistered = false;
            unregisterReceiver(receiver);

        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The WebView's cache, form data and history are cleared before it is destroyed.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.destroy();

        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }

        // payment_done is sent on every destroy, however the activity ended.
        sendBroadcast(new Intent("payment_done"));
        super.onDestroy();
    }

    private void setupRegisterReceivers() {
        if (receiverRegistered)
            return;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("close_payment");

        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any close_payment broadcast ends the activity, which then sends payment_done
                // from onDestroy.
                finish();
            }
        };

        registerReceiver(this.receiver, intentFilter);
        receiverRegistered = true;
    }
}
