/*
 * Shows one vehicle's details and its documents for viewing, creating or editing, and uploads a
 * document image with its number and expiry. onCreate reads the intent extras and, when a vehicle
 * id is present, loads the vehicle; setFieldValues then fills the form and the document list. The
 * toolbar button either switches the form into edit mode or validates it and then creates or
 * updates the vehicle. Tapping a document opens a dialog that asks for an expiry date and a unique
 * code. The image comes from the camera or gallery, after both permissions are checked.
 * expiredDate, documentPicturePath and pictureUri are shared by the dialog, the pickers, the
 * activity results and the upload, so each of these steps relies on values left by the one before.
 */
package com.teldalio.driver;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.teldalio.driver.components.EnableDialog;
import com.teldalio.driver.components.ImageSourceDialog;
import com.teldalio.driver.components.MyAppTitleFontTextView;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.datamodels.Document;
import com.teldalio.driver.models.datamodels.VehicleDetail;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.responsemodels.VehicleDetailResponse;
import com.teldalio.driver.models.responsemodels.VehicleDocumentResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import adapters.DocumentAdapter;

import okhttp3.RequestBody;

import api.ApiManager;
import api.ProviderApi;
import api.RetrofitFactory;

import listeners.OnItemClickListener;
import io.RecyclerItemClickListener;

import app.util.ActivityHelper;
import app.util.AppConstants;
import app.util.AppLogger;
import app.util.AppUtils;
import com.bumptech.glide.Glide;
import app.util.ImagePathLoader;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as userSession, apiManager and logTag are used here without being declared, so they
 * are inherited. This activity also passes itself to setToolbarButton, setConnectionListener and
 * setApprovalListener as the listener.
 */
public class AddVehicleDetailActivity extends BaseActivity {

    private ImageView vehicleTypeImage;

    private LinearLayout documentLayout;

    /**
     * These form inputs are enabled or disabled together by setFieldsEnabled. onClick reads the
     * enabled state of vehicleNameInput to decide whether the toolbar button saves or switches
     * into edit mode.
     */
    private MyFontEdittextView vehicleNameInput, vehicleModelInput, plateNoInput, colorInput, passingYearInput;

    /**
     * Each box maps to one accessibility string: "handicap", "baby_seat" or "hotspot".
     * applyAccessibility reads these strings and collectAccessibility writes them.
     */
    private CheckBox handicapCheck, babySeatCheck, hotspotCheck;

    /**
     * Replaced by the "is_add_vehicle" extra in onCreate. It sets whether the form starts
     * editable, and onClick uses it with vehicleId to choose between createVehicle and
     * updateVehicle.
     */
    private boolean isAddVehicle = true;

    private RecyclerView documentList;

    private DocumentAdapter documentAdapter;
    /**
     * The adapter is built around this same list, so every change must be followed by a notify
     * call. setFieldValues appends to it, and uploadDocument edits an item in place by its
     * position.
     */
    private ArrayList<Document> documents;

    /**
     * Only one document dialog is open at a time. The image and date callbacks check that it is
     * still showing before they touch its views.
     */
    private Dialog documentDialog;

    /**
     * These views belong to the current document dialog and are looked up again each time
     * showDocumentDialog builds a new one.
     */
    private MyFontEdittextView documentNumberInput, expireDateInput;

    private MyAppTitleFontTextView documentTitle;

    private ImageView documentImage;

    /**
     * Holds the camera output target set in launchCamera, or the item picked in onGalleryResult.
     * onCameraResult reads it, so it is saved and restored with the instance state under "picUri".
     */
    private Uri pictureUri;

    MyFontTextView accessibilityLabel,documentUploadLabel;

    /**
     * Holds the expiry in the pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'. An empty string means no date
     * has been set. It is filled from the document's stored expiry when the dialog opens, and
     * again by the date picker.
     */
    private String expiredDate;

    private TextInputLayout documentNumberLayout;

    /**
     * minYear and currentYear are the inclusive bounds for the passing year, set by initYearRange.
     * selectedDocumentIndex records the last tapped row.
     */
    private int selectedDocumentIndex = 0,minYear,currentYear;

    /**
     * Empty means no new image has been picked. Any other value makes uploadDocument attach a file
     * part and lets the dialog's image check pass.
     */
    private String documentPicturePath = "";

    /**
     * Stays empty until the intent supplies an id or setFieldValues stores the one the server
     * returns. It is sent in the update and upload requests.
     */
    private String vehicleId = "";

    private ImageSourceDialog imageSourceDialog;

    private EnableDialog permissionDialog;

    LanguageModel languageModel;

