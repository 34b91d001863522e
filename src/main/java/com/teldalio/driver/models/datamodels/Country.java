/*
 * Country matching JSON keys without underscores ("countryphonecode"); CountryList reads the same
 * data under underscored keys.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A country with its phone code.
 */
public class Country {

    @SerializedName("countryphonecode")
    private String countryphonecode;

    @SerializedName("countryname")
    private String countryname;

    public String getCountryphonecode() {
        return countryphonecode;
    }

    public String getCountryname() {
        return countryname;
    }
}
