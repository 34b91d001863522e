/*
 * Gson maps one vehicle's identity, plate, colour, year, service type and image link into
 * read-only fields, plus a list of accessibility entries.
 */
package com.teldalio.driver.models.datamodels;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * A vehicle of the provider.
 */
public class VehicleDetail {

    @SerializedName("_id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("model")
    private String model;

    @SerializedName("plate_no")
    private String plateNo;

    @SerializedName("color")
    private String color;

    /**
     * Kept as text rather than a number, so it is shown as received and not range checked.
     */
    @SerializedName("passing_year")
    private String passingYear;

    @SerializedName("service_type")
    private String serviceType;

    @SerializedName("type_image_url")
    private String typeImageUrl;

    /**
     * Null rather than an empty list when the key is absent, so callers check before iterating;
     * the getter hands back the list itself.
     */
    @SerializedName("accessibility")
    private List<String> accessibility;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getPlateNo() {
        return plateNo;
    }

    public String getColor() {
        return color;
    }

    public String getPassingYear() {
        return passingYear;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getTypeImageUrl() {
        return typeImageUrl;
    }

    public List<String> getAccessibility() {
        return accessibility;
    }
}
