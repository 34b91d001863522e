/*
 * Lists Country entries in a RecyclerView, each row showing the phone code and the country name,
 * and lets the list be narrowed by the start of the country name. getFilter builds one
 * CountryFilter on its first call, from a copy of the list held at that moment. The filter builds
 * the matching list on a worker thread, and its publish step on the UI thread replaces the shown
 * list and triggers a full rebind.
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
import com.teldalio.driver.models.datamodels.Country;

import java.util.ArrayList;

public class CountryAdapter extends RecyclerView.Adapter<CountryAdapter
        .CountryViewHolder> implements Filterable {

    private Filter filter;

    /**
     * Replaced by filter results, so the positions passed to onBindViewHolder and the list
     * returned by getCountries refer to the filtered list, not the constructor's list.
     */
    private ArrayList<Country> countries;

    public CountryAdapter(ArrayList<Country> countriesList) {
        this.countries = countriesList;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new CountryFilter(countries);
        return filter;
    }

    @Override
    public int getItemCount() {
        return countries.size();
    }

    public ArrayList<Country> getCountries() {
        return countries;
    }

    @Override
    public void onBindViewHolder(CountryViewHolder holder, int position) {

        // Both views are set on every bind because holders are recycled and would otherwise keep
        // the previous row's text.
        holder.codeDigit.setText(countries.get(position).getCountryphonecode());

        holder.countryName.setText(countries.get(position).getCountryname());

    }

    @Override
    public CountryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_country_code, parent, false);
        return new CountryViewHolder(v);
    }

    private class CountryFilter extends Filter {

        private final ArrayList<Country> originalCountries;

        public CountryFilter(ArrayList<Country> originalCountryList) {

            this.originalCountries = new ArrayList<>();

            synchronized (this) {
                originalCountries.addAll(originalCountryList);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String charText = constraint.toString();

            FilterResults results = new FilterResults();

            if (charText != null && charText.length() > 0) {
                ArrayList<Country> filteredList = new ArrayList<>();
                for (Country country : originalCountries) {
                    // Matching ignores case and looks only at the start of the name: "in" keeps
                    // "India" and "Indonesia" but not "Spain".
                    if (country.getCountryname().toUpperCase().startsWith(charText.toUpperCase())) {
                        filteredList.add(country);
                    }
                }
                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                synchronized (this) {
                    // With an empty query the whole copy is published, and the adapter ends up
                    // holding the filter's own list.
                    results.values = originalCountries;
                    results.count = originalCountries.size();
                }
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // No match leaves the current rows unchanged rather than clearing the list.
            if (results.count != 0) {
                countries = ((ArrayList<Country>) results.values);
                notifyDataSetChanged();
            }
        }
    }

    protected class CountryViewHolder extends RecyclerView.ViewHolder {

        TextView codeDigit;

        TextView countryName;

        View divider;

        public CountryViewHolder(View itemView) {
            super(itemView);

            codeDigit = (TextView) itemView.findViewById(R.id.tvCountryCodeDigit);
            countryName = (TextView) itemView.findViewById(R.id.tvCountryName);
            divider = itemView.findViewById(R.id.viewDiveCountry);

        }

    }
}
