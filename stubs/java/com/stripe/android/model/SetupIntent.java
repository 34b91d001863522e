/*
 * Stand-in for the Stripe Android SDK (not served here; a billing service): a confirmed or
 * refused card setup.
 */
package com.stripe.android.model;

public class SetupIntent implements StripeIntent {

    private final String paymentMethodId;
    private final Status status;

    public SetupIntent(String paymentMethodId, Status status) {
        this.paymentMethodId = paymentMethodId;
        this.status = status;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
