/*
 * Gson maps one stop's address text, coordinate list and arrival time text onto read-only fields.
 */
package com.teldalio.driver.models.datamodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * A planned or reached stop of a trip.
 */
public class TripStopAddresses {

    @SerializedName("address")
    private String address;

    @SerializedName("location")
    private List<Double> location;

    /**
     * Null when the answer has no such key.
     */
    @SerializedName("arrived_time")
    private String arrivedTime;

    public String getAddress() {
        return address;
    }

    public List<Double> getLocation() {
        return location;
    }

    public String getArrivedTime() {
        return arrivedTime;
    }
}
