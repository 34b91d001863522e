/*
 * Stand-in for the Places SDK's PlacesClient (Google's service is not reachable here): autocomplete
 * and place fetch are sent as JSON to the backend replacement at the app's base URL
 * (places/autocomplete, places/fetch), which answers them from its own place data. The tasks
 * complete off the main thread; their listeners run on it.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.util.AppConstants;

public final class PlacesClient {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        return post("places/autocomplete", request, FindAutocompletePredictionsResponse.class);
    }

    /** Fails with an IOException when the backend knows no such place. */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        return post("places/fetch", request, FetchPlaceResponse.class);
    }

    private static <T> Task<T> post(String path, Object request, Class<T> type) {
        return Tasks.call(EXECUTOR, () -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConstants.BASE_URL + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)) {
                new Gson().toJson(request, out);
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject answer = JsonParser.parseReader(in).getAsJsonObject();
                if (!answer.get("success").getAsBoolean()) throw new IOException(path + " refused: " + answer);
                return new Gson().fromJson(answer, type);
            }
        });
    }
}
