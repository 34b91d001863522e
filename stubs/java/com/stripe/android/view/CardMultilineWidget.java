/*
 * Stand-in for the Stripe Android SDK (not served here; a billing service): the card entry widget,
 * with fields for the card number, the expiry (MM/YY) and the security code, and their check.
 */
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.PaymentMethodCreateParams;

import java.util.Calendar;

public class CardMultilineWidget extends LinearLayout {

    private final EditText numberField, expiryField, cvcField;

    public CardMultilineWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        numberField = addField("Card number", InputType.TYPE_CLASS_NUMBER);
        expiryField = addField("MM/YY", InputType.TYPE_CLASS_DATETIME);
        cvcField = addField("CVC", InputType.TYPE_CLASS_NUMBER);
    }

    private EditText addField(String hint, int inputType) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        addView(field);
        return field;
    }

    /**
     * @return whether the number has 13 to 19 digits and passes the Luhn check, the expiry is a
     * month not yet past and the security code has 3 or 4 digits
     */
    public boolean validateAllFields() {
        String number = numberField.getText().toString().replace(" ", "");
        if (!number.matches("\\d{13,19}") || !cvcField.getText().toString().matches("\\d{3,4}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        int[] expiry = expiry();
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
        return sum % 10 == 0 && expiry != null && expiry[1] * 12 + expiry[0] >= month;
    }

    /** The entered card, or null when a field is not valid. */
    public PaymentMethodCreateParams.Card getPaymentMethodCard() {
        if (!validateAllFields()) return null;
        int[] expiry = expiry();
        return new PaymentMethodCreateParams.Card(numberField.getText().toString().replace(" ", ""),
                expiry[0], expiry[1], cvcField.getText().toString());
    }

    /** The expiry's month (1 to 12) and four-digit year, or null when it is not MM/YY. */
    private int[] expiry() {
        String text = expiryField.getText().toString();
        if (!text.matches("(0[1-9]|1[0-2])/\\d\\d")) return null;
        return new int[]{Integer.parseInt(text.substring(0, 2)), 2000 + Integer.parseInt(text.substring(3))};
    }
}
