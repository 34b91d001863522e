/*
 * Gson reads the status pair and the list of WalletHistory entries, which are Parcelable and can
 * be passed on as they are.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.WalletHistory;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the wallet history request.
 */
public class WalletHistoryResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error_code")
    private int errorCode;

    /**
     * Null rather than empty when the key is missing; check before binding.
     */
    @SerializedName("wallet_history")
    private List<WalletHistory> walletHistory;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<WalletHistory> getWalletHistory() {
        return walletHistory;
    }
}
