/*
 * Builds a one-field input dialog whose title, hint, message and keyboard type depend on which
 * value the server asked for (requiredParam). Labels come from the downloaded language JSON in
 * preferences when it parses, and otherwise from Android string resources. The submit button and
 * the keyboard's Done action both run the same validation. That step either shows a toast or
 * passes a parameter map, keyed by the same requiredParam, to the subclass's onSubmit. The
 * negative button calls onDisable, and the dialog cannot be cancelled any other way.
 */
package com.teldalio.driver.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.teldalio.driver.R;
import com.teldalio.driver.models.responsemodels.LanguageModel;

import java.util.HashMap;

import app.util.AppUtils;
import app.util.PreferenceManager;

/**
 * Custom dialog to get templated user input
 */
public abstract class YesNoDialog extends Dialog implements View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Views are looked up once in the constructor, after setContentView, so the ids must exist in
     * dialog_verify_payments.
     */
    private final MyAppTitleFontTextView titleView;
    private final MyFontTextView messageView;
    private final TextInputLayout pinLayout;
    private final MyFontButton disableButton, enableButton;
    private EditText pinEditText;
    /**
     * Preference store used only to read the language JSON.
     */
    public PreferenceManager localizationStore;
    /**
     * Null when no language JSON was stored or it did not parse; each label lookup then falls back
     * to string resources.
     */
    LanguageModel languageModel;
    /**
     * Selects both the labels shown and the map key the input is sent under; it is echoed back as
     * "required_param".
     */
    private String requiredParam;
    /**
     * Opaque token passed through unchanged as "reference" in the submitted map.
     */
    private String reference;


    /**
     * The title argument is set on the positive button but later replaced by the submit label;
     * negative labels the disable button.
     */
    public YesNoDialog(@NonNull Context context, String requiredParam, String reference,String title,String negative) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_verify_payments);

        this.requiredParam = requiredParam;
        this.reference = reference;
        localizationStore = PreferenceManager.getInstance(context);
        languageModel = new Gson().fromJson(localizationStore.getLanguageJson(), LanguageModel.class);
        String diaTitle = "";
        String diaMessage = "";
        String diaHint = "";
        // Plain text by default; OTP
        // and PIN get a numeric keypad and phone gets a dial pad.
        int inputType = InputType.TYPE_CLASS_TEXT;
        // Switching on a String throws NullPointerException when requiredParam is null. An
        // unrecognised value leaves title, hint and message empty and the input type plain text.
        switch (requiredParam) {
            case "send_birthdate":
                if (languageModel != null) {
                    diaTitle = languageModel.please_enter_birthdate;
                    diaHint = languageModel.enter_birthdate;
                    diaMessage = languageModel.eg_dd_mm_yyyy;
                } else {
                    diaTitle = context.getString(R.string.please_enter_birthdate);
                    diaHint = context.getString(R.string.enter_birthdate);
                    diaMessage = context.getString(R.string.eg_dd_mm_yyyy);
                }
                break;
            case "send_address":
                if (languageModel != null) {
                    diaTitle = languageModel.please_enter_address;
                    diaHint = languageModel.enter_address;
                    diaMessage = languageModel.enter_address;
                } else {
                    diaTitle = context.getString(R.string.please_enter_address);
                    diaHint = context.getString(R.string.enter_address);
                    diaMessage = context.getString(R.string.enter_address);
                }
                break;
            case "send_otp":
                if (languageModel != null) {
                    diaTitle = languageModel.please_enter_otp;
                    diaHint = languageModel.enter_otp;
                    diaMessage = languageModel.eg_123456;
                } else {
                    diaTitle = context.getString(R.string.please_enter_otp);
                    diaHint = context.getString(R.string.enter_otp);
                    diaMessage = context.getString(R.string.eg_123456);
                }
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
            case "send_phone":
                if (languageModel != null) {
                    diaTitle = languageModel.please_enter_phone_no;
                    diaHint = languageModel.enter_phone_number;
                    diaMessage = languageModel.minimum_10_digits;
                } else {
                    diaTitle = context.getString(R.string.please_enter_phone_no);
                    diaHint = context.getString(R.string.enter_phone_number);
                    diaMessage = context.getString(R.string.minimum_10_digits);
                }
                inputType = InputType.TYPE_CLASS_PHONE;
                break;
            case "send_pin":
                if (languageModel != null) {
                    diaTitle =languageModel.please_enter_pin;
                    diaHint =languageModel.enter_pin;
                    diaMessage = languageModel.eg_1234;
                } else {
                    diaTitle = context.getString(R.string.please_enter_pin);
                    diaHint =context.getString(R.string.enter_pin);
                    diaMessage = context.getString(R.string.eg_1234);
                }
                inputType = InputType.TYPE_CLASS_NUMBER;
                break;
        }
        // The views must be bound after the switch has chosen the texts and before they are
        // applied to them.
        pinEditText = findViewById(R.id.etPin);
        disableButton = findViewById(R.id.btnDisable);
        enableButton = findViewById(R.id.btnEnable);
        pinLayout = findViewById(R.id.tilPin);
        titleView = findViewById(R.id.tvDialogTitle);
        titleView.setText(diaTitle);
        disableButton.setOnClickListener(this);
        enableButton.setOnClickListener(this);
        disableButton.setText(negative);
        enableButton.setText(title);
        pinEditText = findViewById(R.id.etPin);
        pinEditText.setInputType(inputType);
        pinEditText.setOnEditorActionListener(this);
        pinLayout.setHint(diaHint);
        messageView = findViewById(R.id.tvDialogMessage);
        messageView.setText(diaMessage);

        // Widens the window to the screen width and clears the default background so the layout's
        // own shape shows.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog can only be left through onSubmit or onDisable, which the subclass is
        // expected to handle.
        setCancelable(false);

        // Whatever title was passed, the positive button finally reads as submit, in the localized
        // text when available.
        enableButton.setText(languageModel!=null?languageModel.text_submit:context.getResources().getString(R.string.text_submit));
    }

    /**
     * Shared by the submit button and the keyboard's Done key, so both paths validate and build
     * the map in the same way.
     */
    private void submitInput(EditText editText) {
        boolean isVerified = true;
        // Input that is empty or only whitespace fails validation; the check trims, but the value
        // sent is not trimmed.
        if (TextUtils.isEmpty(pinEditText.getText().toString().trim())) {
            isVerified = false;
        }
        if (isVerified) {
            // For example, "  1234 " with send_pin passes the check and is sent as pin = "  1234
            // ".
            String input = editText.getText().toString();
            HashMap<String, Object> params = new HashMap<>();
            params.put("reference", reference);
            params.put("required_param", requiredParam);
            // The value key mirrors requiredParam; for an unrecognised requiredParam the map holds
            // only reference and required_param.
            switch (requiredParam) {
                case "send_birthdate":
                    params.put("birthday", input);
                    break;
                case "send_address":
                    params.put("address", input);
                    break;
                case "send_otp":
                    params.put("otp", input);
                    break;
                case "send_phone":
                    params.put("phone", input);
                    break;
                case "send_pin":
                    params.put("pin", input);
                    break;
            }
            // The dialog stays open; dismissing it is up to the subclass.
            onSubmit(params);
        } else {
            // Uses the same localized-or-resource fallback as the labels.
            AppUtils.showToast(languageModel != null ? languageModel.msg_plz_enter_valid_field : getContext().getString(R.string.msg_plz_enter_valid_field), getContext());
        }
    }

    /**
     * Receives reference, required_param and one value entry keyed as in submitInput.
     */
    public abstract void onSubmit(HashMap<String, Object> params);

    /**
     * Called from the negative button.
     */
    public abstract void onDisable();

    @Override
    public void onClick(View view) {
        // Only the two dialog buttons are registered with this listener.
        switch (view.getId()) {
            case R.id.btnDisable:
                onDisable();
                break;
            case R.id.btnEnable:
                submitInput(pinEditText);
                break;
        }
    }


    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        switch (textView.getId()) {
            case R.id.etPin:
                // Other IME actions, such as Next, return false so the system handles them as
                // usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitInput(pinEditText);
                    handled = true;
                }
                break;
        }
        // Returning true stops the keyboard's default Done behaviour once the input has been
        // submitted.
        return handled;
    }
}
