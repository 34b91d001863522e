/*
 * Builds a title-less, full-width dialog that lists languages in a RecyclerView. A tap on a row
 * looks up the name and code at that row's position in two string-array resources and hands both
 * to the subclass's onLanguageSelected. The dialog never dismisses itself, so the subclass must
 * close it after a choice.
 */
package com.teldalio.driver.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teldalio.driver.R;

import adapters.LanguageAdapter;
import app.util.AppUtils;
import io.RecyclerItemClickListener;
import listeners.OnItemClickListener;

/**
 * Lists the app's languages (R.array.language_name); a tap hands the row's name and its code from
 * R.array.language_code to onLanguageSelected.
 */
public abstract class LanguagePickerDialog extends Dialog {

    public LanguagePickerDialog(Context context) {
        super(context);
        // Android requires window features to be requested before any content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language_picker);
        ((MyAppTitleFontTextView) findViewById(R.id.tvDialogLabel)).setText(AppUtils.getText(context, "text_change_language"));
        // Both arrays are read at the same row position, so they must list the languages in the
        // same order.
        String[] names = context.getResources().getStringArray(R.array.language_name);
        String[] codes = context.getResources().getStringArray(R.array.language_code);
        RecyclerView languageList = findViewById(R.id.rcvLanguage);
        languageList.setLayoutManager(new LinearLayoutManager(context));
        languageList.setAdapter(new LanguageAdapter(context));
        languageList.addOnItemTouchListener(new RecyclerItemClickListener(context, languageList, new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap on the third row (position 2) passes names[2] and codes[2]. A position
                // beyond either array's end throws ArrayIndexOutOfBoundsException.
                onLanguageSelected(names[position], codes[position]);
            }

            // A long press does nothing.
            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
        // Stretches the dialog window to the full width of the screen.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    /**
     * @param name the language's name as listed
     * @param code its code, the one the preference store keeps
     */
    public abstract void onLanguageSelected(String name, String code);
}
