package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A payment gateway the wallet can use (10, 11 or 12).
 */
public class PaymentGateway {

    @SerializedName("_id")
    private int id;

    @SerializedName("name")
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
