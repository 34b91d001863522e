/*
 * Runs the driver sign-in screen, where a driver logs in by email and password, Facebook or
 * Google, or asks for a password-reset email. onCreate builds the Google client, wires the views,
 * loads the language texts and starts the Facebook token tracker; every login path ends in
 * loginToServer. The manual path runs through onClick or onEditorAction and then validateInputs.
 * Facebook runs from a token change through fetchFacebookProfile, and Google from
 * startGoogleSignIn through onActivityResult and handleGoogleSignInResult. The social paths first
 * store socialEmail and socialUniqueId, which loginToServer then reads. Every visible text falls
 * back to string resources when language is null.
 */
package com.teldalio.driver;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.teldalio.driver.components.EmailInputDialog;
import com.teldalio.driver.components.MyAppTitleFontTextView;
import com.teldalio.driver.components.MyFontButton;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.responsemodels.ProviderDataResponse;
import com.teldalio.driver.models.singleton.CurrentTrip;
import com.teldalio.driver.models.validations.Validator;

import api.ProviderApi;
import api.RetrofitFactory;

import app.util.AppLogger;
import app.util.AppUtils;
import util.FormValidator;

import com.facebook.login.LoginManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the editor-action listener so the keyboard's Done key on the password field can
 * submit; the connection-failure callback is left empty.
 */
