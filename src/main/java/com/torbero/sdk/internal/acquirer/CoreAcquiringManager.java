/*
 * Runs card-present payments, refunds, captures and top-ups through a script executor obtained
 * from the terminal SDK, and turns that SDK's callbacks into the base acquiring manager's
 * progress, success and failure reports. connectToReader must run first: it creates an executor
 * only for supported reader models. Each charge then builds a PaymentData from the transaction
 * parameters and runs the payment on a new background thread. Callbacks post their reporting work
 * to the main handler, while a signature request blocks the SDK's calling thread until the app
 * reports the signature result. Shared flags record whether an outcome has arrived, whether the
 * payment script has ended and whether the app cancelled, so the script end does not repeat an
 * outcome and failures are labelled correctly.
 */
package com.torbero.sdk.internal.acquirer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Environment;

import garsatia.Garsatia;
import garsatia.ExecutionResult;
import garsatia.Executor;
import garsatia.PaymentData;
import garsatia.SdkEventCb;
import garsatia.VersionInfo;

import com.torbero.sdk.CardEntryMode;
import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.GratuityMode;
import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionProgressStep;
import com.torbero.sdk.internal.ConnectionProvider;
import com.torbero.sdk.internal.ScriptExecutorProvider;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.model.Merchant;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Sale;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.utils.CoreSdkUtils;
import com.torbero.sdk.internal.utils.LogCollector;
import com.torbero.sdk.internal.utils.Logger;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * Implements the SDK callback interface itself, so this instance is passed to getExecutor and
 * receives the beeps, notifications, script ends, outcomes, signature requests and log lines of
 * the active transaction.
 */
public final class CoreAcquiringManager extends AcquiringManager implements SdkEventCb {

    /**
     * Event notified by the connection when it has been closed.
     */
    private final static long APP_EVENT_CONNECTION_CLOSED =  -21;

    /**
     * Progress event logged when the application cancels the transaction.
     */
    private static final String EVENT_APPLICATION_CANCEL = "APPLICATION_CANCEL";

    /**
     * Error names reported by the terminal SDK.
     */
    private static final String ERROR_CARD_READER_FAILED_TO_CONNECT = "ERROR_CARD_READER_FAILED_TO_CONNECT";
    /**
     * Each name is compared with equals in messageToChargeError against the message of a failed
     * transaction; a name not listed here ends up as TRANSACTION_DECLINED carrying the raw text.
     */
    private static final String ERROR_CARD_READER_DISCONNECTED = "ERROR_CARD_READER_DISCONNECTED";
    private static final String ERROR_PAYMENT_GATEWAY_ERROR = "ERROR_PAYMENT_GATEWAY_ERROR";
    private static final String TRANSACTION_VOID = "TRANSACTION_VOID";
    /**
     * This name and TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL both become TRANSACTION_CANCELLED,
     * while TRANSACTION_VOID keeps its own error.
     */
    private static final String TRANSACTION_CANCELLED = "TRANSACTION_CANCELLED";
    private static final String TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL = "TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL";
    private static final String FAILED_TO_COLLECT_SIGNATURE = "FAILED_TO_COLLECT_SIGNATURE";
    private static final String NOT_AUTHORIZED = "NOT_AUTHORIZED";
    private static final String INVALID_CARD = "INVALID_CARD";
    private static final String NOT_AUTHORIZED_KEEP_CARD = "NOT_AUTHORIZED_KEEP_CARD";
    private static final String READER_UPDATE_REQUIRED = "READER_UPDATE_REQUIRED";
    /**
     * Also used by onScriptFinished when the script name is missing or not handled; it maps to
     * GENERAL_ERROR with the text "Invalid script".
     */
    private static final String SCRIPT_RESULT_ERROR = "SCRIPT_RESULT_ERROR";
    private static final String NETWORK_ERROR = "NETWORK_ERROR";

