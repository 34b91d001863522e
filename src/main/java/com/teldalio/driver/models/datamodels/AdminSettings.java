/*
 * Read-only holder of the admin settings, which Gson fills field by field from the @SerializedName
 * keys. It has no setters, so its values come only from parsing, and any key missing from the JSON
 * leaves its field at the Java default: null for Strings, false for booleans, 0 for ints.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * Admin settings sent with the app settings; copied into the preference store.
 */
public class AdminSettings {

    /**
     * The version code is kept as a String, so comparing it with the app's int version code
     * requires a conversion first.
     */
    @SerializedName("android_provider_app_version_code")
    private String androidProviderAppVersionCode;

    /**
     * This must arrive as JSON true or false; Gson's boolean reading fails on a number such as 1.
     */
    @SerializedName("is_android_provider_app_force_update")
    private boolean androidProviderAppForceUpdate;

    @SerializedName("admin_email")
    private String adminEmail;

    @SerializedName("admin_phone")
    private String adminPhone;

    /**
     * Kept exactly as received; nothing in this class checks it.
     */
    @SerializedName("stripe_publishable_key")
    private String stripePublishableKey;

    @SerializedName("google_api_key")
    private String googleApiKey;

    @SerializedName("places_api_key")
    private String placesApiKey;

    @SerializedName("is_social_login_enabled")
    private boolean socialLoginEnabled;

    @SerializedName("is_sms_verification_enabled")
    private boolean smsVerificationEnabled;

    /**
     * If the key is missing, this reads 0, and so does the minimum at 377.
     */
    @SerializedName("max_phone_number_length")
    private int maxPhoneNumberLength;

    @SerializedName("min_phone_number_length")
    private int minPhoneNumberLength;

    /**
     * Like the other boolean switches here, this reads false whenever its key is absent.
     */
    @SerializedName("is_call_via_app")
    private boolean callViaApp;

    @SerializedName("is_route_enabled")
    private boolean routeEnabled;

    @SerializedName("is_auto_start_enabled")
    private boolean autoStartEnabled;

    @SerializedName("is_going_to_home_enabled")
    private boolean goingToHomeEnabled;

    public String getAndroidProviderAppVersionCode() {
        return androidProviderAppVersionCode;
    }

    public boolean isAndroidProviderAppForceUpdate() {
        return androidProviderAppForceUpdate;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public String getAdminPhone() {
        return adminPhone;
    }

    public String getStripePublishableKey() {
        return stripePublishableKey;
    }

    public String getGoogleApiKey() {
        return googleApiKey;
    }

    public String getPlacesApiKey() {
        return placesApiKey;
    }

    public boolean isSocialLoginEnabled() {
        return socialLoginEnabled;
    }

    public boolean isSmsVerificationEnabled() {
        return smsVerificationEnabled;
    }

    public int getMaxPhoneNumberLength() {
        return maxPhoneNumberLength;
    }

    public int getMinPhoneNumberLength() {
        return minPhoneNumberLength;
    }

    public boolean isCallViaApp() {
        return callViaApp;
    }

    public boolean isRouteEnabled() {
        return routeEnabled;
    }

    public boolean isAutoStartEnabled() {
        return autoStartEnabled;
    }

    public boolean isGoingToHomeEnabled() {
        return goingToHomeEnabled;
    }
}
