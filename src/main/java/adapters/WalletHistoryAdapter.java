/*
 * Binds each WalletHistory to a row. Its server creation time is parsed and shown as a separate
 * date and time, its description is shown as it is, and its amount gets a sign, currency code and
 * colour chosen by its wallet status. All formats come from the ApiManager singleton, so they are
 * shared with the rest of the app.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;
import com.teldalio.driver.models.datamodels.WalletHistory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import api.ApiManager;
import app.util.AppLogger;

/**
 * The wallet history's rows: date and time of each entry, its description and its amount, added
 * (status 1, "+" in the to-currency) or deducted (status 2, "-" in the from-currency), as
 * WalletDetailActivity shows one entry.
 */
public class WalletHistoryAdapter extends RecyclerView.Adapter<WalletHistoryAdapter.WalletViewHolder> {

    private final Context context;
    private final ArrayList<WalletHistory> walletHistories;
    private final ApiManager apiManager = ApiManager.getInstance();

    public WalletHistoryAdapter(Context context, ArrayList<WalletHistory> walletHistories) {
        this.context = context;
        this.walletHistories = walletHistories;
    }

    @Override
    public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WalletViewHolder(LayoutInflater.from(context).inflate(R.layout.item_wallet_history, parent, false));
    }

    @Override
    public void onBindViewHolder(WalletViewHolder holder, int position) {
        WalletHistory walletHistory = walletHistories.get(position);
        try {
            // Creation time comes from the server in UTC
            apiManager.serverDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = apiManager.serverDateFormat.parse(walletHistory.getCreatedAt());
            holder.date.setText(apiManager.dateFormat.format(date));
            holder.time.setText(apiManager.timeFormat.format(date));
        } catch (ParseException e) {
            AppLogger.logException(WalletHistoryAdapter.class.getSimpleName(), e);
        }
        holder.description.setText(walletHistory.getWalletDescription());
        // Only status 1 counts as added; any other value, 2 included, takes the deducted sign,
        // currency and colour.
        boolean isAdded = walletHistory.getWalletStatus() == 1;
        // For example, an added 1234.5 with to-currency USD reads "+1,234.50 USD"; a deduction
        // shows the from-currency code instead.
        holder.amount.setText((isAdded ? "+" : "-") + apiManager.amountFormat.format(walletHistory.getAddedWallet())
                + " " + (isAdded ? walletHistory.getToCurrencyCode() : walletHistory.getFromCurrencyCode()));
        // The colour is set on every bind in both cases, so a recycled row never keeps its former
        // entry's colour.
        holder.amount.setTextColor(ContextCompat.getColor(context, isAdded ? R.color.color_app_wallet_added : R.color.color_app_wallet_deduct));
    }

    @Override
    public int getItemCount() {
        return walletHistories.size();
    }

    static class WalletViewHolder extends RecyclerView.ViewHolder {
        final TextView date, time, description, amount;

        WalletViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tvTransactionDate);
            time = itemView.findViewById(R.id.tvTransactionTime);
            description = itemView.findViewById(R.id.tvDescription);
            amount = itemView.findViewById(R.id.tvAmount);
        }
    }
}
