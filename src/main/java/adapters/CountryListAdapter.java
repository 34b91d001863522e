/*
 * Displays CountryList entries in a RecyclerView, using the item_country_code row for phone code
 * and country name, and lets callers filter by a prefix of the country name. The filter is made
 * once, on the first getFilter call, from a copy of the list held then. Each filtering pass
 * compares against that copy, and its result becomes the list the adapter binds and returns from
 * getCountryLists.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;
import com.teldalio.driver.models.datamodels.CountryList;

import java.util.ArrayList;

public class CountryListAdapter extends RecyclerView.Adapter<CountryListAdapter
        .CountryListViewHolder> implements Filterable {

    private Filter filter;

    private ArrayList<CountryList> countryLists;

    public CountryListAdapter(ArrayList<CountryList> countryLists) {
        this.countryLists = countryLists;
    }

    @Override
    public Filter getFilter() {
        // Later calls return the same filter, so the copy it holds is not refreshed if
        // countryLists changes afterward.
        if (filter == null)
            filter = new CountryListFilter(countryLists);
        return filter;
    }

    @Override
    public int getItemCount() {
        return countryLists.size();
    }

    public ArrayList<CountryList> getCountryLists() {
        return countryLists;
    }

    @Override
    public void onBindViewHolder(CountryListViewHolder holder, int position) {

        // The position indexes the current list, which after filtering is the filtered result.
        holder.codeDigit.setText(countryLists.get(position).getCountryPhoneCode());

        holder.countryName.setText(countryLists.get(position).getCountryName());

    }

    @Override
    public CountryListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_code, parent, false);
        return new CountryListViewHolder(v);
    }

    private class CountryListFilter extends Filter {

        private final ArrayList<CountryList> originalCountryLists;

        public CountryListFilter(ArrayList<CountryList> originalCountryList) {

            this.originalCountryLists = new ArrayList<>();

            synchronized (this) {
                originalCountryLists.addAll(originalCountryList);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String charText = constraint.toString();

            FilterResults results = new FilterResults();

            if (charText != null && charText.length() > 0) {
                ArrayList<CountryList> filteredList = new ArrayList<>();
                for (CountryList country : originalCountryLists) {
                    // Both sides are upper-cased before the prefix test, so "uni" and "UNI" both
                    // match "United Kingdom".
                    if (country.getCountryName().toUpperCase().startsWith(charText.toUpperCase())) {
                        filteredList.add(country);
                    }
                }
                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                // Empty input yields the full copy with its size as the count, so an empty copy
                // counts as zero and publishResults skips it.
                synchronized (this) {
                    results.values = originalCountryLists;
                    results.count = originalCountryLists.size();
                }
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results.count != 0) {
                // Runs on the UI thread after filtering. Only a non-zero count replaces the list
                // and calls notifyDataSetChanged to rebind every row.
                countryLists = ((ArrayList<CountryList>) results.values);
                notifyDataSetChanged();
            }
        }
    }

    protected class CountryListViewHolder extends RecyclerView.ViewHolder {

        TextView codeDigit;

        TextView countryName;

        View divider;

        public CountryListViewHolder(View itemView) {
            super(itemView);

            codeDigit = (TextView) itemView.findViewById(R.id.tvCountryCodeDigit);
            countryName = (TextView) itemView.findViewById(R.id.tvCountryName);
            divider = itemView.findViewById(R.id.viewDiveCountry);

        }

    }
}
