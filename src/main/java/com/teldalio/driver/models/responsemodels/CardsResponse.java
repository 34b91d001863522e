/*
 * Gson reads one shared shape for several payment calls, so each answer fills only the keys it
 * carries and leaves the rest null, 0 or false. Status sits in success, the error code, message
 * and the error texts. Card and gateway lists, the wallet balance and payment-step values such as
 * the client secret, authorization URL and HTML form sit alongside. Callers pick the fields that
 * match the call they made.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.Card;
import com.teldalio.driver.models.datamodels.PaymentGateway;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the card, card intent and wallet calls.
 */
public class CardsResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("message")
    private String message;

    /**
     * Lists are null rather than empty when their key is missing, so check before looping.
     */
    @SerializedName("card")
    private List<Card> card;

    @SerializedName("payment_gateway")
    private List<PaymentGateway> paymentGateway;

    @SerializedName("wallet")
    private double wallet;

    @SerializedName("wallet_currency_code")
    private String walletCurrencyCode;

    @SerializedName("payment_gateway_type")
    private int paymentGatewayType;

    /**
     * Held as plain text like the other fields; this class does nothing more with it.
     */
    @SerializedName("client_secret")
    private String clientSecret;

    @SerializedName("payment_method")
    private String paymentMethod;

    @SerializedName("authorization_url")
    private String authorizationUrl;

    @SerializedName("html_form")
    private String htmlForm;

    @SerializedName("required_param")
    private String requiredParam;

    @SerializedName("reference")
    private String reference;

    /**
     * Two separate error texts exist besides message, and which one a call fills is decided by the
     * server, so a caller may need to look at all three.
     */
    @SerializedName("error")
    private String error;

    @SerializedName("error_message")
    private String errorMessage;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public List<Card> getCard() {
        return card;
    }

    public List<PaymentGateway> getPaymentGateway() {
        return paymentGateway;
    }

    public double getWallet() {
        return wallet;
    }

    public String getWalletCurrencyCode() {
        return walletCurrencyCode;
    }

    public int getPaymentGatewayType() {
        return paymentGatewayType;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public String getHtmlForm() {
        return htmlForm;
    }

    public String getRequiredParam() {
        return requiredParam;
    }

    public String getReference() {
        return reference;
    }

    public String getError() {
        return error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
