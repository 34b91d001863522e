/*
 * Exercises SettingActivity against the test backend: sound, heat map and notification switches,
 * the going-home switch with its home address picker, the spoken-language list, and the app
 * language picker. Before each test driver d1 signs in through the real ProviderApi login and
 * ApiManager.validateData, so the session is the one the app itself stores, and going home is
 * allowed. Helpers open the screen, read view text, lay lists out at a fixed size so their rows
 * exist, and null static fields to imitate a new start of the app. Backend state, read through
 * driver(), shows what the screen sent.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.teldalio.driver.models.singleton.CurrentTrip;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import adapters.AutocompleteAdapter;
import api.ApiManager;
import api.ProviderApi;
import api.RetrofitFactory;
import app.util.PreferenceManager;
import backend.Backend;
import backend.Host;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class SettingsTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();
    private PreferenceManager preferences;

    /** Driver d1 signed in (spoken languages from the backend's provider data), going home allowed by the admin. */
    @Before
    public void signIn() throws Exception {
        // ApiManager must be initialized with the context before validateData can process the
        // login body.
        ApiManager.getInstance().initialize(context);
        JSONObject login = new JSONObject().put("email", "alex@teldalio.example").put("password", "secret12").put("login_by", "manual");
        // The second argument and the result come from ApiManager; the test only needs a
        // successful login to have stored the session.
        assertTrue(ApiManager.getInstance().validateData(RetrofitFactory.getRetrofit().create(ProviderApi.class)
                .loginProvider(RetrofitFactory.toJsonBody(login)).execute().body(), true));
        preferences = PreferenceManager.getInstance(context);
        // Without this the going-home row is hidden, as the admin test further down shows.
        preferences.setGoingToHomeEnabled(true);
    }

    private JsonObject driver() {
        // The first entry of the seeded drivers array; the assertions treat it as the signed-in
        // driver d1.
        return backend.state.getAsJsonArray("drivers").get(0).getAsJsonObject();
    }

    private static SettingActivity open() {
        // setup takes the activity through create, start and resume, so views and listeners are
        // ready.
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void switchesAreStoredAndReadBackWhenTheScreenOpensAgain() {
        // The controller is kept so this instance can be destroyed before the screen is opened a
        // second time.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity settings = controller.get();
        assertEquals(context.getString(R.string.text_request_sound), text(settings.findViewById(R.id.stRequestAlert)));
        assertEquals("1.0.0", text(settings.findViewById(R.id.tvVersion)));
        // the push notification row is for Android 7 and older only
        assertEquals(View.GONE, settings.findViewById(R.id.llNotification).getVisibility());
        // Each of the four switches is clicked once, flipping it from its starting state; the
        // asserts below give the results.
        for (int id : new int[]{R.id.switchRequestSound, R.id.switchPickUpSound, R.id.switchHeatMap, R.id.switchPushNotificationSound}) {
            settings.findViewById(id).performClick();
        }
        assertFalse(preferences.isRequestSoundEnabled());
        assertFalse(preferences.isPickUpSoundEnabled());
        assertTrue(preferences.isHeatMapEnabled());
        assertFalse(preferences.isPushNotificationEnabled());
        // Destroying the first instance ensures the second screen reads the switches from
        // preferences and not from live views.
        controller.pause().stop().destroy();

        SettingActivity again = open();
        assertFalse(((CompoundButton) again.findViewById(R.id.switchRequestSound)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.switchPickUpSound)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.switchHeatMap)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.switchPushNotificationSound)).isChecked());
    }

    @Test
    public void goingHomeSwitchFollowsTheServersAnswer() {
        SettingActivity settings = open();
        View address = settings.findViewById(R.id.etHomeAddress);
        assertEquals(View.GONE, address.getVisibility());

        settings.findViewById(R.id.switchGoingToHome).performClick();
        // The preference changes only after the server answers, so the test waits for the value 1.
        assertTrue(Host.runUntil(() -> preferences.getGoingToHome() == 1));
        assertEquals(1, driver().get("is_go_home").getAsInt());
        assertEquals(View.VISIBLE, address.getVisibility());
        assertTrue(address.isEnabled());

        settings.findViewById(R.id.switchGoingToHome).performClick();
        assertTrue(Host.runUntil(() -> preferences.getGoingToHome() == 0));
        assertEquals(0, driver().get("is_go_home").getAsInt());
        assertEquals(View.GONE, address.getVisibility());
    }

    @Test
    public void goingHomeRefusalShowsTheServersErrorAndKeepsTheStoredState() {
        // A token the stored session does not hold makes the backend refuse the going-home
        // request.
        driver().addProperty("token", "another device");
        SettingActivity settings = open();
        settings.findViewById(R.id.switchGoingToHome).performClick();
        assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(context.getString(R.string.error_code_451), ShadowToast.getTextOfLatestToast());
        assertEquals(0, preferences.getGoingToHome());
        // the address field follows the value asked for
        assertEquals(View.VISIBLE, settings.findViewById(R.id.etHomeAddress).getVisibility());
    }

    @Test
    public void goingHomeRowShowsOnlyWhenTheAdminAllowsIt() {
        preferences.setGoingToHomeEnabled(false);
        // The row's visibility depends on the admin flag read when the screen opens.
        assertEquals(View.GONE, open().findViewById(R.id.llGoingToHome).getVisibility());
    }

    /** The going-home switch on with no home address yet, Places as the splash leaves it. */
    private Dialog openAddressPicker(double latitude, double longitude) {
        // Going home is already on, so the address field is visible and opens the picker.
        preferences.setGoingToHome(1);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Running the splash first leaves Places and the rest of the app state as a normal start
        // would.
        assertEquals(MainDrawerActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
        // The permission is granted before the location is set, so the picker may read the device
        // position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // The picker's map is expected to start at this last known GPS position, as the camera
        // checks in the tests show.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        open().findViewById(R.id.etHomeAddress).performClick();
        // The picker is a dialog, so it is taken as the latest dialog shown.
        return ShadowDialog.getLatestDialog();
    }

    private static GoogleMap map(Dialog picker) {
        // A one-element array lets the callback store the map, since a lambda can only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) picker.findViewById(R.id.favAddressMapView)).getMapAsync(ready -> map[0] = ready);
        Host.runUntil(() -> map[0] != null);
        return map[0];
    }

    /** Something the app held in memory, gone as in a new start of the app. */
    private static void forget(Class<?> owner, String field) throws Exception {
        Field holder = owner.getDeclaredField(field);
        holder.setAccessible(true);
        // Passing null as the target works only for a static field; an instance field here would
        // throw NullPointerException.
        holder.set(null, null);
    }

    @Test
    public void homeAddressPickerSuggestsOnTheFirstRun() throws Exception {
        // With no Places key held in memory, the test checks suggestions still arrive when the
        // picker is the first to need Places.
        forget(Places.class, "apiKey");
        AutoCompleteTextView input = openAddressPicker(40.7500, -73.9970).findViewById(R.id.acFavAddress);
        assertTrue(Host.runUntil(() -> input.getAdapter() != null));
        input.requestFocus();
        input.setText("main street");
        // Two suggestions are expected for the text main street.
        assertTrue(Host.runUntil(() -> input.getAdapter().getCount() == 2));
    }

    @Test
    public void homeAddressIsChosenFromSuggestionsAndSaved() {
        Dialog picker = openAddressPicker(40.7500, -73.9970);
        GoogleMap map = map(picker);
        // The map first centres on the last known location given to openAddressPicker.
        assertTrue(Host.runUntil(() -> map.getCameraPosition().target.equals(new LatLng(40.7500, -73.9970))));

        AutoCompleteTextView input = picker.findViewById(R.id.acFavAddress);
        input.requestFocus();
        input.setText("main street");
        // the nearer of the two Main Streets comes first
        assertTrue(Host.runUntil(() -> input.getAdapter().getCount() == 2));
        // getFullText(null) applies no character style, giving the plain address text.
        assertEquals("12 Main Street, New York, NY 10001, United States", ((AutocompleteAdapter) input.getAdapter()).getItem(0).getFullText(null).toString());
        // the first suggestion of the drop-down is chosen
        input.showDropDown();
        // Idling the main looper lets the drop-down list be built before a row is selected and
        // again before completion reads it.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        input.setListSelection(0);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        input.performCompletion();
        // The camera moves from the device position to the chosen place, 40.7506, -73.9972.
        assertTrue(Host.runUntil(() -> map.getCameraPosition().target.equals(new LatLng(40.7506, -73.9972))));

        picker.findViewById(R.id.btnConfirmFavAddress).performClick();
        // Confirming closes the picker at once, while the save goes on in the background.
        assertFalse(picker.isShowing());
        assertTrue(Host.runUntil(() -> driver().has("home_address")));
        assertEquals("12 Main Street, New York, NY 10001, United States", driver().get("home_address").getAsString());
        // home_location holds latitude at index 0 and longitude at index 1, compared within 1e-9.
        JsonArray home = driver().getAsJsonArray("home_location");
        assertEquals(40.7506, home.get(0).getAsDouble(), 1e-9);
        assertEquals(-73.9972, home.get(1).getAsDouble(), 1e-9);
        // The stored address is updated after the server answers, so the test waits for it.
        assertTrue(Host.runUntil(() -> preferences.getHomeAddress().startsWith("12 Main Street")));
        assertEquals(1, preferences.getGoingToHome());
        // the saved address stays open to change when Settings opens again
        assertTrue(open().findViewById(R.id.etHomeAddress).isEnabled());
    }

    @Test
    public void myLocationButtonGivesTheAddressOfTheMapCentre() {
        Dialog picker = openAddressPicker(40.7467, -73.9823);
        GoogleMap map = map(picker);
        assertTrue(Host.runUntil(() -> map.getCameraPosition().target.equals(new LatLng(40.7467, -73.9823))));
        // The button press should fill the input with the address of the map centre, which arrives
        // asynchronously.
        map.clickMyLocationButton();
        TextView input = picker.findViewById(R.id.acFavAddress);
        assertTrue(Host.runUntil(() -> input.length() > 0));
        assertEquals("1 Park Avenue, New York, NY 10016, United States", text(input));

        picker.findViewById(R.id.btnConfirmFavAddress).performClick();
        assertTrue(Host.runUntil(() -> driver().has("home_address")));
        // The saved latitude equals the map centre from which the address was taken.
        assertEquals(40.7467, driver().getAsJsonArray("home_location").get(0).getAsDouble(), 1e-9);
    }

    /** A list laid out on a 480 x 800 screen. */
    private static RecyclerView laidOut(RecyclerView list) {
        // Exact 480 by 800 specs followed by layout make the layout manager create row views;
        // without them findViewByPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static RecyclerView languages(SettingActivity settings) {
        RecyclerView list = settings.findViewById(R.id.rcvSpeakingLanguage);
        // The adapter is set only after the language list is loaded, hence the wait.
        assertTrue(Host.runUntil(() -> list.getAdapter() != null));
        return laidOut(list);
    }

    private static CheckBox row(RecyclerView list, int position) {
        // Each row view is itself the CheckBox, so the view at a position is cast directly.
        return (CheckBox) list.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void spokenLanguagesAreListedTickedAndSaved() throws Exception {
        SettingActivity settings = open();
        RecyclerView list = languages(settings);
        // Four languages are listed, English first and ticked, the third unticked.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("English", text(row(list, 0)));
        assertTrue(row(list, 0).isChecked());
        assertFalse(row(list, 2).isChecked());

        // Ticking the third row and pressing the toolbar icon saves the selection and closes the
        // screen.
        row(list, 2).performClick();
        settings.findViewById(R.id.ivToolbarIcon).performClick();
        assertTrue(Host.runUntil(settings::isFinishing));
        // The JSON text is compared exactly, so both the ids and their order must match.
        assertEquals("[\"l1\",\"l3\"]", driver().get("languages").toString());

        // Settings shows the saved languages when it opens again, and after a restart
        assertTrue(row(languages(open()), 2).isChecked());
        // Clearing the CurrentTrip singleton means the restarted screen cannot rely on languages
        // held in memory.
        forget(CurrentTrip.class, "instance");
        RecyclerView restarted = languages(open());
        assertTrue(row(restarted, 0).isChecked() && row(restarted, 2).isChecked());
    }

    @Test
    public void failedSavesCloseTheProgressDialogAndAnHttpErrorKeepsTheScreen() {
        // Both the going-home and the settings requests are made to fail, with 0 as their entry.
        backend.failing.put("toggleGoHome", 0);
        backend.failing.put("updateProviderSetting", 0);
        SettingActivity settings = open();
        RecyclerView list = languages(settings);
        settings.findViewById(R.id.switchGoingToHome).performClick();
        // The dialog shows right after the click and must close after the failure.
        assertTrue(progressShowing());
        assertTrue(Host.runUntil(() -> !progressShowing()));

        row(list, 2).performClick();
        settings.findViewById(R.id.ivToolbarIcon).performClick();
        Dialog saving = ShadowDialog.getLatestDialog();
        assertTrue(saving.isShowing());
        assertTrue(Host.runUntil(() -> !saving.isShowing()));

        // The entry 500 is what the test name calls an HTTP error; with it the screen must stay
        // open and show a toast.
        backend.failing.put("updateProviderSetting", 500);
        settings.findViewById(R.id.ivToolbarIcon).performClick();
        assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null));
        assertFalse(settings.isFinishing());
        // Neither failed save changed the backend, so only the original language remains.
        assertEquals("[\"l1\"]", driver().get("languages").toString());
    }

    @Test
    public void savingNoSpokenLanguageIsRefusedOnTheScreen() {
        SettingActivity settings = open();
        RecyclerView list = languages(settings);
        // Unticking English leaves no language ticked, which the screen refuses before sending
        // anything.
        row(list, 0).performClick();
        settings.findViewById(R.id.ivToolbarIcon).performClick();
        assertEquals(context.getString(R.string.msg_plz_select_at_one_language), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertEquals("[\"l1\"]", driver().get("languages").toString());
    }

    /** Taps a row of the app language picker the way a finger does. */
    private static void chooseAppLanguage(SettingActivity settings, int position) {
        settings.findViewById(R.id.llLanguage).performClick();
        // The dialog's list is laid out like the settings list so its rows can be found.
        RecyclerView list = laidOut(ShadowDialog.getLatestDialog().findViewById(R.id.rcvLanguage));
        View row = list.getLayoutManager().findViewByPosition(position);
        // The tap goes to the row's centre; for example a row at top 0 and 100 pixels high gives y
        // 50.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart go through the list's touch dispatch, not
        // through a direct click on the row.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void anotherAppLanguageRestartsAtTheSplashWithItsPack() throws Exception {
        SettingActivity settings = open();
        assertEquals("English", text(settings.findViewById(R.id.tvLanguage)));
        chooseAppLanguage(settings, 1);
        // The second row of the picker holds the fr language.
        assertEquals("fr", preferences.getLanguageCode());
        assertTrue(settings.isFinishing());
        // A new language finishes Settings and restarts the app at the splash screen.
        Intent splash = Host.nextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());

        Host.open(splash);
        // The expected French title is read from the backend's own language pack, so the check
        // follows that file.
        String frenchTitle = Backend.resource("language_fr.json").get("text_heat_map").getAsString();
        // The splash fetches and stores the pack asynchronously; the test waits until it contains
        // that title.
        assertTrue(Host.runUntil(() -> String.valueOf(preferences.getLanguageJson()).contains(frenchTitle)));
        SettingActivity french = open();
        assertEquals(frenchTitle, text(french.findViewById(R.id.stHeatMap)));
        assertEquals("Français", text(french.findViewById(R.id.tvLanguage)));
    }

    @Test
    public void theSameAppLanguageKeepsTheScreen() {
        SettingActivity settings = open();
        chooseAppLanguage(settings, 0);
        // Picking the row of the current language keeps the code en, closes the picker and starts
        // nothing.
        assertEquals("en", preferences.getLanguageCode());
        assertFalse(settings.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
