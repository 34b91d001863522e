/*
 * Robolectric tests for the driver home screen, MainDrawerActivity, and the screens and service it
 * starts. The tests run real activities, dialogs and the tracking service against the JSON held in
 * backend.state, and they poll with Host.runUntil because backend answers arrive asynchronously.
 * Before each test, signedIn gives the first backend driver and the stored preferences the same
 * token and grants the overlay permission. openHome then grants or withholds location before
 * setup, and shown and dialogSaying wait for a fragment or a dialog to appear. requestTrip posts a
 * trip over HTTP, and LocationFilter is also checked directly with traced numbers.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.teldalio.driver.components.TopSheet.TopSheetBehavior;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.driver.api.LocationApi;
import app.driver.ui.MapFragmentDriver;
import app.driver.ui.NewTripFragment;
import app.driver.ui.TripFragment;
import app.util.AppConstants;
import app.util.LocationFilter;
import app.util.PreferenceManager;
import backend.Host;

public class HomeTest extends AppTestBase {

    /**
     * Fine first, then coarse: this is the order the permission request test expects the activity
     * to ask in.
     */
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * One Application instance serves the permission shadows, the preferences and the system
     * services in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Driver d1 signed in on this device; the overlay grant is held. */
    @Before
    public void signedIn() {
        // The token written here is the one stored as the session below, so the backend's record
        // for driver d1 and the device agree.
        backend.state.getAsJsonArray("drivers").get(0).getAsJsonObject().addProperty("token", "tok");
        preferences().setSessionToken("tok");
        preferences().setProviderId("d1");
        // With the overlay grant held, the overlay dialog stays out of the way;
        // missingOverlayGrantIsAskedFor turns it off to see that dialog.
        ShadowSettings.setCanDrawOverlays(true);
    }

    private PreferenceManager preferences() {
        return PreferenceManager.getInstance(app);
    }

    /**
     * Grants both location permissions before setup when asked, so onCreate sees them already
     * held; with false, the activity must go through its disclosure flow.
     */
    private ActivityController<MainDrawerActivity> openHome(boolean permitted) {
        if (permitted) shadowOf(app).grantPermissions(FINE, COARSE);
        return Robolectric.buildActivity(MainDrawerActivity.class).setup();
    }

    /**
     * Polls until the fragment in contain_frame has the given type and returns it. The one-slot
     * array lets the lambda hand the fragment out, and each poll overwrites it, so a timeout
     * returns null and the caller's assertNotNull fails.
     */
    private static Fragment shown(MainDrawerActivity home, Class<?> type) {
        Fragment[] found = new Fragment[1];
        Host.runUntil(() -> {
            Fragment fragment = home.getSupportFragmentManager().findFragmentById(R.id.contain_frame);
            return (found[0] = type.isInstance(fragment) ? fragment : null) != null;
        });
        return found[0];
    }

    /**
     * Waits for the latest dialog to be showing and to contain the text anywhere in its view tree,
     * then returns that dialog so the caller can click its buttons.
     */
    private static Dialog dialogSaying(String text) {
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text)));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void homeStoresSettingsAndShowsTheIdleMapOrTheStoredTrip() throws Exception {
        MainDrawerActivity home = openHome(true).get();
        assertNotNull(shown(home, MapFragmentDriver.class));
        // getNextStartedService takes the first service from Robolectric's queue, so this checks
        // that the tracking service is the first one home starts.
        assertEquals(EberUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The admin email comes from settings the backend returned during launch and is read back
        // from preferences.
        assertEquals("support@teldalio.example", preferences().getAdminEmail());

        // A fresh activity with a saved last trip id opens the running trip instead of the idle
        // map.
        preferences().saveLastTripId(requestTrip());
        assertNotNull(shown(openHome(true).get(), TripFragment.class));
        // The last trip id is still saved here, so the NewTripFragment that follows shows that
        // pending new-trip data wins over a running trip.
        preferences().setNewTripData("{\"trip_id\":\"t1\"}");
        assertNotNull(shown(openHome(true).get(), NewTripFragment.class));
    }

    @Test
    public void homeAsksForAForcedUpdate() {
        // The backend reports a different provider version code and marks the update as forced, so
        // home must raise the update dialog on launch.
        backend.state.getAsJsonObject("admin_settings").addProperty("android_provider_app_version_code", "1.1.0");
        backend.state.getAsJsonObject("admin_settings").addProperty("is_android_provider_app_force_update", true);
        MainDrawerActivity home = openHome(true).get();
        // Declining a forced update finishes the activity instead of letting the driver continue.
        dialogSaying(home.getString(R.string.meg_update_app)).findViewById(R.id.btnNo).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void withoutPermissionTheDisclosureComesFirstThenTheRequest() {
        MainDrawerActivity home = openHome(false).get();
        String disclosure = home.getString(R.string.msg_location_prominent_disclosure, home.getString(R.string.app_name));
        // Until the disclosure's Next is clicked, no permission request is made; the request that
        // follows uses code 2 for both location permissions.
        dialogSaying(disclosure).findViewById(R.id.btnNext).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(FINE, COARSE), Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(FINE, COARSE);
        // Robolectric does not answer permission requests itself, so the grant is applied and the
        // result delivered by hand with the same request code and permissions.
        home.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(shown(home, MapFragmentDriver.class));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(EberUpdateService.class.getName(), service.getComponent().getClassName());
        // The action string is the one that makes the service start in the foreground.
        assertEquals("com.teldalio.driver.startforeground", service.getAction());
    }

    @Test
    public void aDenialLeadsToSettingsRationaleOrAppSettings() {
        MainDrawerActivity home = openHome(false).get();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        String[] both = {FINE, COARSE};
        // Case one: the rationale flag is true for fine location, so the dialog offers the app's
        // details settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        home.onRequestPermissionsResult(2, both, denied);
        dialogSaying(home.getString(R.string.msg_update_location_settings)).findViewById(R.id.btnYes).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivityForResult().intent.getAction());

        // Case two: fine reports no rationale and coarse does, so the retry dialog appears, and
        // its button requests code 2 again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, true);
        home.onRequestPermissionsResult(2, both, denied);
        Dialog rationale = dialogSaying(home.getString(R.string.msg_reason_for_permission_location));
        assertEquals(home.getString(R.string.text_re_try), ((TextView) rationale.findViewById(R.id.btnEnable)).getText().toString());
        rationale.findViewById(R.id.btnEnable).performClick();
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);

        // Case three: neither permission has a rationale, so only the app's settings page, opened
        // for result with code 2, can restore access.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(COARSE, false);
        home.onRequestPermissionsResult(2, both, denied);
        dialogSaying(home.getString(R.string.msg_permission_notification)).findViewById(R.id.btnEnable).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(2, settings.requestCode);
    }

    @Test
    public void missingOverlayGrantIsAskedFor() {
        ShadowSettings.setCanDrawOverlays(false);
        MainDrawerActivity home = openHome(true).get();
        dialogSaying(home.getString(R.string.msg_app_overlay_permission)).findViewById(R.id.btnEnable).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(home).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void menuOpensEachScreenAndBackClosesItThenAsksToExit() {
        MainDrawerActivity home = openHome(true).get();
        ViewGroup toolbar = home.findViewById(R.id.toolbar);
        // Clicks every ImageButton in the toolbar, which includes the navigation icon; the top
        // sheet must then be expanded with its dimmed background visible.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        TopSheetBehavior menu = TopSheetBehavior.from(home.findViewById(R.id.llDrawer));
        assertEquals(TopSheetBehavior.STATE_EXPANDED, menu.getState());
        assertEquals(View.VISIBLE, home.findViewById(R.id.llDrawerBg).getVisibility());

        RecyclerView items = home.findViewById(R.id.listViewDrawer);
        List<String> opened = new ArrayList<>();
        // Taps drawer rows 0 to 8 in turn and records the short class name of each started
        // activity; the expected list fixes the order of the menu.
        for (int position = 0; position < 9; position++) {
            Host.tap(items, position);
            opened.add(Host.nextStartedActivity().getComponent().getShortClassName());
        }
        assertEquals(Arrays.asList(".ProfileActivity", ".TripHistoryActivity", ".DocumentActivity", ".ShowReferralActivity",
                ".SettingActivity", ".EarningActivity", ".PaymentActivity", ".ContactUsActivity", ".BankDetailActivity"), opened);

        // The first back press only collapses the open menu; the second, with the menu closed,
        // asks to exit.
        home.onBackPressed();
        assertEquals(TopSheetBehavior.STATE_COLLAPSED, menu.getState());
        home.onBackPressed();
        dialogSaying(home.getString(R.string.text_exit_caps));
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToLanding() {
        MainDrawerActivity home = openHome(true).get();
        home.findViewById(R.id.btnLogOut).performClick();
        // After logout is confirmed, the app must return to MainActivity with an empty session
        // token.
        dialogSaying(home.getString(R.string.text_logout)).findViewById(R.id.btnYes).performClick();
        assertEquals(MainActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
        assertTrue(android.text.TextUtils.isEmpty(preferences().getSessionToken()));
    }

    @Test
    public void homeSmoothsFixesAndTheTrackingServiceSendsThemWhileAllowed() {
        MainDrawerActivity home = openHome(true).get();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The test's own filter receives the same two fixes as the activity, at the same 25 m/s.
        // Home's smoothed latitude must match it, not the raw 40.1.
        LocationFilter filter = new LocationFilter(25f);
        filter.process(40.0, -73.0, 10, 10_000);
        filter.process(40.1, -73.0, 10, 20_000);
        shadowOf(locations).simulateLocation(fix(40.0, -73.0, 10, 10_000));
        shadowOf(locations).simulateLocation(fix(40.1, -73.0, 10, 20_000));
        // The simulated fixes reach the activity through the main looper, so it is idled before
        // the comparison.
        ShadowLooper.idleMainLooper();
        assertEquals(filter.getLatitude(), home.currentLocation.getLatitude(), 1e-9);

        // A saved trip id makes the service treat the driver as on a trip, so its fixes are sent
        // to the backend and recorded locally.
        preferences().saveLastTripId("t1");
        // Starting with ACTION_START_FOREGROUND (flags 0, start id 1) must post a foreground
        // notification.
        EberUpdateService service = Robolectric.buildService(EberUpdateService.class,
                new Intent(EberUpdateService.ACTION_START_FOREGROUND)).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        shadowOf(locations).simulateLocation(fix(40.75, -73.99, 10, 30_000));
        JsonObject driver = backend.state.getAsJsonArray("drivers").get(0).getAsJsonObject();
        // The backend update is asynchronous, so the test waits until the driver record has a
        // location before checking it.
        assertTrue(Host.runUntil(() -> driver.has("location")));
        assertEquals(40.75, driver.getAsJsonArray("location").get(0).getAsDouble(), 0);
        // The local path holds this one point as latitude then longitude.
        assertEquals("[[40.75,-73.99]]", recorded().toString());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next fix is neither sent nor added, so the recorded path
        // stays at one point.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(locations).simulateLocation(fix(40.76, -73.98, 10, 40_000));
        ShadowLooper.idleMainLooper();
        assertEquals(1, recorded().length());
    }

    @Test
    public void filterFollowsFixesByTheirAccuracyAndTheTimeBetween() {
        LocationFilter filter = new LocationFilter(25f);
        // The first fix is taken as it is, because there is no estimate yet to weigh it against.
        filter.process(10, 20, 10, 0);
        assertEquals(10, filter.getLatitude(), 0);
        // Both fixes have 10 m accuracy (variance 100) and no time passes, so each gets half the
        // weight: (10 + 12) / 2 = 11. The variance halves to 50, which gives an accuracy of √50 =
        // 10/√2.
        filter.process(12, 20, 10, 0);
        assertEquals(11, filter.getLatitude(), 1e-9);
        assertEquals(10 / Math.sqrt(2), filter.getAccuracy(), 1e-4);
        // A much sharper fix pulls the longitude almost all the way: the expected 22 − 2/51 means
        // 20 + (50/51)·2. After this fix the variance is 50/51, the value the last check starts
        // from.
        filter.process(11, 22, 0.5f, 0);
        assertEquals(22 - 2 / 51.0, filter.getLongitude(), 1e-9);
        // ten seconds at 25 m/s widen the estimate by 6250 m² before the fix is weighed
        filter.process(0, 0, 10, 10_000);
        // The widened variance P = 50/51 + 6250 is weighed against 100 for the new fix, so
        // latitude 11 moves toward 0 by P/(P+100), leaving 11·100/(P+100).
        assertEquals(11 * 100 / (50 / 51.0 + 6250 + 100), filter.getLatitude(), 1e-9);
    }

    @Test
    public void aTripRequestReachesTheDriverThroughThePush() throws Exception {
        // The trip is created before the activity opens, so launch itself shows the idle map; the
        // pending request arrives only with the notification intent below.
        String tripId = requestTrip();
        ActivityController<MainDrawerActivity> controller = openHome(true);
        MainDrawerActivity home = controller.get();
        assertNotNull(shown(home, MapFragmentDriver.class));
        // newIntent with is_from_notification imitates the driver opening the push, which must
        // switch to the new-trip screen and store that trip's id.
        controller.newIntent(new Intent(app, MainDrawerActivity.class).putExtra("is_from_notification", true));
        assertNotNull(shown(home, NewTripFragment.class));
        assertEquals(tripId, preferences().getTripId());
    }

    @Test
    public void contactUsMailsAndCallsTheOperator() {
        preferences().setAdminEmail("support@teldalio.example");
        preferences().setAdminPhone("+15550100");
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        contact.findViewById(R.id.etAdminEmail).performClick();
        // The email field starts a mailto intent and the phone field starts a dial intent; neither
        // needs a matching app while activity checks are off.
        assertEquals("mailto:support@teldalio.example", shadowOf(app).getNextStartedActivity().getDataString());
        contact.findViewById(R.id.etAdminPhoneNo).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+15550100", call.getDataString());

        // With activity checks on, Robolectric resolves intents, and no app handles mailto, so the
        // screen must show its no-email-app toast instead.
        shadowOf(app).checkActivities(true);
        contact.findViewById(R.id.etAdminEmail).performClick();
        assertEquals(contact.getString(R.string.text_no_email_app), ShadowToast.getTextOfLatestToast());
    }

    /**
     * fetchLocations hands its result to a callback. The one-slot array returns that result, which
     * is only filled if the callback has run before fetchLocations returns.
     */
    private JSONArray recorded() {
        JSONArray[] path = new JSONArray[1];
        LocationApi.getInstance(app).fetchLocations(result -> path[0] = result);
        return path[0];
    }

    /**
     * Builds a GPS fix whose elapsed-realtime nanoseconds equal its time in milliseconds times
     * 1,000,000, so both clocks agree on the gap between fixes.
     */
    private static Location fix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000);
        return location;
    }

    /** A rider asks driver d1 for a trip, through the backend replacement as the rider app does. */
    private static String requestTrip() throws Exception {
        // The request names driver d1, the driver signed in before each test, so the trip is
        // offered to this device.
        String body = "{\"provider_id\":\"d1\",\"user_id\":\"u1\",\"source_location\":[40.7506,-73.9972]}";
        HttpURLConnection connection = (HttpURLConnection) new URL(AppConstants.BASE_URL + "api/createTripRequest").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // Closing the stream sends the body before the response is read; the answer's trip_id
        // becomes the test's trip id.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return com.google.gson.JsonParser.parseString(new String(connection.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject().get("trip_id").getAsString();
    }
}
