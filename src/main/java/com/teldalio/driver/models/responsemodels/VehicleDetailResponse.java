/*
 * Gson fills a success flag, the vehicle object and a list of its documents; either nested part
 * reads null when absent.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.Document;
import com.teldalio.driver.models.datamodels.VehicleDetail;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the vehicle detail and add vehicle calls.
 */
public class VehicleDetailResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("vehicle_detail")
    private VehicleDetail vehicleDetail;

    /**
     * A list here, while VehicleDocumentResponse carries a single Document under its own key.
     */
    @SerializedName("document_list")
    private List<Document> documentList;

    public boolean isSuccess() {
        return success;
    }

    public VehicleDetail getVehicleDetail() {
        return vehicleDetail;
    }

    public List<Document> getDocumentList() {
        return documentList;
    }
}
