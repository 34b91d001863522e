package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * The encoded polyline of a Google Directions step.
 */
public class Polyline {

    @SerializedName("points")
    private String points;

    public String getPoints() {
        return points;
    }
}
