/*
 * Lists the provider's required documents from the server and lets the user upload each one
 * through a dialog that takes a unique code, an expiry date and a picture from the camera or
 * gallery. Tapping a row opens showUploadDialog; the image view leads through requestImageSource,
 * the permission handlers and onActivityResult back into imagePath and imageUri, and submit passes
 * everything to uploadDocument. The fields imagePath, imageUri and expiredDate carry one dialog's
 * choices across these callbacks, so each new dialog resets them. A list fetch that returns no
 * documents marks the session as uploaded and opens the home screen. Back navigation depends on
 * whether the screen was opened from the drawer.
 */
package com.teldalio.driver;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.teldalio.driver.components.ConfirmDialog;
import com.teldalio.driver.components.EnableDialog;
import com.teldalio.driver.components.ImageSourceDialog;
import com.teldalio.driver.components.MyAppTitleFontTextView;
import com.teldalio.driver.components.MyFontButton;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.datamodels.Document;
import com.teldalio.driver.models.responsemodels.DocumentResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import adapters.DocumentAdapter;

import api.ApiManager;
import api.ProviderApi;
import api.RetrofitFactory;

import app.util.ActivityHelper;
import app.util.AppConstants;
import app.util.AppLogger;
import app.util.AppUtils;
import com.bumptech.glide.Glide;
import app.util.ImagePathLoader;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.RequestBody;

