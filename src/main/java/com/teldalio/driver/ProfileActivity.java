/*
 * Shows the signed-in driver's profile and lets them edit it, replace the photo, set a new
 * password, open vehicle details or delete the account. onCreate fills the fields from userSession
 * and locks them. The toolbar icon first switches to edit mode; a second tap validates, may
 * require an SMS OTP when the phone changed, asks for the current password on manual logins, then
 * uploads the profile as a multipart request. The photo path runs permission check, source dialog,
 * camera or gallery, crop, then path resolution into pictureData, which updateProfile attaches.
 * Fields such as currentPassword, verifiedPhone, serverOtp and pictureUri carry data between
 * dialogs, network callbacks and activity results.
 */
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
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.teldalio.driver.components.ConfirmDialog;
import com.teldalio.driver.components.EnableDialog;
import com.teldalio.driver.components.CountryCodeDialog;
import com.teldalio.driver.components.EmailInputDialog;
import com.teldalio.driver.components.ImageSourceDialog;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.components.MyFontTextViewMedium;
import com.teldalio.driver.components.OtpDialog;
import com.teldalio.driver.components.PinView;
import com.teldalio.driver.models.datamodels.Country;
import com.teldalio.driver.models.datamodels.CountryList;
import com.teldalio.driver.models.responsemodels.CountriesResponse;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.responsemodels.ProviderDataResponse;
import com.teldalio.driver.models.responsemodels.VerificationResponse;
import com.teldalio.driver.models.validations.Validator;

import api.ApiManager;
import api.ProviderApi;
import api.RetrofitFactory;

