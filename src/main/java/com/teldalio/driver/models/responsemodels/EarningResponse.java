/*
 * Gson maps the daily earning answer into a status pair, one row per trip in trips, and a day
 * summary object.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.ProviderDayEarning;
import com.teldalio.driver.models.datamodels.TripsEarning;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the daily earning request.
 */
public class EarningResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error_code")
    private int errorCode;

    /**
     * Per-trip rows and the day summary come as separate keys; nothing here sums the rows or
     * checks them against the summary.
     */
    @SerializedName("trips")
    private List<TripsEarning> trips;

    @SerializedName("provider_day_earning")
    private ProviderDayEarning providerDayEarning;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<TripsEarning> getTrips() {
        return trips;
    }

    public ProviderDayEarning getProviderDayEarning() {
        return providerDayEarning;
    }
}
