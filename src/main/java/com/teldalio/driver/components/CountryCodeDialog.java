/*
 * Shows a searchable list in one of two modes, fixed at construction: plain countries or country
 * lists. Both adapters are built but only the one for the mode is attached. Search text is fed to
 * that adapter's filter. A tapped row reports its position together with the list the adapter
 * currently returns, and the subclass decides what happens next.
 */
package com.teldalio.driver.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.teldalio.driver.R;
import com.teldalio.driver.models.datamodels.Country;
import com.teldalio.driver.models.datamodels.CountryList;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import adapters.CountryAdapter;
import adapters.CountryListAdapter;

import app.util.PreferenceManager;

import listeners.OnItemClickListener;
import io.RecyclerItemClickListener;

import java.util.ArrayList;

public abstract class CountryCodeDialog extends Dialog {
    private final Context context;
    private final RecyclerView countryRecycler;
    private final MyFontEdittextView searchInput;
    private final CountryAdapter countryAdapter;
    private final CountryListAdapter countryListAdapter;
    private final ArrayList<Country> countries;
    private final ArrayList<CountryList> countryLists;
    /**
     * Picks which adapter gets the search text and which abstract callback fires on a tap.
     */
    private Boolean countryListMode;
    private final TextView titleView;
    MyFontButton addButton;
    public PreferenceManager preferenceStore;
    LanguageModel language;

    /**
     * The lists are handed to the adapters as given; the dialog builds no copies of them.
     */
    public CountryCodeDialog(Context context, final ArrayList<Country> countries, final ArrayList<CountryList> countryLists, boolean countryListMode) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_country_code);
        this.countries = countries;
        this.countryListMode = countryListMode;
        this.countryLists = countryLists;
        countryRecycler = (RecyclerView) findViewById(R.id.rcvCountryCode);
        searchInput = (MyFontEdittextView) findViewById(R.id.etCountrySearch);
        titleView = (TextView) findViewById(R.id.tvDialogTitle);
        addButton = (MyFontButton) findViewById(R.id.btnAddCity);
        countryRecycler.setLayoutManager(new LinearLayoutManager(context));
        countryListAdapter = new CountryListAdapter(countryLists);
        countryAdapter = new CountryAdapter(countries);
        if (countryListMode) {
            countryRecycler.setAdapter(countryListAdapter);
        } else {
            countryRecycler.setAdapter(countryAdapter);
        }
        this.context = context;
        preferenceStore = PreferenceManager.getInstance(context);
        Gson gson = new Gson();
        String languageJson = preferenceStore.getLanguageJson();
        language = gson.fromJson(languageJson, LanguageModel.class);
        // Labels come from the stored language JSON when it parses to an object, and otherwise
        // from string resources.
        if(language!=null){
            titleView.setText(language.text_country_codes);
            titleView.setText(language.text_hint_select_country);
            searchInput.setHint(language.text_enter_country_name);
            addButton.setText(language.text_add);
        }else {
            titleView.setText(context.getResources().getString(R.string.text_country_codes));
            titleView.setText(context.getResources().getString(R.string.text_hint_select_country));
            searchInput.setHint(context.getResources().getString(R.string.text_enter_country_name));
            addButton.setText(context.getResources().getString(R.string.text_add));
        }
        // Full width, with height following the list's content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * The listeners are attached in onCreate, which runs when the dialog is first shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke passes the whole current text to the active adapter's filter.
                if (countryListMode) {
                    if (countryListAdapter == null) {
                        return;
                    }
                    countryListAdapter.getFilter().filter(charSequence);
                }else{
                    if (countryAdapter == null) {
                        return;
                    }
                    countryAdapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        countryRecycler.addOnItemTouchListener(new RecyclerItemClickListener(context, countryRecycler, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (countryListMode) {
                    // The list is read from the adapter at tap time, so the position matches the
                    // rows the adapter is showing.
                    onCountryListItemSelected(position, countryListAdapter.getCountryLists());
                }else {
                    onCountrySelected(position, countryAdapter.getCountries());
                }

            }

            // Long presses are ignored.
            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));
    }


    /**
     * position indexes into the countries passed alongside it; the dialog stays open unless the
     * subclass dismisses it.
     */
    public abstract void onCountrySelected(int position, ArrayList<Country> countries);
    public abstract void onCountryListItemSelected(int position, ArrayList<CountryList> countryLists);
}
