/*
 * Stand-in for the Places SDK's Place: a fetched place, holding the fields the request asked for.
 */
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {

    private LatLng latLng;

    /** The place's position, or null when LAT_LNG was not asked for. */
    public LatLng getLatLng() {
        return latLng;
    }

    /** The fields a fetch can ask for. */
    public enum Field {
        LAT_LNG
    }
}