    /**
     * Same API object passed to the base constructor; used here only by getGson to parse the
     * script result JSON.
     */
    private ACPrivateAPI api;
    /**
     * Null until connectToReader finds a supported model, and set back to null when it does not;
     * while it is null, every charge fails with CARD_READER_FAILED_TO_CONNECT, and cancel and
     * disconnect skip the executor call.
     */
    private Executor executor;
    /**
     * Rebuilt for each charge and handed to the background payment thread.
     */
    private PaymentData transactionData;
    /**
     * Taken from the params at each charge and used only in the "Cannot connect to" messages.
     */
    private String cardReaderName;
    /**
     * Set by cancelTransaction and cleared when the payment thread starts, so
     * checkTransactionResult reports a nonzero result as TRANSACTION_CANCELLED only after the app
     * asked to cancel.
     */
    private boolean isCancelled;
    /**
     * Written by the two doOnCustomerSignature methods before they open the condition variable,
     * then read and returned by the SDK thread blocked in onSignatureRequested.
     */
    private long signatureCollectionResult;
    /**
     * Recreated for each signature request; open() releases the thread waiting in
     * onSignatureRequested.
     */
    private ConditionVariable signatureBlockingVariable;
    /**
     * True once onTransactionOutcome has reported a result, and reset for each charge, so
     * onScriptFinished does not report the same payment a second time.
     */
    private boolean isTransactionOutcome;
    /**
     * Reset to false for each charge and set when the payment script ends; the connection close
     * callback checks it before raising APP_EVENT_CONNECTION_CLOSED.
     */
    private boolean isPaymentScriptFinished;
    /**
     * Collects the timestamped SDK log lines returned by getTerminalLog; connectToReader replaces
     * it with a fresh buffer and hands that same buffer to the connection provider.
     */
    private StringBuffer terminalLog;
    private final Merchant merchant;

    /**
     * Starts with an empty terminal log, the "[Core] " log tag and the AGENT_CASH_CORE type; no
     * executor exists until connectToReader runs.
     */
    public CoreAcquiringManager(Context applicationContext, ACPrivateAPI api, User user, Merchant merchant) {
        super(applicationContext, api, user);
        this.api = api;
        this.merchant = merchant;
        terminalLog = new StringBuffer();
        logTag = "[Core] ";
        acquiringManagerType = Type.AGENT_CASH_CORE;
    }

    /**
     * Payments, refunds, captures and top-ups share one path. The kind of transaction comes from
     * params.saleType inside connectToReaderAndChargeAmount, not from which entry point was
     * called.
     */
    @Override
    protected void doChargePaymentAmount(final Payment payment, final AcquiringTransactionParams params) {
        connectToReaderAndChargeAmount(payment, params);
    }

    @Override
    protected void doCardPresentRefund(final Payment payment, final AcquiringTransactionParams params) {
        connectToReaderAndChargeAmount(payment, params);
    }

    @Override
    protected void doCardPresentCapture(final Payment payment, final AcquiringTransactionParams params) {
        connectToReaderAndChargeAmount(payment, params);
    }

    @Override
    protected void doCardPresentTopUp(final Payment payment, final AcquiringTransactionParams params) {
        connectToReaderAndChargeAmount(payment, params);
    }

