/*
 * Gson maps the common status trio of success, error code and message, plus three extra values
 * that read as 0 or null when an answer omits them.
 */
package com.teldalio.driver.models.responsemodels;

import com.google.gson.annotations.SerializedName;

/**
 * The plain answer of most calls.
 */
public class IsSuccessResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("message")
    private String message;

    @SerializedName("total_referral_credit")
    private double totalReferralCredit;

    @SerializedName("stripe_error")
    private String stripeError;

    /**
     * Stored as an int, so callers compare numbers rather than test a boolean; an absent key reads
     * as 0.
     */
    @SerializedName("is_provider_accepted")
    private int isProviderAccepted;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public double getTotalReferralCredit() {
        return totalReferralCredit;
    }

    public String getStripeError() {
        return stripeError;
    }

    public int getIsProviderAccepted() {
        return isProviderAccepted;
    }
}
