package api;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Locale;

import com.teldalio.driver.models.datamodels.AdminSettings;
import com.teldalio.driver.models.responsemodels.SettingsDetailsResponse;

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
        preferences.setSocialLoginEnabled(settings.isSocialLoginEnabled());
        preferences.setSmsVerificationEnabled(settings.isSmsVerificationEnabled());
        preferences.setMaxPhoneNumberLength(settings.getMaxPhoneNumberLength());
        preferences.setMinPhoneNumberLength(settings.getMinPhoneNumberLength());
        preferences.setCallViaApp(settings.isCallViaApp());
        preferences.setRouteEnabled(settings.isRouteEnabled());
        preferences.setAutoStartEnabled(settings.isAutoStartEnabled());
        preferences.setGoingToHomeEnabled(settings.isGoingToHomeEnabled());
    }
}
