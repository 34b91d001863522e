/*
 * Stand-in for the Stripe Android SDK (not served here; a billing service): the outcome of a
 * card setup confirmation.
 */
package com.stripe.android;

import com.stripe.android.model.SetupIntent;

public class SetupIntentResult {

    private final SetupIntent intent;

    SetupIntentResult(SetupIntent intent) {
        this.intent = intent;
    }

    public SetupIntent getIntent() {
        return intent;
    }
}
