package com.teldalio.driver.models.responsemodels;

import com.google.gson.annotations.SerializedName;

/**
 * A pending trip of the trip list (a list item, not an answer).
 */
public class TripsResponse {

    @SerializedName("trip_id")
    private String tripId;

    @SerializedName("unique_id")
    private int uniqueId;

    @SerializedName("time_left_to_responds_trip")
    private int timeLeftToRespondsTrip;

    public String getTripId() {
        return tripId;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public int getTimeLeftToRespondsTrip() {
        return timeLeftToRespondsTrip;
    }
}
