/*
 * Loads the provider's stored bank details when the screen opens and then runs one of two paths.
 * With no stored details the user fills the form, attaches three document images and taps the
 * toolbar icon to validate and send a multipart request. With stored details the form is filled,
 * locked and partly hidden, and the toolbar icon sends a delete request. The payment gateway type
 * from the load response decides which fields are shown, which checks run and whether the routing
 * input is sent as a bank code. Chosen images travel through imageUri, the open document dialog
 * and view tags before they are uploaded.
 */
package com.teldalio.driver;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.theartofdev.edmodo.cropper.CropImage;
import com.teldalio.driver.components.ConfirmDialog;
import com.teldalio.driver.components.EmailInputDialog;
import com.teldalio.driver.components.ImageSourceDialog;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.datamodels.Bankdetails;
import com.teldalio.driver.models.responsemodels.BankDetailResponse;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import api.ProviderApi;
import api.RetrofitFactory;

import app.util.ActivityHelper;
import app.util.AppLogger;
import app.util.AppUtils;
import com.bumptech.glide.Glide;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.RequestBody;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A screen that manages bank details and documents upload
 */
public class BankDetailActivity extends BaseActivity {
    /**
     * Card holding the three document upload rows; applyBankCodeLayout hides it for gateway types
     * 11 and 12, where no files are uploaded.
     */
    private CardView uploadPhotoCard;
    private MyFontEdittextView accountNumberInput;
    /**
     * Row containers toggled by setEditing and applyBankCodeLayout; the DOB and personal ID rows
     * are re-shown by setEditing(false) and may be hidden again right after.
     */
    private LinearLayout dobLayout, personalIdLayout, accountHolderLayout, addressLayout, postalCodeLayout, stateCodeLayout;
    private RadioGroup genderGroup;
    private RadioButton maleRadio, femaleRadio;
    /**
     * Null means the server holds no details for this provider. It is set by loadBankDetails and
     * cleared after a successful delete, and it decides both whether onClick validates and whether
     * verifyAndSubmit submits or deletes.
     */
    private Bankdetails bankDetails;
    private MyFontEdittextView accountHolderNameInput, routingNumberInput, accountHolderTypeInput, personalIdInput, addressInput, stateCodeInput, postalCodeInput;
    /**
     * The ...DocView views carry the chosen image file path in their tag. The document dialog's
     * submit button writes the tag, validateInputs requires it and submitNewBankDetails uploads
     * the file found at that path. The ...DocLabel views only open the dialog.
     */
    private TextView frontDocView, backDocView, extraDocView, frontDocLabel, backDocLabel, extraDocLabel;
    /**
     * Holds either the placeholder text_dob or a picked date in "d-M-yyyy" form, for example
     * "5-3-1990". validateInputs treats the placeholder text as "no date picked", and the same
     * text is sent as dob.
     */
    private MyFontTextView dobView;
    /**
     * Only one upload dialog exists at a time. Camera, gallery and crop results are drawn into it
     * only while it is showing.
     */
    private Dialog documentDialog;
    /**
     * Filled only by the confirmation dialog's onConfirm and sent with both submit and delete;
     * when the prompt is skipped it keeps whatever value it last had.
     */
    private String password;
    /**
     * Starts at 0 until loadBankDetails replaces it with the value from the response. The values
     * 11 and 12 switch the form to the bank-code layout, the shorter validation and the bank_code
     * request field.
     */
    private  int paymentGatewayType = 0;
    /**
     * Creates the file the camera writes into; its static helper also turns picked or cropped URIs
     * into files.
     */
    private ActivityHelper cameraFileHelper;
    /**
     * Kept in a field so that the dialog's own onConfirm can dismiss it.
     */
    private EmailInputDialog passwordDialog;
    /**
     * The camera output URI set in launchCamera or the URI picked from the gallery. It is saved
     * and restored as "picUri", so a camera result that arrives after the activity is recreated
     * can still find the file.
     */
    private Uri imageUri;
    private TextInputLayout routingNumberLayout;
    /**
     * For gateway types 11 and 12 it relabels the routing input as a bank code, sets its input
     * type to the no-suggestions flag and hides every field except account number, bank code and
     * address. For any other type it changes nothing, so it can be called repeatedly.
     */
    private void applyBankCodeLayout(){
        if (paymentGatewayType==11|paymentGatewayType==12){
            routingNumberLayout.setHint(R.string.hint_bank_code);
            routingNumberInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            accountHolderLayout.setVisibility(View.GONE);
            personalIdLayout.setVisibility(View.GONE);
            dobLayout.setVisibility(View.GONE);
            maleRadio.setVisibility(View.GONE);
            genderGroup.setVisibility(View.GONE);
            postalCodeLayout.setVisibility(View.GONE);
            stateCodeLayout.setVisibility(View.GONE);
            uploadPhotoCard.setVisibility(View.GONE);
        }
    }
    /**
     * true is the state for details already stored: the DOB and personal ID rows are hidden. false
     * is the entry state: those rows are shown again and five inputs are cleared, which wipes the
     * loaded values after a delete.
     */
    private void setEditing(boolean isEditing) {

        // Users other than role 1 get a close icon while editing, and tapping it starts the
        // delete.
        if (isEditing) {
            dobLayout.setVisibility(View.GONE);
            personalIdLayout.setVisibility(View.GONE);
            if (userSession.getUserType() != 1)
                setToolbarIcon(AppCompatResources.getDrawable(this, R.drawable.ic_close_black_24dp), this);
        } else {
            dobLayout.setVisibility(View.VISIBLE);
            personalIdLayout.setVisibility(View.VISIBLE);
            personalIdInput.getText().clear();
            routingNumberInput.getText().clear();
            accountHolderTypeInput.getText().clear();
            accountHolderNameInput.getText().clear();
            accountNumberInput.getText().clear();
        }
        // Loaded details are read-only because setFieldsLocked(true) locks the inputs. A user
        // with role 1 gets a locked form in both states.
        setFieldsLocked(isEditing || userSession.getUserType() == 1);
        // Runs last so that, for gateway types 11 and 12, the DOB and personal ID rows re-shown in
        // the false branch are hidden again.
        applyBankCodeLayout();
    }

