package app.util;

/**
 * Smooths location fixes with a one-state Kalman filter: each fix moves the estimate by a share
 * that grows with the estimate's uncertainty and shrinks with the fix's own inaccuracy. The
 * uncertainty grows with the time since the last fix at the given speed.
 */
public class LocationFilter {

    /** Fixes claiming to be better than one metre count as one metre. */
    private static final float MIN_ACCURACY = 1;

    private final float metresPerSecond;
    private double latitude, longitude;
    private long timeMillis;
    /** Squared metres; negative until the first fix. */
    private double variance = -1;

    /** @param metresPerSecond how fast the true position may move between fixes */
    public LocationFilter(float metresPerSecond) {
        this.metresPerSecond = metresPerSecond;
    }

    public void process(double latitude, double longitude, float accuracy, long timeMillis) {
        if (accuracy < MIN_ACCURACY) accuracy = MIN_ACCURACY;
        if (variance < 0) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.timeMillis = timeMillis;
            variance = accuracy * accuracy;
            return;
        }
        long elapsed = timeMillis - this.timeMillis;
        if (elapsed > 0) {
            variance += elapsed * metresPerSecond * metresPerSecond / 1000;
            this.timeMillis = timeMillis;
        }
        double gain = variance / (variance + accuracy * accuracy);
        this.latitude += gain * (latitude - this.latitude);
        this.longitude += gain * (longitude - this.longitude);
        variance = (1 - gain) * variance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The estimate's accuracy in metres. */
    public float getAccuracy() {
        return (float) Math.sqrt(variance);
    }
}
