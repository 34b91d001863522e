package com.teldalio.driver.models.datamodels;

import com.google.gson.annotations.SerializedName;

/**
 * A chat message stored under the chat room node. The field names equal the stored child names
 * (the getter isIs_read maps to "is_read").
 */
public class Message {

    @SerializedName("id")
    private String id;

    @SerializedName("message")
    private String message;

    @SerializedName("time")
    private String time;

    @SerializedName("type")
    private int type;

    @SerializedName("is_read")
    private boolean is_read;

    public Message() {
    }

    public Message(String id, String message, String time, int type, boolean is_read) {
        this.id = id;
        this.message = message;
        this.time = time;
        this.type = type;
        this.is_read = is_read;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public boolean isIs_read() {
        return is_read;
    }
}
