package com.teldalio.driver.models.validations;

/**
 * The result of checking one form field: whether it passed and, when not, the text to show.
 */
public class Validator {

    private final boolean valid;
    private final String errorMsg;

    public Validator(boolean valid, String errorMsg) {
        this.valid = valid;
        this.errorMsg = errorMsg;
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
