/*
 * Gson maps the top-up answer into a success flag, error code and message, plus the wallet balance
 * and its currency code.
 */
package com.teldalio.driver.models.responsemodels;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the wallet top-up by payment intent.
 */
public class AddWalletResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("message")
    private String message;

    /**
     * A double; a missing key reads as 0.0, the same as an empty wallet, so check isSuccess first.
     */
    @SerializedName("wallet")
    private double wallet;

    @SerializedName("wallet_currency_code")
    private String walletCurrencyCode;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public double getWallet() {
        return wallet;
    }

    public String getWalletCurrencyCode() {
        return walletCurrencyCode;
    }
}
