package app.driver.api;

import org.json.JSONArray;

/** Receives the positions LocationApi has recorded. */
public interface JsonCallback {
    void onResult(JSONArray result);
}
