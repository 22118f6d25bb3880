package com.torbero.sdk.internal.model;

/**
 * A payment type configured for the merchant. The code names the kind, e.g. "cash" or
 * "creditCard".
 */
public final class PaymentType {
    private String id;
    private String code;
    private boolean openCashDrawer;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * Taken as configured per payment type, not derived from the code.
     */
    public boolean shouldOpenCashDrawer() {
        return openCashDrawer;
    }
}
