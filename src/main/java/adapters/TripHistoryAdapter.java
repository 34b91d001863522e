/*
 * Shows one list that mixes date headers and trips. headerPositions decides each position's view
 * type, so headers and trips get their own layouts and holders, while both read from the same
 * items list. A header shows its entry's create time. A trip shows its label and unique id, its
 * total in the stored currency and its two addresses, and a tap starts TripHistoryDetailActivity
 * with the trip's id and unit.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;
import com.teldalio.driver.TripHistoryDetailActivity;
import com.teldalio.driver.models.datamodels.TripHistory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.TreeSet;

import api.ApiManager;
import app.util.AppUtils;
import app.util.PreferenceManager;

/**
 * The trip history's rows: a date header at each position of headerPositions (its create time
 * holds the header text), else a trip with its number, fare and addresses; a tap on a trip opens
 * its detail.
 */
public class TripHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0, TYPE_TRIP = 1;

    private final Context context;
    private final ArrayList<TripHistory> items;
    /**
     * The positions index into items, so items must hold an entry at each of them for the header
     * text; getItemCount counts headers and trips together.
     */
    private final TreeSet<Integer> headerPositions;
    private final NumberFormat currencyFormat;

    public TripHistoryAdapter(Context context, ArrayList<TripHistory> items, TreeSet<Integer> headerPositions) {
        this.context = context;
        this.items = items;
        this.headerPositions = headerPositions;
        // Built once from the currency code stored at construction; a code stored later shows only
        // in a new adapter.
        currencyFormat = ApiManager.getInstance().getCurrencyFormat(PreferenceManager.getInstance(context).getCurrencyCode());
    }

    @Override
    public int getItemViewType(int position) {
        // Any position not in the set is a trip: with headers at 0 and 3, positions 1, 2 and 4
        // bind as trips.
        return headerPositions.contains(position) ? TYPE_HEADER : TYPE_TRIP;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.item_trip_history_header, parent, false));
        }
        return new TripViewHolder(inflater.inflate(R.layout.item_trip_history, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TripHistory item = items.get(position);
        // The holder's class follows the view type chosen for this position, so the cast below
        // only meets trip holders.
        if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).date.setText(item.getUserCreateTime());
            return;
        }
        TripViewHolder tripHolder = (TripViewHolder) holder;
        tripHolder.tripId.setText(AppUtils.getText(context, "text_trip_id") + item.getUniqueId());
        tripHolder.total.setText(currencyFormat.format(item.getTotal()));
        tripHolder.source.setText(item.getSourceAddress());
        tripHolder.destination.setText(item.getDestinationAddress());
        // Set again on every bind, so a recycled row opens the trip it now shows and not its
        // former one.
        tripHolder.itemView.setOnClickListener(view -> {
            Intent intent = new Intent(context, TripHistoryDetailActivity.class);
            intent.putExtra("trip_id", item.getId());
            intent.putExtra("unit", item.getUnit());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView date;

        HeaderViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.tvHistoryDate);
        }
    }

    static class TripViewHolder extends RecyclerView.ViewHolder {
        final TextView tripId, total, source, destination;

        TripViewHolder(View itemView) {
            super(itemView);
            tripId = itemView.findViewById(R.id.tvHistoryTripId);
            total = itemView.findViewById(R.id.tvHistoryTotal);
            source = itemView.findViewById(R.id.tvHistorySource);
            destination = itemView.findViewById(R.id.tvHistoryDestination);
        }
    }
}
