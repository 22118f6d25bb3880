package com.torbero.sdk;

/**
 * Enumerates the method in which the shopper's card information should be processed
 */
public enum ProcessingMethod {

    /**
     * The card details are acquired from the card reader.
     */
    CARD_PRESENT,

    /**
     * The card details are taken from a handwritten form or from an existing token.
     */
    CARD_NOT_PRESENT
}
