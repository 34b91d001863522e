/*
 * Gson maps the JSON object under the "language" key onto a LanguageModel, which sits in the
 * single field with a plain getter and setter.
 */
package com.teldalio.driver.models.responsemodels;

import com.google.gson.annotations.SerializedName;

public class LanguageModelResponse {

    @SerializedName("language")
    private LanguageModel languageModel;

    public LanguageModel getLanguageModel() {
        return languageModel;
    }

    public void setLanguageModel(LanguageModel languageModel) {
        this.languageModel = languageModel;
    }
}
