/*
 * Shows the invoice after a trip ends. When the view is created it sets the toolbar title and
 * button, then asks getTripStatus for the trip id stored in the session. On success it fills the
 * payment, distance, time, total, trip-type and minimum-fare views and a list of invoice lines
 * from ApiManager. It also copies the trip's time, distance and unit into the shared current trip,
 * and pressing the toolbar button hides it and moves to feedback.
 */
package app.driver.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;
import com.teldalio.driver.models.datamodels.CityType;
import com.teldalio.driver.models.datamodels.Trip;
import com.teldalio.driver.models.responsemodels.TripStatusResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;

import adapters.InvoiceAdapter;
import api.ProviderApi;
import api.RetrofitFactory;
import app.util.AppLogger;
import app.util.AppUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The invoice of the trip that has just ended, read from the stored trip's status. The toolbar's
 * button goes on to rating the rider.
 */
public class InvoiceFragment extends BaseDrawerFragment {

    /**
     * Kept from onCreateView so showInvoice can look up its views when the answer arrives.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_invoice, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity.setToolbarTitle(AppUtils.getText(activity, "text_invoice"));
        activity.setToolbarButton(AppUtils.getText(activity, "text_submit"), this);
        // Runs after the toolbar is set, so the submit button is already offered while the request
        // is pending or if it fails.
        fetchInvoice();
    }

    /** The toolbar's button: on to the rating. */
    @Override
    public void onClick(View view) {
        // Hidden so the toolbar no longer offers the button once the feedback step opens.
        view.setVisibility(View.GONE);
        activity.showFeedback();
    }

    private void fetchInvoice() {
        JSONObject request = new JSONObject();
        try {
            request.put("trip_id", activity.userSession.getTripId());
            request.put("provider_id", activity.userSession.getProviderId());
            request.put("token", activity.userSession.getSessionToken());
        } catch (JSONException e) {
            AppLogger.logException(tag, e);
            // Without a request nothing is fetched, and the views keep their layout defaults.
            return;
        }
        RetrofitFactory.getRetrofit().create(ProviderApi.class)
                .getTripStatus(RetrofitFactory.toJsonBody(request))
                .enqueue(new Callback<TripStatusResponse>() {
                    @Override
                    public void onResponse(Call<TripStatusResponse> call, Response<TripStatusResponse> response) {
                        // An answer that arrives after the fragment was removed is dropped. The
                        // rest reads response.body(), so it runs only when isValidResponse accepts
                        // the response.
                        if (!isAdded() || !activity.apiManager.isValidResponse(response)) return;
                        if (response.body().isSuccess()) {
                            showInvoice(response.body().getTrip(), response.body().getTripService());
                        } else {
                            AppUtils.showErrorToast(response.body().getErrorCode(), activity);
                        }
                    }

                    @Override
                    public void onFailure(Call<TripStatusResponse> call, Throwable t) {
                        // A failure is only logged: the invoice stays unfilled and the button
                        // still leads on.
                        AppLogger.logError(tag, t);
                    }
                });
    }

    private void showInvoice(Trip trip, CityType cityType) {
        NumberFormat currencyFormat = activity.apiManager.getCurrencyFormat(activity.userSession.getCurrencyCode());
        // Payment mode 1 means cash; every other value shows the card icon and text.
        boolean cash = trip.getPaymentMode() == 1;
        ((ImageView) rootView.findViewById(R.id.ivPaymentImage)).setImageDrawable(
                AppCompatResources.getDrawable(activity, cash ? R.drawable.cash : R.drawable.card));
        text(R.id.tvPaymentWith, AppUtils.getText(activity, cash ? "text_payment_with_cash" : "text_payment_with_card"));
        text(R.id.tvInvoiceNumber, trip.getInvoiceNumber());
        text(R.id.tvInvoiceDistance, activity.apiManager.decimalFormat.format(trip.getTotalDistance()) + " "
                + AppUtils.getUnitString(activity, trip.getUnit()));
        text(R.id.tvInvoiceTripTime, activity.apiManager.decimalFormat.format(trip.getTotalTime()) + " "
                + AppUtils.getText(activity, "text_unit_mins"));
        text(R.id.tvInvoiceTotal, currencyFormat.format(trip.getTotal()));
        int type = trip.getTripType();
        // Types 11, 12 and 13 get their own label ahead of the fixed-fare check, so a fixed-fare
        // type 12 trip shows the zone label. For any other type the label is the fixed-price one
        // only when the fare is fixed; otherwise it is null and the view is hidden.
        String typeText = type == 11 ? "text_airport_trip" : type == 12 ? "text_zone_trip" : type == 13 ? "text_city_trip"
                : trip.isFixedFare() ? "text_fixed_price" : null;
        rootView.findViewById(R.id.tvInvoiceTripType).setVisibility(typeText == null ? View.GONE : View.VISIBLE);
        if (typeText != null) text(R.id.tvInvoiceTripType, AppUtils.getText(activity, typeText));
        // Shown only for type 0 with the minimum fare used: a type 0 trip with getIsMinFareUsed()
        // 1 shows it, while a type 11 trip never does. The text is set either way from the city
        // type's minimum fare.
        rootView.findViewById(R.id.tvInvoiceMinFareApplied).setVisibility(trip.getIsMinFareUsed() == 1 && type == 0 ? View.VISIBLE : View.GONE);
        text(R.id.tvInvoiceMinFareApplied, AppUtils.getText(activity, "start_min_fare") + " "
                + currencyFormat.format(cityType.getMinFare()) + " " + AppUtils.getText(activity, "text_applied"));
        // the rating screen shows the trip's figures
        activity.currentTrip.setTotalTime(trip.getTotalTime());
        activity.currentTrip.setTotalDistance(trip.getTotalDistance());
        activity.currentTrip.setUnit(trip.getUnit());
        RecyclerView items = rootView.findViewById(R.id.rcvInvoice);
        items.setLayoutManager(new LinearLayoutManager(activity));
        // The item rows come from ApiManager.getInvoiceItems, formatted with the same currency
        // format as the total.
        items.setAdapter(new InvoiceAdapter(activity.apiManager.getInvoiceItems(activity, trip, cityType, currencyFormat)));
    }

    /**
     * Every id passed here must be a TextView in fragment_invoice, or the cast fails.
     */
    private void text(int id, String text) {
        ((TextView) rootView.findViewById(id)).setText(text);
    }
}
