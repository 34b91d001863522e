/*
 * Main driver screen. It hosts a drawer menu that slides down from the top and swaps the map,
 * new-trip, trip, invoice and feedback fragments in one container. On create it asks the server
 * for admin settings and then asks Play Core about updates; that leads either to an update dialog
 * or, once location permission is held, to showStartScreen. showStartScreen picks a fragment from
 * the trip saved in the session and starts the tracking service. Location fixes arrive through
 * LocationHelper, are smoothed by a LocationFilter into currentLocation and are passed to the one
 * registered LocationUpdateListener. Dialog texts come from the session's LanguageModel when it
 * parses, otherwise from string resources.
 */
package com.teldalio.driver;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.stripe.android.PaymentAuthConfig;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.Stripe;
import com.teldalio.driver.components.ConfirmDialog;
import com.teldalio.driver.components.EnableDialog;
import com.teldalio.driver.components.MyAppTitleFontTextView;
import com.teldalio.driver.components.MyFontButton;
import com.teldalio.driver.components.LocationDisclosureDialog;
import com.teldalio.driver.components.TopSheet.TopSheetBehavior;
import com.teldalio.driver.models.datamodels.AdminSettings;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.responsemodels.SettingsDetailsResponse;
import com.teldalio.driver.models.singleton.CurrentTrip;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import adapters.DrawerMenuAdapter;

import app.driver.ui.FeedbackFragment;
import app.driver.ui.InvoiceFragment;
import app.driver.ui.MapFragmentDriver;
import app.driver.ui.NewTripFragment;
import app.driver.ui.TripFragment;

import app.util.ActivityHelper;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.LocationFilter;
import app.util.LocationHelper;
import app.util.SpacingDecoration;

import api.ProviderApi;
import api.RetrofitFactory;

import listeners.OnItemClickListener;
import io.RecyclerItemClickListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationHelper.LocationCallback so the helper created in onCreate delivers fixes to
 * onLocationChanged. userSession, apiManager, toolbar, logTag and the internet, GPS and exit
 * dialogs are inherited from BaseActivity.
 */
public class MainDrawerActivity extends BaseActivity implements LocationHelper.LocationCallback {

    /**
     * Serves as the runtime permission request code and as the request code for the settings
     * screens. A grant result therefore arrives in onRequestPermissionsResult, and a return from
     * settings arrives in onActivityResult, which rechecks permission before showing the start
     * screen.
     */
    private static final int REQUEST_CODE_LOCATION_SETTING = 2;
    private RecyclerView drawerList;
    /**
     * Last tapped grid position in the drawer; only positions 0 to 8 open a screen, and any other
     * position is stored but ignored.
     */
    private int selectedMenuIndex;

    public LocationHelper locationHelper;
    public DrawerMenuAdapter menuAdapter;
    /**
     * The first fix is stored as the object itself; updateLocation then writes filtered latitude,
     * longitude and accuracy into it.
     */
    public Location currentLocation;
    /**
     * Filled only by setLastLocation, which creates it once and then copies into the same object.
     */
    public Location lastLocation;
    public ActivityHelper pictureFileHelper;
    public CurrentTrip currentTrip;
    /**
     * Read from the session in onStart and written back in onStop, so changes made while the
     * screen is visible outlive this activity instance.
     */
    public int savedState = 0;

    private LocationDisclosureDialog locationRationaleDialog;
    private ConfirmDialog logoutDialog;
    private ConfirmDialog tripCancelledDialog;
    /**
     * dismissPermissionDialog nulls this after hiding the dialog, so the next denial builds a
     * fresh dialog instead of reusing a closed one.
     */
    private EnableDialog permissionDialog;
    private ConfirmDialog locationSettingsDialog;
    private Dialog infoDialog;

    /**
     * Must exist before any fix reaches updateLocation, which calls it without a null check.
     */
    private LocationFilter locationFilter;
    private LinearLayout drawerBackground;
    /**
     * Set in setupDrawer; closeDrawer, openDrawer, onBackPressed and onStop read its state, so
     * they depend on onCreate having run.
     */
    private TopSheetBehavior drawerBehavior;
    /**
     * Only one status listener is held; setting another replaces the previous one.
     */
    private OnStatusChangeListener statusChangeListener;
    /**
     * Only one location listener is held; setLocationListener replaces it and
     * removeLocationListener clears it.
     */
    private LocationUpdateListener locationListener;
    LanguageModel languageModel;
    MyAppTitleFontTextView menuBarTitle, appNameView;
    MyFontButton logoutButton;
    /** The trip request's countdown, shown under the toolbar. */
    public TextView timeRemainView;

    private AppUpdateManager appUpdateManager;
    /**
     * Stays null unless the session held a Stripe public key when onCreate ran.
     */
    public Stripe stripe;

