/*
 * Holds a postal address that callers fill through setters and that travels between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must handle the
 * four strings in the same order, address1, city, postalCode, country, because a parcel is read
 * back by position.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A postal address; country is the ISO 3166-1 alpha-2 code.
 */
public final class Address implements Parcelable {
    private String address1;
    private String city;
    private String postalCode;
    private String country;

    public Address() {
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, so adding a field means
     * adding it at the same position in both methods.
     */
    private Address(Parcel in) {
        address1 = in.readString();
        city = in.readString();
        postalCode = in.readString();
        country = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address1);
        dest.writeString(city);
        dest.writeString(postalCode);
        dest.writeString(country);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };
}
