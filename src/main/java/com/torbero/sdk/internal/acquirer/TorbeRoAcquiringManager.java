/*
 * Runs card-present transactions through a MiuraCardReader and turns the reader's string callbacks
 * into the base manager's progress, success, failure and signature reports. connectToReader builds
 * the reader from CardReaderParameters over Bluetooth or TCP, attaches the payment gateway
 * settings and connects, leaving miuraDevice null on any failure. Charge, refund, capture and
 * top-up all go through connectToReaderAndChargeAmount, which converts the amount to minor units,
 * maps SDK enums to reader values and starts chargeAmount with a listener. miuraDevice is the
 * shared state: connectToReader has to run first, or the charge fails at once with
 * CARD_READER_FAILED_TO_CONNECT. Cancel, disconnect and signature results reach the reader only
 * while it is non-null, and cleanup clears it.
 */
package com.torbero.sdk.internal.acquirer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.torbero.sdk.CardEntryMode;
import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.GratuityMode;
import com.torbero.sdk.R;
import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionProgressStep;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.model.Merchant;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Sale;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.utils.Logger;
import com.torbero.sdk.internal.utils.Utils;
import com.dallemex.mpi.MiuraCardReader;
import com.dallemex.mpi.error.DeviceNotFound;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Internal use only.
 *
 */
public final class TorbeRoAcquiringManager extends AcquiringManager {
    /**
     * Logged as a progress event by cancelTransaction, after the base class has handled the
     * cancel.
     */
    private static final String EVENT_APPLICATION_CANCEL = "APPLICATION_CANCEL";

    /**
     * Progress messages from the reader's onProgress callback. messageToProgressStep matches them
     * by exact string equality, so each value must equal the reader's text character for
     * character.
     */
    private static final String CARD_READER_CONNECTING = "CARD_READER_CONNECTING";
    private static final String CARD_READER_CONFIGURATION_CHECK = "CARD_READER_CONFIGURATION_CHECK";
    private static final String CARD_READER_CONFIGURATION_UPDATE_STARTED = "CARD_READER_CONFIGURATION_UPDATE_STARTED";
    private static final String CARD_READER_RESTARTING = "CARD_READER_RESTARTING";
    private static final String CARD_DATA_READ = "CARD_DATA_READ";
    private static final String TAP_INSERT_OR_SWIPE_CARD = "TAP_INSERT_OR_SWIPE_CARD";
    private static final String INSERT_OR_SWIPE_CARD = "INSERT_OR_SWIPE_CARD";
    private static final String PIN_ENTRY_STARTED = "PIN_ENTRY_STARTED";
    private static final String SEE_CONSUMER_DEVICE = "SEE_CONSUMER_DEVICE";
    private static final String PROMPT_REMOVE_CARD = "PROMPT_REMOVE_CARD";
    private static final String INSERT_CARD = "INSERT_CARD";
    private static final String ENTER_CARD_DATA = "ENTER_CARD_DATA";
    /**
     * The TIP_* names are still matched next to their GRATUITY_* counterparts, so either spelling
     * from the reader maps to the same progress step.
     */
    @Deprecated
    private static final String TIP_ENTRY_STARTED = "TIP_ENTRY_STARTED";
    private static final String GRATUITY_ENTRY_STARTED = "GRATUITY_ENTRY_STARTED";
    private static final String PROMPT_DCC_CHOICE = "PROMPT_DCC_CHOICE";
    @Deprecated
    private static final String TIP_ENTRY_COMPLETED = "TIP_ENTRY_COMPLETED";
    private static final String GRATUITY_ENTRY_COMPLETED = "GRATUITY_ENTRY_COMPLETED";
    private static final String PIN_ENTRY_COMPLETED = "PIN_ENTRY_COMPLETED";
    @Deprecated
    private static final String TIP_ENTRY_CANCELLED = "TIP_ENTRY_CANCELLED";
    private static final String GRATUITY_ENTRY_CANCELLED = "GRATUITY_ENTRY_CANCELLED";
    private static final String DCC_CHOICE_COMPLETED = "DCC_CHOICE_COMPLETED";
    private static final String FINISHING_UP = "FINISHING_UP";

