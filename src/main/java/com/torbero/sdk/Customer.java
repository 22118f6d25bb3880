/*
 * Mutable holder for a customer's name, contact and address strings that Android can pass between
 * components as a Parcel. The public setters fill the fields, writeToParcel writes all seven in
 * one fixed order, and CREATOR rebuilds an instance through the private Parcel constructor, which
 * reads them back in that same order. No method checks or trims any value.
 */
package com.torbero.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The customer whose card the vault, charge and authorization forms take. Every field must be
 * set, and country must be the ISO 3166-1 alpha-2 code, e.g. "DE".
 */
public class Customer implements Parcelable {
    private String fullName;
    private String email;
    private String phone;
    private String address;
    private String city;
    private String postalCode;
    private String country;

    /**
     * Leaves every field null; null strings survive a parcel round trip, since Parcel writes and
     * reads a null string as null.
     */
    public Customer() {
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * The reads must follow the exact order of writeToParcel: a field added to one method but not
     * the other, or at another position, shifts every later value into the wrong field.
     */
    private Customer(Parcel in) {
        fullName = in.readString();
        email = in.readString();
        phone = in.readString();
        address = in.readString();
        city = in.readString();
        postalCode = in.readString();
        country = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullName);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeString(city);
        dest.writeString(postalCode);
        dest.writeString(country);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this public static field by name to rebuild a Customer; newArray returns an
     * array of nulls.
     */
    public static final Parcelable.Creator<Customer> CREATOR = new Parcelable.Creator<Customer>() {
        @Override
        public Customer createFromParcel(Parcel in) {
            return new Customer(in);
        }

        @Override
        public Customer[] newArray(int size) {
            return new Customer[size];
        }
    };
}
