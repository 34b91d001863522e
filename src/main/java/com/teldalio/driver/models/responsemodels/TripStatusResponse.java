/*
 * Gson maps a trip status answer into the status pair, the trip, its rider, the service type, a
 * map pin image link and the waiting-time values. The nested objects read null when their keys are
 * absent.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.CityType;
import com.teldalio.driver.models.datamodels.Trip;
import com.teldalio.driver.models.datamodels.User;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the trip status calls.
 */
public class TripStatusResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("trip")
    private Trip trip;

    @SerializedName("user")
    private User user;

    @SerializedName("tripservice")
    private CityType tripService;

    @SerializedName("map_pin_image_url")
    private String mapPinImageUrl;

    /**
     * Read as a double and kept apart from the wait time below; nothing here multiplies or totals
     * them.
     */
    @SerializedName("price_for_waiting_time")
    private double priceForWaitingTime;

    /**
     * An int; the unit of this time is set by the sender and not stated here.
     */
    @SerializedName("total_wait_time")
    private int totalWaitTime;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Trip getTrip() {
        return trip;
    }

    public User getUser() {
        return user;
    }

    public CityType getTripService() {
        return tripService;
    }

    public String getMapPinImageUrl() {
        return mapPinImageUrl;
    }

    public double getPriceForWaitingTime() {
        return priceForWaitingTime;
    }

    public int getTotalWaitTime() {
        return totalWaitTime;
    }
}
