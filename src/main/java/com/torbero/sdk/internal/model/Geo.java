/*
 * Stores a payment location as two doubles and passes it between components as a Parcelable;
 * exportGeo turns it into the SDK's public Geo with the same values.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a payment was taken, in degrees.
 */
public final class Geo implements Parcelable {
    private double latitude;
    private double longitude;

    public Geo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Builds a new public object on each call, so changes to that object do not reach this one.
     */
    public com.torbero.sdk.Geo exportGeo() {
        return new com.torbero.sdk.Geo(latitude, longitude);
    }

    /**
     * Latitude is read before longitude, matching writeToParcel; swapping the order on either side
     * would silently exchange the coordinates.
     */
    private Geo(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Geo> CREATOR = new Parcelable.Creator<Geo>() {
        @Override
        public Geo createFromParcel(Parcel in) {
            return new Geo(in);
        }

        @Override
        public Geo[] newArray(int size) {
            return new Geo[size];
        }
    };
}
