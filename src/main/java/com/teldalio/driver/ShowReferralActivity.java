/*
 * Referral screen for the driver: onCreate shows the referral code stored in the session, starts
 * loadReferralCredit to fetch the credit total from the server, and the share button sends a text
 * built from the code through the system chooser. Labels and messages come from the session's
 * language JSON when it parses, otherwise from string resources, and the languageModel set in
 * onCreate is read again by shareReferralCode.
 */
package com.teldalio.driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teldalio.driver.components.MyFontButton;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.singleton.CurrentTrip;

import api.ProviderApi;
import api.RetrofitFactory;
import app.util.AppLogger;
import app.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowReferralActivity extends BaseActivity {
    private MyFontTextView referralCodeText;
    private MyFontButton shareButton;
    /**
     * Parsed in onCreate and read again when sharing; when null, the bundled strings are used.
     */
    LanguageModel languageModel;
    TextView referralCodeLabel,referralCreditLabel,referralNoteLabel;

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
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

    @Override
    public void onAdminApproved() {
        openDrawerWithDriverMode();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnShareReferralCode:
                shareReferralCode();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_referral);
        setupToolbar();
        // The title set here is replaced below by the localized text or the same resource string.
        setTitle(getResources().getString(R.string.text_referral));
        referralCodeText = findViewById(R.id.tvUserReferralCode);
        shareButton = findViewById(R.id.btnShareReferralCode);
        shareButton.setOnClickListener(this);
        referralCodeText.setText(userSession.getReferralCode());
        // The request is asynchronous, so the credit view keeps its layout text until a reply
        // arrives.
        loadReferralCredit();


            // Assigned before onCreate returns, so it is already set by the time a share click
            // reaches shareReferralCode.
            languageModel = new Gson().fromJson(userSession.getLanguageJson(),LanguageModel.class);
            referralCodeLabel = findViewById(R.id.tvrefferalcode);
            referralCreditLabel = findViewById(R.id.tvrefferalcredit);
            referralNoteLabel = findViewById(R.id.tvrefferalNote);

        if(languageModel != null) {
            setTitle(languageModel.text_referral);
            referralCodeLabel.setText(languageModel.text_your_referral_code);
            referralCreditLabel.setText(languageModel.text_your_referral_credit);
            referralNoteLabel.setText(languageModel.text_share_referral);
            shareButton.setText(languageModel.text_share_referral_code);

        }else{
            setTitle(getResources().getString(R.string.text_referral));
            referralCodeLabel.setText(getResources().getString(R.string.text_your_referral_code));
            referralCreditLabel.setText(getResources().getString(R.string.text_your_referral_credit));
            referralNoteLabel.setText(getResources().getString(R.string.text_share_referral));
            shareButton.setText(getResources().getString(R.string.text_share_referral_code));

        }

    }

    @Override
    protected void onResume() {
        // Registering on every resume routes approval and connection callbacks to the handlers in
        // this class while the screen is in front.
        super.onResume();
        setApprovalListener(this);
        setConnectionListener(this);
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
     * Posts token and provider_id. A successful reply writes the total credit followed by
     * CurrentTrip's wallet currency code into the credit view; an unsuccessful one toasts the
     * server error code; a failed call or a JSON error is only logged.
     */
    private void loadReferralCredit() {
        JSONObject object = new JSONObject();
        try {
            object.put("token", userSession.getSessionToken());
            object.put("provider_id", userSession.getProviderId());
            RetrofitFactory.getRetrofit().create(ProviderApi.class).getReferralCredit(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    if(apiManager.isValidResponse(response)) {
                        if(response.body().isSuccess()){
                            TextView userReferralCredit = findViewById(R.id.tvUserReferralCradit);
                            // For a credit of 25 and a currency code of EUR the view shows "25
                            // EUR".
                            userReferralCredit.setText(String.format("%s %s",
                                    response.body().getTotalReferralCredit(),
                                    CurrentTrip.getInstance().getWalletCurrencyCode()));
                        }else {
                            AppUtils.showErrorToast(response.body().getErrorCode(), ShowReferralActivity.this);
                        }
                    }
                }

                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    AppLogger.logError(ShowReferralActivity.class.getSimpleName(), t);
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    /**
     * Builds plain text from the app name, the referral message and the code joined by single
     * spaces, such as "<app name> <message> ABC123", and opens the system chooser with the share
     * caption as its title. All texts come from languageModel, or from string resources when it is
     * null.
     */
    private void shareReferralCode() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareString;
        if(languageModel != null) {
             shareString =  languageModel.app_name +
                 " " + languageModel.msg_my_referral_code_is + " " + userSession.getReferralCode();
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(Intent.createChooser(shareIntent, languageModel.text_referral_share_with_));
        }else{
            shareString =  getResources().getString(R.string.app_name) +
                    " " + getResources().getString(R.string.msg_my_referral_code_is) + " " + userSession.getReferralCode();
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.text_referral_share_with_)));
        }

    }
}
