/*
 * Shows each Analytic as a tile with its value text above its title text, one tile per list entry,
 * in list order.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;
import com.teldalio.driver.models.datamodels.Analytic;

import java.util.ArrayList;

/**
 * The earning screen's analytic tiles: a value over its title.
 */
public class AnalyticAdapter extends RecyclerView.Adapter<AnalyticAdapter.AnalyticViewHolder> {

    /**
     * Held by reference, so the screen that passes the list can fill it later and notify the
     * adapter; the item count follows its current size.
     */
    private final ArrayList<Analytic> analytics;

    public AnalyticAdapter(ArrayList<Analytic> analytics) {
        this.analytics = analytics;
    }

    @Override
    public AnalyticViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AnalyticViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_analytic, parent, false));
    }

    @Override
    public void onBindViewHolder(AnalyticViewHolder holder, int position) {
        // Both texts come from the same entry at this position, and a recycled tile gets both
        // overwritten, so nothing from its former entry remains.
        holder.value.setText(analytics.get(position).getValue());
        holder.title.setText(analytics.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return analytics.size();
    }

    static class AnalyticViewHolder extends RecyclerView.ViewHolder {
        final TextView value, title;

        AnalyticViewHolder(View itemView) {
            super(itemView);
            value = itemView.findViewById(R.id.tvAnalyticValue);
            title = itemView.findViewById(R.id.tvAnalyticTitle);
        }
    }
}
