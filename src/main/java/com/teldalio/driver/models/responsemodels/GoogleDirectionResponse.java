/*
 * Gson reads the status text and the route list; the keys here must keep Google's spelling.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.RoutesItem;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * A Google Directions answer (Google's own keys).
 */
public class GoogleDirectionResponse {

    /**
     * Plain text from the service; callers compare it themselves, as no enum is used.
     */
    @SerializedName("status")
    private String status;

    @SerializedName("routes")
    private List<RoutesItem> routes;

    public String getStatus() {
        return status;
    }

    public List<RoutesItem> getRoutes() {
        return routes;
    }
}
