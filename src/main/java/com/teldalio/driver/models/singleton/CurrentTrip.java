/*
 * A lazily created shared object holds trip, rider and driver values in memory, and screens share
 * them through plain getters and setters. clear drops the rider and trip numbers. clearData does
 * the same and also overwrites the last trip id in preferences. The autocomplete token, language
 * list and wallet currency survive both clears. getInstance is synchronized for creation, but the
 * fields themselves are read and written without locks.
 */
package com.teldalio.driver.models.singleton;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

import app.util.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app holds in memory about the current trip, its rider and the signed-in driver.
 */
public class CurrentTrip {

    private static CurrentTrip instance;
    private AutocompleteSessionToken autocompleteSessionToken;
    private String userFirstName, userLastName, userProfileImage, userPhone, phoneCountryCode;
    private double userRate, totalDistance;
    private int totalTime, timeLeft, unit;
    private List<String> speakingLanguages = new ArrayList<>();
    private String walletCurrencyCode;

    /**
     * Created on first call; synchronized so two threads calling at once still get one instance.
     */
    public static synchronized CurrentTrip getInstance() {
        if (instance == null) {
            instance = new CurrentTrip();
        }
        return instance;
    }

    /** Forgets the trip and its rider. */
    public void clear() {
        // Resets strings to null and numbers to 0, so getters after a clear read empty defaults
        // rather than old trip data.
        userFirstName = userLastName = userProfileImage = userPhone = phoneCountryCode = null;
        userRate = totalDistance = 0;
        totalTime = timeLeft = unit = 0;
    }

    /** Ends the trip on the device: forgets it, its rider and the stored trip id the home screen opens. */
    public void clearData() {
        // The in-memory reset runs first, then the stored id is overwritten through
        // PreferenceManager.
        clear();
        PreferenceManager.getInstance(null).saveLastTripId("");
    }

    public void setAutocompleteSessionToken(AutocompleteSessionToken autocompleteSessionToken) {
        this.autocompleteSessionToken = autocompleteSessionToken;
    }

    public AutocompleteSessionToken getAutocompleteSessionToken() {
        return autocompleteSessionToken;
    }

    public String getUserFirstName() { return userFirstName; }
    public void setUserFirstName(String userFirstName) { this.userFirstName = userFirstName; }
    public String getUserLastName() { return userLastName; }
    public void setUserLastName(String userLastName) { this.userLastName = userLastName; }
    public String getUserProfileImage() { return userProfileImage; }
    public void setUserProfileImage(String userProfileImage) { this.userProfileImage = userProfileImage; }
    public double getUserRate() { return userRate; }
    public void setUserRate(double userRate) { this.userRate = userRate; }
    public String getUserPhone() { return userPhone; }
    public void setUserPhone(String userPhone) { this.userPhone = userPhone; }
    public String getPhoneCountryCode() { return phoneCountryCode; }
    public void setPhoneCountryCode(String phoneCountryCode) { this.phoneCountryCode = phoneCountryCode; }
    /** Minutes, whole. */
    public int getTotalTime() { return totalTime; }
    /**
     * Narrows by cast, so 12.9 becomes 12 and -0.5 becomes 0; NaN gives 0, and values past the int
     * range saturate at its limits.
     */
    public void setTotalTime(double totalTime) { this.totalTime = (int) totalTime; }
    public double getTotalDistance() { return totalDistance; }
    public void setTotalDistance(double totalDistance) { this.totalDistance = totalDistance; }
    /** Seconds left to answer the trip request. */
    public int getTimeLeft() { return timeLeft; }
    public void setTimeLeft(int timeLeft) { this.timeLeft = timeLeft; }
    public int getUnit() { return unit; }
    public void setUnit(int unit) { this.unit = unit; }
    /** Ids of the languages the driver speaks. */
    public List<String> getSpeakingLanguages() { return speakingLanguages; }
    /**
     * Stores the given list itself, not a copy, and the getter returns it live, so a caller's
     * edits change this state; passing null makes the getter return null.
     */
    public void setSpeakingLanguages(List<String> speakingLanguages) { this.speakingLanguages = speakingLanguages; }
    public String getWalletCurrencyCode() { return walletCurrencyCode; }
    public void setWalletCurrencyCode(String walletCurrencyCode) { this.walletCurrencyCode = walletCurrencyCode; }
}
