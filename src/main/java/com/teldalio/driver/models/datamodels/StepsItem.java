package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A step of a Google Directions leg.
 */
public class StepsItem {

    @SerializedName("polyline")
    private Polyline polyline;

    public Polyline getPolyline() {
        return polyline;
    }
}
