/*
 * Gson reads one page of history into a success flag and the rows for that page.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.TripHistory;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of a trip history page.
 */
public class TripHistoryResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * Null when absent; rows keep the order the answer gives.
     */
    @SerializedName("trips")
    private List<TripHistory> trips;

    public boolean isSuccess() {
        return success;
    }

    public List<TripHistory> getTrips() {
        return trips;
    }
}
