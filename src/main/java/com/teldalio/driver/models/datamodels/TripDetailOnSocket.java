/*
 * Gson maps the socket event's two keys onto these read-only fields; a missing key leaves false or
 * null.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * The payload of the trip socket event.
 */
public class TripDetailOnSocket {

    @SerializedName("is_trip_updated")
    private boolean tripUpdated;

    /**
     * Null when the event carries no such key.
     */
    @SerializedName("near_destination_trip_id")
    private String nearDestinationTripId;

    public boolean isTripUpdated() {
        return tripUpdated;
    }

    public String getNearDestinationTripId() {
        return nearDestinationTripId;
    }
}
