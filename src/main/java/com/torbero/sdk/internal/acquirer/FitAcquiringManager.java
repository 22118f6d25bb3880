/*
 * Runs card-present transactions on a Floe smart terminal through a FloeTerminalProxy.
 * connectToReader builds a proxy bound to the merchant id and the reader address. The charge,
 * refund, capture and top-up entry points all go through one method, which maps the SDK's
 * transaction type, card entry mode and gratuity mode onto the terminal's enums and starts the
 * transaction. The terminal answers through a listener whose callbacks are reposted to the main
 * handler and turned into success, failure, progress or signature-verification calls on the base
 * class. The proxy field is the shared state: if connectToReader has not set it, a transaction
 * fails with CARD_READER_FAILED_TO_CONNECT, and cleanup releases it and sets it back to null.
 */
package com.torbero.sdk.internal.acquirer;

import android.content.Context;
import android.graphics.Bitmap;

import com.torbero.sdk.CardEntryMode;
import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.GratuityMode;
import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionParameters;
import com.torbero.sdk.TransactionProgressStep;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.model.Merchant;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.utils.Logger;
import com.torbero.smartterminal.FloeSmartTerminal;
import com.torbero.smartterminal.FloeTerminalProxy;

public final class FitAcquiringManager extends AcquiringManager {

    /**
     * Logged as a progress event when the application cancels, so a cancel shows up in the same
     * event stream as the terminal's own progress strings.
     */
    private static final String EVENT_APPLICATION_CANCEL = "APPLICATION_CANCEL";

    /**
     * Null until connectToReader is given a FLOE_TERMINAL reader, and null again after a failed
     * connect or cleanup; every use below checks for null first.
     */
    private FloeTerminalProxy floeDevice;
    /**
     * Only its id is used, as the first argument of each new proxy.
     */
    private Merchant merchant;

    public FitAcquiringManager(final Context context, final ACPrivateAPI api, final User user, Merchant merchant) {
        super(context, api, user);
        this.merchant = merchant;
        this.logTag = "[FIT] ";
        this.acquiringManagerType = Type.FIT;
    }

    @Override
    protected void doChargePaymentAmount(final Payment payment, final AcquiringTransactionParams transactionParams) {
        // All four entry points share this path, so the called method does not decide what the
        // terminal does; transactionParams.transactionType does, for example CAPTURE maps to the
        // terminal's CAPTURE.
        connectToReaderAndChargeAmount(payment, transactionParams);
    }

    @Override
    protected void doCardPresentRefund(final Payment payment, final AcquiringManager.AcquiringTransactionParams transactionParams) {
        connectToReaderAndChargeAmount(payment, transactionParams);
    }

    @Override
    protected void doCardPresentCapture(final Payment payment, final AcquiringTransactionParams transactionParams) {
        connectToReaderAndChargeAmount(payment, transactionParams);
    }

    @Override
    protected void doCardPresentTopUp(final Payment payment, final AcquiringTransactionParams transactionParams) {
        connectToReaderAndChargeAmount(payment, transactionParams);
    }

    @Override
    protected void connectToReader(CardReaderParameters cardReaderDevice, final boolean useSubMerchant) {
        // The old proxy is cleaned up before the field is overwritten, because afterwards no
        // reference to it remains and it could no longer be cleaned up.
        if (this.floeDevice != null) {
            this.floeDevice.cleanUp();
        }
        // Only the FLOE_TERMINAL model gets a proxy; useSubMerchant plays no part here.
        if (cardReaderDevice.getModel() == CardReaderParameters.Model.FLOE_TERMINAL) {
            // The listener field is initialised before any constructor body runs, so it is never
            // null here; every callback from this proxy lands in the listener below.
            this.floeDevice = new FloeTerminalProxy(merchant.getId(), cardReaderDevice.getAddress(), transactionListener);
        } else {
            String errorMsg = "FloeAcquiringManager: could not find a " + cardReaderDevice.getModel() +
                    " device " + cardReaderDevice.getName() + " of connection type: " + cardReaderDevice.getConnectionType();
            Logger.e(4, errorMsg);
            out(errorMsg);
            // Keeping the field null makes the next transaction fail with
            // CARD_READER_FAILED_TO_CONNECT rather than reach the proxy that was just cleaned up.
            this.floeDevice = null;
        }
    }

