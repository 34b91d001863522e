/*
 * Exercises the trip history, trip detail and daily earnings screens against the seeded backend
 * replacement, with driver d1 signed in before each test. Lists are checked row by row through
 * helpers that scroll or force a layout. Date pickers are driven by tapping the field and
 * confirming the latest dialog. backend.failing makes named calls fail, to check that the progress
 * dialog still closes. Backend entries are read and changed directly through entry, to check what
 * the screens sent or to refuse the session.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import api.ApiManager;
import app.util.AppUtils;
import app.util.PreferenceManager;
import backend.Host;

public class HistoryTest extends AppTestBase {

    /**
     * Seeded addresses as the screens print them: the pickup, the stop and the drop of trip 7.
     */
    private static final String MAIN = "12 Main Street, New York, NY 10001, United States";
    private static final String OAK = "5 Oak Avenue, New York, NY 10002, United States";
    private static final String PARK_PLACE = "100 Park Place, Brooklyn, NY 11217, United States";

    /** Driver d1 signed in, paid in US dollars. */
    @Before
    public void signIn() {
        // ApiManager is reset before each test, so it must be initialised before any screen makes
        // a request.
        ApiManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        // The backend token and the stored session token match, so requests are accepted until a
        // test changes the backend's token.
        entry("drivers", "d1").addProperty("token", "token-d1");
        PreferenceManager preferences = PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        preferences.setProviderId("d1");
        preferences.setSessionToken("token-d1");
        // The currency code gives the $ prefix on every amount asserted below.
        preferences.setCurrencyCode("USD");
    }

    @Test
    public void historyGroupsTripsUnderTheirDatesAndAddsTheNextPageAtTheEnd() {
        TripHistoryActivity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.history_recycler_view);
        // The first page holds the five newest trips: the 16th, the 15th, two of the 14th and one of the 12th.
        assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 9));
        // At the end of the list the next page comes; the 12th's other trips join its header.
        list.scrollToPosition(8);
        // Thirteen rows: trips 8 and 2 go under the 12th's existing header, then a new header for
        // the 10th comes with trip 1.
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 13));
        assertEquals(List.of(header("2025-03-16")), Host.texts(shown(list, 0)));
        // A trip row shows its number, fare, pickup and final drop; the stop is left out.
        assertEquals(List.of("Trip ID: 7", "$16.55", MAIN, PARK_PLACE), Host.texts(shown(list, 1)));
        // Rows 2 and 4 are both headers because the 15th has a single trip, at row 3.
        assertEquals(List.of(header("2025-03-15"), header("2025-03-14")), List.of(text(shown(list, 2)), text(shown(list, 4))));
        assertEquals(List.of(header("2025-03-12"), "Trip ID: 3", "Trip ID: 8", "Trip ID: 2"),
                List.of(text(shown(list, 7)), idOf(shown(list, 8)), idOf(shown(list, 9)), idOf(shown(list, 10))));
        assertEquals(List.of(header("2025-03-10"), "Trip ID: 1"), List.of(text(shown(list, 11)), idOf(shown(list, 12))));
        // shown has since scrolled to the last row and the count stays 13, so reaching the end
        // again adds nothing.
        assertEquals(13, list.getAdapter().getItemCount());

        // A tap opens the trip's detail.
        shown(list, 1).performClick();
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(TripHistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The extra carries the backend id h7, not the displayed number 7.
        assertEquals("h7", detail.getStringExtra("trip_id"));
        // Reading with a default of 0 makes the check fail if the extra is missing.
        assertEquals(1, detail.getIntExtra("unit", 0));
    }

    @Test
    public void dateFilterNeedsBothDatesAndRefreshClearsIt() {
        TripHistoryActivity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.history_recycler_view);
        assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 9));
        View search = history.findViewById(R.id.ivSearchHistory);
        // With neither date picked, search refuses with the generic message.
        search.performClick();
        assertEquals(history.getString(R.string.msg_plz_select_valid_date), ShadowToast.getTextOfLatestToast());
        // Opening the To picker before a From date is picked is refused.
        history.findViewById(R.id.rlToDate).performClick();
        assertEquals(history.getString(R.string.msg_plz_select_from_date), ShadowToast.getTextOfLatestToast());

        pickDate(history.findViewById(R.id.rlFromDate), 2025, Calendar.MARCH, 12);
        assertEquals("2025-03-12", ((TextView) history.findViewById(R.id.tvFromDate)).getText().toString());
        search.performClick();
        // A From date alone is still not enough to search.
        assertEquals(history.getString(R.string.msg_plz_select_to_date), ShadowToast.getTextOfLatestToast());
        pickDate(history.findViewById(R.id.rlToDate), 2025, Calendar.MARCH, 14);
        search.performClick();
        // The 14th and the 12th: two headers and five trips.
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 7));
        assertEquals(header("2025-03-14"), text(shown(list, 0)));
        assertEquals(header("2025-03-12"), text(shown(list, 3)));
        // Row 6 is the last row: a header, the 14th's two trips, a header, then trips 3, 8 and 2
        // of the 12th.
        assertEquals("Trip ID: 2", idOf(shown(list, 6)));

        // The toolbar icon refreshes the list, dropping the date range and reloading the first
        // page.
        history.findViewById(R.id.ivToolbarIcon).performClick();
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 9));
        assertEquals(history.getString(R.string.text_from), ((TextView) history.findViewById(R.id.tvFromDate)).getText().toString());

        // No trip in the range: the empty text shows.
        pickDate(history.findViewById(R.id.rlFromDate), 2025, Calendar.FEBRUARY, 1);
        pickDate(history.findViewById(R.id.rlToDate), 2025, Calendar.FEBRUARY, 2);
        search.performClick();
        TextView empty = history.findViewById(R.id.tvNoItemHistory);
        assertTrue(Host.runUntil(() -> empty.getVisibility() == View.VISIBLE));
        assertEquals(history.getString(R.string.msg_no_history_item), empty.getText().toString());
        // The list itself is hidden while the empty text shows.
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void tripDetailDrawsTheRouteShowsFaresAndInvoiceAndRatesTheRiderOnce() {
        TripHistoryDetailActivity detail = openDetail("h7");
        // The detail arrives asynchronously; waiting on the fare also waits for the rest of the
        // fields.
        assertTrue(Host.runUntil(() -> text(detail.findViewById(R.id.tvHistoryDetailCost)).equals("$16.55")));
        // The driver's earning is 80% of the fare: 16.55 × 0.8 = 13.24.
        assertEquals("$13.24", text(detail.findViewById(R.id.tvProviderEarning)));
        assertEquals("20.00 min", text(detail.findViewById(R.id.tvHistoryDetailTripTime)));
        assertEquals("7.20 km", text(detail.findViewById(R.id.tvHistoryDetailDistance)));
        // The date reads as an ordinal day followed by the month name.
        assertEquals("16th March", text(detail.findViewById(R.id.tvHistoryDetailDate)));
        assertEquals("Jamie Rivera", text(detail.findViewById(R.id.tvHistoryDetailClientName)));
        assertEquals("Trip ID: 7", text(detail.findViewById(R.id.tvHistoryTripNumber)));
        // The address list runs pickup, stop, drop, while the markers below come as pickup, drop,
        // stop.
        assertEquals(List.of(MAIN, OAK, PARK_PLACE), Host.texts(detail.findViewById(R.id.llFromAndTo)));

        // Pickup, drop and the stop on the map, the driven path, the camera on the route's middle.
        GoogleMap map = map(detail.findViewById(R.id.mapView));
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.markers) titles.add(marker.getTitle());
        assertEquals(List.of(detail.getString(R.string.text_pick_up_loc), detail.getString(R.string.text_drop_location),
                detail.getString(R.string.text_destination_stop)), titles);
        assertEquals(new LatLng(40.6795, -73.974), map.markers.get(1).getPosition());
        assertEquals(5, map.polylines.get(0).getPoints().size());
        // The camera centres on the midpoint of the route's corners: latitude (40.6795 + 40.7506)
        // / 2 = 40.71505, and longitude (−73.9972 − 73.974) / 2 = −73.9856.
        assertEquals(new LatLng((40.6795 + 40.7506) / 2, (-73.9972 + -73.974) / 2), map.getCameraPosition().target);

        // The invoice: base price, distance beyond 2 km at $1.50, minutes beyond 5 at $0.25.
        View invoiceButton = detail.findViewById(R.id.btnToolBar);
        assertEquals(detail.getString(R.string.text_invoice), text(invoiceButton));
        invoiceButton.performClick();
        Dialog invoice = ShadowDialog.getLatestDialog();
        RecyclerView lines = invoice.findViewById(R.id.rcvInvoice);
        // The base row names the included 2.00 km next to the $5.00 base price.
        assertEquals(List.of("Base price", "2.00 km", "$5.00"), Host.texts(row(lines, 0)));
        // 7.20 km driven less the 2.00 km included leaves 5.20 km, and 5.20 × $1.50 = $7.80.
        assertEquals(List.of("Distance cost", "$1.50/km", "$7.80"), Host.texts(row(lines, 1)));
        // 20 minutes less the 5 included leaves 15, and 15 × $0.25 = $3.75.
        assertEquals(List.of("Time cost", "$0.25/min", "$3.75"), Host.texts(row(lines, 2)));
        // $5.00 + $7.80 + $3.75 = $16.55, the same fare the screen shows.
        assertEquals("$16.55", text(invoice.findViewById(R.id.tvInvoiceTotal)));
        assertEquals("INV7", text(invoice.findViewById(R.id.tvInvoiceNumber)));
        assertEquals(detail.getString(R.string.text_payment_with_cash), text(invoice.findViewById(R.id.tvPaymentWith)));
        invoice.dismiss();

        // No stars are refused; four stars are sent, and the entry goes.
        View rate = detail.findViewById(R.id.llHistoryRate);
        assertEquals(View.VISIBLE, rate.getVisibility());
        rate.performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        feedback.findViewById(R.id.btnDialogSubmitFeedback).performClick();
        // Submitting with zero stars shows this toast, and the same dialog's fields are then
        // filled in.
        assertEquals(detail.getString(R.string.msg_give_ratting), ShadowToast.getTextOfLatestToast());
        ((RatingBar) feedback.findViewById(R.id.feedbackDialogRatingBar)).setRating(4);
        ((TextView) feedback.findViewById(R.id.etDialogComment)).setText("Kind rider");
        feedback.findViewById(R.id.btnDialogSubmitFeedback).performClick();
        assertTrue(Host.runUntil(() -> rate.getVisibility() == View.GONE));
        assertEquals(detail.getString(R.string.text_succesfully_rated), ShadowToast.getTextOfLatestToast());
        // The backend marks the trip as rated with 1.
        assertEquals(1, entry("trips", "h7").get("is_user_rated").getAsInt());
        // The expected value treats the rider's 4.5 as the mean of two ratings: (4.5 × 2 + 4) / 3
        // = 13 / 3 ≈ 4.3333.
        assertEquals((4.5 * 2 + 4) / 3, entry("riders", "u1").get("rate").getAsDouble(), 1e-9);
    }

    @Test
    public void cancelledTripHasNeitherRatingNorInvoice() {
        TripHistoryDetailActivity cancelled = openDetail("h8");
        assertTrue(Host.runUntil(() -> text(cancelled.findViewById(R.id.tvHistoryTripNumber)).equals("Trip ID: 8")));
        // Trip h8 is cancelled, so there is nothing to rate.
        assertEquals(View.GONE, cancelled.findViewById(R.id.llHistoryRate).getVisibility());
        // btnToolBar carries the invoice, so hiding it means there is no invoice.
        assertEquals(View.GONE, cancelled.findViewById(R.id.btnToolBar).getVisibility());
    }

    @Test
    public void earningsOfAPickedDayAddUpItsCompletedTrips() {
        EarningActivity earnings = Robolectric.buildActivity(EarningActivity.class).setup().get();
        // The total view may be missing until its layout is in, hence the null check; for today,
        // the seeded backend yields $0.00.
        assertTrue(Host.runUntil(() -> earnings.findViewById(R.id.tvTripTotal) != null
                && text(earnings.findViewById(R.id.tvTripTotal)).equals("$0.00")));
        Calendar today = Calendar.getInstance();
        // The expected label is built with the ordinal helper and ApiManager's month format, so it
        // tracks the current day.
        assertEquals(AppUtils.toOrdinal(today.get(Calendar.DAY_OF_MONTH)) + ApiManager.getInstance().monthFormat.format(today.getTime()),
                text(earnings.findViewById(R.id.tvTripDate)));

        pickDate(earnings.findViewById(R.id.tvTripDate), 2025, Calendar.MARCH, 14);
        // $29.00 is the two trips' driver earnings: $17.60 + $11.40.
        assertTrue(Host.runUntil(() -> text(earnings.findViewById(R.id.tvTripTotal)).equals("$29.00")));
        assertEquals("14th March", text(earnings.findViewById(R.id.tvTripDate)));
        RecyclerView analytics = earnings.findViewById(R.id.rcvProviderAnalytic);
        assertEquals(List.of("2", "Trip no."), Host.texts(row(analytics, 0)));
        // The total is the sum of the fares: $22.00 + $14.25 = $36.25.
        assertEquals(List.of("$36.25", "Total"), Host.texts(row(analytics, 1)));
        // Cash kept by the driver, the wallet's share (earnings less cash) and the earnings.
        assertEquals(List.of("$22.00", "$7.00", "$29.00"), Host.texts(row(earnings.findViewById(R.id.rcvOrderEarning), 0)));
        RecyclerView trips = earnings.findViewById(R.id.rcvOrders);
        // Each trip row holds the number, payment method, fare and the driver's 80% share, e.g.
        // $22.00 × 0.8 = $17.60.
        assertEquals(List.of("5", "Cash", "$22.00", "$17.60"), Host.texts(row(trips, 0)));
        assertEquals(List.of("4", "Card", "$14.25", "$11.40"), Host.texts(row(trips, 1)));

        // A refused session hides the figures.
        entry("drivers", "d1").addProperty("token", "other");
        // With the backend token changed, the stored session token no longer matches, so the
        // request for the 15th is refused.
        pickDate(earnings.findViewById(R.id.tvTripDate), 2025, Calendar.MARCH, 15);
        assertTrue(Host.runUntil(() -> earnings.findViewById(R.id.llData).getVisibility() == View.GONE));
    }

    @Test
    public void aFailedHistoryRequestClosesItsProgress() {
        // backend.failing names the call to fail, so the history request fails.
        backend.failing.put("getTripHistory", 0);
        Robolectric.buildActivity(TripHistoryActivity.class).setup();
        // The progress opened for the request must close even though no data arrives.
        assertTrue(Host.runUntil(() -> !progressShowing()));
    }

    @Test
    public void theLanguagePacksFromAndToLabelsMeanNoDatePicked() {
        JsonObject pack = new JsonObject();
        Context app = RuntimeEnvironment.getApplication();
        // Every public field of LanguageModel that has a string resource of the same name gets the
        // app's own text. getIdentifier returns 0 for the rest, and those are left out.
        for (Field text : LanguageModel.class.getFields()) {
            int resource = app.getResources().getIdentifier(text.getName(), "string", app.getPackageName());
            if (resource != 0) pack.addProperty(text.getName(), app.getString(resource));
        }
        // Only the From and To labels differ from the resources.
        pack.addProperty("text_from", "Du");
        pack.addProperty("text_to", "Au");
        PreferenceManager.getInstance(app).setLanguageJson(pack.toString());
        TripHistoryActivity history = Robolectric.buildActivity(TripHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.history_recycler_view);
        assertTrue(Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 9));
        // The From label comes from the pack, not from the resource.
        assertEquals("Du", text(history.findViewById(R.id.tvFromDate)));
        history.findViewById(R.id.ivSearchHistory).performClick();
        // Search still refuses, so the pack's label is taken to mean no date was picked.
        assertEquals(history.getString(R.string.msg_plz_select_valid_date), ShadowToast.getTextOfLatestToast());
        // Scrolling to the end asks for the next page, unfiltered.
        list.scrollToPosition(8);
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 13));
    }

    @Test
    public void gpsAndConnectionEachShowTheirOwnDialogOnHistory() {
        Robolectric.buildActivity(TripHistoryActivity.class).setup();
        Context app = RuntimeEnvironment.getApplication();
        // GPS goes off first, then the connection, so two dialogs are up at once.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Idling runs the receivers that the broadcast queued on the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog gpsDialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_gps_enable), text(gpsDialog.findViewById(R.id.tvDialogMessageEnable)));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog internetDialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_internet_enable), text(internetDialog.findViewById(R.id.tvDialogMessageEnable)));
        assertTrue(internetDialog.isShowing());
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The connection coming back closes only the internet dialog; GPS is still off, so its
        // dialog stays.
        assertFalse(internetDialog.isShowing());
        assertTrue(gpsDialog.isShowing());
    }

    @Test
    public void failedDetailAndRatingRequestsCloseTheirProgress() {
        backend.failing.put("getTripDetail", 0);
        openDetail("h7");
        assertTrue(Host.runUntil(() -> !progressShowing()));

        // Cleared so that the second detail loads; after that, only the rating request fails.
        backend.failing.clear();
        TripHistoryDetailActivity detail = openDetail("h7");
        assertTrue(Host.runUntil(() -> text(detail.findViewById(R.id.tvHistoryTripNumber)).equals("Trip ID: 7")));
        backend.failing.put("giveRating", 0);
        detail.findViewById(R.id.llHistoryRate).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((RatingBar) feedback.findViewById(R.id.feedbackDialogRatingBar)).setRating(4);
        feedback.findViewById(R.id.btnDialogSubmitFeedback).performClick();
        // Checked at once after submit, while the rating request is still pending and its progress
        // is up.
        assertTrue(progressShowing());
        assertTrue(Host.runUntil(() -> !progressShowing()));
        // A failed rating leaves the rate entry visible, unlike the successful one, which hides
        // it.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.llHistoryRate).getVisibility());
    }

    @Test
    public void aFailedEarningsRequestClosesItsProgress() {
        backend.failing.put("getDailyEarningDetail", 0);
        Robolectric.buildActivity(EarningActivity.class).setup();
        assertTrue(Host.runUntil(() -> !progressShowing()));
    }

    private TripHistoryDetailActivity openDetail(String tripId) {
        // The same extras that a tap on a history row sends: the backend trip id and unit 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripHistoryDetailActivity.class)
                .putExtra("trip_id", tripId).putExtra("unit", 1);
        return Robolectric.buildActivity(TripHistoryDetailActivity.class, intent).setup().get();
    }

    /** The entry of the backend's array with this id. */
    private JsonObject entry(String array, String id) {
        // Scans the array for a matching _id and returns null when there is none. The entries are
        // the backend's live JSON, so changes made to them reach the backend.
        for (JsonElement entry : backend.state.getAsJsonArray(array)) {
            if (entry.getAsJsonObject().get("_id").getAsString().equals(id)) return entry.getAsJsonObject();
        }
        return null;
    }

    /** The header text of a day (yyyy-MM-dd). */
    private static String header(String day) {
        try {
            // Parses yyyy-MM-dd with ApiManager's dateFormat and reformats it with its
            // dateHeaderFormat, so the expected header tracks those formats; a bad day string
            // fails the test.
            return ApiManager.getInstance().dateHeaderFormat.format(ApiManager.getInstance().dateFormat.parse(day));
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks a date in the picker that a tap on the view opens. */
    private static void pickDate(View view, int year, int month, int day) {
        view.performClick();
        // The tap must have opened a DatePickerDialog, which is then the latest dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        // The positive button's click delivers the picked date to the dialog's date-set listener,
        // as a user's OK would.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        picker.dismiss();
    }

    private static GoogleMap map(MapView mapView) {
        // A one-element array, since the lambda can only write through an effectively final
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(googleMap -> map[0] = googleMap);
        // getMapAsync calls back later, so the test waits for it.
        assertTrue(Host.runUntil(() -> map[0] != null));
        return map[0];
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String idOf(View row) {
        return text(row.findViewById(R.id.tvHistoryTripId));
    }

    /** A row of the trip history, scrolled into the screen's view. */
    private static View shown(RecyclerView list, int position) {
        // Rows off screen have no view, so the list is scrolled first and the test waits for the
        // layout to place the row.
        list.scrollToPosition(position);
        assertTrue(Host.runUntil(() -> list.getLayoutManager().findViewByPosition(position) != null));
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** A list's row, laid out as on a phone screen. */
    private static View row(RecyclerView list, int position) {
        // Measuring and laying out at a fixed 480 × 800 makes the list bind its rows now, without
        // waiting for a layout pass; otherwise findViewByPosition can return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }
}
