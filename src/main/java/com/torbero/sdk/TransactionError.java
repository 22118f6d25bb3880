/*
 * Describes why a transaction failed: an error category, an optional Reason that refines it, and a
 * message. Values are set once through the constructors, and there are no setters.
 */
package com.torbero.sdk;

public final class TransactionError {
    public enum Error {
        CARD_READER_FAILED_TO_CONNECT,
        CARD_READER_DISCONNECTED,
        CARD_READER_UPDATE_REQUIRED,
        CARD_READER_UPDATE_FAILED,
        NETWORK_ERROR,
        PAYMENT_GATEWAY_ERROR,
        TRANSACTION_VOID,
        TRANSACTION_DECLINED,
        TRANSACTION_DECLINED_KEEP_CARD,
        TRANSACTION_CANCELLED,
        SIGNATURE_ERROR,
        ERROR_TRANSACTION_STATE_UNKNOWN,
        GENERAL_ERROR
    }

    public enum Reason {
        FUNDS_OR_CREDIT_LIMIT_EXCEEDED,
        WITHDRAWAL_COUNT_LIMIT_EXCEEDED,
        INVALID_OR_EXPIRED_CARD
    }

    private Error error;
    private Reason reason;
    private String message;

    /**
     * Leaves the reason null, so callers of getReason must handle null.
     */
    public TransactionError(final Error error, final String message) {
        this.init(error, null, message);
    }

    public TransactionError(final Error error, final Reason reason, final String message) {
        this.init(error, reason, message);
    }

    public Error getError() {
        return this.error;
    }

    public Reason getReason() {
        return this.reason;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Both constructors go through this method, so the fields are set in one place.
     */
    private void init(final Error error, final Reason reason, final String message) {
        this.error = error;
        this.reason = reason;
        this.message = message;
    }
}
