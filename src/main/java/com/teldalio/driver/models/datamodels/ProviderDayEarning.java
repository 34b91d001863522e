/*
 * The day totals of the earning answer as doubles. Each reads 0.0 when its key is missing.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * The day totals of the earning answer.
 */
public class ProviderDayEarning {

    @SerializedName("total_provider_service_fees")
    private double totalProviderServiceFees;

    @SerializedName("total")
    private double total;

    public double getTotalProviderServiceFees() {
        return totalProviderServiceFees;
    }

    public double getTotal() {
        return total;
    }
}
