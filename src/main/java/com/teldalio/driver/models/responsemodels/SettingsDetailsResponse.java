/*
 * Gson reads the settings answer, which holds one nested object and no success flag, so a missing
 * key leaves null.
 */
package com.teldalio.driver.models.responsemodels;

import com.teldalio.driver.models.datamodels.AdminSettings;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the app settings request.
 */
public class SettingsDetailsResponse {

    @SerializedName("admin_settings")
    private AdminSettings adminSettings;

    public AdminSettings getAdminSettings() {
        return adminSettings;
    }
}
