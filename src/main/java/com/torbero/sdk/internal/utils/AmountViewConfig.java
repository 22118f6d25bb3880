package com.torbero.sdk.internal.utils;

/**
 * How amounts in one currency are shown and entered; Merchant fills it from its currency.
 */
public class AmountViewConfig {
    public int decimalFractionDigitCount;

    public int integerFractionDigitCount;

    /**
     * Each separator is a single char, so a separator of more than one character cannot be set.
     */
    public char thousandsSeparator;

    public char decimalSeparator;

    public String currencySymbol;

    public String format;
}
