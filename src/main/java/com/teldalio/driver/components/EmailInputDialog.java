package com.teldalio.driver.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.teldalio.driver.R;

/**
 * A dialog asking for one text (an e-mail, a password, an amount). Each button only calls its
 * abstract handler, so dismissing is up to the subclass.
 */
public abstract class EmailInputDialog extends Dialog implements View.OnClickListener {
    private final EditText input;

    /**
     * @param isTextVisible false hides what is typed, as for a password
     */
    public EmailInputDialog(Context context, String title, String positiveLabel, String negativeLabel, String hint,
                            boolean isTextVisible) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_email_input);
        ((MyAppTitleFontTextView) findViewById(R.id.tvDialogLabel)).setText(title);
        input = findViewById(R.id.etDialogInput);
        input.setHint(hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | (isTextVisible ? InputType.TYPE_TEXT_VARIATION_NORMAL : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        MyFontButton yesButton = findViewById(R.id.btnYes);
        yesButton.setText(positiveLabel);
        yesButton.setOnClickListener(this);
        MyFontButton noButton = findViewById(R.id.btnNo);
        noButton.setText(negativeLabel);
        noButton.setOnClickListener(this);
        setOnCancelListener(dialog -> onClose());
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /** For an amount: digits with an optional decimal point. */
    public void setInputTypeNumber() {
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnYes:
                onConfirm(input);
                break;
            case R.id.btnNo:
                onNoClicked();
                break;
        }
    }

    /** The dialog was closed without either button (back key or a tap outside). */
    public abstract void onClose();

    /** The negative (left) button. */
    public abstract void onNoClicked();

    /** The positive (right) button, with the input to read. */
    public abstract void onConfirm(EditText editText);
}
