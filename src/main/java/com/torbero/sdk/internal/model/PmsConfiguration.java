package com.torbero.sdk.internal.model;

import com.torbero.sdk.internal.utils.Logger;

import java.util.Locale;

/**
 * The merchant's link to a property management system (hotel room charges).
 */
public final class PmsConfiguration {

    public enum PmsType {
        NO_PMS;

        /**
         * Returns null for an unknown or null name.
         */
        public static PmsType fromString(String pmsType) {
            try {
                // NO_PMS is the only known value. Any other name, and null, gives null, not
                // NO_PMS.
                return PmsType.valueOf(pmsType.toUpperCase(Locale.US));
            } catch (Exception e) {
                Logger.ex(0, "Unknown PMS type: " + pmsType, e);
                return null;
            }
        }
    }

    private String pmsType;
    /**
     * "ip:port" of the PMS server.
     */
    private String connectionInfo;
    private String allowedNetworks;

    public PmsType getPmsType() {
        return PmsType.fromString(pmsType);
    }

    public String getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * Returned as the raw string; nothing parses it here.
     */
    public String getAllowedNetworks() {
        return allowedNetworks;
    }
}
