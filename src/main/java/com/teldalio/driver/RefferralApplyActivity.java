/*
 * Referral step shown to a provider: a code can be submitted or the step skipped, and either
 * choice is posted to the applyReferralCode endpoint. onClick decides the mode, and submitReferral
 * builds the JSON body with the provider id and session token. The Retrofit callback either
 * records the referral in userSession and opens the home screen, or reveals the invalid-code
 * layout. Labels come from the stored language JSON when it parses, otherwise from string
 * resources. Back press shows the exit dialog instead of closing the screen.
 */
package com.teldalio.driver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.teldalio.driver.components.MyFontButton;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import api.ProviderApi;
import api.RetrofitFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.util.AppLogger;
import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RefferralApplyActivity extends BaseActivity
{

    private MyFontEdittextView referralCodeInput;
    private MyFontButton skipButton;
    private MyFontButton submitButton;
    private LinearLayout invalidReferralLayout;
    LanguageModel languageModel;
    MyFontTextView noteText;

    /**
     * skipType is 1 for skip and 0 for submit; it is sent as is_skip and also chooses which
     * referral code is posted.
     */
    private void submitReferral(int skipType)
    {
        // The progress dialog opened here is dismissed in onFailure and in both branches of a
        // valid response.
        AppUtils.showProgressDialog(this, "", false, null);

        JSONObject object = new JSONObject();
        try {
            object.put("provider_id", userSession.getProviderId());
            object.put("token", userSession.getSessionToken());
            // When skipping, the code stored in userSession is sent instead of the text field, so
            // an empty input does not matter in that mode.
            object.put("referral_code", skipType == 1 ? userSession.getReferralCode() : referralCodeInput.getText().toString());
            object.put("is_skip", skipType);

            RetrofitFactory.getRetrofit().create(ProviderApi.class).applyReferralCode(RetrofitFactory.toJsonBody(object))
                    .enqueue(new Callback<IsSuccessResponse>() {
                        @Override
                        public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                            AppUtils.dismissProgressDialog();
                            AppLogger.logError(RefferralApplyActivity.class.getSimpleName(), t);
                        }

                        @Override
                        public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                            // apiManager.isValidResponse gates both branches, and body() is read
                            // only after it passes.
                            if (apiManager.isValidResponse(response))
                            {
                                if (response.body().isSuccess())
                                {
                                    // Setting the referral flag to 1 records that this step is
                                    // done before moving on to the home screen.
                                    userSession.setIsReferral(1);
                                    AppUtils.dismissProgressDialog();
                                    AppUtils.showMessageCode(response.body().getMessage(), RefferralApplyActivity.this);
                                    openHomeScreen();
                                }
                                else
                                {
                                    AppUtils.dismissProgressDialog();
                                    // A rejected code keeps the user on this screen with the
                                    // invalid-code message visible, so they can edit and resubmit
                                    // or skip.
                                    setInvalidReferralVisible(true);
                                }
                            }

                        }
                    });
        } catch (JSONException e) {
            AppLogger.logException(RefferralApplyActivity.class.getSimpleName(), e);
        }

    }

    /*
     * Show/Hide Invalid Referral view
     * */
    private void setInvalidReferralVisible(boolean isInvalid) {
        // GONE rather than INVISIBLE, so the hidden message takes no space in the layout.
        this.invalidReferralLayout.setVisibility(isInvalid ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onGpsStatusChanged(boolean isGpsOn)
    {
        if(isGpsOn)
            dismissGpsDialog();
        else
            showGpsDialog();
    }

    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        if (isConnected){
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setApprovalListener(this);
        setConnectionListener(this);

    }

    @Override
    public void onAdminApproved() {

        openDrawerWithDriverMode();
    }

    protected boolean validateReferralCode()
    {
        // Only emptiness is checked here; whether the code is accepted is decided by the server
        // response.
        if (!TextUtils.isEmpty(this.referralCodeInput.getText().toString())) {
            return true;
        } else {
            // Focusing the field first puts the cursor and the error popup on the empty input.
            this.referralCodeInput.requestFocus();
            if(languageModel!=null){
                this.referralCodeInput.setError(languageModel.error_referral);
            }
            else {
                this.referralCodeInput.setError(getString(R.string.error_referral));
            }
            return false;
        }
    }

    @Override
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }

    @Override
    public void onBackPressed()
    {
        // Back press does not finish this activity directly; showExitDialog receives this activity
        // as its context.
        showExitDialog(this);
    }

    @Override
    public void onClick(View v)
    {
        // skipType is assigned only on paths that reach submitReferral; every other path returns
        // first.
        int skipType;
        switch (v.getId())
        {
            case R.id.btnReferralSkip:
                skipType = 1;
                break;
            case R.id.btnReferralSubmit:
                // The break sits inside the if, so a failed validation falls through to the return
                // and nothing is sent.
                if (validateReferralCode()) {
                    skipType = 0;
                    break;
                }
                return;
            default:
                return;
        }
        submitReferral(skipType);
    }

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reffral_apply);

        this.invalidReferralLayout = (LinearLayout) findViewById(R.id.llInvalidReferral);
        this.referralCodeInput = (MyFontEdittextView) findViewById(R.id.etReferralCode);
        this.skipButton = (MyFontButton) findViewById(R.id.btnReferralSkip);
        this.submitButton = (MyFontButton) findViewById(R.id.btnReferralSubmit);
        this.skipButton.setOnClickListener(this);
        this.submitButton.setOnClickListener(this);

        noteText=(MyFontTextView)findViewById(R.id.tvrefferalnote);

        languageModel = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);
        if(languageModel!=null) {
            referralCodeInput.setHint(languageModel.text_enter_ref_code);
            noteText.setText(languageModel.msg_referral);
            submitButton.setText(languageModel.text_submit);
            skipButton.setText(languageModel.text_skip);
        } else {
            referralCodeInput.setHint(getResources().getString(R.string.text_enter_ref_code));
            noteText.setText(getResources().getString(R.string.msg_referral));
            submitButton.setText(getResources().getString(R.string.text_submit));
            skipButton.setText(getResources().getString(R.string.text_skip));
        }

        // The invalid-code message starts hidden and is only shown after a server rejection.
        setInvalidReferralVisible(false);

    }

    @Override
    public void onNavigationClick() {

    }

}
