package me.surrogate.app;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

/**
 * The Stripe page's AppAndroid object: the page calls it when it is done, which closes the
 * payment screen.
 */
public class AndroidAppInterface {
    private final Context context;

    public AndroidAppInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void closePayment() {
        context.sendBroadcast(new Intent("close_payment"));
    }
}
