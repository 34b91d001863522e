/*
 * Binds each TripsEarning to a row with its unique id, a payment label, its total and the
 * provider's service fees. The last two go through one currency format, built from the stored
 * currency code when the adapter is created.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;
import com.teldalio.driver.models.datamodels.TripsEarning;

import java.text.NumberFormat;
import java.util.List;

import api.ApiManager;
import app.util.AppUtils;
import app.util.PreferenceManager;

/**
 * The day's trips on the earning screen: number, payment (cash or card), fare and the driver's
 * earning.
 */
public class TripsAdapter extends RecyclerView.Adapter<TripsAdapter.TripViewHolder> {

    private final Context context;
    private final List<TripsEarning> trips;
    private final NumberFormat currencyFormat;

    public TripsAdapter(Context context, List<TripsEarning> trips) {
        this.context = context;
        this.trips = trips;
        // Read once, so every row uses the currency of the code stored at that moment; an unknown
        // code leaves the format's default currency.
        currencyFormat = ApiManager.getInstance().getCurrencyFormat(PreferenceManager.getInstance(context).getCurrencyCode());
    }

    @Override
    public TripViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TripViewHolder(LayoutInflater.from(context).inflate(R.layout.item_trip_earning, parent, false));
    }

    @Override
    public void onBindViewHolder(TripViewHolder holder, int position) {
        TripsEarning trip = trips.get(position);
        holder.tripNumber.setText(String.valueOf(trip.getUniqueId()));
        // Payment mode 1 reads as cash; every other value, such as 0 or 2, shows the card label.
        holder.payment.setText(AppUtils.getText(context, trip.getPaymentMode() == 1 ? "text_cash" : "text_card"));
        holder.total.setText(currencyFormat.format(trip.getTotal()));
        // The profit column is the provider's service fees, not the fare: with USD stored, a 20.00
        // fare with 15.00 in fees shows $20.00 as the total and $15.00 here.
        holder.profit.setText(currencyFormat.format(trip.getProviderServiceFees()));
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    static class TripViewHolder extends RecyclerView.ViewHolder {
        final TextView tripNumber, payment, total, profit;

        TripViewHolder(View itemView) {
            super(itemView);
            tripNumber = itemView.findViewById(R.id.tvEarningTripNumber);
            payment = itemView.findViewById(R.id.tvEarningPayment);
            total = itemView.findViewById(R.id.tvEarningTotal);
            profit = itemView.findViewById(R.id.tvEarningProfit);
        }
    }
}
