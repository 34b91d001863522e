/*
 * Gson reads a success flag and one nested TripLocation from the triplocation key.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.TripLocation;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the trip path request.
 */
public class TripPathResponse {

    @SerializedName("success")
    private boolean success;

    /**
     * Null when the key is absent, so check isSuccess before reading paths from it.
     */
    @SerializedName("triplocation")
    private TripLocation triplocation;

    public boolean isSuccess() {
        return success;
    }

    public TripLocation getTriplocation() {
        return triplocation;
    }
}
