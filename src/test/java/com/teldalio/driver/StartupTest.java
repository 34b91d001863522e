/*
 * Robolectric tests of how the app starts: the splash screen loads admin settings and a language
 * pack from the fake backend, picks the next screen from the stored session, offers optional or
 * forced updates, and waits behind a no-internet dialog until a connectivity broadcast arrives.
 * Each test first changes backend state, its failing map or the connectivity shadow, because the
 * splash sends its settings request while it is being built. It then builds an activity, lets
 * queued work run with Host.runUntil, and reads the next started intent, the latest dialog or the
 * stored preferences. The last test calls the version comparison rule directly.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.util.AppUtils;
import app.util.PreferenceManager;
import backend.Backend;
import backend.Host;

public class StartupTest extends AppTestBase {

    /**
     * Returns the singleton for the test application, which is the same store the activities read
     * and write.
     */
    private PreferenceManager preferences() {
        return PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startWithNoSessionStoresSettingsAndPackThenOpensLanding() throws Exception {
        // setup() creates, starts and resumes the splash, and the splash starts the next screen
        // itself; Host.nextStartedActivity returns that intent.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = Host.nextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The settings are already stored when the next screen starts, but the language pack can
        // arrive later, so the next line waits for it.
        assertEquals("support@teldalio.example", preferences().getAdminEmail());
        assertTrue(Host.runUntil(() -> preferences().getLanguageJson() != null));

        // The landing screen is built from the intent the splash started, so its labels come from
        // the pack just stored.
        Activity landing = Host.open(next);
        assertEquals(landing.getString(R.string.text_log_in), text(landing, R.id.tvSingIn));
        // 1.0.0 is the installed version, the same one the update-rule test below compares
        // against.
        assertEquals(landing.getString(R.string.text_version) + " 1.0.0", text(landing, R.id.tvVersion));
    }

    @Test
    public void startWithStoredSessionTakesTheWayHome() {
        // A session token plus referral and document flags of 1 send the splash straight to the
        // drawer home instead of the landing screen.
        preferences().setSessionToken("token");
        preferences().setIsReferral(1);
        preferences().setIsDocumentUploaded(1);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(getClass().getPackage().getName() + ".MainDrawerActivity",
                Host.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forcedUpdateShowsUpdateTextsAndDecliningClosesTheApp() {
        // A version code above the installed 1.0.0, together with the force flag, makes the update
        // dialog compulsory, so its negative button reads Exit.
        backend.state.getAsJsonObject("admin_settings").addProperty("android_provider_app_version_code", "1.1.0");
        backend.state.getAsJsonObject("admin_settings").addProperty("is_android_provider_app_force_update", true);
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The dialog appears only after the settings answer has been handled, so the test waits
        // for it.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.text_update_app), ((TextView) dialog.findViewById(R.id.tvDialogLabel)).getText().toString());
        assertEquals(splash.getString(R.string.text_exit_caps), ((TextView) dialog.findViewById(R.id.btnNo)).getText().toString());
        dialog.findViewById(R.id.btnNo).performClick();
        // Declining a forced update finishes the splash rather than moving on.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void optionalUpdateNotNowGoesOn() {
        // 1.0.1 is above 1.0.0 but no force flag is set, so the negative button reads Not now and
        // declining lets start-up continue to the landing screen.
        backend.state.getAsJsonObject("admin_settings").addProperty("android_provider_app_version_code", "1.0.1");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_not_now),
                ((TextView) dialog.findViewById(R.id.btnNo)).getText().toString());
        dialog.findViewById(R.id.btnNo).performClick();
        assertEquals(MainActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noInternetShowsDialogAndSettingsComeWhenConnectionReturns() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means offline, and the dialog is already showing when setup()
        // returns, so no wait is needed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.msg_internet_enable),
                ((TextView) dialog.findViewById(R.id.tvDialogMessageEnable)).getText().toString());

        // A connected network plus the CONNECTIVITY_ACTION broadcast lets the splash go on: the
        // dialog closes, settings are fetched and the landing screen starts.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(MainActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
        assertNotNull(preferences().getAdminEmail());
    }

    @Test
    public void failedSettingsRequestShowsInternetDialogAndIsSentAgainWhenConnectionReturns() {
        Context context = RuntimeEnvironment.getApplication();
        // A failed settings request shows the same internet dialog as having no network at all.
        backend.failing.put("getAppSettings", 0);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.msg_internet_enable),
                ((TextView) dialog.findViewById(R.id.tvDialogMessageEnable)).getText().toString());

        // Once the failure is cleared, the broadcast makes the splash send the settings request
        // again, and this time it succeeds.
        backend.failing.clear();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(MainActivity.class.getName(), Host.nextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void changingLanguageOnLandingRestartsWithTheOtherPack() throws Exception {
        Activity landing = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Row 1 of the picker is the French entry, as the stored code checked below shows;
        // choosing it restarts the splash.
        landing.findViewById(R.id.tvChangeLanguage).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView languages = picker.findViewById(R.id.rcvLanguage);
        Host.tap(languages, 1);
        assertEquals("fr", preferences().getLanguageCode());
        Intent splash = Host.nextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());

        Host.open(splash);
        Intent next = Host.nextStartedActivity();
        // The expected French text is read from the backend's own resource, so the test does not
        // depend on a copy of it.
        String frenchLogIn = Backend.resource("language_fr.json").get("text_log_in").getAsString();
        // The stored pack changes only after the restarted splash downloads it, so the test waits
        // before opening the landing screen.
        assertTrue(Host.runUntil(() -> String.valueOf(preferences().getLanguageJson()).contains(frenchLogIn)));
        assertEquals(frenchLogIn, text(Host.open(next), R.id.tvSingIn));
    }

    @Test
    public void updateRuleComparesVersionPartsAsNumbers() {
        Context context = RuntimeEnvironment.getApplication();
        // Each dot-separated part is compared as a number against 1.0.0: 1.0.10 is newer because
        // 10 > 0, and 0.9.9 is older.
        assertFalse(AppUtils.isUpdateRequired(context, "1.0.0"));
        assertTrue(AppUtils.isUpdateRequired(context, "1.0.10"));
        assertTrue(AppUtils.isUpdateRequired(context, "2.0.0"));
        assertFalse(AppUtils.isUpdateRequired(context, "0.9.9"));
        // The two-part 1.0 also counts as needing an update.
        assertTrue(AppUtils.isUpdateRequired(context, "1.0"));
    }

    /**
     * Reads a TextView's current text by id; the cast fails if the view is of another type.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
