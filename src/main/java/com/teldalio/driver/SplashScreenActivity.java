/*
 * Gates the driver app's start. After setup in onCreate, startupFlow either shows the internet
 * dialog and waits for connectivity, or loads a language pack for the stored language code and
 * requests the admin settings. The settings response is saved. Play's update info and the
 * admin-set version then decide between an update dialog and opening the main or home screen.
 * settingsRequestCount stops connectivity and GPS callbacks from sending a second settings request
 * while one is pending. updateForced carries the dialog's forced flag to onActivityResult, which
 * handles the in-app update flow started with request code 9.
 */
package com.teldalio.driver;

import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.gson.Gson;
import com.teldalio.driver.components.ConfirmDialog;
import com.teldalio.driver.models.datamodels.AdminSettings;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.responsemodels.LanguageModelResponse;
import com.teldalio.driver.models.responsemodels.SettingsDetailsResponse;
import com.teldalio.driver.models.singleton.CurrentTrip;

import api.ProviderApi;
import api.RetrofitFactory;
import app.util.ActivityInitializer;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.FeatureFlags;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Objects;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splash Screen Activity
 */
public class SplashScreenActivity extends BaseActivity {

    /******************************************* Inner Used Members ***********************************************************/
    LanguageModel languageModel;
    /**
     * Created in onCreate before startupFlow, because the settings callback queries it for update
     * info and the update dialog starts the in-app flow with it.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Zero means no settings request is pending. checkAppSettings raises it to one before sending,
     * and the failure paths put it back to zero.
     */
    private int settingsRequestCount;
    /**
     * Set by showUpdateDialog so onActivityResult, which has no access to the dialog, knows
     * whether a failed or cancelled update must close the app.
     */
    private boolean updateForced;

