package com.torbero.sdk.exception;

/**
 * This exception will be thrown on an attempt to initialize a transaction
 * when the process of initialization has failed.
 */
public final class TransactionInitializationException extends RuntimeException {

    /**
     * Reason for a failed initialization, read through getType so callers can tell failures apart
     * without parsing the message.
     */
    public enum Type {
        API_NOT_INITIALIZED,
        UNSUPPORTED_CURRENCY,
        ILLEGAL_THREAD,
        SUB_MERCHANT_NOT_SET,
        NO_SUPPORTED_CARD_READERS,
    }

    private Type type;

    public TransactionInitializationException(final Type type, final String message) {
        super(message);
        this.type = type;
    }

    public final Type getType() {
        return type;
    }
}
