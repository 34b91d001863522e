/*
 * Runs the driver's screen for one ride request and the trip that follows it. It shows the
 * incoming request with a countdown, then moves the driver through heading to pickup, arriving,
 * stops and ending the trip by posting status changes to the server, while drawing markers, routes
 * and the driven path on a Google Map. Server state arrives through fetchTripStatus, which stores
 * the trip and then runs bindTripInfo, updateTripView, updateTripStatusUi and updateMapMarkers in
 * that order. Socket events and the destination-update broadcast lead back to that refetch, the
 * Firebase listener only drives the chat badge, and status replies rerun updateTripStatusUi.
 * Shared state includes trip, jobStatus, the leg points sourceLatLng, destinationLatLng and
 * nextStopLatLng, and static timers; onStart attaches the receiver and database listener, onStop
 * detaches them, and onDestroyView releases socket, timer and sounds.
 */
package app.driver.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;
import com.teldalio.driver.ChatActivity;
import com.teldalio.driver.MainDrawerActivity;
import com.teldalio.driver.R;
import com.teldalio.driver.components.CustomCircularProgressView;
import com.teldalio.driver.components.CustomEventMapView;
import com.teldalio.driver.components.EmailInputDialog;
import com.teldalio.driver.components.ErrorDialog;
import com.teldalio.driver.components.MyFontButton;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.components.MyFontTextViewMedium;
import com.teldalio.driver.models.datamodels.CityType;
import com.teldalio.driver.models.datamodels.EndLocation;
import com.teldalio.driver.models.datamodels.LegsItem;
import com.teldalio.driver.models.datamodels.Message;
import com.teldalio.driver.models.datamodels.RoutesItem;
import com.teldalio.driver.models.datamodels.StepsItem;
import com.teldalio.driver.models.datamodels.Trip;
import com.teldalio.driver.models.datamodels.TripDetailOnSocket;
import com.teldalio.driver.models.datamodels.TripStopAddresses;
import com.teldalio.driver.models.responsemodels.GetTripsDetailResponse;
import com.teldalio.driver.models.responsemodels.GoogleDirectionResponse;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.responsemodels.TripPathResponse;
import com.teldalio.driver.models.responsemodels.TripStatusResponse;
import com.teldalio.driver.models.responsemodels.TripsResponse;
import com.teldalio.driver.models.singleton.CurrentTrip;

import api.ApiManager;
import api.ProviderApi;
import api.RetrofitFactory;

import app.util.AppConstants;
import app.util.AppLogger;
import app.util.AppUtils;
import com.bumptech.glide.Glide;
import util.LatLngInterpolator;
import app.util.PreferenceManager;
import util.SocketManager;

import app.driver.api.JsonCallback;
import app.driver.api.LocationApi;
import app.driver.api.ReadyCallback;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.socket.emitter.Emitter;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;