    /**
     * Parsed from the session's language JSON in onCreate. When it is null, each text on this
     * screen falls back to the matching string resource.
     */
    LanguageModel languageModel;

    /**
     * Sends the form as multipart text parts plus up to three file parts. The progress dialog
     * stays up until a callback closes it. It is reached only through verifyAndSubmit while
     * bankDetails is null, after validateInputs has passed.
     */
    private void submitNewBankDetails() {
        AppUtils.showProgressDialog(BankDetailActivity.this, "", false, null);
        final HashMap<String, RequestBody> params = new HashMap<>();
        params.put("account_holder_name", RetrofitFactory.createTextBody(accountHolderNameInput.getText().toString()));
        params.put("account_number", RetrofitFactory.createTextBody(accountNumberInput.getText().toString()));
        params.put("personal_id_number", RetrofitFactory.createTextBody(personalIdInput.getText().toString()));
        // The holder type is always sent as "individual"; the accountHolderTypeInput text is not
        // read here.
        params.put("account_holder_type", RetrofitFactory.createTextBody("individual"));
        // The same input is sent under a different key depending on the gateway type, matching the
        // hint that applyBankCodeLayout swaps in.
        if (paymentGatewayType==11||paymentGatewayType==12){
            params.put("bank_code", RetrofitFactory.createTextBody(routingNumberInput.getText().toString()));
        }else {
            params.put("routing_number", RetrofitFactory    .createTextBody(routingNumberInput.getText().toString()));
        }
        // Sends the displayed text as it is, in "d-M-yyyy" form; for gateway types 11 and 12 this
        // is still the placeholder, because the DOB row is hidden.
        params.put("dob", RetrofitFactory.createTextBody(dobView.getText().toString()));
        params.put("address", RetrofitFactory.createTextBody(addressInput.getText().toString()));
        params.put("state", RetrofitFactory.createTextBody(stateCodeInput.getText().toString()));
        // Anything other than a checked male button, including no selection, is sent as "female".
        params.put("gender", RetrofitFactory.createTextBody(maleRadio.isChecked() ? "male" : "female"));
        params.put("postal_code", RetrofitFactory.createTextBody(postalCodeInput.getText().toString()));
        params.put("social_unique_id", RetrofitFactory.createTextBody(userSession.getSocialUniqueId()));
        params.put("password", RetrofitFactory.createTextBody(password));
        params.put("token", RetrofitFactory.createTextBody(userSession.getSessionToken()));
        params.put("provider_id", RetrofitFactory.createTextBody(userSession.getProviderId()));
        params.put("payment_gateway_type", RetrofitFactory.createTextBody(paymentGatewayType));
                (paymentGatewayType==11||paymentGatewayType==12  ? RetrofitFactory.getRetrofit()
                        .create(ProviderApi.class).addBankDetail(params,null,null,null)
                :RetrofitFactory.getRetrofit().create(ProviderApi.class).addBankDetail(params,
                RetrofitFactory.createFilePart(this, (String) frontDocView.getTag(), "front"),
                RetrofitFactory.createFilePart(this, (String) backDocView.getTag(), "back"),
                RetrofitFactory.createFilePart(this, (String) extraDocView.getTag(), "additional")))
                .enqueue(new Callback<IsSuccessResponse>() {
                    // On success the server message is shown and the screen closes through
                    // onBackPressed. On failure a non-empty Stripe error is shown in a dialog;
                    // otherwise the error code is shown as a toast.
                    @Override
                    public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                        if (apiManager.isValidResponse(response)) {
                            final boolean isSuccess = response.body().isSuccess();
                            AppUtils.dismissProgressDialog();
                            if (isSuccess) {
                                AppUtils.showMessageCode(response.body()
                                        .getMessage(), BankDetailActivity.this);
                                onBackPressed();
                            } else {
                                if (TextUtils.isEmpty(response.body().getStripeError()))
                                    AppUtils.showErrorToast(response.body().getErrorCode(), BankDetailActivity.this);
                                else
                                    showStripeError(response.body().getStripeError());
                            }
                        }
                    }

                    // A transport failure is logged, the progress dialog is closed and the
                    // internet message is shown; the form keeps its contents, so the user can tap
                    // again.
                    @Override
                    public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                        AppLogger.logError(BankDetailActivity.class.getSimpleName(), t);
                        AppUtils.dismissProgressDialog();
                        AppUtils.showToast(AppUtils.getText(BankDetailActivity.this, "msg_internet_enable"), BankDetailActivity.this);
                    }
                });
    }

    /**
     * Opens the camera or gallery chooser only when both the camera and storage-read permissions
     * are granted. Otherwise it asks for both under request code 3 and does not open the chooser
     * in that call.
     */
    protected void showImageSourceChooser() {
        boolean camPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (camPermission && readPermission) {
            new ImageSourceDialog(this) {
                @Override
                public void onCameraClicked() {
                    dismiss();
                    launchCamera();
                }

                @Override
                public void onGalleryClicked() {
                    dismiss();
                    pickImageFromGallery();
                }
            }.show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        }
    }

    /**
     * Request code 4 sends the result to onGalleryResult through onActivityResult.
     */
    private void pickImageFromGallery() {
        Intent intent;
        // Up to KitKat an openable GET_CONTENT for images is used; later versions pick directly
        // from the external images store.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            return;
        }
        startActivityForResult(intent, 4);
    }

    /**
     * Sends a JSON body with the same credentials as the submit path. If the server rejects the
     * request, the error code is shown and bankDetails stays set, so the next toolbar tap tries
     * the delete again.
     */
    private void deleteBankDetails() {
        AppUtils.showProgressDialog(BankDetailActivity.this, "", false, null);
        final JSONObject json = new JSONObject();
        try {
            json.put("provider_id", userSession.getProviderId());
            json.put("token", userSession.getSessionToken());
            json.put("password", password);
            json.put("social_unique_id", userSession.getSocialUniqueId());
            json.put("payment_gateway_type",paymentGatewayType);
            // The details are deleted on the server. On success
            // the form goes back to the empty entry state and bankDetails becomes null, so the
            // next toolbar tap validates and submits new details.
            RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .deleteBankDetail(RetrofitFactory.toJsonBody(json))
                    .enqueue(new Callback<IsSuccessResponse>() {
                        @Override
                        public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                            if (apiManager.isValidResponse(response)) {
                                if (response.body().isSuccess()) {
                                    setEditing(false);
                                    bankDetails = null;
                                } else
                                    AppUtils.showErrorToast(response.body().getErrorCode(), BankDetailActivity.this);
                                // Closes the progress dialog after either outcome of a valid
                                // response.
                                AppUtils.dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                            AppLogger.logError(BankDetailActivity.class.getSimpleName(), t);
                            AppUtils.dismissProgressDialog();
                            AppUtils.showToast(AppUtils.getText(BankDetailActivity.this, "msg_internet_enable"), BankDetailActivity.this);
                        }
                    });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    /**
     * Called once, at the end of onCreate, with only the provider ID and session token.
     */
    private void loadBankDetails() {
        AppUtils.showProgressDialog(BankDetailActivity.this, "", false, null);
        final JSONObject json = new JSONObject();
        try {
            json.put("provider_id", userSession.getProviderId());
            json.put("token", userSession.getSessionToken());
            RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .getBankDetail(RetrofitFactory.toJsonBody(json))
                    .enqueue(new Callback<BankDetailResponse>() {
                        @Override
                        public void onResponse(Call<BankDetailResponse> call, Response<BankDetailResponse> response) {
                            if (apiManager.isValidResponse(response)) {

                                // Read before the success check, so the form adapts to the gateway
                                // even when the provider has no stored details yet.
                                paymentGatewayType=response.body().getPaymentGatewayType();
                                if (response.body().isSuccess()) {
                                    // A successful response means details exist. From here on, the
                                    // toolbar tap deletes instead of submitting.
                                    bankDetails = response.body().getBankdetails();
                                    accountHolderNameInput.setText(bankDetails.getAccountHolderName());
                                    // The stored account number is shown behind a fixed prefix of
                                    // eight asterisks; for example, "1234" becomes "********1234".
                                    accountNumberInput.setText("********" + bankDetails.getAccountNumber());
                                    routingNumberInput.setText(bankDetails.getRoutingNumber());
                                    accountHolderTypeInput.setText(bankDetails.getAccountHolderType());
                                    // Locks the filled fields and hides the DOB and personal ID
                                    // rows.
                                    setEditing(true);
                                }
                                AppUtils.dismissProgressDialog();
                                // Also applied when no details exist, so the entry form for
                                // gateway types 11 and 12 is reduced as well.
                                applyBankCodeLayout();
                            }

                        }

                        @Override
                        public void onFailure(Call<BankDetailResponse> call, Throwable t) {
                            // On a transport failure the form stays in the unlocked entry state
                            // set up in onCreate, and bankDetails stays null.
                            AppLogger.logError(BankDetailActivity.class.getSimpleName(), t);
                            AppUtils.dismissProgressDialog();
                        }
                    });

        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    /**
     * The cropped image is handled like a camera or gallery pick: its file path goes into the
     * preview ImageView's tag, which the dialog's submit button copies to the document view. A
     * crop error only shows its message.
     */
    private void handleCropResult(int resultCode, Intent data) {
        CropImage.ActivityResult result = CropImage.getActivityResult(data);
        if (resultCode == Activity.RESULT_OK) {
            final File file = ActivityHelper.getFileFromUri(BankDetailActivity.this, getContentResolver(), result.getUri());
            // If the dialog was closed or the URI can't be resolved to a file, the image is
            // dropped without notice.
            if (documentDialog != null && documentDialog.isShowing() && file != null) {
                ImageView image = documentDialog.findViewById(R.id.ivDocumentImage);
                Glide.with(this).load(result.getUri()).placeholder(R.drawable.ellipse).into(image);
                image.setTag(file.getPath());
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            Toast.makeText(this, result.getError().getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The camera has already written to imageUri, which launchCamera set or onRestoreInstanceState
     * brought back, so the preview can read it from there.
     */
    private void onPhotoCaptured() {

        showImagePreview();
    }

    /**
     * Without result data nothing changes; otherwise the picked URI replaces imageUri before the
     * preview is drawn.
     */
    private void onGalleryResult(Intent data) {
        if (data != null) {
            imageUri = data.getData();
            showImagePreview();
        }
    }

    /**
     * Both buttons only dismiss. The yes button is hidden before showing, so the user sees a
     * single button that closes the message.
     */
    private void showStripeError(String stripeError) {
        ConfirmDialog stripeErrorDialog ;
        if (this.languageModel!=null){
            stripeErrorDialog=new ConfirmDialog(this, languageModel.text_error, stripeError, languageModel.text_retry, languageModel.text_ok) {
                @Override
                public void onNoClicked() {
                    dismiss();
                }

                @Override
                public void onYesClicked() {
                    dismiss();
                }
            };
        }else{
            stripeErrorDialog =
                    new ConfirmDialog(this, getResources().getString(R.string.text_error), stripeError, getResources().getString(R.string.text_retry), getResources().getString(R.string.text_ok)) {
                        @Override
                        public void onNoClicked() {
                            dismiss();
                        }

                        @Override
                        public void onYesClicked() {
                            dismiss();
                        }
                    };
        }
        stripeErrorDialog.yesButton.setVisibility(View.GONE);
        stripeErrorDialog.show();
    }

    /**
     * docLabel is always one of the ...DocView views passed from onClick, and its tag holds the
     * path chosen earlier. The early return keeps a second tap from replacing the dialog that
     * incoming image results are drawn into.
     */
    private void showDocumentDialog(TextView docLabel, String title) {
        if (documentDialog != null && documentDialog.isShowing())
            return;
        documentDialog = new Dialog(BankDetailActivity.this);
        documentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        documentDialog.setContentView(R.layout.dialog_bank_document_upload);
        TextView documentTitle = documentDialog.findViewById(R.id.tvDocumentTitle);
        final ImageView preview = documentDialog.findViewById(R.id.ivDocumentImage);
        documentTitle.setText(title);
        // Re-opening the dialog for a document that already has an image shows that image and
        // keeps its path in the preview tag, so submitting again without picking keeps it.
        if (!TextUtils.isEmpty((String) docLabel.getTag())) {
            Glide.with(this).load(docLabel.getTag().toString()).placeholder(R.drawable.ic_add_image).into(preview);
            preview.setTag(docLabel.getTag().toString());
        }
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageSourceChooser();
            }
        });
        View btnSubmit = documentDialog.findViewById(R.id.btnDialogDocumentSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preview's tag is filled only by showImagePreview, handleCropResult or the
                // prefill above. Without it the document is not accepted and a message asks for an
                // image.
                if (!TextUtils.isEmpty((String) preview.getTag())) {
                    docLabel.setTag(preview.getTag());
                    // The row text switches from the upload label to the view label once an image
                    // is attached.
                    docLabel.setText(getResources().getString(R.string.text_view));
                    documentDialog.dismiss();
                } else {
                    if (languageModel!=null){
                        AppUtils.showToast(languageModel.msg_add_document_image, BankDetailActivity.this);
                    }else{
                        AppUtils.showToast(getResources().getString(R.string.msg_add_document_image), BankDetailActivity.this);
                    }
                }
            }
        });
        View btnCancel = documentDialog.findViewById(R.id.btnDialogDocumentCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentDialog.dismiss();
            }
        });
        // Not cancelable, so back or an outside tap can't close it; only Submit with an image or
        // Cancel does.
        documentDialog.setCancelable(false);
        // set programmatically so that the dialog spans the full screen width
        WindowManager.LayoutParams lp = documentDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        documentDialog.getWindow().setAttributes(lp);
        documentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        documentDialog.show();
    }

    /**
     * The picker opens on today's date. Only the chosen date reaches the screen, through the
     * listener that writes dobView.
     */
    private void showDatePicker() {
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR);
        int mMonth = c.get(Calendar.MONTH);
        int mDay = c.get(Calendar.DAY_OF_MONTH);

        android.app.DatePickerDialog datePickerDialog = new android.app.DatePickerDialog(BankDetailActivity.this,   new android.app.DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based and has 1 added, with no zero padding; for example,
                // January 15 of 2000 becomes "15-1-2000".
                dobView.setText(dayOfMonth + "-" + (monthOfYear + 1) + "-" + year);
            }
        }, mYear, mMonth, mDay);
        // the account holder has to be at least 13 years old
        Calendar maxDate=Calendar.getInstance();
        // Only the year changes, so the latest date allowed is this same day and time thirteen
        // years ago.
        maxDate.set(Calendar.YEAR,maxDate.get(Calendar.YEAR)-13);
        datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        datePickerDialog.show();
    }

    /**
     * Runs only after onClick has either validated the form or found stored details. Accounts
     * without a social login ID must confirm a non-empty password first; both language variants of
     * the dialog behave the same way.
     */
    private void verifyAndSubmit() {
        // the password has to be confirmed when the account has no social login id
        if (TextUtils.isEmpty(userSession.getSocialUniqueId()))
        {
            if (languageModel!=null){
                passwordDialog=new EmailInputDialog(this, languageModel.text_verify_account, languageModel.text_yes, languageModel.text_no, languageModel.text_pass_current_hint, false) {
                    @Override
                    public void onNoClicked() {
                        dismiss();
                    }

                    @Override
                    public void onClose() {
                        dismiss();
                    }

                    @Override
                    public void onConfirm(EditText editText) {
                        password = editText.getText().toString();
                        // An empty entry keeps the dialog open with a message, so no request goes
                        // out without a password.
                        if (!password.isEmpty()) {
                            passwordDialog.dismiss();
                            if (bankDetails == null)
                                submitNewBankDetails();
                            else
                                deleteBankDetails();
                        } else
                            AppUtils.showToast(languageModel.msg_enter_password, BankDetailActivity.this);
                    }
                };
            }else{
                passwordDialog = new EmailInputDialog(this, getResources().getString(R.string.text_verify_account), getResources().getString(R.string.text_yes), getResources().getString(R.string.text_no), getResources().getString(R.string.text_pass_current_hint), false) {
                    @Override
                    public void onNoClicked() {
                        dismiss();
                    }

                    @Override
                    public void onClose() {
                        dismiss();
                    }

                    @Override
                    public void onConfirm(EditText editText) {
                        password = editText.getText().toString();
                        if (!password.isEmpty()) {
                            passwordDialog.dismiss();
                            if (bankDetails == null)
                                submitNewBankDetails();
                            else
                                deleteBankDetails();
                        } else
                            AppUtils.showToast(getResources().getString(R.string.msg_enter_password), BankDetailActivity.this);
                    }
                };
            }
            passwordDialog.show();
        }
        else {
            // Without a password prompt the path is picked as after one: no stored details lead
            // to a new submission, stored ones to the delete request.
            if (bankDetails == null)
                submitNewBankDetails();
            else
                deleteBankDetails();
        }
    }

    /**
     * Shows imageUri in the open dialog and stores its resolved file path in the preview tag. If
     * the dialog isn't showing or the file can't be resolved, nothing is displayed, though
     * imageUri keeps the new value.
     */
    private void showImagePreview() {
        final File file = ActivityHelper.getFileFromUri(BankDetailActivity.this, getContentResolver(), imageUri);
        if (documentDialog != null && documentDialog.isShowing() && file != null) {
            ImageView image = documentDialog.findViewById(R.id.ivDocumentImage);
            Glide.with(this).load(imageUri).placeholder(R.drawable.ellipse).into(image);
            image.setTag(file.getPath());
        }
    }

    /**
     * From Marshmallow on, the output file is shared through a FileProvider whose authority is the
     * package name, with read and write grants; earlier versions pass a plain file URI. Request
     * code 5 sends the result to onPhotoCaptured.
     */
    private void launchCamera() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (AppUtils.isMarshmallowOrLater()) {
            imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName(), cameraFileHelper.createImageFile());
            captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else
            imageUri = Uri.fromFile(cameraFileHelper.createImageFile());
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(captureIntent, 5);
    }

    /**
     * Locks or unlocks the six main inputs; address, state, postal code and gender are left
     * editable in both cases. Only unlocking changes the toolbar icon, so a locked form keeps
     * whatever icon it already had.
     */
    private void setFieldsLocked(boolean locked) {
        accountNumberInput.setEnabled(!locked);
        accountHolderNameInput.setEnabled(!locked);
        accountHolderTypeInput.setEnabled(!locked);
        routingNumberInput.setEnabled(!locked);
        personalIdInput.setEnabled(!locked);
        dobView.setEnabled(!locked);
        if (!locked)
            setToolbarIcon(AppCompatResources.getDrawable(this, R.drawable.ic_done_black_24dp), this);
    }


    /**
     * GPS status callback from the base activity; a blocking dialog is shown while GPS is off.
     */
    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        if (isGpsOn)
            dismissGpsDialog();
        else
            showGpsDialog();

    }

    /**
     * Admin approval callback; switches to driver mode through the base activity's drawer.
     */
    @Override
    public void onAdminApproved() {
        openDrawerWithDriverMode();
    }

    /**
     * Connectivity callback; the internet dialog is shown while offline and dismissed once online.
     */
    @Override
    public void onInternetStatusChanged(boolean isInternet) {
        if (isInternet)
            dismissInternetDialog();
        else
            showInternetDialog();
    }

    /**
     * Routes results by request code. The camera result is used only on RESULT_OK, while the
     * gallery result depends only on whether data is present.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                handleCropResult(resultCode, data);
                break;
            case 5:
                if (resultCode == RESULT_OK)
                    onPhotoCaptured();
                break;
            case 4:
                onGalleryResult(data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes through the base handling first, then applies the slide-out animation; the
        // submit success path and the navigation click both use it.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Each document label and its view open the same dialog and both pass the view, so the chosen
     * path always ends up on the ...DocView tag that validation and upload read.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivToolbarIcon:
                // Validation runs only for a new submission; with stored details, the tap goes
                // straight to the confirm-and-delete path.
                if (bankDetails == null) {
                    if (!validateInputs())
                        return;
                }
                verifyAndSubmit();
                break;
            case R.id.tvDob:
                showDatePicker();
                break;
            case R.id.tvFrontDoc:
            case R.id.tvFrontDocView:
                if (languageModel!=null){
                    showDocumentDialog(frontDocView, languageModel.text_upload_photo_id_front);
                }else{
                    showDocumentDialog(frontDocView, getResources().getString(R.string.text_upload_photo_id_front));
                }
                break;
            case R.id.tvBackDoc:
            case R.id.tvBackDocView:
                if (languageModel!=null){
                    showDocumentDialog(backDocView, languageModel.text_upload_photo_id_back);
                }else{
                    showDocumentDialog(backDocView, getResources().getString(R.string.text_upload_photo_id_back));
                }
                break;
            case R.id.tvExtraDoc:
            case R.id.tvExtraDocView:
                if (languageModel!=null){
                    showDocumentDialog(extraDocView, languageModel.text_upload_photo_additional);
                }else{
                    showDocumentDialog(extraDocView, getResources().getString(R.string.text_upload_photo_additional));
                }
                break;
        }
    }

    /**
     * The language model is parsed before any text is set, the views are bound before they are
     * locked or labelled, and loadBankDetails runs last because its callback fills, locks and
     * hides these views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_detail);
        setupToolbar();
        languageModel = new Gson().fromJson(userSession.getLanguageJson(),LanguageModel.class);
        cameraFileHelper = new ActivityHelper(this);
        accountHolderLayout = ((LinearLayout) findViewById(R.id.llAcHolder));
        addressLayout = ((LinearLayout) findViewById(R.id.llAddress));
        postalCodeLayout = ((LinearLayout) findViewById(R.id.llPostalCode));
        stateCodeLayout = ((LinearLayout) findViewById(R.id.llStateCode));
        genderGroup = ((RadioGroup) findViewById(R.id.rgGender));
        uploadPhotoCard = ((CardView) findViewById(R.id.cvUploadPhoto));
        accountNumberInput = ((MyFontEdittextView) findViewById(R.id.etAccountNumber));
        accountHolderNameInput = ((MyFontEdittextView) findViewById(R.id.etAccountHolderName));
        routingNumberInput = ((MyFontEdittextView) findViewById(R.id.etRoutingNumber));
        routingNumberLayout=findViewById(R.id.tilRoutingNumber);
        accountHolderTypeInput = ((MyFontEdittextView) findViewById(R.id.etAccountHolderType));
        personalIdInput = ((MyFontEdittextView) findViewById(R.id.etPersonalIdNumber));
        addressInput = ((MyFontEdittextView) findViewById(R.id.etAddress));
        stateCodeInput = ((MyFontEdittextView) findViewById(R.id.etStateCode));
        postalCodeInput = ((MyFontEdittextView) findViewById(R.id.etPostalCode));
        personalIdLayout = ((LinearLayout) findViewById(R.id.llPersonalId));
        frontDocLabel = findViewById(R.id.tvFrontDoc);
        frontDocView = findViewById(R.id.tvFrontDocView);
        backDocLabel = findViewById(R.id.tvBackDoc);
        backDocView = findViewById(R.id.tvBackDocView);
        extraDocLabel = findViewById(R.id.tvExtraDoc);
        extraDocView = findViewById(R.id.tvExtraDocView);
        frontDocLabel.setOnClickListener(this);
        frontDocView.setOnClickListener(this);
        backDocLabel.setOnClickListener(this);
        backDocView.setOnClickListener(this);
        extraDocLabel.setOnClickListener(this);
        extraDocView.setOnClickListener(this);
        maleRadio = findViewById(R.id.rbMale);
        dobLayout = ((LinearLayout) findViewById(R.id.llDob));
        dobView = ((MyFontTextView) findViewById(R.id.tvDob));
        dobView.setOnClickListener(this);
        // Users with role 1 start with a locked form; everyone else starts unlocked with the done
        // icon.
        setFieldsLocked(userSession.getUserType() == 1);
        genderLabel = findViewById(R.id.tvGender);
        femaleRadio = findViewById(R.id.rbFemale);
        if (languageModel!=null){
            setTitle(languageModel.text_bank_detail);
            accountHolderNameInput.setHint(languageModel.text_ac_holder_name);
            accountNumberInput.setHint(languageModel.text_account_no);
            routingNumberInput.setHint(languageModel.text_rout_no);
            personalIdInput.setHint(languageModel.text_personal_id_number);
            accountHolderTypeInput.setHint(languageModel.text_account_holder_type);
            addressInput.setHint(languageModel.text_address_hint);
            stateCodeInput.setHint(languageModel.text_state_code);
            postalCodeInput.setHint(languageModel.text_postal_code);
            dobView.setText(languageModel.text_dob);
            genderLabel.setText(languageModel.text_gender);
            maleRadio.setText(languageModel.text_male);
            femaleRadio.setText(languageModel.text_female);
            frontDocLabel.setText(languageModel.text_upload_photo_id_front);
            frontDocView.setText(languageModel.text_upload);
            backDocLabel.setText(languageModel.text_upload_photo_id_back);
            backDocView.setText(languageModel.text_upload);
            extraDocLabel.setText(languageModel.text_upload_photo_additional);
            extraDocView.setText(languageModel.text_upload);
        }else{
            setTitle(getResources().getString(R.string.text_bank_detail));
            accountHolderNameInput.setHint(getResources().getString(R.string.text_ac_holder_name));
            accountNumberInput.setHint(getResources().getString(R.string.text_account_no));
            routingNumberInput.setHint(getResources().getString(R.string.text_rout_no));
            personalIdInput.setHint(getResources().getString(R.string.text_personal_id_number));
            accountHolderTypeInput.setHint(getResources().getString(R.string.text_account_holder_type));
            addressInput.setHint(getResources().getString(R.string.text_address_hint));
            stateCodeInput.setHint(getResources().getString(R.string.text_state_code));
            postalCodeInput.setHint(getResources().getString(R.string.text_postal_code));
            dobView.setText(getResources().getString(R.string.text_dob));
            genderLabel.setText(getResources().getString(R.string.text_gender));
            maleRadio.setText(getResources().getString(R.string.text_male));
            femaleRadio.setText(getResources().getString(R.string.text_female));
            frontDocLabel.setText(getResources().getString(R.string.text_upload_photo_id_front));
            frontDocView.setText(getResources().getString(R.string.text_upload));
            backDocLabel.setText(getResources().getString(R.string.text_upload_photo_id_back));
            backDocView.setText(getResources().getString(R.string.text_upload));
            extraDocLabel.setText(getResources().getString(R.string.text_upload_photo_additional));
            frontDocView.setText(getResources().getString(R.string.text_upload));
            extraDocView.setText(getResources().getString(R.string.text_upload));
        }
        loadBankDetails();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera output URI saved below, so onPhotoCaptured can still read the photo
        // after the activity is recreated.
        imageUri = savedInstanceState.getParcelable("picUri");
    }

    @Override
    protected void onResume() {
        // Listeners are registered on every resume so that connectivity and approval callbacks
        // reach this screen.
        super.onResume();
        setConnectionListener(this);
        setApprovalListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the pending camera URI before the base state is saved.
        outState.putParcelable("picUri", imageUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each check runs in turn and only the first failure counts: it sets the message, usually
     * focuses the field, shows a toast and returns false. For gateway types 11 and 12 only a
     * non-blank account number and bank code are needed.
     */
    protected boolean validateInputs() {
        String msg = null;
        if (paymentGatewayType==11||paymentGatewayType==12){
            if (accountNumberInput.getText().toString().trim().isEmpty())
            {
                if (languageModel!=null){
                    msg = languageModel.msg_plz_valid_account_number;
                }else{
                    msg = getString(R.string.msg_plz_valid_account_number);
                }
                accountNumberInput.requestFocus();
            }else {
                if (routingNumberInput.getText().toString().trim().isEmpty()){
                    if (languageModel!=null){
                        msg = languageModel.msg_plz_valid_bank_code;
                    }else{
                        msg = getString(R.string.msg_plz_valid_bank_code);
                    }
                    routingNumberInput.requestFocus();
                }else {
                    msg = null;
                }
            }


        }else{
            // The other gateways need an exact length for three fields: account number 12
            // characters, routing 9 and personal ID 4. A routing entry of "12345678" has 8
            // characters, so it fails with the routing message.
            if (TextUtils.isEmpty(accountHolderNameInput.getText().toString()))
            {
                if (languageModel!=null){
                    msg = languageModel.msg_plz_account_name;
                }else{
                    msg = getString(R.string.msg_plz_account_name);
                }
                accountHolderNameInput.requestFocus();
            }else if (!(accountNumberInput.getText().toString().length() == 12))
            {
                if (languageModel!=null){
                    msg = languageModel.msg_plz_valid_account_number;
                }else{
                    msg = getString(R.string.msg_plz_valid_account_number);
                }
                accountNumberInput.requestFocus();
            }else if ( !(routingNumberInput.getText().toString().length() == 9)){
                if (languageModel!=null){
                    msg = languageModel.msg_plz_valid_routing_number;
                }else{
                    msg = getString(R.string.msg_plz_valid_routing_number);
                }
                routingNumberInput.requestFocus();

            } else if (!(personalIdInput.getText().toString().length() == 4)){
                if (languageModel!=null){
                    msg = languageModel.msg_plz_valid_personal_id_number;
                }else{
                    msg = getString(R.string.msg_plz_valid_personal_id_number);
                }
                personalIdInput.requestFocus();

            } else if (TextUtils.equals(dobView.getText().toString(), languageModel != null ? languageModel.text_dob : getResources().getString(R.string.text_dob)))
            {
                // The date counts as not picked while dobView still shows the placeholder; no
                // field is focused, because the date is chosen through a picker.
                if (languageModel!=null){
                    msg = languageModel.msg_add_dob;
                }else{
                    msg = getString(R.string.msg_add_dob);
                }            }
            else if (TextUtils.isEmpty(addressInput.getText().toString().trim()))
            {
                if (languageModel!=null){
                    msg = languageModel.msg_valid_address;
                }else{
                    msg = getString(R.string.msg_valid_address);
                }
                addressInput.requestFocus();
            } else if (TextUtils.isEmpty(stateCodeInput.getText().toString().trim()))
            {if (languageModel!=null){
                msg = languageModel.msg_valid_state_code;
            }else{
                msg = getString(R.string.msg_valid_state_code);
            }
                stateCodeInput.requestFocus();
            } else if (TextUtils.isEmpty(postalCodeInput.getText().toString().trim()))
            {
                if (languageModel!=null){
                    msg = languageModel.msg_valid_postal_code;
                }else{
                    msg = getString(R.string.msg_valid_postal_code);
                }
                postalCodeInput.requestFocus();
            } else if (TextUtils.isEmpty((String) frontDocView.getTag()))
            {
                // A missing document is reported using that document's upload title string as the
                // message.
                if (languageModel!=null){
                    msg = languageModel.text_upload_photo_id_front;
                }else{
                    msg = getString(R.string.text_upload_photo_id_front);
                }
            }
            else if (TextUtils.isEmpty((String) backDocView.getTag()))
            {
                if (languageModel!=null){
                    msg = languageModel.text_upload_photo_id_back;
                }else{
                    msg = getString(R.string.text_upload_photo_id_back);
                }            }
            else if (TextUtils.isEmpty((String) extraDocView.getTag()))
            {
                if (languageModel!=null){
                    msg = languageModel.text_upload_photo_additional;
                }else{
                    msg = getString(R.string.text_upload_photo_additional);
                }            }
        }
        // A null message means every check for this gateway passed.
        if (msg == null)
            return true;

        Toast.makeText(BankDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Gender caption, bound in onCreate and set from the language model or the string resources.
     */
    MyFontTextView genderLabel;

    /**
     * Admin decline callback; resets the mode and opens the drawer through the base activity.
     */
    @Override
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }

    /**
     * Toolbar navigation behaves like back, including the slide animation.
     */
    @Override
    public void onNavigationClick() {
        onBackPressed();
    }
}