import app.util.ActivityHelper;
import app.util.AppLogger;
import app.util.AppUtils;
import com.bumptech.glide.Glide;
import app.util.ImagePathLoader;
import util.FormValidator;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views and toolbar icon, and registers itself in onResume
 * as the connection and approval listener whose callbacks are overridden below.
 */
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
    /**
     * False while the screen is read-only. It becomes true on the first toolbar tap or when a
     * saved picture URI is restored, and nothing here sets it back, because a successful save
     * leaves the screen.
     */
    private boolean editMode;
    /**
     * Creates the file the camera writes into and turns the cropped image URI into a file path in
     * handleCropResult.
     */
    private ActivityHelper cameraFileHelper;
    /**
     * Holds the camera output URI or the picked gallery URI. It is saved under "picUri" so the
     * camera result can still be cropped if the activity is recreated while the camera runs.
     */
    private Uri pictureUri;
    private Button changePasswordButton;
    private LinearLayout newPasswordLayout, genderSelectLayout, genderLayout;
    /**
     * Empty means no new photo was chosen; updateProfile adds the file part only when this is
     * non-empty.
     */
    private String pictureData = "";
    private OtpDialog otpDialog;
    private TextInputLayout passwordLayout;
    /**
     * Holds the code returned by the verification request; the OTP dialog compares the typed PIN
     * with it locally. It stays null until requestOtp gets a successful response.
     */
    private String serverOtp;
    private EnableDialog permissionDialog;
    private ConfirmDialog deleteAccountDialog;
    private MyFontTextView deleteAccountView;
    /**
     * Parsed from the stored language JSON; when it is null every label falls back to the string
     * resources.
     */
    LanguageModel languageModel;
    private ImageSourceDialog imageSourceDialog;
    /**
     * Kept in a field so the dialog's own confirm callback can dismiss it.
     */
    private EmailInputDialog passwordDialog;
    /**
     * currentPassword is the value typed in the confirm dialog and is sent as old_password or
     * password. verifiedPhone holds country code plus number after a correct OTP and is emptied
     * after a wrong one, so a repeated save with the same number skips a second OTP.
     */
    private String currentPassword, verifiedPhone;

    private Country selectedCountry;

    private void setSelectedCountry(Country selectedCountry) {
        this.selectedCountry = selectedCountry;
    }

    /** The countries loaded by loadCountries; the chosen one's phone code is shown. */
    private void showCountryCodeDialog() {
        // The countries list stays empty until the loadCountries response arrives, so an early tap
        // shows an empty picker.
        new CountryCodeDialog(this, countries, new ArrayList<>(), false) {
            @Override
            public void onCountrySelected(int position, ArrayList<Country> countries) {
                // Reads from the list the dialog passes back, indexed by the tapped position,
                // rather than from the field.
                setSelectedCountry(countries.get(position));
                // Only the label changes here; updateProfile and requestOtp read the code from
                // this view's text, not from selectedCountry.
                countryCodeView.setText(selectedCountry.getCountryphonecode());
                dismiss();
            }

            @Override
            public void onCountryListItemSelected(int position, ArrayList<CountryList> countryLists) {
            }
        }.show();
    }

    /**
     * Switches the editable fields and the photo click between read-only and edit mode. Email
     * stays disabled and the new-password field stays locked in both modes, because only the
     * change-password button unlocks it.
     */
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
        newPasswordInput.setEnabled(false);

    }

    /**
     * Copies the stored profile into the views; it runs once in onCreate, before the fields are
     * locked. Glide loads the saved picture at 200 by 200 pixels and shows the ellipse drawable if
     * loading fails.
     */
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
        Glide.with(this)
                .load(userSession.getProfilePic())
                .dontAnimate()
                .error(R.drawable.ellipse)
                .override(200, 200)
                .into(profileImage);
    }

    /**
     * Previews the cropped image, showing the ellipse drawable until it loads.
     */
    private void loadProfileImage(Uri imagePath) {
        Glide.with(this).load(imagePath)
                .placeholder(R.drawable.ellipse)
                .into(profileImage);
    }

    /**
     * Launches the camera to write into a new file. From Marshmallow on, a FileProvider content
     * URI, using the package name as authority, is shared with read and write grants; older
     * versions get a plain file URI. The result arrives under request code 5, and because
     * EXTRA_OUTPUT is set the image is found through pictureUri rather than the returned Intent.
     */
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

    /**
     * Used for non-manual logins, which have no local password to change.
     */
    private void hideChangePasswordSection() {
        emailInput.setEnabled(false);
        newPasswordLayout.setVisibility(View.GONE);
    }

    /**
     * Builds the multipart form from the current view contents and session values and sends it. An
     * unchanged password goes as an empty new_password. The progress dialog is closed on failure,
     * or for a valid response before isSaved is checked.
     */
    private void updateProfile() {
        HashMap<String, RequestBody> params = new HashMap<>();
        hideKeyboard();
        AppUtils.showProgressDialog(this, languageModel != null ? languageModel.msg_waiting_for_update_profile : getResources().getString(R.string.msg_waiting_for_update_profile), false, null);
        // old_password comes from the confirm dialog only for manual logins; other logins send an
        // empty value.
        params.put("old_password", RetrofitFactory.createTextBody(TextUtils.equals("manual", userSession.getLoginBy()) ? currentPassword : ""));
        params.put("first_name", RetrofitFactory.createTextBody(firstNameInput.getText().toString()));
        params.put("last_name", RetrofitFactory.createTextBody(lastNameInput.getText().toString()));
        params.put("new_password", RetrofitFactory.createTextBody(newPasswordInput.getText().toString()));
        params.put("phone", RetrofitFactory.createTextBody(contactNumberInput.getText().toString()));
        params.put("bio", RetrofitFactory.createTextBody(bioInput.getText().toString()));
        params.put("provider_id", RetrofitFactory.createTextBody(userSession.getProviderId()));
        params.put("address", RetrofitFactory.createTextBody(addressInput.getText().toString()));
        params.put("zipcode", RetrofitFactory.createTextBody(zipCodeInput.getText().toString()));
        // The phone code is read from the label, which showCountryCodeDialog updates.
        params.put("country_phone_code", RetrofitFactory.createTextBody(countryCodeView.getText().toString()));
        params.put("token", RetrofitFactory.createTextBody(userSession.getSessionToken()));
        Call<ProviderDataResponse> call;
        // The cropped image goes as a file part named "pictureData" only when a path has been
        // resolved; otherwise a null part is passed and only the text fields are sent.
        if (!TextUtils.isEmpty(pictureData))
            call = RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .updateProviderProfile(RetrofitFactory.createFilePart(this, pictureData, "pictureData"), params);
        else
            call = RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .updateProviderProfile(null, params);
        call.enqueue(new Callback<ProviderDataResponse>() {
            @Override
            public void onResponse(Call<ProviderDataResponse> call, Response<ProviderDataResponse> response) {
                if (apiManager.isValidResponse(response)) {
                    boolean isSaved = apiManager.validateData(response.body(), false);
                    AppUtils.dismissProgressDialog();
                    if (isSaved) {
                        // A saved profile closes the screen through onBackPressed, which also
                        // plays the slide-out animation.
                        onBackPressed();
                    }
                }
            }

            @Override
            public void onFailure(Call<ProviderDataResponse> call, Throwable t) {
                AppLogger.logError(ProfileActivity.class.getSimpleName(), t);
                AppUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * Asks the server to send an SMS code for the number and country code currently shown. On
     * success the returned code is kept in serverOtp and the OTP dialog opens, or is told the code
     * was resent if it is already open. The OTP dialog's resend button also calls this method.
     */
    private void requestOtp() {
        AppUtils.showProgressDialog(this, languageModel != null ? languageModel.msg_loading : getResources().getString(R.string.msg_loading), false, null);
        JSONObject obj = new JSONObject();
        try {
            obj.accumulate("phone", contactNumberInput.getText());
            obj.accumulate("country_phone_code", countryCodeView.getText().toString());
            obj.accumulate("type", 0);
            Call<VerificationResponse> call = RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .getVerificationOtp(RetrofitFactory.toJsonBody(obj));
            call.enqueue(new Callback<VerificationResponse>() {
                @Override
                public void onResponse(Call<VerificationResponse> call, Response<VerificationResponse> response) {
                    if (apiManager.isValidResponse(response)) {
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
                public void onFailure(Call<VerificationResponse> call, Throwable t) {
                    AppLogger.logError(ProfileActivity.class.getSimpleName(), t);
                    AppUtils.dismissProgressDialog();
                }
            });
        } catch (JSONException e) {
            // Only the JSON building can throw here; the network errors are handled in onFailure.
            AppLogger.logException(logTag, e);
        }

    }

    /**
     * Starts the crop screen with guidelines; its result comes back under
     * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCrop(@NonNull Uri uri) {
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).start(ProfileActivity.this);
    }

    /**
     * A null Intent, for example when the user backs out of the picker, ends the flow without
     * changing pictureUri.
     */
    private void onGalleryPicked(@Nullable Intent data) {
        if (data != null) {
            pictureUri = data.getData();
            startCrop(pictureUri);
        }
    }

    /**
     * Up to KitKat the picker is a GET_CONTENT request for openable images; later versions pick
     * from external image storage. The result comes back under request code 4.
     */
    private void openGallery() {
        Intent intent = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return;
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        startActivityForResult(intent, 4);
    }

    /**
     * Does nothing while the activity is finishing or the dialog is already showing, so repeated
     * taps cannot stack dialogs.
     */
    private void showDeleteAccountDialog() {
        if (isFinishing()) return;
        if (deleteAccountDialog != null && deleteAccountDialog.isShowing())
            return;
        // Both branches build the same dialog and differ only in where the texts come from; Yes
        // goes on to the password check with the delete flag set.
        deleteAccountDialog = languageModel != null ? new ConfirmDialog(this, languageModel.text_delete_account, languageModel.msg_are_you_sure_delete_account, languageModel.text_yes, languageModel.text_no) {
            @Override
            public void onNoClicked() {
                dismissDeleteAccountDialog();
            }

            @Override
            public void onYesClicked() {
                dismissDeleteAccountDialog();
                confirmPassword(true);
            }

        } : new ConfirmDialog(this, getString(R.string.text_delete_account),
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

    /**
     * Clears the field after dismissing so the next show builds a fresh dialog.
     */
    private void dismissDeleteAccountDialog() {
        if (deleteAccountDialog != null && deleteAccountDialog.isShowing()) {
            deleteAccountDialog.dismiss();
            deleteAccountDialog = null;
        }
    }

    /**
     * Sends the token, provider id, social id and current password as JSON. On success the session
     * is cleared and the main screen opens. On a server error a toast shows the error code. When
     * currentPassword is null, as for a non-manual login that never opened the password dialog,
     * org.json's put drops the password key.
     */
    private void deleteAccount() {
        JSONObject params = new JSONObject();
        AppUtils.showProgressDialog(this, "", false, null);
        try {
            params.put("token", userSession.getSessionToken());
            params.put("provider_id", userSession.getProviderId());
            params.put("social_id", userSession.getSocialUniqueId());
            params.put("password", currentPassword);
            Call<IsSuccessResponse> call = RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .deleteProvider(RetrofitFactory.toJsonBody(params));

            call.enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onResponse(Call<IsSuccessResponse> apiCall, Response<IsSuccessResponse> response) {
                    AppUtils.dismissProgressDialog();
                    // The progress dialog is already closed above, so an invalid response returns
                    // without leaving it open.
                    if (!ApiManager.getInstance().isValidResponse(response)) return;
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
                public void onFailure(Call<IsSuccessResponse> apiCall, Throwable t) {
                    AppLogger.logError(logTag, t);
                    AppUtils.dismissProgressDialog();
                }
            });

        } catch (Exception e) {
            AppLogger.logException(logTag, e);
        }
    }

    /**
     * Rationale dialog shown when the user may still be asked again. Retry repeats the request for
     * both permissions under code 3. The other button only closes the dialog.
     */
    private void showCameraPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing())
            return;
        permissionDialog = languageModel != null ? new EnableDialog(this, languageModel.msg_reason_for_camera_permission, languageModel.text_i_am_sure, languageModel.text_re_try) {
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
        } : new EnableDialog(this, getResources().getString(R.string.msg_reason_for_camera_permission),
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

    /**
     * Both the rationale dialog and the settings dialog live in permissionDialog, so only one of
     * them can be open; each show method returns early if one is already showing.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Reuses an open dialog on resend instead of stacking a second one. Verify compares the second
     * PIN view with serverOtp. On a match it closes the dialog, continues to the password check
     * and records the verified number; on a mismatch it shows a toast and clears verifiedPhone.
     */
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
                // oldPin is not read. serverOtp is set whenever this dialog is built, because it
                // opens only after a successful OTP request.
                if (serverOtp.equals(newPin.getText().toString())) {
                    dismiss();
                    confirmPassword(false);
                    // The number is stored as one string, for example code "+44" and number
                    // "7000000000" become "+447000000000", matching the concatenation that onClick
                    // compares against.
                    verifiedPhone = countryCodeView.getText().toString() + contactNumberInput.getText().toString();
                } else {
                    if (languageModel != null)
                        AppUtils.showToast(languageModel.msg_otp_wrong, ProfileActivity.this);
                    else
                        AppUtils.showToast(getResources().getString(R.string.msg_otp_wrong), ProfileActivity.this);

                    verifiedPhone = "";
                }
            }

            @Override
            public void onResendClicked() {
                requestOtp();
            }
        };
        otpDialog.show();
    }

    /**
     * Manual logins must type their current password before the update or delete request runs.
     * Other login types skip the prompt and go straight to the request chosen by isDeleteAccount.
     */
    private void confirmPassword(boolean isDeleteAccount) {
        if (TextUtils.equals("manual", userSession.getLoginBy())) {
            passwordDialog = languageModel != null ? new EmailInputDialog(this, languageModel.text_verify_account, languageModel.text_yes,
                    languageModel.text_no, languageModel.text_pass_current_hint, false) {
                @Override
                public void onConfirm(EditText editText) {
                    currentPassword = editText.getText().toString();
                    // An empty entry keeps the dialog open for another try, although
                    // currentPassword has already been overwritten with the empty value.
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
                public void onClose() {
                    dismiss();
                }
            } : new EmailInputDialog(this, getResources().getString(R.string.text_verify_account), getResources().getString(R.string.text_yes),
                    getResources().getString(R.string.text_no), getResources().getString(R.string.text_pass_current_hint), false) {
                @Override
                public void onConfirm(EditText editText) {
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
                public void onClose() {
                    dismiss();
                }
            };
            passwordDialog.show();
        } else {
            if (isDeleteAccount) deleteAccount();
            else updateProfile();
        }

    }

    /**
     * Shown when a permission was refused and no rationale may be shown. Settings opens the app
     * settings under the given request code, and on return onActivityResult re-runs
     * checkPermissionsAndPickImage. Exit calls finishAffinity, which closes this activity and the
     * ones below it in the task.
     */
    private void showPermissionSettingsDialog(int requestCode) {
        if (permissionDialog != null && permissionDialog.isShowing())
            return;
        permissionDialog = languageModel != null ? new EnableDialog(this,
                languageModel.msg_permission_notification, languageModel.text_exit_caps, languageModel.text_settings) {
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
        } : new EnableDialog(this, getResources().getString(R.string.msg_permission_notification),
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

    /**
     * The results follow the order of the request: index 0 is CAMERA and index 1 is
     * READ_EXTERNAL_STORAGE. Both granted re-runs the check, which now opens the source dialog. A
     * camera denial is handled before a storage denial. For example, [GRANTED, DENIED] reaches the
     * third branch. When Android no longer offers a rationale, the user is sent to the settings
     * dialog instead.
     */
    private void handlePermissionResult(int[] grantResults) {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            checkPermissionsAndPickImage();
        } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraPermissionDialog();
                return;
            }
            dismissPermissionDialog();
            showPermissionSettingsDialog(3);
        } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showCameraPermissionDialog();
                return;
            }
            dismissPermissionDialog();
            showPermissionSettingsDialog(3);
        }
    }

    /**
     * Fills the country list once, from onCreate, and preselects the first country whose phone
     * code equals the one stored in the session. If none matches, selectedCountry stays null. The
     * progress dialog closes on failure or on a valid response.
     */
    private void loadCountries() {
        AppUtils.showProgressDialog(this, "", false, null);
        RetrofitFactory.getRetrofit().create(ProviderApi.class).getCountries().enqueue(new Callback<CountriesResponse>() {
            @Override
            public void onResponse(Call<CountriesResponse> call, Response<CountriesResponse> response) {
                if (apiManager.isValidResponse(response)) {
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
            public void onFailure(Call<CountriesResponse> call, Throwable t) {
                AppLogger.logError(ProfileActivity.class.getSimpleName(), t);
                AppUtils.dismissProgressDialog();
            }
        });
    }

    /**
     * On success the cropped URI is first turned into a path, then ImagePathLoader resolves it in
     * the background. When it calls back, the preview updates and pictureData takes the loaded
     * path, so until then pictureData holds the first path. A crop error shows its message; a
     * cancelled crop changes nothing.
     */
    private void handleCropResult(int resultCode, @Nullable Intent data) {
        final CropImage.ActivityResult result = CropImage.getActivityResult(data);
        if (resultCode == Activity.RESULT_OK) {
            pictureData = cameraFileHelper.getRealPathFromUri(result.getUri());

            new ImagePathLoader(this).setCallback(new ImagePathLoader.PathCallback() {
                @Override
                public void onPathLoaded(String path) {
                    loadProfileImage(result.getUri());
                    pictureData = path;
                }
            }).execute(pictureData);

        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            AppUtils.showToast(result.getError().getMessage(), ProfileActivity.this);
        }
    }

    /**
     * Uses the URI chosen before the camera started, restored by onRestoreInstanceState if the
     * activity was recreated.
     */
    private void onCameraImageCaptured() {
        startCrop(pictureUri);
    }

    /**
     * Shows the GPS dialog while location is off and removes it once it is on again.
     */
    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        if (isGpsOn) dismissGpsDialog();
        else showGpsDialog();
    }

    /**
     * Same pattern as the GPS handler, for connectivity.
     */
    @Override
    public void onInternetStatusChanged(boolean networkStatus) {
        if (networkStatus) dismissInternetDialog();
        else showInternetDialog();
    }

    /**
     * The approval callbacks are delegated to the inherited drawer helpers.
     */
    @Override
    public void onAdminApproved() {
        openDrawerWithDriverMode();
    }

    @Override
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }


    /**
     * Code 3 is a return from app settings, so the permissions are checked again. Code 5 is the
     * camera, cropped only on RESULT_OK. Code 4 is the gallery. The crop library's code finishes
     * the photo flow.
     */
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

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                handleCropResult(resultCode, data);

                break;
        }
    }

    /**
     * Adds the slide transition; a successful save and the toolbar navigation also leave through
     * here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }


    /**
     * The toolbar icon first enables editing and swaps to the done icon; the next tap validates
     * and saves. With SMS verification on, a changed number or code that is not yet verified
     * starts the OTP flow and returns, and a correct OTP resumes the save through confirmPassword.
     * For example, session "+1" and "5551234" edited to "5559999" with empty verifiedPhone sends
     * an OTP request; once verified, verifiedPhone is "+15559999" and the next tap goes straight
     * to the password check.
     */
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
                                if (!TextUtils.equals(verifiedPhone, (countryCodeView.getText().toString() +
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
                    setToolbarIcon(AppCompatResources.getDrawable(this, R.drawable.ic_done_black_24dp), this);
                }
            }
            break;
            case R.id.btnChangePassword:
                // Cancelling clears the typed new password so updateProfile sends an empty
                // new_password and the password stays unchanged.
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
            case R.id.tvProfileCountryCode:
                showCountryCodeDialog();
                break;
            // The vehicle screen opens in add mode when the session holds no vehicle id, otherwise
            // for that id.
            case R.id.tvProfileVehicle:
                startActivity(new Intent(this, AddVehicleDetailActivity.class)
                        .putExtra("is_add_vehicle", TextUtils.isEmpty(userSession.getVehicleId()))
                        .putExtra("vehicle_id", userSession.getVehicleId()));
                break;
        }
    }

    /**
     * The order matters: languageModel is parsed before any label is set, every view is looked up
     * before populateFields and setFieldsEnabled, and countries is created before loadCountries
     * can append to it. The gender sections are hidden on every start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setupToolbar();
        // Gson returns null for a null JSON string, which leads to the string-resource fallbacks.
        languageModel = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);
        setToolbarTitle(languageModel != null ? languageModel.text_profile : getResources().getString(R.string.text_profile));
        setToolbarIcon(AppCompatResources.getDrawable(this, R.drawable.ic_mode_edit_black_24dp), this);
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
        TextView vehicleView = findViewById(R.id.tvProfileVehicle);
        vehicleView.setText(AppUtils.getText(this, "text_manage_vehicles"));
        vehicleView.setOnClickListener(this);
        // Same view as contactNumberInput, looked up again as a TextView only to set its hint.
        phoneInput = findViewById(R.id.etProfileContactNumber);
        if (languageModel != null) {
            firstNameInput.setHint(languageModel.text_fast_name_hint);
            lastNameInput.setHint(languageModel.text_last_name_hint);
            emailInput.setHint(languageModel.text_email);
            phoneInput.setHint(languageModel.text_number_hint);
            passwordLayout.setHint(languageModel.text_pass_new_hint);
            changePasswordButton.setText(languageModel.text_change);
            deleteAccountView.setText(languageModel.text_delete_account);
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
        // Non-manual logins have no password to change, so that section is hidden.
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
                // Puts the toggle tint back after validateInputs set it to CLEAR for an invalid
                // password, once the user edits again.
                passwordLayout.setPasswordVisibilityToggleTintMode(PorterDuff.Mode.MULTIPLY);
            }
        });

        // Long-press is turned off and the keyboard is limited to digits for the phone field.
        contactNumberInput.setLongClickable(false);
        contactNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * Only code 3 is handled; an empty results array, as returned when the request is interrupted,
     * is ignored.
     */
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

    /**
     * A saved picture URI means a photo flow was under way, so edit mode and the done icon come
     * back with it so the new photo can still be saved. The assignment in the condition also
     * restores pictureUri for onCameraImageCaptured.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if ((pictureUri = savedInstanceState.getParcelable("picUri")) != null) {
            setFieldsEnabled(true);
            editMode = true;
            setToolbarIcon(AppCompatResources.getDrawable(this, R.drawable.ic_done_black_24dp), this);
        }
    }

    /**
     * The listeners are registered again on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setConnectionListener(this);
        setApprovalListener(this);
    }

    /**
     * pictureUri is stored before calling super so it is written into the saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("picUri", pictureUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing when no view has focus, since the window token comes from the focused view.
     */
    public void hideKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Created in onCreate, filled by loadCountries and handed to the country dialog.
     */
    private ArrayList<Country> countries;
    TextView phoneInput;

    /**
     * Checks first name, last name, the phone's presence and length, then the new password,
     * stopping at the first failure. It sets the error on that field and focuses it, and returns
     * true only when no check failed. A blank new password passes, because it means the password
     * stays unchanged. The phone length must lie between the session's minimum and maximum; for
     * example, with bounds of 8 and 10, "12345" fails.
     */
    protected boolean validateInputs() {
        String errorMsg = null;
        // The password is validated up front, but its result is used only when the new-password
        // field is not blank.
        Validator passwordValidator = FormValidator.validatePassword(this, newPasswordInput.getText().toString().trim());
        if (TextUtils.isEmpty(firstNameInput.getText().toString().trim())) {
            errorMsg = languageModel != null ? getString(R.string.msg_enter_name) : getString(R.string.msg_enter_name);
            firstNameInput.requestFocus();
            firstNameInput.setError(errorMsg);
        } else if (TextUtils.isEmpty(lastNameInput.getText().toString().trim())) {
            errorMsg = languageModel != null ? languageModel.msg_enter_lname : getString(R.string.msg_enter_lname);
            lastNameInput.requestFocus();
            lastNameInput.setError(errorMsg);
        } else if (TextUtils.isEmpty(contactNumberInput.getText().toString().trim())) {
            errorMsg = languageModel != null ? languageModel.msg_enter_number : getString(R.string.msg_enter_number);
            contactNumberInput.setError(errorMsg);
            contactNumberInput.requestFocus();
        } else if (!AppUtils.isLengthInRange(contactNumberInput.getText().toString(), userSession.getMaxPhoneNumberLength(), userSession.getMinPhoneNumberLength())) {
            errorMsg = languageModel != null ? languageModel.msg_enter_valid_number : getString(R.string.msg_enter_valid_number);
            contactNumberInput.requestFocus();
            contactNumberInput.setError(errorMsg);
        } else if (!TextUtils.isEmpty(newPasswordInput.getText().toString().trim()) && !passwordValidator.isValid()) {
            errorMsg = passwordValidator.getErrorMsg();
            newPasswordInput.requestFocus();
            newPasswordInput.setError(errorMsg);
            // The TextWatcher in onCreate resets this tint to MULTIPLY after the next edit.
            passwordLayout.setPasswordVisibilityToggleTintMode(PorterDuff.Mode.CLEAR);
        }
        return TextUtils.isEmpty(errorMsg);
    }

    /**
     * The toolbar navigation behaves exactly like the back button.
     */
    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    /**
     * Camera and storage must both be granted. Otherwise both are requested under code 3, and
     * handlePermissionResult calls this method again once they are granted. When both are held,
     * the dialog offers camera or gallery.
     */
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
