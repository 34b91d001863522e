/*
 * Gson fills a history row from its keys, and every field except the creation time is read-only
 * afterwards. That time text can be replaced through its setter.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A row of the trip history; header rows only carry the date text.
 */
public class TripHistory {

    @SerializedName("_id")
    private String id;

    /**
     * A numeric id read as an int, kept apart from the string _id key above; it is 0 when the key
     * is absent.
     */
    @SerializedName("unique_id")
    private int uniqueId;

    @SerializedName("unit")
    private int unit;

    @SerializedName("total")
    private double total;

    @SerializedName("source_address")
    private String sourceAddress;

    @SerializedName("destination_address")
    private String destinationAddress;

    @SerializedName("user_create_time")
    private String userCreateTime;

    public String getId() {
        return id;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public int getUnit() {
        return unit;
    }

    public double getTotal() {
        return total;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public String getDestinationAddress() {
        return destinationAddress;
    }

    public String getUserCreateTime() {
        return userCreateTime;
    }

    /**
     * The only setter, so this time text is the one field a caller can rewrite after parsing; the
     * value given is stored as is.
     */
    public void setUserCreateTime(String userCreateTime) {
        this.userCreateTime = userCreateTime;
    }
}
