/*
 * Stand-in for the Google Maps SDK (play-services-maps needs Google Play services to render and
 * never calls onMapReady here): called members only.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float bearing;

    /**
     * The values are stored as given, whereas the real class normalizes bearing into 0 to 360
     * degrees and rejects a null target.
     */
    public CameraPosition(LatLng target, float zoom, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
    }

    public static Builder builder(CameraPosition position) {
        return new Builder().target(position.target).zoom(position.zoom).bearing(position.bearing);
    }

    public static final class Builder {

        private LatLng target;
        private float zoom, bearing;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, bearing);
        }
    }
}
