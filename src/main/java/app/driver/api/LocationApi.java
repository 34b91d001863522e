/*
 * Keeps one app-wide object that appends each driver position to the path of the trip id currently
 * in PreferenceManager and posts it to updateLocation, counting the uploads still awaiting an
 * answer. The path restarts whenever the stored trip id differs from the one being recorded, so
 * fetchLocations hands back a path only for the current trip. Callers that must wait for every
 * pending upload register through whenReady and are told once the count falls to zero.
 */
package app.driver.api;

import android.content.Context;
import android.text.TextUtils;

import com.teldalio.driver.models.responsemodels.IsSuccessResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import api.ProviderApi;
import api.RetrofitFactory;
import app.util.AppLogger;
import app.util.PreferenceManager;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The driver's positions: each one sent is uploaded to the backend and, while a trip is stored,
 * recorded as that trip's driven path, which the end of the trip sends along.
 */
public class LocationApi {

    private static LocationApi instance;

    private final Context context;
    private String recordedTripId;
    /**
     * Each entry is a two-element [latitude, longitude] array, kept in the order the positions
     * were sent.
     */
    private JSONArray recordedPath = new JSONArray();
    /**
     * Counts updateLocation calls that were enqueued but not yet answered or failed; it is guarded
     * by this object's lock.
     */
    private int uploading;
    /**
     * whenReady callbacks held until uploading reaches zero.
     */
    private final List<ReadyCallback> waiting = new ArrayList<>();

    private LocationApi(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocationApi getInstance(Context context) {
        if (instance == null) {
            instance = new LocationApi(context);
        }
        return instance;
    }

    /**
     * Records the position for the stored trip and uploads it; ready, which may be null, is told
     * when the backend has answered.
     */
    public synchronized void sendLocation(double latitude, double longitude, long locationUniqueId,
                                          ReadyCallback ready) {
        PreferenceManager preferences = PreferenceManager.getInstance(context);
        String tripId = preferences.getTripId();
        // TextUtils.equals treats two nulls as equal, so with no trip stored the path is not reset
        // on every call. A change from null to "" or to a new id starts an empty path.
        if (!TextUtils.equals(tripId, recordedTripId)) {
            recordedTripId = tripId;
            recordedPath = new JSONArray();
        }
        // With no trip id the position is only uploaded, not recorded.
        if (!TextUtils.isEmpty(tripId)) {
            recordedPath.put(new JSONArray(Arrays.asList(latitude, longitude)));
        }
        JSONObject request = new JSONObject();
        try {
            request.put("provider_id", preferences.getProviderId());
            request.put("token", preferences.getSessionToken());
            // A null trip id leaves the key out of the request, because org.json's put with a null
            // value removes the mapping.
            request.put("trip_id", tripId);
            request.put("latitude", latitude);
            request.put("longitude", longitude);
            request.put("location_unique_id", locationUniqueId);
        } catch (JSONException e) {
            AppLogger.logException(LocationApi.class.getSimpleName(), e);
            // The position is already in the path at this point, but it is not uploaded and the
            // counter stays unchanged.
            return;
        }
        // Counted before enqueueing, so a whenReady call made right after this method returns
        // waits for this answer.
        uploading++;
        RetrofitFactory.getRetrofit().create(ProviderApi.class)
                .updateLocation(RetrofitFactory.toJsonBody(request))
                .enqueue(new Callback<IsSuccessResponse>() {
                    @Override
                    public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                        uploaded(ready);
                    }

                    @Override
                    public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                        AppLogger.logError(LocationApi.class.getSimpleName(), t);
                        // A failed upload also counts as finished, so waiters are released whether
                        // or not the backend answered.
                        uploaded(ready);
                    }
                });
    }

    /**
     * Example: two uploads in flight set uploading to 2. The first answer lowers it to 1 and tells
     * only its own ready; the second lowers it to 0 and tells its ready plus every waiting
     * callback. The callbacks run after the lock is released.
     */
    private void uploaded(ReadyCallback ready) {
        List<ReadyCallback> ended = new ArrayList<>();
        synchronized (this) {
            uploading--;
            if (ready != null) ended.add(ready);
            if (uploading == 0) {
                ended.addAll(waiting);
                waiting.clear();
            }
        }
        for (ReadyCallback callback : ended) {
            callback.onReady();
        }
    }

    /** Hands the path recorded for the stored trip, empty when there is none. */
    public void fetchLocations(JsonCallback callback) {
        JSONArray path;
        synchronized (this) {
            // The recorded array itself is handed over, not a copy, so positions sent later for
            // the same trip also appear in it. A trip id that no longer matches yields a fresh
            // empty array.
            path = TextUtils.equals(PreferenceManager.getInstance(context).getTripId(), recordedTripId)
                    ? recordedPath : new JSONArray();
        }
        callback.onResult(path);
    }

    /** Tells ready once no upload is under way: at once when none is. */
    public void whenReady(ReadyCallback ready) {
        synchronized (this) {
            if (uploading > 0) {
                waiting.add(ready);
                return;
            }
        }
        ready.onReady();
    }
}
