/*
 * Shows one trip from the provider's history: it loads the trip's detail from the server, fills
 * the summary labels, and draws the driven route with pickup, drop and stop markers. It also
 * offers a rating dialog and an invoice dialog. Control runs from onCreate to the map callback
 * onMapReady, then to setupMap, which sends the detail request. The success handler calls
 * bindTripDetails, bindClientInfo and drawRouteLocations in that order, and only then stores trip
 * and cityType for the invoice. The polyline, the route point list and the two end markers are
 * fields shared by those steps, and one click handler serves both the screen and the feedback
 * dialog.
 */
package com.teldalio.driver;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.teldalio.driver.components.CustomEventMapView;
import com.teldalio.driver.components.MyFontButton;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.components.MyFontTextViewMedium;
import com.teldalio.driver.models.datamodels.CityType;
import com.teldalio.driver.models.datamodels.Trip;
import com.teldalio.driver.models.datamodels.TripHistory;
import com.teldalio.driver.models.datamodels.TripStopAddresses;
import com.teldalio.driver.models.datamodels.User;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.responsemodels.TripHistoryDetailResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiManager;
import api.ProviderApi;
import api.RetrofitFactory;

import adapters.InvoiceAdapter;

import app.util.AppConstants;
import app.util.AppLogger;
import app.util.AppUtils;
import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Screen state lives in these fields. trip and cityType stay null until a detail request succeeds,
 * and the invoice dialog checks both before it fills in any figures.
 */
public class TripHistoryDetailActivity extends BaseActivity implements OnMapReadyCallback {
    /**
     * Read from the launching intent's "trip_id" extra and sent unchanged in both the detail
     * request and the rating request.
     */
    private String tripId;
    /**
     * Suffix for the distance label, built from the intent's integer "unit" extra through
     * AppUtils.getUnitString. The invoice builds its own unit from the trip instead.
     */
    private String distanceUnit;
    private CustomEventMapView mapView;
    /**
     * Currency formatter for the session's currency code. It formats the total, the provider
     * earning, the minimum fare note and the invoice rows.
     */
    private NumberFormat numberFormat;
    private FrameLayout mapFrameLayout;
    private TextView distanceView;
    private TextView costView;
    private TextView createTimeView;
    private TextView dropAddressView;
    private TextView sourceAddressView;
    private TextView tripTimeView;
    private TextView dateView;
    private TextView clientNameView;
    private TextView providerEarningView;
    private TextView tripNumberView;
    private TripHistory tripHistory;
    /**
     * Holds the most recent feedback dialog. showFeedbackDialog replaces it only when none is
     * showing, and submitRating dismisses it when a valid reply arrives.
     */
    private Dialog feedbackDialog;
    private GoogleMap googleMap;
    /**
     * Rebuilt by createRoutePolyline for each detail response and filled by drawRouteLocations. It
     * is put on the map only from fitMapBounds.
     */
    private PolylineOptions routePolyline;
    /**
     * Reused list of points for the camera bounds. drawRouteMarkers clears it, then adds the
     * source, the destination and every stop that has both coordinates.
     */
    private ArrayList<LatLng> routePoints;
    /**
     * Created on the first drawRouteMarkers call and moved with setPosition on later calls, so a
     * second response does not add a second drop pin.
     */
    private Marker dropMarker;

    LanguageModel languageModel;
    /**
     * Created once and then moved, in the same way as dropMarker.
     */
    private Marker pickupMarker;
    /**
     * Assigned from the detail response after binding, and read by showInvoiceDialog.
     */
    private Trip trip;
    private CityType cityType;

    private LinearLayout rateLayout, detailsLayout, fromAndToLayout, timeAndDistanceLayout;
    /**
     * Static, so this flag is shared by every instance of the activity rather than kept per
     * screen. The camera idle listener in setupMap sets it back to false.
     */
    private static boolean ignoreCameraIdle;
    private LinearLayout stopsContainer;
    private ImageView fullScreenView, clientPhotoView;
    private MyFontTextView dialogDriverNameView;
    MyFontTextView pickupAddressView, destinationAddressView;
    private RatingBar feedbackRatingBar;
    private MyFontEdittextView feedbackCommentView;
    private MyFontButton submitFeedbackButton;

