package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;
import java.util.UUID;

/**
 * A merchant's customer as the API stores it.
 */
public final class Customer implements Parcelable {
    private String id;
    private String fullName;
    private String email;
    private String phone;
    private Address physicalAddress;
    private Date updatedAt;

    /**
     * Creates a customer with a random UUID string as its id, so it can be sent before the server
     * has seen it.
     */
    public static Customer create() {
        Customer customer = new Customer();
        // The id is set only here or restored from a parcel; nothing shown changes it afterwards.
        customer.id = UUID.randomUUID().toString();
        return customer;
    }

    private Customer() {
    }

    public String getId() {
        return id;
    }

    /**
     * The name to show for the customer: the full name, or the email when no name is set.
     */
    public String getCustomerLabel() {
        // An empty name counts as unset. If both name and email are unset, the label is null.
        return TextUtils.isEmpty(fullName) ? email : fullName;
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

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhysicalAddress(Address physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Reads in the same order writeToParcel writes; both must change together.
     */
    private Customer(Parcel in) {
        id = in.readString();
        fullName = in.readString();
        email = in.readString();
        phone = in.readString();
        // The Address class loader is needed so the nested Parcelable can be found when
        // unparcelling.
        physicalAddress = in.readParcelable(Address.class.getClassLoader());
        // The Date travels as a Serializable; a null updatedAt is written and read back as null.
        updatedAt = (Date) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(fullName);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeParcelable(physicalAddress, flags);
        dest.writeSerializable(updatedAt);
    }

    @Override
    public int describeContents() {
        return 0;
    }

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
