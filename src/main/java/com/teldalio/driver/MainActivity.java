/*
 * Entry screen offering sign-in, registration and a language switch. On creation it stops the
 * AppStarter instance and EberUpdateService, checks for Google Play services, then labels the
 * views from the language JSON saved in userSession. When no language model parses, it falls back
 * to string resources. Taps on all three views go through onClick, with this activity as their
 * listener. Connection and approval listeners are set again on each resume, and the overridden
 * status methods show or dismiss the matching dialogs.
 */
package com.teldalio.driver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.teldalio.driver.components.LanguagePickerDialog;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import app.util.AppStarter;
import app.util.AppUtils;

public class MainActivity extends BaseActivity {

    /**
     * The button and text fields are looked up by the same view ids, so signInButton and
     * signInText are one view, as are registerButton and registerText.
     */
    private MyFontTextView registerButton, versionText, signInButton;
    MyFontTextView signInText, changeLanguageText,
            copyrightText, registerText;
    LanguageModel languageModel;
    private LanguagePickerDialog languageDialog;

    /**
     * On SUCCESS nothing happens; a problem the user can resolve gets Play's error dialog, and any
     * other result closes this screen.
     */
    private void checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode))
                availability.getErrorDialog(this, resultCode, 12).show();
            else
                finish();
        }

    }

    private void showLanguageDialog() {
        // Returns early so a second tap while the picker is open does not stack another dialog on
        // top.
        if (languageDialog != null && languageDialog.isShowing()) return;
       languageDialog =  new LanguagePickerDialog(this) {
            @Override
            public void onLanguageSelected(String languageName, String languageCode) {
                // TextUtils.equals treats two nulls as equal, so picking the code already in use
                // only dismisses the dialog without restarting anything.
                if (!TextUtils.equals(userSession.getLanguageCode(), languageCode)) {
                    userSession.setLanguageCode(languageCode);
                    // finishAffinity closes every activity in this task before the splash screen
                    // opens, so the new language code is read by freshly created screens.
                    finishAffinity();
                    openSplashScreen();
                }
                dismiss();
            }
        };
        languageDialog.show();
    }

    @Override
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        if (isGpsOn)
            dismissGpsDialog();
        else
            showGpsDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are set on every resume, not only at creation, so they point at this activity
        // each time it comes back to the front.
        setConnectionListener(this);
        setApprovalListener(this);
    }

    @Override
    public void onAdminApproved() {
        openDrawerWithDriverMode();
    }

    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        if (isConnected)
            dismissInternetDialog();
        else
            showInternetDialog();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvRegister:
                openRegister();
                break;

            case R.id.tvSingIn:
                openSignIn();
                break;
            case R.id.tvChangeLanguage:
                showLanguageDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        AppStarter.getInstance().stop();
        stopService(new Intent(this, EberUpdateService.class));

        versionText = findViewById(R.id.tvVersion);

        signInButton = findViewById(R.id.tvSingIn);

        registerButton = findViewById(R.id.tvRegister);
        registerButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        findViewById(R.id.tvChangeLanguage).setOnClickListener(this);

        signInText = findViewById(R.id.tvSingIn);
        registerText = findViewById(R.id.tvRegister);
        changeLanguageText = findViewById(R.id.tvChangeLanguage);
        copyrightText = findViewById(R.id.tvallRightReserverd);

        checkPlayServices();

        // Gson yields null when no language JSON is stored, which selects the resource fallback in
        // the else branch.
        languageModel = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);
        if (languageModel != null) {
            // Label and version name are joined with one space, e.g. "Version" and "1.4" give
            // "Version 1.4".
            versionText.setText(String.format("%s %s", languageModel.text_version, AppUtils.getAppVersionName(MainActivity.this)));
            signInText.setText(languageModel.text_log_in);
            registerText.setText(languageModel.text_register);
            changeLanguageText.setText(languageModel.text_change_language);
            copyrightText.setText(languageModel.msg_on_screen);
        } else {
            versionText.setText(String.format("%s %s", getResources().getString(R.string.text_version), AppUtils.getAppVersionName(MainActivity.this)));
            signInText.setText(getResources().getString(R.string.text_log_in));
            registerText.setText(getResources().getString(R.string.text_register));
            changeLanguageText.setText(getResources().getString(R.string.text_change_language));
            copyrightText.setText(getResources().getString(R.string.msg_on_screen));
        }

    }

    @Override
    public void onNavigationClick() {

    }
}
