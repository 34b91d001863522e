/*
 * Stand-in for the Stripe Android SDK (not served here; a billing service): a payment or setup
 * intent and its statuses.
 */
package com.stripe.android.model;

public interface StripeIntent {

    enum Status {
        Canceled, Processing, RequiresPaymentMethod, Succeeded
    }

    Status getStatus();
}
