/*
 * Lets a driver manage saved payment cards and top up a wallet balance. loadCards fetches the
 * cards, the payment gateways and the balance in one request and fills the shared `cards` and
 * `gateways` lists in place, so the adapters keep drawing the same instances. The id of the first
 * loaded gateway (10, 11 or 12) decides how a top-up goes: Stripe confirmation, a direct server
 * credit, or a hosted HTML form. Screens started for a result come back through onActivityResult,
 * which reloads data on request code 33 or 334 and passes each result to the Stripe client. Every
 * visible text comes from the session's language model when it parses, otherwise from string
 * resources.
 */
package com.teldalio.driver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;
import com.teldalio.driver.components.MyAppTitleFontTextView;
import com.teldalio.driver.components.MyFontButton;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.components.MyTitleFontTextView;
import com.teldalio.driver.components.ConfirmDialog;
import com.teldalio.driver.components.ErrorDialog;
import com.teldalio.driver.components.YesNoDialog;
import com.teldalio.driver.models.datamodels.Card;
import com.teldalio.driver.models.datamodels.PaymentGateway;
import com.teldalio.driver.models.responsemodels.AddWalletResponse;
import com.teldalio.driver.models.responsemodels.CardsResponse;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import adapters.PaymentCardAdapter;
import adapters.PaymentGatewayAdapter;

import api.ApiManager;
import api.ProviderApi;
import api.RetrofitFactory;

import app.util.AppLogger;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered in onCreate as the click listener for the add-card, wallet-submit and wallet-history
 * buttons, and as BaseActivity's approval and connection listener in onResume.
 */
