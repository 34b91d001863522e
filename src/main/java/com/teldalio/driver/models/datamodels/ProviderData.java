/*
 * The signed-in provider as Gson fills it from the login and profile answers. Status values arrive
 * as int flags that read 0 when absent, and the two lists are null rather than empty when their
 * keys are missing. Getters hand back the stored references, so changing a returned list changes
 * this object.
 */
package com.teldalio.driver.models.datamodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in provider, as the login and profile answers send it.
 */
public class ProviderData {

    @SerializedName("_id")
    private String id;

    /**
     * Held exactly as received; this class neither checks nor refreshes it.
     */
    @SerializedName("token")
    private String token;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("country_phone_code")
    private String countryPhoneCode;

    @SerializedName("country")
    private String country;

    @SerializedName("address")
    private String address;

    @SerializedName("bio")
    private String bio;

    @SerializedName("zipcode")
    private String zipcode;

    @SerializedName("picture")
    private String picture;

    /**
     * Paired with socialUniqueId below, which only has meaning when the login came through a
     * social account.
     */
    @SerializedName("login_by")
    private String loginBy;

    @SerializedName("social_unique_id")
    private String socialUniqueId;

    @SerializedName("referral_code")
    private String referralCode;

    /**
     * The flags from 1101 to 1113 and at 1125 are ints. A missing key gives 0, and a JSON boolean
     * in their place makes Gson's parse fail.
     */
    @SerializedName("is_referral")
    private int isReferral;

    @SerializedName("is_document_uploaded")
    private int isDocumentUploaded;

    @SerializedName("is_approved")
    private int isApproved;

    @SerializedName("is_active")
    private int isActive;

    @SerializedName("provider_type")
    private int providerType;

    @SerializedName("wallet_currency_code")
    private String walletCurrencyCode;

    /**
     * Null when the key is absent, so a caller iterating it must check first.
     */
    @SerializedName("languages")
    private List<String> languages;

    @SerializedName("vehicle_id")
    private String vehicleId;

    @SerializedName("is_go_home")
    private int isGoHome;

    @SerializedName("home_address")
    private String homeAddress;

    /** [latitude, longitude] */
    @SerializedName("home_location")
    private List<Double> homeLocation;

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCountryPhoneCode() {
        return countryPhoneCode;
    }

    public String getCountry() {
        return country;
    }

    public String getAddress() {
        return address;
    }

    public String getBio() {
        return bio;
    }

    public String getZipcode() {
        return zipcode;
    }

    public String getPicture() {
        return picture;
    }

    public String getLoginBy() {
        return loginBy;
    }

    public String getSocialUniqueId() {
        return socialUniqueId;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public int getIsReferral() {
        return isReferral;
    }

    public int getIsDocumentUploaded() {
        return isDocumentUploaded;
    }

    public int getIsApproved() {
        return isApproved;
    }

    public int getIsActive() {
        return isActive;
    }

    public int getProviderType() {
        return providerType;
    }

    public String getWalletCurrencyCode() {
        return walletCurrencyCode;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public int getIsGoHome() {
        return isGoHome;
    }

    public String getHomeAddress() {
        return homeAddress;
    }

    /**
     * A null or one-element list makes get(1) fail, so check its size before reading the
     * longitude.
     */
    public List<Double> getHomeLocation() {
        return homeLocation;
    }
}
