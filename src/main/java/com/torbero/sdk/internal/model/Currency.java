package com.torbero.sdk.internal.model;

/**
 * The merchant's currency as the API sends it: ISO 4217 code and number, the count of minor-unit
 * digits, and how amounts are written.
 */
public final class Currency {
    private String code;
    /**
     * Kept as an int, so leading zeros of the ISO numeric code are dropped.
     */
    private int number;
    /**
     * Example: 2 means 1050 minor units is 10.50.
     */
    private int exponent;
    private String symbol;
    private String decimalMark;
    private String thousandsSeparator;
    private String format;

    public String getCode() {
        return code;
    }

    public int getNumber() {
        return number;
    }

    public int getExponent() {
        return exponent;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getDecimalMark() {
        return decimalMark;
    }

    public String getThousandsSeparator() {
        return thousandsSeparator;
    }

    public String getFormat() {
        return format;
    }
}
