/*
 * Robolectric tests that take a signed-in driver through trips on the drawer home screen, against
 * a fake backend: request, accept, reject and timeout, the status steps, stops, toll, invoice,
 * rating, cancellation, calls, navigation, live updates and failed requests. A Trips helper built
 * on the shared backend creates trip requests and gives direct access to each trip's server-side
 * JSON, which tests both prepare and check. A typical test stores a trip id, opens home, waits
 * until the trip screen shows that trip and all pending requests are answered, then taps views and
 * waits for labels, toasts, dialogs or fragments. Simulated GPS fixes stand in for the driver's
 * position, and every opened home activity is torn down after each test.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldalio.driver.models.datamodels.Message;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import api.RetrofitFactory;
import app.driver.ui.FeedbackFragment;
import app.driver.ui.InvoiceFragment;
import app.driver.ui.MapFragmentDriver;
import app.driver.ui.TripFragment;
import app.util.PreferenceManager;
import backend.Host;
import backend.Trips;

public class TripTest extends AppTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every home controller a test builds goes here so closeScreens can tear all of them down.
     */
    private final List<ActivityController<MainDrawerActivity>> opened = new ArrayList<>();
    private Trips trips;
    private MainDrawerActivity home;
    /**
     * Advanced by 10 000 ms for each fix, so each simulated fix carries a later time than the one
     * before.
     */
    private long fixTime;

    @Before
    public void signedIn() {
        // The first backend driver gets the same token as the stored session, and its id must be
        // d1 to match the provider_id used in the requests.
        backend.state.getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("token", "tok");
        preferences().setSessionToken("tok");
        preferences().setProviderId("d1");
        preferences().setDriverMode(true);
        // Overlay and location permissions are granted before any screen opens.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        trips = new Trips(backend);
        // The starting position from which the request test measures its 329 m to the pickup.
        driverAt(40.748, -73.999);
    }

    /** The screens close, so that nothing of this test answers in the next one. */
    @After
    public void closeScreens() {
        for (ActivityController<MainDrawerActivity> controller : opened) controller.pause().stop().destroy();
    }

    private PreferenceManager preferences() {
        return PreferenceManager.getInstance(app);
    }

    private void driverAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(1);
        fix.setTime(fixTime += 10_000);
        // Elapsed real time uses the same millisecond value converted to nanoseconds, keeping both
        // clocks in step.
        fix.setElapsedRealtimeNanos(fixTime * 1_000_000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Idling the main looper delivers the fix to the app's location listeners before the
        // caller continues.
        ShadowLooper.idleMainLooper();
    }

    /** A request of rider u1 to d1 from 12 Main Street to 1 Park Avenue, with the rider app's extra keys. */
    private String request(String extra) {
        JsonObject request = JsonParser.parseString("{\"provider_id\":\"d1\",\"user_id\":\"u1\",\"source_location\":[40.7506,-73.9972],"
                + "\"destination_location\":[40.7466,-73.9822]}").getAsJsonObject();
        // Each extra key is added over the base object, replacing any key with the same name; for
        // example "user_id":"u2" replaces u1, and an empty destination_location clears the
        // destination.
        JsonParser.parseString("{" + extra + "}").getAsJsonObject().entrySet().forEach(entry -> request.add(entry.getKey(), entry.getValue()));
        return trips.createTripRequest(request);
    }

    /** The same, accepted and moved on to a status. */
    private String accepted(String extra, int status) {
        String id = request(extra);
        // The server-side trip is edited in place to look accepted and at the given status,
        // without going through the app.
        trip(id).addProperty("is_provider_accepted", 1);
        trip(id).addProperty("is_provider_status", status);
        // Start time is now, so the trip's duration is near zero unless a test moves this value
        // back.
        trip(id).addProperty("start_millis", System.currentTimeMillis());
        return id;
    }

    private void openHome(String tripId) {
        // Home opens on the trip whose id is stored here.
        preferences().saveLastTripId(tripId);
        opened.add(Robolectric.buildActivity(MainDrawerActivity.class).setup());
        // home always points at the newest activity, the one that taps and texts go to.
        home = opened.get(opened.size() - 1).get();
    }

    /** Home opened on the stored trip, once the trip screen shows it. */
    private TripFragment open(String tripId) {
        openHome(tripId);
        TripFragment fragment = (TripFragment) shown(TripFragment.class);
        waitFor(() -> text(R.id.tvTripNumber).equals(trip(tripId).get("unique_id").getAsString()));
        // the trip is fetched more than once as the screen starts: no late answer may overtake a step
        answered();
        return fragment;
    }

    /** Until every request the app has sent is answered and its answer handled. */
    private static void answered() {
        // The dispatcher of the OkHttp client behind Retrofit counts the calls still in flight.
        Dispatcher requests = ((OkHttpClient) RetrofitFactory.getRetrofit().callFactory()).dispatcher();
        waitFor(() -> {
            // The count is read both before and after idling, because handling an answer on the
            // main looper can send a new request; the wait ends only when no call runs at either
            // point.
            boolean quiet = requests.runningCallsCount() == 0;
            ShadowLooper.idleMainLooper();
            return quiet && requests.runningCallsCount() == 0;
        });
    }

    private Fragment shown(Class<?> type) {
        // A one-element array lets the lambda hand its result back.
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                // If several instances are attached, the last one in the manager's list wins.
                if (type.isInstance(fragment) && fragment.isAdded()) found[0] = fragment;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition) {
        assertTrue(Host.runUntil(condition));
    }

    private String text(int id) {
        View view = home.findViewById(id);
        // A missing, hidden or non-text view reads as "", so a wait on "" also matches a button
        // that has been hidden.
        return view instanceof TextView && view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void tap(int id) {
        home.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Two taps in a row, as ending a trip asks. */
    private void doubleTap(int id) {
        home.findViewById(id).performClick();
        // The first tap only warns with a toast; the second tap ends the trip.
        assertEquals("Tap again to end the trip", toast());
        tap(id);
    }

    private JsonObject trip(String id) {
        return trips.trip(id);
    }

    private int status(String id) {
        return trip(id).get("is_provider_status").getAsInt();
    }

    /** The dialog on top, once it shows the view. */
    private static Dialog dialog(int id) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogTexts() {
        return ShadowDialog.getLatestDialog() == null ? "" : Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(TripFragment owner, String name) throws Exception {
        // Private fields are read by name; a renamed field makes this throw NoSuchFieldException.
        Field field = TripFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    public void theRequestShowsRiderRouteEstimateAndCountdownWithItsBeep() throws Exception {
        String id = request("\"trip_stop_addresses\":[{\"location\":[40.7157,-73.9863]}]");
        preferences().setNewTripData("{}");
        JsonObject pack = new JsonObject();
        // Builds a language pack from each public field of LanguageModel that has a string
        // resource of the same name, so the screen shows the app's own strings; fields without a
        // resource (id 0) are skipped.
        for (Field text : LanguageModel.class.getFields()) {
            int resource = app.getResources().getIdentifier(text.getName(), "string", app.getPackageName());
            if (resource != 0) pack.addProperty(text.getName(), app.getString(resource));
        }
        preferences().setLanguageJson(pack.toString());
        TripFragment fragment = open(id);
        assertEquals("Trip no.", text(R.id.tvRTTripNo));
        assertEquals("Jamie Rivera", text(R.id.tvUserName));
        assertEquals("4.5", text(R.id.tvRatting));
        assertEquals("12 Main Street, New York, NY 10001, United States", text(R.id.tvMapPickupAddress));
        assertEquals("1 Park Avenue, New York, NY 10016, United States", text(R.id.tvMapDestinationAddress));
        assertEquals("[5 Oak Avenue, New York, NY 10002, United States]", Host.texts(home.findViewById(R.id.llTripStops)).toString());
        assertEquals("Cash", text(R.id.tvPaymentMode));
        // driver to pickup: 329 m, 39 s at 30 km/h; minutes are a number, not a clock time
        waitFor(() -> text(R.id.tvEstimateDistance).equals("0.3 km") && text(R.id.tvEstimateTime).equals("0.65 min"));
        // Marking the beep as loaded in the fragment's private SoundPool lets the countdown play
        // it.
        SoundPool sounds = field(fragment, "soundPool");
        shadowOf(sounds).notifyResourceLoaded(R.raw.beep, true);
        // Moves the main looper forward one second per check until the remaining time reads like
        // "12s remaining".
        waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return home.timeRemainView.getText().toString().matches("\\d+s remaining");
        });
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.beep));
    }

    @Test
    public void acceptGoesToPickupWhileRejectAndTimeoutGoBackToTheMap() {
        String rejected = request("");
        open(rejected);
        tap(R.id.btnReject);
        shown(MapFragmentDriver.class);
        // Rejecting clears the trip's provider_id on the server and is not recorded as a timeout.
        assertEquals("", trip(rejected).get("provider_id").getAsString());
        assertFalse(trip(rejected).get("is_request_timeout").getAsBoolean());

        String unanswered = request("");
        open(unanswered);
        // the countdown starts once the request's time left has come with the driver's trips
        waitFor(() -> !text(R.id.tvTimeRemain).isEmpty());
        // Advancing the looper 31 seconds with no answer ends the request as a timeout.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        shown(MapFragmentDriver.class);
        assertTrue(trip(unanswered).get("is_request_timeout").getAsBoolean());

        String id = request("");
        open(id);
        tap(R.id.btnAccept);
        waitFor(() -> text(R.id.btnJobStatus).equals("Coming"));
        assertEquals(1, status(id));
    }

    @Test
    public void theTripRunsItsStatusesWithFreshPositionsToTheInvoiceAndRating() {
        String id = accepted("", 1);
        open(id);
        String[] next = {"Arrived", "Start trip", "End trip"};
        for (int i = 0; i < 3; i++) {
            // Each step moves the driver 0.0005° further north; the saved provider_location must
            // match that fresh fix within 1e-4.
            driverAt(40.749 + i * 0.0005, -73.998);
            tap(R.id.btnJobStatus);
            String label = next[i];
            waitFor(() -> text(R.id.btnJobStatus).equals(label));
            // Each tap moves the status 1→2, 2→4 and 4→6, and the button then shows the label of
            // the next step.
            assertEquals(new int[]{2, 4, 6}[i], status(id));
            assertEquals(40.749 + i * 0.0005, trip(id).getAsJsonArray("provider_location").get(0).getAsDouble(), 1e-4);
        }
        driverAt(40.7466, -73.9822);
        doubleTap(R.id.btnJobStatus);
        shown(InvoiceFragment.class);
        // Status 9 is reached once the trip has ended.
        assertEquals(9, status(id));
        // the driven path from the pickup is a little over the 1.34 km straight line: the minimum fare
        double distance = trip(id).get("total_distance").getAsDouble();
        assertTrue(distance > 1.34 && distance < 2);
        waitFor(() -> text(R.id.tvInvoiceTotal).equals("$8.00"));
        assertEquals("Min fare $8.00 applied", text(R.id.tvInvoiceMinFareApplied));

        tap(R.id.btnToolBar);
        shown(FeedbackFragment.class);
        // The feedback screen shows the stored distance rounded to two decimals.
        assertEquals(String.format("%.2f km", distance), text(R.id.tvTripDistance));
        tap(R.id.btnFeedBackDone);
        assertEquals("Please give a rating.", toast());
        ((RatingBar) home.findViewById(R.id.ratingBar)).setRating(2);
        tap(R.id.btnFeedBackDone);
        shown(MapFragmentDriver.class);
        assertEquals(1, trip(id).get("is_user_rated").getAsInt());
        // The rider's rate becomes (4.5 × 2 + 2) / 3 ≈ 3.667 after the new rating of 2.
        assertEquals((4.5 * 2 + 2) / 3, backend.state.getAsJsonArray("riders").get(0).getAsJsonObject().get("rate").getAsDouble(), 1e-9);
        // the trip has ended on the device: the next start of home shows the idle map
        assertEquals("", preferences().getTripId());
        opened.add(Robolectric.buildActivity(MainDrawerActivity.class).setup());
        home = opened.get(opened.size() - 1).get();
        shown(MapFragmentDriver.class);
    }

    /** A finished trip opened on its invoice, then on to its rating; returns its id. */
    private String ratingScreen() {
        // Status 9 plus the completed flag makes home open on the invoice.
        String id = accepted("", 9);
        trip(id).addProperty("is_trip_completed", 1);
        openHome(id);
        shown(InvoiceFragment.class);
        tap(R.id.btnToolBar);
        shown(FeedbackFragment.class);
        return id;
    }

    @Test
    public void ratingCanBeSkipped() {
        String id = ratingScreen();
        tap(R.id.btnFeedBackCancel);
        shown(MapFragmentDriver.class);
        // Skipping leaves the rider unrated but still clears the stored trip id.
        assertEquals(0, trip(id).get("is_user_rated").getAsInt());
        assertEquals("", preferences().getTripId());
    }

    @Test
    public void stopsAreReachedInTurnBeforeTheDestination() {
        String id = accepted("\"trip_stop_addresses\":[{\"location\":[40.7157,-73.9863]},{\"location\":[40.6795,-73.974]}]", 4);
        open(id);
        // At status 4 this tap starts the trip; the stops button appears and the destination line
        // shows the first stop.
        tap(R.id.btnJobStatus);
        waitFor(() -> text(R.id.btnTripStops).equals("Stop at 1st location"));
        assertEquals("5 Oak Avenue, New York, NY 10002, United States", text(R.id.tvMapDestinationAddress));
        String[] labels = {"Start from 1st location", "Stop at 2nd location", "Start from 2nd location", ""};
        double[][] stops = {{40.7157, -73.9863}, null, {40.6795, -73.974}, null};
        for (int i = 0; i < 4; i++) {
            // Before each "stop" tap the driver is moved onto that stop; a "start from" tap leaves
            // the position unchanged.
            if (stops[i] != null) driverAt(stops[i][0], stops[i][1]);
            tap(R.id.btnTripStops);
            String label = labels[i];
            waitFor(() -> text(R.id.btnTripStops).equals(label));
        }
        JsonArray actual = trip(id).getAsJsonArray("actual_trip_stop_address");
        assertEquals(3, actual.size());
        // The second stop's entry holds the address found for its location and records an arrival
        // time.
        assertEquals("100 Park Place, Brooklyn, NY 11217, United States", actual.get(1).getAsJsonObject().get("address").getAsString());
        assertTrue(actual.get(1).getAsJsonObject().has("arrived_time"));
        assertEquals("End trip", text(R.id.btnJobStatus));
    }

    @Test
    public void aTripWithAStopIsChargedItsRouteAndOpensInHistory() {
        String id = accepted("\"trip_stop_addresses\":[{\"location\":[40.7157,-73.9863]}]", 4);
        open(id);
        // the tracking service the home screen starts sends each fix
        Robolectric.buildService(EberUpdateService.class, new Intent(EberUpdateService.ACTION_START_FOREGROUND)).create().startCommand(0, 1);
        driverAt(40.7506, -73.9972);
        tap(R.id.btnJobStatus);
        waitFor(() -> text(R.id.btnTripStops).equals("Stop at 1st location"));
        driverAt(40.7157, -73.9863);
        tap(R.id.btnTripStops);
        waitFor(() -> text(R.id.btnTripStops).equals("Start from 1st location"));
        tap(R.id.btnTripStops);
        waitFor(() -> text(R.id.btnTripStops).isEmpty());
        driverAt(40.7466, -73.9822);
        doubleTap(R.id.btnJobStatus);
        shown(InvoiceFragment.class);

        // pickup to 5 Oak Avenue 3.99 km, on to 1 Park Avenue 3.45 km
        Intent intent = new Intent(app, TripHistoryDetailActivity.class).putExtra("trip_id", id).putExtra("unit", 1);
        // Unit 1 makes the history detail show kilometres, and it sums both legs: 3.99 + 3.45 =
        // 7.44 km.
        TripHistoryDetailActivity detail = Robolectric.buildActivity(TripHistoryDetailActivity.class, intent).setup().get();
        waitFor(() -> ((TextView) detail.findViewById(R.id.tvHistoryDetailDistance)).getText().toString().equals("7.44 km"));
        assertEquals(List.of("12 Main Street, New York, NY 10001, United States", "5 Oak Avenue, New York, NY 10002, United States",
                "1 Park Avenue, New York, NY 10016, United States"), Host.texts(detail.findViewById(R.id.llFromAndTo)));
    }

    @Test
    public void aStopFarFromKnownPlacesGetsTheTripsOwnStopAddress() {
        // Status 6 means the trip has started; the stop lies away from the places the backend
        // knows.
        String id = accepted("\"trip_stop_addresses\":[{\"location\":[40.8,-73.95]}]", 6);
        JsonArray actual = trip(id).getAsJsonArray("actual_trip_stop_address");
        // started: the first stop's entry is open
        actual.add(JsonParser.parseString("{\"address\":\"\",\"location\":[]}"));
        open(id);
        driverAt(40.8, -73.95);
        tap(R.id.btnTripStops);
        waitFor(() -> text(R.id.btnTripStops).equals("Start from 1st location"));
        // With no known place nearby, the address falls back to the stop's own coordinates with
        // five decimals.
        assertEquals("40.80000, -73.95000", actual.get(0).getAsJsonObject().get("address").getAsString());
    }

    @Test
    public void theTollIsAskedAndTheEndIsCheckedAgainstTheDestination() {
        String id = accepted("\"is_toll\":true", 6);
        // half an hour on the way: above the minimum fare
        trip(id).addProperty("start_millis", System.currentTimeMillis() - 1_800_000);
        open(id);
        driverAt(40.7157, -73.9863);
        doubleTap(R.id.btnJobStatus);
        Dialog toll = dialog(R.id.etDialogInput);
        // Both an empty and a non-numeric amount are refused with the same toast, and the dialog
        // stays open.
        for (String amount : new String[]{"", "two"}) {
            ((EditText) toll.findViewById(R.id.etDialogInput)).setText(amount);
            toll.findViewById(R.id.btnYes).performClick();
            assertEquals("Please enter an amount.", toast());
        }
        ((EditText) toll.findViewById(R.id.etDialogInput)).setText("2.5");
        toll.findViewById(R.id.btnYes).performClick();
        // 4 km from the destination: the check refuses the end
        waitFor(() -> home.getString(R.string.error_code_803).equals(toast()));
        // The refused end leaves the status at 6 and closes the toll dialog.
        assertEquals(6, status(id));
        assertEquals("End trip", text(R.id.btnJobStatus));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        driverAt(40.7466, -73.9822);
        doubleTap(R.id.btnJobStatus);
        Dialog again = dialog(R.id.etDialogInput);
        ((EditText) again.findViewById(R.id.etDialogInput)).setText("2.5");
        again.findViewById(R.id.btnYes).performClick();
        shown(InvoiceFragment.class);
        assertEquals(2.5, trip(id).get("toll_amount").getAsDouble(), 0);
        waitFor(() -> !text(R.id.tvInvoiceTotal).isEmpty());
        RecyclerView rows = home.findViewById(R.id.rcvInvoice);
        // The RecyclerView binds its rows only after a measure and a layout, so both are forced at
        // 480×800 before the texts are read.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        double sum = 0;
        // Adds up every "$d.dd" text in the invoice rows; the sum must match the stored total
        // within 0.02 to allow for rounding on each row.
        for (String amount : Host.texts(rows)) if (amount.matches("\\$\\d+\\.\\d\\d")) sum += Double.parseDouble(amount.substring(1));
        assertTrue(Host.texts(rows).contains("Toll"));
        assertEquals(trip(id).get("total").getAsDouble(), sum, 0.02);
    }

    @Test
    public void cancellingNeedsAReasonThenClearsTheTrip() {
        String id = accepted("", 2);
        open(id);
        tap(R.id.ivCancelTrip);
        Dialog reasons = dialog(R.id.btnIamSure);
        reasons.findViewById(R.id.btnIamSure).performClick();
        // Confirming without a chosen reason is refused with a toast.
        assertEquals("Please give a reason.", toast());
        reasons.findViewById(R.id.rbReasonOne).performClick();
        reasons.findViewById(R.id.btnIamSure).performClick();
        shown(MapFragmentDriver.class);
        assertEquals(1, trip(id).get("is_trip_cancelled").getAsInt());
        assertEquals("", preferences().getTripId());
        // The stored cancel reason is the text of the chosen radio button.
        assertEquals(((TextView) reasons.findViewById(R.id.rbReasonOne)).getText().toString(),
                trip(id).get("cancel_reason").getAsString());
    }

    @Test
    public void callNavigateRentalPackageAndSwitchTrips() {
        String id = accepted("\"car_rental_id\":\"r1\",\"service_type_id\":\"s2\"", 2);
        open(id);
        tap(R.id.btnCallCustomer);
        // When calling through the app is off, the call goes out as a tel: intent to the rider's
        // number.
        assertEquals("tel:+15550201", shadowOf(app).getNextStartedActivity().getDataString());
        preferences().setCallViaApp(true);
        tap(R.id.btnCallCustomer);
        // When calling through the app is on, a progress dialog shows instead of a dial intent.
        waitFor(() -> dialogTexts().contains("Calling the rider. Please wait."));
        ShadowDialog.getLatestDialog().dismiss();

        tap(R.id.ivToolbarIcon);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent maps = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's main intent is a navigation URI to the pickup coordinates, and its first
        // alternative targets another navigation app's package.
        assertEquals("google.navigation:q=40.7506,-73.9972", maps.getDataString());
        Intent waze = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals("com.waze", waze.getPackage());

        tap(R.id.tvRentalTrip);
        Dialog rental = dialog(R.id.tvPackageName);
        assertEquals("Rental 1 hour", ((TextView) rental.findViewById(R.id.tvPackageName)).getText().toString());
        assertEquals("60.00min & 10.00km", ((TextView) rental.findViewById(R.id.tvPackageUnitPrice)).getText().toString());
        rental.dismiss();

        // A second accepted trip for rider u2; reopening home on the first trip also lists the
        // other one.
        String other = accepted("\"user_id\":\"u2\"", 2);
        open(id);
        waitFor(() -> text(R.id.tvAnotherTripNo).equals(trip(other).get("unique_id").getAsString()));
        tap(R.id.llMoveTrip);
        waitFor(() -> text(R.id.tvUserName).equals("Pat Quinn"));
        // Switching trips also changes the stored trip id.
        assertEquals(other, preferences().getTripId());
    }

    @Test
    public void withoutAPhoneOrADestinationCallAndNavigationTellSo() {
        // Rider u2 has no phone number, and the empty destination_location removes the
        // destination.
        String id = accepted("\"user_id\":\"u2\",\"destination_location\":[]", 6);
        open(id);
        tap(R.id.btnCallCustomer);
        assertEquals("Phone number not available.", toast());
        tap(R.id.ivToolbarIcon);
        assertEquals("No destination set", toast());
    }

    @Test
    public void theRouteAndMarkersAreDrawnAndTheRouteIsSaved() throws Exception {
        String id = accepted("", 4);
        TripFragment fragment = open(id);
        // The fragment's private map is read to inspect what was drawn on it.
        GoogleMap map = field(fragment, "googleMap");
        waitFor(() -> !map.polylines.isEmpty() && !trip(id).get("googlePickUpLocationToDestinationLocation").getAsString().isEmpty());
        List<LatLng> line = map.polylines.get(0).getPoints();
        assertEquals(40.7506, line.get(0).latitude, 1e-5);
        // The first polyline begins at the pickup and its second point lies at the destination's
        // longitude.
        assertEquals(-73.9822, line.get(1).longitude, 1e-5);
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.markers) titles.add(marker.getTitle());
        assertEquals(List.of(home.getString(R.string.text_my_location), home.getString(R.string.text_pick_up_loc),
                home.getString(R.string.text_drop_location)), titles);

        // the stored route is read back instead of asked for again
        GoogleMap reopened = field(open(id), "googleMap");
        waitFor(() -> !reopened.polylines.isEmpty());
    }

    @Test
    public void liveUpdatesComeByTheSocketBroadcastsAndTheTripNode() {
        String id = accepted("", 2);
        open(id);
        // A chat message written under the trip's id in the database makes home show the
        // new-message icon.
        FirebaseDatabase.getInstance().getReference().child(id).child("m1")
                .setValue(new Message("m1", "Here", "2024-05-01T10:00:00.000Z", 10, false));
        waitFor(() -> home.findViewById(R.id.ivHaveMessage).isShown());

        // the rider changed to card: the server's trip says so for any refresh still on its way
        trip(id).addProperty("payment_mode", 0);
        // The payment change arrives as a local broadcast and is shown after a single looper pass.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("eber.provider.PAYMENT_CARD"));
        ShadowLooper.idleMainLooper();
        assertEquals("Card", text(R.id.tvPaymentMode));

        // every refresh still on its way is answered before the rider cancels
        answered();
        // The rider's cancellation returns home to the map, shows a notice and clears the stored
        // trip id.
        trips.cancelTripByUser(id);
        shown(MapFragmentDriver.class);
        waitFor(() -> dialogTexts().contains("The trip has been cancelled."));
        assertEquals("", preferences().getTripId());
    }

    @Test
    public void aTripReachedByThePushFollowsTheDriversPosition() throws Exception {
        String id = request("");
        // the push opens home on the map, which looks for the announced trip and shows its request
        opened.add(Robolectric.buildActivity(MainDrawerActivity.class,
                new Intent(app, MainDrawerActivity.class).putExtra("is_from_notification", true)).setup());
        // Index 0 is right because this is the first activity opened in this test.
        home = opened.get(0).get();
        TripFragment fragment = (TripFragment) shown(TripFragment.class);
        waitFor(() -> text(R.id.tvTripNumber).equals(trip(id).get("unique_id").getAsString()));
        driverAt(40.7506, -73.9972);
        // The trip screen's private driver position follows the newest fix.
        assertEquals(40.7506, TripTest.<LatLng>field(fragment, "driverLatLng").latitude, 1e-9);
    }

    @Test
    public void theEtaTickRaisesTheMinutesShown() throws Exception {
        String id = accepted("", 6);
        TripFragment fragment = open(id);
        // At status 6 with no time elapsed, the estimate starts at 0.00 min.
        waitFor(() -> text(R.id.tvEstimateTime).equals("0.00 min"));
        // TickTask is not public, so it is loaded by name and its (TripFragment, int) constructor
        // opened reflectively; 7 is the starting number of minutes.
        Constructor<?> tick = Class.forName("app.driver.ui.TickTask").getDeclaredConstructor(TripFragment.class, int.class);
        tick.setAccessible(true);
        Runnable task = (Runnable) tick.newInstance(fragment, 7);
        // the test runs on the UI thread, so each tick updates the view at once; the looper is not
        // run, so a trip refresh still on its way cannot put the estimate back in between
        task.run();
        assertEquals("7.00 min", text(R.id.tvEstimateTime));
        // Each run shows the current count and then raises it by one: first 7.00, then 8.00.
        task.run();
        assertEquals("8.00 min", text(R.id.tvEstimateTime));
    }

    @Test
    public void aRatingLostOnTheNetworkClosesTheProgressAndStaysOnTheRating() {
        String id = ratingScreen();
        // A failed rating request closes the progress, leaves the rider unrated and stays on the
        // feedback screen.
        backend.failing.put("giveRating", 0);
        ((RatingBar) home.findViewById(R.id.ratingBar)).setRating(3);
        tap(R.id.btnFeedBackDone);
        waitFor(() -> !progressShowing());
        assertEquals(0, trip(id).get("is_user_rated").getAsInt());
        shown(FeedbackFragment.class);
    }

    @Test
    public void aStatusLostOnTheNetworkClosesTheProgressAndIsTappedAgain() {
        String id = accepted("", 1);
        open(id);
        // A failed status request leaves the status at 1; once the failure is cleared, the same
        // tap moves it to 2.
        backend.failing.put("setTripStatus", 0);
        tap(R.id.btnJobStatus);
        waitFor(() -> !progressShowing());
        assertEquals(1, status(id));
        backend.failing.clear();
        tap(R.id.btnJobStatus);
        waitFor(() -> text(R.id.btnJobStatus).equals("Arrived"));
        assertEquals(2, status(id));
    }

    @Test
    public void afterAFailedDirectionsRequestALaterStatusAsksForTheRouteAgain() throws Exception {
        String id = accepted("", 1);
        TripFragment fragment = open(id);
        GoogleMap map = field(fragment, "googleMap");
        backend.failing.put("maps/api/directions/json", 0);
        // The route request is sent directly while directions fail, then the test waits until the
        // fragment allows route requests again.
        fragment.fetchRoute(new LatLng(40.748, -73.999), new LatLng(40.7506, -73.9972), true);
        waitFor(() -> routeAllowed(fragment));
        backend.failing.clear();
        // arrived, then started: the trip's route is asked for and drawn
        for (int i = 0; i < 2; i++) {
            driverAt(40.749 + i * 0.0005, -73.998);
            tap(R.id.btnJobStatus);
            // The expected status is 2 after the first tap and 4 after the second.
            int next = 2 + 2 * i;
            waitFor(() -> status(id) == next);
        }
        waitFor(() -> !map.polylines.isEmpty() && !trip(id).get("googlePickUpLocationToDestinationLocation").getAsString().isEmpty());
    }

    /**
     * Wraps the checked exception from the reflective read in an AssertionError so the lambda
     * passed to waitFor can call it.
     */
    private static boolean routeAllowed(TripFragment fragment) {
        try {
            return field(fragment, "routeAllowed");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
