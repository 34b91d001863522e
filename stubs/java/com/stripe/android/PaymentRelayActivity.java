/*
 * Stand-in for the Stripe Android SDK (not served here; a billing service): the screen a
 * confirmation passes through. It returns the confirmation's outcome at once, with no challenge
 * shown: Stripe.confirmationStatus, unpaid unless a test set another.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentRelayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtras(getIntent())
                .putExtra(Stripe.STATUS, Stripe.confirmationStatus.name()));
        finish();
    }
}