    @Override
    public void onNavigationClick() {
        // Toolbar navigation goes through onBackPressed so that the slide transition defined there
        // also plays.
        onBackPressed();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_history_detail);
        this.tripHistory = new TripHistory();
        setupToolbar();
        setTitle(getResources().getString(R.string.text_history));
        Bundle extras = getIntent().getExtras();
        // Without extras, tripId and distanceUnit both stay null.
        if (extras != null) {
            tripId = extras.getString("trip_id");
            distanceUnit = AppUtils.getUnitString(this, extras.getInt("unit"));
        }
        // The currency formatter is built before any view is bound, because bindTripDetails uses
        // it as soon as a response arrives.
        numberFormat = apiManager.getCurrencyFormat(userSession.getCurrencyCode());
        mapFrameLayout = findViewById(R.id.mapFrameLayout);
        mapView = findViewById(R.id.mapView);
        // The map arrives asynchronously. onMapReady then runs setupMap and the detail request, so
        // no drawing on googleMap can happen before that callback.
        mapView.getMapAsync(this);
        timeAndDistanceLayout = findViewById(R.id.llTimeAndDistance);
        costView = findViewById(R.id.tvHistoryDetailCost);
        dropAddressView = findViewById(R.id.tvFareDest);
        tripTimeView = findViewById(R.id.tvHistoryDetailTripTime);
        distanceView = findViewById(R.id.tvHistoryDetailDistance);
        createTimeView = findViewById(R.id.tvHistoryTripCreateTime);
        sourceAddressView = findViewById(R.id.tvFareSrc);
        dateView = findViewById(R.id.tvHistoryDetailDate);
        clientNameView = findViewById(R.id.tvHistoryDetailClientName);
        clientPhotoView = findViewById(R.id.ivHistoryDetailPhotoDialog);
        providerEarningView = findViewById(R.id.tvProviderEarning);
        tripNumberView = findViewById(R.id.tvHistoryTripNumber);
        rateLayout = findViewById(R.id.llHistoryRate);
        detailsLayout = findViewById(R.id.llDetails);
        fromAndToLayout = findViewById(R.id.llFromAndTo);
        fullScreenView = findViewById(R.id.ivFullScreen);
        stopsContainer = findViewById(R.id.llTripStops);
        // These ids are the same as those of sourceAddressView and dropAddressView. The
        // labels set below therefore last only until bindTripDetails writes the addresses into the
        // same views.
        pickupAddressView = findViewById(R.id.tvFareSrc);
        destinationAddressView = findViewById(R.id.tvFareDest);
        routePoints = new ArrayList<>();
        // Both views send their clicks to this activity's onClick, which switches on the view id.
        rateLayout.setOnClickListener(this);
        fullScreenView.setOnClickListener(this);
        // The saved state is passed to the map view here, alongside the resume, pause and destroy
        // calls forwarded below.
        mapView.onCreate(savedInstanceState);
        // The session's language JSON is parsed with Gson. When that yields null, each text falls
        // back to the app's string resources, and every later label follows the same pattern.
        languageModel = new com.google.gson.Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);
        if (languageModel != null) {
            setTitle(languageModel.text_trip_history_detail);
            tripNumberView.setText(languageModel.text_trip_id);
            pickupAddressView.setText(languageModel.text_pickup_address);
            destinationAddressView.setText(languageModel.text_destination_address);
        } else {
            setTitle(getResources().getString(R.string.text_trip_history_detail));
            tripNumberView.setText(getResources().getString(R.string.text_trip_id));
            pickupAddressView.setText(getResources().getString(R.string.text_pickup_address));
            destinationAddressView.setText(getResources().getString(R.string.text_destination_address));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume, so connection and approval callbacks reach this screen
        // while it is in front.
        setConnectionListener(this);
        setApprovalListener(this);
        // Map view lifecycle calls mirror the activity's own.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    private void updateRoutePolyline() {
        // Requires that bindTripDetails has already created routePolyline. It is called only from
        // fitMapBounds, after the camera update.
        googleMap.addPolyline(routePolyline);
    }

    private void setupMap() {
        // Runs once googleMap is set. It hides the location button and zoom controls, switches to
        // terrain tiles, then starts the detail request, so that request never runs before the map
        // exists.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        // Returning true consumes every marker tap, so the map neither opens the marker's info
        // window nor recenters on it.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            final boolean enabled = true;

            @Override
            public boolean onMarkerClick(Marker marker) {
                return enabled;
            }
        });
        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // The listener registered through setOnCameraIdleListener clears the shared flag.
                setIgnoreCameraIdle(false);
            }
        });
        // The trip id captured in onCreate is passed through here.
        fetchTripDetail(tripId);
    }

    private void toggleDetails() {
        // All three panels switch together, keyed off fromAndToLayout. If it is VISIBLE, all three
        // become GONE. If it is GONE or INVISIBLE, all three become VISIBLE, even when they were
        // out of step before.
        int visibility = fromAndToLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        detailsLayout.setVisibility(visibility);
        fromAndToLayout.setVisibility(visibility);
        timeAndDistanceLayout.setVisibility(visibility);
    }

    private void fetchTripDetail(String tripId) {
        // Posts provider_id, token and trip_id as a JSON body through Retrofit and handles the
        // reply on the enqueued callback. The progress text comes from the language model when one
        // loaded.
        AppUtils.showProgressDialog(TripHistoryDetailActivity.this, (languageModel != null) ? languageModel.msg_waiting_for_detail_history : getResources().getString(R.string.msg_waiting_for_detail_history), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("provider_id", userSession.getProviderId());
            jsonObject.put("token", userSession.getSessionToken());
            jsonObject.put("trip_id", tripId);
            RetrofitFactory.getRetrofit().create(ProviderApi.class).getTripDetail(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<TripHistoryDetailResponse>() {

                @Override
                public void onFailure(Call<TripHistoryDetailResponse> call, Throwable t) {
                    // On a network failure the dialog is dismissed and the error is logged. No
                    // message is shown to the user.
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(TripHistoryDetailActivity.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<TripHistoryDetailResponse> call, Response<TripHistoryDetailResponse> response) {
                    if (apiManager.isValidResponse(response)) {
                        // The order matters. bindTripDetails creates routePolyline before
                        // drawRouteLocations adds points to it. bindClientInfo fills the name that
                        // the feedback dialog later copies. trip and cityType are stored last,
                        // which is still before any tap on the invoice button can reach
                        // showInvoiceDialog.
                        if (response.body().isSuccess()) {
                            bindTripDetails(response.body());
                            bindClientInfo(response.body().getUser());
                            drawRouteLocations(response.body());
                            cityType = response.body().getTripService();
                            trip = response.body().getTrip();
                        }
                        // The progress dialog is dismissed for any response that passes
                        // isValidResponse, whether or not the server reports success.
                        AppUtils.dismissProgressDialog();
                    }
                }
            });

        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    private String getYesterdayDate() {
        // get date for yesterday
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        // Calendar.add rolls across month and year boundaries, so on the first of March this gives
        // the last day of February. The result uses apiManager.dateFormat, the same format
        // setDateLabel compares against.
        return apiManager.dateFormat.format(cal.getTime());
    }

    private void createRoutePolyline() {
        // A fresh options object for each response, with the red path colour and width 15. Points
        // from an earlier response are dropped along with the old object.
        routePolyline = new PolylineOptions();
        routePolyline.color(ResourcesCompat.getColor(getResources(), R.color.color_app_red_path, null));
        routePolyline.width(15);
    }

    private static void setIgnoreCameraIdle(boolean ignoreIdle) {
        // Writes the static flag shared across instances.
        ignoreCameraIdle = ignoreIdle;
    }

    private void fitMapBounds(boolean animate, ArrayList<LatLng> markers) {
        // Builds bounds that include every point, then moves or animates the camera with 180 px of
        // padding on screens denser than 240 dpi and no padding otherwise. For example, a 320 dpi
        // device gets 180 and a 240 dpi device gets 0. An empty list leaves the camera alone and
        // skips the polyline as well.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int size = markers.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                builder.include(markers.get(i));
            }
            LatLngBounds bounds = builder.build();
            CameraUpdate cameraUpdate;
            if (getResources().getDisplayMetrics().densityDpi > 240) {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 180);
            } else {
                cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
            }
            if (animate) {
                googleMap.animateCamera(cameraUpdate);
            } else {
                googleMap.moveCamera(cameraUpdate);
            }
            // The route line is drawn only here, after the camera has been set.
            updateRoutePolyline();
        }
    }

    private void drawRouteMarkers(LatLng source, LatLng destination, ArrayList<TripStopAddresses> stopAddresses) {
        // Places the pickup and drop pins, then one pin for each stop, and collects the points
        // into routePoints for fitMapBounds. Source and destination are added unconditionally, so
        // the bounds call always receives at least two entries.
        routePoints.clear();
        if (source != null) {
            // The pin title comes from the language model when it loaded, otherwise from
            // resources. The same holds for the drop pin below.
            if (pickupMarker == null) {
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(AppUtils.drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.user_pin, null)));
                pickupMarker = (languageModel != null) ? googleMap.addMarker(new MarkerOptions().position(source).title(languageModel.text_pick_up_loc).icon(descriptor)) : googleMap.addMarker(new MarkerOptions().position(source).title(getResources().getString(R.string.text_pick_up_loc)).icon(descriptor));
            } else {
                pickupMarker.setPosition(source);
            }
        }
        if (destination != null) {
            if (dropMarker == null) {
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(AppUtils.drawableToBitmap(ResourcesCompat.getDrawable(getResources(), R.drawable.destination_pin, null)));
                dropMarker = (languageModel != null) ? googleMap.addMarker(new MarkerOptions().position(destination).title(languageModel.text_drop_location).icon(descriptor)) : googleMap.addMarker(new MarkerOptions().position(destination).title(getResources().getString(R.string.text_drop_location)).icon(descriptor));
            } else {
                dropMarker.setPosition(destination);
            }
        }
        routePoints.add(source);
        routePoints.add(destination);
        // Unlike the two end pins, stop pins are added anew on each call and centred on their
        // point with anchor 0.5, 0.5.
        if (!stopAddresses.isEmpty()) {
            for (TripStopAddresses stops : stopAddresses) {
                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(AppUtils.getResourceBitmap(this, R.drawable.ic_stop));
                LatLng latLng;
                // Index 0 is the latitude and index 1 the longitude. A stop with either value null
                // is skipped and adds neither a pin nor a bounds point.
                if (stops.getLocation().get(0) != null && stops.getLocation().get(1) != null)
                    latLng = new LatLng(stops.getLocation().get(0), stops.getLocation().get(1));
                else continue;
                googleMap.addMarker(new MarkerOptions().position(latLng).title(getResources().getString(R.string.text_destination_stop)).icon(descriptor).anchor(0.5f, 0.5f));
                routePoints.add(latLng);
            }
        }
        fitMapBounds(false, routePoints);
    }

    private void bindTripDetails(TripHistoryDetailResponse response) {
        // Fills the summary labels from the response's trip and creates the empty route polyline
        // that drawRouteLocations fills next. Time is shown as decimalFormat minutes, distance is
        // followed by distanceUnit, and the cost and provider earning go through numberFormat.
        Trip trip = response.getTrip();
        createRoutePolyline();
        costView.setText(numberFormat.format(trip.getTotal()));
        dropAddressView.setText(trip.getDestinationAddress());
        sourceAddressView.setText(trip.getSourceAddress());
        tripTimeView.setText(apiManager.decimalFormat.format(trip.getTotalTime()) + " " + getResources().getString(R.string.text_unit_mins));
        distanceView.setText(apiManager.decimalFormat.format(trip.getTotalDistance()) + " " + distanceUnit);
        providerEarningView.setText(numberFormat.format(trip.getProviderServiceFees()));
        // Set created Time
        Date createTime = new Date();
        // If the create time fails to parse, createTime keeps the current moment. The time and date
        // labels then show now and the "today" text instead of the trip's time.
        try {
            createTime = apiManager.serverDateFormat.parse(trip.getUserCreateTime());
        } catch (ParseException e) {
            AppLogger.logException(TripHistoryDetailActivity.class.getSimpleName(), e);
        }
        createTimeView.setText(apiManager.timeFormat.format(createTime));
        setDateLabel(apiManager.dateFormat.format(createTime));
        // The trip id label and the unique id are joined with no separator, so any spacing comes
        // from the label text itself.
        tripNumberView.setText((languageModel != null) ? languageModel.text_trip_id + trip.getUniqueId() : getResources().getString(R.string.text_trip_id) + trip.getUniqueId());

        // The rate row shows only when both flags are 0. A value of 1 in either the user-rated
        // flag or the cancelled flag hides it.
        if (trip.getIsUserRated() == 0 && trip.getIsTripCancelled() == 0)
            rateLayout.setVisibility(View.VISIBLE);
        else
            rateLayout.setVisibility(View.GONE);

        // The stop list is cleared in both branches, so binding twice never duplicates rows. This
        // list uses getTripStopAddresses, whereas the map pins come from getActualTripStopAddress.
        if (!trip.getTripStopAddresses().isEmpty()) {
            stopsContainer.removeAllViews();
            for (int i = 0; i < trip.getTripStopAddresses().size(); i++) {
                TripStopAddresses stops = trip.getTripStopAddresses().get(i);
                View item = LayoutInflater.from(this).inflate(R.layout.layout_trip_stop, stopsContainer, false);
                MyFontTextView stopAddress = item.findViewById(R.id.tvMapStopAddress);
                stopAddress.setText(stops.getAddress());
                stopsContainer.addView(item);
            }
        } else {
            stopsContainer.removeAllViews();
        }
        // A completed trip gets an invoice toolbar button, and so does a trip with a cancellation
        // fee when the completed flag is not 1. A trip with neither flag at 1 gets no button from
        // this method.
        if (trip.getIsTripCompleted() == 1) {
            setToolbarButton((languageModel != null) ? languageModel.text_invoice : getResources().getString(R.string.text_invoice), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInvoiceDialog();
                }
            });
        } else if (trip.getIsCancellationFee() == 1) {
            setToolbarButton((languageModel != null) ? languageModel.text_invoice : getResources().getString(R.string.text_invoice), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInvoiceDialog();
                }
            });
        }
    }

    private void setDateLabel(String responseDate) {
        /*
         * Set date in the TextView
		 * if date day is today then TextView shows Today as its DateString
		 * else If date is yesterday then TextView shows Yesterday as its DateString
		 * else it displays the day followed by the formatted month
		 */
        Date today = new Date();
        // The comparison is between formatted strings, so any two moments on the same calendar day
        // match whatever their time.
        if (responseDate.equals(apiManager.dateFormat.format(today))) {
            if (languageModel != null)
                dateView.setText(languageModel.text_today);
            else
                dateView.setText(getResources().getString(R.string.text_today));
        } else if (responseDate.equals(getYesterdayDate())) {
            if (languageModel != null)
                dateView.setText(languageModel.text_yesterday);
            else
                dateView.setText(getResources().getString(R.string.text_yesterday));
        } else {
            try {
                // For the "fr" language code the day number goes through AppUtils.intToString, and
                // for every other code through AppUtils.toOrdinal. Either way the monthFormat text
                // is appended directly, with no separator added here.
                if (userSession.getLanguageCode().equals("fr")) {
                    Date date = apiManager.dateFormat.parse(responseDate);
                    // The dayFormat output is parsed back into an int, so it has to format as
                    // digits or Integer.valueOf throws.
                    String day = AppUtils.intToString(Integer.valueOf(apiManager.dayFormat.format(date)));
                    dateView.setText(day + apiManager.monthFormat.format(date));
                } else {
                    Date date = apiManager.dateFormat.parse(responseDate);
                    String day = AppUtils.toOrdinal(Integer.valueOf(apiManager.dayFormat.format(date)));
                    dateView.setText(day + apiManager.monthFormat.format(date));
                }
            } catch (ParseException e) {
                // When the string does not parse, the date label keeps whatever it showed before.
                AppLogger.logException(logTag, e);
            }
        }
    }

    private void drawRouteLocations(TripHistoryDetailResponse response) {
        // Appends each server point to the polyline created in bindTripDetails, with index 0 as
        // latitude and index 1 as longitude. A null list leaves the line without points.
        if (response.getStartTripToEndTripLocations() != null) {
            List<List<Double>> newPoints = response.getStartTripToEndTripLocations();
            for (int i = 0, size = newPoints.size(); i < size; i++) {
                List<Double> routePoint = newPoints.get(i);
                LatLng latLng = new LatLng(routePoint.get(0), routePoint.get(1));
                routePolyline.add(latLng);
            }
        }
        Trip trip = response.getTrip();
        // The trip's source and destination lists are read the same way, latitude first, before
        // the pins and the bounds are drawn.
        LatLng source = new LatLng(trip.getSourceLocation().get(0), trip.getSourceLocation().get(1));
        LatLng destination = new LatLng(trip.getDestinationLocation().get(0), trip.getDestinationLocation().get(1));
        //Draw Marker on Source and Destination
        drawRouteMarkers(source, destination, trip.getActualTripStopAddress());
    }

    private void bindClientInfo(User currentUser) {
        // The name is the first and last name joined by one space. The photo URL is the image base
        // URL plus the picture path, loaded at 200 by 200, with the ellipse drawable shown while
        // loading and on error.
        clientNameView.setText(currentUser.getFirstName() + " " + currentUser.getLastName());
        Glide.with(this).load(AppConstants.IMAGE_BASE_URL + currentUser.getPicture()).override(200, 200)
                .error(R.drawable.ellipse).placeholder(R.drawable.ellipse).into(clientPhotoView);
    }

    private void showInvoiceDialog() {
        // Builds a new invoice dialog on each tap. Until the trip data has arrived, the total row
        // stays hidden and only the static layout shows. Once trip and cityType are set, it fills
        // the payment mode, invoice number, distance, time, total, trip type tag and fare rows.
        int margin = getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        final Dialog invoiceDialog = new Dialog(this);
        invoiceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        invoiceDialog.setContentView(R.layout.fragment_invoice);
        ImageView paymentImg = invoiceDialog.findViewById(R.id.ivPaymentImage);
        TextView paymentTypeText = invoiceDialog.findViewById(R.id.tvPaymentWith);
        TextView invoiceId = invoiceDialog.findViewById(R.id.tvInvoiceNumber);
        MyFontTextViewMedium invoiceType = invoiceDialog.findViewById(R.id.tvInvoiceTripType);
        MyFontTextView minAppliedInvoice = invoiceDialog.findViewById(R.id.tvInvoiceMinFareApplied);
        TextView invoiceDistance = invoiceDialog.findViewById(R.id.tvInvoiceDistance);
        TextView invoiceTime = invoiceDialog.findViewById(R.id.tvInvoiceTripTime);
        RecyclerView invoiceRecyclerList = invoiceDialog.findViewById(R.id.rcvInvoice);
        CardView cardView = invoiceDialog.findViewById(R.id.cvInvoiceDetails);
        cardView.setRadius(getResources().getDimensionPixelOffset(R.dimen.dimen_address_padding));
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        layoutParams.setMargins(margin, margin, margin, margin);
        cardView.requestLayout();
        invoiceRecyclerList.setLayoutManager(new LinearLayoutManager(this));
        invoiceRecyclerList.setNestedScrollingEnabled(false);
        TextView total = invoiceDialog.findViewById(R.id.tvInvoiceTotal);
        View view = invoiceDialog.findViewById(R.id.viewDiv);
        view.setVisibility(View.VISIBLE);
        TextView totalLabel = invoiceDialog.findViewById(R.id.tvTotalText);
        totalLabel.setVisibility(View.GONE);
        total.setVisibility(View.GONE);
        LinearLayout linearLayout = invoiceDialog.findViewById(R.id.llInvoiceInfo);
        linearLayout.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.color_white, null));
        // setElevation exists only from API 21, hence the version check before the info panel is
        // flattened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            linearLayout.setElevation(0);
        if (trip != null && cityType != null) {
            // Here the unit comes from the trip itself, not from the intent extra used on the main
            // screen.
            String unit = AppUtils.getUnitString(this, trip.getUnit());
            /*
             * If Trip's min fare is used then min fare text will be visible
             */
            if (trip.getIsMinFareUsed() == 1 && trip.getTripType() == 0) {
                minAppliedInvoice.setVisibility(View.VISIBLE);
                minAppliedInvoice.setText((languageModel != null) ? languageModel.start_min_fare + " " + numberFormat.format(cityType.getMinFare()) + " " + languageModel.text_applied : getResources().getString(R.string.start_min_fare) + " " + numberFormat.format(cityType.getMinFare()) + " " + getResources().getString(R.string.text_applied));
            }
            /* If payment is cash then it sets cash else credit card i.e. Card */
            if (trip.getPaymentMode() == 1) {
                paymentImg.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.cash));
                paymentTypeText.setText((languageModel != null) ? languageModel.text_payment_with_cash : getResources().getString(R.string.text_payment_with_cash));
            } else {
                paymentImg.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.card));
                paymentTypeText.setText((languageModel != null) ? languageModel.text_payment_with_card : getResources().getString(R.string.text_payment_with_card));
            }
            invoiceId.setText(trip.getInvoiceNumber());
            invoiceDistance.setText(ApiManager.getInstance().decimalFormat.format(trip.getTotalDistance()) + " " + unit);
            invoiceTime.setText(ApiManager.getInstance().decimalFormat.format(trip.getTotalTime()) + " " + getResources().getString(R.string.text_unit_mins));
            total.setText(numberFormat.format(trip.getTotal()));
            total.setVisibility(View.VISIBLE);
            totalLabel.setVisibility(View.VISIBLE);
            // Types 11, 12 and 13 each get their own tag. Any other type is tagged as fixed price
            // only when isFixedFare is true, and otherwise the tag is hidden.
            switch (trip.getTripType()) {
                case 11:
                    invoiceType.setVisibility(View.VISIBLE);
                    invoiceType.setText((languageModel != null) ? languageModel.text_airport_trip : getResources().getString(R.string.text_airport_trip));
                    break;
                case 12:
                    invoiceType.setVisibility(View.VISIBLE);
                    invoiceType.setText((languageModel != null) ? languageModel.text_zone_trip : getResources().getString(R.string.text_zone_trip));
                    break;
                case 13:
                    invoiceType.setVisibility(View.VISIBLE);
                    invoiceType.setText((languageModel != null) ? languageModel.text_city_trip : getResources().getString(R.string.text_city_trip));
                    break;
                default:
                    if (trip.isFixedFare()) {
                        invoiceType.setVisibility(View.VISIBLE);
                        invoiceType.setText((languageModel != null) ? languageModel.text_fixed_price : getResources().getString(R.string.text_fixed_price));
                    } else {
                        invoiceType.setVisibility(View.GONE);
                    }
                    break;
            }
            // The rows come from apiManager.getInvoiceItems, given the same trip, cityType and
            // currency formatter used for the labels above.
            RecyclerView.Adapter invoiceAdapter = new InvoiceAdapter(apiManager.getInvoiceItems(this, trip, cityType, numberFormat));
            invoiceRecyclerList.setAdapter(invoiceAdapter);
            invoiceAdapter.notifyDataSetChanged();
        }
        // The dialog is full width with a transparent window background, so only the card, with
        // the radius and margins set above, is visible.
        WindowManager.LayoutParams lp = invoiceDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        invoiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        invoiceDialog.getWindow().setAttributes(lp);
        invoiceDialog.show();
    }

    @Override
    public void onClick(View v) {
        // One handler serves the full-screen icon, the rate row and the feedback dialog's submit
        // button, all of which register this activity.
        switch (v.getId()) {
            case R.id.ivFullScreen:
                toggleDetails();
                break;
            case R.id.llHistoryRate:
                showFeedbackDialog();
                break;
            case R.id.btnDialogSubmitFeedback:
                // A rating of 0 means no star was chosen. The request is not sent, and a toast
                // prompts for a rating instead.
                if (feedbackRatingBar.getRating() != 0) {
                    submitRating();
                } else {
                    AppUtils.showToast((languageModel != null) ? languageModel.msg_give_ratting : getResources().getString(R.string.msg_give_ratting), this);
                }
                break;
            default:
                break;
        }
    }

    private void showFeedbackDialog() {
        // While a feedback dialog is showing, further taps on the rate row are ignored. Otherwise
        // a new dialog is built, and its views replace the fields that onClick and submitRating
        // read.
        if (feedbackDialog != null && feedbackDialog.isShowing()) {
            return;
        }

        feedbackDialog = new Dialog(this);
        feedbackDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        feedbackDialog.setContentView(R.layout.dialog_feedback_history);
        dialogDriverNameView = feedbackDialog.findViewById(R.id.tvDriverNameDialog);
        feedbackRatingBar = feedbackDialog.findViewById(R.id.feedbackDialogRatingBar);
        feedbackCommentView = feedbackDialog.findViewById(R.id.etDialogComment);
        submitFeedbackButton = feedbackDialog.findViewById(R.id.btnDialogSubmitFeedback);
        submitFeedbackButton.setOnClickListener(this);
        // The name is copied from clientNameView, so it matches the client only after
        // bindClientInfo has run.
        dialogDriverNameView.setText(clientNameView.getText().toString());
        WindowManager.LayoutParams lp = feedbackDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        feedbackDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        feedbackDialog.getWindow().setAttributes(lp);
        feedbackDialog.show();
    }

    public void submitRating() {
        // Sends provider_id, trip_id, the typed review, token and the rating bar's float value. It
        // reads the views from the latest feedback dialog, so it relies on showFeedbackDialog
        // having set them.
        AppUtils.showProgressDialog(TripHistoryDetailActivity.this, (languageModel != null) ? languageModel.msg_waiting_for_ratting : getResources().getString(R.string.msg_waiting_for_ratting), false, null);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("provider_id", userSession.getProviderId());
            jsonObject.put("trip_id", tripId);
            jsonObject.put("review", feedbackCommentView.getText().toString());
            jsonObject.put("token", userSession.getSessionToken());
            jsonObject.put("rating", feedbackRatingBar.getRating());
            RetrofitFactory.getRetrofit().create(ProviderApi.class).giveRating(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<IsSuccessResponse>() {

                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(TripHistoryDetailActivity.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    if (ApiManager.getInstance().isValidResponse(response)) {
                        AppUtils.dismissProgressDialog();
                        // The feedback dialog closes for any response that passes isValidResponse,
                        // even when the server reports failure. In that case only the error toast
                        // follows.
                        feedbackDialog.dismiss();
                        if (response.body().isSuccess()) {
                            if (languageModel != null)
                                AppUtils.showToast(languageModel.text_succesfully_rated, TripHistoryDetailActivity.this);
                            else
                                AppUtils.showToast(getResources().getString(R.string.text_succesfully_rated), TripHistoryDetailActivity.this);
                            // Hiding the rate row stops the same trip from being rated again from
                            // this screen.
                            rateLayout.setVisibility(View.GONE);
                        } else {
                            AppUtils.showErrorToast(response.body().getErrorCode(), TripHistoryDetailActivity.this);
                        }
                    }
                }
            });

        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation is set after super.onBackPressed, so it applies to the transition as
        // the activity closes.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before setupMap runs, because every drawing step after this reads the
        // field.
        this.googleMap = googleMap;
        setupMap();
    }

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        // Shows the GPS dialog when GPS turns off and dismisses it when GPS turns back on.
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        // Shows the internet dialog when the connection drops and dismisses it when the connection
        // returns.
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        // Approval opens the drawer in driver mode through the base class. A decline resets the
        // mode first, as onAdminDeclined shows.
        openDrawerWithDriverMode();
    }

    @Override
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }
}