    @Override
    protected void disconnectFromReader() {
        out("Disconnecting from reader.");
        // Disconnecting only cancels a pending payment; unlike cleanup it keeps the proxy, so a
        // later transaction can reuse it.
        if (this.floeDevice != null) {
            this.floeDevice.cancelPayment();
        }
    }

    @Override
    protected String getTerminalSdkVersionName() {
        return FloeSmartTerminal.getVersionName();
    }

    private void connectToReaderAndChargeAmount(final Payment payment, final AcquiringTransactionParams transactionParams) {
        // The type is mapped before any progress is reported, so an unmapped type fails straight
        // away and the reader is never asked to start.
        FloeSmartTerminal.TransactionType transactionType = getTransactionType(transactionParams.transactionType);
        if (transactionType == null) {
            out("Invalid transaction type " + transactionParams.transactionType);
            onTransactionFailed(new TransactionError(TransactionError.Error.GENERAL_ERROR, "Invalid transaction type: " + transactionParams.transactionType), true);
            return;
        }

        // Reported even when no proxy exists, so a client sees CONNECTING_TO_READER just before a
        // connect failure.
        reportTransactionProgress(TransactionProgressStep.CONNECTING_TO_READER);
        String cardReaderName = transactionParams.cardReaderDevice.getName();
        if (floeDevice != null) {
            // Only starts the transaction; the outcome arrives later through transactionListener,
            // and the payment id goes along as the terminal-side reference.
            floeDevice.doTransaction(transactionParams.amount,  transactionParams.currency.getCode(), payment.getId(), transactionParams.installmentsCount,
                    transactionType, getCardEntryMode(transactionParams.cardEntryMode), getGratuityMode(transactionParams.gratuityMode));
        } else {
            onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_FAILED_TO_CONNECT, "Cannot connect to " + cardReaderName), true);
        }
    }

    @Override
    public void doOnCustomerSignatureCollected(Bitmap signature) {
        if (this.floeDevice != null) {
            // The bitmap is not forwarded; the terminal only learns that a signature was
            // collected.
            this.floeDevice.notifySignatureCollected(FloeSmartTerminal.SignatureCollectionResult.COLLECTED);
        }
    }

    @Override
    public void doOnCustomerSignatureFailedToCollect(boolean merchantDeclined) {
        if (this.floeDevice != null) {
            // A merchant decline gives MERCHANT_DECLINED; any other failure gives NOT_COLLECTED.
            this.floeDevice.notifySignatureCollected(merchantDeclined ? FloeSmartTerminal.SignatureCollectionResult.MERCHANT_DECLINED : FloeSmartTerminal.SignatureCollectionResult.NOT_COLLECTED);
        }
    }

    @Override
    public void cancelTransaction() {
        // The base class is cancelled first; then the cancel is logged and the terminal is asked
        // to drop the payment, which is skipped when no proxy exists.
        super.cancelTransaction();
        logProgressEvent(EVENT_APPLICATION_CANCEL);
        if (this.floeDevice != null) {
            this.floeDevice.cancelPayment();
        }
    }

    @Override
    protected void cleanup() {
        if (this.floeDevice != null) {
            this.floeDevice.cleanUp();
            // Nulling the field makes later signature, cancel and disconnect calls skip the
            // terminal, and makes a transaction fail until connectToReader runs again.
            this.floeDevice = null;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public boolean verifySignatureOnTerminal() {
        // signatures are verified on the mobile device, not on the terminal
        return false;
    }

    @Override
    protected String getTerminalLog() {
        // no terminal log is provided for this terminal
        return "";
    }

    /**
     * Any constant not listed falls back to STANDARD; a null argument throws NullPointerException
     * from the switch.
     */
    private FloeSmartTerminal.CardEntryMode getCardEntryMode(CardEntryMode cardEntryMode) {
        switch (cardEntryMode) {
            case Standard:
                return FloeSmartTerminal.CardEntryMode.STANDARD;
            case ManualEntry:
                return FloeSmartTerminal.CardEntryMode.MANUAL_ENTRY;
            case MOTO:
                return FloeSmartTerminal.CardEntryMode.MOTO;
        }
        return FloeSmartTerminal.CardEntryMode.STANDARD;
    }

    /**
     * Returns null for any type not listed, which connectToReaderAndChargeAmount turns into a
     * GENERAL_ERROR failure.
     */
    private FloeSmartTerminal.TransactionType getTransactionType(TransactionParameters.TransactionType transactionType) {
        switch (transactionType) {
            case AUTHORIZATION:
                return FloeSmartTerminal.TransactionType.AUTHORIZE;
            case CAPTURE:
                return FloeSmartTerminal.TransactionType.CAPTURE;
            case REFUND:
                return FloeSmartTerminal.TransactionType.REFUND;
            case CHARGE:
                return FloeSmartTerminal.TransactionType.CHARGE;
            case TOP_UP:
                return FloeSmartTerminal.TransactionType.TOP_UP;
            case RELEASE:
                return FloeSmartTerminal.TransactionType.RELEASE;
            case ACCOUNT_VERIFICATION:
                return FloeSmartTerminal.TransactionType.ACCOUNT_VERIFICATION;
            default:
                return null;
        }
    }

    /**
     * Any constant not listed falls back to NO_TIP, the same value that OFF gives.
     */
    private FloeSmartTerminal.GratuityMode getGratuityMode(GratuityMode gratuityMode) {
        switch (gratuityMode) {
            case OFF:
                return FloeSmartTerminal.GratuityMode.NO_TIP;
            case MERCHANT_DEFAULT:
                return FloeSmartTerminal.GratuityMode.USE_FROM_MERCHANT;
            case GRATUITY_AMOUNT:
                return FloeSmartTerminal.GratuityMode.TIP_AMOUNT;
            case GRATUITY_PERCENTAGE:
                return FloeSmartTerminal.GratuityMode.TIP_PERCENTAGE;
            case TOTAL_AMOUNT:
                return FloeSmartTerminal.GratuityMode.TIP_TOTAL_AMOUNT;
            case PERCENTAGE_MENU:
                return FloeSmartTerminal.GratuityMode.TIP_PERCENTAGE_MENU;
            case PERCENTAGE_OR_AMOUNT_MENU:
                return FloeSmartTerminal.GratuityMode.TIP_PERCENTAGE_OR_AMOUNT_MENU;
        }
        return FloeSmartTerminal.GratuityMode.NO_TIP;
    }

    /**
     * Every callback posts its work to the main handler, so the base-class result and progress
     * methods run on that handler's thread whatever thread the proxy calls from.
     */
    private FloeTerminalProxy.FloeTerminalTransactionListener transactionListener = new FloeTerminalProxy.FloeTerminalTransactionListener() {
        @Override
        public void onSuccess(final String ticketNumber) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    out("Floe terminal returns: Transaction succeeded.");
                    logProgressEvent("TRANSACTION_SUCCESS");
                    // The ticket number is only printed; it is not passed on with the success.
                    out("Floe terminal ticket: " + ticketNumber);
                    onTransactionSucceeded(true);
                }
            });
        }

        @Override
        public void onError(final String errorString, final String errorExplanation) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    out("Floe terminal returns: " + errorString);
                    logProgressEvent(errorString);
                    logErrorEvent(errorString);
                    // An error string that is not an exact constant name is reported as
                    // GENERAL_ERROR.
                    TransactionError.Error error;
                    try {
                        // The match is exact and case-sensitive, so "TRANSACTION_DECLINED" keeps
                        // its meaning while "transaction_declined" becomes GENERAL_ERROR.
                        error = TransactionError.Error.valueOf(errorString);
                    } catch (IllegalArgumentException e) {
                        error = TransactionError.Error.GENERAL_ERROR;
                    }
                    // The terminal's explanation, not its error code string, becomes the error
                    // message.
                    TransactionError transactionError = new TransactionError(error, errorExplanation);
                    onTransactionFailed(transactionError, true);
                }
            });
        }

        @Override
        public void onProgress(final String progress) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    out(progress);
                    logProgressEvent(progress);
                    // For any progress text that is not an exact constant name the text is
                    // already logged above, but no progress step is reported.
                    TransactionProgressStep progressStep;
                    try {
                        // For example "PROCESSING" is reported as that step, while "Processing" is
                        // only printed and logged.
                        progressStep = TransactionProgressStep.valueOf(progress);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    reportTransactionProgress(progressStep);
                }
            });
        }

        @Override
        public void onSignatureVerificationRequired(final String imageUrl) {
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    out("Floe terminal requests signature verification.");
                    // The terminal supplies an image URL, and the base class handles the
                    // verification on the mobile device, in line with verifySignatureOnTerminal
                    // returning false.
                    requestSignatureVerificationFromUrl(imageUrl);
                }
            });
        }
    };

}
