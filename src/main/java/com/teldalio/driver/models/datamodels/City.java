/*
 * A city as Gson fills it, holding only its full name.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A city row.
 */
public class City {

    @SerializedName("full_city_name")
    private String fullCityName;

    public String getFullCityName() {
        return fullCityName;
    }
}
