package com.teldalio.driver.models.responsemodels;

import tc.c_2;

/**
 * Wraps a single LanguageModel, and holds no status fields of its own.
 */
public class LanguageResponce {

    @c_2("language")
    private LanguageModel languageModel;

    /**
     * Returns null if no LanguageModel has been stored.
     */
    public LanguageModel getLanguageModel() {
        return languageModel;
    }

    public void setLanguageModel(LanguageModel languageModel) {
        this.languageModel = languageModel;
    }
}
