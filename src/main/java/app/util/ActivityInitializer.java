package app.util;

import android.app.Activity;

import api.ApiManager;

/**
 * Prepares the app-wide helpers with the application context.
 */
public class ActivityInitializer {

    public static void initialize(Activity activity) {
        FeatureFlags.getInstance().initialize(activity);
        ApiManager.getInstance().initialize(activity);
    }
}
