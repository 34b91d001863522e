/*
 * Gson maps the upload answer into a success flag, an error code and the returned document.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.Document;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the vehicle document upload; documents is one document.
 */
public class VehicleDocumentResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error_code")
    private int errorCode;

    /**
     * Typed as one Document, so a JSON array under this key would make Gson fail to parse it; the
     * list form lives in DocumentResponse.
     */
    @SerializedName("documents")
    private Document documents;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Document getDocuments() {
        return documents;
    }
}
