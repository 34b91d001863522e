package util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import com.teldalio.driver.models.validations.Validator;

import app.util.AppUtils;

/**
 * Checks e-mail and password fields before anything is sent; a failed check carries the language
 * pack's text for the field.
 */
public class FormValidator {

    /** The fewest characters a password may have. */
    private static final int PASSWORD_MIN_LENGTH = 6;

    public static Validator validateEmail(Context context, String email) {
        if (TextUtils.isEmpty(email)) {
            return new Validator(false, AppUtils.getText(context, "msg_enter_email"));
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return new Validator(false, AppUtils.getText(context, "msg_enter_valid_email"));
        }
        return new Validator(true, null);
    }

    public static Validator validatePassword(Context context, String password) {
        if (TextUtils.isEmpty(password)) {
            return new Validator(false, AppUtils.getText(context, "msg_enter_password"));
        }
        if (password.length() < PASSWORD_MIN_LENGTH) {
            return new Validator(false, AppUtils.getText(context, "msg_enter_valid_password"));
        }
        return new Validator(true, null);
    }
}
