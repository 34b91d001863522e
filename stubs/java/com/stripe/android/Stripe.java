/*
 * Stand-in for the Stripe Android SDK's client (not served here; a billing service). A
 * confirmation runs through PaymentRelayActivity and comes back to the calling screen's
 * onActivityResult, as the SDK's does. It answers unpaid: the payment or setup is not confirmed
 * (status RequiresPaymentMethod) unless a test set another outcome with setConfirmationStatus.
 */
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.ConfirmSetupIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.SetupIntent;
import com.stripe.android.model.StripeIntent;

import java.util.UUID;

public class Stripe {

    static final int PAYMENT_REQUEST_CODE = 50000, SETUP_REQUEST_CODE = 50001;
    static final String CLIENT_SECRET = "client_secret", PAYMENT_METHOD = "payment_method", STATUS = "status";

    /** The outcome PaymentRelayActivity answers with. */
    static StripeIntent.Status confirmationStatus = StripeIntent.Status.RequiresPaymentMethod;

    private final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    /** For tests only: the outcome of the confirmations from now on; null restores the unpaid one. */
    public static void setConfirmationStatus(StripeIntent.Status status) {
        confirmationStatus = status != null ? status : StripeIntent.Status.RequiresPaymentMethod;
    }

    public void confirmPayment(Activity activity, ConfirmPaymentIntentParams params) {
        activity.startActivityForResult(new Intent(activity, PaymentRelayActivity.class)
                .putExtra(CLIENT_SECRET, params.getClientSecret()), PAYMENT_REQUEST_CODE);
    }

    /** The new card becomes a payment method whose id names its brand and last four digits. */
    public void confirmSetupIntent(Activity activity, ConfirmSetupIntentParams params) {
        PaymentMethodCreateParams.Card card = params.getPaymentMethodCreateParams().getCard();
        String paymentMethodId = "pm_" + card.getBrand() + "_" + card.getLast4() + "_"
                + UUID.randomUUID().toString().substring(0, 8);
        activity.startActivityForResult(new Intent(activity, PaymentRelayActivity.class)
                .putExtra(CLIENT_SECRET, params.getClientSecret())
                .putExtra(PAYMENT_METHOD, paymentMethodId), SETUP_REQUEST_CODE);
    }

    /** @return whether the result was a payment confirmation's, handed to the callback */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) return false;
        String clientSecret = data.getStringExtra(CLIENT_SECRET);
        // A client secret is "<intent id>_secret_<secret>".
        String id = clientSecret.substring(0, Math.max(0, clientSecret.indexOf("_secret_")));
        callback.onSuccess(new PaymentIntentResult(new PaymentIntent(id, status(data))));
        return true;
    }

    /** @return whether the result was a setup confirmation's, handed to the callback */
    public boolean onSetupResult(int requestCode, Intent data, ApiResultCallback<SetupIntentResult> callback) {
        if (requestCode != SETUP_REQUEST_CODE || data == null) return false;
        callback.onSuccess(new SetupIntentResult(new SetupIntent(data.getStringExtra(PAYMENT_METHOD), status(data))));
        return true;
    }

    private static StripeIntent.Status status(Intent data) {
        return StripeIntent.Status.valueOf(data.getStringExtra(STATUS));
    }
}
