/*
 * Holds the payload and its updater between sendLocation and the next step. When ready, it fetches
 * locations and hands itself to LocationResponseHandler, which reads both fields back.
 */
package app.driver.ui;

import org.json.JSONObject;

import app.driver.api.LocationApi;
import app.driver.api.ReadyCallback;

class SendLocationTask implements ReadyCallback {
    final JSONObject payload;
    final LocationUpdater updater;

    SendLocationTask(LocationUpdater updater, JSONObject payload) {
        this.updater = updater;
        this.payload = payload;
    }

    @Override
    public void onReady() {
        LocationApi.getInstance(this.updater.tripFragment.activity).fetchLocations(new LocationResponseHandler(this));
    }
}
