/*
 * Robolectric tests that drive the driver app's profile, document, bank detail and vehicle screens
 * through their real views and dialogs, then check the outcome in toasts, shared preferences and
 * the JSON state of the test backend. Each test first signs a seeded driver in through the real
 * API client, then opens a screen with Robolectric. Small helpers type into fields, wait for the
 * latest dialog holding a given view, and feed permission, camera, gallery and crop results back
 * into the screen. Waiting goes through Host.runUntil inside assertTrue, so a condition that never
 * holds fails the test. Entries put into backend.failing make the named server call fail, so the
 * error paths can be exercised.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import api.ApiManager;
import api.ProviderApi;
import api.RetrofitFactory;
import app.util.AppConstants;
import app.util.PreferenceManager;
import backend.Backend;
import backend.Host;

/** Profile, photo, country code, account deletion, documents, bank details and vehicle. */
public class ProfileTest extends AppTestBase {

    /**
     * The Robolectric application, set again before each test.
     */
    private Context context;
    /**
     * Singleton store that the screens write to; tests read the bio, session token, profile
     * picture, contact number and document flag from it.
     */
    private PreferenceManager preferences;

    /**
     * Runs before each test and grants camera and storage read, so photo flows skip the permission
     * request unless a test denies one of them again.
     */
    @Before
    public void photosAllowed() {
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getInstance(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Changing the phone number sends an OTP. A wrong code is refused with a toast, and the right
     * code followed by the current password saves the name, phone and new password on driver d1.
     * The bio is checked only in the preferences.
     */
    @Test
    public void newPhoneNeedsTheOtpThenNamesPhoneAndPasswordAreSaved() {
        Activity profile = editProfile("alex@teldalio.example", "secret12");
        type(profile, R.id.etProfileFirstName, "Alexa");
        type(profile, R.id.etProfileContactNumber, "55501234");
        type(profile, R.id.etProfileBio, "Night shifts");
        // This click enables the new password field and turns the button into a cancel button.
        profile.findViewById(R.id.btnChangePassword).performClick();
        assertTrue(profile.findViewById(R.id.etNewPassword).isEnabled());
        assertEquals(context.getString(R.string.text_cancel), text(profile.findViewById(R.id.btnChangePassword)));
        type(profile, R.id.etNewPassword, "newpass1");
        // Because the number differs from the stored one, saving opens the OTP dialog before
        // anything is sent.
        profile.findViewById(R.id.ivToolbarIcon).performClick();
        Dialog otp = dialogWith(R.id.pinPhoneOtp);
        // The backend records each texted code under the full number, here the country code
        // followed by the typed digits.
        String sent = backend.state.getAsJsonObject("sms").get("+155501234").getAsString();
        // Picks a code certain to differ from the sent one: if 111111 was sent, 222222 is typed;
        // otherwise 111111.
        type(otp, R.id.pinPhoneOtp, sent.equals("111111") ? "222222" : "111111");
        otp.findViewById(R.id.btnVerify).performClick();
        assertToast(context.getString(R.string.msg_otp_wrong));
        type(otp, R.id.pinPhoneOtp, sent);
        otp.findViewById(R.id.btnVerify).performClick();
        // Even after a correct OTP, the save still waits for the current password.
        confirmPassword("secret12");
        // The screen finishes only after the update succeeds, so the backend asserts below see the
        // saved values.
        assertTrue(Host.runUntil(profile::isFinishing));
        JsonObject d1 = driver("d1");
        assertEquals("Alexa", d1.get("first_name").getAsString());
        assertEquals("55501234", d1.get("phone").getAsString());
        assertEquals("newpass1", d1.get("password").getAsString());
        assertEquals("Night shifts", preferences.getBio());
    }

    /**
     * Each bad value must put its message on the field itself. No OTP is sent and no password
     * dialog opens.
     */
    @Test
    public void profileFieldChecksRefuseBadInputOnTheField() {
        Activity profile = editProfile("alex@teldalio.example", "secret12");
        // Each row holds a field id, the text to type and the expected error. Numbers of 6 and 11
        // digits are refused, while the 8 digit number in the first test is accepted.
        Object[][] cases = {
                {R.id.etProfileFirstName, " ", R.string.msg_enter_name}, {R.id.etProfileLastName, "", R.string.msg_enter_lname},
                {R.id.etProfileContactNumber, "", R.string.msg_enter_number},
                {R.id.etProfileContactNumber, "555010", R.string.msg_enter_valid_number},
                {R.id.etProfileContactNumber, "55501011234", R.string.msg_enter_valid_number},
                {R.id.etNewPassword, "12345", R.string.msg_enter_valid_password},
        };
        for (Object[] c : cases) {
            // The field's current text is restored after the check, so each row fails on its own
            // field only.
            String before = text(profile.findViewById((int) c[0]));
            type(profile, (int) c[0], (String) c[1]);
            profile.findViewById(R.id.ivToolbarIcon).performClick();
            // getError returns a CharSequence, so String.valueOf turns it into a comparable
            // string. A field with no error would give "null" and fail the assert.
            assertEquals(context.getString((int) c[2]), String.valueOf(((EditText) profile.findViewById((int) c[0])).getError()));
            type(profile, (int) c[0], before);
        }
        // No sms entry means no OTP request ever reached the backend.
        assertFalse(backend.state.has("sms"));
        // The latest dialog has no password input, so no password confirmation was ever shown.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.etDialogInput));
    }

    /**
     * Tapping row 1 of the country list shows "+33" on the profile and closes the picker dialog.
     */
    @Test
    public void countryCodePickerShowsTheChosenCode() {
        Activity profile = editProfile("alex@teldalio.example", "secret12");
        profile.findViewById(R.id.tvProfileCountryCode).performClick();
        Host.tap(dialogWith(R.id.rcvCountryCode).findViewById(R.id.rcvCountryCode), 1);
        assertEquals("+33", text(profile.findViewById(R.id.tvProfileCountryCode)));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The camera is denied at first, so tapping the photo requests permissions. Once they are
     * granted, the camera picture goes through the cropper and its bytes end up at the URL stored
     * as the profile picture.
     */
    @Test
    public void photoAfterThePermissionIsCroppedAndUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Activity profile = editProfile("alex@teldalio.example", "secret12");
        profile.findViewById(R.id.ivProfileImage).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        // Request code 3 is the code the screen uses here, and the later permission tests pass it
        // back the same way.
        assertEquals(3, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The results follow the order camera, then storage, as the two refused-permission tests
        // also show. Both granted leads to the image source dialog.
        profile.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        dialogWith(R.id.btnCamera).findViewById(R.id.btnCamera).performClick();
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        Uri cameraOutput = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera output URI has the app's package as its authority, so the test can write to
        // it through the content resolver.
        assertEquals(context.getPackageName(), cameraOutput.getAuthority());
        try (OutputStream out = context.getContentResolver().openOutputStream(cameraOutput)) {
            out.write("camera picture".getBytes());
        }
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        // Runs the real crop activity on the app's crop intent, so its actual result code and data
        // can be handed back to the profile.
        ShadowActivity cropper = shadowOf(Robolectric.buildActivity(CropImageActivity.class, crop).create().get());
        shadowOf(profile).receiveResult(crop, cropper.getResultCode(), cropper.getResultIntent());
        profile.findViewById(R.id.ivToolbarIcon).performClick();
        confirmPassword("secret12");
        assertTrue(Host.runUntil(profile::isFinishing));
        // The preference holds the full URL: IMAGE_BASE_URL followed by the picture path stored on
        // the backend driver.
        assertEquals(AppConstants.IMAGE_BASE_URL + driver("d1").get("picture").getAsString(), preferences.getProfilePic());
        // Fetching that URL gives back the exact bytes written to the camera output.
        assertEquals("camera picture", new String(new URL(preferences.getProfilePic()).openStream().readAllBytes()));
    }

    /**
     * The first pass uses a wrong password and gets the error 416 toast, leaving the account in
     * place. The second pass deletes it, clears the session and starts MainActivity.
     */
    @Test
    public void deletingTheAccountAsksThePasswordThenClearsTheSessionAndOpensLanding() {
        Activity profile = editProfile("alex@teldalio.example", "secret12");
        for (String password : new String[]{"secret34", "secret12"}) {
            profile.findViewById(R.id.tvDeleteAccount).performClick();
            dialogWith(R.id.tvDialogMessage).findViewById(R.id.btnYes).performClick();
            confirmPassword(password);
            if (password.equals("secret34")) assertToast(context.getString(R.string.error_code_416));
        }
        // This checks the activity started by the second, successful pass.
        assertEquals(MainActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
        assertEquals("", preferences.getSessionToken());
        // Only the deleted driver is gone from the drivers array.
        assertEquals(2, backend.state.getAsJsonArray("drivers").size());
    }

    /**
     * Country loading, the OTP request and both profile updates each fail in turn. After each
     * failure the progress dialog must close.
     */
    @Test
    public void failedCountryCodeAndSaveRequestsCloseTheProgressDialog() {
        backend.failing.put("getCountries", 0);
        Activity profile = editProfile("alex@teldalio.example", "secret12");
        // Set after the screen is open, so it hits only the OTP request for the changed number.
        backend.failing.put("getVerificationOtp", 0);
        type(profile, R.id.etProfileContactNumber, "55501234");
        profile.findViewById(R.id.ivToolbarIcon).performClick();
        assertTrue(Host.runUntil(() -> !progressShowing()));
        // Restoring the stored number avoids the OTP, so the next save goes straight to the
        // password dialog.
        type(profile, R.id.etProfileContactNumber, preferences.getContactNumber());
        // The update fails first with 500 and then with 0. After both attempts the progress dialog
        // must be closed.
        backend.failing.put("updateProviderProfile", 500);
        profile.findViewById(R.id.ivToolbarIcon).performClick();
        confirmPassword("secret12");
        backend.failing.put("updateProviderProfile", 0);
        profile.findViewById(R.id.ivToolbarIcon).performClick();
        confirmPassword("secret12");
        assertTrue(Host.runUntil(() -> !progressShowing()));
    }

    /**
     * Camera granted but storage denied does not request permissions again. The screen shows a
     * dialog with an enable button instead.
     */
    @Test
    public void storageRefusedForGoodAfterCameraGrantedOffersTheSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity profile = editProfile("alex@teldalio.example", "secret12");
        profile.findViewById(R.id.ivProfileImage).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        profile.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Being the same request object proves no new permission request was made.
        assertSame(asked, shadowOf(profile).getLastRequestedPermission());
        dialogWith(R.id.btnEnable);
    }

    /**
     * Driver d2 starts with no documents. The first mandatory upload alone leaves the flag at 0,
     * the second sets it to 1 in the preferences and on the backend, and submitting then opens the
     * drawer screen.
     */
    @Test
    public void mandatoryDocumentsUploadedMarkDocumentsDoneAndGoHome() throws Exception {
        driver("d2").addProperty("is_referral", 1);
        signIn("sam@teldalio.example", "secret34");
        Activity documents = Robolectric.buildActivity(DocumentActivity.class,
                new Intent().putExtra("is_click_inside_drawer", false)).setup().get();
        RecyclerView list = documents.findViewById(R.id.rcvDocumentList);
        // The document list loads asynchronously and holds three document types.
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 3));
        assertEquals(View.GONE, documents.findViewById(R.id.flNoDocumentMsg).getVisibility());
        documents.findViewById(R.id.btnSubmitDocument).performClick();
        // Submitting before the mandatory documents are uploaded is refused with a toast.
        assertToast(context.getString(R.string.msg_upload_all_document));
        Host.tap(list, 0);
        Dialog dialog = dialogWith(R.id.btnDialogDocumentSubmit);
        // The dialog checks in this order: unique code, expiry date, picture. Each refusal is
        // fixed before the next click.
        int[] refusals = {R.string.msg_plz_enter_document_unique_code, R.string.msg_plz_enter_document_expire_date,
                R.string.msg_plz_select_document_image};
        for (int refusal : refusals) {
            dialog.findViewById(R.id.btnDialogDocumentSubmit).performClick();
            assertEquals(context.getString(refusal), ShadowToast.getTextOfLatestToast());
            if (refusal == refusals[0]) type(dialog, R.id.etDocumentNumber, "DL-9");
            if (refusal == refusals[1]) pickExpiryNextYear(dialog);
        }
        // The code is null because "DL-9" was already typed and the expiry picked while going
        // through the refusals.
        upload(documents, dialog, null, "licence");
        assertTrue(Host.runUntil(() -> backend.state.getAsJsonObject("documents").has("d2")));
        // the optional third document is not needed, the second mandatory one is
        assertEquals(0, preferences.getIsDocumentUploaded());
        Host.tap(list, 1);
        upload(documents, dialogWith(R.id.btnDialogDocumentSubmit), "ID-9", "identity card");
        assertTrue(Host.runUntil(() -> preferences.getIsDocumentUploaded() == 1));
        assertEquals(1, driver("d2").get("is_document_uploaded").getAsInt());
        documents.findViewById(R.id.btnSubmitDocument).performClick();
        // The expected class name is built from this test's package, since the drawer activity
        // lives there.
        assertEquals(getClass().getPackage().getName() + ".MainDrawerActivity",
                Host.nextStartedActivity().getComponent().getClassName());
    }

    /**
     * A cancelled camera leaves the existing identity picture untouched. A picture picked in a
     * dialog that was then cancelled is not carried into the next document's dialog.
     */
    @Test
    public void aCancelledPickOrCameraSendsNoPictureForTheNextDocument() throws Exception {
        // The identity document of d1 gets a stored picture, so it can be submitted without a new
        // one.
        JsonObject identity = backend.state.getAsJsonObject("documents").getAsJsonObject("d1").getAsJsonObject("dt2");
        identity.addProperty("document_picture", "documents/id.png");
        RecyclerView list = openDocuments("alex@teldalio.example", "secret12");
        Host.tap(list, 1);
        Dialog dialog = dialogWith(R.id.btnDialogDocumentSubmit);
        dialog.findViewById(R.id.ivDocumentImage).performClick();
        dialogWith(R.id.btnCamera).findViewById(R.id.btnCamera).performClick();
        // The list's context is the documents activity, which receives the camera result.
        Activity documents = (Activity) list.getContext();
        shadowOf(documents).receiveResult(shadowOf(documents).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        dialog.findViewById(R.id.btnDialogDocumentSubmit).performClick();
        // The submit still reaches the server, and the stored path must come back unchanged.
        assertTrue(Host.runUntil(() -> !progressShowing()));
        assertEquals("documents/id.png", identity.get("document_picture").getAsString());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Host.tap(list, 2);
        Dialog record = dialogWith(R.id.btnDialogDocumentSubmit);
        record.findViewById(R.id.ivDocumentImage).performClick();
        // "record" is picked, but the dialog is cancelled instead of submitted.
        pickFromGallery(documents, "record");
        record.findViewById(R.id.btnDialogDocumentCancel).performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        Host.tap(list, 0);
        dialogWith(R.id.btnDialogDocumentSubmit).findViewById(R.id.btnDialogDocumentSubmit).performClick();
        // The first document's dialog must not reuse the picked "record" file, so the picture
        // check refuses it.
        assertToast(context.getString(R.string.msg_plz_select_document_image));
        // The first document's stored picture stays empty on the backend.
        assertEquals("", backend.state.getAsJsonObject("documents").getAsJsonObject("d1").getAsJsonObject("dt1").get("document_picture").getAsString());
    }

    /**
     * The same refused-permission path on the documents screen. Here the camera is denied, storage
     * is granted, no new request follows, and the enable dialog shows.
     */
    @Test
    public void documentsWithTheCameraRefusedForGoodOfferTheSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        RecyclerView list = openDocuments("alex@teldalio.example", "secret12");
        Activity documents = (Activity) list.getContext();
        Host.tap(list, 0);
        dialogWith(R.id.btnDialogDocumentSubmit).findViewById(R.id.ivDocumentImage).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(documents).getLastRequestedPermission();
        documents.onRequestPermissionsResult(3, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertSame(asked, shadowOf(documents).getLastRequestedPermission());
        dialogWith(R.id.btnEnable);
    }

    /**
     * Adds all eight bank fields and three ID photos, then confirms with the password. The photo
     * stored as "back" must hold the bytes picked for that label. Reopening shows the masked
     * account number, and the toolbar then deletes the details after the password.
     */
    @Test
    public void bankDetailsAreAddedWithTheIdPhotosAfterThePasswordThenDeleted() throws Exception {
        Activity bank = openBankDetails();
        fillBankForm(bank, 8);
        for (int label : new int[]{R.id.tvFrontDoc, R.id.tvBackDoc, R.id.tvExtraDoc}) {
            bank.findViewById(label).performClick();
            Dialog dialog = dialogWith(R.id.btnDialogDocumentSubmit);
            dialog.findViewById(R.id.ivDocumentImage).performClick();
            // Each label gets distinct content made from its view id, so the assert can tell the
            // uploaded photos apart.
            pickFromGallery(bank, "id photo " + label);
            dialog.findViewById(R.id.btnDialogDocumentSubmit).performClick();
        }
        bank.findViewById(R.id.ivToolbarIcon).performClick();
        confirmPassword("secret12");
        assertTrue(Host.runUntil(bank::isFinishing));
        JsonObject saved = driver("d1").getAsJsonObject("bank_detail");
        assertEquals("110000000", saved.get("routing_number").getAsString());
        URL back = new URL(AppConstants.IMAGE_BASE_URL + saved.get("back").getAsString());
        assertEquals("id photo " + R.id.tvBackDoc, new String(back.openStream().readAllBytes()));

        Activity shown = openBankDetails();
        // The stored account number "000123456789" shows as eight stars plus its last four digits,
        // "6789".
        assertEquals("********6789", text(shown.findViewById(R.id.etAccountNumber)));
        shown.findViewById(R.id.ivToolbarIcon).performClick();
        confirmPassword("secret12");
        // Deletion removes bank_detail on the backend and empties the shown account number field.
        assertTrue(Host.runUntil(() -> !driver("d1").has("bank_detail") && text(shown.findViewById(R.id.etAccountNumber)).isEmpty()));
    }

    /**
     * With n fields filled, saving names field n+1. After all eight fields the front ID photo is
     * asked for, which makes nine messages, and the password dialog never opens.
     */
    @Test
    public void bankFieldChecksRefuseEachMissingOrWrongField() {
        Activity bank = openBankDetails();
        int[] messages = {R.string.msg_plz_account_name, R.string.msg_plz_valid_account_number,
                R.string.msg_plz_valid_routing_number, R.string.msg_plz_valid_personal_id_number, R.string.msg_add_dob,
                R.string.msg_valid_address, R.string.msg_valid_state_code, R.string.msg_valid_postal_code,
                R.string.text_upload_photo_id_front};
        for (int filled = 0; filled < messages.length; filled++) {
            // fillBankForm never clears fields, and each pass fills one more in screen order, so
            // only the next field is ever missing.
            fillBankForm(bank, filled);
            bank.findViewById(R.id.ivToolbarIcon).performClick();
            assertEquals(context.getString(messages[filled]), ShadowToast.getTextOfLatestToast());
        }
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.etDialogInput));
    }

