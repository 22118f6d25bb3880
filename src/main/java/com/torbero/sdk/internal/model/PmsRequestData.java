/*
 * Holds the id and status of one property management request and carries them between components
 * as a Parcelable.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One request the server made to the merchant's PMS for a room-charge payment.
 */
public final class PmsRequestData implements Parcelable {
    private String id;
    private String status;

    public String getId() {
        return id;
    }

    /**
     * Returned as the raw string; nothing here maps it to a fixed set of values.
     */
    public String getStatus() {
        return status;
    }

    /**
     * Reads id and then status, the order writeToParcel writes them in.
     */
    private PmsRequestData(Parcel in) {
        id = in.readString();
        status = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild instances and arrays from a parcel.
     */
    public static final Parcelable.Creator<PmsRequestData> CREATOR = new Parcelable.Creator<PmsRequestData>() {
        @Override
        public PmsRequestData createFromParcel(Parcel in) {
            return new PmsRequestData(in);
        }

        @Override
        public PmsRequestData[] newArray(int size) {
            return new PmsRequestData[size];
        }
    };
}
