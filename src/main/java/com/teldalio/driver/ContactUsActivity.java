/*
 * Shows the admin email and phone from the user session as tappable fields that open an email app
 * or the dialer. Labels come from the session's language JSON or, when that is absent, from string
 * resources. It also handles inherited callbacks: GPS and internet changes show or dismiss their
 * dialogs, and admin approval or decline reopens the drawer in the matching mode.
 */
package com.teldalio.driver;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import app.util.AppUtils;

public class ContactUsActivity extends BaseActivity {
    LanguageModel languageModel;
    private MyFontEdittextView phoneField, emailField;
    private MyFontTextView thankYouView;

    /**
     * Does nothing for an empty address; ACTION_SENDTO with a mailto URI targets email apps, and
     * when none is installed a localized toast is shown instead.
     */
    private void sendEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            String uriText = "mailto:" + email;
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse(uriText));
            try {
                startActivity(emailIntent); // Throws if no email app is installed
            } catch (ActivityNotFoundException e) {
                AppUtils.showToast(languageModel != null ? languageModel.text_no_email_app : getString(R.string.text_no_email_app), this);
            }
        }
    }

    private void populateFields() {
        emailField.setText(userSession.getAdminEmail());
        phoneField.setText(userSession.getAdminPhone());
    }

    /**
     * A tap uses the email or phone from the session, not the text shown in the field.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.etAdminEmail:
                sendEmail(userSession.getAdminEmail());
                break;
            case R.id.etAdminPhoneNo:
                AppUtils.dialPhone(this, userSession.getAdminPhone());
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);
        setupToolbar();

        Gson gson = new Gson();
        languageModel = gson.fromJson(userSession.getLanguageJson(), LanguageModel.class);

        emailField = (MyFontEdittextView) findViewById(R.id.etAdminEmail);
        thankYouView = (MyFontTextView) findViewById(R.id.tvThankYouFor);
        phoneField = (MyFontEdittextView) findViewById(R.id.etAdminPhoneNo);

        if (languageModel != null) {
            setToolbarTitle(languageModel.text_contact_us);

            // Joins the two strings directly, while the resource branch formats the app name into
            // a placeholder.
            thankYouView.setText(languageModel.text_thank_you_for_choosing + languageModel.app_name);

        } else {
            setToolbarTitle(getResources().getString(R.string.text_contact_us));
            thankYouView.setText(getString(R.string.text_thank_you_for_choosing, getString(R.string.app_name)));
        }
        emailField.setOnClickListener(this);
        phoneField.setOnClickListener(this);

        // Fills both fields from the session after their click listeners are set.
        populateFields();

    }

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        // The GPS dialog stays up while location is off and is dismissed once it turns back on.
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
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }

    @Override
    public void onInternetStatusChanged(boolean isInternetOn) {
        // Same pattern for connectivity: the internet dialog shows while offline and is dismissed
        // when the connection returns.
        if (isInternetOn) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }
}