    /**
     * With a language JSON stored and the date of birth empty, the refusal toast uses that pack's
     * msg_add_dob text instead of the app string.
     */
    @Test
    public void bankDateOfBirthIsAskedForWhenTheLanguagePackShowsThePlaceholder() {
        JsonObject french = Backend.resource("language_fr.json");
        preferences.setLanguageJson(french.toString());
        Activity bank = openBankDetails();
        fillBankForm(bank, 4);
        bank.findViewById(R.id.ivToolbarIcon).performClick();
        assertEquals(french.get("msg_add_dob").getAsString(), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With the backend gateway type set to 11, a driver who signed in with a social id sees only
     * an account number and a bank code. Saving needs no password, and the code is stored as
     * bank_code on driver d3.
     */
    @Test
    public void socialDriverOnABankCodeGatewayAddsBankDetailsWithoutAPassword() throws Exception {
        backend.state.addProperty("payment_gateway_type", 11);
        // initialize must come before validateData, as in signIn below.
        ApiManager.getInstance().initialize(context);
        JSONObject login = new JSONObject().put("social_unique_id", "g-1001").put("login_by", "google");
        assertTrue(ApiManager.getInstance().validateData(RetrofitFactory.getRetrofit().create(ProviderApi.class)
                .loginProvider(RetrofitFactory.toJsonBody(login)).execute().body(), true));
        Activity bank = Robolectric.buildActivity(BankDetailActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> !progressShowing()));
        type(bank, R.id.etAccountNumber, "000123456789");
        type(bank, R.id.etRoutingNumber, "BANK01");
        bank.findViewById(R.id.ivToolbarIcon).performClick();
        assertTrue(Host.runUntil(bank::isFinishing));
        assertEquals("BANK01", driver("d3").getAsJsonObject("bank_detail").get("bank_code").getAsString());
    }

    /**
     * Failed bank detail calls must close the progress dialog and show the no-internet toast. The
     * failing loads, the failed add and the failed delete are each checked, with a successful add
     * in between.
     */
    @Test
    public void bankDetailsThatCannotReachTheServerCloseTheProgressAndSaySo() {
        String offline = context.getString(R.string.msg_internet_enable);
        backend.state.addProperty("payment_gateway_type", 11);
        backend.failing.put("getBankDetail", 0);
        // The first open has its detail load fail, only to show that the screen copes. A fresh
        // screen is opened after the failure is cleared.
        openBankDetails();
        backend.failing.clear();
        Activity bank = openBankDetails();
        backend.failing.put("addBankDetail", 0);
        type(bank, R.id.etAccountNumber, "000123456789");
        type(bank, R.id.etRoutingNumber, "BANK01");
        bank.findViewById(R.id.ivToolbarIcon).performClick();
        confirmPassword("secret12");
        assertToast(offline);
        assertFalse(progressShowing());

        backend.failing.clear();
        bank.findViewById(R.id.ivToolbarIcon).performClick();
        confirmPassword("secret12");
        assertTrue(Host.runUntil(bank::isFinishing));
        Activity shown = openBankDetails();
        backend.failing.put("deleteBankDetail", 0);
        shown.findViewById(R.id.ivToolbarIcon).performClick();
        confirmPassword("secret12");
        assertToast(offline);
        assertFalse(progressShowing());
        // The failed delete leaves the backend's bank details in place.
        assertTrue(driver("d1").has("bank_detail"));
    }

    /**
     * Driver d2 has no vehicle, so the profile opens the vehicle screen in add mode. After the
     * add, the screen lists two vehicle documents. One is uploaded, then the colour is edited and
     * saved, and reopening from the profile shows it read-only.
     */
    @Test
    public void vehicleIsAddedFromTheProfileWithADocumentThenEditedAndShownAgain() throws Exception {
        Activity profile = editProfile("sam@teldalio.example", "secret34");
        profile.findViewById(R.id.tvProfileVehicle).performClick();
        Intent add = Host.nextStartedActivity();
        assertTrue(add.getBooleanExtra("is_add_vehicle", false));
        Activity vehicle = Host.open(add);
        int[] ids = {R.id.edtVehicleName, R.id.edtVehicleModel, R.id.edtVehiclePlateNo, R.id.edtVehicleColor, R.id.edtPassingYear};
        String[] values = {"Skoda Octavia", "Octavia", "NY-77", "Grey", "2021"};
        for (int i = 0; i < ids.length; i++) type(vehicle, ids[i], values[i]);
        vehicle.findViewById(R.id.btnToolBar).performClick();
        RecyclerView list = vehicle.findViewById(R.id.rcvVehicleDocument);
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 2));
        // Index 1 is taken as the vehicle just added, after the one already in the backend's
        // vehicles array.
        JsonObject added = backend.state.getAsJsonArray("vehicles").get(1).getAsJsonObject();
        Host.tap(list, 0);
        upload(vehicle, dialogWith(R.id.btnDialogDocumentSubmit), "REG-1", "registration");
        assertTrue(Host.runUntil(() -> added.getAsJsonObject("documents").has("vt1")));
        // Clicks around the colour change: the second one saves it, as the toast and the backend
        // colour show.
        vehicle.findViewById(R.id.btnToolBar).performClick();
        type(vehicle, R.id.edtVehicleColor, "Blue");
        vehicle.findViewById(R.id.btnToolBar).performClick();
        assertToast(context.getString(R.string.message_detail_vehicle_successfully_added));
        assertEquals("Blue", added.get("color").getAsString());
        profile.findViewById(R.id.tvProfileVehicle).performClick();
        Activity shown = Host.open(Host.nextStartedActivity());
        assertTrue(Host.runUntil(() -> "Blue".equals(text(shown.findViewById(R.id.edtVehicleColor)))));
        // The reopened screen shows the saved colour in a disabled field.
        assertFalse(shown.findViewById(R.id.edtVehicleColor).isEnabled());
    }

    /**
     * An insurance picture picked in a cancelled dialog must not count for the registration
     * document, which is refused for lacking a picture. A failed vehicle update must close the
     * progress dialog.
     */
    @Test
    public void vehicleDocumentGetsNoStalePictureAndAFailedSaveClosesTheProgressDialog() throws Exception {
        Activity profile = editProfile("alex@teldalio.example", "secret12");
        profile.findViewById(R.id.tvProfileVehicle).performClick();
        Activity vehicle = Host.open(Host.nextStartedActivity());
        RecyclerView list = vehicle.findViewById(R.id.rcvVehicleDocument);
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 2));
        Host.tap(list, 1);
        Dialog insurance = dialogWith(R.id.btnDialogDocumentSubmit);
        insurance.findViewById(R.id.ivDocumentImage).performClick();
        pickFromGallery(vehicle, "insurance");
        insurance.findViewById(R.id.btnDialogDocumentCancel).performClick();
        Host.tap(list, 0);
        Dialog registration = dialogWith(R.id.btnDialogDocumentSubmit);
        type(registration, R.id.etDocumentNumber, "REG-1");
        registration.findViewById(R.id.btnDialogDocumentSubmit).performClick();
        assertToast(context.getString(R.string.msg_plz_select_document_image));
        backend.failing.put("updateVehicleDetail", 0);
        // Two toolbar clicks, the second of which sends the vehicle update that is set to fail.
        vehicle.findViewById(R.id.btnToolBar).performClick();
        vehicle.findViewById(R.id.btnToolBar).performClick();
        assertTrue(Host.runUntil(() -> !progressShowing()));
    }

    /** Signs a seeded driver in as the sign-in screen does, with the admin settings stored. */
    private void signIn(String email, String password) {
        // Checked exceptions from JSON and Retrofit are turned into AssertionError, so callers
        // need no throws clause and a failed sign-in fails the test.
        try {
            ApiManager api = ApiManager.getInstance();
            api.initialize(context);
            ProviderApi server = RetrofitFactory.getRetrofit().create(ProviderApi.class);
            // App settings are fetched with an empty JSON body, and the response is stored before
            // logging in.
            api.saveSettingsDetails(server.getAppSettings(RetrofitFactory.toJsonBody(new JSONObject())).execute().body());
            JSONObject login = new JSONObject().put("email", email).put("password", password).put("login_by", "manual");
            assertTrue(api.validateData(server.loginProvider(RetrofitFactory.toJsonBody(login)).execute().body(), true));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs in, opens the profile, waits for the latest dialog to close and clicks the toolbar
     * icon once. The tests then click that icon again to save.
     */
    private Activity editProfile(String email, String password) {
        signIn(email, password);
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Assumes a dialog, such as the loading progress, was shown while the screen loaded;
        // getLatestDialog would be null otherwise.
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        profile.findViewById(R.id.ivToolbarIcon).performClick();
        return profile;
    }

    /**
     * Opens the documents screen with the drawer flag set, and returns the list once its three
     * rows have loaded.
     */
    private RecyclerView openDocuments(String email, String password) {
        signIn(email, password);
        Activity documents = Robolectric.buildActivity(DocumentActivity.class,
                new Intent().putExtra("is_click_inside_drawer", true)).setup().get();
        RecyclerView list = documents.findViewById(R.id.rcvDocumentList);
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 3));
        return list;
    }

    /**
     * Always signs in as d1, so every bank test works on that driver.
     */
    private Activity openBankDetails() {
        signIn("alex@teldalio.example", "secret12");
        Activity bank = Robolectric.buildActivity(BankDetailActivity.class).setup().get();
        assertTrue(Host.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        return bank;
    }

    /** Fills the first fields of the bank form, in the order the screen checks them. */
    private static void fillBankForm(Activity bank, int fields) {
        int[] ids = {R.id.etAccountHolderName, R.id.etAccountNumber, R.id.etRoutingNumber, R.id.etPersonalIdNumber,
                R.id.tvDob, R.id.etAddress, R.id.etStateCode, R.id.etPostalCode};
        String[] values = {"Alex Morgan", "000123456789", "110000000", "1234", "5-3-1990", "12 Main Street", "NY", "10001"};
        for (int i = 0; i < fields; i++) type(bank, ids[i], values[i]);
    }

    /** Types the code (when given), picks the picture and submits the shown document dialog. */
    private void upload(Activity screen, Dialog dialog, String code, String picture) throws Exception {
        if (code != null) type(dialog, R.id.etDocumentNumber, code);
        dialog.findViewById(R.id.ivDocumentImage).performClick();
        pickFromGallery(screen, picture);
        dialog.findViewById(R.id.btnDialogDocumentSubmit).performClick();
    }

    /**
     * Picks 15 January of next year, so the expiry is always in the future, and waits for the
     * picker to close.
     */
    private static void pickExpiryNextYear(Dialog dialog) {
        dialog.findViewById(R.id.etExpireDate).performClick();
        // Clicking the expiry field must open a DatePickerDialog as the latest dialog, or the cast
        // fails.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.getDatePicker().updateDate(Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.JANUARY, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> !picker.isShowing()));
    }

    /**
     * Waits for the password dialog, types the password and confirms it. Used for every save or
     * delete that asks for the password.
     */
    private static void confirmPassword(String password) {
        Dialog dialog = dialogWith(R.id.etDialogInput);
        type(dialog, R.id.etDialogInput, password);
        dialog.findViewById(R.id.btnYes).performClick();
    }

    /** Chooses the gallery in the shown image source dialog and picks a new picture file there. */
    private void pickFromGallery(Activity screen, String content) throws Exception {
        dialogWith(R.id.btnGallery).findViewById(R.id.btnGallery).performClick();
        File picture = new File(context.getCacheDir(), "picked" + System.nanoTime() + ".png");
        Files.write(picture.toPath(), content.getBytes());
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Returns the file URI as the gallery result to whatever activity the screen started for a
        // result.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** The latest dialog, once one holding this view shows. */
    private static Dialog dialogWith(int viewId) {
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sets the text directly, without key events, on the activity's view.
     */
    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * The same as above, but looks the view up in a dialog.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /**
     * The view must be a TextView, or the cast fails.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Polls until the latest toast matches, because toasts follow asynchronous server replies.
     */
    private static void assertToast(String text) {
        assertTrue(Host.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Searches the backend's drivers array by _id and fails with the id if none matches. Gson
     * returns the stored element itself, so changes to it, such as the referral flag set on d2,
     * change the backend state.
     */
    private JsonObject driver(String id) {
        for (int i = 0; i < backend.state.getAsJsonArray("drivers").size(); i++) {
            JsonObject driver = backend.state.getAsJsonArray("drivers").get(i).getAsJsonObject();
            if (id.equals(driver.get("_id").getAsString())) return driver;
        }
        throw new AssertionError(id);
    }
}
