/*
 * Shows City entries in a RecyclerView, one row per city with its full name, and narrows the list
 * by a typed prefix. The first getFilter call copies the current list into a CityFilter. Each
 * filter pass matches against that copy and, when something matches, replaces the shown list with
 * the result and redraws. Because the copy is taken once, cities added to the passed list after
 * that first call never appear in filter results.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.datamodels.City;

import java.util.ArrayList;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter
        .CityViewHolder> implements Filterable {

    private Filter filter;

    /**
     * The list currently shown. It starts as the caller's list and is replaced by each non-empty
     * filter result, so getCities may return a filtered list.
     */
    private ArrayList<City> cities;

    public CityAdapter(ArrayList<City> citiesList) {
        this.cities = citiesList;
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new CityFilter(cities);
        return filter;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    public ArrayList<City> getCities() {
        return cities;
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        City city = cities.get(position);
        holder.cityName.setText(city.getFullCityName());

    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_name_code, parent, false);
        return new CityViewHolder(v);
    }

    private class CityFilter extends Filter {

        private final ArrayList<City> originalCities;

        public CityFilter(ArrayList<City> originalCityList) {

            // A private copy, so later changes to the displayed list don't alter what the filter
            // searches.
            this.originalCities = new ArrayList<>();

            synchronized (this) {
                originalCities.addAll(originalCityList);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            String charText = constraint.toString();

            FilterResults results = new FilterResults();

            if (charText.length() > 0) {
                ArrayList<City> filteredList = new ArrayList<>();
                for (City city : originalCities) {
                    // Case-insensitive prefix match: typing "ne" keeps "New York", since "NEW
                    // YORK" starts with "NE", but drops "Athens" although it contains "ne".
                    if (city.getFullCityName().toUpperCase().startsWith(charText.toUpperCase())) {
                        filteredList.add(city);
                    }
                }
                results.count = filteredList.size();
                results.values = filteredList;
            } else {
                synchronized (this) {
                    // An empty constraint publishes the whole copy, and the adapter then shows
                    // this same list object.
                    results.values = originalCities;
                    results.count = originalCities.size();
                }
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // A count of zero leaves the previous list on screen, so a prefix with no match keeps
            // showing the last matching rows instead of an empty list.
            if (results.count != 0) {
                cities = ((ArrayList<City>) results.values);
                notifyDataSetChanged();
            }
        }
    }

    protected class CityViewHolder extends RecyclerView.ViewHolder {

        MyFontTextView cityName;

        View divider;

        public CityViewHolder(View itemView) {
            super(itemView);

            cityName = (MyFontTextView) itemView.findViewById(R.id.tvItemCountryName);
            divider = itemView.findViewById(R.id.viewDiveCity);

        }

    }
}
