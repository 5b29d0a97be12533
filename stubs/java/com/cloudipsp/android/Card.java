/* Stand-in for Fondy's com.cloudipsp.android.Card (Fondy's card SDK isn't available to this build):
 * the card details a CardInputLayout accepted. The app only hands it on to Cloudipsp.pay. */
package com.cloudipsp.android;

public final class Card {
    final String number;
    final int expiryMonth;
    final int expiryYear;
    final String cvv;

    Card(String number, int expiryMonth, int expiryYear, String cvv) {
        this.number = number;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.cvv = cvv;
    }

    @Override
    public String toString() {
        return "Card **** " + number.substring(number.length() - 4) + " " + expiryMonth + "/" + expiryYear;
    }
}
