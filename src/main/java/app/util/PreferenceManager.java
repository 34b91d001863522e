/*
 * getInstance builds a single store from the application context on its first call, and every
 * getter and setter afterwards reads or writes one key of that file. Missing string keys read as
 * an empty string, while the other getters fall back to their own defaults. Writes go through
 * apply, so each setter returns at once and the file is written in the background. clearSession
 * removes only the session and trip keys, so the language, sound, notification and admin settings
 * outlive a sign-out.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The app's one preference store: the signed-in driver's session, the admin settings, the current
 * trip's ids and the driver's own settings, all kept in one SharedPreferences file.
 */
public class PreferenceManager {

    /**
     * Changing this name leaves the old file unread, so every stored value would read as its
     * default.
     */
    private static final String PREF_NAME = "driver_preferences";
    /**
     * These key strings are what is stored on the device; renaming one leaves the stored value
     * behind, and its getter returns the default as if it had never been set.
     */
    private static final String SESSION_TOKEN = "session_token";
    private static final String PROVIDER_ID = "provider_id";
    private static final String FIRST_NAME = "first_name";
    private static final String LAST_NAME = "last_name";
    private static final String EMAIL = "email";
    private static final String CONTACT_NUMBER = "contact_number";
    private static final String COUNTRY_PHONE_CODE = "country_phone_code";
    private static final String COUNTRY_NAME = "country_name";
    private static final String ADDRESS = "address";
    private static final String BIO = "bio";
    private static final String ZIP_CODE = "zip_code";
    private static final String PROFILE_PIC = "profile_pic";
    private static final String LOGIN_BY = "login_by";
    private static final String SOCIAL_UNIQUE_ID = "social_unique_id";
    private static final String REFERRAL_CODE = "referral_code";
    private static final String IS_REFERRAL = "is_referral";
    private static final String IS_DOCUMENT_UPLOADED = "is_document_uploaded";
    private static final String USER_TYPE = "user_type";
    /**
     * DRIVER_ONLINE and DRIVER_MODE are session keys, so a sign-out returns both to false.
     */
    private static final String DRIVER_ONLINE = "driver_online";
    private static final String DRIVER_MODE = "driver_mode";
    private static final String CURRENCY_CODE = "currency_code";
    /**
     * clearSession does not remove this key, so the device token stays after a sign-out.
     */
    private static final String DEVICE_TOKEN = "device_token";
    private static final String VEHICLE_ID = "vehicle_id";
    private static final String TRIP_ID = "trip_id";
    private static final String NEW_TRIP_DATA = "new_trip_data";
    private static final String OPENED_FROM_NOTIFICATION = "opened_from_notification";
    /**
     * Holds a long written with putLong, unlike most keys here.
     */
    private static final String LOCATION_UNIQUE_ID = "location_unique_id";
    /**
     * Neither SAVED_STATE nor MAIN_SCREEN_VISIBLE is in clearSession, so both carry over to the
     * next signed-in driver.
     */
    private static final String SAVED_STATE = "saved_state";
    private static final String MAIN_SCREEN_VISIBLE = "main_screen_visible";
    /**
     * The admin settings from here through GOING_TO_HOME_ENABLED are also left by clearSession.
     */
    private static final String ADMIN_EMAIL = "admin_email";
    private static final String ADMIN_PHONE = "admin_phone";
    private static final String STRIPE_PUBLIC_KEY = "stripe_public_key";
    private static final String GOOGLE_API_KEY = "google_api_key";
    private static final String PLACES_API_KEY = "places_api_key";
    private static final String SOCIAL_LOGIN_ENABLED = "social_login_enabled";
    private static final String SMS_VERIFICATION_ENABLED = "sms_verification_enabled";
    private static final String MAX_PHONE_LENGTH = "max_phone_number_length";
    private static final String MIN_PHONE_LENGTH = "min_phone_number_length";
    private static final String CALL_VIA_APP = "call_via_app";
    private static final String ROUTE_ENABLED = "route_enabled";
    private static final String AUTO_START_ENABLED = "auto_start_enabled";
    private static final String GOING_TO_HOME_ENABLED = "going_to_home_enabled";
    private static final String LANGUAGE_JSON = "language_json";
    private static final String LANGUAGE_CODE = "language_code";
    private static final String PUSH_NOTIFICATION_ENABLED = "push_notification_enabled";
    private static final String REQUEST_SOUND_ENABLED = "request_sound_enabled";
    private static final String PICK_UP_SOUND_ENABLED = "pick_up_sound_enabled";
    private static final String HEAT_MAP_ENABLED = "heat_map_enabled";
    /**
     * GOING_TO_HOME, the home address, its coordinates and SPEAKING_LANGUAGES sit among the
     * driver's own settings but are removed with the session.
     */
    private static final String GOING_TO_HOME = "going_to_home";
    private static final String HOME_ADDRESS = "home_address";
    private static final String HOME_LATITUDE = "home_latitude";
    private static final String HOME_LONGITUDE = "home_longitude";
    /**
     * Holds a string set, so reading it through getString would throw ClassCastException.
     */
    private static final String SPEAKING_LANGUAGES = "speaking_languages";

