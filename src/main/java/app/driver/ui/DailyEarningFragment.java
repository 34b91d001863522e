/*
 * Shows one day's earnings for the provider and lets the user pick another day. onCreateView binds
 * the views, then onActivityCreated sets the label texts, loads today's figures and installs the
 * date listener. Each load posts the provider id, session token and chosen date to the daily
 * earning endpoint. A successful reply clears and refills three shared lists, rebuilds the three
 * recycler adapters over them and shows the day total. Picking a date resets the calendar, updates
 * the date label and reloads.
 */
package app.driver.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.teldalio.driver.EarningActivity;
import com.teldalio.driver.R;
import com.teldalio.driver.components.MyAppTitleFontTextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.datamodels.Analytic;
import com.teldalio.driver.models.datamodels.EarningData;
import com.teldalio.driver.models.datamodels.TripsEarning;
import com.teldalio.driver.models.responsemodels.EarningResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import adapters.AnalyticAdapter;
import adapters.DayEarningAdapter;
import adapters.TripsAdapter;

import api.ProviderApi;
import api.RetrofitFactory;

import app.util.AppLogger;
import app.util.AppUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyEarningFragment extends Fragment implements View.OnClickListener {

    public MyFontTextView tripDateView;
    private EarningActivity earningActivity;
    /**
     * Created once in onActivityCreated and reused for every load; each successful reply clears
     * and refills these lists in place before new adapters are built over them.
     */
    private ArrayList<ArrayList<EarningData>> dayOrderGroups;
    private ArrayList<Analytic> analyticsList;
    private List<TripsEarning> tripsList;
    private MyAppTitleFontTextView tripTotalView;
    private RecyclerView orderRecycler, analyticRecycler, ordersRecycler;
    private LinearLayout dataLayout;
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener dateListener;
    /**
     * Today's day, month and year, captured in onActivityCreated; they set where the date picker
     * opens, and onDateSet does not change them, so the picker keeps opening on that day.
     */
    private int dayOfMonth, monthOfYear, yearValue;
    MyAppTitleFontTextView statisticsTitle;
    MyAppTitleFontTextView tripEarningTitle;
    MyFontTextView tripNumberLabel;
    MyFontTextView paymentsLabel;
    MyFontTextView totalLabel;
    MyFontTextView profitLabel;
    MyFontTextView cashLabel;
    MyFontTextView walletLabel;
    MyFontTextView earnLabel;
    LanguageModel languageModel;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so every view field used below is already bound; the cast
        // requires the host to be an EarningActivity.
        earningActivity = (EarningActivity) getActivity();
        calendar = Calendar.getInstance();

        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        monthOfYear = calendar.get(Calendar.MONTH);
        yearValue = calendar.get(Calendar.YEAR);
        dayOrderGroups = new ArrayList<>();
        analyticsList = new ArrayList<>();
        tripsList = new ArrayList<>();
        Gson gson = new Gson();
        // Language texts come from a JSON string in the user session; when Gson yields null, the
        // else branch takes the same labels from the bundled string resources.
        languageModel = gson.fromJson(earningActivity.userSession.getLanguageJson(), LanguageModel.class);
        if (languageModel != null) {
            statisticsTitle.setText(languageModel.text_statistics);
            tripEarningTitle.setText(languageModel.text_trip_earning);
            tripNumberLabel.setText(languageModel.text_trip_number);
            paymentsLabel.setText(languageModel.text_payments);
            totalLabel.setText(languageModel.text_total);
            profitLabel.setText(languageModel.text_profit);
            cashLabel.setText(languageModel.text_cash);
            walletLabel.setText(languageModel.text_wallet);
            earnLabel.setText(languageModel.text_earn);
        } else {
            statisticsTitle.setText(getResources().getString(R.string.text_statistics));
            tripEarningTitle.setText(getResources().getString(R.string.text_trip_earning));
            tripNumberLabel.setText(getResources().getString(R.string.text_trip_number));
            paymentsLabel.setText(getResources().getString(R.string.text_payments));
            totalLabel.setText(getResources().getString(R.string.text_total));
            profitLabel.setText(getResources().getString(R.string.text_profit));
            cashLabel.setText(getResources().getString(R.string.text_cash));
            walletLabel.setText(getResources().getString(R.string.text_wallet));
            earnLabel.setText(getResources().getString(R.string.text_earn));
        }

        // Loads and labels the current day first, so the screen has data before the user opens the
        // picker.
        loadEarnings(new Date());
        showDate(new Date());
        tripDateView.setOnClickListener(this);

        // Kept in a field because showDatePicker passes it to each new DatePickerDialog it builds.
        dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Clearing first resets the hour, minute, second and millisecond fields, so
                // getTime returns the start of the picked day instead of carrying over the current
                // time of day.
                calendar.clear();
                calendar.set(year, month, dayOfMonth);
                showDate(calendar.getTime());
                loadEarnings(calendar.getTime());
            }
        };
    }

    private void setupAnalyticsList() {
        analyticRecycler.setLayoutManager(new GridLayoutManager(earningActivity, 2, GridLayoutManager.VERTICAL, false));
        // Setup runs after every successful load, so this guard keeps repeated loads from stacking
        // another divider on the same recycler.
        if (analyticRecycler.getItemDecorationCount() == 0)
            analyticRecycler.addItemDecoration(new DividerItemDecoration(earningActivity, DividerItemDecoration.HORIZONTAL));
        analyticRecycler.setAdapter(new AnalyticAdapter(analyticsList));
        analyticRecycler.setNestedScrollingEnabled(false);
    }

    private void setupOrderList() {
        orderRecycler.setLayoutManager(new LinearLayoutManager(earningActivity));
        // A fresh adapter is attached on each load; the outer list holds one inner list of
        // EarningData per group.
        orderRecycler.setAdapter(new DayEarningAdapter(dayOrderGroups));
        orderRecycler.setNestedScrollingEnabled(false);
    }

    private void setupTripList() {
        ordersRecycler.setLayoutManager(new LinearLayoutManager(earningActivity));
        if (ordersRecycler.getItemDecorationCount() == 0)
            ordersRecycler.addItemDecoration(new DividerItemDecoration(earningActivity, DividerItemDecoration.VERTICAL));
        ordersRecycler.setAdapter(new TripsAdapter(earningActivity, tripsList));
        ordersRecycler.setNestedScrollingEnabled(false);
    }

    private void showDatePicker() {
        DatePickerDialog datePickerDialog = new DatePickerDialog(earningActivity, dateListener, yearValue, monthOfYear, dayOfMonth);
        // The maximum is the moment the dialog is built, so days after today cannot be picked.
        datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        datePickerDialog.show();
    }

    public void showDate(Date date) {
        // The day of month is formatted with dayFormat, parsed as an Integer and turned into an
        // ordinal by AppUtils.toOrdinal, then the monthFormat text is appended with no separator;
        // a non-numeric day text would throw NumberFormatException.
        tripDateView.setText(AppUtils.toOrdinal(Integer.valueOf(earningActivity.apiManager.dayFormat.format(date))) + earningActivity.apiManager.monthFormat.format(date));
    }


    @Override
    public void onClick(View view) {
        // Only the date label opens the picker; other clicks are ignored.
        switch (view.getId()) {
            case R.id.tvTripDate:
                showDatePicker();
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates and binds views; texts and data are filled in onActivityCreated, which
        // runs after this.
        View view = inflater.inflate(R.layout.fragment_day_earning, container, false);
        tripDateView = (MyFontTextView) view.findViewById(R.id.tvTripDate);
        tripTotalView = (MyAppTitleFontTextView) view.findViewById(R.id.tvTripTotal);
        orderRecycler = (RecyclerView) view.findViewById(R.id.rcvOrderEarning);
        analyticRecycler = (RecyclerView) view.findViewById(R.id.rcvProviderAnalytic);
        ordersRecycler = (RecyclerView) view.findViewById(R.id.rcvOrders);
        dataLayout = (LinearLayout) view.findViewById(R.id.llData);
        statisticsTitle = (MyAppTitleFontTextView) view.findViewById(R.id.tvstatistic);
        tripEarningTitle = (MyAppTitleFontTextView) view.findViewById(R.id.tvOrdersTitle);
        tripNumberLabel = (MyFontTextView) view.findViewById(R.id.tvenTripno);
        paymentsLabel = (MyFontTextView) view.findViewById(R.id.tvenPayment);
        totalLabel = (MyFontTextView) view.findViewById(R.id.tvenTotal);
        profitLabel = (MyFontTextView) view.findViewById(R.id.tvenProfit);
        cashLabel = (MyFontTextView) view.findViewById(R.id.tvenCash);
        walletLabel = (MyFontTextView) view.findViewById(R.id.tvenWallet);
        earnLabel = (MyFontTextView) view.findViewById(R.id.tvenEarn);
        return view;
    }

    public void loadEarnings(Date date) {
        AppUtils.showProgressDialog(earningActivity, "", false, null);
        JSONObject object = new JSONObject();
        try {
            // On a new JSONObject each accumulate stores a single value, so it acts like put for
            // these three keys.
            object.accumulate("provider_id", earningActivity.userSession.getProviderId());
            object.accumulate("token", earningActivity.userSession.getSessionToken());
            // The yyyy-MM-dd pattern sends the day as a four-digit year, two-digit month and
            // two-digit day joined by hyphens.
            object.accumulate("date", earningActivity.apiManager.getDateFormat("yyyy-MM-dd").format(date));
            // The request runs asynchronously; Retrofit delivers onFailure or onResponse on the
            // Android main thread, so the callbacks can touch views directly.
            RetrofitFactory.getRetrofit().create(ProviderApi.class).getDailyEarningDetail(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<EarningResponse>() {
                @Override
                public void onFailure(Call<EarningResponse> call, Throwable t) {
                    // A network or conversion failure leaves the earlier lists and views as they
                    // were.
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(EarningActivity.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<EarningResponse> call, Response<EarningResponse> response) {
                    // isValidResponse decides whether the body is read at all; the success flag
                    // inside the body then picks between showing data and showing an error.
                    if (earningActivity.apiManager.isValidResponse(response)) {
                        EarningResponse earningResponse = response.body();
                        if (earningResponse.isSuccess()) {
                            // Clearing all three lists first keeps rows from an earlier day from
                            // mixing with the new reply.
                            dayOrderGroups.clear();
                            analyticsList.clear();
                            tripsList.clear();
                            tripsList.addAll(earningResponse.getTrips());
                            NumberFormat numberFormat = earningActivity.apiManager.getCurrencyFormat(earningActivity.userSession.getCurrencyCode());
                            // fillDayEarnings fills dayOrderGroups and analyticsList from the
                            // reply; the trip list was already filled from getTrips just above.
                            earningActivity.apiManager.fillDayEarnings(earningResponse, dayOrderGroups, analyticsList, false, earningActivity);
                            setupOrderList();
                            setupAnalyticsList();
                            setupTripList();
                            // The day total is the provider's service fees for the day, formatted
                            // with the currency format for the session's currency code.
                            tripTotalView.setText(numberFormat.format(earningResponse.getProviderDayEarning().getTotalProviderServiceFees()));
                            dataLayout.setVisibility(View.VISIBLE);
                        } else {
                            AppUtils.showErrorToast(earningResponse.getErrorCode(), earningActivity);
                            // Hides the whole data block so figures from an earlier day are not
                            // shown next to the error toast.
                            dataLayout.setVisibility(View.GONE);
                        }

                        AppUtils.dismissProgressDialog();
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logException("DailyEarning", e);
        }
    }
}
