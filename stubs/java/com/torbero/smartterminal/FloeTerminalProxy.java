/*
 * Stand-in for the maker's smart-terminal SDK (com.torbero.smartterminal), which no registry
 * serves. It carries only the members the payments SDK calls (FitAcquiringManager). The real
 * proxy drives a Floe terminal; here no terminal can be reached, so a transaction fails at once
 * with CARD_READER_FAILED_TO_CONNECT through the listener, and the other calls have nothing to act on.
 */
package com.torbero.smartterminal;

import java.math.BigDecimal;

public class FloeTerminalProxy {

    public interface FloeTerminalTransactionListener {
        void onSuccess(String ticketNumber);

        void onError(String error, String explanation);

        void onProgress(String progress);

        void onSignatureVerificationRequired(String imageUrl);
    }

    private final String address;

    private final FloeTerminalTransactionListener listener;

    public FloeTerminalProxy(String merchantId, String address, FloeTerminalTransactionListener listener) {
        this.address = address;
        this.listener = listener;
    }

    public void doTransaction(BigDecimal amount, String currencyCode, String paymentId, int installments,
                              FloeSmartTerminal.TransactionType transactionType,
                              FloeSmartTerminal.CardEntryMode cardEntryMode,
                              FloeSmartTerminal.GratuityMode gratuityMode) {
        listener.onError("CARD_READER_FAILED_TO_CONNECT", "No Floe terminal reachable at " + address);
    }

    public void notifySignatureCollected(FloeSmartTerminal.SignatureCollectionResult result) {
    }

    public void cancelPayment() {
    }

    public void cleanUp() {
    }
}
