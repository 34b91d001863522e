/*
 * Stand-in for the Google Maps SDK (play-services-maps needs Google Play services to render and
 * never calls onMapReady here): called members only. A camera update turns the camera's
 * position into the next one.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Move {
        CameraPosition apply(CameraPosition current);
    }

    private final Move move;

    CameraUpdate(Move move) {
        this.move = move;
    }

    CameraPosition apply(CameraPosition current) {
        return move.apply(current);
    }
}
