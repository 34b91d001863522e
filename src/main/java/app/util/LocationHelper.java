package app.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * The device's position from the platform's location providers: a stream of fixes while updates
 * run, and the latest known fix on request. Without the location permission no fix comes.
 */
public class LocationHelper implements LocationListener {

    private final LocationManager locationManager;
    private LocationCallback locationCallback;

    public interface LocationCallback {
        /** A fix, or null when none is known. */
        void onLocationChanged(Location location);
    }

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationCallback(LocationCallback locationCallback) {
        this.locationCallback = locationCallback;
    }

    /** Sends every fix of the enabled providers to the callback until stopLocationUpdates. */
    public void startLocationUpdates() {
        try {
            for (String provider : locationManager.getProviders(true)) {
                // The passive provider repeats the other providers' fixes.
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            AppLogger.logWarning(LocationHelper.class.getSimpleName(), e);
        }
    }

    public void stopLocationUpdates() {
        locationManager.removeUpdates(this);
    }

    /** Hands the newest fix the enabled providers know, or null, to the callback. */
    public void getLocation(LocationCallback callback) {
        Location newest = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                    newest = known;
                }
            }
        } catch (SecurityException e) {
            AppLogger.logWarning(LocationHelper.class.getSimpleName(), e);
        }
        callback.onLocationChanged(newest);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (locationCallback != null) {
            locationCallback.onLocationChanged(location);
        }
    }
}
