/*
 * Country row for JSON that uses underscored keys ("country_phone_code"). Country covers the form
 * without underscores.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A country row of the country code list.
 */
public class CountryList {

    @SerializedName("country_phone_code")
    private String countryPhoneCode;

    @SerializedName("country_name")
    private String countryName;

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public String getCountryName() {
        return countryName;
    }
}
