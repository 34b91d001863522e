/*
 * Gson reads the country list; the answer carries no success flag, so an absent list just reads as
 * null.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.Country;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the country list.
 */
public class CountriesResponse {

    @SerializedName("country")
    private List<Country> country;

    public List<Country> getCountry() {
        return country;
    }
}
