/*
 * Gson reads the pending trips as a list of TripsResponse items; the answer has no status fields.
 */
package com.teldalio.driver.models.responsemodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the pending trip list.
 */
public class GetTripsDetailResponse {

    @SerializedName("trip_detail")
    private List<TripsResponse> tripDetail;

    public List<TripsResponse> getTripDetail() {
        return tripDetail;
    }
}
