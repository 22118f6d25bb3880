/*
 * Holds the response, processing and approval codes of one acquirer exchange as strings and
 * carries them between components as a Parcelable; the only constructor in this class is private
 * and reads from a parcel.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One host exchange of a payment, with the codes the acquirer answered.
 */
public final class Transaction implements Parcelable {
    private String responseCode;
    private String processingCode;
    private String approvalCode;

    public String getResponseCode() {
        return responseCode;
    }

    public String getProcessingCode() {
        return processingCode;
    }

    public String getApprovalCode() {
        return approvalCode;
    }

    /**
     * Reads responseCode, processingCode and approvalCode in writeToParcel's order; a mismatch
     * would put each code into the wrong field without raising any error.
     */
    private Transaction(Parcel in) {
        responseCode = in.readString();
        processingCode = in.readString();
        approvalCode = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(responseCode);
        dest.writeString(processingCode);
        dest.writeString(approvalCode);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by Android to recreate Transaction objects and arrays.
     */
    public static final Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
