package app.util;

import android.app.Activity;

import com.teldalio.driver.models.singleton.CurrentTrip;

import api.ApiManager;

/**
 * Prepares the app-wide helpers with the application context.
 */
public class ActivityInitializer {

    public static void initialize(Activity activity) {
        FeatureFlags.getInstance().initialize(activity);
        ApiManager.getInstance().initialize(activity);
        // After the app restarts, the signed-in driver's wallet currency comes from the store.
        if (CurrentTrip.getInstance().getWalletCurrencyCode() == null) {
            CurrentTrip.getInstance().setWalletCurrencyCode(PreferenceManager.getInstance(activity).getCurrencyCode());
        }
        // The spoken languages last saved, at sign-in or in Settings, also after a restart.
        CurrentTrip.getInstance().setSpeakingLanguages(PreferenceManager.getInstance(activity).getSpeakingLanguages());
    }
}
