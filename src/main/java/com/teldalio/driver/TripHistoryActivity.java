/*
 * Shows the provider's trip history in a RecyclerView, page by page, optionally limited to a
 * picked from and to date. fetchTrips posts the provider, range and page number, and appends each
 * non-empty page to allTrips. groupTripsByDate then rebuilds, from all fetched trips, the flat
 * list of date headers and trips plus the header positions, both of which the adapter shares by
 * reference. onCreate wires the date pickers, a refresh icon that clears the range, and a scroll
 * listener that asks for the next page at the end of the list. The date views' placeholder text is
 * how every path tells whether a date was picked.
 */
package com.teldalio.driver;

import android.app.DatePickerDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.teldalio.driver.components.MyTitleFontTextView;
import com.teldalio.driver.models.datamodels.TripHistory;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.responsemodels.TripHistoryResponse;

import adapters.TripHistoryAdapter;
import api.ProviderApi;
import api.RetrofitFactory;
import app.util.ActivityHelper;
import app.util.AppLogger;
import app.util.AppUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Trip History Activity
 */
public class TripHistoryActivity extends BaseActivity {
    LanguageModel languageModel;
    public ActivityHelper activityHelper;

    /**
     * Group trips by date for adapter
     */
    private void groupTripsByDate(ArrayList<TripHistory> receivedTripList) {
        // All three derived lists are rebuilt from scratch, since the list passed in is every trip
        // fetched so far and the adapter holds references to these lists.
        displayedItems.clear();
        uniqueDates.clear();
        dateHeaderPositions.clear();

        try {
            SimpleDateFormat formatter = apiManager.dateFormat;
            Calendar cal = Calendar.getInstance();
            // A date goes into uniqueDates only the first time this set sees it.
            Set<Date> seenDates = new HashSet<>();

            for (int i = 0; i < receivedTripList.size(); i++) {
                if (seenDates.add(formatter.parse(receivedTripList.get(i).getUserCreateTime()))) {
                    uniqueDates.add(formatter.parse(receivedTripList.get(i).getUserCreateTime()));
                }
            }
            // For each date, a header row is added, as a TripHistory whose create time holds the
            // header text, then every trip whose create time parses to the same Date. For example,
            // trip A on day one, B on day two and C on day one give the rows H1, A, C, H2, B, with
            // header positions 0 and 3.
            for (int i = 0; i < uniqueDates.size(); i++) {
                cal.setTime((uniqueDates.get(i)));
                TripHistory tripHistory = new TripHistory();
                tripHistory.setUserCreateTime(apiManager.dateHeaderFormat.format(uniqueDates.get(i)));
                displayedItems.add(tripHistory);
                dateHeaderPositions.add(displayedItems.size() - 1);
                for (int j = 0; j < receivedTripList.size(); j++) {
                    Calendar dateCal = Calendar.getInstance();
                    dateCal.setTime(formatter.parse(receivedTripList.get(j).getUserCreateTime()));
                    // Trips share a header only when their parsed Dates are exactly equal, so the
                    // grouping is only as coarse as apiManager.dateFormat.
                    if (cal.getTime().compareTo(dateCal.getTime()) == 0) {
                        displayedItems.add(receivedTripList.get(j));
                    }
                }
            }
        } catch (ParseException e) {
            // An unparsable create time ends the grouping at that point, keeping only what was
            // added before it.
            AppLogger.logException(TripHistoryActivity.class.getSimpleName(), e);
        }

    }

