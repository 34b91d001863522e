/*
 * Gson maps the answer's success flag, payment gateway type number and nested bank detail object
 * onto read-only fields.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.Bankdetails;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the bank detail request.
 */
public class BankDetailResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("payment_gateway_type")
    private int paymentGatewayType;

    /**
     * Null when the key is absent; check isSuccess before reading it.
     */
    @SerializedName("bankdetails")
    private Bankdetails bankdetails;

    public boolean isSuccess() {
        return success;
    }

    public int getPaymentGatewayType() {
        return paymentGatewayType;
    }

    public Bankdetails getBankdetails() {
        return bankdetails;
    }
}