    /**
     * Error messages from the reader's onError callback, mapped by messageToChargeError. Any
     * message not listed here becomes a generic decline that carries the raw text.
     */
    private static final String ERROR_CARD_READER_FAILED_TO_CONNECT = "ERROR_CARD_READER_FAILED_TO_CONNECT";
    private static final String ERROR_CARD_READER_DISCONNECTED = "ERROR_CARD_READER_DISCONNECTED";
    private static final String ERROR_PAYMENT_GATEWAY_ERROR = "ERROR_PAYMENT_GATEWAY_ERROR";
    private static final String NETWORK_ERROR = "NETWORK_ERROR";
    private static final String TRANSACTION_VOID = "TRANSACTION_VOID";
    private static final String TRANSACTION_CANCELLED = "TRANSACTION_CANCELLED";
    private static final String TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL = "TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL";
    private static final String FAILED_TO_COLLECT_SIGNATURE = "FAILED_TO_COLLECT_SIGNATURE";
    private static final String NOT_AUTHORIZED = "NOT_AUTHORIZED";
    private static final String INVALID_CARD = "INVALID_CARD";
    private static final String NOT_AUTHORIZED_KEEP_CARD = "NOT_AUTHORIZED_KEEP_CARD";
    private static final String UNSUPPORTED_CARD_READ = "UNSUPPORTED_CARD_READ";

    /**
     * Supplies the locale language passed to the reader's gateway connection in connectToReader.
     */
    private Merchant merchant;
    /**
     * Reader for the current transaction. It is null when no device was given, the model or
     * connection type is unsupported, the device was not found, or cleanup has run.
     */
    private MiuraCardReader miuraDevice;

    /**
     * Fixes the log prefix and the manager type in the base class. The merchant is kept for the
     * reader's gateway setup.
     */
    public TorbeRoAcquiringManager(Context context, ACPrivateAPI gateway, User user, Merchant merchant) {
        super(context, gateway, user);

        this.merchant = merchant;
        this.logTag = "[ACPMGW] ";
        this.acquiringManagerType = Type.AGENT_CASH;
    }

    @Override
    protected void doChargePaymentAmount(Payment payment, AcquiringTransactionParams transactionParams) {
        // The refund, capture and top-up methods below share this path. The kind of operation
        // comes only from transactionParams.saleType, which getTransactionType maps to a reader
        // transaction type.
        connectToReaderAndChargeAmount(payment, transactionParams);
    }

    @Override
    protected void doCardPresentRefund(Payment payment, AcquiringTransactionParams transactionParams) {
        connectToReaderAndChargeAmount(payment, transactionParams);
    }

    @Override
    protected void doCardPresentCapture(Payment payment, AcquiringTransactionParams transactionParams) {
        connectToReaderAndChargeAmount(payment, transactionParams);
    }

    @Override
    protected void doCardPresentTopUp(Payment payment, AcquiringTransactionParams transactionParams) {
        connectToReaderAndChargeAmount(payment, transactionParams);
    }

    @Override
    protected void connectToReader(CardReaderParameters cardReaderDevice, boolean passServiceUser) {
        // A null device is not treated as an error. The reader is cleared and the method returns,
        // so any later card-present charge fails in connectToReaderAndChargeAmount.
        if (cardReaderDevice == null) {
            Logger.e(4, "TorbeRoAcquiringManager: cardReaderDevice is null, will work only for CNP transactions.");
            out("selected cardReaderDevice is null");
            miuraDevice = null;
            return;
        }

        // Only the MIURA_MPI model is handled. Any other model is logged, reported through out()
        // and leaves the reader null.
        if (cardReaderDevice.getModel() == CardReaderParameters.Model.MIURA_MPI) {
            try {
                // Bluetooth needs only the address, while TCP also needs the port. Any other
                // connection type throws DeviceNotFound, which the catch below handles the same
                // way as a device that cannot be found.
                switch (cardReaderDevice.getConnectionType()) {
                    case BLUETOOTH:
                        miuraDevice = new MiuraCardReader(cardReaderDevice.getAddress(), cardReaderDevice.getKeepAlive());
                        break;
                    case TCP:
                        miuraDevice = new MiuraCardReader(cardReaderDevice.getAddress(), cardReaderDevice.getPort(), cardReaderDevice.getKeepAlive());
                        break;
                    default:
                        throw new DeviceNotFound("Not supporting connection type: " + cardReaderDevice.getConnectionType() + " for Miura device.");
                }

                // The gateway host and port, the key store from getKeyStore, the merchant's
                // language and the acquirer's credentials are attached before connect() is called.
                miuraDevice.setPaymentGatewayConnection("pg.gateway.example", 80, getKeyStore(), merchant.getCurrentLocale().getLanguage(), getAcquirer().getUsername(), getAcquirer().getPassword());
                miuraDevice.connect();
            } catch (DeviceNotFound e) {
                // Only DeviceNotFound is caught here, including the one thrown for an unsupported
                // connection type. The reader is then cleared so that charges fail cleanly.
                Logger.ex(4, "Device not found: ", e);

                out("Could not find a Miura device " + cardReaderDevice.getName() + " of connection type: " + cardReaderDevice.getConnectionType());

                miuraDevice = null;
            }
        } else {
            String msg = "TorbeRoAcquiringManager: could not find a " + cardReaderDevice.getModel() + " device " + cardReaderDevice.getName() + " of connection type: " + cardReaderDevice.getConnectionType();
            Logger.e(4, msg);

            out(msg);

            miuraDevice = null;
        }
    }

