/*
 * A language the provider may speak. Besides its id and name, it carries a selection flag that a
 * screen can toggle in place.
 */
package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A language the provider can speak.
 */
public class Language {

    @SerializedName("_id")
    private String id;

    @SerializedName("name")
    private String name;

    /**
     * Read from JSON, but setSelected lets a list flip it without parsing again.
     */
    @SerializedName("is_selected")
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
