/*
 * Gson fills one earning row with the trip number, total, service fees and payment mode, all
 * numeric and read-only.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A trip of the day-earning answer.
 */
public class TripsEarning {

    @SerializedName("unique_id")
    private int uniqueId;

    @SerializedName("total")
    private double total;

    /**
     * Read as a double; a missing key gives 0.0, the same as a real zero fee, so the two cannot be
     * told apart here.
     */
    @SerializedName("provider_service_fees")
    private double providerServiceFees;

    @SerializedName("payment_mode")
    private int paymentMode;

    public int getUniqueId() {
        return uniqueId;
    }

    public double getTotal() {
        return total;
    }

    public double getProviderServiceFees() {
        return providerServiceFees;
    }

    /** 1 cash, 0 card. */
    public int getPaymentMode() {
        return paymentMode;
    }
}