    @Override
    protected void connectToReader(final CardReaderParameters device, final boolean useSubMerchant) {

        terminalLog = new StringBuffer();

        // Only these two models get an executor; any other model logs the mismatch and leaves
        // executor null, so the next charge fails at once.
        if (!(device.getModel() == CardReaderParameters.Model.MIURA_MPI || device.getModel() == CardReaderParameters.Model.GENERIC_REMOTE_TERMINAL)) {

            // Incompatible executor
            String logMessage = "CoreAcquiringManager: could not find a "+device.getModel()+" device "+device.getName()+" of connection type: "+device.getConnectionType();
            Logger.e(4, logMessage);
            out(logMessage);
            executor = null;

        } else {

            // The provider is a process-wide singleton that is initialized only once; later
            // connections reuse it even if the acquirer or the locale has changed since.
            if (!ScriptExecutorProvider.getInstance().isInitialized()) {
                // API 23 and later use the app's cache directory; older releases use the shared
                // external storage root.
                String initializationPath = Build.VERSION.SDK_INT >= 23 ? getContext().getCacheDir().getAbsolutePath()
                        : Environment.getExternalStorageDirectory().getAbsolutePath();
                ScriptExecutorProvider.getInstance().initialize(initializationPath, getAcquirer(), merchant.getCurrentLocale().getLanguage());
            }

            if (useSubMerchant) {
                ScriptExecutorProvider.getInstance().registerSubMerchant(subMerchantInfo);
            }

            // The executor reports to this object and talks to the reader through a connection
            // that writes into the current terminalLog; the lambda passed last is run when the
            // reader closes the connection.
            executor = ScriptExecutorProvider.getInstance().getExecutor(device,
                                                                        this,
                                                                        ConnectionProvider.getConnectionProvider(getContext(),
                                                                                                                 device,
                                                                                                                 terminalLog,
                                                                                                                 () -> {

                                                                                                                           Logger.w(4, "Card reader notifies connection closed");

                                                                                                                           // Only report the closed connection
                                                                                                                           // once the payment script has finished
                                                                                                                           if (isPaymentScriptFinished) {

                                                                                                                               Logger.w(4, "Sending connection closed");
                                                                                                                               onNotification(APP_EVENT_CONNECTION_CLOSED);
                                                                                                                           }
                                                                                                                        }));
        }
    }

    @Override
    protected void disconnectFromReader() {

        // Unlike cancelTransaction, disconnecting cancels the executor without setting
        // isCancelled.
        out("Disconnecting from reader.");
        if (executor != null) {
            executor.cancel();
        }
    }

    @Override
    protected String getTerminalSdkVersionName() {
        // Joins three parts with slashes: version, then OS, then architecture.
        VersionInfo versionInfo = Garsatia.getVersionInfo();
        return versionInfo.getVersion()+"/"+versionInfo.getOS()+"/"+versionInfo.getArchitecture();
    }

    @Override
    protected void cleanup() {
    }

