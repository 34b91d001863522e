/*
 * Shows a single message with a close button labelled from the saved language JSON or a string
 * resource. Pressing the button calls the abstract onCloseClicked, and the dialog does not close
 * itself. It cannot be cancelled with back or an outside tap.
 */
package com.teldalio.driver.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.teldalio.driver.R;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import app.util.PreferenceManager;

public abstract class ErrorDialog extends Dialog implements View.OnClickListener {
    private final MyFontTextView messageView;
    private final MyFontButton closeButton;
    public PreferenceManager preferenceStore;
    LanguageModel language;

    /**
     * The dim amount of zero leaves the screen behind undarkened, and the transparent background
     * shows only the layout's own drawing.
     */
    public ErrorDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notification_window);
        messageView = (MyFontTextView) findViewById(R.id.tvNotifyMessage);
        closeButton = (MyFontButton) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);
        messageView.setText(message);
        preferenceStore = PreferenceManager.getInstance(context);
        Gson gson = new Gson();
        String languageJson = preferenceStore.getLanguageJson();
        language = gson.fromJson(languageJson, LanguageModel.class);
        if(language!=null){
            closeButton.setText(language.text_close);
        }else {
            closeButton.setText(context.getResources().getString(R.string.text_close));
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        getWindow().setDimAmount(0F);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }

    /**
     * Every click delivered here, which in this class means only the close button, goes to
     * onCloseClicked without dismissing.
     */
    @Override
    public void onClick(View view) {
        onCloseClicked();
    }

    public abstract void onCloseClicked();

}