    /**
     * this method is to start the payment activity
     */
    private void openPayments() {
        startActivity(new Intent(this, PaymentActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * this method is to start the Profile activity
     */
    private void openProfile() {
        startActivity(new Intent(this, ProfileActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * this method is to start the settings activity
     */
    private void openSettings() {
        startActivity(new Intent(this, SettingActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * this method is to handle the location permission result
     * @param grantResults
     */
    private void handleLocationPermissionResult(int[] grantResults) {
        // grantResults[0] is the fine-location result because requestLocationPermissions lists
        // fine before coarse in its request.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showStartScreen();
            // showStartScreen has already started the tracking service, so stopping and starting
            // it again gives the service a fresh start now that permission is granted.
            stopTrackingService();
            startTrackingService();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // shouldShowRequestPermissionRationale returns false when the user has chosen not to
            // be asked again, which is when only the app settings page can still change the
            // permission.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            // On Android 10 and newer, a fine-location rationale leads to the location settings
            // dialog, whose No choice still continues to the start screen.
            if (showRationale && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                showLocationSettingsDialog();
            } else {
                // Example: fine and coarse are both blocked with "don't ask again", so both
                // rationale checks are false and
                // showPermissionSettingsDialog(REQUEST_CODE_LOCATION_SETTING) opens the route to
                // app settings.
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                if (showRationale) {
                    showLocationRationale();
                } else {
                    showPermissionSettingsDialog(REQUEST_CODE_LOCATION_SETTING);
                }
            }
        }
    }

    /**
     * this method is to start BankDetailActivity
     */
    private void openBankDetails() {
        startActivity(new Intent(this, BankDetailActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * this method is to set up the drawer menu
     */
    private void setupDrawer() {
        LinearLayout drawerLayout = findViewById(R.id.llDrawer);
        drawerBackground = findViewById(R.id.llDrawerBg);

        // The behavior drives the drawer's slide; closeDrawer and openDrawer only switch it
        // between collapsed and expanded.
        drawerBehavior = TopSheetBehavior.from(drawerLayout);
        drawerBehavior.setTopSheetCallback(new TopSheetBehavior.Callback() {
            @Override
            public void onSlide(View topSheet, float slideOffset) {
                // The slide offset is used directly as the scrim's alpha, and at an offset of 0
                // the scrim is taken out of layout so it stops covering the content.
                drawerBackground.setAlpha(slideOffset);
                drawerBackground.setVisibility(slideOffset == 0 ?
                        View.GONE : View.VISIBLE);
            }

            @Override
            public void onStateChanged(View topSheet, int newState) {
                // The scrim takes clicks only while fully expanded; its click listener below
                // collapses the drawer.
                drawerBackground.setClickable(drawerBehavior.getState() == TopSheetBehavior.STATE_EXPANDED);
            }
        });

        findViewById(R.id.ivClosedDrawerMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });
        findViewById(R.id.btnLogOut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawer collapses first, so the confirmation dialog appears over the content
                // rather than over the menu.
                closeDrawer();
                showLogoutDialog();
            }
        });
        drawerBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDrawer();
            }
        });

        // The adapter gets the activity itself; the positions handled in the click switch below
        // must match the adapter's item order.
        menuAdapter = new DrawerMenuAdapter(this);
        drawerList = findViewById(R.id.listViewDrawer);
        drawerList.setAdapter(menuAdapter);

        // add layout manager to recycler view
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 3);
        drawerList.setLayoutManager(mLayoutManager);

        // add decorator to recycler view
        drawerList.addItemDecoration(new SpacingDecoration(getResources().getDimensionPixelOffset(R.dimen.dimen_bill_line)));

        // configure item click listeners
        drawerList.addOnItemTouchListener(new RecyclerItemClickListener(this, drawerList,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Example: a tap on position 5 stores 5 and opens EarningActivity; a tap
                        // on position 9 or higher matches no case and does nothing.
                        selectedMenuIndex = position;

                        switch (selectedMenuIndex) {
                            case 1:
                                openTripHistory();
                                break;

                            case 2:
                                openDocumentScreen(true);
                                break;

                            case 3:
                                openShowReferral();
                                break;

                            case 5:
                                openEarnings();
                                break;

                            case 8:
                                openBankDetails();
                                break;

                            case 6:
                                openPayments();
                                break;

                            case 7:
                                openContactUs();
                                break;

                            case 4:
                                openSettings();
                                break;

                            case 0:
                                openProfile();
                                break;
                        }
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));
    }

    /**
     * Global 3DS2 settings are registered with PaymentAuthConfig before the Stripe client exists.
     * PaymentConfiguration stores the session key, and the client reads the publishable key back
     * from it. onCreate calls this only when the key is non-empty.
     */
    private void initStripe() {
        //Initializing Stripe
        PaymentAuthConfig.Stripe3ds2UiCustomization uiCustomization
                = new PaymentAuthConfig.Stripe3ds2UiCustomization.Builder().build();

        PaymentAuthConfig.Stripe3ds2Config stripe3ds2Config
                = new PaymentAuthConfig.Stripe3ds2Config.Builder()
                .setTimeout(5)
                .setUiCustomization(uiCustomization)
                .build();
        PaymentAuthConfig.init(new PaymentAuthConfig.Builder()
                .set3ds2Config(stripe3ds2Config)
                .build());

        PaymentConfiguration.init(this, userSession.getStripePublicKey());
        stripe = new Stripe(this,
                PaymentConfiguration.getInstance(this).getPublishableKey());
    }

    /**
     * checks whether no fragment with the given tag is added
     */
    private boolean isFragmentAbsent(String tag) {
        // A fragment that exists under the tag but is no longer added still counts as absent, so
        // callers build a new instance.
        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || !fragment.isAdded();
    }

    public void showMapFragment(boolean fromNotification) {
        // Returns at once while a map fragment is already added, so repeat calls neither stack
        // maps nor replay the animation.
        if (!isFragmentAbsent("MapFragmentDriver")) return;

        Fragment fragment = new MapFragmentDriver();
        Bundle bundle = new Bundle();
        // The map fragment reads this flag to know whether the activity was launched from a
        // notification.
        bundle.putBoolean("is_from_notification", fromNotification);
        fragment.setArguments(bundle);

        FragmentTransaction mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Fades the new map in, unlike replaceFragment's slide-in animations; the transaction is
        // not added to the back stack.
        mFragmentTransaction.setCustomAnimations(R.anim.fade_in_out, R.anim.slide_out_left, R.anim.fade_in_out,
                R.anim.slide_out_right);
        // replace removes whatever fragment sits in contain_frame, so only one of the screens
        // placed there is shown at a time.
        mFragmentTransaction.replace(R.id.contain_frame, fragment, "MapFragmentDriver");
        mFragmentTransaction.commit();
    }

    /**
     * this method is to change the default startup screen
     */
    private void showStartScreen() {
        // Starts the tracking service on every call, including the repeat calls from the
        // permission and settings paths.
        startTrackingService();
        boolean fromNotification = false;
        if (getIntent().getExtras() != null) {
            fromNotification = getIntent().getExtras().getBoolean("is_from_notification");
        }

        // Example: a saved trip id "abc" with stored new-trip data and fromNotification false
        // opens showNewTripFragment("abc"). The same id without new-trip data opens TripFragment.
        // No id, or a notification launch, opens the map.
        if (!TextUtils.isEmpty(userSession.getTripId()) && !fromNotification) {
            if (!TextUtils.isEmpty(userSession.getNewTripData())) {
                showNewTripFragment(userSession.getTripId());
            } else {
                showTripFragment();
            }
        } else {
            showMapFragment(fromNotification);
        }

        // On Android 6 and newer, drawing over other apps needs a grant in system settings. This
        // prompt returns on every call made without that grant, and its No handler does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // check the overlay permission
            if (!Settings.canDrawOverlays(this)) {
                (languageModel != null ?
                        new EnableDialog(this, languageModel.msg_app_overlay_permission,
                                languageModel.text_no, languageModel.text_yes) {
                            @Override
                            public void onDisableClicked() {

                            }

                            @Override
                            public void onEnableClicked() {
                                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(i, 304);
                            }
                        } :
                        new EnableDialog(this, getText(R.string.msg_app_overlay_permission),
                                getString(R.string.text_no), getString(R.string.text_yes)) {
                            @Override
                            public void onDisableClicked() {

                            }

                            @Override
                            public void onEnableClicked() {
                                Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivityForResult(i, 304);
                            }
                        }).show();
            }
        }

    }

    /**
     * this method is to show the reason for the location permission
     */
    private void showLocationRationale() {
        // permissionDialog is shared with showPermissionSettingsDialog, so whichever one is
        // showing keeps the other from appearing.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = languageModel != null ?
                new EnableDialog(this, languageModel.msg_reason_for_permission_location,
                        languageModel.text_i_am_sure,
                        languageModel.text_re_try) {
                    @Override
                    public void onDisableClicked() {
                        dismissPermissionDialog();
                        finishAffinity();
                    }

                    @Override
                    public void onEnableClicked() {
                        requestLocationPermissions();
                        dismissPermissionDialog();
                    }
                } : new EnableDialog(this,
                getResources().getString(R.string.msg_reason_for_permission_location),
                getString(
                        R.string.text_i_am_sure),
                getString(R.string.text_re_try)) {
            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
                finishAffinity();
            }

            @Override
            public void onEnableClicked() {
                requestLocationPermissions();
                dismissPermissionDialog();
            }
        };
        permissionDialog.show();
    }

    /**
     * this method is to show a dialog that leads to the app settings
     */
    private void showPermissionSettingsDialog(int requestCode) {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        // Exit closes the whole task. Settings hides the dialog first and then starts
        // buildAppSettingsIntent's intent with the caller's request code, so the return runs
        // onActivityResult.
        permissionDialog = languageModel != null ?
                new EnableDialog(this, languageModel.msg_permission_notification,
                        languageModel.text_exit_caps,
                        languageModel.text_settings) {
                    @Override
                    public void onDisableClicked() {
                        dismissPermissionDialog();
                        finishAffinity();
                    }

                    @Override
                    public void onEnableClicked() {
                        dismissPermissionDialog();
                        startActivityForResult(buildAppSettingsIntent(), requestCode);
                    }
                } : new EnableDialog(this,
                getResources().getString(R.string.msg_permission_notification),
                getResources().getString(R.string.text_exit_caps),
                getResources().getString(R.string.text_settings)) {
            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
                finishAffinity();
            }

            @Override
            public void onEnableClicked() {
                dismissPermissionDialog();
                startActivityForResult(buildAppSettingsIntent(), requestCode);
            }
        };
        permissionDialog.show();
    }

    /**
     * this method is to show the app update dialog
     */
    private void showUpdateDialog(AppUpdateInfo appUpdateInfo, boolean forceUpdate) {
        // Only a forced update shows a dialog; an optional one skips it and goes straight to the
        // permission check and the start screen.
        if (forceUpdate) {
            ConfirmDialog updateDialog = languageModel != null ?
                    new ConfirmDialog(this, languageModel.text_update_app,
                            languageModel.meg_update_app,
                            languageModel.text_update, languageModel.text_exit_caps) {
                        @Override
                        public void onYesClicked() {
                            // With Play Core info, Yes starts the immediate in-app update flow and
                            // closes the dialog while the app keeps running. Without it, after a
                            // server-side version check, Yes opens the store listing and finishes
                            // the task.
                            if (appUpdateInfo != null) {
                                try {
                                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE,
                                            MainDrawerActivity.this, 9);
                                } catch (IntentSender.SendIntentException ex) {
                                    AppLogger.logException(
                                            SplashScreenActivity.class.getSimpleName(),
                                            ex);
                                }

                                dismiss();
                            } else {
                                // The market scheme needs an installed store app; if none handles
                                // it, ActivityNotFoundException falls back to the web listing.
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market" + "://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https" + "://play.google" +
                                                    ".com/store/apps/details?id=" + getPackageName())));
                                }

                                dismiss();
                                finishAffinity();
                            }

                        }

                        @Override
                        public void onNoClicked() {
                            dismiss();
                            if (forceUpdate) {
                                finishAffinity();
                            }
                        }
                    } :
                    new ConfirmDialog(this, getResources().getString(R.string.text_update_app),
                            getResources().getString(R.string.meg_update_app),
                            getResources().getString(R.string.text_update),
                            getResources().getString(R.string.text_exit_caps)) {
                        @Override
                        public void onYesClicked() {
                            if (appUpdateInfo != null) {
                                try {
                                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE,
                                            MainDrawerActivity.this, 9);
                                } catch (IntentSender.SendIntentException ex) {
                                    AppLogger.logException(
                                            SplashScreenActivity.class.getSimpleName(),
                                            ex);
                                }

                                dismiss();
                            } else {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market" + "://details?id=" + getPackageName())));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https" + "://play.google" +
                                                    ".com/store/apps/details?id=" + getPackageName())));
                                }

                                dismiss();
                                finishAffinity();
                            }
                        }

                        @Override
                        public void onNoClicked() {
                            dismiss();
                            if (forceUpdate) {
                                finishAffinity();
                            }
                        }
                    };

            // The dialog is skipped if the activity is already finishing, because showing a window
            // for a finishing activity can fail.
            if (!isFinishing()) {
                updateDialog.show();
            }
        } else {
            // If the check fails it shows the disclosure dialog, and the start screen then waits
            // for the permission result.
            if (checkLocationPermission()) {
                showStartScreen();
            }
        }
    }

    private void requestLocationPermissions() {
        // Both permissions go in one request with the shared request code, so the result always
        // returns to handleLocationPermissionResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                REQUEST_CODE_LOCATION_SETTING);
    }

    private void dismissTripCancelledDialog() {
        // The field is cleared only when the dialog was showing; showTripCancelledDialog then
        // builds a new one for the next cancellation.
        if (tripCancelledDialog != null && tripCancelledDialog.isShowing()) {
            tripCancelledDialog.dismiss();
            tripCancelledDialog = null;
        }
    }

    private void dismissPermissionDialog() {
        // Clearing the field lets showLocationRationale and showPermissionSettingsDialog create a
        // fresh dialog on the next denial.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * this method is to fetch the admin settings from the server and check for an app update
     */
    private void fetchAdminSettings() {
        JSONObject jsonRequest = new JSONObject();

        try {
            // Without a session token the id is put as null, and org.json's put removes the key
            // for a null value, so the body then carries no provider_id.
            jsonRequest.put("provider_id", !TextUtils.isEmpty(userSession.getSessionToken()) ?
                    userSession.getProviderId() : null);
            jsonRequest.put("token", userSession.getSessionToken());
            jsonRequest.put("app_version", AppUtils.getAppVersionName(this));
            jsonRequest.put("device_type", "android");

            // Retrofit runs the call asynchronously and, on Android, posts the callbacks to the
            // main thread, so the dialogs below can be shown directly.
            RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .getAppSettings(RetrofitFactory.toJsonBody(jsonRequest))
                    .enqueue(new Callback<SettingsDetailsResponse>() {
                        private void handleSettingsSuccess(AdminSettings adminSettings,
                                                           AppUpdateInfo appUpdateInfo) {
                            // Play's answer wins first: an available update that allows the
                            // immediate type passes its info, so Yes starts the in-app flow. The
                            // server's force flag decides whether a dialog appears at all.
                            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                showUpdateDialog(appUpdateInfo,
                                        adminSettings.isAndroidProviderAppForceUpdate());
                            } else if (AppUtils.isUpdateRequired(MainDrawerActivity.this,
                                    adminSettings.getAndroidProviderAppVersionCode())) {
                                showUpdateDialog(null,
                                        adminSettings.isAndroidProviderAppForceUpdate());
                            } else if (checkLocationPermission()) {
                                showStartScreen();
                            }
                        }

                        // The Play Core query failed, so only the server-side version check
                        // decides between the update dialog and the start screen.
                        private void handleSettingsFailure(AdminSettings adminSettings, Exception e) {
                            AppLogger.logError(SplashScreenActivity.class.getSimpleName(), e);
                            if (AppUtils.isUpdateRequired(MainDrawerActivity.this,
                                    adminSettings.getAndroidProviderAppVersionCode())) {
                                showUpdateDialog(null,
                                        adminSettings.isAndroidProviderAppForceUpdate());
                            } else if (checkLocationPermission()) {
                                showStartScreen();
                            }
                        }

                        @Override
                        public void onFailure(Call<SettingsDetailsResponse> call, Throwable e) {
                            AppLogger.logError(logTag, e);
                        }

                        @Override
                        public void onResponse(Call<SettingsDetailsResponse> call,
                                               Response<SettingsDetailsResponse> response) {
                            if (!apiManager.isValidResponse(response)) return;
                            // The settings are saved before the Play query, so they are stored
                            // even if that query fails.
                            apiManager.saveSettingsDetails(response.body());
                            final AdminSettings adminSettings = response.body().getAdminSettings();

                            // Both listeners run after the Play task ends, so the update decision
                            // always follows both the server response and the Play answer.
                            appUpdateManager.getAppUpdateInfo()
                                    .addOnSuccessListener(appUpdateInfo ->
                                            handleSettingsSuccess(adminSettings, appUpdateInfo))
                                    .addOnFailureListener(e ->
                                            handleSettingsFailure(adminSettings, e));
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * this method is to call the ContactUs activity
     */
    private void openContactUs() {
        startActivity(new Intent(this, ContactUsActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void openEarnings() {
        startActivity(new Intent(this, EarningActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * this method is call the TripHistoryActivity
     */
    private void openTripHistory() {
        startActivity(new Intent(this, TripHistoryActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onAdminApproved() {
        openDrawerWithDriverMode();
    }

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        // GPS off shows the GPS dialog, and GPS on dismisses it.
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // The navigation icon opens the drawer through onNavigationClick.
        toolbar.setNavigationIcon(AppCompatResources.getDrawable(this, R.drawable.ic_menu_black_24dp));
    }

    public void showNewTripFragment(String newTrip) {
        // The tag guard keeps a second NewTripFragment from replacing one that is already added.
        if (isFragmentAbsent("receive_new_trip_fragment")) {
            Fragment mFragment = new NewTripFragment();
            Bundle bundle = new Bundle();
            // The id of the requested trip is passed on under "newTrip".
            bundle.putString("newTrip", newTrip);
            mFragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fade_in_out, R.anim.slide_out_left, R.anim.fade_in_out,
                    R.anim.slide_out_right);
            transaction.replace(R.id.contain_frame, mFragment, "receive_new_trip_fragment");
            transaction.commit();
        }
    }

    public void showTripFragment() {
        if (isFragmentAbsent("trip_fragment")) {
            // Tracking starts before the trip fragment is placed, even when reached without going
            // through showStartScreen.
            startTrackingService();
            Fragment mFragment = new TripFragment();
            // Not added to the back stack, with slide animations; the tag lets isFragmentAbsent
            // find it later.
            replaceFragment(mFragment, false, true,
                    "trip_fragment");
        }
    }

    public void showInvoice() {
        if (isFragmentAbsent("invoice_fragment")) {
            Fragment mFragment = new InvoiceFragment();
            // Like the trip fragment, the invoice replaces the container content without a
            // back-stack entry.
            replaceFragment(mFragment, false, true, "invoice_fragment");
        }
    }

    /**
     * passes the location through the location filter and stores the filtered values
     */
    public void updateLocation(Location location) {
        // A null fix is dropped before it can reach the filter or replace currentLocation.
        if (location == null) {
            return;
        }

        // if first location update occurs
        if (currentLocation == null) {
            currentLocation = location;
        }

        // The filter takes position, accuracy and fix time; its getters then return the smoothed
        // state that includes this fix.
        locationFilter.process(location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getTime());

        // Only latitude, longitude and accuracy are overwritten; the other fields of
        // currentLocation keep the values that object already had.
        currentLocation.setLatitude(locationFilter.getLatitude());
        currentLocation.setLongitude(locationFilter.getLongitude());
        currentLocation.setAccuracy(locationFilter.getAccuracy());
    }

    @Override
    public void onNavigationClick() {
        openDrawer();
    }

    protected void showLocationSettingsDialog() {
        if (locationSettingsDialog != null && locationSettingsDialog.isShowing()) {
            return;
        }

        // "No thanks" carries on to the start screen and restarts tracking without changing
        // anything. "Update settings" opens app settings with REQUEST_CODE_LOCATION_SETTING, so
        // the return reruns the permission check in onActivityResult.
        locationSettingsDialog = languageModel != null ?
                new ConfirmDialog(this, languageModel.text_update_location_settings,
                        languageModel.msg_update_location_settings,
                        languageModel.text_update_settings,
                        languageModel.text_no_thanks) {
                    @Override
                    public void onNoClicked() {
                        locationSettingsDialog.dismiss();
                        showStartScreen();
                        stopTrackingService();
                        startTrackingService();
                    }

                    @Override
                    public void onYesClicked() {
                        locationSettingsDialog.dismiss();
                        startActivityForResult(buildAppSettingsIntent(), REQUEST_CODE_LOCATION_SETTING);
                    }
                } :
                new ConfirmDialog(this, getString(R.string.text_update_location_settings),
                        getString(R.string.msg_update_location_settings),
                        getString(R.string.text_update_settings),
                        getString(R.string.text_no_thanks)) {
                    @Override
                    public void onNoClicked() {
                        locationSettingsDialog.dismiss();
                        showStartScreen();
                        stopTrackingService();
                        startTrackingService();
                    }

                    @Override
                    public void onYesClicked() {
                        locationSettingsDialog.dismiss();
                        startActivityForResult(buildAppSettingsIntent(), REQUEST_CODE_LOCATION_SETTING);
                    }
                };
        locationSettingsDialog.show();
    }

    protected void showLogoutDialog() {
        // A new dialog is built on every call and stored in the field, and its click handlers use
        // that field to dismiss it.
        logoutDialog =
                languageModel != null ? new ConfirmDialog(this, languageModel.text_logout,
                        languageModel.msg_are_you_sure,
                        languageModel.text_yes, languageModel.text_no) {
                    @Override
                    public void onNoClicked() {
                        logoutDialog.dismiss();
                    }

                    @Override
                    public void onYesClicked() {
                        logoutDialog.dismiss();
                        // Logging out happens only after the user confirms; No just closes the
                        // dialog.
                        logout(false);
                    }
                } : new ConfirmDialog(this, getString(R.string.text_logout),
                        getString(R.string.msg_are_you_sure),
                        getString(R.string.text_yes), getString(R.string.text_no)) {
                    @Override
                    public void onNoClicked() {
                        logoutDialog.dismiss();
                    }

                    @Override
                    public void onYesClicked() {
                        logoutDialog.dismiss();
                        logout(false);
                    }
                };

        if (!isFinishing() && !logoutDialog.isShowing()) {
            logoutDialog.show();
        }
    }

    /** Ends a trip the rider or the admin cancelled and tells the driver. */
    public void stopCancelledTrip() {
        // The shared CurrentTrip singleton is cleared before the dialog appears; the dialog only
        // informs and changes no trip data.
        currentTrip.clearData();
        showTripCancelledDialog();
    }

    public void showTripCancelledDialog() {
        if (tripCancelledDialog != null && tripCancelledDialog.isShowing()) {
            return;
        }

        // Only the OK button acts: it dismisses the dialog and clears the field. A repeat call
        // while the dialog is visible returns early, so cancellations never stack dialogs.
        tripCancelledDialog = languageModel != null ?
                new ConfirmDialog(this, languageModel.text_trip_cancelled,
                        languageModel.message_trip_cancel,
                        languageModel.text_ok, "") {

                    @Override
                    public void onNoClicked() {
                    }

                    @Override
                    public void onYesClicked() {
                        dismissTripCancelledDialog();
                    }
                } : new ConfirmDialog(this, getString(R.string.text_trip_cancelled),
                getString(R.string.message_trip_cancel),
                getString(R.string.text_ok), "") {
            @Override
            public void onNoClicked() {
            }

            @Override
            public void onYesClicked() {
                dismissTripCancelledDialog();
            }
        };

        tripCancelledDialog.show();
    }

    /**
     * stores a copy of the given location as the last location
     */
    public void setLastLocation(Location location) {
        // Location.set copies every field, so later changes to the argument leave lastLocation
        // untouched; a null argument keeps the previous copy.
        if (location != null) {
            if (lastLocation == null) {
                lastLocation = new Location("lastLocation");
            }
            lastLocation.set(location);
        }
    }

    public void dismissInfoDialog() {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
    }

    public void closeDrawer() {
        // Acts only in the expanded state; while collapsed or mid-slide the call does nothing.
        if (drawerBehavior.getState() == TopSheetBehavior.STATE_EXPANDED) {
            drawerBehavior.setState(TopSheetBehavior.STATE_COLLAPSED);
        }
    }

    public void openDrawer() {
        // Opens only from the fully collapsed state, so a tap during a slide is ignored.
        if (drawerBehavior.getState() == TopSheetBehavior.STATE_COLLAPSED) {
            drawerBehavior.setState(TopSheetBehavior.STATE_EXPANDED);
        }
    }

    public void setLocationListener(LocationUpdateListener listener) {
        this.locationListener = listener;
    }

    /** Drops a listener only while it is the one registered; a later screen's stays. */
    public void removeLocationListener(LocationUpdateListener listener) {
        if (locationListener == listener) locationListener = null;
    }

    public void setStatusChangeListener(OnStatusChangeListener listener) {
        this.statusChangeListener = listener;
    }

    /**
     * this method is for start the real time  tracking
     */
    public void startTrackingService() {
        // From Android 8, startForegroundService is required to start a service that must then
        // promote itself to the foreground; the action string is what the service receives with
        // the request.
        Intent intent = new Intent(this, EberUpdateService.class);
        intent.setAction("com.teldalio.driver.startforeground");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * this method is for stop the real time  tracking
     */
    public void stopTrackingService() {
        Intent intent = new Intent(this, EberUpdateService.class);
        // stopService matches on the component only, so it stops the service whatever action
        // started it.
        stopService(intent);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The incoming object becomes currentLocation, so updateLocation writes the filtered
        // values into it, and the listener receives smoothed coordinates.
        currentLocation = location;
        updateLocation(location);

        if (locationListener != null) {
            locationListener.onLocationUpdated(currentLocation);
        }
    }

    /**
     * addAnimation sets slide animations for enter, exit and both pop directions. addToBackStack
     * records the transaction under the tag. Every caller in this class passes false for it.
     */
    public void replaceFragment(Fragment fragment, boolean addToBackStack, boolean addAnimation, String tag) {
        FragmentTransaction fragmentTransaction
                = getSupportFragmentManager().beginTransaction();

        if (addAnimation)
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);

        if (addToBackStack)
            fragmentTransaction.addToBackStack(tag);

        fragmentTransaction.replace(R.id.contain_frame, fragment, tag);
        fragmentTransaction.commit();
    }

    public boolean checkLocationPermission() {
        // Permission counts as missing only when fine and coarse are both denied; either grant
        // returns true without any dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            // Only one disclosure dialog can show at a time; while it is up, further calls just
            // return false.
            if (locationRationaleDialog != null && locationRationaleDialog.isShowing()) {
                return false;
            }

            // Next hides the disclosure and opens the system prompt, whose answer returns through
            // onRequestPermissionsResult to handleLocationPermissionResult.
            locationRationaleDialog = new LocationDisclosureDialog(this) {
                @Override
                public void onNext() {
                    locationRationaleDialog.dismiss();
                    requestLocationPermissions();
                }
            };
            locationRationaleDialog.show();
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onInternetStatusChanged(boolean isOnline) {
        // The registered screen is told first, then the shared internet dialog is shown or hidden.
        if (statusChangeListener != null) {
            statusChangeListener.onStatusChanged(isOnline);
        }

        if (isOnline) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only returns from the settings screens trigger a recheck; the overlay (304) and update
        // (9) results go to super alone.
        if (requestCode == REQUEST_CODE_LOCATION_SETTING) {
            if (checkLocationPermission()) {
                showStartScreen();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an open drawer; otherwise it shows the exit dialog and never pops
        // fragments.
        if (drawerBehavior.getState() == TopSheetBehavior.STATE_EXPANDED) {
            closeDrawer();
        } else {
            showExitDialog(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);

        // From Android 8.1 these calls let the activity wake the screen and appear above the lock
        // screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
        }
        // Created before fetchAdminSettings because that request's response handler queries it.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appNameView = findViewById(R.id.tvTitle);
        fetchAdminSettings();
        // Gson returns null for missing JSON, and every text then falls back to string resources.
        languageModel = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);
        menuBarTitle = findViewById(R.id.tvMenubar);
        logoutButton = findViewById(R.id.btnLogOut);
        timeRemainView = findViewById(R.id.tvTimeRemain);
        if (languageModel != null) {
            menuBarTitle.setText(languageModel.text_menu);
            logoutButton.setText(languageModel.text_logout);
            appNameView.setText(languageModel.app_name);
        } else {
            menuBarTitle.setText(getResources().getString(R.string.text_menu));
            logoutButton.setText(getResources().getString(R.string.text_logout));
            appNameView.setText(getResources().getString(R.string.app_name));
        }


        currentTrip = CurrentTrip.getInstance();

        // Registering this activity as the callback sends fixes to onLocationChanged; updates
        // begin only at the end of onCreate.
        locationHelper = new LocationHelper(this);
        locationHelper.setLocationCallback(this);

        pictureFileHelper = new ActivityHelper(this);

        // The toolbar's navigation icon calls onNavigationClick, which needs the drawer behavior
        // set up right after.
        setupToolbar();
        setupDrawer();

        if (!TextUtils.isEmpty(userSession.getStripePublicKey())) {
            initStripe();
        }
        // Created before startLocationUpdates so no fix can reach updateLocation without a filter.
        locationFilter = new LocationFilter(25.0F);

        locationHelper.startLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        // Location updates stop with the activity, but the tracking service is started again when
        // the driver is online with a session token, so tracking outlives this screen.
        locationHelper.stopLocationUpdates();

        if (userSession.isDriverOnline() && userSession.getSessionToken() != null) {
            startTrackingService();
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        List<Fragment> fragments =
                getSupportFragmentManager().getFragments();
        // Only the first MapFragmentDriver that is both added and visible is notified. If none
        // matches, the new intent goes nowhere.
        for (final Fragment fragment : fragments) {
            if (fragment instanceof MapFragmentDriver) {
                if (fragment.isAdded() && fragment.isVisible()) {
                    ((MapFragmentDriver) fragment).onNewIntentReceived();
                    break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the permission request is cancelled, and the length check
        // keeps grantResults[0] from being read then.
        if (grantResults.length > 0 && requestCode == REQUEST_CODE_LOCATION_SETTING) {
            handleLocationPermissionResult(grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This activity registers itself again on each resume as the connection and approval
        // listener, whose callbacks are overridden here.
        setConnectionListener(this);
        setApprovalListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The visible flag is true from onStart until onStop, and savedState is reloaded from the
        // session each time.
        userSession.setMainScreenVisible(true);
        savedState = userSession.getSavedState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The drawer collapses on stop, so the screen returns to its content instead of an open
        // menu.
        closeDrawer();
        userSession.setMainScreenVisible(false);
        userSession.setSavedState(savedState);
    }

    public float bearingBetween(Location startLocation, Location finalDestination) {
        // bearingTo gives degrees east of true north; for example, a destination due east of the
        // start gives about 90. Either location being null returns 0.
        return (startLocation != null && finalDestination != null) ?
                startLocation.bearingTo(finalDestination)
                : 0f;
    }

    /**
     * One implementation is held at a time; it receives currentLocation after filtering.
     */
    public interface LocationUpdateListener {
        void onLocationUpdated(Location location);
    }

    /**
     * Receives the new connectivity state before the internet dialog changes.
     */
    public interface OnStatusChangeListener {
        void onStatusChanged(boolean isOnline);
    }

    public void showFeedback() {
        // The tag guard keeps a second FeedbackFragment from replacing one that is already added.
        if (isFragmentAbsent("FeedbackFragment")) {
            replaceFragment(new FeedbackFragment(), false,
                    true, "FeedbackFragment");
        }
    }

    @Override
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }
}
