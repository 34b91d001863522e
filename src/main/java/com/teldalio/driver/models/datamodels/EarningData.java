package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * One row of a day-earning table, built by the app from the earning answer.
 */
public class EarningData {

    @SerializedName("title")
    private String title;

    @SerializedName("price")
    private String price;

    public EarningData(String title, String price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
