package me.surrogate.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cloudipsp.android.Card;
import com.cloudipsp.android.Cloudipsp;
import com.cloudipsp.android.Order;
import com.cloudipsp.android.Receipt;

/**
 * Fondy card payment: shows the subclass's layout, and on pay charges the subclass's card for the
 * "value" extra (dollars) with the "email" extra. A paid answer sends "payment_done_fondy" and
 * closes; a refusal is shown and the form stays.
 */
public abstract class FondyBaseActivity extends AppCompatActivity {
    private static final int MERCHANT_ID = 1;

    protected abstract Card getCard();

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        findViewById(R.id.btnPay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    private void pay() {
        // The card form's own checks refuse an incomplete card and give null.
        Card card = getCard();
        if (card == null) {
            return;
        }
        int amount = (int) Math.round(getIntent().getDoubleExtra("value", 0) * 100);
        Order order = new Order(amount, "USD", "wallet-" + System.currentTimeMillis(), "Wallet top-up",
                getIntent().getStringExtra("email"));
        new Cloudipsp(MERCHANT_ID, null).pay(card, order, new Cloudipsp.PayCallback() {
            @Override
            public void onPaidProcessed(Receipt receipt) {
                sendBroadcast(new Intent("payment_done_fondy"));
                finish();
            }

            @Override
            public void onPaidFailure(Exception e) {
                Toast.makeText(FondyBaseActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
