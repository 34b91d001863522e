/*
 * Stand-in for the Stripe Android SDK (not served here; a billing service): the callback that
 * receives a confirmation's outcome.
 */
package com.stripe.android;

public interface ApiResultCallback<R> {

    void onSuccess(R result);

    void onError(Exception e);
}
