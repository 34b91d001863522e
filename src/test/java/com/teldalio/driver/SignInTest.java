/*
 * Covers driver sign-in across SignInActivity and MainActivity. It checks email and password login
 * and field validation through FormValidator, plus the forgot-password dialog. It also checks
 * Google and Facebook results fed back to the activity and registration through the backend's web
 * page. Flows are judged by the activity started next, the session held in PreferenceManager and
 * the backend's seeded drivers. The static driver lookup, also used by ReferralTest, searches the
 * drivers array by _id.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import app.util.AppConstants;
import app.util.PreferenceManager;
import backend.Host;
import util.FormValidator;

public class SignInTest extends AppTestBase {

    /** The home screen, by name (it need not be in the build). */
    static final String HOME = "com.teldalio.driver.MainDrawerActivity";

    private Context context;
    private PreferenceManager preferences;

    @Before
    public void socialLoginOn() {
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getInstance(context);
        // The Google and Facebook tests need social login switched on before the sign-in screen
        // opens.
        preferences.setSocialLoginEnabled(true);
    }

    @Test
    public void rightPasswordStoresTheSessionAndGoesHome() {
        Activity signIn = signIn("alex@teldalio.example", "secret12");
        assertEquals(HOME, Host.nextStartedActivity().getComponent().getClassName());
        JsonObject d1 = driver("d1");
        // The stored session token must equal the token the backend holds for d1.
        assertEquals(d1.get("token").getAsString(), preferences.getSessionToken());
        assertEquals("d1", preferences.getProviderId());
        assertEquals("Alex", preferences.getFirstName());
        assertEquals("alex@teldalio.example", preferences.getEmail());
        assertEquals("5550101", preferences.getContactNumber());
        assertEquals("manual", preferences.getLoginBy());
        assertEquals("ALEX10", preferences.getReferralCode());
        assertEquals(1, preferences.getIsReferral());
        assertEquals(1, preferences.getIsDocumentUploaded());
        assertEquals("USD", preferences.getCurrencyCode());
        // the device keeps a token for the server's trip requests
        assertFalse(preferences.getDeviceToken().isEmpty());
        // A successful sign-in closes the sign-in screen behind the home screen.
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void signInKeepsGoingHomeTheHomeAddressAndDriverModeTheBackendHolds() {
        JsonObject d1 = driver("d1");
        // These values are seeded before sign-in, so Settings can only show them if the login
        // answer carried them into storage.
        d1.addProperty("is_go_home", 1);
        d1.addProperty("home_address", "1 Park Avenue, New York, NY 10016, United States");
        d1.add("home_location", JsonParser.parseString("[40.7467,-73.9823]"));
        signIn("alex@teldalio.example", "secret12");
        assertEquals(HOME, Host.nextStartedActivity().getComponent().getClassName());
        // d1 is approved: driver mode, in which the trip screen shows its estimates
        assertTrue(preferences.isDriverMode());
        // Allowed only here, after sign-in, so the going-home row is visible when Settings opens.
        preferences.setGoingToHomeEnabled(true);
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((CompoundButton) settings.findViewById(R.id.switchGoingToHome)).isChecked());
        EditText address = settings.findViewById(R.id.etHomeAddress);
        assertEquals("1 Park Avenue, New York, NY 10016, United States", address.getText().toString());
        assertTrue(address.isEnabled());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        signIn("alex@teldalio.example", "secret99");
        assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null));
        assertEquals(context.getString(R.string.error_code_416), ShadowToast.getTextOfLatestToast());
        // A failed sign-in leaves the session token as an empty string, not null.
        assertEquals("", preferences.getSessionToken());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void badEmailOrPasswordIsRefusedOnTheFieldBeforeAnyRequest() {
        // Each row holds an email, a password and the name of the expected error string; for
        // example the five-character 12345 fails, while validatorRules shows six characters pass.
        String[][] cases = {
                {"", "secret12", "msg_enter_email"},
                {"alex@teldalio", "secret12", "msg_enter_valid_email"},
                {"alex@teldalio.example", "", "msg_enter_password"},
                {"alex@teldalio.example", "12345", "msg_enter_valid_password"},
        };
        for (String[] c : cases) {
            Activity signIn = signIn(c[0], c[1]);
            EditText email = signIn.findViewById(R.id.etSignInEmail), password = signIn.findViewById(R.id.etSignInPassword);
            // The string resource is looked up by the name in the row, so the table stays plain
            // text.
            String expected = context.getString(context.getResources().getIdentifier(c[2], "string", context.getPackageName()));
            // Keys that mention email are checked on the email field, the rest on the password
            // field.
            EditText field = c[2].contains("email") ? email : password;
            assertEquals(expected, String.valueOf(field.getError()));
            // no request: the progress dialog of a sign-in never showed
            assertNull(ShadowDialog.getLatestDialog());
            // Resetting the shadow dialogs lets the next row's null check see only its own
            // dialogs.
            ShadowDialog.reset();
        }
    }

    @Test
    public void failedSignInOrForgotPasswordRequestClosesTheProgressDialog() {
        // Both the login and the forgot-password requests fail with the 0 entry.
        backend.failing.put("loginProvider", 0);
        backend.failing.put("forgotPassword", 0);
        Activity signIn = signIn("alex@teldalio.example", "secret12");
        assertTrue(progressShowing());
        assertTrue(Host.runUntil(() -> !progressShowing()));

        signIn.findViewById(R.id.tvForgotPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etDialogInput)).setText("alex@teldalio.example");
        dialog.findViewById(R.id.btnYes).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        // The input dialog stays apart from the progress dialog; the latest dialog must be a new
        // one that is showing.
        assertTrue(sending != dialog && sending.isShowing());
        assertTrue(Host.runUntil(() -> !sending.isShowing()));
        assertEquals("", preferences.getSessionToken());
    }

    @Test
    public void validatorRules() {
        assertFalse(FormValidator.validateEmail(context, "").isValid());
        assertFalse(FormValidator.validateEmail(context, "alex.example").isValid());
        assertFalse(FormValidator.validateEmail(context, "alex@").isValid());
        assertTrue(FormValidator.validateEmail(context, "alex@teldalio.example").isValid());
        assertFalse(FormValidator.validatePassword(context, "").isValid());
        // Five characters give the specific valid-password message, not the empty-password one.
        assertEquals(context.getString(R.string.msg_enter_valid_password), FormValidator.validatePassword(context, "12345").getErrorMsg());
        assertTrue(FormValidator.validatePassword(context, "123456").isValid());
    }

    @Test
    public void forgotPasswordSendsAKnownEmailAndRefusesAnInvalidOne() {
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.tvForgotPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.etDialogInput);
        input.setText("alex@");
        dialog.findViewById(R.id.btnYes).performClick();
        assertEquals(context.getString(R.string.msg_enter_valid_email), ShadowToast.getTextOfLatestToast());
        // An invalid email is refused with a toast and the dialog stays open for another try.
        assertTrue(dialog.isShowing());

        input.setText("alex@teldalio.example");
        dialog.findViewById(R.id.btnYes).performClick();
        // A known email closes the dialog once the server has answered.
        assertTrue(Host.runUntil(() -> !dialog.isShowing()));
        assertEquals(context.getString(R.string.message_code_16), ShadowToast.getTextOfLatestToast());

        signIn.findViewById(R.id.tvForgotPassword).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        ((EditText) again.findViewById(R.id.etDialogInput)).setText("nobody@teldalio.example");
        again.findViewById(R.id.btnYes).performClick();
        // An unknown email keeps the dialog open with the server's error, which the No button then
        // dismisses.
        assertTrue(Host.runUntil(() -> context.getString(R.string.error_code_415).equals(ShadowToast.getTextOfLatestToast())));
        again.findViewById(R.id.btnNo).performClick();
        assertFalse(again.isShowing());

        String mail = backend.state.getAsJsonObject("mail").get("alex@teldalio.example").getAsString();
        // The regex takes the word after password is up to the next period; a mail such as your
        // password is abc123. gives abc123, while one that does not match is used whole and the
        // sign-in fails.
        signIn("alex@teldalio.example", mail.replaceFirst(".*password is (\\w+)\\..*", "$1"));
        assertEquals(HOME, Host.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleSignInWithAnAccountSignsInAndGoesHome() {
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ViewGroup google = signIn.findViewById(R.id.btnGoogleLogin);
        // The click is sent to the first child of the Google button's view group.
        google.getChildAt(0).performClick();
        Intent googleScreen = Host.nextStartedActivity();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", googleScreen.getComponent().getClassName());
        // Google's sign-in screen answers with the signed-in account
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-1001", null, "kim@teldalio.example", null, null, null,
                null, 0L, "g-1001", new HashSet<>());
        // receiveResult delivers the result to the sign-in screen for the intent it started, as if
        // Google had answered.
        shadowOf(signIn).receiveResult(googleScreen, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertEquals(HOME, Host.nextStartedActivity().getComponent().getClassName());
        // The backend matches this account to the seeded driver d3 and signs it in with login type
        // google.
        assertEquals("d3", preferences.getProviderId());
        assertEquals("google", preferences.getLoginBy());
    }

    @Test
    public void facebookSignInWithAnAccountSignsInAndGoesHome() {
        driver("d3").addProperty("login_by", "facebook");
        // d3 is reseeded as a Facebook account whose social id matches the user id in the result
        // below.
        driver("d3").addProperty("social_unique_id", "f-2002");
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.btnFbLogin).performClick();
        shadowOf(signIn).receiveResult(Host.nextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_TOKEN, "fb-token").putExtra(LoginManager.EXTRA_USER_ID, "f-2002"));
        assertEquals(HOME, Host.nextStartedActivity().getComponent().getClassName());
        assertEquals("d3", preferences.getProviderId());
        assertEquals("facebook", preferences.getLoginBy());
    }

    @Test
    public void registerOpensTheBackendsRegistrationPageFromLandingAndSignIn() throws Exception {
        // Both entry points must open the same backend page.
        Uri page = Uri.parse(AppConstants.BASE_URL + "provider/register");
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.tvRegister).performClick();
        Intent fromLanding = Host.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fromLanding.getAction());
        assertEquals(page, fromLanding.getData());

        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.tvGoRegister).performClick();
        Intent fromSignIn = Host.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fromSignIn.getAction());
        assertEquals(page, fromSignIn.getData());
        // Opening the browser from sign-in also closes the sign-in screen.
        assertTrue(signIn.isFinishing());

        // the browser shows the form and posts it; the new account signs in to the referral and documents steps
        URL url = new URL(page.toString());
        // The test fetches the page itself, standing in for the browser, and checks that the form
        // has a phone field.
        assertTrue(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8).contains("name=\"phone\""));
        HttpURLConnection post = (HttpURLConnection) url.openConnection();
        post.setDoOutput(true);
        // A form-encoded body where %40 is @ and %2B is +.
        post.getOutputStream().write(("first_name=Ana&last_name=Ruiz&email=ana%40teldalio.example&password=secret56"
                + "&country_phone_code=%2B33&phone=612345678").getBytes(StandardCharsets.UTF_8));
        assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("account has been created"));
        // The new account has no referral yet, so sign-in leads to the referral screen, and
        // skipping it leads to documents.
        signIn("ana@teldalio.example", "secret56");
        Activity referral = Host.open(Host.nextStartedActivity());
        referral.findViewById(R.id.btnReferralSkip).performClick();
        assertEquals(DocumentActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
    }

    /** Opens the sign-in screen and signs in with the given texts. */
    private Activity signIn(String email, String password) {
        // A fresh screen is built on every call, so each sign-in starts from empty fields and no
        // errors.
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.etSignInEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.etSignInPassword)).setText(password);
        signIn.findViewById(R.id.btnSignIn).performClick();
        return signIn;
    }

    private JsonObject driver(String id) {
        return driver(backend.state, id);
    }

    /** A seeded driver in the backend's state. */
    static JsonObject driver(JsonObject state, String id) {
        // A linear search of the drivers array by _id; an unknown id fails the test with an
        // AssertionError naming it.
        for (JsonElement driver : state.getAsJsonArray("drivers")) {
            if (id.equals(driver.getAsJsonObject().get("_id").getAsString())) return driver.getAsJsonObject();
        }
        throw new AssertionError(id);
    }
}
