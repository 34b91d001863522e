package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * One analytic tile of the earning screen, built by the app from the earning answer.
 */
public class Analytic {

    @SerializedName("title")
    private String title;

    @SerializedName("value")
    private String value;

    public Analytic(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }
}
