package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

/**
 * Tells what the device can do now, such as reach the internet.
 */
public class FeatureFlags {

    private static FeatureFlags instance;
    private Context context;

    public static synchronized FeatureFlags getInstance() {
        if (instance == null) {
            instance = new FeatureFlags();
        }
        return instance;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Whether the driver's position may be sent now: a signed-in driver on a connected device. */
    public boolean isEnabled() {
        return isInternetAvailable() && !TextUtils.isEmpty(PreferenceManager.getInstance(context).getSessionToken());
    }

    public boolean isInternetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
