/*
 * Shows a full-screen dialog where the user picks an address, either by typing into a places
 * autocomplete field or by moving a map, and passes the chosen text and coordinates to the
 * subclass through onAddressConfirmed. onCreate binds the views and starts loading the map.
 * onMapReady configures the map and asks LocationHelper for a location, and only that callback,
 * onInitialLocationReady, creates the autocomplete adapter and centres the camera. Choosing a
 * suggestion fetches the place and moves the camera. Tapping the map's my-location button reverse
 * geocodes the camera target on a background task, whose result rewrites the field. The static
 * mapTouched flag is shared by every instance and can suppress one such lookup.
 */
package com.teldalio.driver.components;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.teldalio.driver.R;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.singleton.CurrentTrip;

import adapters.AutocompleteAdapter;

import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocationHelper;
import app.util.PreferenceManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public abstract class AddressPickerDialog extends Dialog implements View.OnClickListener, OnMapReadyCallback, LocationHelper.LocationCallback {
    private FrameLayout mapContainer;
    private MyFontAutocompleteView addressInput;
    private GoogleMap map;
    private CustomEventMapView mapView;
    private ImageView backButton;
    private MyFontButton confirmButton;
    private FloatingActionButton locationButton;
    private final Context context;
    private LocationHelper locationHelper;
    /**
     * Raw address text that onAddressConfirmed receives, while displayAddress holds the normalized
     * form shown in the field; it stays null until an address is set or picked.
     */
    private String selectedAddress;
    private String displayAddress;
    /**
     * Coordinates passed to onAddressConfirmed; may arrive null from the constructor, in which
     * case the dialog starts from the device location instead.
     */
    private LatLng selectedLatLng;
    private final String initialAddress;
    private CameraPosition cameraPosition;
    private ImageView clearButton;
    private String logTag = getClass().getSimpleName();
    private String countryName = "";
    private AutocompleteAdapter placesAdapter;
    /**
     * Static, so every instance shares it; drag moves and a preset initial address set it, and
     * finger-up and each reverseGeocodeCameraCenter call clear it.
     */
    private static boolean mapTouched;
    public PreferenceManager preferenceStore;
    LanguageModel language;
    /**
     * The layout is set here rather than in onCreate, so views already exist when onCreate looks
     * them up.
     */
    public AddressPickerDialog(Context context, String initialAddress, LatLng selectedLatLng) {
        super(context, android.R.style.Theme_Light_NoTitleBar);
        setContentView(R.layout.dialog_fav_address);
        this.context = context;
        this.initialAddress = initialAddress;
        // The window's attributes are copied, widened to fill the screen in both directions, and
        // written back; without setAttributes the size change would not apply.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        this.selectedLatLng = selectedLatLng;
        getWindow().setAttributes(params);
    }
    /**
     * Turns focusability off while writing and, on API 17 and later, uses setText with filtering
     * disabled, so a programmatic change does not pop up the suggestion list; focus is restored at
     * the end so the user can type again.
     */
    private void setAddressText(String address) {
        addressInput.setFocusable(false);

        selectedAddress = address;
        addressInput.setFocusableInTouchMode(false);
        displayAddress = AppUtils.normalizeSeparatedValues(address);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            addressInput.setText(displayAddress, false);
        } else {
            addressInput.setText(displayAddress);
        }
        addressInput.setFocusable(true);
        addressInput.setFocusableInTouchMode(true);
    }
    private static void setMapTouched(boolean mapTouched) {
        AddressPickerDialog.mapTouched = mapTouched;
    }
    /**
     * Does nothing until placesAdapter exists, which happens only after the first non-null
     * location. Both corners are the same point, so the bounds form a zero-area rectangle at the
     * user's position; location must be non-null.
     */
    private void setAutocompleteBounds(String countryName, Location location) {
        if (placesAdapter != null) {
            LatLng userlatlng = new LatLng(location.getLatitude(), location.getLongitude());
            RectangularBounds bounds = RectangularBounds.newInstance(
                    userlatlng, // Lower-left corner coordinates
                    userlatlng  // Corresponding upper-right corner coordinates
            );
            placesAdapter.setBounds(bounds);
            placesAdapter.setCountry(countryName);
        }
    }
    /**
     * Needs a non-null map, so it runs only from onMapReady.
     */
    private void configureMap() {
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);

        // Returning true consumes the click, so the map's default marker handling, such as info
        // windows and re-centring, does not run.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            private final boolean enabled = true;
            @Override
            public boolean onMarkerClick(Marker marker) {
                return enabled;
            }
        });
        // Geocodes the camera target as it is at the tap; returning false lets the map's default
        // my-location behaviour move the camera afterwards.
        map.setOnMyLocationButtonClickListener(() -> { reverseGeocodeCameraCenter(); return false; });
    }
    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(addressInput, 0);
    }
    /**
     * Static entry point used by the map container's touch listener.
     */
    static void setMapTouchedState(boolean touched) {
        setMapTouched(touched);
    }
    /**
     * An empty id or a missing adapter shows an error toast. Otherwise the place is fetched
     * asynchronously, and on success the camera moves there and CurrentTrip gets a fresh session
     * token, which starts a new autocomplete session. The success path leaves the address text as
     * the item click set it.
     */
    private void fetchPlaceById(String placeId) {
        if (!TextUtils.isEmpty(placeId)&&placesAdapter!=null) {
            placesAdapter.fetchPlace(placeId, new OnSuccessListener<FetchPlaceResponse>() {
                @Override
                public void onSuccess( FetchPlaceResponse response) {
                    Place place = response.getPlace();
                    selectedLatLng = place.getLatLng();
                    Location location = new Location("");
                    location.setLatitude(selectedLatLng.latitude);
                    location.setLongitude(selectedLatLng.longitude);
                    moveCamera(location);
                    CurrentTrip.getInstance().setAutocompleteSessionToken(AutocompleteSessionToken.newInstance());
                }

            });
        } else {
            AppUtils.showToast(context.getResources().getString(R.string.error_place_id), context);
        }
    }
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(addressInput.getWindowToken(), 0);
    }

    /**
     * The item click copies the field's text into both address fields, raw and normalized, before
     * the place lookup moves the camera.
     */
    private void setupAutocomplete() {
        addressInput.setAdapter(placesAdapter);
        addressInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                hideKeyboard();
                selectedAddress = addressInput.getText().toString();
                displayAddress = AppUtils.normalizeSeparatedValues(addressInput.getText().toString());
                fetchPlaceById(placesAdapter.getPlaceId(i));
            }
        });
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text shows the clear button; INVISIBLE rather than GONE keeps its
                // layout space when the field empties.
                if (s.length() != 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do nothing
            }
        });
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivDialogBack:
                hideKeyboard();
                dismiss();
                break;
            // The dialog is dismissed before the callback runs. The address or coordinates may
            // still be null if nothing was chosen.
            case R.id.btnConfirmFavAddress:
                dismiss();
                onAddressConfirmed(selectedAddress, selectedLatLng);
                break;
            // Clearing also focuses the field and opens the keyboard so the user can start typing
            // straight away.
            case R.id.ivClearAddress:
                addressInput.getText().clear();
                addressInput.requestFocus();
                showKeyboard();
                break;
            case R.id.ivDialogLocation:
                // Moves the camera to a fresh device location; this path does not geocode, so the
                // address text is left as it was.
                locationHelper.getLocation(this::moveToCurrentLocation);
                break;
            default:
                break;
        }
    }
    private void moveToCurrentLocation(Location location) {
        if (location != null) {
            moveCamera(location);
        } else {
            // Uses the downloaded language text when it loaded, and otherwise the bundled string
            // resource.
            AppUtils.showToast(language != null ? language.text_location_not_found : context.getResources().getString(R.string.text_location_not_found), context);
        }
    }
    /**
     * Runs once, after the map is ready. With a null location the autocomplete is never set up and
     * the camera is not moved. The country for the bounds comes from preferences, not from the
     * countryName field.
     */
    private void onInitialLocationReady(Location location) {
        if (location != null) {
            placesAdapter = new AutocompleteAdapter(context);
            setupAutocomplete();
            setAutocompleteBounds(PreferenceManager.getInstance(context).getCountryName(), location);
        // A preset address with coordinates is shown as given, and mapTouched is set so the next
        // reverse geocode is skipped and does not overwrite it.
        if (!TextUtils.isEmpty(initialAddress) && selectedLatLng != null) {
            setAddressText(initialAddress);
            setMapTouched(true);
            Location selectedLocation = new Location("selectedAddress");
            selectedLocation.setLongitude(selectedLatLng.longitude);
            selectedLocation.setLatitude(selectedLatLng.latitude);
            moveCamera(selectedLocation);
        } else {
            moveCamera(location);
        }
        }else {
            AppUtils.showToast(language != null ? language.text_location_not_found : context.getResources().getString(R.string.text_location_not_found), context);
        }
    }
    /**
     * Geocodes the camera target in the background unless the touch flag is set. The flag is
     * always cleared afterwards, so it suppresses at most one lookup. Lookups run on AsyncTask's
     * shared thread pool.
     */
    private void reverseGeocodeCameraCenter() {
        if (!mapTouched) {
            // selectedLatLng changes right away, but the matching text arrives only in
            // onPostExecute, so a confirm in between pairs the new coordinates with the previous
            // text.
            selectedLatLng = map.getCameraPosition().target;
            new ReverseGeocodeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectedLatLng);
        }
        setMapTouched(false);
    }
    /**
     * Ignores null. It needs a non-null map and jumps without animation to zoom level 17; the
     * built position is kept in cameraPosition.
     */
    private void moveCamera(Location location) {
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17f).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }
    /**
     * MapView needs the host's lifecycle forwarded to it: onCreate here, onStart and onResume in
     * onStart, and onDestroy on detach. getMapAsync later calls onMapReady on this dialog.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backButton = (ImageView) findViewById(R.id.ivDialogBack);
        mapContainer = (FrameLayout) findViewById(R.id.frameMap);
        mapView = (CustomEventMapView) findViewById(R.id.favAddressMapView);
        addressInput = (MyFontAutocompleteView) findViewById(R.id.acFavAddress);
        confirmButton = (MyFontButton) findViewById(R.id.btnConfirmFavAddress);
        clearButton = (ImageView) findViewById(R.id.ivClearAddress);
        locationButton = (FloatingActionButton) findViewById(R.id.ivDialogLocation);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        locationHelper = new LocationHelper(context);
        locationHelper.setLocationCallback(this);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        preferenceStore = PreferenceManager.getInstance(context);
        Gson gson = new Gson();
        // A null result, for example when no language JSON is stored, falls back to the bundled
        // string resources.
        language = gson.fromJson(preferenceStore.getLanguageJson(), LanguageModel.class);
        if (language != null) {
            addressInput.setHint(language.text_type_address);
            confirmButton.setText(language.text_continue_or_next);
        } else {
            addressInput.setHint(context.getResources().getString(R.string.text_type_address));
            confirmButton.setHint(context.getResources().getString(R.string.text_continue_or_next));
        }
        setupMapTouchListener();
    }
    /**
     * Releases the map view once the dialog's window is detached.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mapView.onDestroy();
    }
    /**
     * The map is started before super.onStart and then resumed. Location updates begin here and
     * stop in onStop.
     */
    @Override
    protected void onStart() {
        mapView.onStart();
        super.onStart();
        mapView.onResume();
        locationHelper.startLocationUpdates();
    }
    @Override
    protected void onStop() {
        super.onStop();
        locationHelper.stopLocationUpdates();
    }
    /**
     * Streamed updates are ignored; positions come only from the one-shot getLocation callbacks.
     */
    @Override
    public void onLocationChanged(Location location) {

    }
    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        configureMap();
        // The Maps API requires location permission to be granted before this call, or it throws a
        // SecurityException.
        this.map.setMyLocationEnabled(true);
        locationHelper.getLocation(this::onInitialLocationReady);
    }
    /**
     * A drag (ACTION_MOVE) sets the flag and lifting the finger (ACTION_UP) clears it. Returning
     * true claims every event the container receives.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupMapTouchListener() {
        mapContainer.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        setMapTouchedState(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        setMapTouchedState(false);
                        break;
                }
                return true;
            }
        });
    }
    /**
     * Called after dismissal with the raw selected text and coordinates; either may be null.
     */
    public abstract void onAddressConfirmed(String address, LatLng latLng);
    /**
     * Looks up at most one address for the given point off the main thread and turns it into a
     * single line of text on the main thread.
     */
    private class ReverseGeocodeTask extends AsyncTask<LatLng, Integer, Address> {
        @Override
        protected Address doInBackground(LatLng... params) {
            // The fixed en-US locale returns English address text whatever the device language.
            Geocoder geocoder = new Geocoder(context, new Locale("en", "US"));
            LatLng latLng = params[0];
            List<Address> list = null;
            try {
                list = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            } catch (IOException e) {
                // A network or service failure is logged and treated like an empty result.
                AppLogger.logError(logTag, e);
            }
            return list == null || list.isEmpty() ? null : list.get(0);
        }
        @Override
        protected void onPostExecute(Address address) {
            super.onPostExecute(address);
            StringBuilder addressBuilder = new StringBuilder();
            if (address != null) {
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0, maxIndex = address.getMaxAddressLineIndex(); i <= maxIndex; i++) {
                        addressBuilder.append(address.getAddressLine(i)).append(",").append("\n");
                    }
                    addressBuilder.append(address.getCountryName());
                } else {
                    addressBuilder.append(address.getAddressLine(0));
                }
                // Removes the literal text that null parts produce and the placeholder "Unnamed",
                // then the newlines.
                String addressText = addressBuilder.toString()
                        .replace(",null", "")
                        .replace("null", "")
                        .replace("Unnamed", "")
                        .replace("\n", "");
                // An empty result leaves the current text and countryName unchanged; this is the
                // only place countryName is written.
                if (!TextUtils.isEmpty(addressText)) {
                    setAddressText(addressText);
                    countryName = address.getCountryName();
                }
            }
        }
    }
}
