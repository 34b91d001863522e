/*
 * Fills the navigation drawer with one row per entry of the drawer_menu_item array, paired by
 * position with an icon from drawer_menu_icons. Titles are translated through a LanguageModel
 * parsed from JSON kept in PreferenceManager, when that JSON yields one. Callers mark rows through
 * addHiddenItem and removeHiddenItem. A marked row shows a dot, and a marked bank detail row is
 * collapsed. Marks are matched against the text actually shown, so they must use the translated
 * title when a LanguageModel is loaded.
 */
package adapters;

import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.PreferenceManager;
import com.google.gson.Gson;
import com.teldalio.driver.MainDrawerActivity;
import com.teldalio.driver.R;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import java.util.ArrayList;

public class DrawerMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null when the stored language JSON gives no object. In that case, titles and the bank detail
     * check fall back to resource strings.
     */
    LanguageModel languageModel;
    /**
     * A plain list, so the same title can be added more than once and each add needs its own
     * remove.
     */
    private final ArrayList<String> hiddenItems;
    private final TypedArray titles;

    private final PreferenceManager preferences;
    private final TypedArray icons;

    private final MainDrawerActivity activity;

    public DrawerMenuAdapter(MainDrawerActivity activity) {
        hiddenItems = new ArrayList<>();

        // Both arrays are read at the same position, so they must list items in the same order;
        // the item count comes from titles alone.
        titles = activity.getResources().obtainTypedArray(R.array.drawer_menu_item);
        icons = activity.getResources().obtainTypedArray(R.array.drawer_menu_icons);
        this.activity = activity;

        preferences = PreferenceManager.getInstance(activity);
        // Parsed once here, so a language stored later is not seen until a new adapter is built.
        languageModel = new Gson().fromJson(preferences.getLanguageJson(), LanguageModel.class);


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer, parent, false);
        return new DrawerViewHolder(v);
    }


    @Override
    public int getItemCount() {
        return titles.length();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // The cast holds because onCreateViewHolder only ever returns a DrawerViewHolder.
        DrawerViewHolder holder = (DrawerViewHolder) viewHolder;

        // Without languageModel the title is shown as stored. Known titles are matched against
        // their resource strings and replaced by text from languageModel. Any other title is
        // shown as stored.
        if (languageModel == null) {
            holder.titleView.setText(titles.getString(position));
        } else if (TextUtils.equals(activity.getResources().getString(R.string.text_profile),
                titles.getString(position))) {
            holder.titleView.setText(languageModel.text_profile);

        } else if (TextUtils.equals(activity.getResources().getString(R.string.text_history),
                titles.getString(position))) {
            holder.titleView.setText(languageModel.text_history);

        } else if (TextUtils.equals(activity.getResources().getString(R.string.text_Document),
                titles.getString(position))) {
            holder.titleView.setText(languageModel.text_Document);

        } else if (TextUtils.equals(activity.getResources().getString(R.string.text_referral),
                titles.getString(position))) {
            holder.titleView.setText(languageModel.text_referral);

        } else if (TextUtils.equals(activity.getResources().getString(R.string.text_settings),
                titles.getString(position))) {
            holder.titleView.setText(languageModel.text_settings);

        } else if (TextUtils.equals(activity.getResources().getString(R.string.text_earning),
                titles.getString(position))) {
            holder.titleView.setText(languageModel.text_earning);

        } else if (TextUtils.equals(activity.getResources().getString(R.string.text_payments),
                titles.getString(position))) {
            holder.titleView.setText(languageModel.text_payments);

        } else if (TextUtils.equals(activity.getResources().getString(R.string.text_contact_us),
                titles.getString(position))) {
            holder.titleView.setText(languageModel.text_contact_us);

        } else if (TextUtils.equals(activity.getResources().getString(R.string.text_bank_detail),
                titles.getString(position))) {
            holder.titleView.setText(languageModel.text_bank_detail);

        } else {
            holder.titleView.setText(titles.getString(position));
        }

        // A missing icon entry yields resource id 0 through the default argument.
        holder.iconView.setImageResource(icons.getResourceId(position, 0));

        // Checks the text just set, so the dot follows the translated title rather than the array
        // entry.
        holder.dotView.setVisibility(hiddenItems.contains(holder.titleView.getText().toString()) ? View.VISIBLE : View.GONE);

        // A flagged bank detail item is collapsed to zero size
        ViewGroup.LayoutParams layoutParams;

        // The bank detail row is recognised by the translated text when a LanguageModel is loaded,
        // and by the resource string otherwise.
        if (languageModel != null) {
            if (TextUtils.equals(languageModel.text_bank_detail, holder.titleView.getText().toString())
                    && hiddenItems.contains(holder.titleView.getText().toString())) {
                layoutParams = holder.itemView.getLayoutParams();
                layoutParams.width = 0;
                layoutParams.height = 0;
                holder.itemView.setVisibility(View.GONE);
            } else {
                // Restoring width and height is needed because a recycled holder may have been
                // collapsed to zero for the bank detail row.
                layoutParams = holder.itemView.getLayoutParams();
                layoutParams.width = activity.getResources().getDimensionPixelOffset(R.dimen.menu_img_width);
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.itemView.setVisibility(View.VISIBLE);
            }
        } else {
            if (TextUtils.equals(activity.getResources().getString(R.string.text_bank_detail),
                    holder.titleView.getText().toString()) && hiddenItems.contains(holder.titleView.getText().toString())) {
                layoutParams = holder.itemView.getLayoutParams();
                layoutParams.width = 0;
                layoutParams.height = 0;
                holder.itemView.setVisibility(View.GONE);


            } else {
                layoutParams = holder.itemView.getLayoutParams();
                layoutParams.width = activity.getResources().getDimensionPixelOffset(R.dimen.menu_img_width);
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.itemView.setVisibility(View.VISIBLE);
            }
        }
        // Setting the params again makes the view request a new layout with the changed size.
        holder.itemView.setLayoutParams(layoutParams);

    }

    /**
     * Removes one matching entry. The drawer changes only once the caller rebinds, since no notify
     * is issued here.
     */
    public void removeHiddenItem(String item) {
        hiddenItems.remove(item);
    }

    /**
     * Takes the title as displayed; like removal, this issues no notify.
     */
    public void addHiddenItem(String item) {
        hiddenItems.add(item);
    }

    protected class DrawerViewHolder extends RecyclerView.ViewHolder {


        MyFontTextView titleView;

        ImageView iconView;

        ImageView dotView;

        public DrawerViewHolder(View v) {
            super(v);

            titleView = (MyFontTextView) v.findViewById(R.id.tvDrawerItemTitle);
            iconView = (ImageView) v.findViewById(R.id.ivDrawerItemIcon);
            dotView = (ImageView) v.findViewById(R.id.ivDot);

        }

    }

}