public class PaymentActivity extends BaseActivity  {
    private MyTitleFontTextView noItemText;
    private MyFontButton addCardButton;
    private MyFontButton walletHistoryButton;
    private MyFontTextView walletAmountText;
    private MyFontTextView submitWalletButton;
    private LinearLayout walletFormLayout;
    private LinearLayout addButtonLayout;
    private MyFontEdittextView walletAmountInput;
    private RecyclerView cardRecycler;
    private LinearLayoutManager cardLayoutManager;
    private PaymentCardAdapter cardAdapter;
    /**
     * Backs the card adapter. Every change is clear/addAll/remove on this one instance, so the
     * adapter is never given a new list.
     */
    private ArrayList<Card> cards;
    /**
     * The card currently treated as the default. Null means no card is chosen, which the wallet
     * submit checks before allowing a card-based top-up.
     */
    private Card selectedCard;
    /**
     * The position that a pending setDefaultCard response marks as default. It must be set before
     * setDefaultCard is called.
     */
    private int selectedCardIndex = 0;
    private Spinner gatewaySpinner;
    /**
     * Filled only by loadCards. onClick, deleteCard and setDefaultCard read only element 0 of this
     * list; the spinner selection does not change which gateway is used.
     */
    private ArrayList<PaymentGateway> gateways;
    private PaymentGatewayAdapter gatewayAdapter;
    private final boolean flag = false;
    /**
     * Created only when the session holds a publishable key. While it is null, a gateway-10 top-up
     * shows an error dialog and onActivityResult skips the payment-result check.
     */
    private com.stripe.android.Stripe stripe;
    private MyAppTitleFontTextView creditCardTitle;
    /**
     * Null when the session's language JSON is null or empty, because Gson returns null for such
     * input. Every text lookup then falls back to resources.
     */
    LanguageModel language;
    TextView selectGatewayLabel;
    TextView walletLabel;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnAddCard:
                // The first gateway whose id is 10 or 11 decides the flow, and any others are
                // ignored. For example, the list [12, 11, 10] runs addCreditCard. Before any
                // gateway has loaded, this tap does nothing.
                if (!gateways.isEmpty()) {
                    // gateway 10 adds the card in-app, gateway 11 through a web flow
                    for (PaymentGateway gateway : gateways) {
                        if (gateway.getId() == 10) {
                            // Request code 33 makes onActivityResult reload the card list when the
                            // result is RESULT_OK.
                            startActivityForResult(new Intent(this, AddCardActivity.class), 33);
                            break;
                        } else if (gateway.getId() == 11) {
                            addCreditCard();
                            break;
                        }
                    }
                }
                break;
            case R.id.tvSubmitWalletAmount:
                // The same button works in two steps. The first tap opens the amount form, and a
                // tap while the form is showing submits the amount.
                if (walletFormLayout.getVisibility() == View.VISIBLE) {
                    hideKeyboard();
                    try {
                        // Without a selected card, only a first gateway of 12 can top up;
                        // otherwise the user is asked to add a card. An empty field makes
                        // parseDouble throw, and the catch below handles it.
                        if (selectedCard == null) {
                            if (!gateways.isEmpty() && gateways.get(0).getId() == 12) {
                                double amount = Double.parseDouble(walletAmountInput.getText().toString());
                                submitWalletAmount(amount, 12);
                            }else {
                                AppUtils.showToast(language != null ? language.msg_plz_add_credit_card : getResources().getString(R.string.msg_plz_add_credit_card), this);
                            }
                        } else {
                            // Only an empty field or the exact text "0" is rejected here. Text
                            // such as "00" or "1.2.3" goes on to parseDouble.
                            if (TextUtils.isEmpty(walletAmountInput.getText().toString()) || TextUtils.equals(walletAmountInput.getText().toString(), "0")) {
                                AppUtils.showToast(language != null ? language.msg_plz_enter_valid : getResources().getString(R.string.msg_plz_enter_valid), this);
                            } else if (!gateways.isEmpty() && gateways.get(0).getId() == 10) {
                                // stripe is null when the session has no public key, so a
                                // gateway-10 top-up cannot start and an error dialog is shown
                                // instead.
                                if (stripe != null) {
                                    double amount = Double.parseDouble(walletAmountInput.getText().toString());
                                    submitWalletAmount(amount, 10);
                                } else {
                                    new ErrorDialog(PaymentActivity.this, getString(R.string.msg_error_stripe)) {
                                        @Override
                                        public void onCloseClicked() {
                                            dismiss();
                                        }
                                    }.show();
                                }
                            } else if(!gateways.isEmpty() && gateways.get(0).getId() == 11){
                                double amount = Double.parseDouble(walletAmountInput.getText().toString());
                                submitWalletAmount(amount, 11);
                            }
                        }
                    } catch (NumberFormatException e) {
                        AppUtils.showToast(language != null ? language.msg_plz_enter_valid : getResources().getString(R.string.msg_plz_enter_valid), this);
                    }
                } else {
                    // The first tap only reveals the form; nothing is sent.
                    setWalletFormVisible(true);
                }
                break;
            case R.id.btnWalletHistory:
                openWalletHistory();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open wallet form. Only a second back press leaves the screen.
        if (walletFormLayout.getVisibility() == View.VISIBLE) {
            setWalletFormVisible(false);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    //=======================APP BAR METHOD OVERRIDDEN=================================================
    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    //    ================================UTILITY METHODS===============================
    private void addCreditCard() {
        // Asks the server for an authorization URL and opens it in PaystackPaymentActivity under
        // request code 33, so a successful add reloads the cards. On network failure the dialog is
        // closed and the error logged, with no toast.
        AppUtils.showProgressDialog(PaymentActivity.this, language != null ? language.msg_waiting_for_add_card : getResources().getString(R.string.msg_waiting_for_add_card), false, null);
        HashMap<String, Object> map = new HashMap<>();
        map.put("user_id", userSession.getProviderId());
        map.put("token", userSession.getSessionToken());
        map.put("payment_gateway_type", 11);
        map.put("type", 11);
        RetrofitFactory.getRetrofit().create(ProviderApi.class).getStripeAddCardIntent(map).enqueue(new Callback<CardsResponse>() {
            @Override
            public void onFailure(Call<CardsResponse> call, Throwable t) {
                AppUtils.dismissProgressDialog();
                AppLogger.logError(PaymentActivity.class.getSimpleName(), t);
            }

            @Override
            public void onResponse(Call<CardsResponse> call, Response<CardsResponse> response) {
                // The hosted page opens only when both the HTTP status and the body's success flag
                // are positive; otherwise only the progress dialog is closed.
                if (response.isSuccessful() && response.body().isSuccess()) {
                    AppUtils.dismissProgressDialog();
                    final Intent i = new Intent(PaymentActivity.this, PaystackPaymentActivity.class);
                    i.putExtra("authorization_url", response.body().getAuthorizationUrl());
                    startActivityForResult(i, 33);
                } else {
                    AppUtils.dismissProgressDialog();
                }
            }
        });
    }
    /**
     * Deletes the card at `position` on the server, then removes it locally. The callback reuses
     * the same position, so it assumes the list has not shifted while the request was in flight.
     */
    private void deleteCard(final int position) {
        AppUtils.showProgressDialog(PaymentActivity.this, language != null ? language.msg_waiting_for_delete_card : getResources().getString(R.string.msg_waiting_for_delete_card), false, null);
        JSONObject object = new JSONObject();
        try {
            object.put("type", 11);
            object.put("card_id", cards.get(position).getId());
            object.put("token", userSession.getSessionToken());
            object.put("user_id", userSession.getProviderId());
            if(!gateways.isEmpty()) {
                // The gateway type is sent only once loadCards has filled the gateways.
                object.put("payment_gateway_type", gateways.get(0).getId());
            }
            RetrofitFactory.getRetrofit().create(ProviderApi.class).deleteCard(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    AppLogger.logError(PaymentActivity.class.getSimpleName(), t);
                    AppUtils.dismissProgressDialog();
                    AppUtils.showToast(AppUtils.getText(PaymentActivity.this, "msg_internet_enable"), PaymentActivity.this);
                }

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    if (apiManager.isValidResponse(response)) {
                        if (response.body().isSuccess()) {
                            // The default flag is read before removal, because the card is gone
                            // from the list afterwards.
                            boolean isDefaultCardDeleted = cards.get(position).getIsDefault() == 1;
                            // This compares references. Clearing selectedCard makes a later wallet
                            // submit treat the user as having no card.
                            if (cards.get(position) == selectedCard)
                                selectedCard = null;
                            cards.remove(position);
                            cardAdapter.notifyItemRemoved(position);
                            setCardsVisible(!cards.isEmpty());
                            AppUtils.dismissProgressDialog();
                            // When the deleted card was the default and cards remain, the card at
                            // position 0 is made default on the server. For example, deleting the
                            // default at position 2 of 3 makes the old position 0 the default.
                            if (isDefaultCardDeleted && !cards.isEmpty()) {
                                selectedCardIndex = 0;
                                setDefaultCard(cards.get(selectedCardIndex).getId());
                            }
                        } else {
                            AppUtils.dismissProgressDialog();
                            // Error code 464 opens the pending-payment dialog, which offers to
                            // email the admin; any other code shows a toast.
                            if (response.body().getErrorCode() == 464) {
                                showPaymentPendingDialog();
                            } else {
                            AppUtils.showErrorToast(response.body().getErrorCode(), PaymentActivity.this);
                            }
                        }
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }
    /**
     * Sends a single request that returns cards, gateways, the wallet balance and its currency.
     * Both lists are replaced in place before the view state is updated.
     */
    private void loadCards() {
        AppUtils.showProgressDialog(PaymentActivity.this, language != null ? language.msg_waiting_for_getting_credit_cards : getResources().getString(R.string.msg_waiting_for_getting_credit_cards), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", 11);
            jsonObject.put("user_id", userSession.getProviderId());
            jsonObject.put("token", userSession.getSessionToken());
            RetrofitFactory.getRetrofit().create(ProviderApi.class).getCards(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<CardsResponse>() {
                @Override
                public void onFailure(Call<CardsResponse> call, Throwable t) {
                    AppLogger.logError(PaymentActivity.class.getSimpleName(), t);
                    AppUtils.dismissProgressDialog();
                }
                @Override
                public void onResponse(Call<CardsResponse> call, Response<CardsResponse> response) {
                    if (apiManager.isValidResponse(response)) {
                        CardsResponse body = response.body();
                        if (body.isSuccess()) {
                            cards.clear();
                            cards.addAll(body.getCard());
                            gateways.clear();
                            gateways.addAll(body.getPaymentGateway());
                            gatewayAdapter.notifyDataSetChanged();
                            // The balance is formatted with apiManager's shared decimalFormat and
                            // followed by the currency code.
                            walletAmountText.setText(apiManager.decimalFormat.format(body.getWallet()) + " " + body.getWalletCurrencyCode());
                            int size = cards.size();
                            if (size > 0) {
                                setCardsVisible(true);
                                // The first card flagged as default becomes selectedCard. If no
                                // card is flagged, selectedCard keeps its earlier value.
                                for (int index = 0; index < size; index++) {
                                    if (1 == cards.get(index).getIsDefault()) {
                                        selectCard(index);
                                        break;
                                    }
                                }
                            } else {
                                setCardsVisible(false);
                            }
                            // Gateway type 12 hides the add-card button and the card title. This
                            // matches onClick, where gateway 12 can top up without any card.
                            if (body.getPaymentGatewayType() == 12){
                                addCardButton.setVisibility(View.GONE);
                                creditCardTitle.setVisibility(View.GONE);
                            }
                        }
                        AppUtils.dismissProgressDialog();
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }
    private void openWalletHistory() {
        startActivity(new Intent(this, WalletHistoryActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Redraws the whole list rather than one row, so both the old and the new selection can
     * refresh.
     */
    private void selectCard(int position) {
        selectedCard = cards.get(position);
        cardAdapter.notifyDataSetChanged();
    }
    /**
     * Shows either the no-item text or the card list, never both.
     */
    private void setCardsVisible(boolean isVisible) {
        if (isVisible) {
            noItemText.setVisibility(View.GONE);
            cardRecycler.setVisibility(View.VISIBLE);
        } else {
            noItemText.setVisibility(View.VISIBLE);
            cardRecycler.setVisibility(View.GONE);
        }

    }
    /**
     * The amount form and the balance text are never shown together. Opening the form clears the
     * previous input and focuses it. The button reads "submit" while the form is open and "add"
     * while it is closed.
     */
    private void setWalletFormVisible(boolean isVisible) {
        if (isVisible) {
            walletFormLayout.setVisibility(View.VISIBLE);
            walletAmountInput.getText().clear();
            walletAmountInput.requestFocus();
            walletAmountText.setVisibility(View.GONE);
            if (language != null){
                submitWalletButton.setText(language.text_submit);
            } else {
                submitWalletButton.setText(R.string.text_submit);
            }
        } else {
            walletFormLayout.setVisibility(View.GONE);
            walletAmountText.setVisibility(View.VISIBLE);
            if (language != null){
                submitWalletButton.setText(language.text_add);
            } else {
                submitWalletButton.setText(R.string.text_add);
            }
        }
    }
    /**
     * The adapter receives the same `cards` instance that the rest of the activity mutates. A
     * delete tap goes through a confirm dialog. A card tap stores its index and asks the server to
     * make it default; the local selection only changes after the server confirms.
     */
    private void setupCardRecycler() {
        cardLayoutManager = new LinearLayoutManager(this);
        cardRecycler = findViewById(R.id.card_recycler_view);
        // Declares that the list's own size does not depend on adapter contents, so content
        // changes need not trigger a full relayout.
        cardRecycler.setHasFixedSize(true);
        cardRecycler.setLayoutManager(cardLayoutManager);
        cardAdapter = new PaymentCardAdapter(this, cards) {
            @Override
            public void onDeleteClick(int position) {
                showDeleteCardDialog(position);
            }

            @Override
            public void onCardSelected(int position) {
                selectedCardIndex = position;
                setDefaultCard(cards.get(position).getId());
            }
        };
        cardRecycler.setAdapter(cardAdapter);
    }

    /**
     * Must run before loadCards, whose callback fills the `gateways` list created here. The
     * listener ignores every selection.
     */
    private void setupGatewaySpinner() {
        gateways = new ArrayList<>();
        gatewayAdapter = new PaymentGatewayAdapter(PaymentActivity.this, gateways);
        gatewaySpinner.setAdapter(gatewayAdapter);
        gatewaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    //    ================================STRIPE INITIALIZER================================
    private void initStripe() {
        // Sets up 3-D Secure 2 with the default UI and a timeout of 5, then builds the Stripe
        // client from the session's publishable key.
        final PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization = new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder()
                .build();
        PaymentAuthConfig.init(new PaymentAuthConfig.Builder()
                .set3ds2Config(new PaymentAuthConfig.Stripe3ds2Config.Builder()
                        .setTimeout(5)
                        .setUiCustomization(uiCustomization)
                        .build())
                .build());
        // PaymentConfiguration stores the key here, and the next line reads it back to build the
        // client.
        PaymentConfiguration.init(this, userSession.getStripePublicKey());
        stripe = new Stripe(this, PaymentConfiguration.getInstance(this).getPublishableKey());
    }


    //  DIALOGS
    private void showDeleteCardDialog(final int position) {
        // Both branches build the same delete confirmation and differ only in where the texts come
        // from.
        ConfirmDialog dialog;
        if (language != null) {
            dialog = new ConfirmDialog(PaymentActivity.this, language.text_delete_card
                    , language.msg_are_you_sure, language.text_ok, language.text_cancel) {
                @Override
                public void onNoClicked() {
                    dismiss();
                }

                @Override
                public void onYesClicked() {
                    // deleteCard opens its own progress dialog, so this dialog can be dismissed
                    // right after calling it.
                    deleteCard(position);
                    dismiss();
                }
            };
        } else {
            dialog = new ConfirmDialog(PaymentActivity.this, getResources().getString(R.string.text_delete_card)
                    , getResources().getString(R.string.msg_are_you_sure), getResources().getString(R.string.text_ok), getResources().getString(R.string.text_cancel)) {
                @Override
                public void onNoClicked() {
                    dismiss();
                }

                @Override
                public void onYesClicked() {
                    deleteCard(position);
                    dismiss();
                }
            };
        }
        dialog.show();
    }

    /**
     * Shown for error code 464 after a delete. "Yes" closes the dialog and starts an email to the
     * address that apiManager supplies.
     */
    private void showPaymentPendingDialog() {
        ConfirmDialog dialog;
        if (language != null) {
            dialog = new ConfirmDialog(PaymentActivity.this, language.text_payment_pending
                    , language.error_code_464, language.text_email, language.text_cancel) {
                @Override
                public void onNoClicked() {
                    dismiss();
                }

                @Override
                public void onYesClicked() {
                    dismiss();
                    sendEmailToAdmin(apiManager.getEmail());
                }
            };
        } else {
            dialog = new ConfirmDialog(PaymentActivity.this, getResources().getString(R.string.text_payment_pending)
                    , getResources().getString(R.string.error_code_464), getResources().getString(R.string.text_email), getResources().getString(R.string.text_cancel)) {
                @Override
                public void onNoClicked() {
                    dismiss();
                }

                @Override
                public void onYesClicked() {
                    dismiss();
                    sendEmailToAdmin(apiManager.getEmail());
                }
            };
        }
        dialog.show();
    }

    /**
     * The server names a missing field (the title) and a reference (the message). The data
     * collected on submit goes to submitWalletWithParams, and a new required-param reply opens
     * this dialog again. The button labels always come from resources, not from language.
     */
    private void showRequiredParamDialog(String title, String message) {
        YesNoDialog dialog = new YesNoDialog(PaymentActivity.this, title
                , message, getResources().getString(R.string.text_yes)
                , getResources().getString(R.string.text_no)){
            @Override
            public void onDisable() {
                dismiss();
            }

            @Override
            public void onSubmit(HashMap<String, Object> requiredData) {
                dismiss();
                submitWalletWithParams(requiredData);
            }
        };
        dialog.show();
    }

    //=====================================ACTIVITY RESULT==========================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 33 means a card-add screen finished and 334 means the hosted payment form finished.
        // Only a RESULT_OK for 33 reloads cards; for 334 either result gives a toast.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 33 && resultCode == RESULT_OK) {
            loadCards();
        } else if(requestCode == 334){
            if (resultCode != RESULT_OK) {
                AppUtils.showToast(language != null ? language.error_payment_cancel : getString(R.string.error_payment_cancel), this);
            } else {
                AppUtils.showToast(language != null ? language.message_code_91 : getString(R.string.message_code_91), this);
                setWalletFormVisible(false);
                loadCards();
            }

        }
        // Every result is also handed to the Stripe client when it exists. The progress dialog
        // left open by a gateway-10 submitWalletAmount is closed in each status branch below, or
        // in submitPaymentIntent on success.
        if (stripe != null) {
            stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(PaymentIntentResult result) {
                    final PaymentIntent paymentIntent = result.getIntent();
                    final StripeIntent.Status status = paymentIntent.getStatus();
                    // Only a succeeded intent is reported to the server, which credits the wallet.
                    // submitPaymentIntent opens its own progress dialog.
                    if (status == StripeIntent.Status.Succeeded) {
                        submitPaymentIntent(paymentIntent.getId());
                    } else if (status == StripeIntent.Status.Canceled) {
                        AppUtils.dismissProgressDialog();
                        AppUtils.showToast(language != null ? language.error_payment_cancel : getString(R.string.error_payment_cancel), PaymentActivity.this);
                    } else if (status == StripeIntent.Status.Processing) {
                        AppUtils.dismissProgressDialog();
                        AppUtils.showToast(language != null ? language.error_payment_processing : getString(R.string.error_payment_processing), PaymentActivity.this);
                    } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                        AppUtils.dismissProgressDialog();
                        AppUtils.showToast(language != null ? language.error_payment_auth : getString(R.string.error_payment_auth), PaymentActivity.this);
                    }
                }

                @Override
                public void onError(Exception e) {
                    AppUtils.dismissProgressDialog();
                    AppUtils.showToast(e.getMessage(), PaymentActivity.this);
                }
            });
        }
    }

    //    =================================API CALL=====================================================================
    private void setDefaultCard(String cardId) {
        // Marks card `cardId` as default on the server. On success every card's flag is cleared,
        // the one at selectedCardIndex is set to 1, and it becomes selectedCard. For example,
        // tapping row 2 sets index 2, and after the reply cards[2] is the only default. On failure
        // nothing local changes.
        AppUtils.showProgressDialog(PaymentActivity.this, language != null ? language.msg_loading : getResources().getString(R.string.msg_loading), false, null);
        JSONObject object = new JSONObject();
        try {
            object.put("type", 11);
            object.put("user_id", userSession.getProviderId());
            object.put("card_id", cardId);
            object.put("token", userSession.getSessionToken());
            if(!gateways.isEmpty()) {
                object.put("payment_gateway_type", gateways.get(0).getId());
            }
            RetrofitFactory.getRetrofit().create(ProviderApi.class).selectCard(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    AppLogger.logError(PaymentActivity.class.getSimpleName(), t);
                    AppUtils.dismissProgressDialog();
                    AppUtils.showToast(AppUtils.getText(PaymentActivity.this, "msg_internet_enable"), PaymentActivity.this);
                }

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    if (apiManager.isValidResponse(response)) {
                        if (response.body().isSuccess()) {
                            for (Card card : cards) {
                                card.setIsDefault(0);
                            }
                            cards.get(selectedCardIndex).setIsDefault(1);
                            selectCard(selectedCardIndex);
                        } else {
                            AppUtils.showErrorToast(response.body().getErrorCode(), PaymentActivity.this);
                        }
                        AppUtils.dismissProgressDialog();
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }
    //    =================================API CALL=====================================================================
    private void submitPaymentIntent(final String paymentIntentId) {
        // Sends the succeeded payment intent id so the server credits the wallet. On success it
        // shows the new balance and closes the form.
        AppUtils.showProgressDialog(PaymentActivity.this, "", false, null);
        JSONObject object = new JSONObject();
        try {
            object.put("type", 11);
            object.put("payment_intent_id", paymentIntentId);
            object.put("user_id", userSession.getProviderId());
            object.put("token", userSession.getSessionToken());
            RetrofitFactory.getRetrofit().create(ProviderApi.class).addWalletByPaymentIntent(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<AddWalletResponse>() {
                @Override
                public void onFailure(Call<AddWalletResponse> call, Throwable t) {
                    AppLogger.logError(PaymentActivity.class.getSimpleName(), t);
                    AppUtils.dismissProgressDialog();
                    AppUtils.showToast(AppUtils.getText(PaymentActivity.this, "msg_internet_enable"), PaymentActivity.this);
                }

                @Override
                public void onResponse(Call<AddWalletResponse> call, Response<AddWalletResponse> response) {
                    if (apiManager.isValidResponse(response)) {
                        boolean isSuccess = response.body().isSuccess();
                        AppUtils.dismissProgressDialog();
                        if (isSuccess) {
                            walletAmountText.setText(apiManager.decimalFormat.format(response.body().getWallet()) + " " + response.body().getWalletCurrencyCode());
                            setWalletFormVisible(false);
                            AppUtils.showMessageCode(response.body().getMessage(), PaymentActivity.this);
                        } else {
                            AppUtils.showErrorToast(response.body().getErrorCode(), PaymentActivity.this);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    /**
     * One endpoint serves all three gateways, and the reply is handled by `gateway`. For gateway
     * 10 the progress dialog stays open through Stripe confirmation until onActivityResult.
     */
    private void submitWalletAmount(double amount, int gateway) {
        AppUtils.showProgressDialog(PaymentActivity.this, "", false, null);
        JSONObject object = new JSONObject();
        try {
            object.put("type", 11);
            object.put("amount", amount);
            object.put("user_id", userSession.getProviderId());
            object.put("token", userSession.getSessionToken());
            object.put("payment_gateway_type", gateway);
            RetrofitFactory.getRetrofit().create(ProviderApi.class).addWalletAmount(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<CardsResponse>() {
                @Override
                public void onFailure(Call<CardsResponse> call, Throwable t) {
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(PaymentActivity.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<CardsResponse> call, Response<CardsResponse> response) {
                    if (apiManager.isValidResponse(response)) {
                        if (response.body().isSuccess()) {
                            // 10 confirms through Stripe, 11 is credited directly, 12 opens a hosted payment form
                            if(gateway == 10){
                                // The payment method and client secret come from the server's
                                // reply. confirmPayment runs Stripe's own flow, whose result
                                // arrives in onActivityResult.
                                ConfirmPaymentIntentParams params = ConfirmPaymentIntentParams.createWithPaymentMethodId(response.body().getPaymentMethod(), response.body().getClientSecret());
                                stripe.confirmPayment(PaymentActivity.this, params);
                            } else if (gateway == 11) {
                                AppUtils.dismissProgressDialog();
                                walletAmountText.setText(apiManager.decimalFormat.format(response.body().getWallet()) + " " + response.body().getWalletCurrencyCode());
                                setWalletFormVisible(false);
                                AppUtils.showMessageCode(response.body().getMessage(), PaymentActivity.this);
                            } else if (gateway == 12) {
                                // The returned HTML is shown in PaystackPaymentActivity under
                                // request code 334, which onActivityResult handles.
                                if (!TextUtils.isEmpty(response.body().getHtmlForm())) {
                                    AppUtils.dismissProgressDialog();
                                    Intent intent = new Intent(PaymentActivity.this, PaystackPaymentActivity.class);
                                    intent.putExtra("payu_html", response.body().getHtmlForm());
                                    startActivityForResult(intent, 334);
                                }
                            }
                        } else {
                            AppUtils.dismissProgressDialog();
                            // On failure, a required parameter takes priority and opens the input
                            // dialog. Otherwise the server's error text is shown, and only without
                            // it the toast for the error code.
                            if (TextUtils.isEmpty(response.body().getRequiredParam())) {
                                if (!TextUtils.isEmpty(response.body().getError())) {
                                    AppUtils.showToast(response.body().getError(), PaymentActivity.this);
                                } else {
                                    AppUtils.showErrorToast(response.body().getErrorCode(), PaymentActivity.this);
                                }
                            } else {
                                // The required parameter's name becomes the dialog title and the
                                // reference becomes its message.
                                showRequiredParamDialog(response.body().getRequiredParam(),response.body().getReference());
                            }
                        }
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    // =====================REQUEST CALL======================================
    private void submitWalletWithParams(HashMap<String,Object> requiredDetail){
        // Adds session fields and a fixed gateway type 11 to the map returned by the dialog, so
        // the caller's map is changed in place.
        requiredDetail.put("user_id",userSession.getProviderId());
        requiredDetail.put("token",userSession.getSessionToken());
        requiredDetail.put("type",11);
        requiredDetail.put("payment_gateway_type",11);
        AppUtils.showProgressDialog(PaymentActivity.this, "", false, null);
        RetrofitFactory.getRetrofit().create(ProviderApi.class).sendPaystackRequiredDetail(requiredDetail).enqueue(new Callback<CardsResponse>() {
            @Override
            public void onFailure(Call<CardsResponse> call, Throwable t) {
                AppLogger.logError(PaymentActivity.class.getSimpleName(), t);
                AppUtils.dismissProgressDialog();
            }

            @Override
            public void onResponse(Call<CardsResponse> call, Response<CardsResponse> response) {
                // Failure texts are tried in order: a required parameter (which reopens the
                // dialog), then error, then errorMessage, then the error-code toast.
                if (ApiManager.getInstance().isValidResponse(response)) {
                    boolean isSuccess = response.body().isSuccess();
                    AppUtils.dismissProgressDialog();
                    if (isSuccess) {
                        walletAmountText.setText(apiManager.decimalFormat.format(response.body().getWallet()) + " " + response.body().getWalletCurrencyCode());
                        setWalletFormVisible(false);
                        AppUtils.showMessageCode(response.body().getMessage(), PaymentActivity.this);
                    } else {
                        if (TextUtils.isEmpty(response.body().getRequiredParam())) {
                            if (!TextUtils.isEmpty(response.body().getError())) {
                                AppUtils.showToast(response.body().getError(), PaymentActivity.this);
                            } else if (!TextUtils.isEmpty(response.body().getErrorMessage())) {
                                AppUtils.showToast(response.body().getErrorMessage(), PaymentActivity.this);
                            } else {
                                AppUtils.showErrorToast(response.body().getErrorCode(), PaymentActivity.this);
                            }
                        } else {
                            showRequiredParamDialog(response.body().getRequiredParam(),response.body().getReference());
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of steps matters. Views are bound first. `cards` is created before
        // setupCardRecycler gives it to the adapter. Language is parsed before any text is set.
        // The spinner setup creates `gateways` before loadCards fills it. Stripe starts only when
        // a key exists.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        setupToolbar();
        setToolbarBackground(false, R.color.color_white, R.dimen.toolbar_elevation);
        noItemText = findViewById(R.id.tvNoItem);
        addCardButton = findViewById(R.id.btnAddCard);
        creditCardTitle = findViewById(R.id.tvCreditCard);
        addCardButton.setOnClickListener(this);
        walletAmountText = findViewById(R.id.tvWalletAmount);
        submitWalletButton = findViewById(R.id.tvSubmitWalletAmount);
        submitWalletButton.setOnClickListener(this);
        walletFormLayout = findViewById(R.id.llSubmitWalletAmount);
        walletAmountInput = findViewById(R.id.etWalletAmount);
        gatewaySpinner = findViewById(R.id.spinnerPaymentGateWay);
        walletHistoryButton = findViewById(R.id.btnWalletHistory);
        addButtonLayout = findViewById(R.id.llAddButton);
        selectGatewayLabel = findViewById(R.id.tvSelectpaymentGetway);
        walletLabel = findViewById(R.id.tvWallet);
        walletHistoryButton.setOnClickListener(this);
        // Must exist before setupCardRecycler, because the adapter is built over this instance.
        cards = new ArrayList<>();
        // A null result makes every branch below fall back to string resources.
        language = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);
        if (language != null){
            setTitle(language.text_payments);
            walletLabel.setText(language.text_wallet);
            walletAmountInput.setHint(language.text_enter_wallet_amount);
            submitWalletButton.setText(language.text_add);
            selectGatewayLabel.setText(language.text_select_payment_gateway);
            creditCardTitle.setText(language.text_credit_card);
            noItemText.setText(language.msg_no_item);
            walletHistoryButton.setText(language.text_wallet_history);
            addCardButton.setText(language.text_add_new_card);
        } else {
            setTitle(getResources().getString(R.string.text_payments));
            walletLabel.setText(getResources().getString(R.string.text_wallet));
            walletAmountInput.setHint(getResources().getString(R.string.text_enter_wallet_amount));
            submitWalletButton.setText(getResources().getString(R.string.text_add));
            selectGatewayLabel.setText(getResources().getString(R.string.text_select_payment_gateway));
            creditCardTitle.setText(getResources().getString(R.string.text_credit_card));
            noItemText.setText(getResources().getString(R.string.msg_no_item));
            walletHistoryButton.setText(getResources().getString(R.string.text_wallet_history));
            addCardButton.setText(getResources().getString(R.string.text_add_new_card));
        }
        setupCardRecycler();
        setupGatewaySpinner();
        // Runs asynchronously. Until its reply arrives, the lists are empty and card and wallet
        // taps see no gateways.
        loadCards();

        // With an empty key stripe stays null, which blocks gateway-10 top-ups.
        if (!TextUtils.isEmpty(userSession.getStripePublicKey())) {
            initStripe();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are registered again on each resume so BaseActivity's callbacks reach this
        // screen.
        setApprovalListener(this);
        setConnectionListener(this);
    }

    @Override
    public void onAdminDeclined() {
        // A decline reported by the admin hands control to the base activity's reset routine.
        resetModeAndOpenDrawer();
    }

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        // The GPS dialog is shown while GPS is off and dismissed once it turns on.
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        // An approval from the admin hands control to the base activity's driver-mode drawer
        // routine.
        openDrawerWithDriverMode();
    }

    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        // The no-internet dialog follows the connection state reported by BaseActivity.
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }
}
