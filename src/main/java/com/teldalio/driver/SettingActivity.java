/*
 * Settings screen for a driver: it reads stored preferences from the session into switches, writes
 * most toggles straight back, and sends the going-home flag, the home address and the spoken
 * languages to the server through ProviderApi calls. Screen text comes from a language JSON kept
 * in the session, with string resources used when that parses to null. onCreate seeds every view
 * before attaching listeners and starts loadLanguages, whose result fills speakingLanguages; the
 * toolbar done icon later sends the selected entries from that same list. Picking a home address
 * stores its coordinates in homeLocation before updateProfile reads them, and changing the app
 * language restarts the app from the splash screen.
 */
package com.teldalio.driver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.teldalio.driver.components.AddressPickerDialog;
import com.teldalio.driver.components.LanguagePickerDialog;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.datamodels.Language;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.responsemodels.LanguageResponse;
import com.teldalio.driver.models.singleton.CurrentTrip;

import adapters.SpeakingLanguageAdapter;
import api.ApiManager;
import api.ProviderApi;
import api.RetrofitFactory;
import app.util.AppLogger;
import app.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements
        CompoundButton.OnCheckedChangeListener {
    private MyFontTextView versionText, languageText;
    private LanguagePickerDialog languagePickerDialog;
    private RecyclerView speakingLanguagesList;
    private CheckBox maleCheckBox,femaleCheckBox;
    private LinearLayout notificationLayout,goingToHomeLayout,languageLayout;
    private MyFontEdittextView homeAddressEdit;
    private AddressPickerDialog addressPickerDialog;
    /**
     * Coordinates of the last address confirmed in the picker, null until one is confirmed;
     * updateProfile reads it both to send the location and to store it in the session after a
     * successful save.
     */
    private LatLng homeLocation;
    /**
     * Localized texts parsed from the session's language JSON in onCreate; when null, every label,
     * hint and message falls back to the string resource of the same name.
     */
    LanguageModel languageModel;

    TextView requestAlertLabel,requestAlertNoteLabel,pickUpAlertLabel,pickUpAlertNoteLabel,pushNotificationLabel,
            pushNotificationNoteLabel,heatMapLabel,heatMapNoteLabel,goingToHomeLabel,goingToHomeNoteLabel,
            languageLabel,selectLanguageLabel,versionLabel;

    SwitchCompat requestSoundSwitch,pickUpSoundSwitch,pushNotificationSwitch,heatMapSwitch,goingToHomeSwitch;

    /**
     * Languages returned by loadLanguages, with the driver's current ones flagged as selected;
     * this one final list is handed to the adapter and later scanned by updateProfile for its
     * selection flags, so both always see the same entries.
     */
    private final ArrayList<Language> speakingLanguages = new ArrayList<>();

    /**
     * GPS on hides the GPS dialog and GPS off shows it.
     */
    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    @Override
    public void onAdminApproved() {
        openDrawerWithDriverMode();
    }

    @Override
    public void onInternetStatusChanged(boolean isNetworkConnected) {
        if (isNetworkConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Most switches write their value to the session at once, but going-to-home goes to the server
     * first and reaches the session only on success. onCreate binds the listeners only after
     * setting the stored values, so seeding the switches does not land here.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.switchPushNotificationSound:
                userSession.setPushNotificationEnabled(isChecked);
                break;
            case R.id.switchRequestSound:
                userSession.setRequestSoundEnabled(isChecked);
                break;
            case R.id.switchPickUpSound:
                userSession.setPickUpSoundEnabled(isChecked);
                break;
            case R.id.switchHeatMap:
                userSession.setHeatMapEnabled(isChecked);
                break;
            case R.id.switchGoingToHome:
                updateGoingToHome(isChecked);
                break;
        }
    }

    /**
     * The done icon saves the selected speaking languages, a tap on the home address field opens
     * the address picker, and the language row opens the app-language picker.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivToolbarIcon:
                updateProfile(false);
                break;
            case R.id.etHomeAddress:
                showAddressPicker();
                break;
            case R.id.llLanguage:
                showLanguagePicker();
                break;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar();
        // Gson returns null for a null or empty JSON string, which is why every text lookup below
        // checks languageModel before using it.
        languageModel = new Gson().fromJson(userSession.getLanguageJson(),LanguageModel.class);
        versionText = findViewById(R.id.tvVersion);
        requestSoundSwitch = findViewById(R.id.switchRequestSound);
        pickUpSoundSwitch = findViewById(R.id.switchPickUpSound);
        pushNotificationSwitch = findViewById(R.id.switchPushNotificationSound);
        languageText = findViewById(R.id.tvLanguage);
        heatMapSwitch = findViewById(R.id.switchHeatMap);
        speakingLanguagesList = findViewById(R.id.rcvSpeakingLanguage);
        goingToHomeLayout = findViewById(R.id.llGoingToHome);
        goingToHomeSwitch = findViewById(R.id.switchGoingToHome);
        homeAddressEdit = findViewById(R.id.etHomeAddress);
        notificationLayout = findViewById(R.id.llNotification);

        requestAlertLabel =  findViewById(R.id.stRequestAlert);
        requestAlertNoteLabel = findViewById(R.id.stRequestAlert_note);
        pickUpAlertLabel =  findViewById(R.id.stPickUpAlert);
        pickUpAlertNoteLabel = findViewById(R.id.stPickUpAlert_note);
        pushNotificationLabel =  findViewById(R.id.stPushnotification);
        pushNotificationNoteLabel = findViewById(R.id.stPushnotification_note);
        heatMapLabel =  findViewById(R.id.stHeatMap);
        heatMapNoteLabel = findViewById(R.id.stHeatMap_note);
        goingToHomeLabel =  findViewById(R.id.stGotoHome);
        goingToHomeNoteLabel = findViewById(R.id.stGotoHome_note);
        selectLanguageLabel = findViewById(R.id.stselectlanguage);
        versionLabel =  findViewById(R.id.sttvVersion);
        
        homeAddressEdit.setText(userSession.getHomeAddress());
        // The push-notification row is hidden from API 26 upward, so that switch can only be
        // changed on older releases.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationLayout.setVisibility(View.GONE);
        else
            notificationLayout.setVisibility(View.VISIBLE);

        // The whole going-to-home row appears only when the session marks the feature as enabled;
        // the switch inside it reflects a separate stored value where 1 means on.
        if(userSession.isGoingToHomeEnabled())
            goingToHomeLayout.setVisibility(View.VISIBLE);
        else
            goingToHomeLayout.setVisibility(View.GONE);

        pushNotificationSwitch.setChecked(userSession.isPushNotificationEnabled());
        requestSoundSwitch.setChecked(userSession.isRequestSoundEnabled());
        pickUpSoundSwitch.setChecked(userSession.isPickUpSoundEnabled());
        heatMapSwitch.setChecked(userSession.isHeatMapEnabled());
        goingToHomeSwitch.setChecked(userSession.getGoingToHome()==1);

        // Attaching the listeners after the first setChecked calls keeps the initial state from
        // causing session writes or the going-home request; CompoundButton notifies only on an
        // actual change, so setting the same stored values again below fires nothing.
        pushNotificationSwitch.setOnCheckedChangeListener(this);
        requestSoundSwitch.setOnCheckedChangeListener(this);
        pickUpSoundSwitch.setOnCheckedChangeListener(this);
        heatMapSwitch.setOnCheckedChangeListener(this);
        goingToHomeSwitch.setOnCheckedChangeListener(this);

        homeAddressEdit.setOnClickListener(this);
        languageText.setOnClickListener(this);

        pushNotificationSwitch.setChecked(userSession.isPushNotificationEnabled());
        requestSoundSwitch.setChecked(userSession.isRequestSoundEnabled());
        pickUpSoundSwitch.setChecked(userSession.isPickUpSoundEnabled());
        heatMapSwitch.setChecked(userSession.isHeatMapEnabled());
        versionText.setText(AppUtils.getAppVersionName(this));

        // The address field shows only while going home is on, and stays editable when a home
        // location is stored or the address is empty; for example, stored address text with no
        // stored location disables it. updateGoingToHome and the address save apply the same rule.
        if (goingToHomeSwitch.isChecked()) {
            homeAddressEdit.setVisibility(View.VISIBLE);
            if (userSession.hasHomeLocation() || userSession.getHomeAddress().isEmpty())
                homeAddressEdit.setEnabled(true);
            else
                homeAddressEdit.setEnabled(false);
        } else {
            homeAddressEdit.setVisibility(View.GONE);
        }

        versionText.setText(AppUtils.getAppVersionName(this));

        maleCheckBox = findViewById(R.id.cbMale);
        femaleCheckBox = findViewById(R.id.cbFemale);
        // Must run after languageText is bound, since it writes the name matching the session
        // language code into it.
        selectCurrentLanguage();

        // The fetch is asynchronous, so the speaking-language list stays empty until the response
        // arrives and fills it.
        loadLanguages();

        languageLayout = findViewById(R.id.llLanguage);
        languageLayout.setOnClickListener(this);

        languageLabel = findViewById(R.id.sttvlanguage);

        if(languageModel != null) {
            setTitle(languageModel.text_settings);
            requestAlertLabel.setText(languageModel.text_request_sound);
            requestAlertNoteLabel.setText(languageModel.text_request_sound_description);
            pickUpAlertLabel.setText(languageModel.text_pick_up_sound);
            pickUpAlertNoteLabel.setText(languageModel.text_pick_up_sound_description);
            pushNotificationLabel.setText(languageModel.text_push_notification);
            pushNotificationNoteLabel.setText(languageModel.text_push_notification_description);
            heatMapLabel.setText(languageModel.text_heat_map);
            heatMapNoteLabel.setText(languageModel.text_heat_map_setting_description);
            goingToHomeLabel.setText(languageModel.text_going_to_home);
            goingToHomeNoteLabel.setText(languageModel.text_going_to_home_description);
            homeAddressEdit.setHint(languageModel.text_home_address);
            languageLabel.setText(languageModel.text_language);
            selectLanguageLabel.setText(languageModel.text_select_languages_you_are_speak);
            versionLabel.setText(languageModel.text_version);
        }else{
            setTitle(getResources().getString(R.string.text_settings));
            requestAlertLabel.setText(getResources().getString(R.string.text_request_sound));
            requestAlertNoteLabel.setText(getResources().getString(R.string.text_request_sound_description));
            pickUpAlertLabel.setText(getResources().getString(R.string.text_pick_up_sound));
            pickUpAlertNoteLabel.setText(getResources().getString(R.string.text_pick_up_sound_description));
            pushNotificationLabel.setText(getResources().getString(R.string.text_push_notification));
            pushNotificationNoteLabel.setText(getResources().getString(R.string.text_push_notification_description));
            heatMapLabel.setText(getResources().getString(R.string.text_heat_map));
            heatMapNoteLabel.setText(getResources().getString(R.string.text_heat_map_setting_description));
            goingToHomeLabel.setText(getResources().getString(R.string.text_going_to_home));
            goingToHomeNoteLabel.setText(getResources().getString(R.string.text_going_to_home_description));
            homeAddressEdit.setHint(getResources().getString(R.string.text_home_address));
            languageLabel.setText(getResources().getString(R.string.text_language));
            selectLanguageLabel.setText(getResources().getString(R.string.text_select_languages_you_are_speak));
            versionLabel.setText(getResources().getString(R.string.text_version));
        }

        // Clicks on the done icon come back to onClick, where the ivToolbarIcon case saves the
        // speaking languages.
        setToolbarIcon(AppCompatResources.getDrawable(this, R.drawable.ic_done_black_24dp), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setConnectionListener(this);
        setApprovalListener(this);
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }

    /**
     * Requests the available languages with an empty JSON body, flags each entry whose id equals
     * one of CurrentTrip's speaking language ids, then adds all of them to speakingLanguages and
     * attaches the adapter. For example, stored ids "x" and "z" against a response with ids x, y,
     * z marks the first and third entries selected. An unsuccessful reply toasts the server error
     * code and a failed call is only logged, leaving the list empty.
     */
    private void loadLanguages() {
        JSONObject object = new JSONObject();
        ProviderApi providerApi = RetrofitFactory.getRetrofit().create(ProviderApi.class);
        providerApi.getLanguages(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<LanguageResponse>() {
            @Override
            public void onResponse(Call<LanguageResponse> call, Response<LanguageResponse> response) {
                if(ApiManager.getInstance().isValidResponse(response)) {
                    if(response.body().isSuccess()){
                        // The outer loop walks the stored ids and the inner one the response, so
                        // the work is their product; a repeated stored id just sets the same flag
                        // again.
                        for (int i =0 ;i < CurrentTrip.getInstance().getSpeakingLanguages().size(); i++){
                            List<Language> lang = response.body().getLanguages();
                            for (int j = 0; j < lang.size(); j++) {
                                if(TextUtils.equals(CurrentTrip.getInstance().getSpeakingLanguages().get(i),lang.get(j).getId())){
                                    lang.get(j).setSelected(true);
                                }
                            }
                        }
                        speakingLanguages.addAll(response.body().getLanguages());
                        speakingLanguagesList.setLayoutManager(new LinearLayoutManager(SettingActivity.this));
                        speakingLanguagesList.setAdapter(new SpeakingLanguageAdapter(SettingActivity.this, speakingLanguages));
                        speakingLanguagesList.setNestedScrollingEnabled(false);
                    }else {
                        AppUtils.showErrorToast(response.body().getErrorCode(), SettingActivity.this);
                    }
                }
            }

            @Override
            public void onFailure(Call<LanguageResponse> call, Throwable t) {
                AppLogger.logError(SettingActivity.class.getSimpleName(), t);
            }
        });
    }

    /**
     * The address field's window token identifies the whole window, so the keyboard closes
     * whichever view in it holds focus.
     */
    public void hideKeyboard() {
        InputMethodManager inputMgr = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMgr.hideSoftInputFromWindow(homeAddressEdit.getWindowToken(), 0);
    }

    /**
     * Closes the keyboard first and returns early while a picker is already showing, so repeated
     * taps do not stack dialogs. The confirm callback stores the coordinates before calling
     * setHomeAddress, because updateProfile(true) reads homeLocation to build the request and to
     * store the location afterwards.
     */
    private void showAddressPicker() {
        hideKeyboard();
        if (addressPickerDialog != null && addressPickerDialog.isShowing()) {
            return;
        }
        addressPickerDialog = new AddressPickerDialog(this, null, null) {
            @Override
            public void onAddressConfirmed(String address, LatLng latLng) {
                homeLocation = latLng;
                setHomeAddress(address);
            }
        };
        addressPickerDialog.show();
    }

    /**
     * Shows the app-language picker unless one is already showing. When the chosen code differs
     * from the stored one it is saved, finishAffinity closes the activities of this task and the
     * splash screen opens, so the app starts again; choosing the current language only updates the
     * label.
     */
    private void showLanguagePicker() {
        if (languagePickerDialog != null && languagePickerDialog.isShowing()) {
            return;
        }
        languagePickerDialog = new LanguagePickerDialog(this) {
            @Override
            public void onLanguageSelected(String language, String languageCode) {
                languageText.setText(language);
                if (!TextUtils.equals(userSession.getLanguageCode(), languageCode)) {
                    userSession.setLanguageCode(languageCode);
                    finishAffinity();
                    openSplashScreen();
                }
                dismiss();
            }
        };
        languagePickerDialog.show();
    }

    /**
     * A non-focusable field cannot take keyboard input, so its text only comes from the picker;
     * the text is set before updateProfile(true), which sends it as the address.
     */
    private void setHomeAddress(String address) {
        homeAddressEdit.setFocusable(false);
        homeAddressEdit.setFocusableInTouchMode(false);
        homeAddressEdit.setText(address);
        updateProfile(true);
    }

    /**
     * Finds the session language code in language_code and shows the name at the same index of
     * language_name, so the names array must be in the same order and at least as long. The first
     * match wins and no match leaves the label unchanged; both TypedArrays are recycled
     * afterwards, as the framework requires.
     */
    private void selectCurrentLanguage() {
        TypedArray languageCodes = getResources().obtainTypedArray(R.array.language_code);
        TypedArray languageNames = getResources().obtainTypedArray(R.array.language_name);
        int count = languageCodes.length();

        for (int i = 0; i < count; i++) {
            if (TextUtils.equals(userSession.getLanguageCode(), languageCodes.getString(i))) {
                languageText.setText(languageNames.getString(i));
                break;
            }
        }
        languageCodes.recycle();
        languageNames.recycle();
    }

    /**
     * Sends provider_id, token and is_go_home, 1 for on and 0 for off, while a progress dialog is
     * showing. Only a successful reply stores the flag in the session; any valid reply, successful
     * or not, then shows or hides the address field for the requested state using the same
     * editable rule as onCreate. Both callbacks dismiss the dialog.
     */
    private void updateGoingToHome(final boolean isEnabled) {
        JSONObject object = new JSONObject();
        String msg;
        if(languageModel != null) {
            msg =  languageModel.msg_loading;
        }else{
            msg = getResources().getString(R.string.msg_loading);
        }

        AppUtils.showProgressDialog(this, msg, false, null);
        try {
            object.put("provider_id", userSession.getProviderId());
            object.put("token", userSession.getSessionToken());
            object.put("is_go_home", isEnabled ? 1 : 0);

            ProviderApi providerApi = RetrofitFactory.getRetrofit().create(ProviderApi.class);
            providerApi.toggleGoHome(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    if(ApiManager.getInstance().isValidResponse(response)) {
                        if(response.body().isSuccess()){
                            userSession.setGoingToHome(isEnabled ? 1 : 0);
                        }else {
                            AppUtils.showErrorToast(response.body().getErrorCode(), SettingActivity.this);
                        }
                        if (isEnabled) {
                            homeAddressEdit.setVisibility(View.VISIBLE);
                            if (userSession.hasHomeLocation() || userSession.getHomeAddress().isEmpty())
                                homeAddressEdit.setEnabled(true);
                            else
                                homeAddressEdit.setEnabled(false);
                        } else {
                            homeAddressEdit.setVisibility(View.GONE);
                        }
                    }
                    AppUtils.dismissProgressDialog();
                }

                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(SettingActivity.class.getSimpleName(), t);
                }

            });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    /**
     * Sends one of two payloads to updateProviderSetting. With isAddressUpdate true it carries the
     * field text as address and address_location as [latitude, longitude], for example [23.5,
     * 72.1]; otherwise languages holds the ids of the selected entries in speakingLanguages. Both
     * add provider_id and token, and an exception while building the body is logged with no
     * request sent.
     */
    private void updateProfile(boolean isAddressUpdate) {
        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        List<String> languageIds = new ArrayList<>();
        try {
            String key;
            if (isAddressUpdate) {
                key = "address_location";
                object.put("address", homeAddressEdit.getText().toString());
                jsonArray.put(homeLocation.latitude);
                jsonArray.put(homeLocation.longitude);

            } else {
                key = "languages";
                for(Language language : speakingLanguages) {
                    if(language.isSelected()){
                        jsonArray.put(language.getId());
                        languageIds.add(language.getId());
                    }
                }

                // An empty selection toasts and returns before the progress dialog opens, so
                // nothing is sent and no dialog is left on screen.
                if(jsonArray.length() == 0){
                    /*
                    User should at least select one language
                     */
                    AppUtils.showToast(languageModel != null?languageModel.msg_plz_select_at_one_language
                            : getResources().getString(R.string.msg_plz_select_at_one_language), this);
                    return;
                }
            }
            object.put(key, jsonArray);
            object.put("provider_id", userSession.getProviderId());
            object.put("token", userSession.getSessionToken());
            AppUtils.showProgressDialog(this, languageModel != null?languageModel.msg_waiting_for_update_profile
                    :getResources().getString(R.string.msg_waiting_for_update_profile), false, null);
            ProviderApi providerApi = RetrofitFactory.getRetrofit().create(ProviderApi.class);
            providerApi.updateProviderSetting(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<IsSuccessResponse>() {

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    // Closing the dialog before validating keeps it from staying open when the
                    // response is not valid.
                    AppUtils.dismissProgressDialog();
                    if (!ApiManager.getInstance().isValidResponse(response)) return;
                    if(response.body().isSuccess()){
                        // Saving an address also turns going-to-home on in the session, and the
                        // address is read back from the field and stored with its location. A
                        // successful language save is stored and closes the screen.
                        if (isAddressUpdate) {
                            userSession.setGoingToHome(1);
                            userSession.setHomeAddress(homeAddressEdit.getText().toString());
                            userSession.setHomeLocation(homeLocation.latitude, homeLocation.longitude);
                            // With the new location just stored, this reapplies the editable rule
                            // used in onCreate.
                            if (userSession.hasHomeLocation() || userSession.getHomeAddress().isEmpty())
                                homeAddressEdit.setEnabled(true);
                            else
                                homeAddressEdit.setEnabled(false);
                        } else {
                            userSession.setSpeakingLanguages(languageIds);
                            // Leaves through onBackPressed, so the screen closes after a
                            // successful language save with the same slide animation as the back
                            // key.
                            onBackPressed();
                        }
                    }else {
                        AppUtils.showErrorToast(response.body().getErrorCode(), SettingActivity.this);
                    }
                }

                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(SettingActivity.class.getSimpleName(), t);
                }
            });

        } catch (Exception ex) {
            AppLogger.logException(logTag, ex);
        }
    }
}
