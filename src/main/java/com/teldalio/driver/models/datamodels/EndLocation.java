package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * The end point of a Google Directions leg.
 */
public class EndLocation {

    @SerializedName("lat")
    private double lat;

    @SerializedName("lng")
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
