/*
 * Describes the card used for a payment and moves it between Android components as a Parcelable.
 * The scheme is stored as its raw string and turned into a CardType only when getType is called,
 * so a scheme with no matching constant still survives parceling.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torbero.sdk.internal.utils.Logger;

import java.util.Locale;

/**
 * The card a payment was made with. The type is kept as the API's string, e.g. "mastercard", and
 * typeName is the scheme's display name.
 */
public final class CardInfo implements Parcelable {

    public enum CardType {
        VISA,
        MASTERCARD,
        MAESTRO,
        AMEX,
        DINERS,
        DISCOVER,
        JCB,
        UNIONPAY,
        V_PAY,
        GIROPAY,
        BCA,
        DEBIT_CARD;

        /**
         * Gives the wire form, e.g. DEBIT_CARD becomes "debit_card"; Locale.US keeps the
         * lower-casing independent of the device language.
         */
        public static String toString(CardType cardType) {
            return cardType == null ? null : cardType.name().toLowerCase(Locale.US);
        }

        /**
         * Reads the name ignoring case. Returns null for an unknown or null name.
         */
        public static CardType fromString(String cardType) {
            // A null name fails in toUpperCase and an unknown one fails in valueOf; both land in
            // the catch, are logged and yield null.
            try {
                return CardType.valueOf(cardType.toUpperCase(Locale.US));
            } catch (Exception e) {
                Logger.ex(0, "Unknown card type: " + cardType, e);
                return null;
            }
        }
    }

    private String cardholderName;
    private String digits;
    private String type;
    private String typeName;

    public String getCardholderName() {
        return cardholderName;
    }

    /**
     * The last digits of the card number.
     */
    public String getDigits() {
        return digits;
    }

    /**
     * Parses on every call, so this returns null whenever the stored string names no CardType.
     */
    public CardType getType() {
        return CardType.fromString(type);
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * Field order must match writeToParcel: cardholderName, digits, type, typeName.
     */
    private CardInfo(Parcel in) {
        cardholderName = in.readString();
        digits = in.readString();
        type = in.readString();
        typeName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cardholderName);
        dest.writeString(digits);
        dest.writeString(type);
        dest.writeString(typeName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CardInfo> CREATOR = new Parcelable.Creator<CardInfo>() {
        @Override
        public CardInfo createFromParcel(Parcel in) {
            return new CardInfo(in);
        }

        @Override
        public CardInfo[] newArray(int size) {
            return new CardInfo[size];
        }
    };
}
