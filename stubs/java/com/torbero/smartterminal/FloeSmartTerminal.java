/*
 * Stand-in for the maker's smart-terminal SDK (com.torbero.smartterminal), which no registry
 * serves. It carries only the members the payments SDK calls (FitAcquiringManager).
 */
package com.torbero.smartterminal;

public final class FloeSmartTerminal {

    private FloeSmartTerminal() {
    }

    public static String getVersionName() {
        return "stand-in";
    }

    public enum TransactionType {
        AUTHORIZE,
        CAPTURE,
        REFUND,
        CHARGE,
        TOP_UP,
        RELEASE,
        ACCOUNT_VERIFICATION
    }

    public enum CardEntryMode {
        STANDARD,
        MANUAL_ENTRY,
        MOTO
    }

    public enum GratuityMode {
        NO_TIP,
        USE_FROM_MERCHANT,
        TIP_AMOUNT,
        TIP_PERCENTAGE,
        TIP_TOTAL_AMOUNT,
        TIP_PERCENTAGE_MENU,
        TIP_PERCENTAGE_OR_AMOUNT_MENU
    }

    public enum SignatureCollectionResult {
        COLLECTED,
        NOT_COLLECTED,
        MERCHANT_DECLINED
    }
}
