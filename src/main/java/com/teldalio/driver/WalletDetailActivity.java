/*
 * Shows one wallet transaction that arrives as a parcelable extra and fills a fixed detail screen
 * from it. onCreate binds every view, parses the stored language JSON into a LanguageModel with
 * Gson, and sets the caption labels. It then calls populateDetails, which reads the transaction
 * and fills the toolbar title, amounts, ID, date and time, description and conversion rate. Every
 * label lookup reads from the LanguageModel when one was parsed and from the app's string
 * resources otherwise. Date parsing and formatting use the date formatters held by the ApiManager
 * singleton.
 */
package com.teldalio.driver;

import android.os.Bundle;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.teldalio.driver.components.MyAppTitleFontTextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.datamodels.WalletHistory;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import app.util.AppLogger;
import api.ApiManager;

public class WalletDetailActivity extends BaseActivity {

    private MyAppTitleFontTextView amountText;
    private MyAppTitleFontTextView totalWalletAmountText;
    private MyFontTextView withdrawalIdText;
    private MyFontTextView transactionDateText;
    private MyFontTextView transactionTimeText;
    private WalletHistory walletHistory;
    LanguageModel languageModel;
    private MyAppTitleFontTextView currentRateText;
    private MyFontTextView descriptionText;
    private MyFontTextView currentRateTagText;
    private MyFontTextView amountTagText;
    MyFontTextView walletTotalAmountLabel;
    /**
     * Views are bound before populateDetails runs because it writes to nearly all of them. The
     * amount caption set here is only a default: applyStatusStyle replaces it for statuses 1 and
     * 2.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_detail);
        setupToolbar();
        totalWalletAmountText = (MyAppTitleFontTextView) findViewById(R.id.tvTotalWalletAmount);
        amountText = (MyAppTitleFontTextView) findViewById(R.id.tvAmount);
        withdrawalIdText = (MyFontTextView) findViewById(R.id.tvWithdrawalID);
        transactionDateText = (MyFontTextView) findViewById(R.id.tvTransactionDate);
        transactionTimeText = (MyFontTextView) findViewById(R.id.tvTransactionTime);
        currentRateText = (MyAppTitleFontTextView) findViewById(R.id.tvCurrentRate);
        descriptionText = (MyFontTextView) findViewById(R.id.tvDescription);
        currentRateTagText= (MyFontTextView)findViewById(R.id.tvTagCurrentRate);
        amountTagText= (MyFontTextView)findViewById(R.id.tvAmountTag);
        walletTotalAmountLabel = (MyFontTextView)findViewById(R.id.tvwalletTotalamount);

        Gson gson = new Gson();
         // Gson returns null for null input, and a null languageModel is the signal that sends
         // each label lookup in this class to the string resources.
         languageModel = gson.fromJson(userSession.getLanguageJson(), LanguageModel.class);
        if(languageModel!=null)
        {
            amountTagText.setText(languageModel.text_deducted_amount);
            walletTotalAmountLabel.setText(languageModel.text_total_wallet_amount);
            currentRateTagText.setText(languageModel.text_current_rate);
        }else{
            amountTagText.setText(getResources().getString(R.string.text_deducted_amount));
            walletTotalAmountLabel.setText(getResources().getString(R.string.text_total_wallet_amount));
            currentRateTagText.setText(getResources().getString(R.string.text_current_rate));
        }
        populateDetails();
    }

    /**
     * Does nothing when the intent has no extras, so the screen keeps its layout defaults. The
     * title and style calls run before anything else because they read walletHistory and
     * languageModel, which must both be set first.
     */
    private void populateDetails() {
        if (getIntent().getExtras() != null) {
            // The key must match the one WalletHistoryActivity uses in putExtra, or no transaction
            // is found.
            walletHistory = getIntent().getExtras().getParcelable("BUNDLE");
            setToolbarTitle(getWalletStatusText(walletHistory.getWalletCommentId()));
            applyStatusStyle(walletHistory.getWalletStatus());
            if(languageModel!=null){
                withdrawalIdText.setText(languageModel.text_id  + " " + walletHistory.getUniqueId());
            }else {
                withdrawalIdText.setText(getResources().getString(R.string.text_id) + " " + walletHistory.getUniqueId());
            }

            try {
                // Creation time comes from the server in UTC
                ApiManager.getInstance().serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The time zone is set on the shared formatter itself, so it stays UTC for any
                // later use of serverDateFormat. If parsing fails, the date and time fields are
                // left unset, the error is logged, and the description and rate are still filled.
                Date createdAt = ApiManager.getInstance().serverDateFormat.parse(walletHistory.getCreatedAt());

                transactionDateText.setText(ApiManager.getInstance().dateFormat.format(createdAt));
                transactionTimeText.setText(ApiManager.getInstance().timeFormat.format(createdAt));
            } catch (ParseException e) {
                AppLogger.logException(WalletDetailActivity.class.getName(), e);
            }
            descriptionText.setText(walletHistory.getWalletDescription());
            // The conversion rate is only shown when the currencies differ
            if(walletHistory.getCurrentRate()==1)
            {
                currentRateTagText.setVisibility(View.GONE);
                currentRateText.setVisibility(View.GONE);
            }
            else{
                // The pattern always gives exactly four decimals, so a rate of 3.5 shows as
                // 3.5000.
                DecimalFormat decimalFormat = new DecimalFormat("0.0000");
                currentRateTagText.setVisibility(View.VISIBLE);
                currentRateText.setVisibility(View.VISIBLE);
                // With a rate of 3.5, a from code USD and a to code EUR, this shows "1USD
                // (3.5000EUR)", with no space between the number and the code.
                currentRateText.setText("1"+walletHistory.getFromCurrencyCode()+" ("+ decimalFormat.format(walletHistory.getCurrentRate())+walletHistory.getToCurrencyCode()+")");
            }

        }
    }

