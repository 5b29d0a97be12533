/* Stand-in for Fondy's com.cloudipsp.android.Receipt (Fondy's card SDK isn't available to this
 * build): the result of an approved payment, given to PayCallback.onPaidProcessed. */
package com.cloudipsp.android;

public class Receipt {
    public final String orderId;
    /** In cents, as in the Order. */
    public final int amount;
    public final String currency;
    /** Always "approved": a Receipt is only made for a paid order. */
    public final String status;

    Receipt(Order order) {
        this.orderId = order.id;
        this.amount = order.amount;
        this.currency = order.currency;
        this.status = "approved";
    }
}