    /**
     * Created once and never replaced; later calls to getInstance ignore their context argument.
     */
    private static PreferenceManager instance;
    private final SharedPreferences preferences;

    /**
     * Private so getInstance is the only way in; only the SharedPreferences object is kept, not
     * the context.
     */
    private PreferenceManager(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two threads arriving together cannot both see null and each build an
     * instance.
     */
    public static synchronized PreferenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceManager(context);
        }
        return instance;
    }

    /**
     * A missing key reads as an empty string, so callers test with isEmpty; getPlacesApiKey and
     * getLanguageJson read the file directly to get null instead.
     */
    private String getString(String key) {
        return preferences.getString(key, "");
    }

    /**
     * Each setter opens its own editor and applies it, so two setters in a row are two separate
     * writes; passing null removes the key, and the getter then returns its default.
     */
    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Same single-key apply as putString, used for int values such as IS_REFERRAL and the phone
     * length bounds.
     */
    private void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Forgets the signed-in driver and the current trip; the app's own settings (language, sounds)
     * stay.
     */
    public void clearSession() {
        // One editor removes all these keys in a single apply, so a reader never sees a
        // half-cleared session; a new session key must be added here or it outlives the sign-out.
        preferences.edit().remove(SESSION_TOKEN).remove(PROVIDER_ID).remove(FIRST_NAME).remove(LAST_NAME)
                .remove(EMAIL).remove(CONTACT_NUMBER).remove(COUNTRY_PHONE_CODE).remove(COUNTRY_NAME)
                .remove(ADDRESS).remove(BIO).remove(ZIP_CODE).remove(PROFILE_PIC).remove(LOGIN_BY)
                .remove(SOCIAL_UNIQUE_ID).remove(REFERRAL_CODE).remove(IS_REFERRAL).remove(IS_DOCUMENT_UPLOADED)
                .remove(USER_TYPE).remove(DRIVER_ONLINE).remove(DRIVER_MODE).remove(CURRENCY_CODE).remove(TRIP_ID)
                .remove(NEW_TRIP_DATA).remove(OPENED_FROM_NOTIFICATION).remove(LOCATION_UNIQUE_ID)
                .remove(GOING_TO_HOME).remove(HOME_ADDRESS).remove(HOME_LATITUDE).remove(HOME_LONGITUDE).remove(VEHICLE_ID)
                .remove(SPEAKING_LANGUAGES).apply();
    }

    /* Session and identity */

    public String getSessionToken() { return getString(SESSION_TOKEN); }
    /**
     * FeatureFlags.isEnabled treats an empty or missing token as signed out.
     */
    public void setSessionToken(String token) { putString(SESSION_TOKEN, token); }
    public String getProviderId() { return getString(PROVIDER_ID); }
    public void setProviderId(String providerId) { putString(PROVIDER_ID, providerId); }
    public String getFirstName() { return getString(FIRST_NAME); }
    public void setFirstName(String firstName) { putString(FIRST_NAME, firstName); }
    public String getLastName() { return getString(LAST_NAME); }
    public void setLastName(String lastName) { putString(LAST_NAME, lastName); }
    public String getEmail() { return getString(EMAIL); }
    public void setEmail(String email) { putString(EMAIL, email); }
    public String getContactNumber() { return getString(CONTACT_NUMBER); }
    public void setContactNumber(String contactNumber) { putString(CONTACT_NUMBER, contactNumber); }
    public String getCountryPhoneCode() { return getString(COUNTRY_PHONE_CODE); }
    public void setCountryPhoneCode(String countryPhoneCode) { putString(COUNTRY_PHONE_CODE, countryPhoneCode); }
    public String getCountryName() { return getString(COUNTRY_NAME); }
    public void setCountryName(String countryName) { putString(COUNTRY_NAME, countryName); }
    public String getAddress() { return getString(ADDRESS); }
    public void setAddress(String address) { putString(ADDRESS, address); }
    public String getBio() { return getString(BIO); }
    public void setBio(String bio) { putString(BIO, bio); }
    public String getZipCode() { return getString(ZIP_CODE); }
    public void setZipCode(String zipCode) { putString(ZIP_CODE, zipCode); }
    public String getProfilePic() { return getString(PROFILE_PIC); }
    public void setProfilePic(String profilePic) { putString(PROFILE_PIC, profilePic); }
    public String getLoginBy() { return getString(LOGIN_BY); }
    public void setLoginBy(String loginBy) { putString(LOGIN_BY, loginBy); }
    public String getSocialUniqueId() { return getString(SOCIAL_UNIQUE_ID); }
    public void setSocialUniqueId(String socialUniqueId) { putString(SOCIAL_UNIQUE_ID, socialUniqueId); }
    public String getReferralCode() { return getString(REFERRAL_CODE); }
    public void setReferralCode(String referralCode) { putString(REFERRAL_CODE, referralCode); }
    /**
     * Int values read 0 when missing, the same as a stored 0, so unset and zero cannot be told
     * apart.
     */
    public int getIsReferral() { return preferences.getInt(IS_REFERRAL, 0); }
    public void setIsReferral(int isReferral) { putInt(IS_REFERRAL, isReferral); }
    public int getIsDocumentUploaded() { return preferences.getInt(IS_DOCUMENT_UPLOADED, 0); }
    public void setIsDocumentUploaded(int isDocumentUploaded) { putInt(IS_DOCUMENT_UPLOADED, isDocumentUploaded); }
    public int getUserType() { return preferences.getInt(USER_TYPE, 0); }
    public void setUserType(int userType) { putInt(USER_TYPE, userType); }
    /**
     * False when missing, as after clearSession, so a driver reads as offline until
     * setOnline(true).
     */
    public boolean isDriverOnline() { return preferences.getBoolean(DRIVER_ONLINE, false); }
    public void setOnline(boolean online) { putBoolean(DRIVER_ONLINE, online); }
    public boolean isDriverMode() { return preferences.getBoolean(DRIVER_MODE, false); }
    public void setDriverMode(boolean driverMode) { putBoolean(DRIVER_MODE, driverMode); }
    public String getCurrencyCode() { return getString(CURRENCY_CODE); }
    public void setCurrencyCode(String currencyCode) { putString(CURRENCY_CODE, currencyCode); }
    public String getDeviceToken() { return getString(DEVICE_TOKEN); }
    public void setDeviceToken(String deviceToken) { putString(DEVICE_TOKEN, deviceToken); }
    public String getVehicleId() { return getString(VEHICLE_ID); }
    public void setVehicleId(String vehicleId) { putString(VEHICLE_ID, vehicleId); }

    /* Current trip and screen state */

    public String getTripId() { return getString(TRIP_ID); }
    /**
     * Writes the same key that getTripId reads.
     */
    public void saveLastTripId(String tripId) { putString(TRIP_ID, tripId); }
    public String getNewTripData() { return getString(NEW_TRIP_DATA); }
    /**
     * Stored as given; with nothing stored getNewTripData returns an empty string, which a caller
     * must check before parsing.
     */
    public void setNewTripData(String newTripData) { putString(NEW_TRIP_DATA, newTripData); }
    public boolean isOpenedFromNotification() { return preferences.getBoolean(OPENED_FROM_NOTIFICATION, false); }
    public void setOpenedFromNotification(boolean opened) { putBoolean(OPENED_FROM_NOTIFICATION, opened); }
    /**
     * A presence test is needed because getLocationUniqueId returns 0 both for a missing key and
     * for a stored 0.
     */
    public boolean hasLocationUniqueId() { return preferences.contains(LOCATION_UNIQUE_ID); }
    public long getLocationUniqueId() { return preferences.getLong(LOCATION_UNIQUE_ID, 0); }
    public void setLocationUniqueId(long id) { preferences.edit().putLong(LOCATION_UNIQUE_ID, id).apply(); }
    /**
     * 0 when never saved; a value saved before a sign-out is still returned afterwards.
     */
    public int getSavedState() { return preferences.getInt(SAVED_STATE, 0); }
    public void setSavedState(int savedState) { putInt(SAVED_STATE, savedState); }
    public void setMainScreenVisible(boolean visible) { putBoolean(MAIN_SCREEN_VISIBLE, visible); }

    /* Admin settings */

    public String getAdminEmail() { return getString(ADMIN_EMAIL); }
    public void setAdminEmail(String adminEmail) { putString(ADMIN_EMAIL, adminEmail); }
    public String getAdminPhone() { return getString(ADMIN_PHONE); }
    public void setAdminPhone(String adminPhone) { putString(ADMIN_PHONE, adminPhone); }
    public String getStripePublicKey() { return getString(STRIPE_PUBLIC_KEY); }
    public void setStripePublicKey(String key) { putString(STRIPE_PUBLIC_KEY, key); }
    public String getGoogleApiKey() { return getString(GOOGLE_API_KEY); }
    public void setGoogleApiKey(String key) { putString(GOOGLE_API_KEY, key); }
    /** Null while no key is stored, so Places is initialised only with a key. */
    public String getPlacesApiKey() { return preferences.getString(PLACES_API_KEY, null); }
    /**
     * Storing null removes the key, so getPlacesApiKey returns null again.
     */
    public void setPlacesApiKey(String key) { putString(PLACES_API_KEY, key); }
    public boolean isSocialLoginEnabled() { return preferences.getBoolean(SOCIAL_LOGIN_ENABLED, false); }
    public void setSocialLoginEnabled(boolean enabled) { putBoolean(SOCIAL_LOGIN_ENABLED, enabled); }
    public boolean isSmsVerificationEnabled() { return preferences.getBoolean(SMS_VERIFICATION_ENABLED, false); }
    public void setSmsVerificationEnabled(boolean enabled) { putBoolean(SMS_VERIFICATION_ENABLED, enabled); }
    /**
     * Both bounds default to 10, so until the admin settings arrive only a ten-character number
     * lies between min and max.
     */
    public int getMaxPhoneNumberLength() { return preferences.getInt(MAX_PHONE_LENGTH, 10); }
    public void setMaxPhoneNumberLength(int length) { putInt(MAX_PHONE_LENGTH, length); }
    public int getMinPhoneNumberLength() { return preferences.getInt(MIN_PHONE_LENGTH, 10); }
    public void setMinPhoneNumberLength(int length) { putInt(MIN_PHONE_LENGTH, length); }
    public boolean isCallViaApp() { return preferences.getBoolean(CALL_VIA_APP, false); }
    public void setCallViaApp(boolean enabled) { putBoolean(CALL_VIA_APP, enabled); }
    public boolean isRouteEnabled() { return preferences.getBoolean(ROUTE_ENABLED, false); }
    public void setRouteEnabled(boolean enabled) { putBoolean(ROUTE_ENABLED, enabled); }
    public boolean isAutoStartEnabled() { return preferences.getBoolean(AUTO_START_ENABLED, false); }
    public void setAutoStartEnabled(boolean enabled) { putBoolean(AUTO_START_ENABLED, enabled); }
    public boolean isGoingToHomeEnabled() { return preferences.getBoolean(GOING_TO_HOME_ENABLED, false); }
    public void setGoingToHomeEnabled(boolean enabled) { putBoolean(GOING_TO_HOME_ENABLED, enabled); }

    /* The app's own settings */

    public String getLanguageJson() { return preferences.getString(LANGUAGE_JSON, null); }
    /**
     * AppUtils.getText parses this JSON with Gson on each lookup, matching names to
     * LanguageModel's fields; when it is missing, Gson yields null and getText uses the string
     * resources.
     */
    public void setLanguageJson(String languageJson) { putString(LANGUAGE_JSON, languageJson); }
    /** The app language's code from R.array.language_code; English until one is chosen. */
    public String getLanguageCode() { return preferences.getString(LANGUAGE_CODE, "en"); }
    public void setLanguageCode(String languageCode) { putString(LANGUAGE_CODE, languageCode); }
    /**
     * Push notifications and both sounds default to on; heat map and every admin switch default to
     * off.
     */
    public boolean isPushNotificationEnabled() { return preferences.getBoolean(PUSH_NOTIFICATION_ENABLED, true); }
    public void setPushNotificationEnabled(boolean enabled) { putBoolean(PUSH_NOTIFICATION_ENABLED, enabled); }
    public boolean isRequestSoundEnabled() { return preferences.getBoolean(REQUEST_SOUND_ENABLED, true); }
    public void setRequestSoundEnabled(boolean enabled) { putBoolean(REQUEST_SOUND_ENABLED, enabled); }
    public boolean isPickUpSoundEnabled() { return preferences.getBoolean(PICK_UP_SOUND_ENABLED, true); }
    public void setPickUpSoundEnabled(boolean enabled) { putBoolean(PICK_UP_SOUND_ENABLED, enabled); }
    public boolean isHeatMapEnabled() { return preferences.getBoolean(HEAT_MAP_ENABLED, false); }
    public void setHeatMapEnabled(boolean enabled) { putBoolean(HEAT_MAP_ENABLED, enabled); }
    /**
     * An int that reads 0 when missing; it is removed with the session, while
     * GOING_TO_HOME_ENABLED stays.
     */
    public int getGoingToHome() { return preferences.getInt(GOING_TO_HOME, 0); }
    public void setGoingToHome(int goingToHome) { putInt(GOING_TO_HOME, goingToHome); }
    public String getHomeAddress() { return getString(HOME_ADDRESS); }
    public void setHomeAddress(String homeAddress) { putString(HOME_ADDRESS, homeAddress); }
    /**
     * Both keys must exist; setHomeLocation writes them together in one apply, and clearSession
     * removes both.
     */
    public boolean hasHomeLocation() { return preferences.contains(HOME_LATITUDE) && preferences.contains(HOME_LONGITUDE); }
    public void setHomeLocation(double latitude, double longitude) {
        // SharedPreferences has no double type, so the values are stored as text; String.valueOf
        // keeps the exact digits (48.8566 stays "48.8566"), and a reader must parse them back with
        // Double.parseDouble.
        preferences.edit().putString(HOME_LATITUDE, String.valueOf(latitude))
                .putString(HOME_LONGITUDE, String.valueOf(longitude)).apply();
    }
    /** Ids of the languages the driver speaks. */
    public List<String> getSpeakingLanguages() { return new ArrayList<>(preferences.getStringSet(SPEAKING_LANGUAGES, new HashSet<>())); }
    /**
     * Copied into a HashSet, so duplicates merge and order is lost: ["3", "3", "1"] comes back as
     * two ids in the set's order.
     */
    public void setSpeakingLanguages(List<String> ids) { preferences.edit().putStringSet(SPEAKING_LANGUAGES, new HashSet<>(ids)).apply(); }
}
