/*
 * Builds a trip location payload whenever the location helper reports a fix, then chains calls on
 * one shared payload object. First sendLocation gets the coordinates, then SendLocationTask
 * fetches locations, and finally LocationResponseHandler merges them in. SendLocationTask and
 * LocationResponseHandler reach the fragment and activity through this updater.
 */
package app.driver.ui;

import android.location.Location;

import app.driver.api.LocationApi;
import app.driver.api.ReadyCallback;
import app.util.AppLogger;
import app.util.FeatureFlags;

import org.json.JSONException;
import org.json.JSONObject;

class LocationUpdater implements ReadyCallback {
    final TripFragment tripFragment;

    LocationUpdater(TripFragment tripFragment) {
        this.tripFragment = tripFragment;
    }

    private void updateLocation(Location currentLocation) {
        // Stored even when null, so a missing fix clears the last known location.
        this.tripFragment.activity.lastLocation = currentLocation;
        if (currentLocation != null) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("provider_id", this.tripFragment.activity.userSession.getProviderId());
                payload.put("token", this.tripFragment.activity.userSession.getSessionToken());
                // Coordinates are sent as strings, while bearing is a constant 0.
                payload.put("latitude", String.valueOf(currentLocation.getLatitude()));
                payload.put("longitude", String.valueOf(currentLocation.getLongitude()));
                payload.put("bearing", 0);
                payload.put("trip_id", this.tripFragment.activity.userSession.getTripId());
                // Falls back to 0 when the session has no unique id.
                payload.put("location_unique_id", this.tripFragment.activity.userSession.hasLocationUniqueId() ? this.tripFragment.activity.userSession.getLocationUniqueId() : 0);
                // With the flag off, the payload is built but nothing is sent and the chain stops
                // here.
                if (FeatureFlags.getInstance().isEnabled()) {
                    LocationApi.getInstance(this.tripFragment.activity).sendLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), this.tripFragment.activity.userSession.getLocationUniqueId(), new SendLocationTask(this, payload));
                }
            } catch (JSONException e) {
                AppLogger.logError(this.tripFragment.tag, e);
            }
        }
    }

    @Override
    public void onReady() {
        // Fetches the current location asynchronously and forwards it, possibly null, to
        // updateLocation.
        this.tripFragment.activity.locationHelper.getLocation(location -> updateLocation(location));
    }
}
