/* Stand-in for Fondy's com.cloudipsp.android.CardInputLayout (Fondy's card SDK isn't available to
 * this build): a vertical LinearLayout that creates its own four EditTexts, in this order: card
 * number, expiry month, expiry year, CVV (child views 0-3). confirm() checks them in that order and
 * returns a Card, or null at the first field that fails; the handler is told about each field that
 * passes (onCardInputErrorClear) and about the failing one (onCardInputErrorCatched with the error).
 * Checks: number 16 digits (spaces and dashes ignored) passing the Luhn check; month 1-12; year two
 * digits, not before this year; and for this year, a month not before this month; CVV 3 digits. */
package com.cloudipsp.android;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

public class CardInputLayout extends LinearLayout {
    public interface ConfirmationErrorHandler {
        void onCardInputErrorClear(CardInputLayout layout, EditText view);

        void onCardInputErrorCatched(CardInputLayout layout, EditText view, String error);
    }

    private final EditText number;
    private final EditText month;
    private final EditText year;
    private final EditText cvv;

    public CardInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        number = field(context, "Card number", 19, InputType.TYPE_CLASS_NUMBER);
        month = field(context, "MM", 2, InputType.TYPE_CLASS_NUMBER);
        year = field(context, "YY", 2, InputType.TYPE_CLASS_NUMBER);
        cvv = field(context, "CVV", 3, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    private EditText field(Context context, String hint, int maxLength, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    public Card confirm(ConfirmationErrorHandler handler) {
        String cardNumber = text(number).replaceAll("[\\s-]", "");
        if (!cardNumber.matches("\\d{16}") || !passesLuhn(cardNumber)) {
            return refuse(handler, number, "Invalid card number");
        }
        clear(handler, number);

        String mm = text(month);
        int expiryMonth = mm.matches("\\d{1,2}") ? Integer.parseInt(mm) : 0;
        if (expiryMonth < 1 || expiryMonth > 12) {
            return refuse(handler, month, "Invalid expiry month");
        }
        clear(handler, month);

        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR) % 100;
        String yy = text(year);
        int expiryYear = yy.matches("\\d{2}") ? Integer.parseInt(yy) : -1;
        if (expiryYear < thisYear) {
            return refuse(handler, year, "Invalid expiry year");
        }
        if (expiryYear == thisYear && expiryMonth < now.get(Calendar.MONTH) + 1) {
            return refuse(handler, month, "Card has expired");
        }
        clear(handler, year);

        String code = text(cvv);
        if (!code.matches("\\d{3}")) {
            return refuse(handler, cvv, "Invalid CVV");
        }
        clear(handler, cvv);
        return new Card(cardNumber, expiryMonth, expiryYear, code);
    }

    private static String text(EditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    private static boolean passesLuhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private Card refuse(ConfirmationErrorHandler handler, EditText field, String error) {
        if (handler != null) {
            handler.onCardInputErrorCatched(this, field, error);
        }
        return null;
    }

    private void clear(ConfirmationErrorHandler handler, EditText field) {
        if (handler != null) {
            handler.onCardInputErrorClear(this, field);
        }
    }
}
