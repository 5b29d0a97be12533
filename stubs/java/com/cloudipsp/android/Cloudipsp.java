/* Stand-in for Fondy's com.cloudipsp.android.Cloudipsp (Fondy's card SDK isn't available to this
 * build, and it is a billing service): the payment entry point, for a merchant id and an optional
 * WebView (where the real service shows 3-D Secure pages; unused here, may be null). It contacts no
 * server and answers unpaid: pay() calls onPaidFailure with an Exception saying the payment was
 * declined. Only tests may set the static switch Cloudipsp.paid to true (and should reset it); pay()
 * then calls onPaidProcessed with an approved Receipt for the order. App code never sets it. The
 * callback is called on the caller's thread before pay() returns. */
package com.cloudipsp.android;

import android.webkit.WebView;

public class Cloudipsp {
    /** Test-only switch: true makes pay() approve. Defaults to false (declined). */
    public static volatile boolean paid = false;

    public interface PayCallback {
        void onPaidProcessed(Receipt receipt);

        void onPaidFailure(Exception e);
    }

    private final int merchantId;
    private final WebView webView;

    public Cloudipsp(int merchantId, WebView webView) {
        this.merchantId = merchantId;
        this.webView = webView;
    }

    public void pay(Card card, Order order, PayCallback callback) {
        if (card == null || order == null) {
            callback.onPaidFailure(new IllegalArgumentException("A card and an order are needed to pay"));
        } else if (paid) {
            callback.onPaidProcessed(new Receipt(order));
        } else {
            callback.onPaidFailure(new Exception("Payment declined: order " + order.id + " for merchant "
                    + merchantId + " was not paid"));
        }
    }
}