    /**
     * Maps the transaction's comment ID to the toolbar title. Only IDs 1, 2, 3 and 6 have a label,
     * so an ID of 4 falls to default and the title becomes "NA".
     */
    private String getWalletStatusText(int walletCommentId) {
        switch (walletCommentId) {
            case 1:
                if(languageModel!=null)
                    return languageModel.text_wallet_status_added_by_admin;
                else
                return getResources().getString(R.string.text_wallet_status_added_by_admin);
            case 2:
                if(languageModel!=null)
                    return languageModel.text_wallet_status_added_by_card;
                else
                return getResources().getString(R.string.text_wallet_status_added_by_card);
            case 3:
                if(languageModel!=null)
                    return languageModel.text_wallet_status_added_by_referral;
                else
                return getResources().getString(R.string.text_wallet_status_added_by_referral);
            case 6:
                if(languageModel!=null)
                    return languageModel.text_wallet_status_order_profit;
                else
                return getResources().getString(R.string.text_wallet_status_order_profit);
            default:
                break;
        }
        return "NA";
    }

    /**
     * Status 1 is a credit: it gets the added colour, a "+" sign and the to-currency code. Status
     * 2 is a debit: it gets the deduct colour, a "-" sign and the from-currency code. Any other
     * status leaves the amount, the total and their colour unset, and the caption stays as
     * onCreate set it. Both cases format the getAddedWallet value, and only the sign changes.
     */
    private void applyStatusStyle(int walletStatus) {
        switch (walletStatus) {
            case 1:
                amountText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.color_app_wallet_added, null));
                if (languageModel!=null)
                    amountTagText.setText(languageModel.text_added_amount);
                    else
                amountTagText.setText(getResources().getString(R.string.text_added_amount));

                amountText.setText("+" + apiManager.amountFormat.format(walletHistory.getAddedWallet()) + " " + walletHistory.getToCurrencyCode());
                totalWalletAmountText.setText(apiManager.amountFormat.format(walletHistory.getTotalWalletAmount())+ " " + walletHistory.getToCurrencyCode());


                break;
            case 2:
                amountText.setTextColor(ResourcesCompat.getColor(getResources(), R.color.color_app_wallet_deduct, null));

                if (languageModel!=null)
                    amountTagText.setText(languageModel.text_deducted_amount);
                else
                    amountTagText.setText(getResources().getString(R.string.text_deducted_amount));

                amountText.setText("-" + apiManager.amountFormat.format(walletHistory.getAddedWallet()) + " " + walletHistory.getFromCurrencyCode());
                totalWalletAmountText.setText(apiManager.amountFormat.format(walletHistory.getTotalWalletAmount())+ " " + walletHistory.getFromCurrencyCode());

                break;
        }
    }

    @Override
    public void onNavigationClick() {
        onBackPressed();
    }

    @Override
    public void onAdminApproved() {
        openDrawerWithDriverMode();
    }

    /**
     * Shows the internet dialog while offline and removes it once the connection returns.
     */
    @Override
    public void onInternetStatusChanged(boolean isConnected) {
        if (isConnected)
            dismissInternetDialog();
        else
            showInternetDialog();

    }

    @Override
    public void onAdminDeclined() {

        resetModeAndOpenDrawer();
    }

    @Override
    public void onGpsStatusChanged(boolean isGpsOn) {
        if (isGpsOn)
            dismissGpsDialog();
        else
            showGpsDialog();

    }

    /**
     * Slides in the reverse direction of the animation used when WalletHistoryActivity opened this
     * screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {

    }
}
