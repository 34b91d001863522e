/*
 * Gson maps the document list answer into a success flag, an error code that reads 0 when absent,
 * and the provider's documents.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.Document;

import java.util.List;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the provider document list.
 */
public class DocumentResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error_code")
    private int errorCode;

    /**
     * Null when the key is missing; check isSuccess before using it.
     */
    @SerializedName("documents")
    private List<Document> documents;

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<Document> getDocuments() {
        return documents;
    }
}