    /**
     * Maps the params to SDK codes, fills a PaymentData and starts the payment thread. The
     * transaction fails at once for an unmapped sale type or a missing executor.
     */
    private void connectToReaderAndChargeAmount(final Payment payment, final AcquiringTransactionParams params) {
        long transactionType = getTransactionType(params.saleType);
        // An unmapped saleType yields -1, and the charge fails before any flag is reset or any
        // progress is reported.
        if (transactionType < 0) {
            out("Invalid transaction type "+params.transactionType);
            onTransactionFailed(new TransactionError(TransactionError.Error.GENERAL_ERROR, "Invalid transaction type: " + params.transactionType), true);
            return;
        }

        // Clearing both flags for each charge keeps a previous transaction's outcome from
        // suppressing this one's script result.
        isTransactionOutcome = false;
        isPaymentScriptFinished = false;
        cardReaderName = params.cardReaderDevice.getName();

        long currencyNum = params.currency.getNumber();

        // Standard is the default; a non-null params.cardEntryMode overrides it.
        long cardEntryMode = getCardEntryMode(CardEntryMode.Standard);
        if (params.cardEntryMode != null) {
            cardEntryMode = getCardEntryMode(params.cardEntryMode);
        }

        // Convert the amount to hundredths of the currency unit
        long amount = params.amount.multiply(new BigDecimal(100)).longValueExact();

        // The amount computed above must scale to a whole number: 12.34 becomes 1234, while 12.345
        // becomes 1234.5, and longValueExact then throws ArithmeticException before this progress
        // report.
        reportTransactionProgress(TransactionProgressStep.CONNECTING_TO_READER);

        // With no executor (an unsupported model, or connectToReader not called) the charge fails
        // as a connection failure right after CONNECTING_TO_READER has been reported.
        if (executor != null) {

            transactionData = new PaymentData();

            transactionData.setAmount(amount);  // amount is in 1/100 currency unit.
            // Every PaymentData built here has the configuration check switched off and DCC
            // switched on.
            transactionData.setForceConfigCheck(false);
            transactionData.setCurrency(currencyNum);
            transactionData.setInstallmentCount(params.installmentsCount);
            transactionData.setPaymentID(payment.getId());
            transactionData.setOriginalTransactionID(payment.getOriginalPaymentId());
            transactionData.setTransactionType(transactionType);
            out("cardEntryMode: " + cardEntryMode);
            transactionData.setEntryMode(cardEntryMode);
            out("tippingMode: " + params.gratuityMode);
            transactionData.setTippingMode(getGratuityMode(params.gratuityMode));
            transactionData.setKeepAlive(params.cardReaderDevice.getKeepAlive());
            transactionData.setDccEnabled(true);

            // The sub-merchant account ID is attached only when the params ask for it.
            if (params.useSubMerchant) {
                transactionData.setSubmerchantID(subMerchantAccountId);
            }

            // Returns at once; the payment runs on its own thread, and results arrive through the
            // callbacks below and through checkTransactionResult.
            startTransaction(transactionData);

        } else {
            onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_FAILED_TO_CONNECT, "Cannot connect to " + cardReaderName), true);
        }
    }

    /**
     * A nonzero value plays the success beep and records the processing duration; zero plays the
     * error beep. Both branches run on the main handler.
     */
    @Override
    public void onBeep(final long success) {

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (success != 0) {
                    logProgressEvent("BEEP_SUCCESS");
                    logCardTransactionDuration("DURATION_PROCESSING");
                    out("Success beep.");
                    soundBeep(true);
                } else {
                    logProgressEvent("BEEP_ERROR");
                    out("Error beep.");
                    soundBeep(false);
                }
            }
        });
    }

    /**
     * Every event is logged as a progress event under its numeric ID. Only IDs that map to a step
     * are reported as progress; the mapper logs unknown IDs as errors.
     */
    @Override
    public void onNotification(final long eventID) {

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                out("onNotification: " + eventID);
                logProgressEvent(String.valueOf(eventID));

                TransactionProgressStep tpStep = messageToTransactionProgressStep((int)eventID);
                if (tpStep != null) {
                    reportTransactionProgress(tpStep);
                }
            }
        });
    }

    @Override
    public void onTaskProgress(final long current, final long total, final long remaining) {
    }

    /**
     * Parses the result JSON and reads its "script" key. For payment or remote_payment, a result
     * is reported only if onTransactionOutcome has not already reported one, with the "error" key
     * as the reason. For example, value 1 with no earlier outcome is rewritten to -1 and reported
     * as an error. Any other script name, or none, reports SCRIPT_RESULT_ERROR, which maps to
     * GENERAL_ERROR.
     */
    @Override
    public void onScriptFinished(long value, String message) {
        out("onScriptFinished: " + value + " / " + message);

        Map<String, String> jsonMessage = CoreSdkUtils.parseJsonResults(getGson(), message);
        String actionName = jsonMessage.get("script");

        if (actionName != null) {

            if (actionName.equals("payment") || actionName.equals("remote_payment")) {
                if (!isTransactionOutcome) {
                    String reason = jsonMessage.get("error");
                    if (value > 0) {
                        out("Warning: onScriptFinished with status "+value+", marking it as script result failure.");
                        value = -1; // A positive status without a transaction outcome is treated as a failure
                    }
                    onTransactionFinished(value, reason);
                }

                // Set even when the outcome came earlier, so the connection close that follows a
                // completed payment is still reported.
                isPaymentScriptFinished = true;
            } else {
                onTransactionFinished(-1, SCRIPT_RESULT_ERROR);
                Logger.e(4, "Missing handling of script "+actionName);
            }

        } else {
            onTransactionFinished(-1, SCRIPT_RESULT_ERROR);
            Logger.e(4, "Missing handling of script "+actionName);
        }
    }

    /**
     * Blocks the calling thread until the app calls doOnCustomerSignatureCollected or
     * doOnCustomerSignatureFailedToCollect. If this runs on the thread behind getMainHandler, the
     * posted signature request can never run and block never returns.
     */
    @Override
    public long onSignatureRequested() {

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                out("Signature requested by the card reader.");
                logProgressEvent("SIGNATURE_REQUIRED");
                logCardTransactionDuration("DURATION_SIGNATURE_HANDLING");
                requestCustomerSignature();
            }
        });


        // 0 = collected, 1 = failed to collect, 2 = declined by the merchant
        signatureCollectionResult = 1;
        // A new, closed variable for each request, so an open() from an earlier signature cannot
        // release this wait.
        signatureBlockingVariable = new ConditionVariable();

        signatureBlockingVariable.block();
        return signatureCollectionResult;
    }

    @Override
    public boolean verifySignatureOnTerminal() {
        // Always answers false to the SDK.
        return false;
    }

    @Override
    public long onVerificationRequested(long cv2Status, long addressVerificationStatus, long zipcodeVerificationStatus) {
        // Not supported: 2 = not performed (0 would reject)
        return 2;
    }

    /**
     * Marks the outcome before reporting it, so a later onScriptFinished for the payment script
     * skips its own report.
     */
    @Override
    public void onTransactionOutcome(long value, String message) {
        out("onTransactionOutcome: " + value + " / " + message);
        isTransactionOutcome = true;
        onTransactionFinished(value, message);
    }

    /**
     * Severity is ignored; each entry is stamped in LogCollector's date format and appended as one
     * line to the buffer returned by getTerminalLog.
     */
    @Override
    public void onWriteLogEntry(long severity, String message) {
        terminalLog.append(LogCollector.LOG_DATE_FORMAT.format(new Date()));
        terminalLog.append(": ");
        terminalLog.append(message);
        terminalLog.append("\n");
    }

    /**
     * The base cancel and the progress event happen even without an executor. Only with one is
     * isCancelled set and the executor cancelled, so a nonzero execution result that follows is
     * reported as TRANSACTION_CANCELLED.
     */
    @Override
    public void cancelTransaction() {

        super.cancelTransaction();

        logProgressEvent(EVENT_APPLICATION_CANCEL);

        if (executor != null) {
            isCancelled = true;
            executor.cancel();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Marks the signature as collected and releases the SDK thread waiting in
     * onSignatureRequested; the bitmap itself is not passed to the SDK here.
     */
    @Override
    public void doOnCustomerSignatureCollected(Bitmap signature) {
        signatureCollectionResult = 0;
        signatureBlockingVariable.open();
    }

    @Override
    public void doOnCustomerSignatureFailedToCollect(boolean declined) {
        // declined gives 2 and any other failure gives 1, the codes that onSignatureRequested
        // returns to the SDK.
        signatureCollectionResult = declined ? 2 : 1;
        signatureBlockingVariable.open();
    }

    /**
     * Runs on the payment thread after startPayment returns. A zero error code reports nothing
     * here and leaves the result to the callbacks. A nonzero code becomes TRANSACTION_CANCELLED
     * after an app cancel, CARD_READER_FAILED_TO_CONNECT for code 4, and otherwise GENERAL_ERROR
     * with the SDK's error info.
     */
    private void checkTransactionResult(ExecutionResult result) {
        int errorCode = (int)result.getErrorCode();

        if (errorCode != 0) {

            if (isCancelled) {
                onTransactionFailed(new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, result.getErrorInfo()), true);

            } else {
                if (errorCode == 4) {
                    // Error code 4 is a connection failure
                    Logger.e(4, result.getErrorInfo());
                    onTransactionFailed(new TransactionError(TransactionError.Error.CARD_READER_FAILED_TO_CONNECT, "Cannot connect to " + cardReaderName), true);

                } else {
                    Logger.e(4, result.getErrorInfo());
                    onTransactionFailed(new TransactionError(TransactionError.Error.GENERAL_ERROR, result.getErrorInfo()), true);
                }
            }
        }
    }

    @Override
    protected String getTerminalLog() {
        return terminalLog.toString();
    }

    /**
     * isCancelled is cleared inside the new thread just before startPayment, which blocks that
     * thread until the SDK returns its ExecutionResult.
     */
    private void startTransaction(final PaymentData paymentData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                isCancelled = false;
                ExecutionResult result = executor.startPayment(paymentData);
                checkTransactionResult(result);
            }
        }).start();
    }

    /**
     * Maps each sale type to the SDK's numeric code, for example PURCHASE to 3 and REFUND to 4;
     * any other type gives -1, which the caller rejects.
     */
    private long getTransactionType(Sale.TransactionType transactionType) {
        switch (transactionType) {
            case PURCHASE:
                return 3;
            case AUTHORIZATION:
                return 1;
            case CAPTURE:
                return 2;
            case REFUND:
                return 4;
            case ACCOUNT_VERIFICATION:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Standard and any unlisted mode give 0.
     */
    private long getCardEntryMode(CardEntryMode cardEntryMode) {
        switch (cardEntryMode) {
            case MOTO:
                return 2;
            case ManualEntry:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Any unlisted mode gives 0; the mode must be non-null, because a switch on a null enum throws
     * NullPointerException.
     */
    private long getGratuityMode(GratuityMode gratuityMode) {
        switch (gratuityMode) {
            case MERCHANT_DEFAULT:
                return 1;
            case GRATUITY_AMOUNT:
                return 2;
            case GRATUITY_PERCENTAGE:
                return 3;
            case TOTAL_AMOUNT:
                return 4;
            case PERCENTAGE_MENU:
                return 5;
            case PERCENTAGE_OR_AMOUNT_MENU:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Posts the mapping to the main handler so the base callbacks run there. 1 succeeds, -2
     * cancels, 2 reports an unknown state, and -1 or any other value is an error whose message is
     * the SDK error name; for example, -1 with "NOT_AUTHORIZED" becomes TRANSACTION_DECLINED.
     */
    private void onTransactionFinished(final long value, final String message) {

        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                switch ((int)value) {
                    case 1:
                        out("Sdk returns: Transaction succeeded.");
                        logProgressEvent("TRANSACTION_SUCCESS");
                        onTransactionSucceeded(true);
                        break;
                    case -2:
                        out("Sdk returns: cancelled");
                        onTransactionFailed(new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, null), true);
                        break;
                    case 2:
                        out("Sdk returns: unknown state");
                        onTransactionFailed(new TransactionError(TransactionError.Error.ERROR_TRANSACTION_STATE_UNKNOWN, "Transaction ended in unknown state."), true);
                        break;
                    case -1:
                    default:
                        out("Sdk returns error: " + message);
                        logProgressEvent(message); // The error name is passed as the message
                        logErrorEvent(message);
                        onTransactionFailed(messageToChargeError(message), true);
                        break;
                }
            }
        });

    }

    /**
     * INVALID_CARD is the only case that adds a reason, INVALID_OR_EXPIRED_CARD. A null or unknown
     * message is logged and treated as a decline that carries that message.
     */
    private TransactionError messageToChargeError(final String message) {

        if (ERROR_CARD_READER_FAILED_TO_CONNECT.equals(message)) {
            return new TransactionError(TransactionError.Error.CARD_READER_FAILED_TO_CONNECT, null);

        } else if (ERROR_CARD_READER_DISCONNECTED.equals(message)) {
            return new TransactionError(TransactionError.Error.CARD_READER_DISCONNECTED, null);

        } else if (ERROR_PAYMENT_GATEWAY_ERROR.equals(message)) {
            return new TransactionError(TransactionError.Error.PAYMENT_GATEWAY_ERROR, null);

        } else if (NETWORK_ERROR.equals(message)) {
            return new TransactionError(TransactionError.Error.NETWORK_ERROR, null);

        } else if (TRANSACTION_VOID.equals(message)) {
            return new TransactionError(TransactionError.Error.TRANSACTION_VOID, null);

        } else if (TRANSACTION_CANCELLED.equals(message) || TRANSACTION_VOID_USER_CANCELLED_ON_TERMINAL.equals(message)) {
            return new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, null);

        } else if (FAILED_TO_COLLECT_SIGNATURE.equals(message)) {
            return new TransactionError(TransactionError.Error.SIGNATURE_ERROR, null);

        } else if (NOT_AUTHORIZED.equals(message)) {
            return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, null);

        } else if (INVALID_CARD.equals(message)) {
            return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, TransactionError.Reason.INVALID_OR_EXPIRED_CARD, null);

        } else if (NOT_AUTHORIZED_KEEP_CARD.equals(message)) {
            return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED_KEEP_CARD, null);

        } else if (READER_UPDATE_REQUIRED.equals(message)) {
            return new TransactionError(TransactionError.Error.CARD_READER_UPDATE_REQUIRED, null);

        } else if (SCRIPT_RESULT_ERROR.equals(message)) {
            return new TransactionError(TransactionError.Error.GENERAL_ERROR, "Invalid script");

        } else {

            Logger.e(4, "Invalid error message: " + message);
            return new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, message);
        }
    }

    /**
     * Returns null for events with no matching step, so onNotification reports nothing for them.
     * Mapping event 2, 10, 17, 18 or 19 also records a duration each time it happens.
     */
    private TransactionProgressStep messageToTransactionProgressStep(final int msg) {
        switch (msg) {
            case 1: // Script Started
                return null;

            case 2:
                logCardTransactionDuration("DURATION_PROCESSING");
                return TransactionProgressStep.PROCESSING;

            // Connections
            case 3: // Try to connect
            case 6: // Connected
                return TransactionProgressStep.CONNECTING_TO_READER;

            case 4: // Updating terminal software
                return TransactionProgressStep.CONNECTING_TO_READER_UPDATING;

            case 5:
                return null;

            case 7: // Waiting for device
                return TransactionProgressStep.CONNECTING_TO_READER_WAITING_FOR_READER;

            case 8: // Disconnected
                return null;


            // Payment flow
            case 9: // Payment data acquired
                return TransactionProgressStep.PROCESSING_FINISHING_UP;

            case 10: // Card presentation
            case 17: // Please present card
            case 18: // Please present card again
            case 19:  // Please present card two more times
                logCardTransactionDuration("DURATION_CARD_PRESENT_REQUESTED");
                return TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_PRESENTATION;

            case 11: // Waiting for external device
                return null;

            case 12: // Awaiting PIN
                return TransactionProgressStep.PROCESSING_WAITING_FOR_PIN;

            case 13: // PIN locked
                Logger.e(4, "PIN LOCKED");
                return null;

            case 14: // Processing: Waiting for DCC selection
                return TransactionProgressStep.PROCESSING_WAITING_FOR_DCC_SELECTION;

            case 15: // Remove Card
                return TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_REMOVAL;

            case 16: // Please see consumer device
                return TransactionProgressStep.PROCESSING_WAITING_SEE_CONSUMER_DEVICE;

            case 20: // Processing: Waiting for card data
                return TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_DATA;

            case 21: // Processing: Resolving application
            case 22: // Processing: selecting application
                return null;

            case 31:
                return null;

            case 37: // Processing on remote terminal
                return TransactionProgressStep.PROCESSING_ON_REMOTE_TERMINAL;

            case 23: // Processing: Waiting for tip selection
                return TransactionProgressStep.PROCESSING_WAITING_FOR_GRATUITY;

            // Finish
            case -21: // APP_EVENT_CONNECTION_CLOSED: processing has finished with a connection close
                // The connection close callback raises this event only once the payment script has
                // finished.
                return TransactionProgressStep.PROCESSING_FINISHED;

            default:
                Logger.e(4, "Invalid transaction progress step: " + msg);
                return null;
        }
    }

    /**
     * Gets the shared Gson from the API object, so script results are parsed with the same
     * configuration.
     */
    private Gson getGson() {
        return api.getGson();
    }
}
