/*
 * A trip as Gson fills it from the status and detail answers. Most state comes as int flags that
 * read 0 when absent, a few switches are booleans that read false, money and measures are doubles,
 * and addresses, ids and times are Strings. Each JSON value must match its field's type, or the
 * whole parse fails. There are no setters, and getters hand back the stored lists themselves.
 */
package com.teldalio.driver.models.datamodels;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * A trip as the trip status and trip detail answers send it.
 */
public class Trip {

    @SerializedName("_id")
    private String id;

    @SerializedName("unique_id")
    private int uniqueId;

    /**
     * The flags from 1318 to 1339 are ints, not booleans, and a missing key gives 0.
     */
    @SerializedName("is_provider_status")
    private int isProviderStatus;

    @SerializedName("is_provider_accepted")
    private int isProviderAccepted;

    @SerializedName("is_trip_cancelled")
    private int isTripCancelled;

    @SerializedName("is_trip_completed")
    private int isTripCompleted;

    @SerializedName("is_cancellation_fee")
    private int isCancellationFee;

    @SerializedName("is_user_rated")
    private int isUserRated;

    @SerializedName("is_trip_end")
    private int isTripEnd;

    @SerializedName("is_min_fare_used")
    private int isMinFareUsed;

    /**
     * The codes at 1342, 1345 and 1348 are passed through as numbers without any mapping in this
     * class.
     */
    @SerializedName("trip_type")
    private int tripType;

    @SerializedName("payment_mode")
    private int paymentMode;

    @SerializedName("unit")
    private int unit;

    /**
     * The switches from 1351 to 1357 must arrive as JSON true or false; a 0 or 1 makes Gson's
     * parse fail.
     */
    @SerializedName("is_fixed_fare")
    private boolean fixedFare;

    @SerializedName("is_toll")
    private boolean toll;

    @SerializedName("is_favourite_provider")
    private boolean favouriteProvider;

    @SerializedName("car_rental_id")
    private String carRentalId;

    @SerializedName("source_address")
    private String sourceAddress;

    @SerializedName("destination_address")
    private String destinationAddress;

    /**
     * Both location lists are null when their keys are absent, so check them before indexing.
     */
    @SerializedName("source_location")
    private List<Double> sourceLocation;

    @SerializedName("destination_location")
    private List<Double> destinationLocation;

    /**
     * Declared as a List, while the field at 1378 is declared as an ArrayList. Gson builds an
     * ArrayList for both, and the second getter exposes ArrayList methods without a cast.
     */
    @SerializedName("trip_stop_addresses")
    private List<TripStopAddresses> tripStopAddresses;

    @SerializedName("actual_trip_stop_address")
    private ArrayList<TripStopAddresses> actualTripStopAddress;

    @SerializedName("total_time")
    private double totalTime;

    @SerializedName("total_distance")
    private double totalDistance;

    /**
     * The amounts from 1387 to 1393 are binary doubles, so sums can pick up rounding noise. For
     * example, 0.1 + 0.2 gives 0.30000000000000004, so format amounts before showing them.
     */
    @SerializedName("provider_service_fees")
    private double providerServiceFees;

    @SerializedName("toll_amount")
    private double tollAmount;

    @SerializedName("total")
    private double total;

    @SerializedName("invoice_number")
    private String invoiceNumber;

    /**
     * Times are kept as raw Strings; nothing here parses them or applies the timezone field.
     */
    @SerializedName("user_create_time")
    private String userCreateTime;

    @SerializedName("timezone")
    private String timezone;

    @SerializedName("schedule_start_time")
    private String scheduleStartTime;

    /**
     * Plain getters; the list getters return the stored lists rather than copies.
     */
    public String getId() {
        return id;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public int getIsProviderStatus() {
        return isProviderStatus;
    }

    public int getIsProviderAccepted() {
        return isProviderAccepted;
    }

    public int getIsTripCancelled() {
        return isTripCancelled;
    }

    public int getIsTripCompleted() {
        return isTripCompleted;
    }

    public int getIsCancellationFee() {
        return isCancellationFee;
    }

    public int getIsUserRated() {
        return isUserRated;
    }

    public int getIsTripEnd() {
        return isTripEnd;
    }

    public int getIsMinFareUsed() {
        return isMinFareUsed;
    }

    public int getTripType() {
        return tripType;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    public int getUnit() {
        return unit;
    }

    public boolean isFixedFare() {
        return fixedFare;
    }

    public boolean isToll() {
        return toll;
    }

    public boolean isFavouriteProvider() {
        return favouriteProvider;
    }

    public String getCarRentalId() {
        return carRentalId;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public List<Double> getSourceLocation() {
        return sourceLocation;
    }

    public List<Double> getDestinationLocation() {
        return destinationLocation;
    }

    public List<TripStopAddresses> getTripStopAddresses() {
        return tripStopAddresses;
    }

    public ArrayList<TripStopAddresses> getActualTripStopAddress() {
        return actualTripStopAddress;
    }

    public double getTotalTime() {
        return totalTime;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public double getProviderServiceFees() {
        return providerServiceFees;
    }

    public double getTollAmount() {
        return tollAmount;
    }

    public double getTotal() {
        return total;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getUserCreateTime() {
        return userCreateTime;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getScheduleStartTime() {
        return scheduleStartTime;
    }
}
