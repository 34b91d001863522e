/*
 * Gson reads the trip's stored route data: two path values kept as strings and one list of
 * recorded points.
 */
package com.teldalio.driver.models.datamodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * The stored paths of a trip.
 */
public class TripLocation {

    /**
     * Kept as a raw string; nothing here parses it.
     */
    @SerializedName("googlePathStartLocationToPickUpLocation")
    private String googlePathStartLocationToPickUpLocation;

    @SerializedName("googlePickUpLocationToDestinationLocation")
    private String googlePickUpLocationToDestinationLocation;

    /**
     * Each inner list is one recorded point of numbers; the order of numbers inside a point is set
     * by the sender and not checked here.
     */
    @SerializedName("startTripToEndTripLocations")
    private List<List<Double>> startTripToEndTripLocations;

    public String getGooglePathStartLocationToPickUpLocation() {
        return googlePathStartLocationToPickUpLocation;
    }

    public String getGooglePickUpLocationToDestinationLocation() {
        return googlePickUpLocationToDestinationLocation;
    }

    public List<List<Double>> getStartTripToEndTripLocations() {
        return startTripToEndTripLocations;
    }
}
