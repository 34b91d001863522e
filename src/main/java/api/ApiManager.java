package api;

import android.content.Context;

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

    private static ApiManager instance;
    private Context context;

    public static synchronized ApiManager getInstance() {
        if (instance == null) {
            instance = new ApiManager();
        }
        return instance;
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
