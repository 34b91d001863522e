/*
 * Shows the entries of the language_name string array as a plain list, one row per entry, reusing
 * the item_city_name row layout.
 */
package adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;

public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter
        .LanguageViewHolder> {


    private final TypedArray languageNames;

    public LanguageAdapter(Context context) {

        // Read once at construction; the row count and each row's text come straight from this
        // array.
        languageNames = context.getResources().obtainTypedArray(R.array.language_name);

    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_city_name,
                parent, false);
        return new LanguageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {

        // The position maps directly to the array index, so the order on screen equals the order
        // in the resource.
        String language = languageNames.getString(position);
        holder.nameView.setText(language);


    }

    @Override
    public int getItemCount() {
        return languageNames.length();
    }


    class LanguageViewHolder extends RecyclerView.ViewHolder {


        TextView nameView;

        LanguageViewHolder(View itemView) {
            super(itemView);

            // The row's text view id comes from the city layout it shares.
            nameView = (TextView) itemView.findViewById(R.id.tvItemCityName);

        }

    }
}