    /**
     * Loads the admin settings and checks for app update
     */
    private void checkAppSettings() {
        // Only the first call sends the request. A failed request resets the counter, so the next
        // connection or GPS callback sends it again; until then later callbacks find it at one.
        if (settingsRequestCount == 0) {
            settingsRequestCount++;
            JSONObject requestObject = new JSONObject();
            try {
                // When the session token is null or empty, the provider id is put as null, which
                // org.json treats as removing the key, so a signed-out device sends no
                // provider_id.
                requestObject.put("provider_id", !TextUtils.isEmpty(userSession.getSessionToken()) ? userSession.getProviderId() : null);
                requestObject.put("token", userSession.getSessionToken());
                requestObject.put("app_version", AppUtils.getAppVersionName(this));
                requestObject.put("device_type", "android");
                // Retrofit on Android delivers these callbacks on the main thread, so they can
                // show dialogs and start activities directly.
                RetrofitFactory.getRetrofit().create(ProviderApi.class).getAppSettings(RetrofitFactory.toJsonBody(requestObject)).enqueue(new Callback<SettingsDetailsResponse>() {
                    @Override
                    public void onResponse(Call<SettingsDetailsResponse> call, final Response<SettingsDetailsResponse> response) {
                        if (apiManager.isValidResponse(response)) {
                            apiManager.saveSettingsDetails(response.body());
                            AdminSettings settings = response.body().getAdminSettings();
                            // The asynchronous Play lookup decides the next step. If the lookup
                            // fails, the admin version alone decides, so a lookup error still
                            // leads to a dialog or a screen.
                            appUpdateManager.getAppUpdateInfo()
                                    .addOnSuccessListener(appUpdateInfo -> handleSettingsResult(settings, appUpdateInfo))
                                    .addOnFailureListener(e  -> handleSettingsFailure(settings, e));

                        } else {
                            settingsRequestCount = 0;
                            showInternetDialog();
                        }
                    }

                    // With no Play info the dialog gets null, so its update button opens the store
                    // listing instead of the in-app flow.
                    private void handleSettingsFailure(AdminSettings settings, Exception e) {
                        AppLogger.logError(SplashScreenActivity.class.getSimpleName(), e);
                        if (isUpdateRequired(settings.getAndroidProviderAppVersionCode())) {
                            showUpdateDialog(null, settings.isAndroidProviderAppForceUpdate());
                        } else {
                            if (TextUtils.isEmpty(userSession.getSessionToken())) openMainScreen();
                            else openHomeScreen();
                        }
                    }

                    // A Play update that is available and allowed as IMMEDIATE wins over the admin
                    // check. If Play reports none but isUpdateRequired accepts the admin version,
                    // the store-link dialog shows. Only when neither applies does the app move on:
                    // to the main screen without a session token, or the home screen with one.
                    private void handleSettingsResult(AdminSettings settings, AppUpdateInfo appUpdateInfo) {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            showUpdateDialog(appUpdateInfo, settings.isAndroidProviderAppForceUpdate());
                        } else {
                            if (isUpdateRequired(settings.getAndroidProviderAppVersionCode())) {
                                showUpdateDialog(null, settings.isAndroidProviderAppForceUpdate());
                            } else {
                                if (TextUtils.isEmpty(userSession.getSessionToken())) openMainScreen();
                                else openHomeScreen();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<SettingsDetailsResponse> call, Throwable t) {
                        // The internet dialog shows until the connection callback sends the
                        // request again.
                        AppLogger.logError(BaseActivity.class.getSimpleName(), t);
                        settingsRequestCount = 0;
                        showInternetDialog();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @param versionName   Version name from admin panel
     * @return  True if it is newer than the current version or has a different number of parts, else false;
     */
    private boolean isUpdateRequired(String versionName) {
        return AppUtils.isUpdateRequired(this, versionName);
    }

    /**
     * Requests the language pack used when the stored code is "fr". A valid response replaces the
     * stored language JSON, while a failure is only logged and the previous JSON stays.
     */
    private void loadLanguageFromApi() {
        RetrofitFactory.getRetrofit().create(ProviderApi.class).getFrenchLocale().enqueue(new Callback<LanguageModelResponse>() {
            @Override
            public void onResponse(Call<LanguageModelResponse> call, final Response<LanguageModelResponse> response) {
                AppUtils.dismissProgressDialog();
                if (apiManager.isValidResponse(response)) {
                    // The pack is stored as Gson JSON of the LanguageModel, the shape that
                    // onCreate here and TripHistoryActivity parse back with Gson.
                    userSession.setLanguageJson(new Gson().toJson(response.body().getLanguageModel()));
                }
            }

            @Override
            public void onFailure(Call<LanguageModelResponse> call, Throwable t) {
                AppLogger.logError(SplashScreenActivity.class.getSimpleName(), t);
                AppUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * Same flow as loadLanguageFromApi but for the "en" code; the two differ only in the endpoint
     * called.
     */
    private void loadDefaultLanguageFromApi() {
        RetrofitFactory.getRetrofit().create(ProviderApi.class).getEnglishLocale().enqueue(new Callback<LanguageModelResponse>() {
            @Override
            public void onResponse(Call<LanguageModelResponse> call, final Response<LanguageModelResponse> response) {
                AppUtils.dismissProgressDialog();
                if (apiManager.isValidResponse(response)) {
                    userSession.setLanguageJson(new Gson().toJson(response.body().getLanguageModel()));
                }
            }

            @Override
            public void onFailure(Call<LanguageModelResponse> call, Throwable t) {
                AppLogger.logError(SplashScreenActivity.class.getSimpleName(), t);
                AppUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * Show update dialog when app update needed
     * @param forceUpdate   Checks if app update is forcible or not
     */
    private void showUpdateDialog(AppUpdateInfo appUpdateInfo, final boolean forceUpdate) {
        // Builds one of two ConfirmDialog subclasses that behave the same. They differ only in
        // where their texts come from: the stored language pack when it parsed, otherwise the
        // string resources.
        ConfirmDialog confirmDialog ;
        // Stored before the dialog shows, since the update flow's result arrives later in
        // onActivityResult.
        updateForced = forceUpdate;
        String neutralButtonText = "";
        // A forced update offers exit as the other choice; an optional one offers not now.
        if (forceUpdate) {
            if (languageModel != null)
                neutralButtonText = languageModel.text_exit_caps;
            else
                neutralButtonText = getResources().getString(R.string.text_exit_caps);
        } else {
            if (languageModel != null)
                neutralButtonText = languageModel.text_not_now;
            else
                neutralButtonText = getResources().getString(R.string.text_not_now);
        }
        if (languageModel != null)
         confirmDialog = new ConfirmDialog(SplashScreenActivity.this, languageModel.text_update_app, languageModel.meg_update_app, languageModel.text_update, neutralButtonText) {
            @Override
            public void onYesClicked() {
                // With Play info, the in-app IMMEDIATE flow starts under request code 9 and its
                // outcome comes back to onActivityResult. The dialog just closes and the activity
                // stays.
                if (appUpdateInfo!=null) {
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo,AppUpdateType.IMMEDIATE,SplashScreenActivity.this,9);
                    } catch (IntentSender.SendIntentException e) {
                        AppLogger.logException(SplashScreenActivity.class.getSimpleName(), e);
                    }
                    dismiss();
                }else {
                    try {
                        // Without Play info, the store app is opened through a market URI. If no
                        // app handles it, ActivityNotFoundException sends the user to the store
                        // web page instead. finishAffinity then closes every activity of this
                        // task.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                    dismiss();
                    finishAffinity();
                }
            }

            @Override
            public void onNoClicked() {
                // Declining a forced update ends the task. Declining an optional one goes on to
                // the drawer with a session token, or to the main screen without one.
                dismiss();
                if (forceUpdate) {
                    finishAffinity();
                } else {
                    if (!TextUtils.isEmpty(userSession.getSessionToken())) {
                        openMainDrawer();
                        finish();
                    } else openMainScreen();
                }
            }
        };
         else
         confirmDialog = new ConfirmDialog(SplashScreenActivity.this, getResources().getString(R.string.text_update_app), getResources().getString(R.string.meg_update_app), getResources().getString(R.string.text_update), neutralButtonText) {
            @Override
            public void onYesClicked() {
                // Same choices as the language-pack dialog above, with resource strings.
                if(appUpdateInfo!=null) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo,AppUpdateType.IMMEDIATE,SplashScreenActivity.this,9);
                        } catch (IntentSender.SendIntentException e) {
                            AppLogger.logException(SplashScreenActivity.class.getSimpleName(), e);
                        }
                        dismiss();
                }else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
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
                } else {
                    if (!TextUtils.isEmpty(userSession.getSessionToken())) {
                        openMainDrawer();
                        finish();
                    } else openMainScreen();
                }
            }
        };
        // Showing a dialog for an activity that is already finishing can fail because its window
        // is going away, so the dialog is skipped then.
        if (!isFinishing()) {
            confirmDialog.show();
        }
    }

    /****************************** Override Methods **********************************************************/

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        // Turning GPS on also retries the settings request; checkAppSettings ignores it while one
        // is pending.
        if (isGpsOn) {
            dismissGpsDialog();
            checkAppSettings();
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
        // Regaining connectivity is the retry path after startupFlow or a failed settings request
        // showed the internet dialog.
        if (isConnected) {
            dismissInternetDialog();
            checkAppSettings();
        } else {
            showInternetDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9 is the request code passed from the update dialog. Any result other than RESULT_OK,
        // including cancel, closes the whole task for a forced update and goes on as "not now"
        // does for an optional one.
        if (requestCode == 9 && resultCode != RESULT_OK) {
            if (updateForced) {
                finishAffinity();
            } else if (!TextUtils.isEmpty(userSession.getSessionToken())) {
                openMainDrawer();
                finish();
            } else openMainScreen();
        }
    }

    /******************************************* Default Methods *******************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (userSession.getPlacesApiKey() != null)
            Places.initialize(getApplicationContext(), userSession.getPlacesApiKey());

        // Each launch gives the shared CurrentTrip a new autocomplete session token.
        CurrentTrip.getInstance().setAutocompleteSessionToken(AutocompleteSessionToken.newInstance());
        // Must come before startupFlow, whose settings callback uses the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this);
        setContentView(R.layout.activity_splash_screen);
        ActivityInitializer.initialize(this);
        startupFlow();
        // Parsed from whatever JSON is stored at this point. Gson returns null when none is
        // stored, and then the dialog uses string resources. Callbacks run only after onCreate
        // returns, so this is set before any dialog shows. A pack fetched by startupFlow is saved
        // to the session only and is not parsed here again.
        languageModel = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);
    }

    /**
     * This method is needed for responding to those views which are part of this activity
     *
     * @param view View which is being clicked
     */
    @Override
    public void onClick(View view) {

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

    }

    /**
     * Without internet, only the dialog is shown, and onInternetStatusChanged later calls
     * checkAppSettings; the language request is not repeated there. With internet, both dialogs
     * are dismissed and a pack is fetched only for "en" or "fr", so any other code keeps the
     * stored one. The settings request is then sent without waiting for the language request.
     */
    private void startupFlow(){
        if (!FeatureFlags.getInstance().isInternetAvailable()) {
            showInternetDialog();
        } else {
            dismissGpsDialog();
            dismissInternetDialog();
            if (Objects.equals(userSession.getLanguageCode(), "en"))
                loadDefaultLanguageFromApi();
            else if (Objects.equals(userSession.getLanguageCode(), "fr"))
                loadLanguageFromApi();
            checkAppSettings();
        }
    }
}
