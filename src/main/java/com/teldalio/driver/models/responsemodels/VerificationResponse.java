/*
 * Gson reads the success flag, the error code and the otpForSMS text.
 */
package com.teldalio.driver.models.responsemodels;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the OTP request.
 */
public class VerificationResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error_code")
    private int errorCode;

    /**
     * Held as a String, so leading zeros survive.
     */
    @SerializedName("otpForSMS")
    private String otpForSMS;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getOtpForSMS() {
        return otpForSMS;
    }
}
