/*
 * A started service that streams the driver's position fixes to the server. onCreate wires a
 * LocationHelper callback that posts each fix through LocationApi, tagged with the session's
 * location id. Each start command begins location updates, and only the start-foreground action
 * also pins the service with an ongoing low-importance notification. onDestroy stops the updates,
 * which BaseActivity.logout triggers through stopService.
 */
package com.teldalio.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.driver.api.LocationApi;
import app.util.FeatureFlags;
import app.util.LocationHelper;
import app.util.PreferenceManager;

/**
 * The driver's real-time tracking service. Started with the action
 * "com.teldalio.driver.startforeground", it runs in the foreground while the driver is on duty
 * and sends each position fix through LocationApi while FeatureFlags allows it.
 */
public class EberUpdateService extends Service {

    public static final String ACTION_START_FOREGROUND = "com.teldalio.driver.startforeground";
    private static final String CHANNEL_ID = "tracking";
    private static final int NOTIFICATION_ID = 1;

    private LocationHelper locationHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        // Flags are initialised before the callback is registered, so the first fix can already
        // check isEnabled.
        FeatureFlags.getInstance().initialize(this);
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallback(location -> {
            // Fixes that arrive while the flag is off, and null fixes, are dropped, not queued.
            if (location != null && FeatureFlags.getInstance().isEnabled()) {
                LocationApi.getInstance(this).sendLocation(location.getLatitude(), location.getLongitude(),
                        PreferenceManager.getInstance(this).getLocationUniqueId(), null);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system restarts a sticky service the intent is null, so that start skips
        // startForeground and only resumes the updates.
        if (intent != null && ACTION_START_FOREGROUND.equals(intent.getAction())) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        locationHelper.startLocationUpdates();
        // START_STICKY asks the system to recreate the service after it kills it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopped before super so the callback stops posting fixes once the service is going away.
        locationHelper.stopLocationUpdates();
        super.onDestroy();
    }

    private Notification buildNotification() {
        // Notification channels exist only from API 26; registering the same channel id again
        // leaves the existing channel as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null allows no binding, so the service can only be started and stopped.
        return null;
    }
}
