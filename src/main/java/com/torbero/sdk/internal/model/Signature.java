/*
 * Wraps a single URL string and parcels it as one string; the public no-argument constructor
 * leaves fileUrl null, and nothing in this class sets it.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The cardholder's signature uploaded for a payment; fileUrl is where the server keeps the image.
 */
public final class Signature implements Parcelable {
    private String fileUrl;

    public Signature() {
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * Reads the single string writeToParcel wrote; any new field must be written and read at the
     * same position.
     */
    private Signature(Parcel in) {
        fileUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Signature> CREATOR = new Parcelable.Creator<Signature>() {
        @Override
        public Signature createFromParcel(Parcel in) {
            return new Signature(in);
        }

        @Override
        public Signature[] newArray(int size) {
            return new Signature[size];
        }
    };
}
