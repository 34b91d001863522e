/*
 * Lets a driver save a payment card. The toolbar's done action checks the holder name and card
 * fields, gets a setup intent client secret from the server, and has Stripe confirm that intent
 * with the entered card and billing details from the session. Stripe's result comes back through
 * onActivityResult. On success the payment method id is posted to the server, and the activity
 * finishes with RESULT_OK. Screen texts come from a LanguageModel parsed from the session, with
 * string resources used when it is null, and Stripe is only set up when the session holds a
 * publishable key.
 */
package com.teldalio.driver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.SetupIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmSetupIntentParams;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;
import com.stripe.android.model.SetupIntent;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.CardMultilineWidget;
import com.teldalio.driver.components.ErrorDialog;
import com.teldalio.driver.models.responsemodels.CardsResponse;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import api.ProviderApi;
import api.RetrofitFactory;

import app.util.AppLogger;
import app.util.AppUtils;

import androidx.appcompat.content.res.AppCompatResources;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCardActivity extends BaseActivity {

    /**
     * Card entry widget: validateForm checks its fields, and requestSetupIntent reads the card
     * parameters from it.
     */
    private CardMultilineWidget cardWidget;
    /**
     * Only checked for being empty; the billing name sent to Stripe is built from the session's
     * first and last name instead.
     */
    private EditText cardHolderName;
    /**
     * Set in onCreate and may be null, so every text lookup checks it and falls back to the
     * matching string resource.
     */
    LanguageModel languageModel;
    /**
     * Built only by initStripe, so it stays null when the session has no publishable key; the done
     * action and onActivityResult both test for that.
     */
    private Stripe stripe;

    /**
     * Sends the confirmed payment method to the server to save the card.
     *
     * @param id payment method id
     */
    private void savePaymentMethod(String id) {

        // Runs only after Stripe reports the setup intent as Succeeded, so the id belongs to a
        // confirmed intent; a progress dialog is shown while the server stores it.
        AppUtils.showProgressDialog(this, languageModel != null ?
                languageModel.msg_waiting_for_add_card : getResources().getString(R.string.msg_waiting_for_add_card), false, null);

        // The request carries the payment method id plus the session token and provider id; put
        // only throws for values JSON cannot hold, and the catch below logs that.
        JSONObject request = new JSONObject();
        try {

            request.put("type", 11);
            request.put("payment_method", id);
            request.put("token", userSession.getSessionToken());
            request.put("user_id", userSession.getProviderId());

            RetrofitFactory.getRetrofit().create(ProviderApi.class).
                    addCard(RetrofitFactory.toJsonBody(request)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    // On a network failure the dialog closes and the error is only logged, so the
                    // driver stays on this screen without a message and can tap done again.
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(PaymentActivity.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {

                    if (apiManager.isValidResponse(response)) {

                        AppUtils.dismissProgressDialog();

                        // A successful save returns RESULT_OK to the caller and closes the screen;
                        // otherwise the server's error code is shown as a toast and the form stays
                        // open for another try.
                        if (response.body().isSuccess()) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            AppUtils.showErrorToast(response.body().getErrorCode(), AddCardActivity.this);
                        }
                    }
                }
            });


        } catch (JSONException e) {
            AppLogger.logException(logTag, e);

        }
    }


    /**
     * Initialize stripe
     */
    private void initStripe() {

        // Builds the 3DS2 challenge screen with the builder's default look.
        PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization =
                new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder().build();

        // PaymentAuthConfig is global configuration and is set before the Stripe instance is
        // built, so the 3DS2 settings apply to the confirmation in requestSetupIntent.
        PaymentAuthConfig.init(new PaymentAuthConfig.Builder()
                .set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder()
                        .setTimeout(5)
                        .setUiCustomization(uiCustomization)
                        .build())
                .build());

        PaymentConfiguration.init(this, userSession.getStripePublicKey());

        // The publishable key is read back from PaymentConfiguration, which was just set from
        // the session.
        stripe = new Stripe(this,
                PaymentConfiguration.getInstance(this).getPublishableKey());
    }


    /**
     * Get setup intent from server and confirm it with the entered card.
     */
    private void requestSetupIntent() {

        // This dialog stays up through the server call and the Stripe confirmation until
        // onActivityResult or savePaymentMethod closes it.
        AppUtils.showProgressDialog(this, languageModel != null ?
                languageModel.msg_waiting_for_add_card : getResources().getString(R.string.msg_waiting_for_add_card), false, null);

        // Asks the server for a new setup intent, sending an empty parameter map.
        RetrofitFactory.getRetrofit().create(ProviderApi.class).
                getStripeAddCardIntent(new HashMap<>()).enqueue(new Callback<CardsResponse>() {
            @Override
            public void onFailure(Call<CardsResponse> call, Throwable t) {
                // On a network failure the dialog closes and the error is only logged; no Stripe
                // confirmation starts.
                AppUtils.dismissProgressDialog();
                AppLogger.logError(PaymentActivity.class.getSimpleName(), t);
            }

            @Override
            public void onResponse(Call<CardsResponse> call, Response<CardsResponse> response) {

                // The client secret used below comes from this server call, so a Stripe
                // confirmation is only started after the server answered with success; otherwise
                // the dialog is dismissed with no message.
                if (response.isSuccessful() && response.body().isSuccess()) {
                    // The phone is the country code joined directly to the contact number, so "+1"
                    // and "5550100" become "+15550100"; the name is first and last name joined by
                    // one space.
                    PaymentMethodCreateParams params =
                            PaymentMethodCreateParams.create(cardWidget.getPaymentMethodCard(),
                                    new PaymentMethod.BillingDetails.Builder()
                                            .setName(userSession.getFirstName() + " " + userSession.getLastName())
                                            .setEmail(userSession.getEmail())
                                            .setPhone(userSession.getCountryPhoneCode() + userSession.getContactNumber()).build());
                    // Starts Stripe's confirmation from this activity; its outcome, including any
                    // 3DS2 challenge, returns later through onActivityResult.
                    stripe.confirmSetupIntent(AddCardActivity.this,
                            ConfirmSetupIntentParams.create(params, response.body().getClientSecret()));
                } else {
                    AppUtils.dismissProgressDialog();
                }
            }
        });
    }


    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        // The GPS dialog is shown while GPS is off and dismissed once it is back on.
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        // Admin approval switches the app to the drawer in driver mode.
        openDrawerWithDriverMode();
    }

    /**
     * Checks the name first, so only one error is shown at a time; a name made only of spaces
     * passes, because only emptiness is tested.
     */
    protected boolean validateForm() {

        String error = null;
        if (cardHolderName.getText().toString().isEmpty()) {
            error = languageModel != null ? languageModel.msg_please_enter_valid_name : getString(R.string.msg_please_enter_valid_name);
            // Focus moves to the name field so the driver can correct it straight away.
            cardHolderName.requestFocus();
        } else if (!cardWidget.validateAllFields()) {
            error = languageModel != null ? languageModel.msg_card_invalid : getString(R.string.msg_card_invalid);
        }

        // Returning false stops the done action before any server or Stripe call.
        if (error != null) {
            AppUtils.showToast(error, this);
            return false;
        }

        return true;
    }

    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result is passed to Stripe's onSetupResult after the superclass has handled it; the
        // method's return value is not used here.
        super.onActivityResult(requestCode, resultCode, data);
        if (stripe != null) {
            stripe.onSetupResult(requestCode, data, new ApiResultCallback<SetupIntentResult>() {
                @Override
                public void onSuccess(SetupIntentResult setupIntentResult) {
                    SetupIntent setupIntent = setupIntentResult.getIntent();
                    StripeIntent.Status status = setupIntent.getStatus();
                    // Succeeded leads to saving the card; the three statuses tested below close
                    // the dialog with a matching toast; any other status gets no handling here.
                    if (status == StripeIntent.Status.Succeeded) {
                        savePaymentMethod(setupIntent.getPaymentMethodId());
                    } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                        AppUtils.dismissProgressDialog();
                        AppUtils.showToast(languageModel != null ?
                                languageModel.error_payment_auth : getString(R.string.error_payment_auth), AddCardActivity.this);
                    } else if (status == StripeIntent.Status.Processing) {
                        AppUtils.dismissProgressDialog();
                        AppUtils.showToast(languageModel != null ? languageModel.error_payment_processing : getString(R.string.error_payment_processing), AddCardActivity.this);
                    } else if (status == StripeIntent.Status.Canceled) {
                        AppUtils.dismissProgressDialog();
                        AppUtils.showToast(languageModel != null ? languageModel.error_payment_cancel : getString(R.string.error_payment_cancel), AddCardActivity.this);
                    }
                }

                @Override
                public void onError(Exception e) {
                    AppUtils.dismissProgressDialog();
                    // The exception's own message is shown to the driver as it is.
                    AppUtils.showToast(e.getMessage(), AddCardActivity.this);
                }
            });
        }
    }

    /**
     * Does nothing; saving is wired to the toolbar icon in onCreate instead.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the etCardHolderName and stripeCard views looked up below.
        setContentView(R.layout.activity_add_card);
        setupToolbar();

        // Gson returns null when the stored JSON is null or empty, which is the case the null
        // checks below cover.
        languageModel = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);

        cardHolderName = findViewById(R.id.etCardHolderName);
        cardWidget = findViewById(R.id.stripeCard);

        if (languageModel != null) {
            setTitle(languageModel.text_cards);
            cardHolderName.setHint(languageModel.text_card_holder_name);
        } else {
            setTitle(getResources().getString(R.string.text_cards));
            cardHolderName.setHint(getResources().getString(R.string.text_card_holder_name));
        }

        // The done icon runs validation, then either the Stripe flow or the error dialog.
        setToolbarIcon(AppCompatResources.getDrawable(this, R.drawable.ic_done_black_24dp), v -> {
            // Save card
            if (validateForm()) {
                // stripe is null only when the session had no Stripe key at startup (see below). In
                // that case the error dialog closes the whole task instead of returning to the
                // caller.
                if (stripe != null)
                    requestSetupIntent();
                else {
                    new ErrorDialog(this, languageModel != null ? languageModel.msg_error_stripe :
                            getString(R.string.msg_error_stripe)) {
                        @Override
                        public void onCloseClicked() {
                            // finishAffinity closes this activity and the ones below it in the
                            // task, not just this screen.
                            finishAffinity();
                        }
                    }.show();
                }
            }
        });

        // The done lambda is registered above but only runs on a tap after onCreate returns, so
        // stripe is already set whenever a key exists.
        if (!TextUtils.isEmpty(userSession.getStripePublicKey())) {
            initStripe();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered again on each resume so approval and connection events reach
        // this activity while it is shown.
        setApprovalListener(this);
        setConnectionListener(this);
    }


    @Override
    public void onAdminDeclined() {
        // A decline resets the driver's mode and opens the drawer.
        resetModeAndOpenDrawer();
    }

    @Override
    public void onNavigationClick() {
        // The toolbar's navigation icon behaves like the back button.
        onBackPressed();
    }
}
