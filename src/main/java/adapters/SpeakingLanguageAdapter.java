/*
 * Binds each Language to a check box showing its name and selected flag. Ticking or unticking
 * writes the flag back into that same Language object, so the caller reads the choices from the
 * list it passed in.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;
import com.teldalio.driver.models.datamodels.Language;

import java.util.ArrayList;

/**
 * The languages a driver can speak, one check box each; ticking a row selects its language.
 */
public class SpeakingLanguageAdapter extends RecyclerView.Adapter<SpeakingLanguageAdapter.LanguageViewHolder> {

    private final Context context;
    /**
     * Shared with the caller; the selected flags in it change as the user ticks rows.
     */
    private final ArrayList<Language> languages;

    public SpeakingLanguageAdapter(Context context, ArrayList<Language> languages) {
        this.context = context;
        this.languages = languages;
    }

    @Override
    public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LanguageViewHolder(LayoutInflater.from(context).inflate(R.layout.item_speaking_language, parent, false));
    }

    @Override
    public void onBindViewHolder(LanguageViewHolder holder, int position) {
        Language language = languages.get(position);
        // the old listener goes first, so restoring a recycled row's state leaves its former language alone
        holder.languageBox.setOnCheckedChangeListener(null);
        holder.languageBox.setText(language.getName());
        // The state is set before the new listener exists, so binding by itself never writes to
        // any Language.
        holder.languageBox.setChecked(language.isSelected());
        // The lambda captures this binding's language, so a tick changes only the entry the row
        // now shows.
        holder.languageBox.setOnCheckedChangeListener((box, isChecked) -> language.setSelected(isChecked));
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    static class LanguageViewHolder extends RecyclerView.ViewHolder {

        final CheckBox languageBox;

        LanguageViewHolder(View itemView) {
            super(itemView);
            languageBox = itemView.findViewById(R.id.cbSpeakingLanguage);
        }
    }
}
