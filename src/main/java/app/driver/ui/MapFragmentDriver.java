/*
 * Hosts a MapView that follows the driver. The view is created and its map requested in
 * onCreateView; once the map is ready, the fragment registers as the activity's location listener
 * and asks for a first position. Each position moves a single marker and recenters the camera.
 * onNewIntentReceived, run at once when the "is_from_notification" argument is true, fetches the
 * driver's trips and hands the first to the new trip screen. Lifecycle calls are forwarded to the
 * MapView, and the listener is removed when the view goes.
 */
package app.driver.ui;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.teldalio.driver.MainDrawerActivity;
import com.teldalio.driver.R;
import com.teldalio.driver.models.responsemodels.GetTripsDetailResponse;
import com.teldalio.driver.models.responsemodels.TripsResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import api.ProviderApi;
import api.RetrofitFactory;
import app.util.AppLogger;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The idle screen: the map with the driver's position. A push announcing a trip brings the
 * driver's trips from the backend, and the request shows on the new trip screen.
 */
public class MapFragmentDriver extends BaseDrawerFragment
        implements OnMapReadyCallback, MainDrawerActivity.LocationUpdateListener {

    /**
     * Zoom level applied on every camera move in onLocationUpdated.
     */
    private static final float ZOOM = 16;

    private MapView mapView;
    private GoogleMap googleMap;
    /**
     * Created on the first position and only moved afterwards, so the map shows a single driver
     * marker.
     */
    private Marker driverMarker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = (MapView) inflater.inflate(R.layout.fragment_map_driver, container, false);
        // MapView needs the saved state forwarded before getMapAsync, which later calls onMapReady
        // once the map is ready.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Opened from a push: the announced trip is looked for at once.
        if (getArguments() != null && getArguments().getBoolean("is_from_notification")) {
            onNewIntentReceived();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The listener is registered only here, so updates reach onLocationUpdated after googleMap
        // is set.
        activity.setLocationListener(this);
        // Asks for one position now through the same onLocationUpdated path, so the marker appears
        // without waiting for a listener update.
        activity.locationHelper.getLocation(this::onLocationUpdated);
    }

    @Override
    public void onLocationUpdated(Location location) {
        // Guards against calls made before the map is ready or without a position.
        if (googleMap == null || location == null) return;
        LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
        if (driverMarker == null) {
            driverMarker = googleMap.addMarker(new MarkerOptions().position(position)
                    .title(getString(R.string.text_my_location)));
        } else {
            driverMarker.setPosition(position);
        }
        // moveCamera jumps without animation, recentering at ZOOM on every update.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(position).zoom(ZOOM).build()));
    }

    /**
     * Asks the backend for the driver's trips; the first one becomes the stored trip, with its
     * data as the new trip, and its request shows.
     */
    public void onNewIntentReceived() {
        // The request carries only the driver's id and token; no trip id is sent.
        JSONObject request = new JSONObject();
        try {
            request.put("provider_id", activity.userSession.getProviderId());
            request.put("token", activity.userSession.getSessionToken());
        } catch (JSONException e) {
            AppLogger.logException(tag, e);
            return;
        }
        RetrofitFactory.getRetrofit().create(ProviderApi.class)
                .getTripsDetails(RetrofitFactory.toJsonBody(request))
                .enqueue(new Callback<GetTripsDetailResponse>() {
                    @Override
                    public void onResponse(Call<GetTripsDetailResponse> call, Response<GetTripsDetailResponse> response) {
                        // Dropped when the fragment is gone or the response is rejected; a missing
                        // or empty list leaves the screen unchanged.
                        if (!isAdded() || !activity.apiManager.isValidResponse(response)) return;
                        List<TripsResponse> trips = response.body().getTripDetail();
                        if (trips == null || trips.isEmpty()) return;
                        // Only the first listed trip is used, and any others are ignored here.
                        TripsResponse trip = trips.get(0);
                        activity.userSession.saveLastTripId(trip.getTripId());
                        // The trip is stored as JSON with the shared Gson; NewTripFragment clears
                        // this data in its onCreate.
                        activity.userSession.setNewTripData(RetrofitFactory.getGson().toJson(trip));
                        activity.showNewTripFragment(trip.getTripId());
                    }

                    @Override
                    public void onFailure(Call<GetTripsDetailResponse> call, Throwable t) {
                        AppLogger.logError(tag, t);
                    }
                });
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // MapView must receive each lifecycle call from its host fragment to start, show and
        // release the map.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // Paused before the fragment and resumed after it, mirroring the order in onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the MapView is destroyed, so no later update reaches a map whose
        // view is gone.
        activity.removeLocationListener(this);
        mapView.onDestroy();
        super.onDestroyView();
    }
}
