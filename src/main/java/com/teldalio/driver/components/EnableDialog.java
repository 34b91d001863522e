/*
 * A two-button dialog that cannot be cancelled, so only its buttons close it. Both buttons dismiss
 * it and then hand off to the subclass's matching handler. BaseActivity builds its GPS and
 * internet prompts from it, so back or an outside tap cannot skip them.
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

/**
 * Yes/no dialog that cannot be cancelled. leftLabel goes to the disable button and rightLabel to
 * the enable button.
 */
public abstract class EnableDialog extends Dialog implements View.OnClickListener {
    private final MyFontTextView messageView;
    private final MyFontButton disableButton;
    private final MyFontButton enableButton;
    /**
     * Public so subclasses can read the session store for the same context.
     */
    public PreferenceManager preferenceStore;

    public EnableDialog(Context context, CharSequence message, String leftLabel, String rightLabel) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_custom_enable);
        messageView = (MyFontTextView) findViewById(R.id.tvDialogMessageEnable);
        disableButton = (MyFontButton) findViewById(R.id.btnDisable);
        disableButton.setText(leftLabel);
        enableButton = (MyFontButton) findViewById(R.id.btnEnable);
        enableButton.setText(rightLabel);
        messageView.setText(message);
        disableButton.setOnClickListener(this);
        enableButton.setOnClickListener(this);
        preferenceStore = PreferenceManager.getInstance(context);
        // Widening the window to match the parent and clearing its background lets the layout's
        // own shape fill the screen width.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With cancel disabled no cancel listener ever fires; every close goes through onClick.
        setCancelable(false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnEnable:
                // Dismisses before the handler runs, so the handler sees the dialog already
                // closed.
                dismiss();
                onEnableClicked();
                break;
            case R.id.btnDisable:
                // Same order as the enable branch; in BaseActivity's prompts this handler calls
                // finishAffinity.
                dismiss();
                onDisableClicked();
                break;
        }
    }

    public abstract void onEnableClicked();


    public abstract void onDisableClicked();
}
