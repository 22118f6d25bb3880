/*
 * Carries dynamic currency conversion figures for a payment and passes them between components as
 * a Parcelable. Amount and rate stay strings exactly as received, so no rounding or parsing
 * happens here.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Dynamic currency conversion: the amount the cardholder paid in the card's own currency and the
 * rate used.
 */
public final class DCCInfo implements Parcelable {
    private String currency;
    private String amount;
    private String exchangeRate;

    public String getCurrency() {
        return currency;
    }

    public String getAmount() {
        return amount;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    /**
     * Reads currency, amount and exchangeRate in the order writeToParcel writes them; the two
     * methods must change together.
     */
    private DCCInfo(Parcel in) {
        currency = in.readString();
        amount = in.readString();
        exchangeRate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(currency);
        dest.writeString(amount);
        dest.writeString(exchangeRate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable; Android uses it to rebuild DCCInfo objects and arrays from a parcel.
     */
    public static final Parcelable.Creator<DCCInfo> CREATOR = new Parcelable.Creator<DCCInfo>() {
        @Override
        public DCCInfo createFromParcel(Parcel in) {
            return new DCCInfo(in);
        }

        @Override
        public DCCInfo[] newArray(int size) {
            return new DCCInfo[size];
        }
    };
}