    /**
     * Method to fetch trips from server
     *
     * @param isFirstRequest {@link Boolean} to tell method to reset trip array
     */
    private void fetchTrips(String startDateString, String endDateString, boolean isFirstRequest) {
        // A first request starts over at page one with no stored trips; later requests add to
        // them.
        if (isFirstRequest) {
            pageNumber = 1;
            allTrips.clear();
        }
        JSONObject requestObject = new JSONObject();
        AppUtils.showProgressDialog(this, getResources().getString(R.string.msg_waiting_for_history), false, null);
        try {
            requestObject.put("provider_id", userSession.getProviderId());
            requestObject.put("token", userSession.getSessionToken());
            // The string arguments only tell whether a range is wanted. A non-empty one sends the
            // picked Date in yyyy-MM-dd form. An empty one is sent as is, as on launch and
            // refresh.
            String startDate = !startDateString.isEmpty() ? apiManager.getDateFormat("yyyy-MM-dd").format(fromDate) : startDateString;
            String endDate = !endDateString.isEmpty() ? apiManager.getDateFormat("yyyy-MM-dd").format(toDate) : endDateString;
            requestObject.put("start_date", startDate);
            requestObject.put("end_date", endDate);
            requestObject.put("page", pageNumber);
            RetrofitFactory.getRetrofit().create(ProviderApi.class).getTripHistory(RetrofitFactory.toJsonBody(requestObject)).enqueue(new Callback<TripHistoryResponse>() {
                @Override
                public void onResponse(Call<TripHistoryResponse> call, Response<TripHistoryResponse> response) {
                    if (apiManager.isValidResponse(response)) {
                        boolean hasItems = false;
                        if (response.body().isSuccess()) {
                            // The page counter moves on only when a page brought trips, so an
                            // empty page is requested again at the next scroll to the end.
                            if (response.body().getTrips() != null && !response.body().getTrips().isEmpty()) {
                                pageNumber++;
                                allTrips.addAll(response.body().getTrips());
                            }
                            // Grouping runs over all fetched trips, not just the new page.
                            groupTripsByDate(allTrips);
                            // The adapter is made once over the shared lists, so later responses
                            // only need to notify it after regrouping.
                            if (tripAdapter == null) {
                                tripAdapter = new TripHistoryAdapter(TripHistoryActivity.this, displayedItems, dateHeaderPositions);
                                recyclerView.setAdapter(tripAdapter);
                            } else {
                                tripAdapter.notifyDataSetChanged();
                            }
                            hasItems = displayedItems.size() > 0;
                        }
                        // A response with success false also shows the empty view.
                        updateEmptyState(hasItems);
                        AppUtils.dismissProgressDialog();
                    }
                }

                @Override
                public void onFailure(Call<TripHistoryResponse> call, Throwable t) {
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(TripHistoryActivity.class.getSimpleName(), t);
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    /**
     * Shows from date picker dialog
     */
    private void showFromDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(this, fromDateListener, selectedYear, selectedMonth, selectedDay);
        // Once a to-date is picked, the from-picker cannot go past the date in calendar, the last
        // one picked; otherwise it stops at today.
        if (hasToDate) {
            dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        } else {
            dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        }
        dialog.show();
    }

    /**
     * Shows to date picker dialog
     */
    private void showToDatePicker() {
        DatePickerDialog dialog = new DatePickerDialog(this, toDateListener, selectedYear, selectedMonth, selectedDay);
        // The to-picker always stops at today and, once a from-date is picked, cannot go before
        // it.
        if (hasFromDate) {
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            dialog.getDatePicker().setMinDate(minDateMillis);
        } else {
            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        dialog.show();
    }

    /**
     * Updates empty state view
     *
     * @param hasItems {@link Boolean} whether there are items to show
     */
    private void updateEmptyState(boolean hasItems) {
        if (hasItems) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /******************************************* Inner Used Members ***********************************************************/
    private RecyclerView recyclerView;
    /**
     * Shared by both date listeners, which clear it and set it to the picked day, so it holds
     * whichever date was picked last. The refresh icon resets it to now.
     */
    private Calendar calendar;
    private DatePickerDialog.OnDateSetListener fromDateListener, toDateListener;
    private MyTitleFontTextView emptyView;
    private LinearLayout toDateLayout, fromDateLayout;
    private TextView toDateView, fromDateView;
    private ImageView searchButton;
    private TripHistoryAdapter tripAdapter;
    /**
     * allTrips holds every page fetched since the last first request. displayedItems is the
     * header-and-trip list derived from it and handed to the adapter.
     */
    private ArrayList<TripHistory> allTrips, displayedItems;
    /**
     * Indices in displayedItems of the header rows, kept sorted by the TreeSet.
     */
    private TreeSet<Integer> dateHeaderPositions;
    /**
     * Distinct parsed create dates in the order trips first show them; this order sets the order
     * of the headers.
     */
    private ArrayList<Date> uniqueDates;
    private Date fromDate, toDate;
    private String fromPlaceholder, toPlaceholder;
    /**
     * pageNumber is the next page to request, starting at one. The selected fields hold today's
     * date, taken in onCreate, and both pickers open there.
     */
    private int pageNumber, selectedDay, selectedMonth, selectedYear;
    /**
     * The from-date in milliseconds, used as the to-picker's lower bound; the refresh icon sets it
     * back to zero.
     */
    private long minDateMillis;
    /**
     * Set by the date listeners to tell the pickers which bound to apply.
     */
    private boolean hasFromDate, hasToDate;


    /****************************** Override Methods **********************************************************/

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        openDrawerWithDriverMode();
    }

    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivSearchHistory:
                // A search needs both dates picked. Otherwise the toast names what is missing:
                // both dates, the from-date or the to-date.
                if (!TextUtils.equals(fromDateView.getText().toString(), fromPlaceholder) && !TextUtils.equals(toDateView.getText().toString(), toPlaceholder)) {
                    fetchTrips(fromDateView.getText().toString(), toDateView.getText().toString(), true);
                } else {
                    if (TextUtils.equals(fromDateView.getText().toString(), fromPlaceholder)
                            && TextUtils.equals(toDateView.getText().toString(), toPlaceholder)) {
                        AppUtils.showToast(this.getResources().getString(R.string.msg_plz_select_valid_date), this);
                    } else if (TextUtils.equals(fromDateView.getText().toString(), fromPlaceholder)) {
                        AppUtils.showToast(this.getResources().getString(R.string.msg_plz_select_from_date), this);
                    } else {
                        AppUtils.showToast(this.getResources().getString(R.string.msg_plz_select_to_date), this);
                    }
                }
                break;
            case R.id.rlFromDate:
                showFromDatePicker();
                break;
            case R.id.rlToDate:
                // The to-date can be picked only after a from-date, so the to-picker already has
                // its lower bound.
                if (TextUtils.equals(fromDateView.getText().toString(), fromPlaceholder)) {
                    AppUtils.showToast(this.getResources().getString(R.string.msg_plz_select_from_date), this);
                } else {
                    showToDatePicker();
                }
                break;
        }
    }


    /******************************************* Default Methods *******************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip_history);
        setupToolbar();
        // Refresh restores the placeholders, resets calendar and the lower bound, and reloads page
        // one with no range.
        setToolbarIcon(new BitmapDrawable(getResources(), AppUtils.getResourceBitmap(this, R.drawable.refresh)), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fromDateView.setText(fromPlaceholder);
                toDateView.setText(toPlaceholder);
                calendar.setTimeInMillis(System.currentTimeMillis());
                minDateMillis = 0;
                fetchTrips("", "", true);
            }
        });
        // Gson returns null when no language JSON is stored, and then the texts below come from
        // string resources.
        languageModel = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);
        activityHelper = new ActivityHelper(this);
        emptyView = findViewById(R.id.tvNoItemHistory);
        fromDateLayout = findViewById(R.id.rlFromDate);
        toDateLayout =  findViewById(R.id.rlToDate);
        fromDateLayout.setOnClickListener(this);
        toDateLayout.setOnClickListener(this);
        searchButton =  findViewById(R.id.ivSearchHistory);
        searchButton.setOnClickListener(this);
        fromDateView = findViewById(R.id.tvFromDate);
        toDateView =  findViewById(R.id.tvToDate);
        recyclerView = findViewById(R.id.history_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        allTrips = new ArrayList<>();
        displayedItems = new ArrayList<>();
        dateHeaderPositions = new TreeSet<>();
        uniqueDates = new ArrayList<>();
        calendar = Calendar.getInstance();
        selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedYear = calendar.get(Calendar.YEAR);

        if (languageModel != null) {
            setToolbarTitle(languageModel.text_trip_history);
            emptyView.setText(languageModel.msg_no_history_item);
            fromDateView.setText(languageModel.text_from);
            toDateView.setText(languageModel.text_to);
        } else {
            setToolbarTitle(getResources().getString(R.string.text_trip_history));
            emptyView.setText(getResources().getString(R.string.msg_no_history_item));
            fromDateView.setText(getResources().getString(R.string.text_from));
            toDateView.setText(getResources().getString(R.string.text_to));
        }
        // The placeholders as shown, from the language pack or the resources, mark a date not picked.
        fromPlaceholder = fromDateView.getText().toString();
        toPlaceholder = toDateView.getText().toString();

        fromDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                // Clearing first drops the time fields, so the picked date is midnight of that day
                // in the default time zone.
                calendar.clear();
                calendar.set(year, month, dayOfMonth);
                fromDateView.setText(apiManager.dateFormat.format(calendar.getTime()));
                fromDate = calendar.getTime();
                minDateMillis = calendar.getTimeInMillis();
                hasFromDate = true;
            }
        };

        toDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                calendar.clear();
                calendar.set(year, month, dayOfMonth);
                toDateView.setText(apiManager.dateFormat.format(calendar.getTime()));
                toDate = calendar.getTime();
                hasToDate = true;
            }
        };

        // The first load has no range.
        fetchTrips("", "", true);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // When the last row is fully visible, the next page is fetched. It uses the
                // displayed dates as the range, or no range if either is still a placeholder.
                if (manager.findLastCompletelyVisibleItemPosition() == recyclerView.getAdapter().getItemCount() - 1) {
                    if ((!TextUtils.equals(fromDateView.getText().toString(), fromPlaceholder)) && !TextUtils.equals(toDateView.getText().toString(), toPlaceholder)) {
                        fetchTrips(fromDateView.getText().toString(), toDateView.getText().toString(), false);
                    } else {
                        fetchTrips("", "", false);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setConnectionListener(this);
        setApprovalListener(this);
    }

    @Override
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }

    @Override
    public void onNavigationClick() {
        // The toolbar's navigation icon acts as back, with the same slide animation.
        onBackPressed();
    }

}
