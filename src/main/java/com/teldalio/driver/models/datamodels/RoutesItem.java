/*
 * A Directions route, which holds only its list of legs, null when absent.
 */
package com.teldalio.driver.models.datamodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * A Google Directions route.
 */
public class RoutesItem {

    @SerializedName("legs")
    private List<LegsItem> legs;

    public List<LegsItem> getLegs() {
        return legs;
    }
}
