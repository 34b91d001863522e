/*
 * Builds a non-cancelable yes/no dialog from the constructor's title, message and button labels,
 * and routes each button to an abstract callback. The dialog never dismisses itself, so each
 * callback must close it. Back presses and outside taps leave it open.
 */
package com.teldalio.driver.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.teldalio.driver.R;

import app.util.PreferenceManager;

public abstract class ConfirmDialog extends Dialog implements View.OnClickListener {
    private final MyAppTitleFontTextView titleView;
    private final MyFontTextView messageView;
    public MyFontButton yesButton;
    public MyFontButton noButton;
    public PreferenceManager preferenceStore;

    /**
     * The window is made full width with a transparent background, so only the layout's own
     * background is drawn.
     */
    public ConfirmDialog(Context context, String title, String message, String yesBtnLabel, String noBtnLabel) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_big_label);
        titleView = (MyAppTitleFontTextView) findViewById(R.id.tvDialogLabel);
        messageView = (MyFontTextView) findViewById(R.id.tvDialogMessage);
        yesButton = (MyFontButton) findViewById(R.id.btnYes);
        yesButton.setText(yesBtnLabel);
        noButton = (MyFontButton) findViewById(R.id.btnNo);
        noButton.setText(noBtnLabel);
        noButton.setOnClickListener(this);
        yesButton.setOnClickListener(this);
        titleView.setText(title);
        messageView.setText(message);
        preferenceStore = PreferenceManager.getInstance(context);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
    }

    /**
     * Dispatches by view id; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnYes:
                onYesClicked();
                break;
            case R.id.btnNo:
                onNoClicked();
                break;
        }
    }

    public abstract void onYesClicked();


    public abstract void onNoClicked();


}
