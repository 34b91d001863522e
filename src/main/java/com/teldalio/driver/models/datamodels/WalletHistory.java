/*
 * Gson fills a wallet entry from the server's keys, and the Parcelable methods carry the same ten
 * fields between screens. writeToParcel and the Parcel constructor must stay in matching order,
 * since a Parcel holds values without names. CREATOR is the hook Android uses to rebuild single
 * entries and arrays of them.
 */
package com.teldalio.driver.models.datamodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A wallet history entry; Parcelable so the list can hand it to the detail screen.
 */
public class WalletHistory implements Parcelable {

    /**
     * Android looks this static field up by name to recreate the object, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<WalletHistory> CREATOR = new Creator<WalletHistory>() {
        @Override
        public WalletHistory createFromParcel(Parcel in) {
            return new WalletHistory(in);
        }

        @Override
        public WalletHistory[] newArray(int size) {
            return new WalletHistory[size];
        }
    };

    @SerializedName("wallet_comment_id")
    private int walletCommentId;

    @SerializedName("wallet_status")
    private int walletStatus;

    @SerializedName("unique_id")
    private int uniqueId;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("wallet_description")
    private String walletDescription;

    @SerializedName("current_rate")
    private double currentRate;

    @SerializedName("from_currency_code")
    private String fromCurrencyCode;

    @SerializedName("to_currency_code")
    private String toCurrencyCode;

    @SerializedName("added_wallet")
    private double addedWallet;

    @SerializedName("total_wallet_amount")
    private double totalWalletAmount;

    /**
     * Reads in exactly the order writeToParcel writes: three ints, two strings, a double, two
     * strings, two doubles. A swapped step shifts every later value.
     */
    protected WalletHistory(Parcel in) {
        walletCommentId = in.readInt();
        walletStatus = in.readInt();
        uniqueId = in.readInt();
        createdAt = in.readString();
        walletDescription = in.readString();
        currentRate = in.readDouble();
        fromCurrencyCode = in.readString();
        toCurrencyCode = in.readString();
        addedWallet = in.readDouble();
        totalWalletAmount = in.readDouble();
    }

    /**
     * A new field must be written here and read at the same position in the constructor, or every
     * later read lands on the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(walletCommentId);
        dest.writeInt(walletStatus);
        dest.writeInt(uniqueId);
        dest.writeString(createdAt);
        dest.writeString(walletDescription);
        dest.writeDouble(currentRate);
        dest.writeString(fromCurrencyCode);
        dest.writeString(toCurrencyCode);
        dest.writeDouble(addedWallet);
        dest.writeDouble(totalWalletAmount);
    }

    /**
     * 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getWalletCommentId() {
        return walletCommentId;
    }

    public int getWalletStatus() {
        return walletStatus;
    }

    public int getUniqueId() {
        return uniqueId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getWalletDescription() {
        return walletDescription;
    }

    public double getCurrentRate() {
        return currentRate;
    }

    public String getFromCurrencyCode() {
        return fromCurrencyCode;
    }

    public String getToCurrencyCode() {
        return toCurrencyCode;
    }

    public double getAddedWallet() {
        return addedWallet;
    }

    public double getTotalWalletAmount() {
        return totalWalletAmount;
    }
}
