/*
 * Service-type fare settings filled by Gson. Every price field is a double that reads 0.0 when its
 * key is absent, so a missing price cannot be told apart from a zero price.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * The service type of a trip with its fare settings.
 */
public class CityType {

    @SerializedName("typename")
    private String typename;

    /**
     * Nothing in this class combines these values; any fare arithmetic happens in the caller.
     */
    @SerializedName("base_price")
    private double basePrice;

    @SerializedName("base_price_time")
    private double basePriceTime;

    @SerializedName("base_price_distance")
    private double basePriceDistance;

    @SerializedName("price_for_total_time")
    private double priceForTotalTime;

    @SerializedName("price_per_unit_distance")
    private double pricePerUnitDistance;

    /**
     * Stored as sent; this class does not apply it to any total.
     */
    @SerializedName("min_fare")
    private double minFare;

    public String getTypename() {
        return typename;
    }

    public double getBasePrice() {
        return basePrice;
    }

    public double getBasePriceTime() {
        return basePriceTime;
    }

    public double getBasePriceDistance() {
        return basePriceDistance;
    }

    public double getPriceForTotalTime() {
        return priceForTotalTime;
    }

    public double getPricePerUnitDistance() {
        return pricePerUnitDistance;
    }

    public double getMinFare() {
        return minFare;
    }
}