    @Override
    protected void disconnectFromReader() {
        // Nothing is closed here. If a reader exists, a payment in progress on it is cancelled;
        // with no reader this only logs.
        out("Disconnecting from reader.");
        if (miuraDevice != null)
            miuraDevice.cancelPayment();
    }

    @Override
    protected String getTerminalSdkVersionName() {
        // Static call, so the version is available even when no reader is connected.
        return MiuraCardReader.getVersionName();
    }

    private void connectToReaderAndChargeAmount(final Payment payment, final AcquiringTransactionParams acquiringTransactionParams) {
        // Used only in the failure message when no reader is connected. It is "(null)" when the
        // transaction parameters carry no device.
        String cardReaderName = acquiringTransactionParams.cardReaderDevice == null ? "(null)" : acquiringTransactionParams.cardReaderDevice.getName();
        if (miuraDevice != null) {
            MiuraCardReader.TransactionType miuraTransactionType = getTransactionType(acquiringTransactionParams.saleType);
            // An unmapped sale type fails at once with GENERAL_ERROR, and the reader is never
            // asked to charge.
            if (miuraTransactionType == null) {
                out("Invalid transaction type " + acquiringTransactionParams.transactionType);

                onTransactionFailed(new TransactionError(TransactionError.Error.GENERAL_ERROR, "Invalid transaction type: " + acquiringTransactionParams.transactionType), true);
            } else {
                long currencyCode = acquiringTransactionParams.currency.getNumber();

                // Standard entry is the default. An explicit card entry mode from the caller
                // overrides it.
                int cardEntryMode = getCardEntryMode(CardEntryMode.Standard);
                if (acquiringTransactionParams.cardEntryMode != null)
                    cardEntryMode = getCardEntryMode(acquiringTransactionParams.cardEntryMode);

                // Converts to minor units, so 12.34 becomes 1234. longValueExact throws
                // ArithmeticException if a fraction remains (12.345 gives 1234.5) or the result
                // exceeds a long, and that exception is not caught here.
                long amount = acquiringTransactionParams.amount.multiply(new BigDecimal(100)).longValueExact();

                // Reported before chargeAmount starts, so the first progress shown is the
                // connecting step. Later steps come from the reader's onProgress messages.
                reportTransactionProgress(TransactionProgressStep.CONNECTING_TO_READER);

                miuraDevice.chargeAmount(amount, currencyCode, payment.getId(), payment.getOriginalPaymentId(), acquiringTransactionParams.installmentsCount, miuraTransactionType, cardEntryMode, getGratuityMode(acquiringTransactionParams.gratuityMode), new MiuraCardReader.CardReaderListener() {
                    @Override
                    public void onComplete(final String result) {
                        // Each callback reposts its work to the main handler, so logging,
                        // base-class reporting and beeps run on that handler's thread and not on
                        // the caller's.
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                out("Miura device returns: " + result);

                                // Only the exact string "SUCCESS" counts as success. Any other
                                // completion result is logged as both a progress event and an
                                // error event, and the transaction fails with
                                // ERROR_TRANSACTION_STATE_UNKNOWN.
                                if (result.equals("SUCCESS")) {
                                    logProgressEvent("TRANSACTION_SUCCESS");

                                    onTransactionSucceeded(true);
                                } else {
                                    logProgressEvent(result);
                                    logErrorEvent(result);

                                    onTransactionFailed(new TransactionError(TransactionError.Error.ERROR_TRANSACTION_STATE_UNKNOWN, "Transaction ended in unknown state."), true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final String error) {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                out("Miura device returns: " + error);

                                logProgressEvent(error);
                                logErrorEvent(error);

                                // Known error strings map to specific TransactionError values.
                                // Unknown ones become TRANSACTION_DECLINED with the raw text as
                                // the message.
                                TransactionError reason = messageToChargeError(error);

                                onTransactionFailed(reason, true);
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

                                // An unsupported card read plays the error beep. It still maps to
                                // the waiting-for-card step in messageToProgressStep, so the user
                                // is asked to present a card again.
                                if (UNSUPPORTED_CARD_READ.equals(progress))
                                    Utils.soundBeep(getContext(), R.raw.beep_error);

                                // A null step is not reported. That covers completion messages and
                                // unrecognised text, and both are still logged as progress events
                                // above.
                                TransactionProgressStep progressStep = messageToProgressStep(progress);
                                if (progressStep != null) {
                                    reportTransactionProgress(progressStep);
                                }
                            }
                        });
                    }

                    @Override
                    public void onSignatureRequired() {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                out("Signature requested by the card reader.");

                                logProgressEvent("SIGNATURE_REQUIRED");
                                // The signature-handling duration is logged before the signature
                                // is requested. The result goes back to the reader through
                                // doOnCustomerSignatureCollected or
                                // doOnCustomerSignatureFailedToCollect.
                                logCardTransactionDuration("DURATION_SIGNATURE_HANDLING");

                                requestCustomerSignature();
                            }
                        });
                    }

                    @Override
                    public void onBeep(final boolean success) {
                        getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                logProgressEvent("BEEP_" + (success ? "SUCCESS" : "ERROR"));

                                // Only a success beep logs the processing duration. An error beep
                                // records just the event and plays the error sound.
                                if (success)
                                    logCardTransactionDuration("DURATION_PROCESSING");

                                out((success ? "Success" : "Error") + " beep.");
                                Utils.soundBeep(getContext(), success ? R.raw.beep_success : R.raw.beep_error);
                            }
                        });
                    }
                });
            }
        } else {
            // Reached when connectToReader left no reader. The transaction fails immediately,
            // naming the requested device.
            onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_FAILED_TO_CONNECT, "Cannot connect to " + cardReaderName), true);
        }
    }

    @Override
    public void cancelTransaction() {
        // The base cancel runs first and the cancel event is logged next. Only then is a payment
        // on the reader cancelled, and only if a reader exists.
        super.cancelTransaction();

        logProgressEvent(EVENT_APPLICATION_CANCEL);

        if (miuraDevice != null)
            miuraDevice.cancelPayment();
    }

    @Override
    protected void cleanup() {
        // Drops the reference without calling cancelPayment, so a payment still running on the
        // reader is not stopped by this method.
        miuraDevice = null;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public boolean verifySignatureOnTerminal() {
        // Always returns false, reporting that signature verification is not done on the terminal.
        return false;
    }

    @Override
    public void doOnCustomerSignatureCollected(Bitmap customerSignature) {
        // The bitmap itself is not sent to the reader. The reader only learns that a signature was
        // COLLECTED, and nothing is sent when there is no reader.
        if (miuraDevice != null)
            miuraDevice.onCustomerSignatureCollected(MiuraCardReader.SignatureCollectionResult.COLLECTED);
    }

    @Override
    public void doOnCustomerSignatureFailedToCollect(boolean declinedByMerchant) {
        // A merchant decline is reported to the reader as MERCHANT_DECLINED. Any other failure is
        // reported as NOT_COLLECTED.
        if (miuraDevice != null)
            miuraDevice.onCustomerSignatureCollected(declinedByMerchant ? MiuraCardReader.SignatureCollectionResult.MERCHANT_DECLINED : MiuraCardReader.SignatureCollectionResult.NOT_COLLECTED);
    }

    @Override
    protected String getTerminalLog() {
        // Returns an empty string when no reader exists, so callers never get null from this
        // method.
        return miuraDevice == null ? "" : miuraDevice.getTerminalLog();
    }

    /**
     * Any Sale.TransactionType not listed returns null, which connectToReaderAndChargeAmount turns
     * into a GENERAL_ERROR failure. A null argument throws NullPointerException from the enum
     * switch.
     */
    private MiuraCardReader.TransactionType getTransactionType(final Sale.TransactionType transactionType) {
        MiuraCardReader.TransactionType miuraType;

        switch (transactionType) {
            case AUTHORIZATION:
                miuraType = MiuraCardReader.TransactionType.AUTHORIZE;
                break;
            case PURCHASE:
                miuraType = MiuraCardReader.TransactionType.CHARGE;
                break;
            case REFUND:
                miuraType = MiuraCardReader.TransactionType.REFUND;
                break;
            case CAPTURE:
                miuraType = MiuraCardReader.TransactionType.CAPTURE;
                break;
            case ACCOUNT_VERIFICATION:
                miuraType = MiuraCardReader.TransactionType.ACCOUNT_VERIFICATION;
                break;
            default:
                miuraType = null;
        }

        return miuraType;
    }

    /**
     * Checks the known messages in order and returns null both for messages that need no step and
     * for unknown ones. Unknown messages are also logged as errors. CARD_DATA_READ and the
     * card-presentation prompts also log a transaction duration as a side effect.
     */
    private TransactionProgressStep messageToProgressStep(final String message) {
        if (CARD_READER_CONNECTING.equals(message) || CARD_READER_CONFIGURATION_CHECK.equals(message))
            return TransactionProgressStep.CONNECTING_TO_READER;

        if (CARD_READER_CONFIGURATION_UPDATE_STARTED.equals(message))
            return TransactionProgressStep.CONNECTING_TO_READER_UPDATING;

        if (CARD_READER_RESTARTING.equals(message))
            return TransactionProgressStep.CONNECTING_TO_READER_WAITING_FOR_READER;

        if (CARD_DATA_READ.equals(message)) {
            logCardTransactionDuration("DURATION_PROCESSING");
            return TransactionProgressStep.PROCESSING;
        }

        // UNSUPPORTED_CARD_READ is grouped with the presentation prompts, so a rejected card sends
        // the UI back to waiting for a card.
        if (TAP_INSERT_OR_SWIPE_CARD.equals(message) || INSERT_OR_SWIPE_CARD.equals(message) || INSERT_CARD.equals(message) || UNSUPPORTED_CARD_READ.equals(message)) {
            logCardTransactionDuration("DURATION_CARD_PRESENT_REQUESTED");
            return TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_PRESENTATION;
        }

        if (PIN_ENTRY_STARTED.equals(message))
            return TransactionProgressStep.PROCESSING_WAITING_FOR_PIN;

        if (SEE_CONSUMER_DEVICE.equals(message))
            return TransactionProgressStep.PROCESSING_WAITING_SEE_CONSUMER_DEVICE;

        if (PROMPT_REMOVE_CARD.equals(message))
            return TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_REMOVAL;

        if (ENTER_CARD_DATA.equals(message))
            return TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_DATA;

        // A finished PIN entry produces no new step, so the previously reported step stays current
        // until the next message arrives.
        if (PIN_ENTRY_COMPLETED.equals(message)) {
            return null;
        }

        if (TIP_ENTRY_STARTED.equals(message) || GRATUITY_ENTRY_STARTED.equals(message))
            return TransactionProgressStep.PROCESSING_WAITING_FOR_GRATUITY;

        if (PROMPT_DCC_CHOICE.equals(message))
            return TransactionProgressStep.PROCESSING_WAITING_FOR_DCC_SELECTION;

        if (TIP_ENTRY_COMPLETED.equals(message) || TIP_ENTRY_CANCELLED.equals(message) || GRATUITY_ENTRY_COMPLETED.equals(message) || GRATUITY_ENTRY_CANCELLED.equals(message) || DCC_CHOICE_COMPLETED.equals(message)) {
            return null;
        }

        if (FINISHING_UP.equals(message))
            return TransactionProgressStep.PROCESSING_FINISHING_UP;

        Logger.e(4, "Invalid progress step: " + message);

        return null;
    }

    /**
     * NOT_AUTHORIZED and INVALID_CARD both give TRANSACTION_DECLINED; only INVALID_CARD adds the
     * INVALID_OR_EXPIRED_CARD reason. TRANSACTION_CANCELLED and
     * TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL both map to TRANSACTION_CANCELLED.
     */
    private TransactionError messageToChargeError(final String message) {
        if (ERROR_CARD_READER_FAILED_TO_CONNECT.equals(message))
            return new TransactionError(TransactionError.Error.CARD_READER_FAILED_TO_CONNECT, null);

        if (ERROR_CARD_READER_DISCONNECTED.equals(message))
            return new TransactionError(TransactionError.Error.CARD_READER_DISCONNECTED, null);

        if (ERROR_PAYMENT_GATEWAY_ERROR.equals(message))
            return new TransactionError(TransactionError.Error.PAYMENT_GATEWAY_ERROR, null);

        if (NETWORK_ERROR.equals(message))
            return new TransactionError(TransactionError.Error.NETWORK_ERROR, null);

        if (TRANSACTION_VOID.equals(message))
            return new TransactionError(TransactionError.Error.TRANSACTION_VOID, null);

        if (TRANSACTION_CANCELLED.equals(message) || TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL.equals(message))
            return new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, null);

        if (FAILED_TO_COLLECT_SIGNATURE.equals(message))
            return new TransactionError(TransactionError.Error.SIGNATURE_ERROR, null);

        if (NOT_AUTHORIZED.equals(message))
            return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, null);

        if (INVALID_CARD.equals(message))
            return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, TransactionError.Reason.INVALID_OR_EXPIRED_CARD, null);

        if (NOT_AUTHORIZED_KEEP_CARD.equals(message))
            return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED_KEEP_CARD, null);

        Logger.e(4, "Invalid error message: " + message);

        // The unrecognised text is kept as the error message so it still reaches the listener.
        return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, message);
    }

    /**
     * Converts the SDK mode to the integer code that chargeAmount expects: Standard is 0, MOTO is
     * 1 and ManualEntry is 2. Any other value also gives 0, and a null argument throws
     * NullPointerException.
     */
    private int getCardEntryMode(final CardEntryMode cardEntryMode) {
        switch (cardEntryMode) {
            case Standard:
                return 0;
            case MOTO:
                return 1;
            case ManualEntry:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Maps the SDK gratuity mode to the reader's enum one-to-one, and any unlisted value means no
     * tip. The argument must be non-null, because the caller passes the transaction's gratuity
     * mode without a null check and the enum switch would throw.
     */
    private MiuraCardReader.GratuityMode getGratuityMode(final GratuityMode gratuityMode) {
        switch (gratuityMode) {
            case GRATUITY_AMOUNT:
                return MiuraCardReader.GratuityMode.TIP_AMOUNT;
            case GRATUITY_PERCENTAGE:
                return MiuraCardReader.GratuityMode.TIP_PERCENTAGE;
            case TOTAL_AMOUNT:
                return MiuraCardReader.GratuityMode.TIP_TOTAL_AMOUNT;
            case OFF:
                return MiuraCardReader.GratuityMode.NO_TIP;
            case PERCENTAGE_MENU:
                return MiuraCardReader.GratuityMode.TIP_PERCENTAGE_MENU;
            case PERCENTAGE_OR_AMOUNT_MENU:
                return MiuraCardReader.GratuityMode.TIP_PERCENTAGE_OR_AMOUNT_MENU;
            case MERCHANT_DEFAULT:
                return MiuraCardReader.GratuityMode.USE_FROM_MERCHANT;
            default:
                return MiuraCardReader.GratuityMode.NO_TIP;
        }
    }

    /**
     * Returns a BKS key store for the reader's gateway connection.
     */
    private KeyStore getKeyStore() {
        KeyStore keyStore = null;
        // Devices at API level 17 or above load one bundled key store resource; older devices load
        // the other.
        int rawResource = Build.VERSION.SDK_INT >= 17 ? R.raw.torbero_pg : R.raw.torbero_pg_v1;

        try {
            keyStore = KeyStore.getInstance("BKS");
            InputStream in = getContext().getResources().openRawResource(rawResource);
            keyStore.load(in, "PASSWORD".toCharArray());
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
            // A failure is only logged. The method then returns null if getInstance failed, or an
            // unloaded instance if loading failed, and connectToReader passes either one to the
            // reader.
            Logger.ex(4, "TLS key store initialization failed: ", e);
        }

        return keyStore;
    }
}
