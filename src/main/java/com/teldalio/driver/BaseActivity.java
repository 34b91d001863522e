package com.teldalio.driver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teldalio.driver.components.ConfirmDialog;
import com.teldalio.driver.components.EnableDialog;
import com.teldalio.driver.models.singleton.CurrentTrip;

import api.ApiManager;
import app.util.ActivityInitializer;
import app.util.AppConstants;
import app.util.AppUtils;
import app.util.FeatureFlags;
import app.util.PreferenceManager;

import java.util.UUID;

/**
 * Base of every screen: the session and API helpers, the toolbar, the GPS and internet dialogs with
 * the listeners that drive them, the admin approval events and the navigation between screens.
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    /** Local broadcasts telling that the admin approved or declined this driver. */
    public static final String ACTION_PROVIDER_APPROVED = "com.teldalio.driver.PROVIDER_APPROVED";
    public static final String ACTION_PROVIDER_DECLINED = "com.teldalio.driver.PROVIDER_DECLINED";

    public PreferenceManager userSession;
    public ApiManager apiManager;
    public String logTag = getClass().getSimpleName();
    protected Toolbar toolbar;
    private EnableDialog gpsDialog, internetDialog;
    private BroadcastReceiver connectionReceiver, approvalReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userSession = PreferenceManager.getInstance(this);
        apiManager = ApiManager.getInstance();
        ActivityInitializer.initialize(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
        if (approvalReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(approvalReceiver);
            approvalReceiver = null;
        }
    }

    /* The five callbacks every screen answers */

    /** GPS was switched on (true) or off (false). */
    public abstract void onGpsStatusChanged(boolean isGpsOn);

    /** The internet connection came back (true) or was lost (false). */
    public abstract void onInternetStatusChanged(boolean isConnected);

    /** The admin approved this driver. */
    public abstract void onAdminApproved();

    /** The admin declined this driver. */
    public abstract void onAdminDeclined();

    /** The toolbar's navigation icon was tapped. */
    public abstract void onNavigationClick();

    /* Listeners */

    /**
     * Reports GPS and internet changes to the listener's onGpsStatusChanged and
     * onInternetStatusChanged until the screen pauses.
     */
    protected void setConnectionListener(BaseActivity listener) {
        if (connectionReceiver != null) return;
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                    LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    listener.onGpsStatusChanged(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
                } else {
                    listener.onInternetStatusChanged(FeatureFlags.getInstance().isInternetAvailable());
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(connectionReceiver, filter);
    }

    /**
     * Reports the admin's approval or decline of this driver to the listener's onAdminApproved and
     * onAdminDeclined until the screen pauses.
     */
    protected void setApprovalListener(BaseActivity listener) {
        if (approvalReceiver != null) return;
        approvalReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_PROVIDER_APPROVED.equals(intent.getAction())) listener.onAdminApproved();
                else listener.onAdminDeclined();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_PROVIDER_APPROVED);
        filter.addAction(ACTION_PROVIDER_DECLINED);
        LocalBroadcastManager.getInstance(this).registerReceiver(approvalReceiver, filter);
    }

    /* Toolbar */

    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> onNavigationClick());
    }

    public void setToolbarTitle(String title) {
        ((TextView) findViewById(R.id.tvToolbarTitle)).setText(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        setToolbarTitle(String.valueOf(title));
    }

    /** Shows the toolbar's icon; a tap reaches the listener as a click on R.id.ivToolbarIcon. */
    public void setToolbarIcon(Drawable icon, View.OnClickListener listener) {
        ImageView iconView = findViewById(R.id.ivToolbarIcon);
        iconView.setImageDrawable(icon);
        iconView.setOnClickListener(listener);
        iconView.setVisibility(View.VISIBLE);
    }

    /** Shows the toolbar's button; a tap reaches the listener as a click on R.id.btnToolBar. */
    public void setToolbarButton(String label, View.OnClickListener listener) {
        TextView button = findViewById(R.id.btnToolBar);
        button.setText(label);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * @param isDrawable true when background is a drawable resource, false for a colour resource
     * @param elevation  a dimension resource, or 0 for none
     */
    public void setToolbarBackground(boolean isDrawable, int background, int elevation) {
        if (isDrawable) toolbar.setBackgroundResource(background);
        else toolbar.setBackgroundColor(ContextCompat.getColor(this, background));
        toolbar.setElevation(elevation == 0 ? 0 : getResources().getDimension(elevation));
    }

    /* GPS and internet dialogs */

    public void showGpsDialog() {
        if (gpsDialog == null) gpsDialog = settingsDialog("msg_gps_enable", Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        if (!isFinishing() && !gpsDialog.isShowing()) gpsDialog.show();
    }

    public void dismissGpsDialog() {
        if (gpsDialog != null && gpsDialog.isShowing()) gpsDialog.dismiss();
    }

    public void showInternetDialog() {
        if (internetDialog == null) internetDialog = settingsDialog("msg_internet_enable", Settings.ACTION_WIRELESS_SETTINGS);
        if (!isFinishing() && !internetDialog.isShowing()) internetDialog.show();
    }

    /** A dialog with the message of that name: its settings button opens those settings, exit closes the app. */
    private EnableDialog settingsDialog(String message, String settingsAction) {
        return new EnableDialog(this, AppUtils.getText(this, message),
                AppUtils.getText(this, "text_exit_caps"), AppUtils.getText(this, "text_settings")) {
            @Override
            public void onEnableClicked() {
                startActivity(new Intent(settingsAction));
            }

            @Override
            public void onDisableClicked() {
                finishAffinity();
            }
        };
    }

    public void dismissInternetDialog() {
        if (internetDialog != null && internetDialog.isShowing()) internetDialog.dismiss();
    }

    /* Navigation */

    protected void openSplashScreen() {
        startActivity(new Intent(this, SplashScreenActivity.class));
    }

    /** The landing screen of a driver with no session. */
    protected void openMainScreen() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * The way home of a signed-in driver: first the referral code, then the documents, then the
     * home screen.
     */
    protected void openHomeScreen() {
        if (userSession.getIsReferral() == 0) {
            startActivity(new Intent(this, RefferralApplyActivity.class));
        } else if (userSession.getIsDocumentUploaded() == 0) {
            openDocumentScreen(false);
        } else {
            openMainDrawer();
        }
        finish();
    }

    protected void openMainDrawer() {
        Intent intent = new Intent(this, MainDrawerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    protected void openDrawerWithDriverMode() {
        userSession.setDriverMode(true);
        openMainDrawer();
    }

    protected void resetModeAndOpenDrawer() {
        userSession.setDriverMode(false);
        openMainDrawer();
    }

    protected void openSignIn() {
        startActivity(new Intent(this, SignInActivity.class));
    }

    /** No register screen is in the app: the backend's provider registration page opens. */
    protected void openRegister() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConstants.BASE_URL + "provider/register")));
    }

    protected void openDocumentScreen(boolean isClickInsideDrawer) {
        Intent intent = new Intent(this, DocumentActivity.class);
        intent.putExtra("is_click_inside_drawer", isClickInsideDrawer);
        startActivity(intent);
    }

    protected void openShowReferral() {
        startActivity(new Intent(this, ShowReferralActivity.class));
    }

    /**
     * The device token the server sends trip requests with. Firebase Cloud Messaging is not in this
     * build: the device keeps one random token, made the first time it is asked for.
     */
    protected void requestFirebaseToken() {
        if (TextUtils.isEmpty(userSession.getDeviceToken())) {
            userSession.setDeviceToken(UUID.randomUUID().toString());
        }
    }

    /** The app's page in the system settings, where the driver can grant permissions. */
    protected Intent buildAppSettingsIntent() {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
    }

    /**
     * Ends the session on this device and returns to the landing screen.
     *
     * @param isSessionExpired whether the server ended the session; the device side is the same
     */
    protected void logout(boolean isSessionExpired) {
        stopService(new Intent(this, EberUpdateService.class));
        userSession.clearSession();
        CurrentTrip.getInstance().clear();
        openMainScreen();
    }

    protected void showExitDialog(Activity activity) {
        new ConfirmDialog(activity, AppUtils.getText(this, "text_exit_caps"), AppUtils.getText(this, "msg_are_you_sure"),
                AppUtils.getText(this, "text_yes"), AppUtils.getText(this, "text_no")) {
            @Override
            public void onYesClicked() {
                dismiss();
                activity.finishAffinity();
            }

            @Override
            public void onNoClicked() {
                dismiss();
            }
        }.show();
    }

    /** Opens the driver's e-mail app with a new message to the admin. */
    protected void sendEmailToAdmin(String email) {
        try {
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
        } catch (ActivityNotFoundException e) {
            AppUtils.showToast(AppUtils.getText(this, "text_no_email_app"), this);
        }
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
