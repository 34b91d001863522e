/*
 * Robolectric tests for the driver's payment screens: wallet, cards, top-up, add card, hosted
 * pages and wallet history. They run against the JSON in backend.state, and openPayments writes
 * the gateway type there before opening the screen. The tests show three flows. Gateway 10
 * confirms a Stripe setup or payment, which relay runs and hands back. Gateway 11 adds cards on a
 * hosted page and asks for PIN and OTP on top-up. Gateway 12 pays on a hosted form with no
 * add-card button. Stripe's confirmation status is static and reset after each test, and names put
 * in backend.failing make those backend calls fail, as the offline tests show.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.stripe.android.Stripe;
import com.stripe.android.model.StripeIntent;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import api.ApiManager;
import app.util.PreferenceManager;
import backend.Host;

public class PaymentTest extends AppTestBase {

    /**
     * Stripe's confirmation status is static, so a Succeeded status set in one test would carry
     * into the next; with null, confirmations come back unconfirmed, as the first attempts in the
     * add-card and top-up tests show.
     */
    @After
    public void unpaidAgain() {
        Stripe.setConfirmationStatus(null);
    }

    @Test
    public void paymentsScreenShowsWalletAsAmountGatewayAndCards() {
        // Driver d1 starts with 15.50 USD and two cards listed under gateway 10; the first card is
        // marked as the default.
        PaymentActivity payments = openPayments("d1", 10);
        assertEquals("15.50 USD", text(payments.findViewById(R.id.tvWalletAmount)));
        assertEquals("Stripe", ((Spinner) payments.findViewById(R.id.spinnerPaymentGateWay)).getSelectedItem());
        RecyclerView list = payments.findViewById(R.id.card_recycler_view);
        assertEquals(List.of("****4242"), Host.texts(row(list, 0)));
        assertEquals(List.of("****4444"), Host.texts(row(list, 1)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ivSelected).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ivSelected).getVisibility());
        // A driver with no card sees the empty text.
        assertEquals(View.VISIBLE, openPayments("d2", 10).findViewById(R.id.tvNoItem).getVisibility());
    }

    @Test
    public void chooseDefaultCardThenDeleteOneAfterConfirmingAndOwingBlocksDeleting() {
        PaymentActivity payments = openPayments("d1", 10);
        RecyclerView list = payments.findViewById(R.id.card_recycler_view);
        // Choosing the second card must move the selection mark and set is_default on card2 in the
        // backend, not only on screen.
        row(list, 1).findViewById(R.id.llCreditCard).performClick();
        assertTrue(Host.runUntil(() -> row(list, 1).findViewById(R.id.ivSelected).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ivSelected).getVisibility());
        assertEquals(1, card("card2").get("is_default").getAsInt());

        // The delete only happens after the confirmation dialog's Yes, and the backend then no
        // longer holds card1.
        row(list, 0).findViewById(R.id.ivDelete).performClick();
        dialog(payments, R.id.tvDialogLabel, R.string.text_delete_card).findViewById(R.id.btnYes).performClick();
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 1));
        assertEquals(List.of("****4444"), Host.texts(row(list, 0)));
        assertNull(card("card1"));

        // A driver who owes money is told a payment is pending and may write to the admin.
        wallet("d1").addProperty("wallet", -3.0);
        PreferenceManager.getInstance(payments).setAdminEmail("support@teldalio.example");
        row(list, 0).findViewById(R.id.ivDelete).performClick();
        // The delete confirmation is accepted without checking its text; the pending-payment
        // dialog checked next is what matters.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        dialog(payments, R.id.tvDialogLabel, R.string.text_payment_pending).findViewById(R.id.btnYes).performClick();
        Intent mail = shadowOf(payments).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " mailto:support@teldalio.example", mail.getAction() + " " + mail.getDataString());
        assertEquals(2, cards().size());
    }

    @Test
    public void addCardChecksFieldsAndSavesOnlyAConfirmedSetup() throws Exception {
        signIn("d1");
        Activity noKey = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        // With no Stripe public key stored, a filled form cannot be saved: an error dialog appears
        // and closing it finishes the screen.
        fillCard(noKey, "Alex Morgan", "4012888888881881");
        noKey.findViewById(R.id.ivToolbarIcon).performClick();
        dialog(noKey, R.id.tvNotifyMessage, R.string.msg_error_stripe).findViewById(R.id.btnClose).performClick();
        assertTrue(noKey.isFinishing());

        PreferenceManager.getInstance(noKey).setStripePublicKey("pk_local");
        Activity addCard = Robolectric.buildActivity(AddCardActivity.class).setup().get();
        View save = addCard.findViewById(R.id.ivToolbarIcon);
        // The checks run in order: an empty name is reported first, and the number ending 1882 is
        // then rejected as an invalid card.
        save.performClick();
        assertEquals(addCard.getString(R.string.msg_please_enter_valid_name), toast());
        fillCard(addCard, "Alex Morgan", "4012888888881882");
        save.performClick();
        assertEquals(addCard.getString(R.string.msg_card_invalid), toast());

        // The stand-in answers unpaid: the setup is not confirmed and no card is saved.
        fillCard(addCard, "Alex Morgan", "4012888888881881");
        save.performClick();
        relay(addCard);
        assertEquals(addCard.getString(R.string.error_payment_auth), toast());
        // Driver d1 keeps its three backend cards when the setup is not confirmed.
        assertEquals(3, cards().size());

        Stripe.setConfirmationStatus(StripeIntent.Status.Succeeded);
        save.performClick();
        relay(addCard);
        // After a confirmed setup, the screen finishes with RESULT_OK, and the new card is
        // appended at index 3 with its last four digits and brand.
        assertTrue(Host.runUntil(addCard::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(addCard).getResultCode());
        JsonObject saved = cards().get(3).getAsJsonObject();
        assertEquals("1881 visa", saved.get("last_four").getAsString() + " " + saved.get("card_type").getAsString());
    }

    @Test
    public void gateway11AddsCardOnItsHostedPageAndReloadsCards() throws Exception {
        // Under gateway 11 only one of d1's cards is listed.
        PaymentActivity payments = openPayments("d1", 11);
        RecyclerView list = payments.findViewById(R.id.card_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        payments.findViewById(R.id.btnAddCard).performClick();
        // The number posted on the hosted page must come back as a new row showing its last four
        // digits.
        hostedPage(payments, "5060666666666666666", Activity.RESULT_OK);
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 2));
        assertEquals(List.of("****6666"), Host.texts(row(list, 1)));
    }

    @Test
    public void topUpAmountChecks() {
        PaymentActivity payments = openPayments("d1", 10);
        String enterValid = payments.getString(R.string.msg_plz_enter_valid);
        // An empty amount and zero are both refused before any network call.
        assertEquals(enterValid, topUp(payments, ""));
        assertEquals(enterValid, topUp(payments, "0"));
        // With no Stripe key, a valid amount on gateway 10 raises the Stripe error dialog; the
        // toast is not checked here.
        topUp(payments, "5");
        dialog(payments, R.id.tvNotifyMessage, R.string.msg_error_stripe);

        PreferenceManager.getInstance(payments).setStripePublicKey("pk_local");
        // Preferences are shared app-wide, so the key set through the first activity also applies
        // to the freshly opened screens below.
        assertEquals(enterValid, topUp(openPayments("d1", 10), "abc"));
        // Driver d2 has no card, so a gateway 10 top-up asks for one.
        assertEquals(payments.getString(R.string.msg_plz_add_credit_card), topUp(openPayments("d2", 10), "5"));
        // The hosted form gateway needs no card; the backend refuses a zero amount.
        topUp(openPayments("d2", 12), "0");
        assertTrue(Host.runUntil(() -> payments.getString(R.string.error_code_482).equals(toast())));
    }

    @Test
    public void gateway10TopUpIsCreditedOnlyWhenThePaymentIsConfirmed() throws Exception {
        PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).setStripePublicKey("pk_local");
        PaymentActivity payments = openPayments("d1", 10);
        topUp(payments, "10");
        // The confirmation screen answers unconfirmed, so the payment authorisation error shows
        // and both the display and the backend stay at 15.5.
        relay(payments);
        assertEquals(payments.getString(R.string.error_payment_auth), toast());
        assertEquals("15.50 USD", text(payments.findViewById(R.id.tvWalletAmount)));
        assertEquals(15.5, wallet("d1").get("wallet").getAsDouble(), 0);

        Stripe.setConfirmationStatus(StripeIntent.Status.Succeeded);
        // The form is still open with 10 entered, so one click on submit retries the same amount.
        payments.findViewById(R.id.tvSubmitWalletAmount).performClick();
        relay(payments);
        assertWallet(payments, "25.50 USD", 10, 25.5);
        assertEquals(payments.getString(R.string.message_code_91), toast());
    }

    @Test
    public void gateway11TopUpAsksEachRequiredDetailThenCredits() {
        PaymentActivity payments = openPayments("d1", 11);
        topUp(payments, "10");
        Dialog pin = dialog(payments, R.id.tvDialogTitle, R.string.please_enter_pin);
        // The PIN dialog shows an example as its message. Submitting it empty gives the field
        // toast and leaves the dialog open for the real PIN.
        assertEquals(payments.getString(R.string.eg_1234), text(pin.findViewById(R.id.tvDialogMessage)));
        pin.findViewById(R.id.btnEnable).performClick();
        assertEquals(payments.getString(R.string.msg_plz_enter_valid_field), toast());
        ((EditText) pin.findViewById(R.id.etPin)).setText("1234");
        pin.findViewById(R.id.btnEnable).performClick();

        Dialog otp = dialog(payments, R.id.tvDialogTitle, R.string.please_enter_otp);
        ((EditText) otp.findViewById(R.id.etPin)).setText("123456");
        otp.findViewById(R.id.btnEnable).performClick();
        assertWallet(payments, "25.50 USD", 10, 25.5);

        // A card that needs no more details is charged at once.
        card("card3").remove("required_params");
        topUp(payments, "4.5");
        assertWallet(payments, "30.00 USD", 4.5, 30.0);
    }

    @Test
    public void gateway12TopUpPaysOnTheHostedFormAndLeavingItCancels() throws Exception {
        PaymentActivity payments = openPayments("d1", 12);
        // The add-card button is hidden under gateway 12, because payment happens on the hosted
        // form.
        assertEquals(View.GONE, payments.findViewById(R.id.btnAddCard).getVisibility());
        topUp(payments, "12");
        // Leaving the hosted form with back gives RESULT_CANCELED and the cancel toast, and no
        // credit.
        hostedPage(payments, null, Activity.RESULT_CANCELED);
        assertEquals(payments.getString(R.string.error_payment_cancel), toast());

        // The form is still open, so one click resubmits 12; paying on the form gives 15.50 + 12 =
        // 27.50.
        payments.findViewById(R.id.tvSubmitWalletAmount).performClick();
        hostedPage(payments, "4084084084084081", Activity.RESULT_OK);
        assertEquals(payments.getString(R.string.message_code_91), toast());
        assertWallet(payments, "27.50 USD", 12, 27.5);
    }

    @Test
    public void walletHistoryListsEntriesAndOneEntryShowsItsDetail() throws Exception {
        signIn("d1");
        Activity history = Robolectric.buildActivity(WalletHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.rcvWalletData);
        // The list fills asynchronously; d1 has two history entries.
        assertTrue(Host.runUntil(() -> list.getAdapter().getItemCount() == 2));
        // The expected time uses the app's own timeFormat, so the check holds in whatever time
        // zone the test runs.
        String time = ApiManager.getInstance().timeFormat.format(Date.from(Instant.parse("2024-05-03T18:05:00Z")));
        assertEquals(List.of("2024-05-03", time, "Trip commission", "-4.50 USD"), Host.texts(row(list, 0)));
        assertEquals("+20.00 USD", text(row(list, 1).findViewById(R.id.tvAmount)));

        // Tapping the first entry opens its detail screen. The expected texts are collected from
        // the parent of the total amount view, in layout order.
        Host.tap(list, 0);
        Activity detail = Host.open(Host.nextStartedActivity());
        assertEquals(detail.getString(R.string.text_wallet_status_order_profit), text(detail.findViewById(R.id.tvToolbarTitle)));
        assertEquals(List.of(detail.getString(R.string.text_total_wallet_amount), "15.50 USD",
                detail.getString(R.string.text_deducted_amount), "-4.50 USD", detail.getString(R.string.text_current_rate),
                "1USD (0.9000EUR)", detail.getString(R.string.text_id) + " 2", "2024-05-03", time, "Trip commission"),
                Host.texts((View) detail.findViewById(R.id.tvwalletTotalamount).getParent()));
    }

    @Test
    public void cardsAndPaymentsThatCannotReachTheServerCloseTheProgressAndSaySo() throws Exception {
        signIn("d1");
        // The card list request fails on opening, and the progress indicator must still close.
        backend.failing.put("getCards", 0);
        Robolectric.buildActivity(PaymentActivity.class).setup();
        assertTrue(Host.runUntil(() -> !progressShowing()));

        // Clearing the failures lets this screen load normally; only the calls named afterwards
        // fail.
        backend.failing.clear();
        PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).setStripePublicKey("pk_local");
        PaymentActivity payments = openPayments("d1", 10);
        String offline = payments.getString(R.string.msg_internet_enable);
        RecyclerView list = payments.findViewById(R.id.card_recycler_view);
        backend.failing.put("selectCard", 0);
        row(list, 1).findViewById(R.id.llCreditCard).performClick();
        assertOffline(offline);
        backend.failing.put("deleteCard", 0);
        row(list, 0).findViewById(R.id.ivDelete).performClick();
        dialog(payments, R.id.tvDialogLabel, R.string.text_delete_card).findViewById(R.id.btnYes).performClick();
        assertOffline(offline);
        // The failed delete leaves both rows in the list.
        assertEquals(2, list.getAdapter().getItemCount());

        Stripe.setConfirmationStatus(StripeIntent.Status.Succeeded);
        backend.failing.put("addWalletByPaymentIntent", 0);
        topUp(payments, "10");
        relay(payments);
        assertOffline(offline);
        // The payment was confirmed, but the credit call failed, so the backend wallet stays at
        // 15.5.
        assertEquals(15.5, wallet("d1").get("wallet").getAsDouble(), 0);
    }

    @Test
    public void walletHistoryThatCannotLoadClosesTheProgress() {
        signIn("d1");
        backend.failing.put("getWalletHistory", 0);
        Robolectric.buildActivity(WalletHistoryActivity.class).setup();
        assertTrue(Host.runUntil(() -> !progressShowing()));
    }

    /* The driver, the backend's state and the screens */

    private void signIn(String driverId) {
        // Every driver whose _id matches gets the token; for an unknown id no record changes, yet
        // preferences still store that id and token.
        for (JsonElement driver : backend.state.getAsJsonArray("drivers")) {
            if (driver.getAsJsonObject().get("_id").getAsString().equals(driverId)) {
                driver.getAsJsonObject().addProperty("token", "token-" + driverId);
            }
        }
        // Preferences then hold the same id and token, so the session matches the backend record
        // just marked.
        PreferenceManager preferences = PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        preferences.setProviderId(driverId);
        preferences.setSessionToken("token-" + driverId);
    }

    private PaymentActivity openPayments(String driverId, int gateway) {
        signIn(driverId);
        // The gateway type is written before the activity is built, so the screen reads it while
        // loading.
        backend.state.addProperty("payment_gateway_type", gateway);
        PaymentActivity payments = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        // Waits until the wallet text ends with USD, that is, until the wallet has loaded and the
        // amount is shown.
        assertTrue(Host.runUntil(() -> text(payments.findViewById(R.id.tvWalletAmount)).endsWith("USD")));
        return payments;
    }

    private JsonObject wallet(String driverId) {
        return backend.state.getAsJsonObject("wallets").getAsJsonObject(driverId);
    }

    private JsonArray cards() {
        // Always d1's cards, whichever driver is signed in.
        return wallet("d1").getAsJsonArray("cards");
    }

    private JsonObject card(String cardId) {
        for (JsonElement card : cards()) {
            // Returns null when no card has the id, which is how the delete test sees that card1
            // is gone.
            if (card.getAsJsonObject().get("_id").getAsString().equals(cardId)) return card.getAsJsonObject();
        }
        return null;
    }

    /** d1's wallet shows and holds the total; its newest history entry is the amount added by card. */
    private void assertWallet(PaymentActivity payments, String shown, double amount, double total) {
        // The display updates asynchronously and is waited for; the backend values are read
        // afterwards.
        assertTrue(Host.runUntil(() -> shown.equals(text(payments.findViewById(R.id.tvWalletAmount)))));
        assertEquals(total, wallet("d1").get("wallet").getAsDouble(), 0);
        // Index 0 is the newest history entry; the added amount, the total and comment id 2 must
        // match the top-up.
        JsonObject newest = wallet("d1").getAsJsonArray("wallet_history").get(0).getAsJsonObject();
        assertEquals(amount, newest.get("added_wallet").getAsDouble(), 0);
        assertEquals(total, newest.get("total_wallet_amount").getAsDouble(), 0);
        assertEquals(2, newest.get("wallet_comment_id").getAsInt());
    }

    /** The request failed to reach the server: its progress closes and the offline text shows. */
    private static void assertOffline(String offline) {
        assertTrue(Host.runUntil(() -> offline.equals(toast())));
        assertFalse(progressShowing());
        // Resetting the toast means a later assertOffline cannot pass on this toast.
        ShadowToast.reset();
    }

    /** Opens the wallet form, enters the amount and submits it; returns the latest toast. */
    private static String topUp(PaymentActivity payments, String amount) {
        // When the amount form is hidden, the first click opens it; the click after the text is
        // entered submits it.
        if (payments.findViewById(R.id.llSubmitWalletAmount).getVisibility() != View.VISIBLE) {
            payments.findViewById(R.id.tvSubmitWalletAmount).performClick();
        }
        ((EditText) payments.findViewById(R.id.etWalletAmount)).setText(amount);
        payments.findViewById(R.id.tvSubmitWalletAmount).performClick();
        // Returns whatever toast is latest, which may be an older one when the submit shows a
        // dialog instead.
        return toast();
    }

    /** The dialog showing, once its view shows the text. */
    private static Dialog dialog(Activity activity, int view, int text) {
        // Polls until the latest dialog is showing and contains the named view with exactly the
        // given string.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(view) != null
                && activity.getString(text).equals(text(ShadowDialog.getLatestDialog().findViewById(view)))));
        return ShadowDialog.getLatestDialog();
    }

    private static void fillCard(Activity addCard, String name, String number) {
        ((EditText) addCard.findViewById(R.id.etCardHolderName)).setText(name);
        // The card widget's children are taken as number, expiry and CVC, in that order.
        ViewGroup widget = addCard.findViewById(R.id.stripeCard);
        ((EditText) widget.getChildAt(0)).setText(number);
        ((EditText) widget.getChildAt(1)).setText("12/39");
        ((EditText) widget.getChildAt(2)).setText("123");
    }

    /** Runs the confirmation screen the card service opened and hands its result back. */
    private static void relay(Activity from) throws Exception {
        Intent confirmation = Host.nextStartedActivity();
        Activity relay = Host.open(confirmation);
        // Gives the originating activity the confirmation screen's result code and data, as the
        // framework would on return.
        shadowOf(from).receiveResult(confirmation, shadowOf(relay).getResultCode(), shadowOf(relay).getResultIntent());
    }

    /** Runs the hosted page the app opened: posts its form with the card number as a browser does, or leaves. */
    private static void hostedPage(Activity from, String cardNumber, int expectedResult) throws Exception {
        Intent pageIntent = Host.nextStartedActivity();
        // The tests expect both hosted flows to open this same activity.
        assertEquals(PaystackPaymentActivity.class.getName(), pageIntent.getComponent().getClassName());
        Activity page = Host.open(pageIntent);
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The page is fetched by GET when an authorization_url extra was passed; otherwise it is
        // the HTML loaded directly into the WebView.
        String html = pageIntent.hasExtra("authorization_url") ? get(shadowOf(web).getLastLoadedUrl())
                : shadowOf(web).getLastLoadDataWithBaseURL().data;
        if (cardNumber == null) {
            page.onBackPressed();
        } else {
            // (?s) lets . match across lines. Because the leading .* is greedy, the last action
            // attribute on the page is the URL posted to.
            HttpURLConnection post = (HttpURLConnection) new URL(html.replaceFirst("(?s).*action=\"([^\"]+)\".*", "$1")).openConnection();
            // Redirects are not followed, so the 302 and its Location header can be checked
            // directly.
            post.setInstanceFollowRedirects(false);
            post.setDoOutput(true);
            post.getOutputStream().write(("card_number=" + cardNumber).getBytes(StandardCharsets.UTF_8));
            assertEquals(302, post.getResponseCode());
            String next = post.getHeaderField("Location");
            assertTrue(get(next).contains("Payment complete"));
            // Telling the WebView client that the redirected page started is what must end the
            // activity; the checks below need it finished with the expected result.
            shadowOf(web).getWebViewClient().onPageStarted(web, next, null);
        }
        assertTrue(page.isFinishing());
        assertEquals(expectedResult, shadowOf(page).getResultCode());
        // The hosted page hands back only a result code and no data.
        shadowOf(from).receiveResult(pageIntent, shadowOf(page).getResultCode(), null);
    }

    private static String get(String url) throws Exception {
        // The \A delimiter makes the whole body one token; an empty body would make next() throw
        // NoSuchElementException.
        try (Scanner scanner = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A list's row, laid out as on a phone screen. */
    private static View row(RecyclerView list, int position) {
        // Robolectric does not lay out views on its own, so the list is measured and laid out at
        // 480×800 on every call. Rows then exist and reflect adapter changes, and a row below 800
        // px comes back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }
}
