/*
 * Receives the location array from fetchLocations, merges it into the payload that LocationUpdater
 * built, and passes that payload on to the trip fragment.
 */
package app.driver.ui;

import org.json.JSONArray;
import org.json.JSONException;

import app.driver.api.JsonCallback;
import app.util.AppLogger;

class LocationResponseHandler implements JsonCallback {
    final SendLocationTask task;

    LocationResponseHandler(SendLocationTask task) {
        this.task = task;
    }

    @Override
    public void onResult(JSONArray result) {
        try {
            // Adds to the same payload object the sending step already holds, under the key
            // "location".
            this.task.payload.put("location", result);
            this.task.updater.tripFragment.disconnectSocket(this.task.payload);
        } catch (JSONException e) {
            // JSON errors are only logged, so disconnectSocket is skipped.
            AppLogger.logError(this.task.updater.tripFragment.tag, e);
        }
    }
}
