/*
 * One invoice line built in code rather than parsed, so all three values are set at once in the
 * constructor.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * One invoice line, built by the app.
 */
public class Invoice {

    @SerializedName("title")
    private String title;

    @SerializedName("sub_title")
    private String subTitle;

    @SerializedName("price")
    private String price;

    /**
     * The price arrives already formatted as a String; no arithmetic is done on it here.
     */
    public Invoice(String title, String subTitle, String price) {
        this.title = title;
        this.subTitle = subTitle;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getPrice() {
        return price;
    }
}
