/* Stand-in for Fondy's com.cloudipsp.android.Order (Fondy's card SDK isn't available to this
 * build): what is being paid for. amount is in cents (minor units), currency a code such as "UAH";
 * email may be null. */
package com.cloudipsp.android;

public class Order {
    final int amount;
    final String currency;
    final String id;
    final String description;
    final String email;

    public Order(int amount, String currency, String id, String description, String email) {
        this.amount = amount;
        this.currency = currency;
        this.id = id;
        this.description = description;
        this.email = email;
    }
}
