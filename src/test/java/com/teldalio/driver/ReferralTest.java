/*
 * Drives the referral step of the driver app under Robolectric. It covers a signed-in driver with
 * no referral being routed to RefferralApplyActivity, and applying, refusing, skipping and failing
 * codes there. It also checks ShowReferralActivity displaying the driver's own code and server
 * credit and sharing it. Most tests first seed a session through signedIn, open the screen, click,
 * and then check the next started activity, the stored preferences and the backend's driver JSON.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.teldalio.driver.models.singleton.CurrentTrip;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.util.PreferenceManager;
import backend.Host;

public class ReferralTest extends AppTestBase {

    /**
     * Refreshed before each test; assertions read through it the values the screens stored.
     */
    private PreferenceManager preferences;

    @Before
    public void store() {
        preferences = PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void driverWithoutReferralGoesToReferralThenAValidCodeLeadsToDocuments() throws Exception {
        // The account signed in here belongs to the seeded driver d2, who has not applied a code,
        // so sign-in must lead to the referral screen and not home.
        Activity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) signIn.findViewById(R.id.etSignInEmail)).setText("sam@teldalio.example");
        ((EditText) signIn.findViewById(R.id.etSignInPassword)).setText("secret34");
        signIn.findViewById(R.id.btnSignIn).performClick();
        Intent next = Host.nextStartedActivity();
        assertEquals(RefferralApplyActivity.class.getName(), next.getComponent().getClassName());

        // Host.open brings up the activity named by the intent, so the flow continues on a live
        // referral screen.
        Activity referral = Host.open(next);
        ((EditText) referral.findViewById(R.id.etReferralCode)).setText("ALEX10");
        referral.findViewById(R.id.btnReferralSubmit).performClick();
        Intent documents = Host.nextStartedActivity();
        assertEquals(getClass().getPackage().getName() + ".DocumentActivity", documents.getComponent().getClassName());
        // The default passed is true, so this assertion only holds if the extra was put explicitly
        // as false.
        assertFalse(documents.getBooleanExtra("is_click_inside_drawer", true));
        assertEquals(referral.getString(R.string.message_code_17), ShadowToast.getTextOfLatestToast());
        // Applying d1's own code ALEX10 marks d2 as referred both in preferences and in the
        // backend record, and d1's total_referral_credit must then read 5.0.
        assertEquals(1, preferences.getIsReferral());
        assertEquals(1, driver("d2").get("is_referral").getAsInt());
        assertEquals(5.0, driver("d1").get("total_referral_credit").getAsDouble(), 0);
    }

    @Test
    public void unknownOrOwnCodeShowsTheInvalidNoticeAndStays() {
        Activity referral = referralScreenOfSam();
        View notice = referral.findViewById(R.id.llInvalidReferral);
        // NOPE1 matches no driver, while SAM20 is the code signedIn gives the current driver; both
        // must be refused the same way.
        for (String code : new String[]{"NOPE1", "SAM20"}) {
            ((EditText) referral.findViewById(R.id.etReferralCode)).setText(code);
            referral.findViewById(R.id.btnReferralSubmit).performClick();
            // The notice is shown after the server answers, so the test waits for it instead of
            // checking at once.
            assertTrue(Host.runUntil(() -> notice.getVisibility() == View.VISIBLE));
            assertEquals(referral.getString(R.string.error_code_434), Host.texts(notice).get(0));
            // Hidden again so that in the next round the wait can only succeed if that submit
            // shows the notice anew.
            notice.setVisibility(View.GONE);
        }
        assertEquals(0, preferences.getIsReferral());
        // Nothing was started, so neither refused code moved the driver on to documents.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void skipSendsIsSkipAndGoesOn() {
        Activity referral = referralScreenOfSam();
        referral.findViewById(R.id.btnReferralSkip).performClick();
        assertEquals(getClass().getPackage().getName() + ".DocumentActivity",
                Host.nextStartedActivity().getComponent().getClassName());
        assertEquals(1, driver("d2").get("is_referral").getAsInt());
        // Skipping still sets is_referral on the backend but records no referring driver.
        assertFalse(driver("d2").has("referred_by"));
    }

    @Test
    public void failedSubmitClosesTheProgressDialog() {
        // The 0 entry for applyReferralCode makes that request fail in the test backend.
        backend.failing.put("applyReferralCode", 0);
        Activity referral = referralScreenOfSam();
        // The skip button is pressed; the test relies on skipping going through the same
        // applyReferralCode request.
        referral.findViewById(R.id.btnReferralSkip).performClick();
        // The progress dialog is up as soon as the click returns, then must close once the failure
        // arrives.
        assertTrue(progressShowing());
        assertTrue(Host.runUntil(() -> !progressShowing()));
        assertEquals(0, preferences.getIsReferral());
    }

    @Test
    public void emptyCodeIsRefusedOnTheField() {
        Activity referral = referralScreenOfSam();
        referral.findViewById(R.id.btnReferralSubmit).performClick();
        // getError returns a CharSequence, and String.valueOf turns a missing error into the text
        // "null", which would fail the comparison.
        assertEquals(referral.getString(R.string.error_referral),
                String.valueOf(((EditText) referral.findViewById(R.id.etReferralCode)).getError()));
        // no request: its progress dialog never showed
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void showReferralShowsOwnCodeAndServerCreditAndShares() {
        // Set on the backend only, so the shown credit can only come from the server's answer.
        driver("d1").addProperty("total_referral_credit", 10.0);
        signedIn("d1", "ALEX10");
        Activity screen = Robolectric.buildActivity(ShowReferralActivity.class).setup().get();
        assertEquals(screen.getString(R.string.text_referral), ((TextView) screen.findViewById(R.id.tvToolbarTitle)).getText().toString());
        assertEquals("ALEX10", ((TextView) screen.findViewById(R.id.tvUserReferralCode)).getText().toString());
        TextView credit = screen.findViewById(R.id.tvUserReferralCradit);
        // The text joins the double 10.0 with the USD wallet currency set in signedIn; it arrives
        // asynchronously, hence the wait.
        assertTrue(Host.runUntil(() -> "10.0 USD".equals(credit.getText().toString())));

        screen.findViewById(R.id.btnShareReferralCode).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.app_name) + " " + screen.getString(R.string.msg_my_referral_code_is) + " ALEX10",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The referral screen of the seeded driver who has not yet applied a code, signed in. */
    private Activity referralScreenOfSam() {
        signedIn("d2", "SAM20");
        return Robolectric.buildActivity(RefferralApplyActivity.class).setup().get();
    }

    /** A session of a seeded driver, as a sign-in leaves it. */
    private void signedIn(String id, String referralCode) {
        // The backend record and the stored session get the same token, token-d2 for d2, so the
        // server accepts the screen's requests.
        driver(id).addProperty("token", "token-" + id);
        preferences.setSessionToken("token-" + id);
        preferences.setProviderId(id);
        preferences.setReferralCode(referralCode);
        // The wallet currency is what the credit text is suffixed with.
        CurrentTrip.getInstance().setWalletCurrencyCode("USD");
    }

    private JsonObject driver(String id) {
        // Fails the test with an AssertionError naming the id if no seeded driver has that _id.
        return SignInTest.driver(backend.state, id);
    }
}
