/*
 * Feeds an address dropdown from Places autocomplete. The filter sends the typed text with the
 * bounds as location bias and the country restriction, blocks until the answer arrives, and
 * replaces the adapter's items with the predictions. Rows and the chosen text show a prediction's
 * full text. After a pick, getPlaceId and fetchPlace turn the row into coordinates, and both
 * requests carry the autocomplete session token from CurrentTrip.
 */
package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.teldalio.driver.models.singleton.CurrentTrip;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.util.AppLogger;

/**
 * Address suggestions for an AutoCompleteTextView: what is typed goes to Places autocomplete, near
 * the bounds and in the country set, within the current autocomplete session.
 */
public class AutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private final PlacesClient placesClient;
    /**
     * Read each time a query is built on the filter's thread, so a new value applies from the next
     * filtering pass.
     */
    private RectangularBounds bounds;
    private String country;

    public AutocompleteAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        placesClient = Places.createClient(context);
    }

    public void setBounds(RectangularBounds bounds) {
        this.bounds = bounds;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Reads the adapter's current items, so the position must come from the list now shown; a
     * later filtering pass can replace them.
     */
    public String getPlaceId(int position) {
        return getItem(position).getPlaceId();
    }

    /** Fetches the place's position; the callback runs on the main thread, a failure is logged. */
    public void fetchPlace(String placeId, OnSuccessListener<FetchPlaceResponse> callback) {
        // Asks for a single field, the coordinates, and reuses the predictions' session token so
        // the fetch belongs to the same autocomplete session.
        FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, Collections.singletonList(Place.Field.LAT_LNG))
                .setSessionToken(CurrentTrip.getInstance().getAutocompleteSessionToken()).build();
        placesClient.fetchPlace(request).addOnSuccessListener(callback)
                .addOnFailureListener(e -> AppLogger.logException(AutocompleteAdapter.class.getSimpleName(), e));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // Replaces the text that super set from the item's toString with the full description;
        // null passes no style span.
        row.setText(getItem(position).getFullText(null));
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            /**
             * Waits for the answer. This runs on the filter's worker thread, or on the main thread
             * where the host filters synchronously (Robolectric), so Tasks.await cannot be used.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // With no text the results stay empty, with null values and a zero count, so
                // publishing clears the list.
                if (constraint == null) return results;
                FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                        .setQuery(constraint.toString()).setLocationBias(bounds).setCountry(country)
                        .setSessionToken(CurrentTrip.getInstance().getAutocompleteSessionToken()).build();
                Task<FindAutocompletePredictionsResponse> answer = placesClient.findAutocompletePredictions(request);
                CountDownLatch done = new CountDownLatch(1);
                // Runnable::run runs the completion listener on whichever thread finishes the task
                // instead of posting it to the main thread, so the latch is released even when the
                // main thread itself is the one waiting here.
                answer.addOnCompleteListener(Runnable::run, task -> done.countDown());
                try {
                    done.await();
                } catch (InterruptedException e) {
                    AppLogger.logException(AutocompleteAdapter.class.getSimpleName(), e);
                    // An interrupted wait gives up with empty results rather than reading an
                    // unfinished task.
                    return results;
                }
                if (answer.isSuccessful()) {
                    List<AutocompletePrediction> predictions = answer.getResult().getAutocompletePredictions();
                    results.values = predictions;
                    results.count = predictions.size();
                } else {
                    // A failed request is logged and yields empty results, which clears any
                    // earlier suggestions.
                    AppLogger.logException(AutocompleteAdapter.class.getSimpleName(), answer.getException());
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Notification is off while the list is cleared and refilled, so the dropdown sees
                // one change at the end instead of one per call.
                setNotifyOnChange(false);
                clear();
                if (results.values != null) addAll((List<AutocompletePrediction>) results.values);
                notifyDataSetChanged();
            }

            /** The text a chosen suggestion puts into the field. */
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((AutocompletePrediction) resultValue).getFullText(null);
            }
        };
    }
}