public class TripFragment extends BaseDrawerFragment
        implements OnMapReadyCallback, MainDrawerActivity.LocationUpdateListener, ValueEventListener,
        MainDrawerActivity.OnStatusChangeListener {

    /**
     * Static, so a single timer is shared by every instance of this fragment; startEtaTimer
     * replaces it, while stopEtaTimer and onDestroyView cancel it.
     */
    private static Timer etaTimer;
    /**
     * Stream id returned by soundPool.play for the looping request beep; stopBeep needs it to stop
     * that stream.
     */
    private static int beepStreamId;
    /**
     * Static and shared by two uses: it holds the request countdown started in
     * startRequestCountdown or the wait-time ticker started in startWaitTimer, whichever was
     * assigned last, so stopCountdown and stopWaitTimer both cancel whatever it currently holds.
     */
    private static CountDownTimer tripCountdownTimer;
    /**
     * Stream id of the one-shot pickup alert, kept so stopPickupSound can stop it.
     */
    private static int pickupStreamId;
    private CustomEventMapView mapView;
    private MyFontButton jobStatusButton;
    private LinearLayout requestLayout;
    private LinearLayout updateStatusLayout;
    private MyFontButton rejectButton;
    private MyFontButton acceptButton;
    private TextView estDistanceText;
    /**
     * Besides its text, this view's tag holds the last minutes value given to setEtaText, which
     * onLocationUpdated reads back as a Double.
     */
    TextView estTimeText;
    private ImageView callCustomerButton;
    private ImageView userImage;
    private MyFontTextViewMedium userNameText;
    private TextView pickupAddressText;
    private TextView destinationAddressText;
    private TextView paymentModeText;
    private MyFontTextViewMedium estTimeLabel;
    private MyFontTextViewMedium estDistanceTitle;
    private ImageView cancelTripButton;
    private FloatingActionButton tipButton;
    private TextView tripNumberText;
    private LinearLayout tripNumberLayout;
    private LinearLayout totalDistanceLayout;
    private LinearLayout scheduleLayout;
    private MyFontTextView scheduleTimeLabel;
    private ImageView driverCarImage;
    private LinearLayout earnLayout;
    private TextView earnText;
    private MyFontTextView speedLabel;
    private ImageView chatButton;
    private TextView rentalButton;
    private ImageView chatBadge;
    private TextView ratingText;
    private ImageView favouriteIcon;
    private View divider1;
    private View divider2;
    private View divider3;
    private View divider4;
    private LinearLayout estTimeLayout;
    private LinearLayout waitTimeLayout;
    private TextView waitTimeText;
    private TextView waitTimeLabel;
    private LinearLayout pickupMarkLayout;
    private LinearLayout destMarkLayout;
    private LinearLayout stopsLayout;
    private MyFontButton tripStopsButton;
    private TextView anotherTripNoText;
    private LinearLayout moveTripLayout;

    /**
     * These four labels are looked up in onActivityCreated rather than onViewCreated, so they are
     * only usable after that callback.
     */
    TextView tripNoLabel;
    TextView earnLabel;
    TextView paymentLabel;
    TextView moveLabel;

    private GoogleMap googleMap;
    // status sent to the server on the next tap of the job status button
    private int jobStatus = 2;
    /**
     * True between the first and second tap on the end-trip button; the delayed runnable in
     * onEndTripClick clears it 400 ms after the first tap.
     */
    private boolean endTripPending = false;
    /**
     * False while a fetchRoute request is in flight; fetchTripPath checks it before asking for a
     * new route, so two direction requests do not overlap.
     */
    private boolean routeAllowed = true;
    /**
     * Parsed from the session's language JSON in onActivityCreated; wherever it is null, labels
     * fall back to the app's string resources.
     */
    LanguageModel languageModel;
    /**
     * Set in onStop and cleared in onStart; the request countdown uses it to stay silent and
     * updateTripView uses it to hold off starting the countdown while the fragment is stopped.
     */
    private boolean fragmentStopped;
    private Dialog progressDialog;
    private String unitLabel;
    /**
     * True while the request countdown runs; onStart uses it to resume the beep and stopCountdown
     * uses it to decide whether to cancel the timer.
     */
    private boolean countdownRunning;
    /**
     * Raised only in startRequestCountdown and never lowered, so the request countdown starts at most
     * once per fragment instance.
     */
    private int countdownStarts = 0;
    /**
     * Obtained in registerTripReceiver; onStart registers tripEventReceiver with it and onStop
     * unregisters, so broadcasts reach this fragment only while started.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest trip from the server, replaced by fetchTripStatus, updateTripStatus and
     * updateDestination; bindTripInfo, updateTripView and updateTripStatusUi read it without a
     * null check, so they run only after a successful status reply.
     */
    private Trip trip;
    /**
     * Start of the current leg: the pickup point, or once stops exist, a stop chosen in
     * bindTripInfo; route requests and the pickup distance check use it.
     */
    private LatLng sourceLatLng;
    /**
     * The trip's destination, or the stop that bindTripInfo picked as the next target; navigation
     * and nextStopLatLng are taken from it.
     */
    private LatLng destinationLatLng;
    /**
     * The point the map treats as the current target: markers, route fetches and the 500 m route
     * check in drawRoute use it. updateTripView and updateTripStatusUi set it from
     * destinationLatLng or a planned stop.
     */
    private LatLng nextStopLatLng;
    /**
     * Last known driver position; updateDriverLatLng only overwrites it with non-null locations.
     */
    private LatLng driverLatLng;
    private Marker pickupMarker;
    private Marker destinationMarker;
    private Marker driverMarker;
    /**
     * True while the wait-time ticker runs; guards startWaitTimer against a second start and
     * stopWaitTimer against cancelling a timer that is not the wait ticker.
     */
    private boolean waitTimerRunning;
    private TripEventReceiver tripEventReceiver;
    private IntentFilter eventIntentFilter;
    /**
     * Database node named by the current trip id; fetchTripStatus re-creates it after each status
     * reply, and this fragment listens on it for chat messages.
     */
    private DatabaseReference tripDatabaseRef;
    /**
     * Guards startEtaTimer so the shared static etaTimer is scheduled once until stopEtaTimer
     * clears this flag.
     */
    private boolean etaTimerRunning;
    private Dialog cancelDialog;
    /**
     * Reason chosen in the cancel dialog; a radio choice sets it at once, the free-text option
     * only when the confirm button is pressed.
     */
    private String cancelReason = "";
    /**
     * All open trips for the provider, filled by fetchTripDetails; it backs the move-to-next-trip
     * link and must be non-empty before updateTripView starts the request countdown.
     */
    private ArrayList<TripsResponse> tripsList;
    /**
     * Address shown as the destination; bindTripInfo sets it to the trip destination or, once the
     * status is past the request, to the chosen stop's address.
     */
    private String destinationAddressValue;
    /**
     * Path actually driven during the trip; points are appended to these options and
     * refreshTrackPolyline adds a polyline from all of them.
     */
    private PolylineOptions trackPolyline;
    /**
     * Points the map fits to: rebuilt in updateMapMarkers from the driver position plus either the
     * pickup or the target point; the target button reuses them.
     */
    private ArrayList<LatLng> routePoints;
    /**
     * Full reply of the last successful status fetch; the rental dialog, the car pin image and the
     * wait price read from it.
     */
    private TripStatusResponse tripStatusResponse;
    /**
     * Address text for the next target, fed to the destination row by updateTitleForStatus.
     */
    private String destinationLabel = "";
    private EmailInputDialog tollDialog;
    private SoundPool soundPool;
    private boolean soundLoaded;
    private boolean beepPlaying;
    private boolean pickupPlaying;
    private int pickupSoundId;
    private int beepSoundId;
    /**
     * Route currently drawn; drawRoute removes it before adding a new one so only one route line
     * is on the map.
     */
    private Polyline routePolyline;
    private NumberFormat currencyFormat;
    private View rootView;
    /**
     * Toll entered by the driver, or 0 when there is none or the driver declines; sent with the
     * end-trip request.
     */
    private double tollAmount;
    /**
     * Address geocoded from the driver's location when ending the trip, sent as the drop-off
     * address.
     */
    private String destinationAddress;
    /**
     * True when no follow-camera animation runs; animateCamera lowers it and both animation
     * callbacks raise it, so frames arriving during a camera move start no new one.
     */
    private boolean cameraFollowing = true;
    /**
     * Handles socket events named after the current trip; it is attached in subscribeTripEvents
     * and removed in onDestroyView.
     */
    private final Emitter.Listener tripSocketListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Only a null array is rejected; the first argument is cast straight to a JSONObject.
            if (args == null) return;
            JSONObject jsonObject = (JSONObject) args[0];
            String data = jsonObject.toString();
            Gson gson = RetrofitFactory.getGson();
            TripDetailOnSocket tripDetailOnSocket = gson.fromJson(data,
                    TripDetailOnSocket.class);
            // The socket delivers on its own thread, so the checks and view work that follow are
            // posted to the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Without a near-destination trip id the current trip is refetched; with one,
                    // the activity switches to that other trip's screen instead. Nothing happens
                    // while the fragment is not visible.
                    if (tripDetailOnSocket.isTripUpdated()) {
                        if (isVisible()) {
                            if (TextUtils.isEmpty(tripDetailOnSocket.getNearDestinationTripId())) {
                                fetchTripStatus(activity.userSession.getTripId());
                            } else {
                                activity.showNewTripFragment(tripDetailOnSocket.getNearDestinationTripId());
                            }
                        }
                    }
                }
            });
        }
    };
    /**
     * Set on the first updateTripView in request mode so the driver-to-pickup distance matrix is
     * requested once per fragment instance.
     */
    private boolean pickupEstimateRequested;

    /**
     * Returns a bearing in degrees clockwise from north, treating degrees of latitude and
     * longitude as equal lengths. Each branch covers one quadrant of the destination around the
     * source: north-east gives atan(dLon/dLat), south-east 180 minus it, south-west 180 plus it,
     * north-west 360 minus it. With both differences equal the results are 45, 135, 225 and 315.
     * The -1 result is reached only when a comparison involves NaN.
     */
    private float bearingBetween(LatLng source, LatLng destination) {
        double latitude1 = Math.abs(source.latitude - destination.latitude);

        double longitude1 = Math.abs(source.longitude - destination.longitude);

        if (source.latitude < destination.latitude && source.longitude < destination.longitude) {
            return (float) Math.toDegrees(Math.atan(longitude1 / latitude1));
        } else if (source.latitude >= destination.latitude && source.longitude < destination.longitude) {
            return (float) (90 - Math.toDegrees(Math.atan(longitude1 / latitude1)) + 90);
        } else if (source.latitude >= destination.latitude
                && source.longitude >= destination.longitude) {
            return (float) (Math.toDegrees(Math.atan(longitude1 / latitude1)) + 180);
        } else if (source.latitude < destination.latitude
                && source.longitude >= destination.longitude) {
            return (float) (90 - Math.toDegrees(Math.atan(longitude1 / latitude1))
                    + 270);
        } else {
            return -1.0f;
        }

    }

    /**
     * Besides the trip-status path, onStop calls this, so the wait ticker stops whenever the
     * fragment is hidden; startWaitTimer restarts it on a later status reply.
     */
    private void stopWaitTimer() {
        if (waitTimerRunning) {
            setWaitTimeVisible(false);
            waitTimerRunning = false;
            tripCountdownTimer.cancel();
        }
    }

    /**
     * Only during the trip (status 6) is the driver position appended. The polyline is added from
     * all collected points, and only while the fragment is at least started; otherwise the point
     * is still kept for the next draw.
     */
    private void refreshTrackPolyline() {
        if (trip.getIsProviderStatus() != 6) return;
        trackPolyline.add(driverLatLng);
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            googleMap.addPolyline(trackPolyline);
        }
    }

    /**
     * Called from every frame of animateMarker, but starts a move only when cameraFollowing is
     * true; the 3000 ms camera animation matches the marker animation, and either callback
     * re-enables following and extends the driven path.
     */
    private void animateCamera(float bearing, LatLng position) {
        if (googleMap != null && cameraFollowing) {
            cameraFollowing = false;
            // Starting from the current camera keeps its tilt; only target, zoom 17 and bearing
            // change.
            CameraPosition cameraPosition = CameraPosition.builder(googleMap.getCameraPosition()).target(position).zoom(17f)
                    .bearing(bearing).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 3000, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    cameraFollowing = true;
                    refreshTrackPolyline();
                }

                @Override
                public void onFinish() {
                    cameraFollowing = true;
                    refreshTrackPolyline();
                }
            });
        }
    }

    /**
     * Straight-line distance in metres between two points, computed by Location.distanceTo.
     */
    private float distanceBetween(LatLng start, LatLng end) {
        Location startLoc = new Location("start");
        Location endLoc = new Location("end");
        endLoc.setLatitude(end.latitude);
        endLoc.setLongitude(end.longitude);
        startLoc.setLatitude(start.latitude);
        startLoc.setLongitude(start.longitude);
        return startLoc.distanceTo(endLoc);
    }

    /**
     * The shown case resets the labels to the estimate wording; updateTripInfo later overwrites
     * them with total wording during the trip. The hidden case leaves label text alone.
     */
    private void setEstimateViewsVisible(boolean visible) {
        if (visible) {
            if (languageModel != null) {
                estTimeLabel.setText(languageModel.text_est_time);
                estDistanceTitle.setText(languageModel.text_est_distance);
            } else {
                estTimeLabel.setText(getResources().getString(R.string.text_est_time));
                estDistanceTitle.setText(getResources().getString(R.string.text_est_distance));
            }
            totalDistanceLayout.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);
            estTimeLayout.setVisibility(View.VISIBLE);
        } else {
            totalDistanceLayout.setVisibility(View.GONE);
            estTimeLayout.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
            divider2.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the distance matrix endpoint for travel distance and time between two points, only in
     * driver mode and only when both points exist. The reply is parsed by the activity's
     * apiManager into metres and seconds.
     */
    private void fetchDistanceMatrix(LatLng src, LatLng dest) {
        if (src == null || dest == null) return;
        if (activity.userSession.isDriverMode()) {
            String srcLatLng = src.latitude + "," + src.longitude;
            String dstLatLng = dest.latitude + "," + dest.longitude;
            HashMap<String, String> params = new HashMap<>();
            params.put("origins", srcLatLng);
            params.put("destinations", dstLatLng);
            params.put("key", activity.userSession.getGoogleApiKey());
            ProviderApi api = new RetrofitFactory().createRetrofit(AppConstants.BASE_URL)
                    .create(ProviderApi.class);
            api.getDistanceMatrix(params).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    AppLogger.logError(TripFragment.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (ApiManager.getInstance().isValidResponse(response)) {
                        try {
                            HashMap<String, String> distanceMatrix = activity.apiManager.parseDistanceMatrix(response.body().string());
                            if (distanceMatrix != null) {
                                double distance = Double.valueOf(distanceMatrix.get("distance"));
                                double time = Double.valueOf(distanceMatrix.get("duration"));
                                // distance in miles or kilometres, from metres
                                double distanceInUnit = distance * (unitLabel.equals(activity.getResources().getString(R.string.unit_code_0)) ? 0.000621371 : 0.001);
                                // time in minutes, from seconds
                                double minutes = time / 60;
                                // With 8000 m and 720 s this shows 12 minutes and about 4.97 miles
                                // or 8 km. Once the trip has started (status 6) the totals from
                                // updateTripInfo stay on screen instead.
                                if (trip.getIsProviderStatus() != 6) {
                                    setEtaText(minutes);
                                    setTripDistanceText(distanceInUnit);
                                }
                            }
                        } catch (IOException e) {
                            AppLogger.logException(TripFragment.class.getSimpleName(), e);
                        }
                    }
                }
            });

        }
    }

    /**
     * Stores the route found by fetchRoute on the server as the pickup-to-destination path, with
     * an empty start-to-pickup path, so fetchTripPath can reuse it instead of requesting
     * directions again. The reply is not examined.
     */
    private void saveRoutePath(String routePath) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", activity.userSession.getTripId());
            jsonObject.put("googlePathStartLocationToPickUpLocation", "");
            jsonObject.put("googlePickUpLocationToDestinationLocation", routePath);
            jsonObject.put("token", activity.userSession.getSessionToken());
            jsonObject.put("provider_id", activity.userSession.getProviderId());
            ProviderApi api = RetrofitFactory.getRetrofit().create(ProviderApi.class);
            api.setTripPath(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    AppLogger.logError(TripFragment.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(tag, e);
        }
    }

    /**
     * Turns a location into an address. Then it either ends the trip (isTripStop false) or records
     * a stop (isTripStop true). The progress dialog shown here is dismissed when the answer
     * comes or the request fails.
     */
    private void reverseGeocodeLocation(Location location, boolean isTripStop) {
        AppUtils.showProgressDialog(activity, "", false, null);
        HashMap<String, String> params = new HashMap<>();
        params.put("latlng", location.getLatitude() + "," + location.getLongitude());
        params.put("key", activity.userSession.getGoogleApiKey());
        new RetrofitFactory().createRetrofit(AppConstants.BASE_URL).create(ProviderApi.class)
                .getGeocode(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                AppUtils.dismissProgressDialog();
                AppLogger.logError(OnlineFragment.class.getSimpleName(), t);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (ApiManager.getInstance().isValidResponse(response)) {
                    AppUtils.dismissProgressDialog();
                    try {
                        if (response.body() != null) {
                            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            HashMap<String, String> addressMap = activity.apiManager.parseAddress(response.body().string());
                            if (!isTripStop) {
                                // Only ending the trip (jobStatus 9) or a trip with recorded stops
                                // goes on; in other cases the geocoded address is dropped and no
                                // end request is sent.
                                if (jobStatus == 9 || !trip.getActualTripStopAddress().isEmpty()) {
                                    if (addressMap != null) {
                                        // When the address cannot be parsed, the fixed text below
                                        // is sent as the drop-off address.
                                        destinationAddress = addressMap.get("formatted_address");
                                    } else {
                                        destinationAddress = "No address found";
                                    }
                                    // A toll trip that has not ended yet asks for the amount
                                    // first; the dialog's buttons then call endTripAt with this
                                    // location.
                                    if (trip.isToll() && trip.getIsTripEnd() == 0) {
                                        showTollDialog(latLng);
                                    } else {
                                        tollAmount = 0;
                                        endTripAt(latLng);
                                    }
                                }
                            } else {
                                // Stop path: the geocoded address and location go to the
                                // stop-status endpoint through updateDestination.
                                updateDestination(addressMap.get("formatted_address"), latLng);
                            }
                        }
                    } catch (IOException e) {
                        AppLogger.logError(OnlineFragment.class.getSimpleName(), e);
                    }
                }
            }
        });
    }

    /**
     * Shows or hides the link to the provider's next trip. When shown, it clears the CurrentTrip
     * singleton and labels the link with the trip after the current one in tripsList, wrapping to
     * the first. If the current trip is not in the list, the label is left unchanged.
     */
    private void setMoveTripVisible(boolean visible) {
        if (visible) {
            moveTripLayout.setVisibility(View.VISIBLE);
            divider4.setVisibility(View.VISIBLE);
            if (tripsList != null && !tripsList.isEmpty()) {
                CurrentTrip.getInstance().clear();
                int index = 0;
                boolean isCurrentTrip;
                // The loop leaves index one past the current trip. For trips [A, B, C] with B
                // current, index ends at 2 and C is shown; with C current it ends at 3, past the
                // last index 2, so A is shown.
                do {
                    if (index >= tripsList.size()) {
                        return;
                    }
                    isCurrentTrip = activity.userSession.getTripId().equalsIgnoreCase(tripsList.get(index).getTripId());
                    index++;
                } while (!isCurrentTrip);
                // show the trip after the current one, wrapping to the first
                if (index <= tripsList.size() - 1) {
                    anotherTripNoText.setText(String.valueOf(tripsList.get(index).getUniqueId()));
                    return;
                }
                anotherTripNoText.setText(String.valueOf(tripsList.get(0).getUniqueId()));
            }
        } else {
            moveTripLayout.setVisibility(View.GONE);
            divider4.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the path stored on the server for this trip and either draws it or requests fresh
     * directions, depending on the provider status. Runs only when routes are enabled for the
     * session and a trip is loaded.
     */
    private void fetchTripPath() {
        if (activity.userSession.isRouteEnabled() && trip != null) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("trip_id", activity.userSession.getTripId());
                jsonObject.put("token", activity.userSession.getSessionToken());
                jsonObject.put("provider_id", activity.userSession.getProviderId());
                RetrofitFactory.getRetrofit().create(ProviderApi.class)
                        .getTripPath(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<TripPathResponse>() {
                    @Override
                    public void onFailure(Call<TripPathResponse> call, Throwable t) {
                        AppLogger.logError(TripFragment.class.getSimpleName(), t);
                    }

                    @Override
                    public void onResponse(Call<TripPathResponse> call, Response<TripPathResponse> response) {
                        if (ApiManager.getInstance().isValidResponse(response)) {
                            if (response.body().isSuccess()) {
                                switch (trip.getIsProviderStatus()) {
                                    case 2:
                                        // Heading to pickup: a stored path is drawn as is; an
                                        // empty one leads to directions from the driver's current
                                        // location to the pickup, unless a route request is
                                        // already in flight.
                                        String paths = response.body().getTriplocation().getGooglePathStartLocationToPickUpLocation();
                                        if (TextUtils.isEmpty(paths)) {
                                            LatLng myLat = new LatLng(activity.currentLocation.getLatitude(),
                                                    activity.currentLocation.getLongitude());
                                            if (routeAllowed) {
                                                fetchRoute(myLat, sourceLatLng, activity.userSession.isRouteEnabled());
                                            }
                                        }
                                        else{
                                            GoogleDirectionResponse directions = RetrofitFactory.getGson()
                                                    .fromJson(paths, GoogleDirectionResponse.class);
                                            drawRoute(directions);
                                        }
                                        break;
                                    case 4:
                                    case 6:
                                        // Arrived or on trip: the stored pickup-to-destination
                                        // path is used only for trips without planned stops. With
                                        // stops, directions are always requested from the previous
                                        // stop to the next one.
                                        String path = response.body().getTriplocation().getGooglePickUpLocationToDestinationLocation();
                                        if (nextStopLatLng != null) {
                                            if (trip.getTripStopAddresses().isEmpty()) {
                                                if (!TextUtils.isEmpty(path)) {
                                                    GoogleDirectionResponse directions = RetrofitFactory.getGson()
                                                            .fromJson(path, GoogleDirectionResponse.class);
                                                    drawRoute(directions);
                                                } else if (routeAllowed) {
                                                    fetchRoute(sourceLatLng, nextStopLatLng, activity.userSession.isRouteEnabled());
                                                }
                                            } else if (routeAllowed) {
                                                if (trip.getActualTripStopAddress().size() > 1) {
                                                    // The origin is the second-to-last actual stop
                                                    // entry. With 3 actual entries the route starts at
                                                    // entry 1 and runs to nextStopLatLng.
                                                    LatLng latLng = new LatLng(trip.getActualTripStopAddress().get(trip.getActualTripStopAddress().size() - 2).getLocation().get(0),
                                                            trip.getActualTripStopAddress().get(trip.getActualTripStopAddress().size() - 2).getLocation().get(1));
                                                    fetchRoute(latLng, nextStopLatLng, activity.userSession.isRouteEnabled());
                                                } else {
                                                    fetchRoute(sourceLatLng, nextStopLatLng, activity.userSession.isRouteEnabled());
                                                }
                                            }
                                        }

                                        // The points go into trackPolyline only; they reach the
                                        // map the next time refreshTrackPolyline adds the
                                        // polyline.
                                        if (trip.getIsProviderStatus() == 6) {
                                            // redraw the path driven so far
                                            List<List<Double>> locations = response.body().getTriplocation().getStartTripToEndTripLocations();
                                            if (!locations.isEmpty()) {
                                                int len = locations.size();
                                                for (int i = 0; i < len; i++) {
                                                    List<Double> latlng = locations.get(i);
                                                    LatLng ll = new LatLng(latlng.get(0), latlng.get(1));
                                                    trackPolyline.add(ll);
                                                }
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                AppLogger.logException(tag, e);
            }
        }
    }

    /**
     * Posts a provider status (the value jobStatus held at the tap) with the current location and,
     * on success, replaces trip and reruns updateTripStatusUi to advance the screen.
     */
    private void updateTripStatus(final int status) {
        // Starting the trip resets both estimate texts to zero before the totals take over.
        if (status == 6) {
            setEtaText(0);
            setTripDistanceText(0);
        }
        // The location refresh runs asynchronously, so the coordinates sent below are whatever
        // activity.currentLocation holds at this moment.
        requestLastLocation();
        if (languageModel != null) {
            AppUtils.showProgressDialog(activity, languageModel.msg_loading, false, null);
        } else {
            AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_loading), false, null);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", activity.userSession.getTripId());
            jsonObject.put("provider_id", activity.userSession.getProviderId());
            jsonObject.put("token", activity.userSession.getSessionToken());
            jsonObject.put("is_provider_status", status);
            Location currentLocation = activity.currentLocation;
            if (currentLocation != null) {
                jsonObject.put("latitude", currentLocation.getLatitude());
                jsonObject.put("longitude", activity.currentLocation.getLongitude());
            }
            ProviderApi api = RetrofitFactory.getRetrofit().create(ProviderApi.class);
            api.setTripStatus(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<TripStatusResponse>() {
                @Override
                public void onFailure(Call<TripStatusResponse> call, Throwable t) {
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(TripFragment.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<TripStatusResponse> call, Response<TripStatusResponse> response) {
                    if (ApiManager.getInstance().isValidResponse(response)) {
                        boolean success = response.body().isSuccess();
                        AppUtils.dismissProgressDialog();
                        if (success) {
                            // The server's trip drives the next screen state; jobStatus changes
                            // only through updateTripStatusUi.
                            trip = response.body().getTrip();
                            updateTripStatusUi();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(tag, e);
        }
    }

    /**
     * Sets toolbar title, icon and address rows for three screen states: 0 is the incoming request
     * showing both addresses, 1 is heading to pickup, 2 is heading to the target. Other values
     * change nothing.
     */
    private void updateTitleForStatus(int status) {
        switch (status) {
            case 0:
                pickupMarkLayout.setVisibility(View.VISIBLE);
                destMarkLayout.setVisibility(View.VISIBLE);
                if (languageModel != null) {
                    activity.setToolbarTitle(languageModel.app_name);
                } else {
                    activity.setToolbarTitle(activity.getResources().getString(R.string.app_name));
                }
                pickupAddressText.setVisibility(View.VISIBLE);
                destinationAddressText.setVisibility(View.VISIBLE);
                pickupAddressText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                destinationAddressText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                // In request view the destination row is hidden when no destination label exists.
                if (destinationLabel.isEmpty()) {
                    destinationAddressText.setVisibility(View.GONE);
                } else {
                    this.destinationAddressText.setText(destinationLabel);
                }
                break;
            case 1:
                pickupMarkLayout.setVisibility(View.GONE);
                destMarkLayout.setVisibility(View.GONE);
                if (languageModel != null) {
                    activity.setToolbarTitle(languageModel.text_pick_up_address);
                } else {
                    activity.setToolbarTitle(activity.getResources().getString(R.string.text_pick_up_address));
                }
                // The toolbar icon's click goes back to this fragment's onClick, which opens
                // navigation to the pickup or destination.
                activity.setToolbarIcon(AppCompatResources.getDrawable(activity, R.drawable.send), this);
                pickupAddressText.setVisibility(View.VISIBLE);
                destinationAddressText.setVisibility(View.GONE);
                pickupAddressText.setCompoundDrawablesRelativeWithIntrinsicBounds(AppCompatResources.getDrawable(activity, R.drawable.ic_source), null, null, null);
                destinationAddressText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                break;
            case 2:
                pickupMarkLayout.setVisibility(View.GONE);
                destMarkLayout.setVisibility(View.GONE);
                if (languageModel != null) {
                    activity.setToolbarTitle(languageModel.text_destination_address);
                } else {
                    activity.setToolbarTitle(activity.getResources().getString(R.string.text_destination_address));
                }
                activity.setToolbarIcon(AppCompatResources.getDrawable(activity, R.drawable.send), this);
                pickupAddressText.setVisibility(View.GONE);
                destinationAddressText.setVisibility(View.VISIBLE);
                destinationAddressText.setCompoundDrawablesRelativeWithIntrinsicBounds(AppCompatResources.getDrawable(activity, R.drawable.ic_destination), null, null, null);
                pickupAddressText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                // The text is set only when it differs from the label, and an empty label shows
                // the no-destination text.
                if (!TextUtils.equals(destinationAddressText.getText().toString(), destinationLabel)) {
                    if (TextUtils.isEmpty(destinationLabel)) {
                        if (languageModel != null) {
                            destinationAddressText.setText(languageModel.text_no_destination);
                        } else {
                            destinationAddressText.setText(activity.getResources().getString(R.string.text_no_destination));
                        }
                    } else
                        destinationAddressText.setText(destinationLabel);
                }
                break;
        }
    }

    /**
     * Loads every open trip of the provider, replaces tripsList and then fetches the status of one
     * trip: the one matching tripId, or the first trip when tripId is empty. Its time left to
     * respond is stored in CurrentTrip first, for the request countdown.
     */
    private void fetchTripDetails(String tripId) {
        JSONObject jsonObject = new JSONObject();
        if (languageModel != null) {
            AppUtils.showProgressDialog(activity, languageModel.msg_loading, false, null);
        } else {
            AppUtils.showProgressDialog(activity, getResources().getString(R.string.msg_loading), false, null);
        }
        try {
            jsonObject.put("provider_id", activity.userSession.getProviderId());
            jsonObject.put("token", activity.userSession.getSessionToken());
            RetrofitFactory.getRetrofit().create(ProviderApi.class).
                    getTripsDetails(RetrofitFactory.toJsonBody(jsonObject))
                    .enqueue(new Callback<GetTripsDetailResponse>() {
                        @Override
                        public void onFailure(Call<GetTripsDetailResponse> call, Throwable t) {
                            AppUtils.dismissProgressDialog();
                            AppLogger.logError(MainDrawerActivity.class.getSimpleName(), t);
                        }

                        @Override
                        public void onResponse(Call<GetTripsDetailResponse> call,
                                      Response<GetTripsDetailResponse> response) {
                            if (ApiManager.getInstance().isValidResponse(response)) {
                                if (response.body() != null && response.body().getTripDetail() != null && !response.body().getTripDetail().isEmpty()) {
                                    // The list is replaced only when the server returns at least
                                    // one trip; an empty reply leaves the old list in place.
                                    TripFragment.this.tripsList.clear();
                                    TripFragment.this.tripsList.addAll(response.body().getTripDetail());
                                    setWaitTimeVisible(false);
                                    waitTimerRunning = false;
                                    // An id that matches no trip in the list triggers no status
                                    // fetch.
                                    if (!TextUtils.isEmpty(tripId)) {
                                        for (TripsResponse tripsResponse : tripsList) {
                                            if (tripId.equalsIgnoreCase(tripsResponse.getTripId())) {
                                                CurrentTrip.getInstance().setTimeLeft(tripsResponse.getTimeLeftToRespondsTrip());
                                                fetchTripStatus(tripsResponse.getTripId());
                                                break;
                                            }
                                        }
                                    } else {
                                        if (!response.body().getTripDetail().isEmpty()) {
                                            CurrentTrip.getInstance().setTimeLeft(response.body().getTripDetail().get(0)
                                                    .getTimeLeftToRespondsTrip());

                                            fetchTripStatus(response.body().getTripDetail().get(0).getTripId());
                                        }
                                    }
                                }
                            }
                            // The progress dialog is dismissed on every reply, valid or not; the
                            // failure path dismisses it too.
                            AppUtils.dismissProgressDialog();
                        }
                    });
        } catch (JSONException e) {
            AppLogger.logException(tag, e);
        }

    }

    /**
     * Request mode: accept/reject row and the remaining-time view shown, status button row hidden.
     */
    private void showTripUi() {
        requestLayout.setVisibility(View.VISIBLE);
        updateTitleForStatus(0);
        activity.timeRemainView.setVisibility(View.VISIBLE);
        updateStatusLayout.setVisibility(View.GONE);
    }

    /**
     * Opening the chat hides the unread badge at once; onDataChange shows it again if unread
     * messages remain.
     */
    private void openChat() {
        chatBadge.setVisibility(View.GONE);
        Intent intent = new Intent(activity, ChatActivity.class);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_left);
    }

    private void hideCancelButton() {
        cancelTripButton.setVisibility(View.GONE);
    }

    /**
     * Offers navigation to a point in a chooser built on the maps app intent, with a second
     * navigation app added as an extra initial choice. A null point does nothing.
     */
    private void openNavigation(LatLng latLng) {
        if (latLng == null) return;
        String lat = String.valueOf(latLng.latitude);
        String lng = String.valueOf(latLng.longitude);
        String google = "google.navigation:q=" + lat + "," + lng;
        String waze = "waze://?ll=" + lat + ", " + lng + "&navigate=yes";
        Intent wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(waze));
        wazeIntent.setPackage("com.waze");
        Intent gmapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(google));
        gmapIntent.setPackage("com.google.android.apps.maps");
        // The chooser title uses the app name from the language model or resources.
        Intent openInside = Intent.createChooser(gmapIntent,
                languageModel != null ? languageModel.app_name : activity.getString(R.string.app_name));
        openInside.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{wazeIntent});
        activity.startActivity(openInside);
    }

    /**
     * Swaps the wait-time row with the estimate rows; showing it resets the label to the
     * wait-starts-after wording, which startWaitTimer changes once the wait count turns positive.
     */
    private void setWaitTimeVisible(boolean visible) {
        if (visible) {
            setEstimateViewsVisible(false);
            waitTimeLayout.setVisibility(View.VISIBLE);
            divider3.setVisibility(View.VISIBLE);

            if (languageModel != null) {
                waitTimeLabel.setText(languageModel.text_wait_time_start_after);
            } else {
                waitTimeLabel.setText(activity.getResources().getString(R.string.text_wait_time_start_after));
            }
        } else {
            waitTimeLayout.setVisibility(View.GONE);
            divider3.setVisibility(View.GONE);
            setEstimateViewsVisible(true);
        }
    }

    /**
     * The invoice is shown only while the fragment is attached, since the end reply can arrive
     * after the fragment left.
     */
    private void onTripCompleted() {
        if (isAdded()) {
            activity.showInvoice();
        }
    }

    /**
     * Disconnects the shared socket if it exists; the JSON argument is not read.
     */
    final void disconnectSocket(JSONObject jsonObject) {
        SocketManager manager = SocketManager.getInstance();
        if (manager != null) {
            manager.disconnect();
        }
    }

    /**
     * Accepted state: status button row visible, request row and remaining-time view hidden, and
     * the title set for heading to pickup.
     */
    private void showPickupState() {
        updateStatusLayout.setVisibility(View.VISIBLE);
        if (languageModel != null) {
            activity.setToolbarTitle(languageModel.text_pick_up_address);
        } else {
            activity.setToolbarTitle(activity.getResources().getString(R.string.text_pick_up_address));
        }
        activity.setToolbarIcon(AppCompatResources.getDrawable(activity, R.drawable.send), this);
        requestLayout.setVisibility(View.GONE);
        activity.timeRemainView.setVisibility(View.GONE);
        updateTitleForStatus(1);
    }

    /**
     * Returns to the map screen through the activity, but only while attached.
     */
    private void closeTripScreen() {
        if (isAdded()) {
            activity.showMapFragment(false);
        }
    }

    /**
     * Closes this fragment's own loading dialog from showProgressDialog, not the AppUtils one;
     * dismissal errors are only printed.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Driven path style: app red path color and width 15 pixels.
     */
    private void initTrackPolyline() {
        trackPolyline = new PolylineOptions();
        trackPolyline.color(ResourcesCompat.getColor(activity.getResources(),
                R.color.color_app_red_path, null));
        trackPolyline.width(15);
    }

    /**
     * With an empty trip id the previous reference is kept.
     */
    private void subscribeTripDatabase() {
        if (!TextUtils.isEmpty(activity.userSession.getTripId())) {
            tripDatabaseRef = FirebaseDatabase.getInstance().getReference().child(activity.userSession.getTripId());
        }
    }

    /**
     * Builds the filter of seven trip actions and the receiver; the actual registration happens in
     * onStart and removal in onStop.
     */
    private void registerTripReceiver() {
        eventIntentFilter = new IntentFilter();
        eventIntentFilter.addAction("eber.provider.USER_CANCEL_TRIP");
        eventIntentFilter.addAction("eber.provider.PROVIDER_TRIP_END");
        eventIntentFilter.addAction("eber.provider.PAYMENT_CARD");
        eventIntentFilter.addAction("eber.provider.PAYMENT_CASH");
        eventIntentFilter.addAction("eber.provider.USER_DESTINATION_UPDATE");
        eventIntentFilter.addAction("eber.provider.TRIP_ACCEPTED_BY_ANOTHER_PROVIDER");
        eventIntentFilter.addAction("eber.client.ACTION_TRIP_CANCEL_BY_ADMIN");
        tripEventReceiver = new TripEventReceiver();
        broadcastManager = LocalBroadcastManager.getInstance(activity);
    }

    /**
     * One stream at a time, configured through AudioAttributes on Lollipop and newer and through
     * the stream type before it; both samples load at once.
     */
    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes
                    .CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
            soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attributes).build();
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // The flag reflects the most recent load to finish; status 0 means success.
                    soundLoaded = (status == 0);
                }
            });
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundLoaded = (status == 0);
                }
            });
        }
        beepSoundId = soundPool.load(activity, R.raw.beep, 1);
        pickupSoundId = soundPool.load(activity, R.raw.driver_notify_before_pickup, 1);
    }

    /**
     * A trip counts as a rental when it carries a non-empty rental id.
     */
    private boolean isCarRental() {
        return !TextUtils.isEmpty(trip.getCarRentalId());
    }

    /**
     * Step of the end-trip chain: onEndTripClick gets a location here, which is stored and
     * geocoded for the drop-off address. Without a location the loading dialog closes and a toast
     * tells the driver.
     */
    private void onLocationResolved(Location location) {
        activity.currentLocation = location;
        if (activity.currentLocation != null) {
            activity.updateLocation(activity.currentLocation);
            reverseGeocodeLocation(activity.currentLocation, false);
        } else {
            AppUtils.dismissProgressDialog();
            if (languageModel != null) {
                AppUtils.showToast(languageModel.text_location_not_found, activity);
            } else {
                AppUtils.showToast(activity.getResources().getString(R.string.text_location_not_found), activity);
            }
        }
    }

    /**
     * Delayed target of drawRoute when a route ends far from the next stop; it reloads the stored
     * path.
     */
    private void refreshTripRoute() {
        fetchTripPath();
    }

    /**
     * First location request of the view: stores the location and sets driverLatLng for the pickup
     * estimate.
     */
    private void onInitialLocation(Location location) {
        activity.currentLocation = location;
        updateDriverLatLng(location);
    }

    /**
     * After the status button's location request completes, the next status in jobStatus is posted
     * with that fresh location.
     */
    private void onJobStatusLocation(Location location) {
        activity.currentLocation = location;
        updateTripStatus(jobStatus);
    }

    /**
     * Shares the location with the activity before using it as the driver position.
     */
    private void onMapLocation(Location location) {
        activity.currentLocation = location;
        activity.updateLocation(location);
        updateDriverLatLng(activity.currentLocation);
    }

    /**
     * Opens the cancel-reason dialog unless one is already showing. Three preset reasons set
     * cancelReason on selection; the other option reveals a text field read only when the confirm
     * button is pressed.
     */
    private void showCancelReasonDialog() {
        if (cancelDialog != null && cancelDialog.isShowing())
            return;
        cancelDialog = new Dialog(activity);
        cancelDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cancelDialog.setContentView(R.layout.dialog_cancle_trip_reason);
        final MyFontEdittextView etOtherReason = (MyFontEdittextView)
                cancelDialog.findViewById(R.id.etOtherReason);
        final RadioButton rbReasonOne = (RadioButton) cancelDialog
                .findViewById(R.id.rbReasonOne);
        final RadioButton rbReasonTwo = (RadioButton) cancelDialog
                .findViewById(R.id.rbReasonTwo);
        final RadioButton rbReasonThree = (RadioButton) cancelDialog
                .findViewById(R.id.rbReasonThree);
        final RadioButton rbReasonOther = (RadioButton) cancelDialog
                .findViewById(R.id.rbReasonOther);
        RadioGroup radioGroup = (RadioGroup) cancelDialog
                .findViewById(R.id.dialogRadioGroup);
        cancelDialog.findViewById(R.id.btnIamSure)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The free-text reason replaces any earlier radio choice only when the
                        // other option is checked.
                        if (rbReasonOther.isChecked()) {
                            cancelReason = etOtherReason.getText().toString();
                        }
                        // An empty reason keeps the dialog open with a toast; a non-empty one
                        // sends the cancel request and closes the dialog.
                        if (!cancelReason.isEmpty()) {
                            cancelTrip(cancelReason);
                            dismissCancelDialog();
                        } else {
                            if (languageModel != null) {
                                AppUtils.showToast(languageModel.msg_plz_give_valid_reason, activity);
                            } else {
                                AppUtils.showToast(activity.getResources().getString(R.string.msg_plz_give_valid_reason), activity);
                            }
                        }
                    }
                });
        cancelDialog.findViewById(R.id.btnCancel)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Backing out clears the reason so it does not carry into the next
                        // opening.
                        cancelReason = "";
                        dismissCancelDialog();
                    }
                });

        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.rbReasonOne:
                                cancelReason = rbReasonOne.getText().toString();
                                etOtherReason.setVisibility(View.GONE);
                                break;
                            case R.id.rbReasonTwo:
                                cancelReason = rbReasonTwo.getText().toString();
                                etOtherReason.setVisibility(View.GONE);
                                break;
                            case R.id.rbReasonThree:
                                cancelReason = rbReasonThree.getText().toString();
                                etOtherReason.setVisibility(View.GONE);
                                break;
                            case R.id.rbReasonOther:
                                etOtherReason.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                });
        WindowManager.LayoutParams params = cancelDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        cancelDialog.getWindow().setAttributes(params);
        cancelDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog closes only through its two buttons.
        cancelDialog.setCancelable(false);
        cancelDialog.show();
    }

    /**
     * Shows the rental package of the current trip's service type: base price, included time and
     * distance, and extra charges. It needs a status reply and a running activity.
     */
    private void showRentalPackagesDialog() {
        if (tripStatusResponse != null && !activity.isFinishing()) {
            CityType cVehiclePackage = tripStatusResponse.getTripService();
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_rental_packages);
            TextView tvPackageName = (TextView) dialog.findViewById(R.id.tvPackageName);
            TextView tvPackageInfo = (TextView) dialog.findViewById(R.id.tvPackageInfo);
            TextView tvPackageUnitPrice = (TextView) dialog.findViewById(R.id.tvPackageUnitPrice);
            TextView tvPackagePrice = (TextView) dialog.findViewById(R.id.tvPackagePrice);
            dialog.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            String basePackagePrice = currencyFormat.format(cVehiclePackage.getBasePrice());
            // Reads as included minutes then included distance, for example 60 followed by the
            // minutes unit, then 10 and the trip's distance unit.
            String unitPrice = ApiManager.getInstance().decimalFormat.format(cVehiclePackage.getBasePriceTime()) + activity.getResources().getString(R.string.text_unit_mins) + " & "
                    + ApiManager.getInstance().decimalFormat.format(cVehiclePackage.getBasePriceDistance()) + AppUtils.getUnitString(activity, trip.getUnit());
            String pricePerMins = currencyFormat.format(cVehiclePackage.getPriceForTotalTime()) + activity.getResources().getString(R.string.text_unit_per_min);
            String pricePerUnit = currencyFormat.format(cVehiclePackage.getPricePerUnitDistance()) + "/" + AppUtils.getUnitString(activity, trip.getUnit());
            // Per-distance and per-minute extra prices are inserted into the resource message.
            String packageInfo = activity.getResources().getString(R.string.msg_for_extra_charge, pricePerUnit, pricePerMins);
            tvPackageName.setText(cVehiclePackage.getTypename());
            tvPackagePrice.setText(basePackagePrice);
            tvPackageUnitPrice.setText(unitPrice);
            tvPackageInfo.setText(packageInfo);
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    /**
     * Asks for the toll before the trip ends. Both branches build the same dialog, one with
     * language-model texts and one with resource strings; each exit path ends the trip at the
     * given location with the chosen toll.
     */
    private void showTollDialog(final LatLng myLocation) {
        if (tollDialog != null && tollDialog.isShowing()) {
            return;
        }
        if (languageModel != null) {
            tollDialog = new EmailInputDialog(getActivity(), languageModel.text_toll_dialog_title,
                    languageModel.text_apply, languageModel.text_cancel,
                    languageModel.text_enter_toll_amount, true) {
                @Override
                public void onClose() {
                }

                @Override
                public void onNoClicked() {
                    // Declining sends the end request with a toll of 0.
                    tollAmount = 0;
                    endTripAt(myLocation);
                    tollDialog.dismiss();
                }

                @Override
                public void onConfirm(EditText inputTxt) {
                    String inputText = inputTxt.getText().toString().trim();
                    if (!TextUtils.isEmpty(inputText)) {
                        try {
                            // Double.valueOf accepts decimal text such as 12.5; text that does not
                            // parse falls through to the toast and the dialog stays open.
                            tollAmount = Double.valueOf(inputText);
                            endTripAt(myLocation);
                            tollDialog.dismiss();
                            return;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    AppUtils.showToast(activity.getResources().getString(R.string.text_plz_enter_amount), activity);
                }
            };
        } else {
            tollDialog = new EmailInputDialog(getActivity(), activity.getResources().getString(R.string.text_toll_dialog_title),
                    activity.getResources().getString(R.string.text_apply), activity.getResources().getString(R.string.text_cancel),
                    activity.getResources().getString(R.string.text_enter_toll_amount), true) {
                @Override
                public void onClose() {
                }

                @Override
                public void onNoClicked() {
                    tollAmount = 0;
                    endTripAt(myLocation);
                    tollDialog.dismiss();
                }

                @Override
                public void onConfirm(EditText inputTxt) {
                    String inputText = inputTxt.getText().toString().trim();
                    if (!TextUtils.isEmpty(inputText)) {
                        try {
                            tollAmount = Double.valueOf(inputText);
                            endTripAt(myLocation);
                            tollDialog.dismiss();
                            return;
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    AppUtils.showToast(activity.getResources().getString(R.string.text_plz_enter_amount), activity);
                }
            };
        }
        // Restricts input to numbers before showing the dialog.
        tollDialog.setInputTypeNumber();
        tollDialog.show();
    }

    /**
     * Full-height, undimmed, non-cancelable loading dialog for the first status load;
     * fetchTripStatus and onDestroyView close it.
     */
    private void showProgressDialog() {
        if (activity.isFinishing())
            return;
        try {
            progressDialog = new Dialog(activity);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.circuler_progerss_bar_two);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            CustomCircularProgressView progressView = (CustomCircularProgressView) progressDialog
                    .findViewById(R.id.ivProgressBarTwo);
            progressView.startAnimation();
            progressDialog.setCancelable(false);
            WindowManager.LayoutParams params = progressDialog.getWindow()
                    .getAttributes();
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            progressDialog.getWindow().setAttributes(params);
            progressDialog.getWindow().setDimAmount(0);
            progressDialog.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Informs the driver that the app-mediated call is being placed; the dialog closes itself from
     * its close button.
     */
    private void showCallDialog() {
        (languageModel == null ? new ErrorDialog(activity, activity.getResources().getString(R.string.text_call_message)) {
            @Override
            public void onCloseClicked() {
                dismiss();
            }
        } : new ErrorDialog(activity, languageModel.text_call_message) {
            @Override
            public void onCloseClicked() {
                dismiss();
            }
        }).show();
    }

    /**
     * Listens on the socket event named after the trip id in single quotes, so trip abc listens on
     * 'abc'. Removing the listener before adding it keeps repeated calls from attaching it twice.
     */
    private void subscribeTripEvents() {
        SocketManager manager = SocketManager.getInstance();
        if (manager != null && !TextUtils.isEmpty(activity.userSession.getTripId())) {
            String event = String.format("'%s'", activity.userSession.getTripId());
            manager.getSocket().off(event, tripSocketListener);
            manager.getSocket().on(event, tripSocketListener);
        }
    }

    private void setupLongPressListener() {
        // long press restarts the tracking service
        tipButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.stopTrackingService();
                // The handler is created during the click on the main thread, so the restart runs
                // there 2 seconds after the stop.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.startTrackingService();
                    }
                }, 2000);

                return true;
            }
        });
    }

    /**
     * Refreshes the location asynchronously; onMapLocation stores it and moves driverLatLng.
     */
    private void requestLastLocation() {
        activity.locationHelper.getLocation(this::onMapLocation);
    }

    /**
     * A null location keeps the previous driver position.
     */
    private void updateDriverLatLng(Location location) {
        if (location != null) {
            driverLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Moves or animates the camera so every given point is visible with the map padding; an empty
     * or null list leaves the camera alone.
     */
    private void fitMapBounds(boolean animate, ArrayList<LatLng> latLngs) {
        if (latLngs != null && !latLngs.isEmpty()) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            int size = latLngs.size();
            for (int i = 0; i < size; i++) {
                boundsBuilder.include(latLngs.get(i));
            }
            CameraUpdate bounds = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                    activity.getResources().getDimensionPixelOffset(R.dimen.map_padding));
            if (animate) {
                googleMap.animateCamera(bounds);
            } else {
                googleMap.moveCamera(bounds);
            }
        }
    }

    /**
     * Creates or moves the driver, pickup and target markers and rebuilds routePoints. The camera
     * is fitted only when the driver marker is first created; later calls animate the car instead.
     */
    private void updateMapMarkers(LatLng driverPosition, LatLng source, LatLng destination, float bearing) {
        if (googleMap == null) return;
        // The points are cleared before the driver check, so a null driver position leaves
        // routePoints empty and the target button does nothing.
        routePoints.clear();
        if (driverPosition == null) return;
        boolean fitToScreen = false;
        if (this.driverMarker == null) {
            BitmapDescriptor providerIcon = BitmapDescriptorFactory.fromBitmap(AppUtils.drawableToBitmap(
                    AppCompatResources.getDrawable(activity, R.drawable.driver_car)));
            if (languageModel != null) {
                this.driverMarker = googleMap.addMarker(new MarkerOptions().position(driverPosition)
                        .title(languageModel.text_my_location)
                        .icon(providerIcon));
            } else {
                this.driverMarker = googleMap.addMarker(new MarkerOptions().position(driverPosition)
                        .title(activity.getResources().getString(R.string.text_my_location))
                        .icon(providerIcon));
            }
            this.driverMarker.setAnchor(0.5f, 0.5f);
            fitToScreen = true;
        } else {
            if (driverCarImage.getDrawable() != null) {
                this.driverMarker.setIcon(BitmapDescriptorFactory.fromBitmap(AppUtils.drawableToBitmap(driverCarImage.getDrawable())));
            }
            // For an existing driver marker, the icon is refreshed from driverCarImage, which
            // Glide fills later, and the marker is animated to the new position.
            animateMarker(this.driverMarker, driverPosition, new LatLngInterpolator.Linear(), bearing);
        }
        routePoints.add(driverPosition);
        if (source != null) {
            if (pickupMarker == null) {
                BitmapDescriptor startIcon = BitmapDescriptorFactory.fromBitmap(AppUtils.drawableToBitmap(
                        AppCompatResources.getDrawable(activity, R.drawable.user_pin)));
                if (languageModel != null) {
                    pickupMarker = googleMap.addMarker(new MarkerOptions().position(source)
                            .title(languageModel.text_pick_up_loc)
                            .icon(startIcon));
                } else {
                    pickupMarker = googleMap.addMarker(new MarkerOptions().position(source)
                            .title(activity.getResources().getString(R.string.text_pick_up_loc))
                            .icon(startIcon));
                }
            } else {
                pickupMarker.setPosition(source);
            }
        }
        if (destination != null) {
            if (destinationMarker == null) {
                BitmapDescriptor dstIcon = BitmapDescriptorFactory.fromBitmap(AppUtils.drawableToBitmap(
                        AppCompatResources.getDrawable(activity, R.drawable.destination_pin)));
                if (languageModel != null) {
                    destinationMarker = googleMap.addMarker(new MarkerOptions().position(destination)
                            .title(languageModel.text_drop_location)
                            .icon(dstIcon));
                } else {
                    destinationMarker = googleMap.addMarker(new MarkerOptions().position(destination)
                            .title(activity.getResources().getString(R.string.text_drop_location))
                            .icon(dstIcon));
                }
            } else {
                destinationMarker.setPosition(destination);
            }
        }
        int status = trip.getIsProviderStatus();
        // Statuses 0, 2, 4 and 6 fit the camera to driver and destination; any other status (for
        // example 1) fits driver and pickup.
        if (status != 4 && status != 6 && status != 0 && status != 2) {
            if (source != null) {
                routePoints.add(source);
            }
        } else if (destination != null) {
            routePoints.add(destination);
        }
        if (fitToScreen) {
            try {
                // A fit failure is only logged, so markers still appear.
                fitMapBounds(false, routePoints);
            } catch (Exception e) {
                AppLogger.logException(tag, e);
            }
        }
    }

    /**
     * Formats a distance with the apiManager distance format followed by the unit label from
     * bindTripInfo.
     */
    private void setTripDistanceText(double distance) {
        estDistanceText.setText(String.format("%s %s",
                activity.apiManager.distanceFormat.format(distance), unitLabel));
    }

    /**
     * Switches the estimate labels to total wording during the trip and shows the trip's running
     * totals from the current trip record, then starts the minute ticker.
     */
    private void updateTripInfo() {
        if (languageModel != null) {
            estDistanceTitle.setText(languageModel.text_total_distance);
            estTimeLabel.setText(languageModel.text_total_time);
        } else {
            estDistanceTitle.setText(activity.getResources().getString(R.string.text_total_distance));
            estTimeLabel.setText(activity.getResources().getString(R.string.text_total_time));
        }
        setTripDistanceText(activity.currentTrip.getTotalDistance());
        setEtaText(activity.currentTrip.getTotalTime());
        startEtaTimer(activity.currentTrip.getTotalTime());
    }

    /**
     * The raw minutes go into the view tag so onLocationUpdated can compare them with the running
     * total.
     */
    final void setEtaText(double totalTime) {
        estTimeText.setTag(totalTime);
        estTimeText.setText(String.format("%s %s",
                activity.apiManager.decimalFormat.format(totalTime),
                activity.getResources().getString(R.string.text_unit_mins)));
    }

    /**
     * Copies trip data into the views and CurrentTrip and works out the leg points. Pickup comes
     * from the source location; the destination from the trip, then, once jobStatus has moved past
     * its initial 2, from the stop lists. fetchTripStatus calls updateTripStatusUi after this, so
     * a first load still sees jobStatus 2.
     */
    private void bindTripInfo() {
        Glide.with(activity).load(activity.currentTrip.getUserProfileImage())
                .placeholder(R.drawable.ellipse)
                .error(R.drawable.ellipse).override(200, 200)
                .dontAnimate().into(userImage);
        // Total time, distance and unit go into the CurrentTrip singleton, which updateTripInfo
        // and onLocationUpdated read back through activity.currentTrip.
        CurrentTrip.getInstance().setTotalTime(trip.getTotalTime());
        CurrentTrip.getInstance().setTotalDistance(trip.getTotalDistance());
        CurrentTrip.getInstance().setUnit(trip.getUnit());
        rentalButton.setVisibility(isCarRental() ? View.VISIBLE : View.GONE);
        userNameText.setText(String.format("%s %s", CurrentTrip.getInstance().getUserFirstName(),
                CurrentTrip.getInstance().getUserLastName()));
        if (trip.isFixedFare() && trip.getProviderServiceFees() > 0) {
            earnLayout.setVisibility(View.VISIBLE);
            earnText.setText(currencyFormat.format(trip.getProviderServiceFees()));
        } else {
            earnLayout.setVisibility(View.GONE);
        }
        // The car icon loads into a view in the layout; updateMapMarkers copies that drawable into
        // the driver marker on later updates, and a failed load falls back to the default car.
        Glide.with(activity.getApplicationContext())
                .load(AppConstants.IMAGE_BASE_URL + tripStatusResponse.getMapPinImageUrl())
                .override(activity.getResources().getDimensionPixelSize(R.dimen.vehicle_pin_width),
                        activity.getResources().getDimensionPixelSize(R.dimen.vehicle_pin_height))
                .error(R.drawable.driver_car)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(driverCarImage);
        // Unit label used by distance texts; fetchDistanceMatrix compares it with the first unit
        // code to pick miles.
        unitLabel = AppUtils.getUnitString(activity, trip.getUnit());
        tripNumberText.setText(String.valueOf(trip.getUniqueId()));
        destinationAddressValue = trip.getDestinationAddress();
        pickupAddressText.setText(trip.getSourceAddress());
        // Location lists hold latitude then longitude.
        double latPickup = trip.getSourceLocation().get(0);
        double longPickup = trip.getSourceLocation().get(1);
        sourceLatLng = new LatLng(latPickup, longPickup);
        // A destination is taken only when both coordinates exist; otherwise destinationLatLng
        // keeps its previous value.
        if (trip.getDestinationLocation() != null && !trip.getDestinationLocation().isEmpty()
                && trip.getDestinationLocation().get(0) != null && trip.getDestinationLocation().get(1) != null) {
            double latDest = trip.getDestinationLocation().get(0);
            double longDest = trip.getDestinationLocation().get(1);
            destinationLatLng = new LatLng(latDest, longDest);
        }
        activity.setLastLocation(activity.currentLocation);

        // Payment modes 0 and 2 show card; every other value shows cash.
        if (trip.getPaymentMode() == 0 || 2 == trip.getPaymentMode()) {
            if (languageModel == null) {
                paymentModeText.setText(activity.getResources().getString(R.string.text_card));
            } else {
                paymentModeText.setText(languageModel.text_card);
            }
        } else {
            if (languageModel == null) {
                paymentModeText.setText(activity.getResources().getString(R.string.text_cash));
            } else {
                paymentModeText.setText(languageModel.text_cash);
            }
        }
        ratingText.setText(activity.apiManager.rateFormat.format(CurrentTrip.getInstance().getUserRate()));

        if (jobStatus != 2) {
            int actualStopCount = trip.getActualTripStopAddress().size();
            int plannedStopCount = trip.getTripStopAddresses().size();
            if (trip.getTripStopAddresses().isEmpty() && sourceLatLng == null) {
                // trip has no stops
                double latSource = trip.getSourceLocation().get(0);
                double longSource = trip.getSourceLocation().get(1);
                sourceLatLng = new LatLng(latSource, longSource);
            } else if (!trip.getTripStopAddresses().isEmpty()) {
                // Both stop lists are compared by size. actualStopCount counts entries in the
                // actual stop list and plannedStopCount counts planned stops. When plannedStopCount
                // equals actualStopCount - 1, the actual list holds one more entry than there are
                // planned stops, and that is treated as every stop passed, so the source becomes
                // the last planned stop. With 2 planned stops and 3 actual entries, the source is
                // planned stop index 1.
                if (plannedStopCount == actualStopCount - 1) {
                    double latSource = trip.getTripStopAddresses().get(actualStopCount - 2).getLocation().get(0);
                    double longSource = trip.getTripStopAddresses().get(actualStopCount - 2).getLocation().get(1);
                    sourceLatLng = new LatLng(latSource, longSource);
                } else {
                    if (actualStopCount > 1) {
                        double latSource = trip.getActualTripStopAddress().get(actualStopCount - 2).getLocation().get(0);
                        double longSource = trip.getActualTripStopAddress().get(actualStopCount - 2).getLocation().get(1);
                        sourceLatLng = new LatLng(latSource, longSource);
                    } else {
                        double latSource = trip.getSourceLocation().get(0);
                        double longSource = trip.getSourceLocation().get(1);
                        sourceLatLng = new LatLng(latSource, longSource);
                    }
                }
            }

            // The target: the first planned stop before any stop is reached; the final destination
            // once every stop is passed; otherwise the planned stop at actualStopCount - 1.
            if (actualStopCount == 0) {
                // no stop reached yet
                if (trip.getTripStopAddresses() != null && !trip.getTripStopAddresses().isEmpty()) {
                    destinationLabel = trip.getTripStopAddresses().get(0).getAddress();
                    double latDest = trip.getTripStopAddresses().get(0).getLocation().get(0);
                    double longDest = trip.getTripStopAddresses().get(0).getLocation().get(1);
                    destinationLatLng = new LatLng(latDest, longDest);
                } else {
                    // destinationLatLng is the trip's destination, set above when it has one
                    destinationLabel = trip.getDestinationAddress();
                }
            } else if (plannedStopCount == actualStopCount - 1) {
                // all stops passed, head to the final destination (destinationLatLng, set above)
                destinationLabel = trip.getDestinationAddress();
            } else {
                // With 3 planned stops and 2 actual entries the target is planned stop 1, and the
                // source set above is actual entry 0.
                destinationLabel = trip.getTripStopAddresses().get(actualStopCount - 1).getAddress();
                double latDest = trip.getTripStopAddresses().get(actualStopCount - 1).getLocation().get(0);
                double longDest = trip.getTripStopAddresses().get(actualStopCount - 1).getLocation().get(1);
                destinationLatLng = new LatLng(latDest, longDest);
            }
            // The destination shown and navigated to follows the chosen target.
            destinationAddressValue = destinationLabel;
        }
    }

    /**
     * Moves a marker linearly from its current position to the new one over 3 seconds. Each frame
     * also asks the camera to follow with the bearing of the whole move, but only if the move
     * exceeds 5 m.
     */
    private void animateMarker(final Marker tracker,
                               final LatLng toPosition, final LatLngInterpolator interpolator, float bearing) {
        if (tracker != null) {
            final LatLng startPosition = tracker.getPosition();
            final LatLng finalPosition = new LatLng(toPosition.latitude, toPosition.longitude);
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0F, 1F);
            valueAnimator.setDuration(3000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = interpolator.interpolate(v, startPosition, finalPosition);
                        tracker.setPosition(newPosition);
                        tracker.setAnchor(0.5f, 0.5f);
                        // Small GPS jitter under 5 m moves the marker without turning the camera.
                        if (distanceBetween(startPosition, toPosition) > 5) {
                            animateCamera(bearingBetween(startPosition, finalPosition), newPosition);
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
            valueAnimator.start();
        }

    }

    /**
     * Records a stop: sends the geocoded address and location to the stop-status endpoint and, on
     * success, reruns updateTripStatusUi with the returned trip so the stop button and target
     * advance.
     */
    private void updateDestination(String destinationAddress, LatLng latLng) {
        if (languageModel != null) {
            AppUtils.showProgressDialog(activity, languageModel.msg_loading, false, null);
        } else {
            AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_loading), false, null);
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", activity.userSession.getTripId());
            jsonObject.put("provider_id", activity.userSession.getProviderId());
            jsonObject.put("token", activity.userSession.getSessionToken());
            jsonObject.put("address", destinationAddress);
            if (latLng != null) {
                jsonObject.put("latitude", latLng.latitude);
                jsonObject.put("longitude", latLng.longitude);
            }

            ProviderApi api = RetrofitFactory.getRetrofit().create(ProviderApi.class);
            api.setTripStopStatus(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<TripStatusResponse>() {
                @Override
                public void onFailure(Call<TripStatusResponse> call, Throwable t) {
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(TripFragment.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<TripStatusResponse> call, Response<TripStatusResponse> response) {
                    if (ApiManager.getInstance().isValidResponse(response)) {
                        boolean success = response.body().isSuccess();
                        AppUtils.dismissProgressDialog();
                        if (success) {
                            trip = response.body().getTrip();
                            updateTripStatusUi();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(tag, e);
        }
    }

    /**
     * Asks the server to call the customer through the app (type 0). The info dialog shows on any
     * reply, and the call button is disabled for 5 seconds.
     */
    private void callCustomer() {
        AppUtils.showProgressDialog(activity, "", false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", activity.userSession.getTripId());
            jsonObject.put("type", 0);
            ProviderApi api = RetrofitFactory.getRetrofit().create(ProviderApi.class);
            api.callUserViaApp(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(TripFragment.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    AppUtils.dismissProgressDialog();
                    showCallDialog();
                    // block repeated calls for a few seconds
                    callCustomerButton.setEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callCustomerButton.setEnabled(true);
                        }
                    }, 5000L);
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(tag, e);
        }
    }

    /**
     * Terrain map with a location button and no zoom controls; the padding keeps map content clear
     * of overlays at top and bottom.
     */
    private void configureMap() {
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        googleMap.setPadding(0, activity.getResources().getDimensionPixelOffset(R.dimen.dimen_horizontal_margin), 0,
                activity.getResources().getDimensionPixelOffset(R.dimen.map_padding_bottom));
    }

    /**
     * Starts the request countdown once per fragment instance. With 30 seconds left it runs 30000
     * ms, labels count down about once per second and the beep loops while the driver is online.
     * When it finishes, or when no time is left at all, the request is rejected as timed out.
     */
    private void startRequestCountdown(int timeLeft) {
        if (timeLeft > 0) {
            if (!countdownRunning && isAdded()) {
                if (countdownStarts == 0) {
                    countdownStarts++;
                    countdownRunning = true;

                    // The time left is in seconds, multiplied into milliseconds as a long.
                    final long countdownMillis = (timeLeft * 1000L);

                    if (tripCountdownTimer != null) {
                        tripCountdownTimer.cancel();
                        tripCountdownTimer = null;
                    }
                    tripCountdownTimer = new CountDownTimer(countdownMillis, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            long secondsLeft = millisUntilFinished / 1000L;
                            if (languageModel != null) {
                                activity.timeRemainView.setText(secondsLeft + "s " + languageModel.text_remaining);
                            } else {
                                activity.timeRemainView.setText(secondsLeft + "s " + activity.getResources().getString(R.string.text_remaining));
                            }
                            // An offline driver hears no beep; a stopped fragment keeps counting
                            // silently.
                            if (activity.userSession.isDriverOnline()) {
                                if (!fragmentStopped) {
                                    playBeep();
                                }
                            } else {
                                stopBeep();
                            }
                        }

                        @Override
                        public void onFinish() {
                            // Timeout rejects the request with the timeout flag set, then silences
                            // the beep.
                            respondToTrip(0, true);
                            stopBeep();
                        }
                    }.start();
                }
            }
        } else {
            respondToTrip(0, true);
        }
    }

    /**
     * Chooses between request view and accepted view by the acceptance field: 0 and 2 show the
     * request with stops, estimate and countdown; 1 stops the countdown and shows the status
     * button row.
     */
    private void updateTripView() {
        chatButton.setVisibility(View.VISIBLE);
        switch (trip.getIsProviderAccepted()) {
            case 0:
            case 2:
                chatButton.setVisibility(View.GONE);
                destinationLabel = destinationAddressValue;
                nextStopLatLng = destinationLatLng;
                if (!trip.getTripStopAddresses().isEmpty()) {
                    stopsLayout.removeAllViews();
                    for (int i = 0; i < trip.getTripStopAddresses().size(); i++) {
                        TripStopAddresses stopAddresses = trip.getTripStopAddresses().get(i);
                        View view = LayoutInflater.from(activity).inflate(R.layout.layout_trip_stop, stopsLayout, false);
                        MyFontTextView stopAddressText = (MyFontTextView) view.findViewById(R.id.tvMapStopAddress);
                        stopAddressText.setText(stopAddresses.getAddress());
                        stopsLayout.addView(view);
                    }
                } else {
                    stopsLayout.removeAllViews();
                }
                setEstimateViewsVisible(activity.userSession.isDriverMode());
                // The pickup estimate uses driverLatLng, so it is empty if no location had arrived
                // yet.
                if (!pickupEstimateRequested) {
                    pickupEstimateRequested = true;
                    fetchDistanceMatrix(driverLatLng, sourceLatLng);
                }
                showTripUi();
                // The time left comes with the trips list, so the countdown waits for that list.
                if (!fragmentStopped && !tripsList.isEmpty()) {
                    startRequestCountdown(activity.currentTrip.getTimeLeft());
                }
                // Trip type 5 shows the scheduled pickup time in the trip's time zone, for example
                // 3:05 PM; an unparsable time hides the row.
                if (trip.getTripType() == 5) {
                    scheduleLayout.setVisibility(View.VISIBLE);
                    try {
                        SimpleDateFormat outputFormat = new SimpleDateFormat("h:mm a", Locale.US);
                        outputFormat.setTimeZone(TimeZone.getTimeZone(trip.getTimezone()));
                        if (languageModel == null) {
                            scheduleTimeLabel.setText(activity.getResources().getString(R.string.text_schedule_pickup_time)
                                    + " " + outputFormat.format(ApiManager.getInstance().serverDateFormat.parse(trip.getScheduleStartTime())));
                        } else {
                            scheduleTimeLabel.setText(languageModel.text_schedule_pickup_time
                                    + " " + outputFormat.format(ApiManager.getInstance().serverDateFormat.parse(trip.getScheduleStartTime())));
                        }
                    } catch (ParseException exception) {
                        scheduleLayout.setVisibility(View.GONE);
                        AppLogger.logException(TripFragment.class.getSimpleName(), exception);
                    }
                }
                break;
            case 1:
                if (stopsLayout.getVisibility() == View.VISIBLE) {
                    stopsLayout.setVisibility(View.GONE);
                }
                stopCountdown();
                showPickupState();
                break;
        }
    }

    /**
     * Schedules the shared ticker task first after 1 second and then every 60 seconds, unless it
     * already runs; only while attached.
     */
    private void startEtaTimer(final int totalTime) {
        if (isAdded()) {
            if (!etaTimerRunning) {
                etaTimerRunning = true;
                etaTimer = null;
                etaTimer = new Timer();
                TickTask tickTask = new TickTask(TripFragment.this, totalTime);
                etaTimer.scheduleAtFixedRate(tickTask, 1000L, 60 * 1000L);
            }
        }
    }

    /**
     * Ends the trip at a location. Fixed-fare and rental trips go straight to the end request;
     * others first ask the server whether the location is an accepted destination, and a refusal
     * shows the error and restores the end-trip label.
     */
    private void endTripAt(LatLng latLng) {
        if (latLng != null) {
            if (trip != null && (trip.isFixedFare() || isCarRental())) {
                endTripRequest(latLng.latitude, latLng.longitude, destinationAddress, tollAmount);
            } else {
                AppUtils.showProgressDialog(activity, "Check Destination", false, null);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("provider_id", activity.userSession.getProviderId());
                    jsonObject.put("trip_id", activity.userSession.getTripId());
                    jsonObject.put("token", activity.userSession.getSessionToken());
                    jsonObject.put("latitude", latLng.latitude);
                    jsonObject.put("longitude", latLng.longitude);
                    ProviderApi api = RetrofitFactory.getRetrofit().create(ProviderApi.class);
                    api.checkDestination(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<IsSuccessResponse>() {
                        @Override
                        public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                            AppUtils.dismissProgressDialog();
                            AppLogger.logError(TripFragment.class.getSimpleName(), t);
                        }

                        @Override
                        public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                            if (ApiManager.getInstance().isValidResponse(response)) {
                                if (response.body().isSuccess()) {
                                    endTripRequest(latLng.latitude, latLng.longitude, destinationAddress, tollAmount);
                                } else {
                                    AppUtils.dismissProgressDialog();
                                    AppUtils.showErrorToast(response.body().getErrorCode(), activity);
                                    if (languageModel != null) {
                                        jobStatusButton.setText(languageModel.text_end_trip);
                                    } else {
                                        jobStatusButton.setText(activity.getResources().getString(R.string.text_end_trip));
                                    }
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    AppLogger.logException(tag, e);
                }
            }
        } else {
            AppUtils.showToast(activity.getResources().getString(R.string.text_location_not_found), activity);
        }
    }

    /**
     * Counts wait time once per second. elapsedTime starts at waitTime and increases each tick;
     * negative values show as a countdown to the start of charging, positive ones as time waited.
     * With -60, the first tick shows 59s and the label switches to wait time when the count
     * reaches 1.
     */
    private void startWaitTimer(final int waitTime) {
        if (isAdded()) {
            if (!waitTimerRunning) {
                setWaitTimeVisible(true);
                waitTimerRunning = true;
                tripCountdownTimer = null;
                // The one-day length only keeps the ticker running; onFinish merely clears the
                // flag.
                tripCountdownTimer = new CountDownTimer(24 * 60 * 60 * 1000L, 1000) {
                    long elapsedTime = waitTime;

                    @Override
                    public void onTick(long millisUntilFinished) {
                        elapsedTime++;
                        if (languageModel != null) {
                            if (elapsedTime > 0 && TextUtils.equals(waitTimeLabel.getText().toString(),
                                    languageModel.text_wait_time_start_after)) {
                                waitTimeLabel.setText(languageModel.text_wait_time);
                            }
                        } else {
                            if (elapsedTime > 0 && TextUtils.equals(waitTimeLabel.getText().toString(),
                                    activity.getResources().getString(R.string.text_wait_time_start_after))) {
                                waitTimeLabel.setText(activity.getResources().getString(R.string.text_wait_time));
                            }
                        }
                        waitTimeText.setText((elapsedTime < 0 ? elapsedTime * -1 : elapsedTime) + "s");
                    }

                    @Override
                    public void onFinish() {
                        waitTimerRunning = false;
                    }
                }.start();
            }
        }
    }

    /**
     * Sets the screen and jobStatus from the provider status: 0 and 1 lead to 2, 2 to 4, 4 to 6, 6
     * to 9 or stays 6 between stops, and 9 opens the invoice. jobStatus is what the next
     * status-button tap posts.
     */
    private void updateTripStatusUi() {
        // Same counting as in bindTripInfo: actualStopCount is the size of the actual stop list,
        // plannedStopCount the number of planned stops.
        int actualStopCount = trip.getActualTripStopAddress().size();
        int plannedStopCount = trip.getTripStopAddresses().size();
        switch (trip.getIsProviderStatus()) {
            case 0:
                jobStatus = 2;
                break;
            case 1:
                jobStatus = 2;
                if (languageModel != null) {
                    jobStatusButton.setText(languageModel.text_coming);
                } else {
                    jobStatusButton.setText(activity.getResources().getString(R.string.text_coming));
                }
                requestLastLocation();
                if (stopsLayout.getVisibility() == View.VISIBLE) {
                    stopsLayout.setVisibility(View.GONE);
                }
                setEstimateViewsVisible(activity.userSession.isDriverMode());
                setMoveTripVisible(tripsList.size() > 1);
                fetchDistanceMatrix(driverLatLng, sourceLatLng);
                updateTitleForStatus(1);
                break;
            // Heading to pickup: the button now offers arrival, and the pickup estimate is
            // refreshed.
            case 2:
                jobStatus = 4;
                if (languageModel != null) {
                    jobStatusButton.setText(languageModel.text_arrived);
                } else {
                    jobStatusButton.setText(activity.getResources().getString(R.string.text_arrived));
                }
                requestLastLocation();
                setEstimateViewsVisible(activity.userSession.isDriverMode());
                setMoveTripVisible(tripsList.size() > 1);
                fetchDistanceMatrix(driverLatLng, sourceLatLng);
                updateTitleForStatus(1);
                break;
            // Arrived: the pickup alert stops and the target becomes the destination or the first
            // planned stop.
            case 4:
                destinationLabel = destinationAddressValue;
                nextStopLatLng = destinationLatLng;
                stopPickupSound();
                jobStatus = 6;
                if (languageModel != null) {
                    jobStatusButton.setText(languageModel.text_trip_start);
                } else {
                    jobStatusButton.setText(activity.getResources().getString(R.string.text_trip_start));
                }
                setMoveTripVisible(tripsList.size() > 1);
                if (!trip.getTripStopAddresses().isEmpty()) {
                    if (actualStopCount == 0) {
                        // first stop
                        destinationLabel = trip.getTripStopAddresses().get(0).getAddress();
                        double latSource = trip.getTripStopAddresses().get(0).getLocation().get(0);
                        double longSource = trip.getTripStopAddresses().get(0).getLocation().get(1);
                        nextStopLatLng = new LatLng(latSource, longSource);
                    } else {
                        // With stops already recorded, a smaller status button sits beside the
                        // stop button, which offers stopping at the numbered stop in red.
                        jobStatusButton.setTextSize(14);
                        tripStopsButton.setVisibility(View.VISIBLE);
                        tripStopsButton.setText(activity.getResources().getString(R.string.text_stop_at_location,
                                AppUtils.toOrdinal(actualStopCount)));
                        tripStopsButton.getBackground().setTint(activity.getResources().getColor(R.color.color_red));
                    }
                }
                updateTitleForStatus(2);
                fetchTripPath();
                break;
            // On trip: the wait ticker stops, totals replace estimates and the cancel button goes
            // away.
            case 6:
                stopWaitTimer();
                setEstimateViewsVisible(true);
                jobStatus = 9;
                if (languageModel != null) {
                    jobStatusButton.setText(languageModel.text_end_trip);
                } else {
                    jobStatusButton.setText(activity.getResources().getString(R.string.text_end_trip));
                }
                setMoveTripVisible(tripsList.size() > 1);
                destinationLabel = destinationAddressValue;
                nextStopLatLng = destinationLatLng;
                if (!trip.getTripStopAddresses().isEmpty()) {
                    jobStatusButton.setTextSize(14);
                    tripStopsButton.setVisibility(View.VISIBLE);
                    // The actual list holds one entry more than there are planned stops once every
                    // stop is passed, so the stop button hides and the next tap ends the trip.
                    if (plannedStopCount == actualStopCount - 1) {
                        destinationLabel = destinationAddressValue;
                        nextStopLatLng = destinationLatLng;
                        jobStatus = 9;
                        tripStopsButton.setVisibility(View.GONE);
                        jobStatusButton.setTextSize(18);
                    } else {
                        // Still between stops: the target is planned stop actualStopCount - 1
                        // and jobStatus stays 6. With 2 planned stops and 2 actual entries the
                        // target is planned stop 1.
                        destinationLabel = trip.getTripStopAddresses().get(actualStopCount - 1).getAddress();
                        double latSource = trip.getTripStopAddresses().get(actualStopCount - 1).getLocation().get(0);
                        double longSource = trip.getTripStopAddresses().get(actualStopCount - 1).getLocation().get(1);
                        nextStopLatLng = new LatLng(latSource, longSource);
                        String arrivedTime = trip.getActualTripStopAddress().get(actualStopCount - 1).getArrivedTime();
                        jobStatus = 6;
                        // A stop without an arrival time offers stopping there in red; after
                        // arrival it offers starting from there in the other color.
                        if (arrivedTime == null) {
                            tripStopsButton.setText(activity.getResources().getString(R.string.text_stop_at_location,
                                    AppUtils.toOrdinal(actualStopCount)));
                            tripStopsButton.getBackground().setTint(activity.getResources().getColor(R.color.color_red));
                        } else {
                            tripStopsButton.setText(activity.getResources().getString(R.string.text_start_at_location,
                                    AppUtils.toOrdinal(actualStopCount)));
                            tripStopsButton.getBackground().setTint(
                                    activity.getResources().getColor(R.color.color_app_wallet_added));
                        }
                    }
                }
                hideCancelButton();
                updateTitleForStatus(2);
                updateTripInfo();
                fetchTripPath();
                break;
            case 9:
                hideCancelButton();
                onTripCompleted();
                break;
        }
    }

    /**
     * Stops the countdown and clears its label if it runs; the beep is stopped in every case.
     */
    private void stopCountdown() {
        if (countdownRunning) {
            if (tripCountdownTimer != null) {
                countdownRunning = false;
                tripCountdownTimer.cancel();
                tripCountdownTimer = null;
                activity.timeRemainView.setText("");
            }
        }
        stopBeep();
    }

    /**
     * Ending needs two taps within 400 ms. The first tap changes the label and warns; the second
     * shows the loading dialog and starts the chain through onLocationResolved, geocoding, toll
     * and endTripAt.
     */
    private void onEndTripClick() {
        if (endTripPending) {
            endTripPending = false;
            if (languageModel != null) {
                AppUtils.showProgressDialog(activity, languageModel.msg_waiting_for_trip_end, false, null);
                jobStatusButton.setText(languageModel.text_trip_is_ending);
            } else {
                AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_trip_end), false, null);
                jobStatusButton.setText(activity.getResources().getString(R.string.text_trip_is_ending));
            }
            activity.locationHelper.getLocation(this::onLocationResolved);
        } else {
            // the trip ends only on a second tap within the delay below
            endTripPending = true;
            if (languageModel != null) {
                jobStatusButton.setText(languageModel.text_tab_again_end_trip);
                AppUtils.showToast(languageModel.text_tab_again_end_trip, activity);
            } else {
                jobStatusButton.setText(activity.getResources().getString(R.string.text_tab_again_end_trip));
                AppUtils.showToast(activity.getResources().getString(R.string.text_tab_again_end_trip), activity);
            }
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (endTripPending) {
                                if (languageModel != null) {
                                    jobStatusButton.setText(languageModel.text_end_trip);
                                } else {
                                    jobStatusButton.setText(activity.getResources().getString(R.string.text_end_trip));
                                }
                            }
                            endTripPending = false;
                        }
                    }, 400L);
        }
    }

    /**
     * Hides the keyboard before dismissing and drops the reference so the next opening builds a
     * fresh dialog.
     */
    private void dismissCancelDialog() {
        if (cancelDialog != null && cancelDialog.isShowing()) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            View focusedView = cancelDialog.getCurrentFocus();
            if (focusedView == null) {
                focusedView = new View(activity);
            }
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(),
                    0);
            cancelDialog.dismiss();
            cancelDialog = null;
        }
    }

    /**
     * Sends the end-trip request with location, drop-off address and toll, adding the collected
     * location points from LocationApi when there are any. The reply's outcome is handled only
     * once LocationApi reports ready.
     */
    private void endTripRequest(double latitude, double longitude, final String destinationAddress, final double tollAmount) {
        AppUtils.showProgressDialog(activity, "Check Destination", false, null);
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", activity.userSession.getTripId());
            jsonObject.put("provider_id", activity.userSession.getProviderId());
            jsonObject.put("token", activity.userSession.getSessionToken());
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("destination_address", destinationAddress);
            jsonObject.put("toll_amount", tollAmount);

            LocationApi.getInstance(activity).fetchLocations(new JsonCallback() {
                @Override
                public void onResult(JSONArray locations) {
                    // An empty point list sends the request without a location field.
                    if (locations.length() > 0) {
                        try {
                            jsonObject.put("location", locations);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    ProviderApi api = RetrofitFactory.getRetrofit().create(ProviderApi.class);
                    api.completeTrip(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<IsSuccessResponse>() {
                        @Override
                        public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                            AppUtils.dismissProgressDialog();
                            AppLogger.logError(TripFragment.class.getSimpleName(), t);
                        }

                        @Override
                        public void onResponse(Call<IsSuccessResponse> call, final Response<IsSuccessResponse> response) {
                            if (ApiManager.getInstance().isValidResponse(response)) {
                                AppUtils.dismissProgressDialog();
                                LocationApi.getInstance(activity).whenReady(new ReadyCallback() {
                                    @Override
                                    public void onReady() {
                                        if (response.body().isSuccess()) {
                                            onTripCompleted();
                                        } else {
                                            AppUtils.showErrorToast(response.body().getErrorCode(), activity);
                                            if (languageModel != null) {
                                                jobStatusButton.setText(languageModel.text_end_trip);
                                            } else {
                                                jobStatusButton.setText(activity.getResources().getString(R.string.text_end_trip));
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(tag, e);
        }
    }

    private void stopEtaTimer() {
        if (etaTimerRunning) {
            etaTimerRunning = false;
            etaTimer.cancel();
        }
    }

    /**
     * Accepts (1) or rejects (0) the request; the timeout flag goes only with rejections.
     * Acceptance moves to the pickup state and refreshes the trip; any other valid reply closes
     * the screen, finishing the activity first on a successful reject from a notification.
     */
    private synchronized void respondToTrip(int isAccepted, boolean isRequestTimeout) {
        stopCountdown();
        JSONObject jsonObject = new JSONObject();
        AppUtils.showProgressDialog(activity, "", false, null);
        try {
            jsonObject.put("trip_id", activity.userSession.getTripId());
            jsonObject.put("provider_id", activity.userSession.getProviderId());
            jsonObject.put("is_provider_accepted", isAccepted);
            jsonObject.put("token", activity.userSession.getSessionToken());
            if (isAccepted == 0) {
                jsonObject.put("is_request_timeout", isRequestTimeout);
            }
            ProviderApi api = RetrofitFactory.getRetrofit().create(ProviderApi.class);
            api.respondTrip(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(TripFragment.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    if (ApiManager.getInstance().isValidResponse(response)) {
                        AppUtils.dismissProgressDialog();
                        stopCountdown();
                        if (response.body().isSuccess()) {
                            if (1 == response.body().getIsProviderAccepted()) {
                                showPickupState();
                                fetchTripStatus(activity.userSession.getTripId());
                                return;
                            }
                            if (activity.userSession.isOpenedFromNotification()) {
                                activity.userSession.setOpenedFromNotification(false);
                                activity.finish();
                            }
                        }
                        closeTripScreen();
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(tag, e);
        }
    }

    /**
     * Requests directions between two points and draws them. routeAllowed stays false until the
     * answer or failure arrives; during pickup arrival or trip (status 4 or 6) the raw answer is
     * also saved to the server.
     */
    public void fetchRoute(LatLng sourceLatLng, LatLng destinationLatLng, boolean routeEnabled) {
        if (!routeEnabled || destinationLatLng == null || sourceLatLng == null)
            return;
        // routeAllowed is set again when the answer or the failure arrives. Until then
        // fetchTripPath starts no new route requests.
        routeAllowed = false;
        String srcLatLng = sourceLatLng.latitude + "," +
                sourceLatLng.longitude;
        String dstLatLng = destinationLatLng.latitude + "," +
                destinationLatLng.longitude;
        HashMap<String, String> params = new HashMap<>();
        params.put("origin", srcLatLng);
        params.put("destination", dstLatLng);
        params.put("key", activity.userSession.getGoogleApiKey());
        new RetrofitFactory().createRetrofit(AppConstants.BASE_URL).create(ProviderApi.class).
                getDirections(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                routeAllowed = true;
                AppLogger.logError(tag, t);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                routeAllowed = true;
                // Only the HTTP success code is checked here, not the API validity used elsewhere.
                if (response.isSuccessful()) {
                    try {
                        String paths = response.body().string();
                        GoogleDirectionResponse directions = RetrofitFactory.getGson()
                                .fromJson(paths, GoogleDirectionResponse.class);
                        drawRoute(directions);
                        if (trip.getIsProviderStatus() == 6 ||
                                trip.getIsProviderStatus() == 4) {
                            saveRoutePath(paths);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }
        });
    }

    /**
     * Draws a directions answer with status OK by decoding every step's encoded polyline into one
     * line. If the first leg ends over 500 m from nextStopLatLng the line is not drawn and the
     * stored path is reloaded a second later.
     */
    private void drawRoute(GoogleDirectionResponse route) {
        if (route.getStatus().equals("OK")) {
            PolylineOptions polylineOptions = new PolylineOptions();
            try {
                for (RoutesItem item : route.getRoutes()) {
                    for (LegsItem legsItem : item.getLegs()) {
                        for (StepsItem stepsItem : legsItem.getSteps()) {
                            polylineOptions.addAll(PolyUtil.decode(stepsItem.getPolyline().getPoints()));
                        }
                    }
                }
                if (nextStopLatLng != null) {
                    Location destLocation = new Location("destLocation");
                    destLocation.setLatitude(nextStopLatLng.latitude);
                    destLocation.setLongitude(nextStopLatLng.longitude);
                    try {
                        EndLocation legEnd = route.getRoutes().get(0).getLegs().get(0).getEndLocation();
                        Location endLoc = new Location("endLocation");
                        endLoc.setLatitude(legEnd.getLat());
                        endLoc.setLongitude(legEnd.getLng());
                        // route ends far from the next stop, reload the path instead
                        if (endLoc.distanceTo(destLocation) > 500) {
                            new Handler(Looper.myLooper()).postDelayed(() -> refreshTripRoute(), 1000L);
                            return;
                        }
                    } catch (Exception e) {
                        AppLogger.logException(tag, e);
                    }
                }
            } catch (Exception e) {
                AppLogger.logException(tag, e);
            }
            polylineOptions.width(15);
            polylineOptions.color(ResourcesCompat.getColor(activity.getResources(),
                    R.color.color_app_path, null));
            // The old route is removed first so the map shows one route.
            if (routePolyline != null) {
                routePolyline.remove();
            }
            routePolyline = googleMap.addPolyline(polylineOptions);
        }
    }

    /**
     * Loads the trip's status and drives the whole screen from it. synchronized covers only
     * building and queuing the request; the reply runs later on the main thread. Error code 807
     * marks a cancelled trip.
     */
    public synchronized void fetchTripStatus(final String tripId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trip_id", tripId);
            jsonObject.put("token", activity.userSession.getSessionToken());
            jsonObject.put("provider_id", activity.userSession.getProviderId());

            ProviderApi api = RetrofitFactory.getRetrofit().create(ProviderApi.class);
            api.getTripStatus(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<TripStatusResponse>() {
                @Override
                public void onFailure(Call<TripStatusResponse> call, Throwable t) {
                    AppLogger.logError(TripFragment.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<TripStatusResponse> call, Response<TripStatusResponse> response) {
                    // Replies arriving after the fragment left are dropped.
                    if (isAdded()) {
                        dismissProgressDialog();
                        if (ApiManager.getInstance().isValidResponse(response)) {
                            if (response.body().isSuccess()) {
                                tripStatusResponse = response.body();
                                activity.apiManager.saveUser(tripStatusResponse.getUser());
                                trip = response.body().getTrip();
                                favouriteIcon.setVisibility(trip.isFavouriteProvider() ? View.VISIBLE : View.GONE);
                                PreferenceManager.getInstance(activity).saveLastTripId(trip.getId());
                                // The database listener moves to the possibly new trip node on
                                // every reply.
                                if (tripDatabaseRef != null) {
                                    tripDatabaseRef.removeEventListener(TripFragment.this);
                                }
                                subscribeTripDatabase();
                                if (tripDatabaseRef != null) {
                                    tripDatabaseRef.addValueEventListener(TripFragment.this);
                                }
                                // Without a map yet nothing is drawn; the next status fetch, for
                                // example from onStart, does the binding.
                                if (googleMap == null) return;

                                // The order matters: bindTripInfo computes points and labels that
                                // updateTripView, updateTripStatusUi and the marker update read.
                                if (1 != trip.getIsTripCancelled()) {
                                    bindTripInfo();
                                    updateTripView();
                                    updateTripStatusUi();
                                    updateMapMarkers(driverLatLng, sourceLatLng, nextStopLatLng, (activity.currentLocation != null)
                                            ? activity.currentLocation.getBearing() : 0);
                                    // Wait time is counted only at pickup arrival (status 4), on
                                    // metered trips that charge for waiting.
                                    if (tripStatusResponse.getPriceForWaitingTime() > 0 && !trip.isFixedFare() &&
                                            trip.getIsProviderStatus() == 4) {
                                        startWaitTimer(tripStatusResponse.getTotalWaitTime());
                                    }
                                    return;
                                }
                            } else {
                                if (response.body().getErrorCode() == 807) {
                                    stopCountdown();
                                    activity.stopCancelledTrip();
                                }
                            }
                            // A cancelled trip or an unsuccessful reply closes the screen.
                            closeTripScreen();
                        }
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(tag, e);
        }
    }

    /**
     * Database read errors are ignored; the badge keeps its last state.
     */
    @Override
    public void onCancelled(DatabaseError databaseError) {
    }

    /**
     * Coming back online refetches the trip; going offline only closes the loading dialog.
     */
    @Override
    public void onStatusChanged(boolean isOnline) {
        if (isOnline) {
            fetchTripStatus(activity.userSession.getTripId());
        } else {
            AppUtils.dismissProgressDialog();
        }
    }

    /**
     * Shows the chat badge when the node for the loaded trip holds an unread message of type 10;
     * otherwise, or for another trip, the badge is hidden.
     */
    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (trip != null && TextUtils.equals(activity.userSession.getTripId(), trip.getId())) {
            Iterator children = dataSnapshot.getChildren().iterator();
            while (children.hasNext()) {
                Message message = ((DataSnapshot) children.next()).getValue(Message.class);
                if (message != null && !message.isIs_read() && message.getType() == 10) {
                    chatBadge.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        chatBadge.setVisibility(View.GONE);
    }

    /**
     * Starts the beep once; beepPlaying keeps later countdown ticks from starting more streams.
     */
    public void playBeep() {
        if (soundLoaded && !beepPlaying) {
            // Loop -1 repeats until stopBeep; rate 0.5 plays it at half speed.
            beepStreamId = soundPool.play(beepSoundId, 1, 1, 1, -1, 0.5f);
            beepPlaying = true;
        }
    }

    /**
     * Handles each location from the activity: moves markers while started, or only extends the
     * driven path, then updates distance, time, speed and the pickup alert.
     */
    @Override
    public void onLocationUpdated(Location location) {
        updateDriverLatLng(location);

        if (trip != null) {
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                updateMapMarkers(driverLatLng, sourceLatLng,
                        nextStopLatLng, activity.bearingBetween(activity.lastLocation, location));
            } else {
                refreshTrackPolyline();
            }
            activity.setLastLocation(location);
            if (trip.getIsProviderStatus() == 6) {
                setTripDistanceText(activity.currentTrip.getTotalDistance());
                // The shown time only rises to the running total, never down.
                if (estTimeText.getTag() != null && (Double) estTimeText.getTag()
                        < activity.currentTrip.getTotalTime()) {
                    setEtaText(activity.currentTrip.getTotalTime());
                }
            }
        }

        // Location speed is in metres per second; times 3.6 gives km/h, so 12.5 m/s shows 45.
        float speed = location.getSpeed() * 3.6f;
        if (!Float.isNaN(speed)) {
            speedLabel.setText(activity.apiManager.speedFormat.format(speed));
        }

        // alert the driver once when within 300 m of the pickup
        if (trip != null && trip.getIsProviderStatus() == 2 &&
                distanceBetween(driverLatLng, sourceLatLng) <= 300.0f && activity.userSession.isAutoStartEnabled()) {
            playPickupSound();
        }
    }

    /**
     * Plays the pickup alert without looping; pickupPlaying stays true until stopPickupSound at
     * arrival, so later location updates inside 300 m stay silent.
     */
    public void playPickupSound() {
        if (soundLoaded && !pickupPlaying) {
            // play the pickup sound once only
            pickupStreamId = soundPool.play(pickupSoundId, 1, 1, 1, 0, 1f);
            pickupPlaying = true;
        }
    }

    /**
     * Runs the location updater once LocationApi is ready; the status button calls it before
     * starting the trip.
     */
    public void resumeTripRoute() {
        LocationApi.getInstance(activity).whenReady(new LocationUpdater(this));
    }

    /**
     * Wires the view: map, click handlers, receiver, database, driven path, sounds and socket.
     * fetchTripDetails(null) loads the trip list and the first trip's status, and labels come from
     * the language model or resources.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupLongPressListener();
        currencyFormat
                = activity.apiManager.getCurrencyFormat(activity.userSession.getCurrencyCode());
        activity.setToolbarBackground(false, R.color.color_white, 0);
        // This loading dialog stays until the first status reply in fetchTripStatus.
        showProgressDialog();

        mapView.onCreate(savedInstanceState);
        // The map arrives through onMapReady; until then fetchTripStatus does no binding.
        mapView.getMapAsync(this);
        routePoints = new ArrayList<>();
        tripsList = new ArrayList<>();
        jobStatusButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);
        cancelTripButton.setOnClickListener(this);
        callCustomerButton.setOnClickListener(this);
        tipButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        rentalButton.setOnClickListener(this);
        tripStopsButton.setOnClickListener(this);
        registerTripReceiver();
        userImage.setVisibility(View.VISIBLE);
        tripNumberLayout.setVisibility(View.VISIBLE);
        moveTripLayout.setOnClickListener(this);
        tripNoLabel = (TextView) rootView.findViewById(R.id.tvRTTripNo);
        earnLabel = (TextView) rootView.findViewById(R.id.tvRtEarn);
        paymentLabel = (TextView) rootView.findViewById(R.id.tvPaymentLabel);
        moveLabel = (TextView) rootView.findViewById(R.id.tvMoveLabel);
        activity.locationHelper.getLocation(this::onInitialLocation);
        subscribeTripDatabase();
        initTrackPolyline();
        initSoundPool();
        subscribeTripEvents();
        fetchTripDetails(null);
        // Labels are set after the trip list request is queued; its reply runs later on the main
        // thread, so it already sees this model.
        languageModel = new Gson().fromJson(activity.userSession.getLanguageJson(), LanguageModel.class);
        if (languageModel != null) {
            pickupAddressText.setText(languageModel.text_pickup_address);
            destinationAddressText.setText(languageModel.text_destination_address);
            scheduleTimeLabel.setText(languageModel.text_schedule_pickup_time);
            tripNoLabel.setText(languageModel.text_trip_number);
            earnLabel.setText(languageModel.text_earn);
            rentalButton.setText(languageModel.text_rent_trip);
            waitTimeLabel.setText(languageModel.text_wait_time_start_after);
            estTimeLabel.setText(languageModel.text_est_time);
            estDistanceTitle.setText(languageModel.text_est_distance);
            paymentLabel.setText(languageModel.text_payment_in);
            moveLabel.setText(languageModel.text_move_to_trip);
            acceptButton.setText(languageModel.text_accept);
            rejectButton.setText(languageModel.text_reject);
            jobStatusButton.setText(languageModel.text_coming);
            tripStopsButton.setText(languageModel.text_stop_at_location);
        }
        else{
            pickupAddressText.setText(getResources().getString(R.string.text_pickup_address));
            destinationAddressText.setText(getResources().getString(R.string.text_destination_address));
            scheduleTimeLabel.setText(getResources().getString(R.string.text_schedule_pickup_time));
            tripNoLabel.setText(getResources().getString(R.string.text_trip_number));
            earnLabel.setText(getResources().getString(R.string.text_earn));
            rentalButton.setText(getResources().getString(R.string.text_rent_trip));
            waitTimeLabel.setText(getResources().getString(R.string.text_wait_time_start_after));
            estTimeLabel.setText(getResources().getString(R.string.text_est_time));
            estDistanceTitle.setText(getResources().getString(R.string.text_est_distance));
            paymentLabel.setText(getResources().getString(R.string.text_payment_in));
            moveLabel.setText(getResources().getString(R.string.text_move_to_trip));
            acceptButton.setText(getResources().getString(R.string.text_accept));
            rejectButton.setText(getResources().getString(R.string.text_reject));
            jobStatusButton.setText(getResources().getString(R.string.text_coming));
            tripStopsButton.setText(getResources().getString(R.string.text_stop_at_location));

        }
    }

    /**
     * Routes every click registered on this fragment, including the toolbar icon set by
     * updateTitleForStatus.
     */
    @Override
    public void onClick(View view) {
        String message;
        switch (view.getId()) {
            case R.id.btnAccept:
                respondToTrip(1, false);
                break;

            case R.id.btnCallCustomer:
                if (TextUtils.isEmpty(activity.currentTrip.getPhoneCountryCode()) ||
                        TextUtils.isEmpty(activity.currentTrip.getUserPhone())) {
                    if (languageModel != null) {
                        message = languageModel.text_phone_not_available;
                    } else {
                        message = activity.getResources().getString(R.string.text_phone_not_available);
                    }
                    AppUtils.showToast(message, activity);
                } else {
                    if (activity.userSession.isCallViaApp()) {
                        callCustomer();
                    } else {
                        AppUtils.dialPhone(activity,
                                activity.currentTrip.getPhoneCountryCode() +
                                        activity.currentTrip.getUserPhone());
                    }
                }
                break;

            case R.id.btnJobStatus:
                // Before the trip ends and before any stop is recorded, the tap posts jobStatus
                // after a fresh location; in every other case it goes through the two-tap end
                // sequence.
                if (jobStatus != 9 && trip.getActualTripStopAddress().isEmpty()) {
                    if (jobStatus == 6) {
                        resumeTripRoute();
                    }
                    activity.locationHelper.getLocation(this::onJobStatusLocation);
                } else {
                    onEndTripClick();
                }
                break;

            case R.id.ivToolbarIcon:
                LatLng destLocation;
                // Navigation goes to the destination when starting or on the trip, to the pickup
                // otherwise; an empty destination shows a toast instead.
                if (jobStatus == 9 || jobStatus == 6) {
                    if (destinationAddressValue.isEmpty()) {
                        if (languageModel != null) {
                            message = languageModel.text_no_destination;
                        } else {
                            message = activity.getResources().getString(R.string.text_no_destination);
                        }
                        AppUtils.showToast(message, activity);
                        break;
                    } else {
                        destLocation = destinationLatLng;
                    }
                } else {
                    destLocation = sourceLatLng;
                }
                openNavigation(destLocation);

                break;
            case R.id.btnReject:
                respondToTrip(0, false);
                break;


            case R.id.ivCancelTrip:
                showCancelReasonDialog();
                break;

            case R.id.ivTipTargetLocation:
                if (googleMap != null) {
                    fitMapBounds(true, routePoints);
                }
                break;

            case R.id.btnChat:
                openChat();
                break;

            case R.id.tvRentalTrip:
                showRentalPackagesDialog();
                break;

            case R.id.llMoveTrip:
                if (tripsList != null && !tripsList.isEmpty()) {
                    CurrentTrip.getInstance().clear();
                    for (int i = 0; i < tripsList.size(); i++) {
                        if (activity.userSession.getTripId().equalsIgnoreCase(tripsList.get(i).getTripId())) {
                            // The next trip in the list is loaded, wrapping to the first, which
                            // matches the label from setMoveTripVisible.
                            if (i + 1 <= tripsList.size() - 1) {
                                fetchTripDetails(tripsList.get(i + 1).getTripId());
                            } else {
                                fetchTripDetails(tripsList.get(0).getTripId());
                            }
                            break;
                        }
                    }
                }
                break;
            case R.id.btnTripStops:
                if (trip.getActualTripStopAddress().get(trip.getActualTripStopAddress().size() - 1).getArrivedTime() == null) {
                    // not yet arrived at the current stop
                    reverseGeocodeLocation(activity.currentLocation, true);
                } else {
                    // After arrival at the stop, the tap posts the current jobStatus (6) to leave
                    // it.
                    updateTripStatus(jobStatus);
                }
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_trip, container, false);
        return rootView;
    }

    /**
     * Releases what the view held: the socket event for this trip, the progress dialog, the
     * static ETA timer and the sound pool, then the map view.
     */
    @Override
    public void onDestroyView() {
        if (googleMap != null) {
            googleMap.clear();
        }
        SocketManager manager = SocketManager.getInstance();
        if (manager != null && !TextUtils.isEmpty(activity.userSession.getTripId())) {
            String event = String.format("'%s'", activity.userSession.getTripId());
            // off with only the event name drops every handler for that event, not only
            // tripSocketListener.
            manager.getSocket().off(event);
        }
        dismissProgressDialog();
        if (etaTimer != null) {
            etaTimer.cancel();
            etaTimer = null;
        }
        // The pool is released here; onStop has already stopped the beep before this runs.
        soundPool.release();

        mapView.onDestroy();
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    /**
     * Reconnects the socket and marks the driver online each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        SocketManager.getInstance().connect();
        activity.userSession.setOnline(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Stops the looping beep and loads the sample again, so beepSoundId takes the new id and
     * soundLoaded is set by that load's completion.
     */
    public void stopBeep() {
        if (beepPlaying) {
            soundPool.stop(beepStreamId);
            beepSoundId = soundPool.load(activity, R.raw.beep, 1);
            beepPlaying = false;
        }
    }

    /**
     * Stops the pickup alert and reloads it, letting playPickupSound play again later.
     */
    public void stopPickupSound() {
        if (pickupPlaying) {
            soundPool.stop(pickupStreamId);
            pickupSoundId = soundPool.load(activity, R.raw.driver_notify_before_pickup, 1);
            pickupPlaying = false;
        }
    }

    /**
     * Refreshes the trip on every start, resumes the beep if the countdown still runs and
     * reattaches listeners that onStop removed.
     */
    @Override
    public void onStart() {
        super.onStart();
        fetchTripStatus(activity.userSession.getTripId());
        activity.userSession.setOnline(true);
        fragmentStopped = false;
        if (countdownRunning) {
            playBeep();
        }
        if (tripDatabaseRef != null) {
            tripDatabaseRef.addValueEventListener(this);
        }
        // broadcastManager and the filter come from onActivityCreated, which runs before onStart.
        broadcastManager.registerReceiver(tripEventReceiver, eventIntentFilter);
    }

    /**
     * Silences sounds, stops the wait and ETA tickers and detaches the receiver and database
     * listener so nothing updates views while hidden.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopBeep();
        stopWaitTimer();
        fragmentStopped = true;
        broadcastManager.unregisterReceiver(tripEventReceiver);
        if (tripDatabaseRef != null) {
            tripDatabaseRef.removeEventListener(this);
        }
        stopEtaTimer();
    }

    /**
     * Binds views by id; all click wiring happens later in onActivityCreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = (CustomEventMapView) rootView.findViewById(R.id.mapView);
        jobStatusButton = (MyFontButton) rootView.findViewById(R.id.btnJobStatus);
        requestLayout = (LinearLayout) rootView.findViewById(R.id.llRequestAccept);
        updateStatusLayout = (LinearLayout) rootView.findViewById(R.id.llUpDateStatus);
        rejectButton = (MyFontButton) rootView.findViewById(R.id.btnReject);
        acceptButton = (MyFontButton) rootView.findViewById(R.id.btnAccept);
        estDistanceText = (TextView) rootView.findViewById(R.id.tvEstimateDistance);
        estTimeText = (TextView) rootView.findViewById(R.id.tvEstimateTime);
        callCustomerButton = (ImageView) rootView.findViewById(R.id.btnCallCustomer);
        userImage = (ImageView) rootView.findViewById(R.id.ivUserImage);
        userNameText = (MyFontTextViewMedium) rootView.findViewById(R.id.tvUserName);
        pickupAddressText = (TextView) rootView.findViewById(R.id.tvMapPickupAddress);
        destinationAddressText = (TextView) rootView.findViewById(R.id.tvMapDestinationAddress);
        paymentModeText = (TextView) rootView.findViewById(R.id.tvPaymentMode);
        estTimeLabel = (MyFontTextViewMedium) rootView.findViewById(R.id.tvEstLabel);
        estDistanceTitle = (MyFontTextViewMedium) rootView.findViewById(R.id.tvDistanceLabel);
        cancelTripButton = (ImageView) rootView.findViewById(R.id.ivCancelTrip);
        tipButton = (FloatingActionButton) rootView.findViewById(R.id.ivTipTargetLocation);
        tripNumberText = (TextView) rootView.findViewById(R.id.tvTripNumber);
        tripNumberLayout = (LinearLayout) rootView.findViewById(R.id.llTripNumber);
        totalDistanceLayout = (LinearLayout) rootView.findViewById(R.id.llTotalDistance);
        scheduleLayout = (LinearLayout) rootView.findViewById(R.id.llScheduleTrip);
        scheduleTimeLabel = (MyFontTextView) rootView.findViewById(R.id.tvScheduleTripTime);
        driverCarImage = (ImageView) rootView.findViewById(R.id.ivTripDriverCar);
        earnLayout = (LinearLayout) rootView.findViewById(R.id.llEarn);
        earnText = (TextView) rootView.findViewById(R.id.tvEarn);
        speedLabel = (MyFontTextView) rootView.findViewById(R.id.tvSpeed);
        chatButton = (ImageView) rootView.findViewById(R.id.btnChat);
        rentalButton = (TextView) rootView.findViewById(R.id.tvRentalTrip);
        chatBadge = (ImageView) rootView.findViewById(R.id.ivHaveMessage);
        ratingText = (TextView) rootView.findViewById(R.id.tvRatting);
        favouriteIcon = (ImageView) rootView.findViewById(R.id.ivYorFavouriteForUser);
        divider1 = rootView.findViewById(R.id.div1);
        divider2 = rootView.findViewById(R.id.div2);
        divider3 = rootView.findViewById(R.id.div3);
        divider4 = rootView.findViewById(R.id.div4);
        estTimeLayout = (LinearLayout) rootView.findViewById(R.id.llEstTime);
        waitTimeLayout = (LinearLayout) rootView.findViewById(R.id.llWaitTime);
        waitTimeText = (TextView) rootView.findViewById(R.id.tvWaitTime);
        waitTimeLabel = (TextView) rootView.findViewById(R.id.tvWaitTimeLabel);
        pickupMarkLayout = (LinearLayout) rootView.findViewById(R.id.llPickupMark);
        destMarkLayout = (LinearLayout) rootView.findViewById(R.id.llDestMark);
        stopsLayout = (LinearLayout) rootView.findViewById(R.id.llTripStops);
        tripStopsButton = (MyFontButton) rootView.findViewById(R.id.btnTripStops);
        anotherTripNoText = (TextView) rootView.findViewById(R.id.tvAnotherTripNo);
        moveTripLayout = (LinearLayout) rootView.findViewById(R.id.llMoveTrip);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        configureMap();
        // Location updates are registered only once a map exists, so onLocationUpdated can draw
        // markers.
        activity.setLocationListener(this);
    }

    /**
     * Sends the provider's cancel with the given reason; success clears the current trip record
     * and closes the screen, failure shows the server's error.
     */
    public void cancelTrip(String reason) {
        if (languageModel != null) {
            AppUtils.showProgressDialog(activity, languageModel.msg_waiting_for_cancel_trip, false, null);
        }
        else{
            AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_cancel_trip), false, null
            );
        }
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("trip_id", activity.userSession.getTripId());
            jsonObject.put("provider_id", activity.userSession.getProviderId());
            jsonObject.put("cancel_reason", reason);
            jsonObject.put("token", activity.userSession.getSessionToken());
            ProviderApi api = RetrofitFactory.getRetrofit().create(ProviderApi.class);
            api.cancelTripByProvider(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    AppLogger.logError(TripFragment.class.getSimpleName(), t);
                    AppUtils.dismissProgressDialog();
                }

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    AppUtils.dismissProgressDialog();
                    if (ApiManager.getInstance().isValidResponse(response)) {
                        if (response.body().isSuccess()) {
                            activity.currentTrip.clearData();
                            closeTripScreen();
                        }
                        else{
                            AppUtils.showErrorToast(response.body().getErrorCode(), activity);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(tag, e);
        }
    }

    /**
     * Handles trip broadcasts while the fragment is started: closing the screen when another
     * driver took the trip or an admin cancelled, reloading on destination changes, switching the
     * payment label and reacting to trip end or customer cancel.
     */
    private class TripEventReceiver extends BroadcastReceiver {

        private void reloadTrips() {
            fetchTripDetails(activity.userSession.getTripId());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored once the activity finishes or the fragment is detached.
            if (!activity.isFinishing() && isAdded()) {
                switch (intent.getAction()) {
                    case "eber.provider.TRIP_ACCEPTED_BY_ANOTHER_PROVIDER":
                    case "eber.client.ACTION_TRIP_CANCEL_BY_ADMIN":
                        stopCountdown();
                        closeTripScreen();
                        break;
                    case "eber.provider.USER_DESTINATION_UPDATE":
                        // The trip list and status reload one second after the destination update.
                        new Handler(Looper.myLooper()).postDelayed(() -> reloadTrips(), 1000L);
                        break;
                    case "eber.provider.PAYMENT_CARD":
                        if (languageModel != null) {
                            paymentModeText.setText(languageModel.text_card);
                        } else {
                            paymentModeText.setText(activity.getResources().getString(R.string.text_card));
                        }
                        break;
                    case "eber.provider.PAYMENT_CASH":
                        if (languageModel != null) {
                            paymentModeText.setText(languageModel.text_cash);
                        } else {
                            paymentModeText.setText(activity.getResources().getString(R.string.text_cash));
                        }
                        break;

                    // Trip end from the server closes any info dialog and shows the invoice.
                    case "eber.provider.PROVIDER_TRIP_END":
                        activity.dismissInfoDialog();
                        onTripCompleted();
                        break;

                    // A customer cancel stops the countdown, lets the activity handle the
                    // cancelled trip and closes the screen.
                    case "eber.provider.USER_CANCEL_TRIP":
                        stopCountdown();
                        activity.stopCancelledTrip();
                        closeTripScreen();
                        break;
                }
            }
        }
    }
}