public class SignInActivity extends BaseActivity implements TextView.OnEditorActionListener, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Kept as a field so the reset request's success callback can close it; each call to
     * showForgotPasswordDialog replaces it with a new instance.
     */
    private EmailInputDialog forgotPasswordDialog;
    private MyAppTitleFontTextView registerText;

    /**
     * Shows a progress dialog, posts the email with type 0 to the forgot-password endpoint, and on
     * a successful body closes the dialog and shows the server message; an unsuccessful body shows
     * the error code as a toast instead.
     */
    private void sendForgotPasswordEmail(String email) {
        AppUtils.showProgressDialog(this, language != null ? language.msg_loading : getResources().getString(R.string.msg_loading), false, null);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("type", 0);
            RetrofitFactory.getRetrofit().create(ProviderApi.class).forgotPassword(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<IsSuccessResponse>() {

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    if (apiManager.isValidResponse(response)) {
                        if (response.body().isSuccess()) {
                            // The user may already have cancelled the dialog while the request was
                            // running, so it is dismissed only if it still exists and is showing.
                            if (forgotPasswordDialog != null && forgotPasswordDialog.isShowing()) {
                                forgotPasswordDialog.dismiss();
                            }
                            AppUtils.showMessageCode(response.body().getMessage(), SignInActivity.this);
                            AppUtils.dismissProgressDialog();
                        } else {
                            AppUtils.dismissProgressDialog();
                            AppUtils.showErrorToast(response.body().getErrorCode(), SignInActivity.this);
                        }
                    }
                }

                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(SignInActivity.class.getSimpleName(), t);
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    /*
     * We need to start signin with google server.
     */
    public GoogleSignInClient googleSignInClient;

    /**
     * Receives the activity results the Facebook login button needs; onActivityResult forwards
     * every result that is not Google's request code here.
     */
    private CallbackManager callbackManager;

    /*
     * responsible to track facebook access token changes.
     */
    private AccessTokenTracker accessTokenTracker;

    /*
     * Finally email and unique id of social login service assigend to each user.
     */
    private String socialEmail, socialUniqueId;

    /**
     * Asks the Graph API for the current user's id, names and email. Email is optional and is
     * stored only if present, so a missing email leaves socialEmail at its previous value. Id is
     * required: without it getString throws, the exception is logged, and no server login happens.
     */
    private void fetchFacebookProfile(AccessToken accessToken) {
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        AppUtils.dismissProgressDialog();
                        try { // trying to get email address...
                            if (object.has("email")) {
                                socialEmail = object.getString("email");
                            }
                            socialUniqueId = object.getString("id");

                            // Logging out clears the current Facebook token. The tracker sees that
                            // change with a null token and ignores it through its null check, and
                            // the next tap on the button yields a new token that triggers this
                            // fetch again.
                            LoginManager.getInstance().logOut();
                            // login to server with unique if and emaild
                            loginToServer("facebook");
                        } catch (JSONException e) {
                            AppLogger.logException(logTag, e);
                        }
                    }

                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, first_name, last_name, email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Signs out of Google first so the sign-in intent is launched without a cached account; the
     * completion task is not inspected, so the intent opens whether or not the sign-out succeeded.
     */
    private void startGoogleSignIn() {
        googleSignInClient.signOut().addOnCompleteListener(task -> launchGoogleSignInIntent(task));
    }

    /**
     * The result task is checked at once with isSuccessful; a cancelled or failed sign-in only
     * shows a toast, and a success stores the account id and email before the server login.
     */
    private void handleGoogleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task =
                GoogleSignIn.getSignedInAccountFromIntent(data);
        if (task.isSuccessful()) {
            try {
                GoogleSignInAccount account = task.getResult();
                socialUniqueId = account.getId();
                socialEmail = account.getEmail();
                loginToServer("google");
            } catch (Exception e) {
                AppLogger.logException(logTag, e);
            }
        } else {
            AppUtils.showToast(language != null ? language.message_can_not_signin_google : getString(R.string.message_can_not_signin_google), SignInActivity.this);
        }
    }

    /**
     * Sets up the Facebook button and a tracker that starts listening at once, so any later valid,
     * unexpired token triggers fetchFacebookProfile; the tracker is stopped in onDestroy.
     */
    private void setupFacebookLogin() {

        // initialize facebook callback manager
        callbackManager = CallbackManager.Factory.create();

        // initialize facebook login button.
        LoginButton facebook = findViewById(R.id.btnFbLogin);

        // set permisions, so we get email address too.,
        facebook.setPermissions(Arrays.asList("email", "public_profile"));

        // after signin with facebook, get info of current user.,
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // if the user is currently logged
                if (currentAccessToken != null && !currentAccessToken.isExpired()) {
                    fetchFacebookProfile(AccessToken.getCurrentAccessToken());
                }
            }
        };
        accessTokenTracker.startTracking();
    }

    private void setupGoogleButton() {
        SignInButton googleSign = findViewById(R.id.btnGoogleLogin);
        googleSign.setSize(SignInButton.SIZE_WIDE);
        googleSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGoogleSignIn();
            }
        });
    }

    private void launchGoogleSignInIntent(Task<?> task) {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Request code 2001 is matched in onActivityResult to route the result to
        // handleGoogleSignInResult, so both places must change together.
        startActivityForResult(signInIntent, 2001);
    }


    /**
     * Its toggle tint mode is set to CLEAR when the password fails validation, which hides the
     * visibility icon while the error shows; any edit to the password sets it back to MULTIPLY.
     */
    private TextInputLayout passwordLayout;

    /**
     * Builds a new dialog on each call. The two branches differ only in where the texts come from,
     * language or resources. Confirming validates the trimmed email and either toasts the error or
     * sends the reset request, and the dialog stays open until a successful response closes it.
     */
    private void showForgotPasswordDialog() {
        if (language != null) {
            forgotPasswordDialog = new EmailInputDialog(SignInActivity.this, language.text_forgot_password, language.text_send, language.text_cancel, language.text_hint_enter_email, true) {
                @Override
                public void onClose() {

                }

                @Override
                public void onNoClicked() {
                    dismiss();
                }

                @Override
                public void onConfirm(EditText editText) {
                    Validator validator = FormValidator.validateEmail(SignInActivity.this, editText.getText().toString().trim());
                    if (!validator.isValid()) {
                        AppUtils.showToast(validator.getErrorMsg(), SignInActivity.this);
                    } else {
                        sendForgotPasswordEmail(editText.getText().toString().trim());
                    }
                }
            };
        } else {
            forgotPasswordDialog = new EmailInputDialog(SignInActivity.this, getResources().getString(R.string.text_forgot_password), getResources().getString(R.string.text_send), getResources().getString(R.string.text_cancel), getResources().getString(R.string.text_hint_enter_email), true) {
                @Override
                public void onClose() {

                }

                @Override
                public void onNoClicked() {
                    dismiss();
                }

                @Override
                public void onConfirm(EditText editText) {
                    Validator validator = FormValidator.validateEmail(SignInActivity.this, editText.getText().toString().trim());
                    if (!validator.isValid()) {
                        AppUtils.showToast(validator.getErrorMsg(), SignInActivity.this);
                    } else {
                        sendForgotPasswordEmail(editText.getText().toString().trim());
                    }
                }
            };

        }

        forgotPasswordDialog.show();
    }

    /**
     * Parsed in onCreate from the session's stored language JSON; it may be null, and every caller
     * then reads the matching string resource.
     */
    LanguageModel language;


    /**
     * Builds the login body and posts it. Manual login sends the typed email and password. Social
     * login sends an empty password plus the stored social id and email. Both add the device type,
     * device token, login method and app version.
     */
    private void loginToServer(String loginBy) {
        AppUtils.showProgressDialog(this, language != null ? language.msg_waiting_for_sing_in : getResources().getString(R.string.msg_waiting_for_sing_in), false, null);

        JSONObject jsonObject = new JSONObject();
        try {
            if (loginBy.equalsIgnoreCase("manual")) {
                // The password is sent exactly as typed, while validateInputs checked the trimmed
                // text; for example " abc123 " is validated as "abc123" but sent with its spaces.
                jsonObject.put("password", passwordField.getText().toString());
                jsonObject.put("email", emailField.getText().toString().trim());
                // Signs out of Firebase before a manual login, so no earlier Firebase session
                // stays active.
                FirebaseAuth.getInstance().signOut();
            } else {
                jsonObject.put("password", "");
                jsonObject.put("social_unique_id", socialUniqueId);
                // JSONObject.put with a null value removes the key, so a Facebook login without an
                // email sends no email field at all.
                jsonObject.put("email", socialEmail);
            }
            jsonObject.put("device_type", "android");
            jsonObject.put("device_token", userSession.getDeviceToken());
            jsonObject.put("login_by", loginBy);
            jsonObject.put("app_version", AppUtils.getAppVersionName(this));

            RetrofitFactory.getRetrofit().create(ProviderApi.class).loginProvider(RetrofitFactory.toJsonBody(jsonObject)).enqueue(new Callback<ProviderDataResponse>() {

                @Override
                public void onResponse(Call<ProviderDataResponse> call, Response<ProviderDataResponse> response) {
                    if (apiManager.isValidResponse(response)) {
                        // Only when apiManager accepts both the HTTP response and the body's data
                        // does the app move on; otherwise the progress dialog is simply closed and
                        // the user stays here.
                        if (apiManager.validateData(response.body(), true)) {
                            // The shared trip singleton is cleared again here, before the home
                            // screen opens and the Firebase token is requested.
                            CurrentTrip.getInstance().clear();
                            AppUtils.dismissProgressDialog();
                            openHomeScreen();
                            requestFirebaseToken();
                        } else { // user is not logged in successfully!
                            AppUtils.dismissProgressDialog();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ProviderDataResponse> call, Throwable t) {
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(SignInActivity.class.getSimpleName(), t);
                }
            });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    /**
     * Receives GPS state changes from the base activity and shows or hides the GPS dialog to
     * match.
     */
    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        if (isGpsOn) {
            dismissGpsDialog();
        } else {
            showGpsDialog();
        }
    }

    /**
     * Receives the admin-approval result through the listener registered in onResume; approval
     * opens the drawer in driver mode, and a decline goes to onAdminDeclined.
     */
    @Override
    public void onAdminApproved() {
        openDrawerWithDriverMode();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    /**
     * Validate all edit-text views
     *
     * @return true when email and password are valid
     */
    protected boolean validateInputs() {
        // Email is checked before password, and only the first failing field gets the error and
        // focus; with both invalid, only the email is marked. The method returns true only when no
        // error message was set.
        String error = null;

        Validator emailValidator = FormValidator.validateEmail(this, emailField.getText().toString().trim());
        Validator passwordValidator = FormValidator.validatePassword(this, passwordField.getText().toString().trim());

        if (!emailValidator.isValid()) {
            error = emailValidator.getErrorMsg();
            emailField.setError(error);
            emailField.requestFocus();
        } else if (!passwordValidator.isValid()) {
            error = passwordValidator.getErrorMsg();
            passwordField.setError(error);
            passwordField.requestFocus();
            // CLEAR hides the password visibility toggle so it does not sit on top of the error.
            passwordLayout.setPasswordVisibilityToggleTintMode(PorterDuff.Mode.CLEAR);
        }

        return TextUtils.isEmpty(error);
    }

    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        if (!isConnected) {
            showInternetDialog();
        } else {
            dismissInternetDialog();
        }
    }

    /**
     * Request code 2001 is Google sign-in; every other result goes to the Facebook callback
     * manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001) {
            handleGoogleSignInResult(data);
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide animation after the default back behaviour has finished the screen.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * The sign-in button submits only after validation, the forgot-password text opens the reset
     * dialog, and the register text opens registration.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSignIn:
                if (validateInputs()) {
                    loginToServer("manual");
                }
                break;
            case R.id.tvForgotPassword:
                showForgotPasswordDialog();
                break;
            case R.id.tvGoRegister:
                openRegister();
                // Finishing here removes the sign-in screen from the back stack, so back from
                // registration does not return to it.
                finish();
                break;
        }
    }


    private MyFontButton signInButton;
    private MyFontEdittextView emailField, passwordField;

    private TextView forgotPasswordView;
    TextView loginTitleView, loginWithView, accountYetView, registerView;

    @SuppressLint("MissingInflatedId")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any stored trip state is cleared as soon as the screen is created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        CurrentTrip.getInstance().clear();

        // integrate google sign in.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestId().build();

        // build the google sign in client.
        googleSignInClient = GoogleSignIn.getClient(this, gso);

        // signin confirm button.
        signInButton = (MyFontButton) findViewById(R.id.btnSignIn);

        // to show error on this layout.
        passwordLayout = (TextInputLayout) findViewById(R.id.tilPassword);
        // The activity is the click listener for the sign-in button, the forgot-password text and
        // the register text; onClick tells them apart by view id.
        signInButton.setOnClickListener(this);
        // on click on forgot password text view, it will show a dialog with edittext to send password reset email over network,
        forgotPasswordView = ((TextView) findViewById(R.id.tvForgotPassword));
        forgotPasswordView.setOnClickListener(this);

        // input for login.
        emailField = ((MyFontEdittextView) findViewById(R.id.etSignInEmail));
        passwordField = (MyFontEdittextView) findViewById(R.id.etSignInPassword);

        // add on editor action listener
        passwordField.setOnEditorActionListener(this);

        // Declaration of widgets

        loginTitleView = (TextView) findViewById(R.id.tvLogintitle);


        loginWithView = (TextView) findViewById(R.id.tvloginWith);
        accountYetView = (TextView) findViewById(R.id.tvdonthaveaccount);
        // registerView and registerText both look up tvGoRegister; one is used to set the text and
        // the other to set the click listener.
        registerView = (TextView) findViewById(R.id.tvGoRegister);

        // on click on register text, it will create signup screen.
        registerText = ((MyAppTitleFontTextView) findViewById(R.id.tvGoRegister));
        registerText.setOnClickListener(this);


        // load language texts
        language = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);
        // integrate facebook and google login to facebook and google server.
        setupFacebookLogin();
        setupGoogleButton();

        // set different text.
        if (language != null) {

            loginTitleView.setText(language.text_log_in);

            loginWithView.setText(language.text_login_with);
            emailField.setHint(language.text_email);
            passwordLayout.setHint(language.text_password);

            forgotPasswordView.setText(language.text_forgot_password);
            signInButton.setText(language.text_log_in);
            accountYetView.setText(language.text_account_yet);

            registerView.setText(language.text_register);


        } else {
            // Set title of the layout
            loginTitleView.setText(getResources().getString(R.string.text_log_in));
            loginWithView.setText(getResources().getString(R.string.text_login_with));
            emailField.setHint(getResources().getString(R.string.text_email));
            passwordLayout.setHint(getResources().getString(R.string.text_password));

            forgotPasswordView.setText(getResources().getString(R.string.text_forgot_password));
            // Set name of the button
            signInButton.setText(getResources().getString(R.string.text_log_in));

            // Don't have account yet text view
            accountYetView.setText(getResources().getString(R.string.text_account_yet));
            registerView.setText(getResources().getString(R.string.text_register));
        }


        // Any edit to the password restores the MULTIPLY tint, showing the toggle that a failed
        // validation hid.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                passwordLayout.setPasswordVisibilityToggleTintMode(PorterDuff.Mode.MULTIPLY);
            }
        });
        // The whole social login row is hidden when the session says social login is disabled.
        findViewById(R.id.llSocialLogin).setVisibility(userSession.isSocialLoginEnabled() ? View.VISIBLE : View.GONE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Facebook tracker so token changes no longer reach this activity after it is
        // destroyed.
        if (accessTokenTracker != null)
            accessTokenTracker.stopTracking();
    }

    /**
     * Done on the password field runs the same validate-then-login path as the sign-in button and
     * returns true; any other action or view returns false and is left to default handling.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.etSignInPassword:
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validateInputs()) {
                        loginToServer("manual");
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        // The connection and approval listeners are registered again on every resume so this
        // screen receives internet, GPS and admin callbacks while visible.
        super.onResume();
        setConnectionListener(this);
        setApprovalListener(this);
    }

    /**
     * No navigation action on this screen.
     */
    @Override
    public void onNavigationClick() {

    }

    /**
     * A declined approval resets the mode and opens the drawer.
     */
    @Override
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }


}
