/*
 * Gson maps the detail answer into a trip, its rider, the service type object and the recorded
 * point list, alongside a success flag.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.CityType;
import com.teldalio.driver.models.datamodels.Trip;
import com.teldalio.driver.models.datamodels.User;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the trip detail request.
 */
public class TripHistoryDetailResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("trip")
    private Trip trip;

    @SerializedName("user")
    private User user;

    /**
     * The JSON key is lowercase tripservice while the field is camel case; the annotation keeps
     * them joined.
     */
    @SerializedName("tripservice")
    private CityType tripService;

    /**
     * Same list shape as in TripLocation, taken here straight from the detail answer; null when
     * absent.
     */
    @SerializedName("startTripToEndTripLocations")
    private List<List<Double>> startTripToEndTripLocations;

    public boolean isSuccess() {
        return success;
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

    public List<List<Double>> getStartTripToEndTripLocations() {
        return startTripToEndTripLocations;
    }
}
