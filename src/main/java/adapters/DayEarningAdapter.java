/*
 * Builds each table row at bind time from one inner list: every entry becomes a cell showing its
 * amount at equal width, and its title is kept only as the cell's content description.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;
import com.teldalio.driver.models.datamodels.EarningData;

import java.util.ArrayList;

/**
 * The earning table: a row per group, a column per entry showing its amount (the columns' titles
 * head the table).
 */
public class DayEarningAdapter extends RecyclerView.Adapter<DayEarningAdapter.RowViewHolder> {

    private final ArrayList<ArrayList<EarningData>> rows;

    public DayEarningAdapter(ArrayList<ArrayList<EarningData>> rows) {
        this.rows = rows;
    }

    @Override
    public RowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder((LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day_earning, parent, false));
    }

    @Override
    public void onBindViewHolder(RowViewHolder holder, int position) {
        // A recycled row still holds the cells of its former group, so they are removed before the
        // new ones go in.
        holder.row.removeAllViews();
        for (EarningData entry : rows.get(position)) {
            TextView cell = new TextView(holder.row.getContext());
            cell.setText(entry.getPrice());
            cell.setContentDescription(entry.getTitle());
            // Width 0 with weight 1 shares the row equally, so a group of three entries gives each
            // cell a third of the width.
            holder.row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class RowViewHolder extends RecyclerView.ViewHolder {
        final LinearLayout row;

        RowViewHolder(LinearLayout itemView) {
            super(itemView);
            row = itemView;
        }
    }
}
