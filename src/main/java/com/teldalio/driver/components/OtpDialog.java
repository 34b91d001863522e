package com.teldalio.driver.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.teldalio.driver.R;

import app.util.AppUtils;

/**
 * Asks for the one-time codes sent to the e-mail address and to the phone; the subclass checks
 * them. It stays open until the subclass dismisses it.
 */
public abstract class OtpDialog extends Dialog {

    private final PinView emailPin, phonePin;

    /**
     * @param isEmailOtp whether a code was sent to the e-mail address
     * @param isPhoneOtp whether a code was sent to the phone, shown with its number
     */
    public OtpDialog(Context context, boolean isEmailOtp, boolean isPhoneOtp, String countryCode, String phone) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_otp);
        setCancelable(false);
        ((MyAppTitleFontTextView) findViewById(R.id.tvDialogLabel)).setText(AppUtils.getText(context, "enter_otp"));
        emailPin = findViewById(R.id.pinEmailOtp);
        emailPin.setHint(AppUtils.getText(context, "text_email_otp"));
        emailPin.setVisibility(isEmailOtp ? View.VISIBLE : View.GONE);
        phonePin = findViewById(R.id.pinPhoneOtp);
        phonePin.setHint(AppUtils.getText(context, "text_phone_otp"));
        phonePin.setVisibility(isPhoneOtp ? View.VISIBLE : View.GONE);
        MyFontTextView message = findViewById(R.id.tvOtpMessage);
        message.setText(AppUtils.getText(context, "msg_hint_otp_send_number") + " " + countryCode + " " + phone);
        message.setVisibility(isPhoneOtp ? View.VISIBLE : View.GONE);
        MyFontTextView resend = findViewById(R.id.tvResendOtp);
        resend.setText(AppUtils.getText(context, "msg_resend_code"));
        resend.setOnClickListener(view -> onResendClicked());
        MyFontButton closeButton = findViewById(R.id.btnClose);
        closeButton.setText(AppUtils.getText(context, "text_close"));
        closeButton.setOnClickListener(view -> onCloseClicked());
        MyFontButton verifyButton = findViewById(R.id.btnVerify);
        verifyButton.setText(AppUtils.getText(context, "text_verify"));
        verifyButton.setOnClickListener(view -> onVerifyClicked(emailPin, phonePin));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);
    }

    /** New codes were sent: the typed ones are cleared. */
    public void onOtpResent() {
        emailPin.getText().clear();
        phonePin.getText().clear();
    }

    public abstract void onCloseClicked();

    public abstract void onVerifyClicked(PinView emailPin, PinView phonePin);

    public abstract void onResendClicked();
}
