package com.teldalio.driver;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.teldalio.driver.components.ConfirmDialog2;
import com.teldalio.driver.components.EmailInputDialog;
import com.teldalio.driver.components.ImageSourceDialog;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.components.MyFontTextViewMedium;
import com.teldalio.driver.components.OtpDialog;
import com.teldalio.driver.components.PinView;
import com.teldalio.driver.models.datamodels.Country;
import com.teldalio.driver.models.responsemodels.CountriesResponse;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.responsemodels.ProviderDataResponse;
import com.teldalio.driver.models.responsemodels.VerificationResponse;
import com.teldalio.driver.models.validations.Validator;

import api.DateFormatHelper;
import api.ProviderApi;
import api.RetrofitFactory;

import app.util.ActivityHelper;
import app.util.AppLogger;
import app.util.AppUtils;
import app.util.ImageLoader;
import app.util.ImagePathLoader;
import app.util.PasswordValidatorFactory;

import http.HttpBody;

import network.ApiCall;
import network.ApiCallback;
import network.ApiResponse;

import resources.ResourceLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

    private ImageView profileImage;
    private MyFontEdittextView
            emailInput,
            firstNameInput,
            lastNameInput,
            addressInput,
            zipCodeInput,
            contactNumberInput,
            bioInput,
            genderInput,
            newPasswordInput;
    private MyFontTextViewMedium countryCodeView;
    private boolean editMode;
    private ActivityHelper cameraFileHelper;
    private Uri pictureUri;
    private Button changePasswordButton;
    private LinearLayout newPasswordLayout, genderSelectLayout, genderLayout;
    private String pictureData = "";
    private OtpDialog otpDialog;
    private TextInputLayout passwordLayout;
    private String serverOtp;
    private ConfirmDialog2 permissionDialog;
    private com.teldalio.driver.components.ConfirmDialog deleteAccountDialog;
    private MyFontTextView deleteAccountView;
    LanguageModel language5;
    private com.teldalio.driver.components.ImageSourceDialog imageSourceDialog;
    private EmailInputDialog passwordDialog;
    private String currentPassword, enteredOtp;

    private Country selectedCountry;

    private void setSelectedCountry(Country selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    private void setFieldsEnabled(boolean enabled) {
        firstNameInput.setEnabled(enabled);
        lastNameInput.setEnabled(enabled);
        bioInput.setEnabled(enabled);
        addressInput.setEnabled(enabled);
        contactNumberInput.setEnabled(enabled);
        countryCodeView.setEnabled(enabled);
        zipCodeInput.setEnabled(enabled);
        profileImage.setClickable(enabled);
        firstNameInput.setFocusableInTouchMode(enabled);
        lastNameInput.setFocusableInTouchMode(enabled);
        bioInput.setFocusableInTouchMode(enabled);
        addressInput.setFocusableInTouchMode(enabled);
        contactNumberInput.setFocusableInTouchMode(enabled);
        zipCodeInput.setFocusableInTouchMode(enabled);
        emailInput.setEnabled(false);
        emailInput.setFocusableInTouchMode(false);
        changePasswordButton.setEnabled(enabled);
        passwordLayout.setEnabled(enabled);

    }

    private void populateFields() {
        firstNameInput.setText(userSession.getFirstName());
        lastNameInput.setText(userSession.getLastName());
        addressInput.setText(userSession.getAddress());
        bioInput.setText(userSession.getBio());
        emailInput.setText(userSession.getEmail());
        contactNumberInput.setText(userSession.getContactNumber());
        bioInput.setText(userSession.getBio());
        countryCodeView.setText(userSession.getCountryPhoneCode());
        zipCodeInput.setText(userSession.getZipCode());
        ImageLoader.with(this)
                .G(userSession.getProfilePic())
                .L0()
                .Z(R.drawable.ellipse)
                .Y(200, 200)
                .y0(profileImage);
    }

    private void loadProfileImage(Uri imagePath) {
        ImageLoader.with(this).F(imagePath)
                .l(R.drawable.ellipse)
                .y0(profileImage);
    }

    private void openCamera() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (AppUtils.isMarshmallowOrLater()) {
            pictureUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), cameraFileHelper.createImageFile());
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            pictureUri = Uri.fromFile(cameraFileHelper.createImageFile().getAbsoluteFile());
        }
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        startActivityForResult(captureIntent, 5);
    }

    private void hideChangePasswordSection() {
        emailInput.setEnabled(false);
        newPasswordLayout.setVisibility(View.GONE);
    }

    private void updateProfile() {
        HashMap<String, HttpBody> params = new HashMap<>();
        hideKeyboard();
        AppUtils.showProgressDialog(this, language5 != null ? language5.msg_waiting_for_update_profile : getResources().getString(R.string.msg_waiting_for_update_profile), false, null);
        params.put("old_password", RetrofitFactory.toTextBody(TextUtils.equals("manual", userSession.getLoginBy()) ? currentPassword : ""));
        params.put("first_name", RetrofitFactory.toTextBody(firstNameInput.getText().toString()));
        params.put("last_name", RetrofitFactory.toTextBody(lastNameInput.getText().toString()));
        params.put("new_password", RetrofitFactory.toTextBody(newPasswordInput.getText().toString()));
        params.put("phone", RetrofitFactory.toTextBody(contactNumberInput.getText().toString()));
        params.put("bio", RetrofitFactory.toTextBody(bioInput.getText().toString()));
        params.put("provider_id", RetrofitFactory.toTextBody(userSession.getProviderId()));
        params.put("address", RetrofitFactory.toTextBody(addressInput.getText().toString()));
        params.put("zipcode", RetrofitFactory.toTextBody(zipCodeInput.getText().toString()));
        params.put("country_phone_code", RetrofitFactory.toTextBody(countryCodeView.getText().toString()));
        params.put("token", RetrofitFactory.toTextBody(userSession.getSessionToken()));
        ApiCall<ProviderDataResponse> call;
        if (!TextUtils.isEmpty(pictureData))
            call = RetrofitFactory.getClient().b(ProviderApi.class)
                    .updateProviderProfile(RetrofitFactory.toFilePart(this, pictureData, "pictureData"), params);
        else
            call = RetrofitFactory.getClient().b(ProviderApi.class)
                    .updateProviderProfile(null, params);
        call.enqueue(new ApiCallback<ProviderDataResponse>() {
            @Override
            public void onResponse(ApiCall<ProviderDataResponse> call, ApiResponse<ProviderDataResponse> response) {
                if (apiManager.isSuccessful(response)) {
                    boolean isSaved = apiManager.saveProviderData(response.body(), false);
                    AppUtils.dismissProgressDialog();
                    if (isSaved) {
                        onBackPressed();
                    }
                }
            }

            @Override
            public void onFailure(ApiCall<ProviderDataResponse> call, Throwable t) {
                AppLogger.handleThrowable(ProfileActivity.class.getSimpleName(), t);
            }
        });
    }

    private void requestOtp() {
        AppUtils.showProgressDialog(this, language5 != null ? language5.msg_loading : getResources().getString(R.string.msg_loading), false, null);
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("phone", contactNumberInput.getText());
            obj.accumulate("country_phone_code", countryCodeView.getText().toString());
            obj.accumulate("type", 0);
            ApiCall<VerificationResponse> call = RetrofitFactory.getClient().b(ProviderApi.class)
                    .getVerificationOtp(RetrofitFactory.toJsonBody(obj));
            call.enqueue(new ApiCallback<VerificationResponse>() {
                @Override
                public void onResponse(ApiCall<VerificationResponse> call, ApiResponse<VerificationResponse> response) {
                    if (apiManager.isSuccessful(response)) {
                        boolean success = response.body().isSuccess();
                        AppUtils.dismissProgressDialog();
                        if (success) {
                            serverOtp = response.body().getOtpForSMS();
                            showOtpDialog();
                        } else {
                            AppUtils.showErrorToast(response.body().getErrorCode(), ProfileActivity.this);
                        }
                    }
                }

                @Override
                public void onFailure(ApiCall<VerificationResponse> call, Throwable t) {
                    AppLogger.handleThrowable(ProfileActivity.class.getSimpleName(), t);
                }
            });
        } catch (JSONException e) {
            AppLogger.handleException(logTag, e);
        }

    }

    private void startCrop(@NonNull Uri uri) {
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(ProfileActivity.this);
    }

    private void onGalleryPicked(@Nullable Intent data) {
        if (data != null) {
            Uri gUri = data.getData();
            pictureUri = gUri;
            startCrop(gUri);
        }
    }

    private void openGallery() {
        Intent intent = null;
        if (Build.VERSION.SDK_INT <= 19) {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else if (Build.VERSION.SDK_INT <= 19) {
            return;
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, 4);
    }

    private void showDeleteAccountDialog() {
        if (isFinishing()) return;
        if (deleteAccountDialog != null && deleteAccountDialog.isShowing())
            return;
        deleteAccountDialog = language5 != null ? new com.teldalio.driver.components.ConfirmDialog(this, language5.text_delete_account, language5.msg_are_you_sure_delete_account, language5.text_yes, language5.text_no) {
            @Override
            public void onNoClicked() {
                dismissDeleteAccountDialog();
            }

            @Override
            public void onYesClicked() {
                dismissDeleteAccountDialog();
                confirmPassword(true);
            }

        } : new com.teldalio.driver.components.ConfirmDialog(this, getString(R.string.text_delete_account),
                getString(R.string.msg_are_you_sure_delete_account),
                getString(R.string.text_yes),
                getString(R.string.text_no)) {
            @Override
            public void onNoClicked() {
                dismissDeleteAccountDialog();
            }

            @Override
            public void onYesClicked() {
                dismissDeleteAccountDialog();
                confirmPassword(true);
            }

        };
        deleteAccountDialog.show();
    }

    private void dismissDeleteAccountDialog() {
        if (deleteAccountDialog != null && deleteAccountDialog.isShowing()) {
            deleteAccountDialog.dismiss();
            deleteAccountDialog = null;
        }
    }

    private void deleteAccount() {
        JSONObject params = new JSONObject();
        AppUtils.showProgressDialog(this, "", false, null);
        try {
            params.put("token", userSession.getSessionToken());
            params.put("provider_id", userSession.getProviderId());
            params.put("social_id", userSession.getSocialId());
            params.put("password", currentPassword);
            ApiCall<IsSuccessResponse> call = RetrofitFactory.getClient().b(ProviderApi.class)
                    .deleteProvider(RetrofitFactory.toJsonBody(params));

            call.enqueue(new ApiCallback<IsSuccessResponse>() {
                @Override
                public void onResponse(ApiCall<IsSuccessResponse> apiCall, ApiResponse<IsSuccessResponse> response) {
                    AppUtils.dismissProgressDialog();
                    if (!DateFormatHelper.getInstance().isSuccessful(response)) return;
                    if (response.body() != null) {
                        boolean success = response.body().isSuccess();
                        if (success) {
                            // account deleted
                            userSession.clearSession();
                            openMainScreen();
                        } else {
                            AppUtils.showErrorToast(response.body().getErrorCode(), ProfileActivity.this);
                        }
                    }
                }

                @Override
                public void onFailure(ApiCall<IsSuccessResponse> apiCall, Throwable t) {
                    AppLogger.handleThrowable(logTag, t);
                    AppUtils.dismissProgressDialog();
                }
            });

        } catch (Exception e) {
            AppLogger.handleException(logTag, e);
        }
    }

    private void showCameraPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing())
            return;
        permissionDialog = language5 != null ? new ConfirmDialog2(this, language5.msg_reason_for_camera_permission, language5.text_i_am_sure, language5.text_re_try) {
            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
            }

            @Override
            public void onEnableClicked() {
                ActivityCompat.requestPermissions(ProfileActivity.this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        3);
                dismissPermissionDialog();
            }
        } : new ConfirmDialog2(this, getResources().getString(R.string.msg_reason_for_camera_permission),
                getString(R.string.text_i_am_sure),
                getString(R.string.text_re_try)) {
            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
            }

            @Override
            public void onEnableClicked() {
                ActivityCompat.requestPermissions(ProfileActivity.this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
                        3);
                dismissPermissionDialog();
            }
        };
        permissionDialog.show();
    }

    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    private void showOtpDialog() {
        if (otpDialog != null && otpDialog.isShowing()) {
            otpDialog.onOtpResent();
            return;
        }
        otpDialog = new OtpDialog(this, false, true,
                countryCodeView.getText().toString(), contactNumberInput.getText().toString()) {
            @Override
            public void onCloseClicked() {
                dismiss();
                hideKeyboard();
            }

            @Override
            public void onVerifyClicked(PinView oldPin, PinView newPin) {
                if (serverOtp.equals(newPin.getText().toString())) {
                    dismiss();
                    confirmPassword(false);
                    enteredOtp = countryCodeView.getText().toString() + contactNumberInput.getText().toString();
                } else {
                    if (language5 != null)
                        AppUtils.showToast(language5.msg_otp_wrong, ProfileActivity.this);
                    else
                        AppUtils.showToast(getResources().getString(R.string.msg_otp_wrong), ProfileActivity.this);

                    enteredOtp = "";
                }
            }

            @Override
            public void onResendClicked() {
                requestOtp();
            }
        };
        otpDialog.show();
    }

    private void confirmPassword(boolean isDeleteAccount) {
        if (TextUtils.equals("manual", userSession.getLoginBy())) {
            passwordDialog = language5 != null ? new EmailInputDialog(this, language5.text_verify_account, language5.text_yes,
                    language5.text_no, language5.text_pass_current_hint, false) {
                @Override
                public void onConfirmClicked(EditText editText) {
                    currentPassword = editText.getText().toString();
                    if (currentPassword.isEmpty()) {
                        AppUtils.showToast(getString(R.string.msg_enter_password), ProfileActivity.this);
                    } else {
                        passwordDialog.dismiss();
                        if (isDeleteAccount) deleteAccount();
                        else updateProfile();
                    }
                }

                @Override
                public void onNoClicked() {
                    dismiss();
                }

                @Override
                public void onYesClicked() {
                    dismiss();
                }
            } : new EmailInputDialog(this, getResources().getString(R.string.text_verify_account), getResources().getString(R.string.text_yes),
                    getResources().getString(R.string.text_no), getResources().getString(R.string.text_pass_current_hint), false) {
                @Override
                public void onConfirmClicked(EditText editText) {
                    currentPassword = editText.getText().toString();
                    if (currentPassword.isEmpty()) {
                        AppUtils.showToast(getString(R.string.msg_enter_password), ProfileActivity.this);
                    } else {
                        passwordDialog.dismiss();
                        if (isDeleteAccount) deleteAccount();
                        else updateProfile();
                    }
                }

                @Override
                public void onNoClicked() {
                    dismiss();
                }

                @Override
                public void onYesClicked() {
                    dismiss();
                }
            };
            passwordDialog.show();
        } else {
            if (isDeleteAccount) deleteAccount();
            else updateProfile();
        }

    }

    private void showNotificationPermissionDialog(int requestCode) {
        if (permissionDialog != null && permissionDialog.isShowing())
            return;
        permissionDialog = language5 != null ? new ConfirmDialog2(this,
                language5.msg_permission_notification, language5.text_exit_caps, language5.text_settings) {
            @Override
            public void onEnableClicked() {
                dismissPermissionDialog();
                startActivityForResult(buildAppSettingsIntent(), requestCode);
            }

            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
                finishAffinity();
            }
        } : new ConfirmDialog2(this, getResources().getString(R.string.msg_permission_notification),
                getResources().getString(R.string.text_exit_caps),
                getResources().getString(R.string.text_settings)) {
            @Override
            public void onEnableClicked() {
                dismissPermissionDialog();
                startActivityForResult(buildAppSettingsIntent(), requestCode);
            }

            @Override
            public void onDisableClicked() {
                dismissPermissionDialog();
                finishAffinity();
            }
        };
        permissionDialog.show();
    }

    private void handlePermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermissionsAndPickImage();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraPermissionDialog();
                return;
            }
            dismissPermissionDialog();
            showNotificationPermissionDialog(3);
        } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showCameraPermissionDialog();
                return;
            }
            dismissPermissionDialog();
            showNotificationPermissionDialog(3);
        }
    }

    private void loadCountries() {
        AppUtils.showProgressDialog(this, "", false, null);
        RetrofitFactory.getClient().b(ProviderApi.class).getCountries().enqueue(new ApiCallback<CountriesResponse>() {
            @Override
            public void onResponse(ApiCall<CountriesResponse> call, ApiResponse<CountriesResponse> response) {
                if (apiManager.isSuccessful(response)) {
                    AppUtils.dismissProgressDialog();
                    countries.addAll(response.body().getCountry());
                    for (Country country : countries) {
                        if (TextUtils.equals(country.getCountryphonecode(), userSession.getCountryPhoneCode())) {
                            setSelectedCountry(country);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(ApiCall<CountriesResponse> call, Throwable t) {
                AppLogger.handleThrowable(ProfileActivity.class.getSimpleName(), t);
            }
        });
    }

    private void handleCropResult(int resultCode, @Nullable Intent data) {
        final CropImage.ActivityResult result = CropImage.getActivityResult(data);
        if (resultCode == Activity.RESULT_OK) {
            pictureData = cameraFileHelper.getRealPathFromUri(result.j());

            new ImagePathLoader(this).setCallback(new ImagePathLoader.PathCallback() {
                @Override
                public void onPathLoaded(String path) {
                    loadProfileImage(result.j());
                    pictureData = path;
                }
            }).execute(pictureData);

        } else if (resultCode == 204) {
            AppUtils.showToast(result.getError().getMessage(), ProfileActivity.this);
        }
    }

    private void onCameraImageCaptured() {
        startCrop(pictureUri);
    }

    @Override
    public void onGpsStatusChanged(boolean isConnected) {
        if (isConnected) dismissGpsDialog();
        else showGpsDialog();
    }

    @Override
    public void onInternetStatusChanged(boolean networkStatus) {
        if (networkStatus) dismissInternetDialog();
        else showInternetDialog();
    }

    @Override
    public void onDriverModeSelected() {
        openDrawerWithDriverMode();
    }

    @Override
    public void onResetModeClicked() {
        resetModeAndOpenDrawer();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                checkPermissionsAndPickImage();
                break;

            case 5:
                if (resultCode == RESULT_OK) {
                    onCameraImageCaptured();
                }
                break;

            case 4:
                onGalleryPicked(data);
                break;

            case 203:
                handleCropResult(resultCode, data);

                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivProfileImage:
                checkPermissionsAndPickImage();
                break;
            case R.id.ivToolbarIcon: {
                if (editMode) {
                    if (validateInputs()) {
                        if (userSession.isSmsVerificationEnabled()) {
                            if ((!TextUtils.equals(contactNumberInput.getText().toString(), userSession.getContactNumber())) ||
                                    (!TextUtils.equals(countryCodeView.getText().toString(), userSession.getCountryPhoneCode()))) {
                                if (!TextUtils.equals(enteredOtp, (countryCodeView.getText().toString() +
                                        contactNumberInput.getText().toString()))) {
                                    requestOtp();
                                    return;
                                }

                            }
                        }
                        confirmPassword(false);
                    }
                } else {
                    setFieldsEnabled(true);
                    editMode = true;
                    setToolbarIcon(ResourceLoader.getDrawable(this, R.drawable.ic_done_black_24dp), this);
                }
            }
            break;
            case R.id.btnChangePassword:
                if (newPasswordInput.isEnabled()) {
                    newPasswordInput.setEnabled(false);
                    changePasswordButton.setText(getResources().getString(R.string.text_change));
                    newPasswordInput.getText().clear();
                } else {
                    newPasswordInput.setEnabled(true);
                    changePasswordButton.setText(getResources().getString(R.string.text_cancel));
                    newPasswordInput.requestFocus();
                }
                break;
            case R.id.tvDeleteAccount:
                showDeleteAccountDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setupToolbar();
        language5 = new Gson().fromJson(userSession.getLanguageData(), LanguageModel.class);
        setToolbarTitle(language5 != null ? language5.text_profile : getResources().getString(R.string.text_profile));
        setToolbarIcon(ResourceLoader.getDrawable(this, R.drawable.ic_mode_edit_black_24dp), this);
        cameraFileHelper = new ActivityHelper(this);
        editMode = false;
        emailInput = findViewById(R.id.etProfileEmail);
        firstNameInput = findViewById(R.id.etProfileFirstName);
        lastNameInput = findViewById(R.id.etProfileLastName);
        addressInput = findViewById(R.id.etProfileAddress);
        zipCodeInput = findViewById(R.id.etProfileZipCode);
        contactNumberInput = findViewById(R.id.etProfileContactNumber);
        bioInput = findViewById(R.id.etProfileBio);
        newPasswordInput = findViewById(R.id.etNewPassword);
        countryCodeView = findViewById(R.id.tvProfileCountryCode);
        countryCodeView.setOnClickListener(this);
        profileImage = findViewById(R.id.ivProfileImage);
        newPasswordLayout = findViewById(R.id.llNewPassword);
        genderInput = findViewById(R.id.etGender);
        genderSelectLayout = findViewById(R.id.llSelectGender);
        genderLayout = findViewById(R.id.llGender);
        passwordLayout = findViewById(R.id.tilPassword);
        countries = new ArrayList<>();
        profileImage.setOnClickListener(this);
        changePasswordButton = findViewById(R.id.btnChangePassword);
        changePasswordButton.setOnClickListener(this);
        deleteAccountView = findViewById(R.id.tvDeleteAccount);
        deleteAccountView.setOnClickListener(this);
        phoneInput = findViewById(R.id.etProfileContactNumber);
        if (language5 != null) {
            firstNameInput.setHint(language5.text_fast_name_hint);
            lastNameInput.setHint(language5.text_last_name_hint);
            emailInput.setHint(language5.text_email);
            phoneInput.setHint(language5.text_number_hint);
            passwordLayout.setHint(language5.text_pass_new_hint);
            changePasswordButton.setText(language5.text_change);
            deleteAccountView.setText(language5.text_delete_account);
        } else {
            firstNameInput.setHint(getResources().getString(R.string.text_fast_name_hint));
            lastNameInput.setHint(getResources().getString(R.string.text_last_name_hint));
            emailInput.setHint(getResources().getString(R.string.text_email));
            phoneInput.setHint(getResources().getString(R.string.text_number_hint));
            passwordLayout.setHint(getResources().getString(R.string.text_pass_new_hint));
            changePasswordButton.setText(getResources().getString(R.string.text_change));
            deleteAccountView.setText(getResources().getString(R.string.text_delete_account));
        }
        populateFields();
        setFieldsEnabled(false);
        loadCountries();
        if (!TextUtils.equals("manual", userSession.getLoginBy())) hideChangePasswordSection();
        genderSelectLayout.setVisibility(View.GONE);
        genderLayout.setVisibility(View.GONE);
        newPasswordInput.addTextChangedListener(new TextWatcher() {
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

        contactNumberInput.setLongClickable(false);
        contactNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            switch (requestCode) {
                case 3:
                    handlePermissionResult(grantResults);
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if ((pictureUri = savedInstanceState.getParcelable("picUri")) != null) {
            setFieldsEnabled(true);
            editMode = true;
            setToolbarIcon(ResourceLoader.getDrawable(this, R.drawable.ic_done_black_24dp), this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setConnectionListener(this);
        setTripListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("picUri", pictureUri);
        super.onSaveInstanceState(outState);
    }

    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private ArrayList<Country> countries;
    TextView phoneInput;

    protected boolean validateInputs() {
        String errorMsg = null;
        Validator passwordValidator = PasswordValidatorFactory.create(this, newPasswordInput.getText().toString().trim());
        if (TextUtils.isEmpty(firstNameInput.getText().toString().trim())) {
            errorMsg = language5 != null ? getString(R.string.msg_enter_name) : getString(R.string.msg_enter_name);
            firstNameInput.requestFocus();
            firstNameInput.setError(errorMsg);
        } else if (TextUtils.isEmpty(lastNameInput.getText().toString().trim())) {
            errorMsg = language5 != null ? language5.msg_enter_lname : getString(R.string.msg_enter_lname);
            lastNameInput.requestFocus();
            lastNameInput.setError(errorMsg);
        } else if (TextUtils.isEmpty(contactNumberInput.getText().toString().trim())) {
            errorMsg = language5 != null ? language5.msg_enter_number : getString(R.string.msg_enter_number);
            contactNumberInput.setError(errorMsg);
            contactNumberInput.requestFocus();
        } else if (!AppUtils.isLengthInRange(contactNumberInput.getText().toString(), userSession.getMaxPhoneNumberLength(), userSession.getMinPhoneNumberLength())) {
            errorMsg = language5 != null ? language5.msg_enter_valid_number : getString(R.string.msg_enter_valid_number);
            contactNumberInput.requestFocus();
            contactNumberInput.setError(errorMsg);
        } else if (!TextUtils.isEmpty(newPasswordInput.getText().toString().trim()) && !passwordValidator.isValid()) {
            errorMsg = passwordValidator.getErrorMsg();
            newPasswordInput.requestFocus();
            newPasswordInput.setError(errorMsg);
            passwordLayout.setPasswordVisibilityToggleTintMode(PorterDuff.Mode.CLEAR);
        }
        return TextUtils.isEmpty(errorMsg);
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    protected void checkPermissionsAndPickImage() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        } else {
            imageSourceDialog = new ImageSourceDialog(this) {
                @Override
                public void onCameraClicked() {
                    imageSourceDialog.dismiss();
                    openCamera();
                }

                @Override
                public void onGalleryClicked() {
                    imageSourceDialog.dismiss();
                    openGallery();
                }
            };
            imageSourceDialog.show();
        }
    }


}
