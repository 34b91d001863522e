/*
 * Gson fills this holder from a reply whose "provider_detail" object becomes a ProviderData, next
 * to the success, message and error_code fields. The setters also allow building one by hand.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.ProviderData;

import com.google.gson.annotations.SerializedName;

public class ProviderDataResponse {

    @SerializedName("provider_detail")
    private ProviderData providerData;

    /**
     * Both this and errorCode are primitives, so when the reply omits "success" or "error_code"
     * they keep false and 0.
     */
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("error_code")
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * This returns null when the reply has no "provider_detail" key.
     */
    public ProviderData getProviderData() {
        return providerData;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setProviderData(ProviderData providerData) {
        this.providerData = providerData;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