import io.RecyclerItemClickListener;
import listeners.OnItemClickListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DocumentActivity extends BaseActivity {
    /**
     * Creates the empty file the camera writes into; it is set in onCreate, so launchCamera
     * depends on onCreate having run.
     */
    public ActivityHelper photoFileHelper;
    TextView mandatoryDocumentText, noDocumentText;
    /**
     * Parsed from the session in onCreate. When it is null, every label and message in this class
     * is read from string resources instead.
     */
    LanguageModel language;
    /**
     * The one upload dialog. showUploadDialog will not build a second one while it is showing, and
     * loadPreviewImage only applies a path while it is showing.
     */
    private Dialog documentDialog;
    private FrameLayout noDocumentLayout;
    private LinearLayout documentListLayout;
    private ImageView documentImageView;
    private MyAppTitleFontTextView documentTitleView;
    private MyFontEdittextView documentNumberInput, expireDateInput;
    /**
     * The same list instance is handed to DocumentAdapter, filled by fetchDocuments and changed in
     * place by uploadDocument, so the adapter only sees changes made to this instance.
     */
    private ArrayList<Document> documents;
    private DocumentAdapter documentAdapter;
    private RecyclerView documentRecyclerView;
    private TextInputLayout documentNumberLayout;
    private MyFontButton submitButton;
    /**
     * Index of the row tapped most recently, set in the item click listener.
     */
    private int selectedPosition = 0;
    private ConfirmDialog logoutDialog;
    /**
     * Local path of a newly picked image. An empty value means no new image: uploadDocument then
     * sends no file part, and submit needs an existing server picture instead.
     */
    private String imagePath = "";
    /**
     * Camera output or gallery content uri. It is saved under "picUri" and restored on recreation,
     * so onCameraResult can still find the file the camera wrote.
     */
    private Uri imageUri;
    /**
     * Read from the launching intent. When true, back navigates away; when false, back asks to log
     * out.
     */
    private boolean openedFromDrawer;
    private EnableDialog permissionDialog;
    private ImageSourceDialog imageSourceDialog;
    /**
     * Expiry text in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z' that is sent as expired_date. An
     * empty value means no date is chosen.
     */
    private String expiredDate;

    /**
     * ImagePathLoader resolves a path asynchronously from the current imagePath. Its callback
     * stores the path and shows the uri only while the dialog is still showing, so a late result
     * after Cancel changes neither imagePath nor a closed dialog's views.
     */
    private void loadPreviewImage(final Uri imageUri) {
        new ImagePathLoader(DocumentActivity.this).setCallback(new ImagePathLoader.PathCallback() {
            @Override
            public void onPathLoaded(String path) {
                if (documentDialog != null && documentDialog.isShowing()) {
                    imagePath = path;
                    Glide.with(DocumentActivity.this)
                            .load(imageUri)
                            .placeholder(R.drawable.ellipse)
                            .override(200, 200)
                            .into(documentImageView);
                }
            }
        }).execute(imagePath);
    }

    /**
     * Builds multipart text fields from the session and the arguments, adds an optional file part
     * named "pictureData", and on success copies the server's values into the Document at
     * position. A progress dialog is shown first and dismissed in the failure, success and
     * server-error paths. position must still index the same row in documents when the response
     * arrives.
     */
    private void uploadDocument(String expireDate, String uniqueCode, String documentId, final int position) {
        AppUtils.showProgressDialog(this, language != null ? language.msg_waiting_for_upload_document :
                getResources().getString(R.string.msg_waiting_for_upload_document), false, null);
        HashMap<String, RequestBody> params = new HashMap<>();
        params.put("document_id", RetrofitFactory.createTextBody(documentId));
        params.put("token", RetrofitFactory.createTextBody(userSession.getSessionToken()));
        params.put("provider_id", RetrofitFactory.createTextBody(userSession.getProviderId()));
        params.put("unique_code", RetrofitFactory.createTextBody(uniqueCode));
        // expired_date is added only when a date exists, so documents without an expiry send no
        // such field.
        if (!TextUtils.isEmpty(expireDate)) {
            params.put("expired_date", RetrofitFactory.createTextBody(expireDate));
        }
        Call<Document> uploadDocument;
        // With no new path, the file part is null and only the text fields are sent. This keeps
        // the picture already stored on the server.
        if (TextUtils.isEmpty(imagePath)) {
            uploadDocument = RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .uploadDocument(null, params);
        } else {
            uploadDocument = RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .uploadDocument(RetrofitFactory.createFilePart(this, TextUtils.isEmpty(imagePath) ?
                            ActivityHelper.getFileFromUri(this, getContentResolver(), imageUri).getPath() : imagePath, "pictureData"), params);
        }
        uploadDocument.enqueue(new Callback<Document>() {
            @Override
            public void onFailure(Call<Document> call, Throwable t) {
                AppLogger.logError(DocumentActivity.class.getSimpleName(), t);
                AppUtils.dismissProgressDialog();
            }

            @Override
            public void onResponse(Call<Document> call, Response<Document> response) {
                if (apiManager.isValidResponse(response)) {
                    // The selection is cleared on every response that passes
                    // apiManager.isValidResponse, even when the server rejects the upload, so the
                    // next dialog starts with no new image.
                    imagePath = "";
                    imageUri = null;
                    // The row is updated from the response instead of fetching the whole list
                    // again; notifyDataSetChanged then redraws every row.
                    if (response.body().isSuccess()) {
                        Document document = documents.get(position);
                        document.setDocumentPicture(response.body().getDocumentPicture());
                        document.setExpiredDate(response.body().getExpiredDate());
                        document.setUniqueCode(response.body().getUniqueCode());
                        document.setIsUploaded(response.body().getIsUploaded());

                        documentAdapter.notifyDataSetChanged();
                        // The server's overall upload flag is stored in the session, and the
                        // submit button in onClick reads it from there.
                        userSession.setIsDocumentUploaded(response.body().getIsDocumentUploaded());
                        AppUtils.dismissProgressDialog();
                    } else {
                        AppUtils.dismissProgressDialog();
                        // The server's error code is turned into a toast message by AppUtils.
                        AppUtils.showErrorToast(response.body().getErrorCode(), DocumentActivity.this);
                    }
                }
            }
        });
    }

    /**
     * Creates a new file through photoFileHelper and asks the camera app to write the full photo
     * there via EXTRA_OUTPUT. The result comes back with request code 5, and onCameraResult reads
     * the same imageUri. On Marshmallow or later a FileProvider uri with read and write grants is
     * used. Its authority is the package name, and FileProvider throws if no provider with that
     * authority is declared.
     */
    private void launchCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (AppUtils.isMarshmallowOrLater()) {
            imageUri = FileProvider.getUriForFile(this, getPackageName(), photoFileHelper.createImageFile());
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            imageUri = Uri.fromFile(photoFileHelper.createImageFile());
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(cameraIntent, 5);
    }

    /**
     * Opens any image type through ACTION_GET_CONTENT. The picked content uri comes back in the
     * result data under request code 4.
     */
    private void openGallery() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(galleryIntent, 4);
    }

    /**
     * Clears the field after dismissing, so the next show method builds a fresh dialog. If the
     * dialog is not showing, the field is left as it is.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * Posts the provider id and token as JSON. On success the returned documents are appended to
     * the list that setupRecyclerView created, which onCreate does just before this call. An empty
     * result means there is nothing to upload, so the session is marked uploaded and the home
     * screen opens.
     */
    private void fetchDocuments() {
        AppUtils.showProgressDialog(this, language != null ? language.msg_waiting_for_get_documents :
                getResources().getString(R.string.msg_waiting_for_get_documents), false, null);
        JSONObject params = new JSONObject();
        try {
            params.put("provider_id", userSession.getProviderId());
            params.put("token", userSession.getSessionToken());
            RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .getDocuments(RetrofitFactory.toJsonBody(params))
                    .enqueue(new Callback<DocumentResponse>() {
                        @Override
                        public void onFailure(Call<DocumentResponse> call, Throwable t) {
                            AppLogger.logError(DocumentActivity.class.getSimpleName(), t);
                            AppUtils.dismissProgressDialog();
                        }

                        @Override
                        public void onResponse(Call<DocumentResponse> call, Response<DocumentResponse> response) {
                            if (apiManager.isValidResponse(response)) {
                                if (response.body().isSuccess()) {
                                    documents.addAll(response.body().getDocuments());
                                    // The "no documents" message is shown only when the list is
                                    // still empty after appending.
                                    noDocumentLayout.setVisibility(documents.isEmpty() ? View.VISIBLE : View.GONE);
                                    if (documents.size() == 0) {
                                        userSession.setIsDocumentUploaded(1);
                                        openHomeScreen();
                                    } else {
                                        documentAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    AppUtils.showErrorToast(response.body().getErrorCode(), DocumentActivity.this);
                                }
                                // Runs after both the success branch and the error branch, but
                                // only for responses that pass isValidResponse.
                                AppUtils.dismissProgressDialog();
                            }
                        }
                    });
        } catch (JSONException e) {
            AppLogger.logException(logTag, e);
        }
    }

    private void handlePermissionResult(int[] grantResults) {
        // Index 0 is CAMERA and index 1 is READ_EXTERNAL_STORAGE, matching the order of every
        // requestPermissions array with code 3. Only when both are granted does requestImageSource
        // run again.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            requestImageSource();
        } else {
            // A denied camera is handled first; storage is checked only when the camera was
            // granted. If rationale is not to be shown after a denial, Android will not ask again,
            // so the user is sent toward the settings screen.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    showCameraPermissionDialog();
                } else {
                    dismissPermissionDialog();
                    // Request code 3 is reused so that returning from settings lands in
                    // onActivityResult case 3, where both permissions are checked again.
                    showPermissionSettingsDialog(3);
                }
            } else if (grantResults[1] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showCameraPermissionDialog();
                } else {
                    dismissPermissionDialog();
                    showPermissionSettingsDialog(3);
                }
            }
        }
    }

    /**
     * Must run before fetchDocuments, because the response callback uses the list and adapter
     * created here. A tap records the row and opens its upload dialog; a long press does nothing.
     */
    private void setupRecyclerView() {
        documents = new ArrayList<>();
        documentRecyclerView = (RecyclerView) findViewById(R.id.rcvDocumentList);
        documentRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        documentAdapter = new DocumentAdapter(this, documents);
        documentRecyclerView.setAdapter(documentAdapter);

        documentRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(DocumentActivity.this, documentRecyclerView, new OnItemClickListener() {

            @Override
            public void onItemClick(View view, final int position) {
                selectedPosition = position;
                showUploadDialog(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }

    /**
     * True only for a non-null date strictly earlier than now. A null date, from no expiry or a
     * failed parse, counts as not expired.
     */
    private boolean isExpired(Date expireDate) {
        if (expireDate != null && expireDate.before(new Date())) {
            return true;
        }
        return false;
    }

    /**
     * The camera wrote into imageUri, so the local path is resolved from that uri. If the activity
     * was recreated, the uri comes from onRestoreInstanceState.
     */
    private void onCameraResult() {
        imagePath = ActivityHelper.getFileFromUri(this, getContentResolver(), imageUri).getPath();
        loadPreviewImage(imageUri);
    }

    /**
     * Called for request code 4 whatever the result code is. Null data is ignored, which keeps the
     * previous selection.
     */
    private void onGalleryResult(Intent data) {
        if (data != null) {
            imageUri = data.getData();
            imagePath = ActivityHelper.getFileFromUri(this, getContentResolver(), imageUri).getPath();
            loadPreviewImage(imageUri);
        }
    }

    /**
     * Explains why the camera is needed. Retry asks again for both permissions with code 3, so the
     * answer returns to handlePermissionResult; the other button only closes the dialog. It
     * returns early while any permission dialog is showing, so only one shows at a time. The two
     * branches differ only in where the texts come from.
     */
    private void showCameraPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        if (language != null) {
            permissionDialog = new EnableDialog(this, language.msg_reason_for_camera_permission, language.text_i_am_sure, language.text_re_try) {
                @Override
                public void onDisableClicked() {
                    dismissPermissionDialog();
                }

                @Override
                public void onEnableClicked() {
                    ActivityCompat.requestPermissions(DocumentActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                    dismissPermissionDialog();
                }
            };
        } else {
            permissionDialog = new EnableDialog(this, getResources().getString(R.string.msg_reason_for_camera_permission), getString(R.string.text_i_am_sure), getString(R.string.text_re_try)) {
                @Override
                public void onDisableClicked() {
                    dismissPermissionDialog();
                }

                @Override
                public void onEnableClicked() {
                    ActivityCompat.requestPermissions(DocumentActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                    dismissPermissionDialog();
                }
            };
        }

        permissionDialog.show();
    }

    /**
     * The calendar starts today with its time set to 23:59:00, so a chosen day D is stored as late
     * on D. The date listener is empty; the selection is read in the custom positive button
     * instead.
     */
    private void showExpiryDatePicker() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        final DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            }
        };
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, onDateSetListener, year, month, day);
        datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.text_select), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Applies the picked day only if the picker is still showing when the button is
                // pressed.
                if (documentDialog != null && datePickerDialog.isShowing()) {
                    calendar.set(Calendar.YEAR, datePickerDialog.getDatePicker().getYear());
                    calendar.set(Calendar.MONTH, datePickerDialog.getDatePicker().getMonth());
                    calendar.set(Calendar.DAY_OF_MONTH, datePickerDialog.getDatePicker().getDayOfMonth());
                    // The field shows the day in apiManager.dateFormat, while expiredDate keeps
                    // the pattern text used for the upload.
                    expireDateInput.setText(apiManager.dateFormat.format(calendar.getTime()));

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    expiredDate = sdf.format(calendar.getTime());
                }
            }
        });
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, so the earliest selectable date is
        // tomorrow; today and past days cannot be picked.
        long now = System.currentTimeMillis();
        long twentyFourHoursInMilliseconds = 1000 * 60 * 60 * 24;
        long tomorrow = now + twentyFourHoursInMilliseconds;
        datePickerDialog.getDatePicker().setMinDate(tomorrow);
        datePickerDialog.show();
    }

    /**
     * Builds a new dialog for each tap and fills it from the Document: name, option label, current
     * server picture, an expiry field when the document needs one and a code field when it needs
     * one. It cannot be cancelled by touch or back, so only Cancel or a successful submit closes
     * it.
     */
    private void showUploadDialog(int position) {
        if (documentDialog != null && documentDialog.isShowing()) {
            return;
        }
        final Document document = documents.get(position);
        // Reset so that one document's expiry and picked image never carry over to another.
        expiredDate = "";
        imagePath = "";
        imageUri = null;
        documentDialog = new Dialog(this);
        documentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        documentDialog.setContentView(R.layout.dialog_document_upload);
        documentImageView = (ImageView) documentDialog.findViewById(R.id.ivDocumentImage);
        documentNumberInput = (MyFontEdittextView) documentDialog.findViewById(R.id.etDocumentNumber);
        expireDateInput = (MyFontEdittextView) documentDialog.findViewById(R.id.etExpireDate);
        documentNumberLayout = (TextInputLayout) documentDialog.findViewById(R.id.tilDocumentNumber);
        documentTitleView = (MyAppTitleFontTextView) documentDialog.findViewById(R.id.tvDocumentTitle);
        documentTitleView.setText(document.getName());

        // Each margin is doubled for its two sides; together they are subtracted from the screen
        // width to cap the title.
        int docCardMargin = getResources().getDimensionPixelSize(R.dimen.dimen_bill_line) * 2;
        int networkStatusLayoutMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
        int docCardInsideMargin = getResources().getDimensionPixelSize(R.dimen.dimen_bill_margin_three) * 2;
        int docCardMarginOne = getResources().getDimensionPixelSize(R.dimen.dimen_bill_margin_two) * 2;
        int docCardInsideMarginDialog = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;

        // For example, on a 1080 px wide screen whose doubled margins add up to 96 px, the title
        // can be at most 984 px wide.
        int titleMaxWidth = getResources().getDisplayMetrics().widthPixels -
                docCardMargin - networkStatusLayoutMargin - docCardInsideMargin - docCardMarginOne - docCardInsideMarginDialog;

        documentTitleView.setMaxWidth(titleMaxWidth);

        MyFontTextView optionTextView = (MyFontTextView) documentDialog.findViewById(R.id.tvOption);
        // INVISIBLE keeps the label's space in the layout, so the dialog keeps the same shape
        // whether the label shows or not.
        if(document.getOption() == 1){
            optionTextView.setVisibility(View.VISIBLE);
        }
        else{
            optionTextView.setVisibility(View.INVISIBLE);
        }

        // The stored picture path is joined to IMAGE_BASE_URL. The uploading drawable shows while
        // loading and when the load fails, including when the document has no picture yet.
        Glide.with(this)
                .load(AppConstants.IMAGE_BASE_URL + document.getDocumentPicture())
                .dontAnimate()
                .placeholder(R.drawable.uploading)
                .override(200, 200)
                .error(R.drawable.uploading)
                .into(documentImageView);
        // An existing expiry is converted from the server format to the display format, then
        // parsed back and moved to the end of that day to preset expiredDate. Submitting without
        // opening the picker then sends this stored date again.
        if (document.isIsExpiredDate()) {
            expireDateInput.setVisibility(View.VISIBLE);
            try {
                expireDateInput.setText(ApiManager.getInstance().dateFormat.format(ApiManager.getInstance().serverDateFormat.parse(document.getExpiredDate())));
                Date date = apiManager.dateFormat.parse(expireDateInput.getText().toString());
                // Move the expiry to the last second of that day
                long inMilliSeconds = date.getTime();
                // Midnight plus 86,400,000 ms minus 1,000 ms gives 23:59:59 on the same day.
                inMilliSeconds = inMilliSeconds + (1000 * (60 * 60 * 24)) - 1000;
                date.setTime(inMilliSeconds);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                expiredDate = sdf.format(date);
            } catch (ParseException e) {
                AppLogger.logException(logTag, e);
            }
        }
        if (document.isIsUniqueCode()) {
            documentNumberLayout.setVisibility(View.VISIBLE);
            // The code field is filled with the server's current code, so resubmitting keeps it
            // unless it is edited.
            documentNumberInput.setText(document.getUniqueCode());
        }
        documentDialog.findViewById(R.id.btnDialogDocumentSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // expiredDate is parsed with apiManager.dateFormat for the expiry check. On a
                // parse failure, expireDate stays null, and isExpired treats null as not expired.
                Date expireDate = null;
                if (!TextUtils.isEmpty(expiredDate)) {
                    try {
                        expireDate = apiManager.dateFormat.parse(expiredDate);
                    } catch (ParseException e) {
                        AppLogger.logException(logTag, e);
                    }
                }

                // Checks run in order: code, then expiry, then image. The first one that fails
                // shows a toast and leaves the dialog open. The code is checked trimmed, but the
                // untrimmed text is what gets sent.
                if (TextUtils.isEmpty(documentNumberInput.getText().toString().trim()) && document.isIsUniqueCode()) {
                    AppUtils.showToast(language != null ? language.msg_plz_enter_document_unique_code :
                            getResources().getString(R.string.msg_plz_enter_document_unique_code), DocumentActivity.this);
                } else if ((TextUtils.isEmpty(expiredDate) && document.isIsExpiredDate())
                        || isExpired(expireDate)) {
                    AppUtils.showToast(language != null ? language.msg_plz_enter_document_expire_date :
                            getResources().getString(R.string.msg_plz_enter_document_expire_date), DocumentActivity.this);
                } else if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(document.getDocumentPicture())) {
                    AppUtils.showToast(language != null ? language.msg_plz_select_document_image :
                            getResources().getString(R.string.msg_plz_select_document_image), DocumentActivity.this);
                } else {
                    // The dialog closes before the upload starts. expiredDate is cleared after the
                    // call because uploadDocument already received its value as an argument.
                    documentDialog.dismiss();
                    uploadDocument(expiredDate, documentNumberInput.getText().toString(), document.getId(), position);
                    expiredDate = "";
                }
            }
        });
        documentDialog.findViewById(R.id.btnDialogDocumentCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only dismisses; the choices left in the fields are reset the next time
                // showUploadDialog runs.
                documentDialog.dismiss();
            }
        });
        documentImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the permission check first; the source chooser opens only once both
                // permissions are granted.
                requestImageSource();
            }
        });
        expireDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpiryDatePicker();
            }
        });
        // Stretches the dialog to full width and makes the window background transparent, so only
        // the layout's own background is drawn.
        WindowManager.LayoutParams lp = documentDialog.getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        documentDialog.getWindow().setAttributes(lp);
        documentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        documentDialog.setCancelable(false);
        documentDialog.show();
    }

    /**
     * Shown when a permission is denied with no rationale to show. Exit closes every activity in
     * the task through finishAffinity. Settings opens the app settings screen with requestCode, so
     * returning lands in onActivityResult. It returns early while another permission dialog shows,
     * which is why the callers dismiss the rationale dialog first.
     */
    private void showPermissionSettingsDialog(final int requestCode) {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        if (language != null) {
            permissionDialog = new EnableDialog(this, language.msg_permission_notification,
                    language.text_exit_caps, language.text_settings) {
                @Override
                public void onDisableClicked() {
                    dismissPermissionDialog();
                    finishAffinity();
                }

                @Override
                public void onEnableClicked() {
                    dismissPermissionDialog();
                    startActivityForResult(buildAppSettingsIntent(), requestCode);
                }
            };
        } else {
            permissionDialog = new EnableDialog(this, getResources().getString(R.string.msg_permission_notification),
                    getResources().getString(R.string.text_exit_caps), getResources().getString(R.string.text_settings)) {
                @Override
                public void onDisableClicked() {
                    dismissPermissionDialog();
                    finishAffinity();
                }

                @Override
                public void onEnableClicked() {
                    dismissPermissionDialog();
                    startActivityForResult(buildAppSettingsIntent(), requestCode);
                }
            };
        }
        permissionDialog.show();
    }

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
        // An approval from the admin switches the screen to the drawer in driver mode.
        openDrawerWithDriverMode();
    }

    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3:
                requestImageSource();
                break;
            case 4:
                onGalleryResult(data);
                break;
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    onCameraResult();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (openedFromDrawer) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
             showLogoutDialog();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSubmitDocument:
                // The home screen opens only when the session flag is exactly 1.
                if (userSession.getIsDocumentUploaded() == 1) {
                    openHomeScreen();

                } else {
                    AppUtils.showToast(language != null ? language.msg_upload_all_document :
                            getResources().getString(R.string.msg_upload_all_document), this);


                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        setupToolbar();
        // language is null when no language JSON is stored, and every label then falls back to
        // string resources.
        language = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);
        noDocumentText = (TextView) findViewById(R.id.tvnodocument);
        mandatoryDocumentText = (TextView) findViewById(R.id.tvmedatoryDocument);
        submitButton = (MyFontButton) findViewById(R.id.btnSubmitDocument);
        documentListLayout = (LinearLayout) findViewById(R.id.llDocumentList);
        noDocumentLayout = (FrameLayout) findViewById(R.id.flNoDocumentMsg);
        submitButton.setOnClickListener(this);
        photoFileHelper = new ActivityHelper(DocumentActivity.this);
        if (language != null) {
            setToolbarTitle(language.text_Document);
            mandatoryDocumentText.setText(language.text_mandatory_document);
            submitButton.setText(language.text_submit);
            noDocumentText.setText(language.text_no_documents_are_added_for_your_county);
        } else {
            setToolbarTitle(getResources().getString(R.string.text_Document));
            mandatoryDocumentText.setText(getResources().getString(R.string.text_mandatory_document));
            submitButton.setText(getResources().getString(R.string.text_submit));
            noDocumentText.setText(getResources().getString(R.string.text_no_documents_are_added_for_your_county));
        }
        setupRecyclerView();
        fetchDocuments();
        if (getIntent() != null) {
            // The drawer flag is read from the intent extras; when the flag is absent, getBoolean
            // returns false and back offers to log out.
            openedFromDrawer = getIntent().getExtras().getBoolean("is_click_inside_drawer");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && requestCode == 3) {
            handlePermissionResult(grantResults);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        imageUri = savedInstanceState.getParcelable("picUri");
    }

    @Override
    protected void onResume() {
        super.onResume();
        setConnectionListener(this);
        setApprovalListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("picUri", imageUri);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds a new confirm dialog on every call. Yes dismisses it and calls logout(false); No only
     * dismisses it.
     */
    protected void showLogoutDialog() {
        if (language != null) {
            logoutDialog = new ConfirmDialog(this, language.text_logout, language.msg_are_you_sure,
                    language.text_yes, language.text_no) {
                @Override
                public void onNoClicked() {
                    logoutDialog.dismiss();
                }

                @Override
                public void onYesClicked() {
                    logoutDialog.dismiss();
                    logout(false);
                }
            };
        } else {
            logoutDialog = new ConfirmDialog(this, getString(R.string.text_logout), getString(R.string.msg_are_you_sure),
                    getString(R.string.text_yes), getString(R.string.text_no)) {
                @Override
                public void onNoClicked() {
                    logoutDialog.dismiss();
                }

                @Override
                public void onYesClicked() {
                    logoutDialog.dismiss();
                    logout(false);
                }
            };
        }
        logoutDialog.show();
    }

    @Override
    public void onAdminDeclined() {
        resetModeAndOpenDrawer();
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    /**
     * Both permissions are needed. If either is missing, a request with code 3 goes out and the
     * flow continues in onRequestPermissionsResult. Otherwise the source chooser opens, and each
     * choice dismisses it before starting the camera or the gallery.
     */
    protected void requestImageSource() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        } else {
            imageSourceDialog = new ImageSourceDialog(this) {
                @Override
                public void onCameraClicked() {
                    imageSourceDialog.dismiss();
                    launchCamera();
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
