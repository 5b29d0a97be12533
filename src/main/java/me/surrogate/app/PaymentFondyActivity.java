/*
 * Fills FondyBaseActivity's hooks for a card payment: getLayoutResId names the card form layout,
 * and getCard reads the card entered in that layout's CardInputLayout.
 */
package me.surrogate.app;

import android.os.Bundle;
import android.widget.EditText;

import com.cloudipsp.android.Card;
import com.cloudipsp.android.CardInputLayout;

public class PaymentFondyActivity extends FondyBaseActivity {

    private CardInputLayout cardLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getCard uses cardLayout, which is set only once onCreate has run.
        cardLayout = findViewById(R.id.card_layout);
    }

    @Override
    protected Card getCard() {
        // Both error callbacks are empty, so validation errors found by confirm get no extra
        // handling here.
        return cardLayout.confirm(new CardInputLayout.ConfirmationErrorHandler() {
            @Override
            public void onCardInputErrorClear(CardInputLayout layout, EditText view) {
            }

            @Override
            public void onCardInputErrorCatched(CardInputLayout layout, EditText view, String error) {
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_payment_fondy;
    }
}
