/*
 * Gson reads the rider's name, picture, rating, phone parts and wallet currency into read-only
 * fields; nothing is validated or combined here.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * The rider of a trip.
 */
public class User {

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("picture")
    private String picture;

    /**
     * A double rating; an absent key reads as 0.0.
     */
    @SerializedName("rate")
    private double rate;

    @SerializedName("phone")
    private String phone;

    /**
     * The country code comes apart from the number, so a caller building a full number joins both
     * itself.
     */
    @SerializedName("country_phone_code")
    private String countryPhoneCode;

    @SerializedName("wallet_currency_code")
    private String walletCurrencyCode;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPicture() {
        return picture;
    }

    public double getRate() {
        return rate;
    }

    public String getPhone() {
        return phone;
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public String getWalletCurrencyCode() {
        return walletCurrencyCode;
    }
}
