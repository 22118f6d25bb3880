package com.torbero.sdk.internal.model;

/**
 * An acquirer account of the merchant with the credentials the card-reader gateways log in with.
 */
public final class Acquirer {

    public enum Type {
        TORBERO
    }

    private String type;
    private String username;
    private String password;
    /**
     * Comma-separated names of the terminals this acquirer supports.
     */
    private String terminalNames;

    /**
     * The stored type is compared ignoring case, so "torbero" matches TORBERO.
     */
    public boolean isAcquirerType(Type acquirerType) {
        return acquirerType.name().equalsIgnoreCase(type);
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String[] getTerminalNameComponents() {
        // Never returns null: an unset list gives an empty array. Names are not trimmed, so "a, b"
        // gives "a" and " b".
        return terminalNames == null ? new String[0] : terminalNames.split(",");
    }
}