    /**
     * Creates the image file that the camera writes into, in launchCamera.
     */
    public ActivityHelper photoFileHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_detail);
        setupToolbar();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // If the session holds no language JSON, or it does not parse to an object, languageModel
        // is null. Every text in this class then falls back to the string resources.
        languageModel = new Gson().fromJson(userSession.getLanguageJson(), LanguageModel.class);

        if (languageModel != null) {
            setToolbarTitle(languageModel.text_manage_vehicles);
        } else {
            setToolbarTitle(getString(R.string.text_manage_vehicles));
        }

        vehicleNameInput = findViewById(R.id.edtVehicleName);
        vehicleModelInput = findViewById(R.id.edtVehicleModel);
        plateNoInput = findViewById(R.id.edtVehiclePlateNo);
        colorInput = findViewById(R.id.edtVehicleColor);
        documentLayout = findViewById(R.id.llVehicleDocument);
        documentList = findViewById(R.id.rcvVehicleDocument);
        vehicleTypeImage = findViewById(R.id.ivAddVehicleTypeImage);
        passingYearInput = findViewById(R.id.edtPassingYear);
        accessibilityLabel = findViewById(R.id.tvprovidingaccessiblity);
        documentUploadLabel=findViewById(R.id.tvvehicleDocumentUplaod);
        babySeatCheck = findViewById(R.id.cbBabySeat);
        handicapCheck = findViewById(R.id.cbHandicap);
        hotspotCheck = findViewById(R.id.cbHotspot);
        photoFileHelper = new ActivityHelper(this);

        // The list and adapter must exist before loadVehicleDetail runs, because setFieldValues
        // appends to documents and notifies documentAdapter.
        setupDocumentList();
        initYearRange();
        // getExtras() is dereferenced directly, so callers are expected to always pass the extras
        // bundle. A missing "vehicle_id" leaves vehicleId null, and TextUtils.isEmpty treats that
        // like an empty string.
        if (getIntent() != null) {
            isAddVehicle = getIntent().getExtras().getBoolean("is_add_vehicle");
            vehicleId = getIntent().getExtras().getString("vehicle_id");
        }

        // In add mode the fields start enabled with a done label. Otherwise they start read-only
        // with an edit label until the user taps it.
        updateEditState(isAddVehicle);

        // A vehicle is fetched only when an id arrived. A new vehicle starts with an empty form
        // and a hidden document section only after a response reports failure.
        if (!TextUtils.isEmpty(vehicleId)) {
            loadVehicleDetail();
        }
        if (languageModel != null) {
            vehicleNameInput.setHint(languageModel.text_hint_vehicle_name);
            vehicleModelInput.setHint(languageModel.text_hint_model);
            plateNoInput.setHint(languageModel.text_hint_plate_no);
            colorInput.setHint(languageModel.text_hint_color);
            passingYearInput.setHint(languageModel.text_year);
            accessibilityLabel.setText(languageModel.text_seating_available);
            handicapCheck.setText(languageModel.text_handicap);
            babySeatCheck.setText(languageModel.text_baby_seat);
            hotspotCheck.setText(languageModel.text_hotspot);
            documentUploadLabel.setText(languageModel.text_upload_documents);

        } else {
            vehicleNameInput.setHint(getResources().getString(R.string.text_hint_vehicle_name));
            vehicleModelInput.setHint(getResources().getString(R.string.text_hint_model));
            plateNoInput.setHint(getResources().getString(R.string.text_hint_plate_no));
            colorInput.setHint(getResources().getString(R.string.text_hint_color));
            passingYearInput.setHint(getResources().getString(R.string.text_year));
            accessibilityLabel.setText(getResources().getString(R.string.text_seating_available));
            handicapCheck.setText(getResources().getString(R.string.text_handicap));
            babySeatCheck.setText(getResources().getString(R.string.text_baby_seat));
            hotspotCheck.setText(getResources().getString(R.string.text_hotspot));
            documentUploadLabel.setText(getResources().getString(R.string.text_upload_documents));

        }
    }

    private void setDocumentsVisible(boolean isVisible) {
        documentLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The argument both enables the fields and picks the button label: true gives done, false
     * gives edit. When the user type is 1 the fields are still toggled, but no toolbar button is
     * set up.
     */
    private void updateEditState(boolean isShowDone) {
        setFieldsEnabled(isShowDone);
        if (userSession.getUserType() == 1) {
            return;
        }
        String btnLabel;
        if (languageModel != null) {
            btnLabel = isShowDone ? languageModel.text_done : languageModel.text_edit;
        } else {
            btnLabel = isShowDone ? getResources().getString(R.string.text_done) : getResources().getString(R.string.text_edit);
        }

        setToolbarButton(btnLabel, this);
    }

    private void setFieldsEnabled(boolean isEnabled) {
        passingYearInput.setEnabled(isEnabled);
        colorInput.setEnabled(isEnabled);
        plateNoInput.setEnabled(isEnabled);
        vehicleNameInput.setEnabled(isEnabled);
        vehicleModelInput.setEnabled(isEnabled);
        babySeatCheck.setEnabled(isEnabled);
        hotspotCheck.setEnabled(isEnabled);
        handicapCheck.setEnabled(isEnabled);
    }

    /**
     * RecyclerItemClickListener turns touches into item positions. Long presses are ignored.
     */
    private void setupDocumentList() {
        documents = new ArrayList<>();
        documentList.setLayoutManager(new LinearLayoutManager(this));
        documentAdapter = new DocumentAdapter(this, documents);
        documentList.setAdapter(documentAdapter);
        documentList.addOnItemTouchListener(new RecyclerItemClickListener(this, documentList, new OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                selectedDocumentIndex = position;
                // The index is recorded for every user type, but the upload dialog opens only when
                // the user type is not 1.
                if (userSession.getUserType() != 1) {
                    showDocumentDialog(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

        }));

    }

    /**
     * The passing year must lie between currentYear - 60 and currentYear, both ends included. If
     * the current year is Y, then Y - 60 passes and Y - 61 does not.
     */
    private void initYearRange() {
        final Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        minYear = currentYear - 60;
    }


    /**
     * Builds a fresh upload dialog for documents[position]. The submit handler keeps this position
     * and later passes it to uploadDocument, which writes the server's values back into that same
     * list item.
     */
    private void showDocumentDialog(final int position) {
        // A second tap while the dialog is open is ignored, so dialogs never stack and the shared
        // view fields keep pointing at the visible one.
        if (documentDialog != null && documentDialog.isShowing()) {
            return;
        }
        final Document document = documents.get(position);
        // Cleared so an expiry or image chosen for a previously opened document is not submitted
        // with this one.
        expiredDate="";
        documentPicturePath = "";
        pictureUri = null;
        documentDialog = new Dialog(this);
        documentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        documentDialog.setContentView(R.layout.dialog_document_upload);
        documentImage = documentDialog.findViewById(R.id.ivDocumentImage);
        documentNumberInput = documentDialog.findViewById(R.id.etDocumentNumber);
        expireDateInput = documentDialog.findViewById(R.id.etExpireDate);
        documentNumberLayout = documentDialog.findViewById(R.id.tilDocumentNumber);
        documentTitle = documentDialog.findViewById(R.id.tvDocumentTitle);

        // this is necessary to set maxwidth to title textview
        // screen width - 2 * (line_width + activity_horizontal_margin + dimen_bill_margin_three) - 2 * dimen_bill_margin_two - 2 * activity_horizontal_margin
        int documentTitleMaxWidth = getResources().getDisplayMetrics().widthPixels
                - 2 * getResources().getDimensionPixelSize(R.dimen.dimen_bill_line)
                - 2 * getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                - 2 * getResources().getDimensionPixelSize(R.dimen.dimen_bill_margin_three)
                - 2 * getResources().getDimensionPixelSize(R.dimen.dimen_bill_margin_two)
                - 2 * getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        documentTitle.setMaxWidth(documentTitleMaxWidth);

        MyFontTextView optionView = documentDialog.findViewById(R.id.tvOption);
        // An option value of 1 shows the tvOption label. Any other value keeps its space but hides
        // it.
        if (document.getOption() == 1) {
            optionView.setVisibility(View.VISIBLE);

        } else {
            optionView.setVisibility(View.INVISIBLE);
        }
        documentTitle.setText(document.getName());
        // Shows the document's stored image from the server, using the same ellipse drawable as
        // both placeholder and error image.
        Glide.with(this)
                .load(AppConstants.BASE_URL + document.getDocumentPicture())
                .dontAnimate()
                .placeholder(R.drawable.ellipse)
                .override(200, 200)
                .error(R.drawable.ellipse)
                .into(documentImage);
        // The stored server date is shown in the display format. The display text is then parsed
        // back, moved to the end of that day and written into expiredDate, so an unchanged expiry
        // is submitted again as it was.
        if (document.isIsExpiredDate()) {
            expireDateInput.setVisibility(View.VISIBLE);

            try {
                expireDateInput.setText(ApiManager.getInstance().dateFormat.format(ApiManager.getInstance().serverDateFormat.parse(document.getExpiredDate())));
                Date date  = apiManager.dateFormat.parse(expireDateInput.getText().toString());
                date.setTime(date.getTime() + 86399000); // last second of that day
                SimpleDateFormat gmtDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                expiredDate=gmtDateformat.format(date);

            } catch (ParseException e) {
                // If parsing fails, expiredDate stays empty. For a document that needs an expiry,
                // submitting then asks for a date.
                AppLogger.logError(logTag, e);
            }

        }

        // The unique code field is only made visible for documents that need one. Otherwise the
        // layout's own default visibility applies.
        if (document.isIsUniqueCode()) {
            documentNumberLayout.setVisibility(View.VISIBLE);
            documentNumberInput.setText(document.getUniqueCode());
        }
        // The checks run in order and the first failure shows a toast: expiry required, expiry not
        // in the past, unique code required, and an image present, either newly picked or already
        // stored. Only when all pass is the dialog closed and the upload started.
        documentDialog.findViewById(R.id.btnDialogDocumentSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Date date=null;
                if(!TextUtils.isEmpty(expiredDate)){
                    try {
                        // expiredDate is in the ISO-style pattern but is parsed with
                        // apiManager.dateFormat. If that parse fails, date stays null and
                        // isExpired(null) returns false, so the past-date check passes.
                        date = apiManager.dateFormat.parse(expiredDate);
                    } catch (ParseException e) {
                        AppLogger.logError(logTag,e);
                    }
                }
                if ((TextUtils.isEmpty(expiredDate)) && document.isIsExpiredDate()) {
                    if(languageModel!=null){
                        AppUtils.showToast(languageModel.msg_plz_enter_document_expire_date, AddVehicleDetailActivity.this);
                    }else {
                        AppUtils.showToast(getResources().getString(R.string.msg_plz_enter_document_expire_date), AddVehicleDetailActivity.this);
                    }
                } else if(isExpired(date)){
                    if(languageModel!=null){
                        AppUtils.showToast(languageModel.msg_plz_enter_document_expire_date, AddVehicleDetailActivity.this);
                    }else {
                        AppUtils.showToast(getResources().getString(R.string.msg_plz_enter_document_expire_date), AddVehicleDetailActivity.this);
                    }
                }
                else if (TextUtils.isEmpty(documentNumberInput.getText().toString().trim()) && document.isIsUniqueCode()) {
                    if(languageModel!=null){
                        AppUtils.showToast(languageModel.msg_plz_enter_document_unique_code, AddVehicleDetailActivity.this);
                    }else {
                        AppUtils.showToast(getResources().getString(R.string.msg_plz_enter_document_unique_code), AddVehicleDetailActivity.this);
                    }
                } else if (TextUtils.isEmpty(documentPicturePath) && TextUtils.isEmpty(document.getDocumentPicture())) {
                    if(languageModel!=null){
                        AppUtils.showToast(languageModel.msg_plz_select_document_image, AddVehicleDetailActivity.this);
                    }else {
                        AppUtils.showToast(getResources().getString(R.string.msg_plz_select_document_image), AddVehicleDetailActivity.this);
                    }
                } else {


                    // The dialog closes before the request starts, and the progress dialog from
                    // uploadDocument takes its place.
                    documentDialog.dismiss();
                    uploadDocument(expiredDate, documentNumberInput.getText().toString(), document.getId(), position);
                    expiredDate="";
                }
            }
        });
        documentDialog.findViewById(R.id.btnDialogDocumentCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                documentDialog.dismiss();
            }
        });
        documentImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImageSource();
            }
        });
        expireDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExpiryDatePicker();
            }
        });

        // A full-width dialog with a transparent window background lets the layout draw its own
        // card. Being non-cancelable, it closes only through its buttons or a successful submit.
        WindowManager.LayoutParams params = documentDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        documentDialog.getWindow().setAttributes(params);
        documentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        documentDialog.setCancelable(false);

        documentDialog.show();
    }



    /**
     * Shown after a permission has been denied with no rationale allowed. Exit calls
     * finishAffinity to close the task's activities. Settings opens the app settings under
     * accessCode, and onActivityResult case 3 then calls pickImageSource again to recheck
     * permissions.
     */
    private void showSettingsDialog(final int accessCode) {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        if(languageModel!=null){
            permissionDialog = new EnableDialog(this, languageModel.msg_permission_notification,
                    languageModel.text_exit_caps, languageModel.text_settings) {


                @Override
                public void onDisableClicked() {
                    dismissPermissionDialog();
                    finishAffinity();
                }

                @Override
                public void onEnableClicked() {
                    dismissPermissionDialog();
                    startActivityForResult(buildAppSettingsIntent(), accessCode);
                }
            };
        }else {
            permissionDialog = new EnableDialog(this, getResources().getString(R.string.msg_permission_notification), getResources().getString(R.string.text_exit_caps),getResources().getString( R.string.text_settings)) {




                @Override
                public void onDisableClicked() {
                    dismissPermissionDialog();
                    finishAffinity();
                }

                @Override
                public void onEnableClicked() {
                    dismissPermissionDialog();
                    startActivityForResult(buildAppSettingsIntent(), accessCode);
                }
            };
        }

        permissionDialog.show();
    }

    /**
     * Checks fields in order and stops at the first problem, which gets a toast and focus. The
     * order is name, model, plate (present and at most 15 characters after trimming), color, year
     * present, year in range.
     */
    protected boolean validateInputs() {
        String message = null;
        View focus = null;
        if (TextUtils.isEmpty(vehicleNameInput.getText().toString().trim())) {
            if (languageModel != null) {
                message = languageModel.text_message_provide_vehicle_name;
            } else {
                message = getString(R.string.text_message_provide_vehicle_name);
            }
            focus = vehicleNameInput;
        } else if (TextUtils.isEmpty(vehicleModelInput.getText().toString().trim())) {
            if (languageModel != null) {
                message = languageModel.text_message_provide_vehicle_model;
            } else {
                message = getString(R.string.text_message_provide_vehicle_model);
            }
            focus = vehicleModelInput;
        } else if (TextUtils.isEmpty(plateNoInput.getText().toString().trim())) {
            if(languageModel==null){
                message = getString(R.string.text_message_provide_vehicle_plate_no);
            }else{
                message = languageModel.text_message_provide_vehicle_plate_no;
            }
            focus = plateNoInput;
        } else if (plateNoInput.getText().toString().trim().length()>15) {
            if(languageModel==null){
                message = getString(R.string.text_message_provide_vehicle_plate_no);
            }else{
                message = languageModel.text_message_provide_vehicle_plate_no;
            }
            focus = plateNoInput;
        }else if (TextUtils.isEmpty(colorInput.getText().toString().trim())) {
            if (languageModel != null) {
                message = languageModel.text_message_provide_vehicle_color;
            } else {
                message = getString(R.string.text_message_provide_vehicle_color);
            }
            focus = colorInput;
        }else if (TextUtils.isEmpty(passingYearInput.getText().toString().trim())) {
                if (languageModel == null) {
                    message = getString(R.string.msg_enter_year);
                } else {
                    message = languageModel.msg_enter_year;
                }
                focus = passingYearInput;
        }else if (Integer.parseInt(passingYearInput.getText().toString()) > currentYear || Integer.parseInt(passingYearInput.getText().toString()) < minYear) {
                if (languageModel == null) {
                    message = getString(R.string.msg_enter_year);
                } else {
                    message = languageModel.msg_enter_year;
                }
                focus = passingYearInput;
        }else if (TextUtils.isEmpty(passingYearInput.getText().toString().trim())) {
                    if (languageModel == null) {
                        message = getString(R.string.msg_enter_year);
                    } else {
                        message = languageModel.msg_enter_year;
                    }
                    focus = passingYearInput;
        }
        // focus is set whenever message is, so it is not null here.
        if (message != null) {
            focus.requestFocus();
            AppUtils.showToast(message, this);
            return false;
        }
        return true;
    }

    /**
     * Handles both the load response and the create response. On success it fills the form, the
     * check boxes and the document list, then puts the screen in read-only mode. The progress
     * dialog is closed on both outcomes.
     */
    private void setFieldValues(VehicleDetailResponse response) {
        if (response.isSuccess()) {
            VehicleDetail vehicleData = response.getVehicleDetail();
            applyAccessibility(vehicleData.getAccessibility());
            vehicleNameInput.setText(vehicleData.getName());
            vehicleModelInput.setText(vehicleData.getModel());
            plateNoInput.setText(vehicleData.getPlateNo());
            colorInput.setText(vehicleData.getColor());
            // The id comes from the server and is also stored in the session. After a create, this
            // makes later saves take the update path in onClick.
            vehicleId = vehicleData.getId();
            userSession.setVehicleId(vehicleId);
            passingYearInput.setText(vehicleData.getPassingYear());
            // Whether the type image is shown depends on the service type, but the image itself
            // comes from getTypeImageUrl.
            if (TextUtils.isEmpty(vehicleData.getServiceType())) {
                vehicleTypeImage.setVisibility(View.GONE);
            } else {
                vehicleTypeImage.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(AppConstants.BASE_URL + vehicleData.getTypeImageUrl())
                        .error(R.drawable.car_placeholder)
                        .into(vehicleTypeImage);
            }
            // The documents are appended to whatever the list already holds, and the section is
            // shown only when the result is not empty.
            documents.addAll(response.getDocumentList());
            if (documents.size() > 0) {
                setDocumentsVisible(true);
                documentAdapter.notifyDataSetChanged();
            } else {
                setDocumentsVisible(false);
            }

            updateEditState(false);
        } else {
            setDocumentsVisible(false);
        }
        AppUtils.dismissProgressDialog();
    }

    /**
     * Sends provider id, session token and vehicle id as a JSON body. Both callbacks run
     * asynchronously. A valid response goes to setFieldValues, which closes the progress dialog. A
     * failure logs a warning and closes it.
     */
    private void loadVehicleDetail() {
        AppUtils.showProgressDialog(this, "", false, null);
        JSONObject object = new JSONObject();
        try {
            object.put("provider_id", userSession.getProviderId());
            object.put("token", userSession.getSessionToken());
            object.put("vehicle_id", vehicleId);
            RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .getVehicleDetail(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<VehicleDetailResponse>() {
                @Override
                public void onFailure(Call<VehicleDetailResponse> apiCall, Throwable throwable) {
                    AppLogger.logWarning(AddVehicleDetailActivity.class.getSimpleName(), throwable);
                    AppUtils.dismissProgressDialog();
                }

                @Override
                public void onResponse(Call<VehicleDetailResponse> apiCall, Response<VehicleDetailResponse> apiResponse) {
                    if (apiManager.isValidResponse(apiResponse)) {
                        setFieldValues(apiResponse.body());
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logError("GET_PROVIDER_VEHICLE_DETAIL", e);
        }
    }

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {

    }

    /**
     * Sends the trimmed form values, the vehicle id and the accessibility array. On a successful
     * response it shows a toast and leaves through onBackPressed. A valid but unsuccessful
     * response only closes the progress dialog.
     */
    private void updateVehicle() {
        AppUtils.showProgressDialog(this, "", false, null);
        JSONObject object = new JSONObject();
        try {
            object.put("provider_id", userSession.getProviderId());
            object.put("token", userSession.getSessionToken());
            object.put("vehicle_name", vehicleNameInput.getText().toString().trim());
            object.put("vehicle_id", vehicleId);
            object.put("plate_no", plateNoInput.getText().toString().trim());
            object.put("model", vehicleModelInput.getText().toString().trim());
            object.put("color", colorInput.getText().toString().trim());

            object.put("passing_year", passingYearInput.getText().toString().trim());
            object.put("accessibility", collectAccessibility());
            RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .updateVehicleDetail(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onFailure(Call<IsSuccessResponse> apiCall, Throwable throwable) {
                    AppLogger.logWarning(AddVehicleDetailActivity.class.getSimpleName(), throwable);
                    AppUtils.dismissProgressDialog();
                }

                @Override
                public void onResponse(Call<IsSuccessResponse> apiCall, Response<IsSuccessResponse> apiResponse) {
                    if (apiManager.isValidResponse(apiResponse)) {
                        if (apiResponse.body().isSuccess()) {


                            if (languageModel != null) {
                                AppUtils.showToast(languageModel.message_detail_vehicle_successfully_added, AddVehicleDetailActivity.this);
                            } else {
                                AppUtils.showToast(getString(R.string.message_detail_vehicle_successfully_added), AddVehicleDetailActivity.this);
                            }
                            onBackPressed();
                        }
                        AppUtils.dismissProgressDialog();
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logError("PROVIDER_ADD_VEHICLE", e);
        }
    }

    /**
     * Same body as updateVehicle but without vehicle_id. The response is a full vehicle detail, so
     * setFieldValues can fill the screen with the new vehicle and its documents and store the new
     * id.
     */
    private void createVehicle() {
        JSONObject object = new JSONObject();
        AppUtils.showProgressDialog(this, "", false, null);
        try {
            object.put("provider_id", userSession.getProviderId());
            object.put("token", userSession.getSessionToken());
            object.put("vehicle_name", vehicleNameInput.getText().toString().trim());
            object.put("plate_no", plateNoInput.getText().toString().trim());
            object.put("model", vehicleModelInput.getText().toString().trim());
            object.put("color", colorInput.getText().toString().trim());
            object.put("passing_year", passingYearInput.getText().toString().trim());
            object.put("accessibility", collectAccessibility());

            RetrofitFactory.getRetrofit().create(ProviderApi.class)
                    .addVehicle(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<VehicleDetailResponse>() {
                @Override
                public void onFailure(Call<VehicleDetailResponse> apiCall, Throwable throwable) {
                    AppLogger.logWarning(AddVehicleDetailActivity.class.getSimpleName(), throwable);
                    AppUtils.dismissProgressDialog();
                }

                @Override
                public void onResponse(Call<VehicleDetailResponse> apiCall, Response<VehicleDetailResponse> apiResponse) {
                    if (apiManager.isValidResponse(apiResponse)) {

                        setFieldValues(apiResponse.body());
                    }
                }
            });
        } catch (JSONException e) {
            AppLogger.logError("PROVIDER_ADD_VEHICLE", e);
        }
    }

    /**
     * Builds a multipart request of text parts, adding a "pictureData" file part only when a new
     * image path is set. On success it copies the server's picture, expiry, code and upload flag
     * into documents[position] and refreshes the list. A server error is shown as a toast with its
     * error code.
     */
    private void uploadDocument(String expiredDate, String documentNumber, String documentId, final int position) {
        AppUtils.showProgressDialog(this, languageModel != null ? languageModel.msg_waiting_for_upload_document : getResources().getString(R.string.msg_waiting_for_upload_document), false, null);
        HashMap<String, RequestBody> params = new HashMap<>();
        try {
            params.put("document_id", RetrofitFactory.createTextBody(documentId));
            params.put("token", RetrofitFactory.createTextBody(userSession.getSessionToken()));
            params.put("unique_code", RetrofitFactory.createTextBody(documentNumber));
            // A document with no expiry sends an empty string rather than leaving the part out.
            params.put("expired_date", RetrofitFactory.createTextBody(TextUtils.isEmpty(expiredDate) ? "" : expiredDate));
            params.put("provider_id", RetrofitFactory.createTextBody(userSession.getProviderId()));
            params.put("vehicle_id",RetrofitFactory.createTextBody(vehicleId));
            Call<VehicleDocumentResponse> call = null;
            if (TextUtils.isEmpty(documentPicturePath)) {
                // With no new image the file part is null, so only the text fields are sent.
                call = RetrofitFactory.getRetrofit().create(ProviderApi.class).uploadVehicleDocument(null, params);
            } else {
                String picturePath = TextUtils.isEmpty(documentPicturePath)
                        ? ActivityHelper.getFileFromUri(this, getContentResolver(), pictureUri).getPath()
                        : documentPicturePath;
                call = RetrofitFactory.getRetrofit().create(ProviderApi.class).uploadVehicleDocument(RetrofitFactory.createFilePart(this, picturePath, "pictureData"), params);

            }

            call.enqueue(new Callback<VehicleDocumentResponse>() {

                @Override
                public void onFailure(Call<VehicleDocumentResponse> apiCall, Throwable throwable) {
                    AppLogger.logWarning(DocumentActivity.class.getSimpleName(), throwable);
                    AppUtils.dismissProgressDialog();
                }

                @Override
                public void onResponse(Call<VehicleDocumentResponse> apiCall, Response<VehicleDocumentResponse> apiResponse) {
                    if (apiManager.isValidResponse(apiResponse)) {
                        // The picked image state is cleared after any valid response, whether or
                        // not it succeeded, so the next dialog starts with no image.
                        documentPicturePath = "";
                        pictureUri = null;
                        if (apiResponse.body().isSuccess()) {
                            Document document = documents.get(position);

                            Document remoteDocument = apiResponse.body().getDocuments();
                            document.setDocumentPicture(remoteDocument.getDocumentPicture());
                            document.setExpiredDate(remoteDocument.getExpiredDate());
                            document.setUniqueCode(remoteDocument.getUniqueCode());
                            document.setIsUploaded(remoteDocument.getIsUploaded());
                            documentAdapter.notifyDataSetChanged();

                            AppUtils.dismissProgressDialog();
                        } else {
                            AppUtils.dismissProgressDialog();
                            AppUtils.showErrorToast(apiResponse.body().getErrorCode(), AddVehicleDetailActivity.this);
                        }
                    }
                }
            });
        } catch (Exception e) {
            AppLogger.logError(logTag, e);
            AppUtils.dismissProgressDialog();
        }
    }

    /**
     * A null date counts as not expired. Otherwise the date is compared with the current moment to
     * the millisecond, so an expiry set to the end of today stays valid until that time passes.
     */
    private boolean isExpired(Date expiredDate) {
        if(expiredDate==null){
            return false;
        }
        Date now = new Date();
        if (expiredDate.before(now)) {
            return true;
        } else {
            return false;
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
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        if (isConnected) {
            dismissInternetDialog();
        } else {
            showInternetDialog();
        }
    }

    /**
     * Always returns RESULT_OK, whether or not anything was saved, then plays the slide-out
     * animation.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * The toolbar button has two roles. While the fields are enabled it validates and saves. While
     * they are disabled it only switches the form into edit mode.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnToolBar: {
                if (vehicleNameInput.isEnabled()) {
                    if (validateInputs()) {
                        // A new vehicle is created only in add mode before an id exists.
                        // setFieldValues() stores the id the server returns, so later saves on
                        // this screen go through updateVehicle().
                        if (isAddVehicle && TextUtils.isEmpty(vehicleId)) {
                            createVehicle();
                        } else {
                            updateVehicle();
                        }
                    }
                } else {
                    updateEditState(true);
                }
            }
            break;
        }
    }

    /**
     * The source dialog opens only when both camera and storage permissions are granted. Otherwise
     * both are requested under code 3, and handlePermissionResult continues from there.
     */
    protected void pickImageSource() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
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
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        }

    }

    /**
     * The connection and approval listeners are registered again on every resume, so this screen
     * receives them while it is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setConnectionListener(this);
        setApprovalListener(this);
    }

    /**
     * pictureUri is saved so that the camera result can still find its target file if the activity
     * is recreated while the camera is open.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("picUri", pictureUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pictureUri = savedInstanceState.getParcelable("picUri");
    }

    /**
     * On Marshmallow or later the output file is shared through a FileProvider whose authority is
     * the package name, and the camera app is granted read and write access to it. Older versions
     * use a plain file Uri. The result comes back under code 5.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (AppUtils.isMarshmallowOrLater()) {
            pictureUri = FileProvider.getUriForFile(this, getPackageName(), photoFileHelper.createImageFile());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            pictureUri = Uri.fromFile(photoFileHelper.createImageFile());
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
        startActivityForResult(intent, 5);
    }

    /**
     * Up to KitKat the picker uses ACTION_GET_CONTENT for openable images. Later versions pick
     * from the external image store. The result comes back under code 4.
     */
    private void openGallery() {
        Intent intent;

        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion <= Build.VERSION_CODES.KITKAT) {
            intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else if (currentapiVersion > Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        } else {
            return;
        }

        startActivityForResult(intent, 4);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as happens when the request is interrupted, is ignored.
        if (grantResults.length <= 0) {
            return;
        }
        if (requestCode == 3) {
            handlePermissionResult(grantResults);
        }
    }

    // index 0 is the camera result, index 1 the storage result
    private void handlePermissionResult(int[] grantResults) {
        // When both permissions are granted, the image source dialog is opened again.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            pickImageSource();
        } else {
            // A denial that still allows a rationale shows the explanation dialog with a retry
            // button. A denial with no rationale allowed, which Android reports after the user
            // chose not to be asked again, falls through to the settings dialog.
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    showCameraPermissionDialog();
                    return;
                }
            } else if (grantResults[1] != PackageManager.PERMISSION_DENIED) {
                return;
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showCameraPermissionDialog();
                return;
            }
            dismissPermissionDialog();
            showSettingsDialog(3);
        }
    }



    /**
     * Code 5 is handled only on RESULT_OK. Code 4 relies on onGalleryResult ignoring null data,
     * and code 3 is the return from the settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5:
                if (resultCode == RESULT_OK) {
                    onCameraResult();
                }
                break;
            case 4:
                onGalleryResult(data);
                break;
            case 3:
                pickImageSource();
                break;
        }
    }

    /**
     * A cancelled pick returns null data and changes nothing. Otherwise the picked Uri becomes
     * pictureUri and is resolved to a file path before the preview loads.
     */
    private void onGalleryResult(Intent data) {
        if (data != null) {
            pictureUri = data.getData();
            File file = ActivityHelper.getFileFromUri(this, getContentResolver(), pictureUri);
            documentPicturePath=file.getPath();
            loadPickedImage(pictureUri);
        }
    }

    /**
     * Reads the pictureUri set in launchCamera, or restored in onRestoreInstanceState, because the
     * camera result carries no data for it.
     */
    private void onCameraResult() {
        File file = ActivityHelper.getFileFromUri(this, getContentResolver(), pictureUri);
        documentPicturePath=file.getPath();
        loadPickedImage(pictureUri);
    }

    /**
     * ImagePathLoader runs on the path just resolved. Its callback replaces documentPicturePath
     * and shows a 200 by 200 preview, but only while the dialog is still showing. If the dialog
     * has closed, the callback does nothing, and the next showDocumentDialog clears the path
     * anyway.
     */
    private void loadPickedImage(final Uri uri) {
        ImagePathLoader loader = new ImagePathLoader(this).setCallback(new ImagePathLoader.PathCallback() {
            @Override
            public void onPathLoaded(String picturePathValue) {
                if (documentDialog == null || !documentDialog.isShowing()) {
                    return;
                }

                documentPicturePath = picturePathValue;
                if (documentDialog != null && documentDialog.isShowing()) {
                    Glide.with(AddVehicleDetailActivity.this)
                            .load(uri)
                            .placeholder(R.drawable.ellipse)
                            .override(200, 200)
                            .into(documentImage);
                }
            }
        });

        loader.execute(documentPicturePath);
    }

    /**
     * Only sets boxes to checked, never unchecks them. A null list and any unknown strings are
     * ignored, and repeated entries have no extra effect.
     */
    private void applyAccessibility(List<String> items) {
        if (items == null) {
            return;
        }
        for (int index = 0; index < items.size(); index++) {
            if (TextUtils.equals(items.get(index), "handicap")) {
                handicapCheck.setChecked(true);
            }

            if (TextUtils.equals(items.get(index), "baby_seat")) {
                babySeatCheck.setChecked(true);
            }

            if (TextUtils.equals(items.get(index), "hotspot")) {
                hotspotCheck.setChecked(true);
            }
        }
    }

    /**
     * Returns the checked values in the order handicap, hotspot, baby_seat. If no box is checked,
     * the array is empty.
     */
    private JSONArray collectAccessibility() {
        JSONArray parameters = new JSONArray();
        if (handicapCheck.isChecked()) {
            parameters.put("handicap");
        }
        if (hotspotCheck.isChecked()) {
            parameters.put("hotspot");
        }
        if (babySeatCheck.isChecked()) {
            parameters.put("baby_seat");
        }
        return parameters;
    }

    /**
     * Explains why the camera is needed. Retry requests both permissions again under code 3, and
     * the other button just closes the dialog.
     */
    private void showCameraPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        if(languageModel!=null){
            permissionDialog = new EnableDialog(this, languageModel.msg_reason_for_camera_permission,
                    languageModel.text_i_am_sure, languageModel.text_re_try) {
                @Override
                public void onDisableClicked() {
                    dismissPermissionDialog();
                }

                @Override
                public void onEnableClicked() {
                    ActivityCompat.requestPermissions(AddVehicleDetailActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                    dismissPermissionDialog();
                }
            };
        }else {
            permissionDialog = new EnableDialog(this, getResources().getString(R.string.msg_reason_for_camera_permission),getString( R.string.text_i_am_sure),getString( R.string.text_re_try)) {
                @Override
                public void onDisableClicked() {
                    dismissPermissionDialog();
                }

                @Override
                public void onEnableClicked() {
                    ActivityCompat.requestPermissions(AddVehicleDetailActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
                    dismissPermissionDialog();
                }
            };
        }

        permissionDialog.show();
    }

    /**
     * The field is set to null after dismissal, so the isShowing guards in the two dialog builders
     * allow a new dialog next time.
     */
    private void dismissPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    /**
     * The calendar starts at today 23:59:00, and only the date part is replaced later. A chosen
     * date therefore gets an expiredDate ending in T23:59:00.000Z.
     */
    private void showExpiryDatePicker() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The date-set listener is empty because the positive button is replaced below, and that
        // button's handler reads the picker directly.
        final DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

            }
        }, year, month, day);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.text_select), new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Does nothing if no document dialog has been built or the picker is no longer
                // showing.
                if (documentDialog == null || !dialog.isShowing()) {
                    return;
                }

                calendar.set(Calendar.YEAR, dialog.getDatePicker().getYear());
                calendar.set(Calendar.MONTH, dialog.getDatePicker().getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, dialog.getDatePicker().getDayOfMonth());
                expireDateInput.setText(apiManager.dateFormat.format(calendar.getTime()));
                SimpleDateFormat gmtDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                expiredDate = gmtDateformat.format(calendar.getTime());
            }
        });
        long currentTime = System.currentTimeMillis();
        // The earliest selectable day is one day (86400000 ms) after now, so today cannot be
        // chosen even though the picker starts on it.
        dialog.getDatePicker().setMinDate(currentTime + 86400000L);
        dialog.show();
    }
}
