package api;

import android.content.Context;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

import com.google.android.libraries.places.api.Places;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teldalio.driver.models.datamodels.AdminSettings;
import com.teldalio.driver.models.datamodels.Analytic;
import com.teldalio.driver.models.datamodels.CityType;
import com.teldalio.driver.models.datamodels.EarningData;
import com.teldalio.driver.models.datamodels.Invoice;
import com.teldalio.driver.models.datamodels.ProviderData;
import com.teldalio.driver.models.datamodels.Trip;
import com.teldalio.driver.models.datamodels.TripsEarning;
import com.teldalio.driver.models.datamodels.User;
import com.teldalio.driver.models.responsemodels.EarningResponse;
import com.teldalio.driver.models.responsemodels.ProviderDataResponse;
import com.teldalio.driver.models.responsemodels.SettingsDetailsResponse;
import com.teldalio.driver.models.singleton.CurrentTrip;

import app.util.AppConstants;
import app.util.AppUtils;
import app.util.PreferenceManager;
import retrofit2.Response;

/**
 * Shared by the screens: checks the backend's answers, stores what they carry and holds the
 * formats the screens show numbers and dates with.
 */
public class ApiManager {

    /** Dates as the screens show and parse them; parsing reads the date part of a server time. */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /** Times the server sends and expects. */
    public final SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.US);
    public final SimpleDateFormat dateHeaderFormat = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.US);
    /** The day of the month, digits only. */
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("d", Locale.US);
    /** Follows a day number: " MMMM". */
    public final SimpleDateFormat monthFormat = new SimpleDateFormat(" MMMM", Locale.US);
    public final DecimalFormat decimalFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    public final DecimalFormat distanceFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    public final DecimalFormat rateFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    public final DecimalFormat speedFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
    public final DecimalFormat amountFormat = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));

    private static ApiManager instance;
    private Context context;

    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
    }

    public SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US);
    }

    /** Amounts in the given currency, such as "USD". */
    public NumberFormat getCurrencyFormat(String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        try {
            format.setCurrency(Currency.getInstance(currencyCode));
        } catch (IllegalArgumentException | NullPointerException e) {
            // No known currency: the format keeps its default one.
        }
        return format;
    }

    /** Keeps the application context for the preference store and the error texts. */
    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * @return true for an HTTP success with a body; otherwise the progress dialog closes and the
     * HTTP error's text shows
     */
    public <T> boolean isValidResponse(Response<T> response) {
        if (response.isSuccessful() && response.body() != null) {
            return true;
        }
        AppUtils.dismissProgressDialog();
        String text = AppUtils.getText(context, "http_error_" + response.code());
        AppUtils.showToast(text != null ? text : response.message(), context);
        return false;
    }

    /** The admin's e-mail address, from the stored settings. */
    public String getEmail() {
        return PreferenceManager.getInstance(context).getAdminEmail();
    }

    /**
     * Stores the signed-in driver's data that a sign-in or a profile answer carries.
     *
     * @param isSignIn true for a sign-in, whose token becomes the session token; a profile answer
     *                 keeps the session
     * @return true when the answer is a success; otherwise its error shows, the progress dialog
     * closes and false returns
     */
    public boolean validateData(ProviderDataResponse response, boolean isSignIn) {
        if (!response.isSuccess() || response.getProviderData() == null) {
            AppUtils.showErrorToast(response.getErrorCode(), context);
            AppUtils.dismissProgressDialog();
            return false;
        }
        ProviderData data = response.getProviderData();
        PreferenceManager preferences = PreferenceManager.getInstance(context);
        if (isSignIn) preferences.setSessionToken(data.getToken());
        preferences.setProviderId(data.getId());
        preferences.setFirstName(data.getFirstName());
        preferences.setLastName(data.getLastName());
        preferences.setEmail(data.getEmail());
        preferences.setContactNumber(data.getPhone());
        preferences.setCountryPhoneCode(data.getCountryPhoneCode());
        preferences.setCountryName(data.getCountry());
        preferences.setAddress(data.getAddress());
        preferences.setBio(data.getBio());
        preferences.setZipCode(data.getZipcode());
        preferences.setProfilePic(TextUtils.isEmpty(data.getPicture()) ? "" : AppConstants.IMAGE_BASE_URL + data.getPicture());
        preferences.setLoginBy(data.getLoginBy());
        preferences.setSocialUniqueId(data.getSocialUniqueId());
        preferences.setReferralCode(data.getReferralCode());
        preferences.setIsReferral(data.getIsReferral());
        preferences.setIsDocumentUploaded(data.getIsDocumentUploaded());
        preferences.setUserType(data.getProviderType());
        preferences.setCurrencyCode(data.getWalletCurrencyCode());
        preferences.setVehicleId(data.getVehicleId());
        preferences.setGoingToHome(data.getIsGoHome());
        preferences.setHomeAddress(data.getHomeAddress());
        if (data.getHomeLocation() != null) preferences.setHomeLocation(data.getHomeLocation().get(0), data.getHomeLocation().get(1));
        preferences.setDriverMode(data.getIsApproved() == 1);
        preferences.setSpeakingLanguages(data.getLanguages());
        CurrentTrip.getInstance().setWalletCurrencyCode(data.getWalletCurrencyCode());
        return true;
    }

    /** Stores the admin settings that the screens read from the preference store. */
    public void saveSettingsDetails(SettingsDetailsResponse response) {
        AdminSettings settings = response.getAdminSettings();
        if (settings == null) return;
        PreferenceManager preferences = PreferenceManager.getInstance(context);
        preferences.setAdminEmail(settings.getAdminEmail());
        preferences.setAdminPhone(settings.getAdminPhone());
        preferences.setStripePublicKey(settings.getStripePublishableKey());
        preferences.setGoogleApiKey(settings.getGoogleApiKey());
        preferences.setPlacesApiKey(settings.getPlacesApiKey());
        // On a first run the splash found no key to start Places with; it starts once the key is here.
        if (settings.getPlacesApiKey() != null) Places.initialize(context, settings.getPlacesApiKey());
        preferences.setSocialLoginEnabled(settings.isSocialLoginEnabled());
        preferences.setSmsVerificationEnabled(settings.isSmsVerificationEnabled());
        preferences.setMaxPhoneNumberLength(settings.getMaxPhoneNumberLength());
        preferences.setMinPhoneNumberLength(settings.getMinPhoneNumberLength());
        preferences.setCallViaApp(settings.isCallViaApp());
        preferences.setRouteEnabled(settings.isRouteEnabled());
        preferences.setAutoStartEnabled(settings.isAutoStartEnabled());
        preferences.setGoingToHomeEnabled(settings.isGoingToHomeEnabled());
    }

    /**
     * The invoice lines of a finished trip: its fixed price, or the service's base price, the
     * distance beyond the base distance and the minutes beyond the base time at the service's rates.
     */
    public ArrayList<Invoice> getInvoiceItems(Context context, Trip trip, CityType cityType, NumberFormat currencyFormat) {
        ArrayList<Invoice> items = new ArrayList<>();
        if (trip.isFixedFare()) {
            items.add(new Invoice(AppUtils.getText(context, "text_fixed_price"), "", currencyFormat.format(trip.getTotal())));
            return items;
        }
        String unit = AppUtils.getUnitString(context, trip.getUnit());
        items.add(new Invoice(AppUtils.getText(context, "text_base_price"),
                decimalFormat.format(cityType.getBasePriceDistance()) + " " + unit,
                currencyFormat.format(cityType.getBasePrice())));
        items.add(new Invoice(AppUtils.getText(context, "text_distance_cost"),
                currencyFormat.format(cityType.getPricePerUnitDistance()) + "/" + unit,
                currencyFormat.format(Math.max(0, trip.getTotalDistance() - cityType.getBasePriceDistance()) * cityType.getPricePerUnitDistance())));
        items.add(new Invoice(AppUtils.getText(context, "text_time_cost"),
                currencyFormat.format(cityType.getPriceForTotalTime()) + AppUtils.getText(context, "text_unit_per_min"),
                currencyFormat.format(Math.max(0, trip.getTotalTime() - cityType.getBasePriceTime()) * cityType.getPriceForTotalTime())));
        if (trip.getTollAmount() > 0) {
            items.add(new Invoice(AppUtils.getText(context, "text_toll_dialog_title"), "", currencyFormat.format(trip.getTollAmount())));
        }
        return items;
    }

    /** Keeps the rider of the current trip for the trip, chat and rating screens. */
    public void saveUser(User user) {
        if (user == null) return;
        CurrentTrip currentTrip = CurrentTrip.getInstance();
        currentTrip.setUserFirstName(user.getFirstName());
        currentTrip.setUserLastName(user.getLastName());
        currentTrip.setUserProfileImage(TextUtils.isEmpty(user.getPicture()) ? "" : AppConstants.IMAGE_BASE_URL + user.getPicture());
        currentTrip.setUserRate(user.getRate());
        currentTrip.setUserPhone(user.getPhone());
        currentTrip.setPhoneCountryCode(user.getCountryPhoneCode());
    }

    /**
     * The first element of a distance matrix answer: "distance" in metres and "duration" in
     * seconds; null when the answer has none.
     */
    public HashMap<String, String> parseDistanceMatrix(String json) {
        try {
            JsonObject element = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("rows").get(0)
                    .getAsJsonObject().getAsJsonArray("elements").get(0).getAsJsonObject();
            if (!"OK".equals(element.get("status").getAsString())) return null;
            HashMap<String, String> result = new HashMap<>();
            result.put("distance", element.getAsJsonObject("distance").get("value").getAsString());
            result.put("duration", element.getAsJsonObject("duration").get("value").getAsString());
            return result;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The "formatted_address" of a geocode answer's first result; null when there is none. */
    public HashMap<String, String> parseAddress(String json) {
        try {
            JsonObject result = JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("results").get(0).getAsJsonObject();
            HashMap<String, String> address = new HashMap<>();
            address.put("formatted_address", result.get("formatted_address").getAsString());
            return address;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Fills the earning screen's lists from a day's answer: the analytics (number of trips and
     * fares) and the earning rows of cash collected, wallet change and earnings, one row for the
     * day, or one per trip when byTrip is true. A cash trip's fare stays with the driver, so the
     * wallet changes by the earnings less the cash.
     */
    public void fillDayEarnings(EarningResponse response, ArrayList<ArrayList<EarningData>> earningRows,
                                ArrayList<Analytic> analytics, boolean byTrip, Context context) {
        NumberFormat currencyFormat = getCurrencyFormat(PreferenceManager.getInstance(context).getCurrencyCode());
        analytics.add(new Analytic(AppUtils.getText(context, "text_trip_number"), String.valueOf(response.getTrips().size())));
        analytics.add(new Analytic(AppUtils.getText(context, "text_total"), currencyFormat.format(response.getProviderDayEarning().getTotal())));
        double cash = 0, earn = 0;
        for (TripsEarning trip : response.getTrips()) {
            double tripCash = trip.getPaymentMode() == 1 ? trip.getTotal() : 0;
            if (byTrip) earningRows.add(earningRow(context, currencyFormat, tripCash, trip.getProviderServiceFees()));
            cash += tripCash;
            earn += trip.getProviderServiceFees();
        }
        if (!byTrip) earningRows.add(earningRow(context, currencyFormat, cash, earn));
    }

    private static ArrayList<EarningData> earningRow(Context context, NumberFormat currencyFormat, double cash, double earn) {
        ArrayList<EarningData> row = new ArrayList<>();
        row.add(new EarningData(AppUtils.getText(context, "text_cash"), currencyFormat.format(cash)));
        row.add(new EarningData(AppUtils.getText(context, "text_wallet"), currencyFormat.format(earn - cash)));
        row.add(new EarningData(AppUtils.getText(context, "text_earn"), currencyFormat.format(earn)));
        return row;
    }
}
