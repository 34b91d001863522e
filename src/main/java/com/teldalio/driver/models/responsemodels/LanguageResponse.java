/*
 * Gson turns a language-list reply into this holder. The "languages" array becomes a list of
 * Language objects, alongside a success flag, a numeric error code and a message, all read through
 * the getters.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.Language;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LanguageResponse {

    @SerializedName("languages")
    private List<Language> languages;

    /**
     * This is a primitive, so a reply without "success" leaves it false rather than null.
     */
    @SerializedName("success")
    private boolean success;

    @Expose
    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("message")
    private String message;

    public int getErrorCode() {
        return errorCode;
    }

    public List<Language> getLanguages() {
        return languages;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "LanguageResponse{" +
                "languages = '" + languages + '\'' +
                ",success = '" + success + '\'' +
                ",message = '" + message + '\'' +
                "}";
    }
}
