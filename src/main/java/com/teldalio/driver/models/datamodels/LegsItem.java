/*
 * One leg of a Directions route. Both fields are null when their keys are absent, so callers
 * should check before iterating the steps.
 */
package com.teldalio.driver.models.datamodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * A leg of a Google Directions route.
 */
public class LegsItem {

    @SerializedName("steps")
    private List<StepsItem> steps;

    @SerializedName("end_location")
    private EndLocation endLocation;

    public List<StepsItem> getSteps() {
        return steps;
    }

    public EndLocation getEndLocation() {
        return endLocation;
    }
}
