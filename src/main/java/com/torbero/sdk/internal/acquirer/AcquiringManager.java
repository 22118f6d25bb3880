/*
 * Runs one card payment at a time. A static factory picks a manager subclass from the reader and
 * merchant settings and caches one instance per kind. startTransaction sends the transaction type
 * to a server call that creates or fetches the payment, and subclass hooks then do the card-reader
 * work. Results come back through onTransactionSucceeded and onTransactionFailed. These may
 * refresh the payment, then collect the log, tell the delegate and end the session. Fields shared
 * by the async callbacks (current payment, pending request, cancel flags, cardTransactionSuccess)
 * decide how a cancel is reported. Call beginTransactionSession first, then startTransaction; the
 * session ends when a result or a cancel is reported.
 */
package com.torbero.sdk.internal.acquirer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.torbero.sdk.CardEntryMode;
import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.GratuityMode;
import com.torbero.sdk.ProcessingMethod;
import com.torbero.sdk.R;
import com.torbero.sdk.SubMerchantInfo;
import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionParameters;
import com.torbero.sdk.TransactionProgressStep;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.api.APIError;
import com.torbero.sdk.internal.api.ApiResponseListener;
import com.torbero.sdk.internal.model.Acquirer;
import com.torbero.sdk.internal.model.Currency;
import com.torbero.sdk.internal.model.Geo;
import com.torbero.sdk.internal.model.Merchant;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.PaymentType;
import com.torbero.sdk.internal.model.Sale;
import com.torbero.sdk.internal.model.Transaction;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.utils.LogCollector;
import com.torbero.sdk.internal.utils.Logger;
import com.torbero.sdk.internal.utils.Utils;
import com.android.volley.Request;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the reader-specific hooks declared abstract below. They may also set logTag
 * and acquiringManagerType, which nothing in this class assigns, so both stay null unless a
 * subclass sets them.
 */
public abstract class AcquiringManager {

    /**
     * These names go as the TYPE parameter of PROGRESS events, sent by the logApiCall helpers
     * around each server request.
     */
    private static final String EVENT_TRANSACTION_CREATION_COMPLETED = "TRANSACTION_CREATION_COMPLETED";
    private static final String EVENT_TRANSACTION_CREATION_FAILED = "TRANSACTION_CREATION_FAILED";
    private static final String EVENT_TRANSACTION_CREATION_STARTED = "TRANSACTION_CREATION_STARTED";

    /**
     * getAcquiringManagerType returns one of these values only once a subclass has stored it in
     * acquiringManagerType.
     */
    public enum Type {
        MOCK, AGENT_CASH, AGENT_CASH_CORE, FIT
    }

    /**
     * Cached instances, one per subclass, created lazily by the create methods and cleared by
     * destroyManagers. Once an instance exists, later getManager calls return it as is and ignore
     * the delegate and acquirer they pass in.
     */
    private static CoreAcquiringManager acquiringManagerCore;
    private static TorbeRoAcquiringManager acquiringManagerAC;
    private static FitAcquiringManager acquiringManagerFloe;
    private static MockAcquiringManager acquiringManagerMock;

    /**
     * Set up per session in beginTransactionSession and set back to null by collectTransactionLog.
     * Many methods null-check it, because log calls can come before a session begins or after its
     * log was collected.
     */
    private LogCollector logCollector;
    /**
     * When true, the collector came from the caller, and collectTransactionLog attaches data to it
     * but leaves the log dump to that caller.
     */
    private boolean useExternalLogCollector;
    private ACPrivateAPI api;
    private Context context;
    private Acquirer acquirer;
    private User user;
    private AcquiringManagerDelegate delegate;
    /**
     * Sent with every delegate callback. It is set in beginTransactionSession and cleared in
     * endTransactionSession, so callbacks after the session ends would send null.
     */
    private String transactionId;
    private String orderId;
    /**
     * Replaced by each server response: payment creation, refresh and signature upload.
     * endTransactionSession does not clear it, so getCurrentPayment still returns the last payment
     * after the session ends.
     */
    protected Payment currentPayment;
    /**
     * Set by cancelTransaction only while the card phase is running. While it is true,
     * reportTransactionProgress stops forwarding steps. Subclasses can read it to stop their
     * reader flow.
     */
    protected boolean cancelTransaction;

    protected String logTag;
    /**
     * True from requestCustomerSignature until the signature is marked collected or failed. While
     * true, onTransactionFailed turns any error into SIGNATURE_ERROR.
     */
    private boolean isSignatureBeingCollected;

    /**
     * Created at each startTransaction and released in endTransactionSession. soundBeep checks for
     * null, because MediaPlayer.create returns null when it cannot load a sound.
     */
    private MediaPlayer mediaPlayerSuccess;
    private MediaPlayer mediaPlayerError;
    /**
     * Decided per transaction from the transaction type. When true, an uploaded signature counts
     * as verified without asking the delegate or the terminal.
     */
    private boolean skipSignatureVerification;

    protected Type acquiringManagerType;

    private Handler mainHandler;
    /**
     * The signature bitmap shown for verification and passed to doOnCustomerSignatureCollected. It
     * is an immutable copy of the collected bitmap or one fetched from a URL, and is cleared at
     * start and end.
     */
    private Bitmap signature;

    /**
     * Holds the request while a server call is pending, and is null otherwise. cancelTransaction
     * sets it to null, and ApiOperationListener reads a null here when the response arrives as a
     * sign that the transaction was cancelled.
     */
    private Request acPaymentCreationRequest;
    private boolean isTransactionSessionStarted;
    /**
     * Three states. Null means the card phase is still running. True or false means the reader has
     * reported, and a payment refresh may be under way. cancelTransaction branches on these three.
     */
    private Boolean cardTransactionSuccess;
    /**
     * Set when a cancel comes after the reader result. The refresh callbacks then skip their own
     * delegate call, because cancelTransaction has already reported the outcome and ended the
     * session.
     */
    private boolean canceledWhenRefreshingPayment;

    /**
     * Static, so it applies to every manager instance. Set only through the setUpSubMerchant
     * overloads.
     */
    public static String subMerchantAccountId;
    static SubMerchantInfo subMerchantInfo;

    /**
     * Optional. Every log helper below does nothing while it is null.
     */
    protected EventLogger eventsLogger;

    /**
     * Keeps the application context, not the caller's, so the manager does not hold on to an
     * Activity. new Handler() binds to the Looper of the thread that builds the object, so
     * construct it on a thread with a Looper, normally the main thread.
     */
    public AcquiringManager(Context context, ACPrivateAPI api, User user) {
        super();
        this.context = context.getApplicationContext();
        this.api = api;
        this.user = user;
        this.mainHandler = new Handler();
    }

    /**
     * Chooses and returns a cached manager. An emulator or a MOCK reader gives the mock. No reader
     * gives the AC manager. A FLOE_TERMINAL reader gives the Fit manager. Any other reader gives
     * the Core manager when the merchant has the core SDK on and the reader does not ask for the
     * non-core SDK, else the AC manager. Example: core enabled with isUseNonCoreSdk true gives the
     * AC manager.
     */
    public static AcquiringManager getManager(
            Context context,
            Merchant merchant,
            CardReaderParameters cardReaderDevice,
            ACPrivateAPI api,
            User user,
            AcquiringManagerDelegate acquiringManagerDelegate) {

        // Treated as an emulator when the build fingerprint starts with "generic" and the product
        // name contains "sdk". Both must match.
        final boolean boEmu = Build.FINGERPRINT.startsWith("generic") && Build.PRODUCT.contains("sdk");
        // The mock path comes before the null-reader check, so on an emulator even a call with no
        // reader gets the mock, and the merchant is not read.
        if (boEmu || (cardReaderDevice != null && cardReaderDevice.getModel() == CardReaderParameters.Model.MOCK)) {
            return createMockAcquiringManager(context, api, user, acquiringManagerDelegate);
        } else if (cardReaderDevice == null) {
            // no card reader selected, use the AC acquiring manager
            return createACAcquiringManager(context, api, user, merchant, merchant.acquirerForType(Acquirer.Type.TORBERO), acquiringManagerDelegate);
        } else {
            // Every real-reader path uses the TORBERO-type acquirer from the merchant, whatever
            // the reader model.
            Acquirer acquirer = merchant.acquirerForType(Acquirer.Type.TORBERO);
            if (cardReaderDevice.getModel() == CardReaderParameters.Model.FLOE_TERMINAL) {
                return createFloeAcquiringManager(context, api, user, merchant, acquirer, acquiringManagerDelegate);
            } else {
                if (merchant.isCoreSdkEnabled() && !cardReaderDevice.isUseNonCoreSdk()) {
                    return createCoreAcquiringManager(context, api, user, merchant, acquirer, acquiringManagerDelegate);
                } else {
                    return createACAcquiringManager(context, api, user, merchant, acquirer, acquiringManagerDelegate);
                }
            }
        }
    }

    /**
     * The arguments are used only when the instance is first built. To change the delegate later,
     * call setDelegate, or call destroyManagers so the next getManager builds a new instance.
     */
    private static TorbeRoAcquiringManager createACAcquiringManager(
            Context context,
            ACPrivateAPI api,
            User user,
            Merchant merchant,
            Acquirer acquirer,
            AcquiringManagerDelegate acquiringManagerDelegate) {
        if (acquiringManagerAC == null) {
            acquiringManagerAC = new TorbeRoAcquiringManager(context, api, user, merchant);
            acquiringManagerAC.setDelegate(acquiringManagerDelegate);
            acquiringManagerAC.setAcquirer(acquirer);
        }
        return acquiringManagerAC;
    }

    private static CoreAcquiringManager createCoreAcquiringManager(
            Context context,
            ACPrivateAPI api,
            User user,
            Merchant merchant,
            Acquirer acquirer,
            AcquiringManagerDelegate acquiringManagerDelegate) {
        if (acquiringManagerCore == null) {
            acquiringManagerCore = new CoreAcquiringManager(context, api, user, merchant);
            acquiringManagerCore.setDelegate(acquiringManagerDelegate);
            acquiringManagerCore.setAcquirer(acquirer);
        }
        return acquiringManagerCore;
    }

    private static FitAcquiringManager createFloeAcquiringManager(
            Context context,
            ACPrivateAPI api,
            User user,
            Merchant merchant,
            Acquirer acquirer,
            AcquiringManagerDelegate acquiringManagerDelegate) {
        if (acquiringManagerFloe == null) {
            acquiringManagerFloe = new FitAcquiringManager(context, api, user, merchant);
            acquiringManagerFloe.setDelegate(acquiringManagerDelegate);
            acquiringManagerFloe.setAcquirer(acquirer);
        }
        return acquiringManagerFloe;
    }

    /**
     * The mock is the only manager built without an acquirer, so getAcquirer returns null on it.
     */
    private static MockAcquiringManager createMockAcquiringManager(Context context, ACPrivateAPI api, User user, AcquiringManagerDelegate acquiringManagerDelegate) {
        if (acquiringManagerMock == null) {
            acquiringManagerMock = new MockAcquiringManager(context, api, user);
            acquiringManagerMock.setDelegate(acquiringManagerDelegate);
        }
        return acquiringManagerMock;
    }

    /**
     * Calls destroy on each live instance, then drops the static reference, so the next getManager
     * builds a new manager from its current arguments.
     */
    public static void destroyManagers() {
        Logger.i(Log.INFO, "Destroying all acquirers.");

        if (acquiringManagerAC != null) {
            acquiringManagerAC.destroy();
        }
        acquiringManagerAC = null;

        if (acquiringManagerCore != null) {
            acquiringManagerCore.destroy();
        }
        acquiringManagerCore = null;

        if (acquiringManagerFloe != null) {
            acquiringManagerFloe.destroy();
        }
        acquiringManagerFloe = null;

        if (acquiringManagerMock != null) {
            acquiringManagerMock.destroy();
        }
        acquiringManagerMock = null;
    }

    protected Acquirer getAcquirer() {
        return acquirer;
    }

    protected void setAcquirer(Acquirer acquirer) {
        this.acquirer = acquirer;
    }

    public Type getAcquiringManagerType() {
        return acquiringManagerType;
    }

    public void setEventsLogger(EventLogger logger) {
        eventsLogger = logger;
    }

    /**
     * Sends a PROGRESS event with a one-entry map, TYPE set to the given name.
     */
    void logProgressEvent(String eventName) {
        if (eventsLogger != null) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("TYPE", eventName);
            eventsLogger.logEvent("PROGRESS", parameters);
        }
    }

    /**
     * Same shape as logProgressEvent, but sent under the ERROR event name.
     */
    void logErrorEvent(String eventType) {
        if (eventsLogger != null) {
            Map<String, String> eventName = new HashMap<>();
            eventName.put("TYPE", eventType);
            eventsLogger.logEvent("ERROR", eventName);
        }
    }

    /**
     * Starts the CARD_TIMER event with its first named segment. Without a reader, KEEP_ALIVE and
     * CARD_READER_TYPE are both "without_reader". A keep-alive reader gives KEEP_ALIVE "TRUE" and
     * its connection-type enum name.
     */
    void logCardTransactionStart(String durationType, final AcquiringTransactionParams acquiringTransactionParams) {
        if (eventsLogger != null) {
            Map<String, String> parameters = new HashMap<>();
            if (acquiringTransactionParams != null) {
                parameters.put("KEEP_ALIVE", acquiringTransactionParams.cardReaderDevice == null ? "without_reader" :
                        (acquiringTransactionParams.cardReaderDevice.getKeepAlive() ? "TRUE" : "FALSE"));
                parameters.put("CARD_READER_TYPE", acquiringTransactionParams.cardReaderDevice != null ?
                        acquiringTransactionParams.cardReaderDevice.getConnectionType().name() : "without_reader");
            }
            eventsLogger.startTimedEvent("CARD_TIMER", durationType, parameters);
        }
    }

    /**
     * Starts a new named segment inside CARD_TIMER. The segments run in order:
     * DURATION_PAYMENT_CREATION, DURATION_CARD_READER_CONNECTING, then a refresh segment, until
     * logCardTransactionEnd closes the timer.
     */
    void logCardTransactionDuration(String durationType) {
        if (eventsLogger != null) {
            eventsLogger.startDuration("CARD_TIMER", durationType);
        }
    }

    void logCardTransactionEnd() {
        if (eventsLogger != null) {
            eventsLogger.endTimedEvent("CARD_TIMER");
        }
    }

    /**
     * Needs beginTransactionSession to have run first, because logCollector is used here without a
     * null check. The beep players are built before anything else, so the subclass flows can call
     * soundBeep.
     */
    public final void startTransaction(final CardReaderParameters cardReaderDevice, final Merchant merchant, final TransactionParameters transactionParameters) {
        mediaPlayerSuccess = MediaPlayer.create(getContext(), R.raw.beep_success);
        mediaPlayerError = MediaPlayer.create(getContext(), R.raw.beep_error);

        final AcquiringTransactionParams acquiringTransactionParams = new AcquiringTransactionParams(cardReaderDevice, merchant);
        acquiringTransactionParams.setTransactionParams(transactionParameters);
        // Refund, top-up and release skip verification; the other types leave it to the terminal
        // or the delegate.
        skipSignatureVerification = shouldSkipSignatureVerification(acquiringTransactionParams.transactionType);
        // Clears any bitmap left over from the last transaction, so a signature is never shown for
        // the wrong payment.
        signature = null;

        logCollector.addStat("merchant", merchant.getName());
        // The amount may be null, for example when an existing payment is fetched by id, so it is
        // recorded only when present.
        if (acquiringTransactionParams.amount != null) {
            logCollector.addStat("amount", acquiringTransactionParams.amount.toString());
        }
        logCollector.addStat("currency_code", merchant.getCurrency().getCode());
        logCollector.addStat("country_code", merchant.getCountry());
        // The enum name in lower case, for example "charge" for CHARGE.
        logCollector.addStat("tran_type", acquiringTransactionParams.transactionType.name().toLowerCase());

        if (cardReaderDevice != null) {
            out("card reader: " + cardReaderDevice.getName() + " / " + cardReaderDevice.getAddress());
            out("card reader keep alive: " + cardReaderDevice.getKeepAlive());
            out("use core sdk: " + merchant.isCoreSdkEnabled());
            out("card reader use legacy: " + cardReaderDevice.isUseNonCoreSdk());
        } else {
            out("no card reader selected.");
        }

        // CHARGE, AUTHORIZATION and ACCOUNT_VERIFICATION share the charge path and differ only in
        // the sale type set by setTransactionParams. RELEASE goes to the void path.
        switch (acquiringTransactionParams.transactionType) {
            case CHARGE:
                chargePaymentAmount(acquiringTransactionParams);
                break;

            case REFUND:
                refundPaymentAmount(acquiringTransactionParams);
                break;

            case AUTHORIZATION:
                chargePaymentAmount(acquiringTransactionParams);
                break;

            case TOP_UP:
                topUpAuthorization(acquiringTransactionParams);
                break;

            case CAPTURE:
                capturePaymentAmount(acquiringTransactionParams);
                break;

            case RELEASE:
                voidPayment(acquiringTransactionParams);
                break;

            case ACCOUNT_VERIFICATION:
                chargePaymentAmount(acquiringTransactionParams);
                break;

            // setTransactionParams already throws for any type outside these seven, so this branch
            // is reached only by a type that gets a sale type there but has no case here.
            default:
                throw new IllegalArgumentException("Can not start transaction, transaction type " + acquiringTransactionParams.transactionType + " is not supported.");
        }
    }

    /**
     * Where it goes depends on how far the transaction has got. During the card phase it only
     * raises the cancel flag, and the subclass flow ends the transaction. After the reader result
     * it reports the outcome to the delegate at once and ends the session, while the refresh
     * callback is told to keep quiet.
     */
    public void cancelTransaction() {
        out("cancelTransaction.");

        if (logCollector != null) {
            logCollector.markTransactionCancel();
        }
        // drop the pending payment request so its response is treated as cancelled
        if (acPaymentCreationRequest != null) {
            // The request is only dropped from the field, not stopped. Its response still arrives,
            // and ApiOperationListener treats it as cancelled because this field is null.
            acPaymentCreationRequest = null;
        }
        if (cardTransactionSuccess == null) {
            out("Canceling during card transaction.");
            canceledWhenRefreshingPayment = false;
            // CANCELING is reported before the flag is set, because reportTransactionProgress
            // suppresses every step once cancelTransaction is true.
            reportTransactionProgress(TransactionProgressStep.PROCESSING_TRANSACTION_CANCELING);
            cancelTransaction = true;
        } else if (cardTransactionSuccess) {
            out("Canceling after card reader declared success, while payment is being refreshed.");
            canceledWhenRefreshingPayment = true;

            collectTransactionLog(true);
            // Sends false for fetchPaymentCompleted, since the refresh may still be running.
            // transactionId is read here before endTransactionSession clears it.
            delegate.onTransactionSucceeded(transactionId, false);
            endTransactionSession();
        } else {
            out("Canceling after card reader declared failure, while payment is being refreshed.");
            canceledWhenRefreshingPayment = true;

            collectTransactionLog(false);
            // Reported as TRANSACTION_CANCELLED rather than the reader's own error, because the
            // refresh callback that would send that error is skipped.
            delegate.onTransactionFailed(transactionId,
                    new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, "Transaction cancelled after card payment error."));
            endTransactionSession();
        }
    }

    /**
     * Stores the info object and copies its account id into the static field, so both are
     * available to every manager.
     */
    public static void setUpSubMerchant(SubMerchantInfo subMerchantInfo) {
        AcquiringManager.subMerchantInfo = subMerchantInfo;
        subMerchantAccountId = subMerchantInfo.getAccountId();
    }

    /**
     * Clears any earlier info object, so only the bare account id stays in effect.
     */
    public static void setUpSubMerchant(String accountId) {
        subMerchantInfo = null;
        subMerchantAccountId = accountId;
    }

    /**
     * Resets the payment and the pending request, reports STARTING, then creates or fetches the
     * server payment. On this path alone the reader starts connecting when the API call starts, so
     * the two overlap. A failed call must then disconnect it.
     */
    private void chargePaymentAmount(final AcquiringTransactionParams transactionParams) {
        currentPayment = null;
        acPaymentCreationRequest = null;

        reportTransactionProgress(TransactionProgressStep.STARTING);
        createACPayment(transactionParams, new ApiCallsCallback() {
            @Override
            public void onApiCallStarting() {
                logApiCallStarted(transactionParams);
                // connect to the reader in parallel with the API call
                connectToReader(transactionParams.cardReaderDevice, transactionParams.useSubMerchant);
            }

            @Override
            public void onApiCallSucceeded(final Payment payment) {
                // Stored before the hook runs, so the subclass and uploadSignature can read the
                // payment id through currentPayment.
                currentPayment = payment;
                logApiCallSucceeded();

                out("Charging amount on reader: " + (transactionParams.cardReaderDevice != null
                        ? transactionParams.cardReaderDevice.getName()
                        : "<simulator>"));
                doChargePaymentAmount(payment, transactionParams);
            }

            @Override
            public void onApiCallFailed() {
                logApiCallFailed();

                // ApiOperationListener calls this before onTransactionFailed, so the reader
                // disconnects before the failure is reported and the session ends.
                disconnectFromReader();
            }
        });
    }

    /**
     * The server tries the top-up first. Approved, or VOIDED with the same id as the original
     * payment, counts as success. PROCESSING means the card is needed, so the reader connects and
     * the subclass takes over. Any other status becomes a TransactionError.
     */
    private void topUpAuthorization(final AcquiringTransactionParams transactionParams) {
        currentPayment = null;
        acPaymentCreationRequest = null;

        reportTransactionProgress(TransactionProgressStep.STARTING);
        createACTopUp(transactionParams, new ApiCallsCallback() {
            @Override
            public void onApiCallStarting() {
                logApiCallStarted(transactionParams);
            }

            @Override
            public void onApiCallSucceeded(final Payment topUpPayment) {
                currentPayment = topUpPayment;
                logApiCallSucceeded();

                // Example: a response with status VOIDED whose id equals originalPaymentId
                // succeeds without the reader. VOIDED with a different id falls through to the
                // error mapping.
                if (topUpPayment.isApproved() || (topUpPayment.getTransactionStatus() == Sale.TransactionStatus.VOIDED && topUpPayment.getId().equals(transactionParams.originalPaymentId))) {
                    onTransactionSucceeded(false);
                } else {
                    if (topUpPayment.getTransactionStatus() == Sale.TransactionStatus.PROCESSING) {
                        out("Connecting to reader: " + (transactionParams.cardReaderDevice != null
                                ? transactionParams.cardReaderDevice.getName()
                                : "<simulator>"));
                        connectToReader(transactionParams.cardReaderDevice, transactionParams.useSubMerchant);
                        // With no amount requested, the amount is taken from the payment. A
                        // decimal amount of -12.50 becomes 12.50 because of abs().
                        if(transactionParams.amount == null) {
                            transactionParams.amount = topUpPayment.getDecimalAmount().abs();
                        }
                        doCardPresentTopUp(topUpPayment, transactionParams);
                    } else {
                        // DECLINED gives TRANSACTION_DECLINED, VOIDED gives TRANSACTION_VOID, and
                        // CANCELLED gives TRANSACTION_CANCELLED. Any other status also gives
                        // TRANSACTION_DECLINED, with the status name in the message.
                        TransactionError tranError;
                        Sale.TransactionStatus tranStatus = topUpPayment.getTransactionStatus();
                        if (tranStatus == Sale.TransactionStatus.DECLINED) {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, "Transaction declined during card not present top up.");
                        } else if (tranStatus == Sale.TransactionStatus.VOIDED) {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_VOID, "Transaction voided during card not present top up.");
                        } else if (tranStatus == Sale.TransactionStatus.CANCELLED) {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, "Transaction was canceled during card not present top up.");
                        } else {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, "Transaction failed, resulted with:" + tranStatus);
                        }
                        // fetchPayment is false because the response just received is already the
                        // latest payment state.
                        onTransactionFailed(tranError, false);
                    }
                }
            }

            // Only logging happens here. The failure is reported by
            // ApiOperationListener.onFailure, and no reader was connected yet, so there is nothing
            // to disconnect.
            @Override
            public void onApiCallFailed() {
                logApiCallFailed();
            }
        });
    }

    /**
     * Same decision tree as the top-up. Approved, or VOIDED on the original payment id, succeeds.
     * PROCESSING hands over to doCardPresentRefund. Any other status is mapped to an error.
     */
    private void refundPaymentAmount(final AcquiringTransactionParams transactionParams) {
        currentPayment = null;
        acPaymentCreationRequest = null;

        reportTransactionProgress(TransactionProgressStep.STARTING);
        createACRefund(transactionParams, new ApiCallsCallback() {
            @Override
            public void onApiCallStarting() {
                logApiCallStarted(transactionParams);
            }

            @Override
            public void onApiCallSucceeded(final Payment refundPayment) {
                currentPayment = refundPayment;
                logApiCallSucceeded();

                if (refundPayment.isApproved() ||
                        (refundPayment.getTransactionStatus() == Sale.TransactionStatus.VOIDED
                                && refundPayment.getId().equals(transactionParams.originalPaymentId))) {
                    onTransactionSucceeded(false);
                } else {
                    if (refundPayment.getTransactionStatus() == Sale.TransactionStatus.PROCESSING) {
                        out("Connecting to reader: " + (transactionParams.cardReaderDevice != null
                                ? transactionParams.cardReaderDevice.getName()
                                : "<simulator>"));
                        connectToReader(transactionParams.cardReaderDevice, transactionParams.useSubMerchant);
                        // Same fallback as the top-up: the absolute value of the payment's decimal
                        // amount is used when none was given.
                        if(transactionParams.amount == null) {
                            transactionParams.amount = refundPayment.getDecimalAmount().abs();
                        }
                        doCardPresentRefund(refundPayment, transactionParams);
                    } else {
                        TransactionError tranError;
                        Sale.TransactionStatus tranStatus = refundPayment.getTransactionStatus();
                        if (tranStatus == Sale.TransactionStatus.DECLINED) {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, "Transaction declined during card not present refund.");
                        } else if (tranStatus == Sale.TransactionStatus.VOIDED) {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_VOID, "Transaction voided during card not present refund.");
                        } else if (tranStatus == Sale.TransactionStatus.CANCELLED) {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, "Transaction was canceled during card not present refund.");
                        } else {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, "Transaction failed, resulted with:" + tranStatus);
                        }
                        onTransactionFailed(tranError, false);
                    }
                }
            }

            @Override
            public void onApiCallFailed() {
                logApiCallFailed();
            }
        });
    }

    /**
     * Unlike refund and top-up, only an approved status counts as success, and there is no amount
     * fallback. The amount goes to doCardPresentCapture exactly as given, which may be null.
     */
    private void capturePaymentAmount(final AcquiringTransactionParams transactionParams) {
        currentPayment = null;
        acPaymentCreationRequest = null;

        reportTransactionProgress(TransactionProgressStep.STARTING);
        createACCapture(transactionParams, new ApiCallsCallback() {
            @Override
            public void onApiCallStarting() {
                logApiCallStarted(transactionParams);
            }

            @Override
            public void onApiCallSucceeded(final Payment capturePayment) {
                currentPayment = capturePayment;
                logApiCallSucceeded();
                if (capturePayment.isApproved()) {
                    onTransactionSucceeded(false);
                } else {
                    if (capturePayment.getTransactionStatus() == Sale.TransactionStatus.PROCESSING) {
                        out("Connecting to reader: " + (transactionParams.cardReaderDevice != null
                                ? transactionParams.cardReaderDevice.getName()
                                : "<simulator>"));
                        connectToReader(transactionParams.cardReaderDevice, transactionParams.useSubMerchant);
                        doCardPresentCapture(capturePayment, transactionParams);
                    } else {
                        TransactionError tranError;
                        Sale.TransactionStatus tranStatus = capturePayment.getTransactionStatus();
                        if (tranStatus == Sale.TransactionStatus.DECLINED) {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, "Transaction declined during card not present capture.");
                        } else if (tranStatus == Sale.TransactionStatus.VOIDED) {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_VOID, "Transaction voided during card not present capture.");
                        } else if (tranStatus == Sale.TransactionStatus.CANCELLED) {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, "Transaction was canceled during card not present capture.");
                        } else {
                            tranError = new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, "Transaction failed, resulted with:" + tranStatus);
                        }

                        onTransactionFailed(tranError, false);
                    }
                }
            }

            @Override
            public void onApiCallFailed() {
                logApiCallFailed();
            }
        });
    }

    /**
     * Success needs the status VOIDED. There is no card-present path, so every other status,
     * PROCESSING included, ends in an error.
     */
    private void voidPayment(final AcquiringTransactionParams transactionParams) {
        currentPayment = null;
        acPaymentCreationRequest = null;

        reportTransactionProgress(TransactionProgressStep.STARTING);
        voidACPayment(transactionParams, new ApiCallsCallback() {
            @Override
            public void onApiCallStarting() {
                logApiCallStarted(transactionParams);
            }

            @Override
            public void onApiCallSucceeded(final Payment voidPayment) {
                currentPayment = voidPayment;
                logApiCallSucceeded();

                Sale.TransactionStatus tranStatus = voidPayment.getTransactionStatus();
                if (tranStatus == Sale.TransactionStatus.VOIDED) {
                    onTransactionSucceeded(false);
                } else {
                    TransactionError tranError;
                    if (tranStatus == Sale.TransactionStatus.DECLINED) {
                        // The error mapping has no VOIDED case here, because VOIDED is the success
                        // status for a release.
                        tranError = new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, "Transaction declined during card not present release.");
                    } else if (tranStatus == Sale.TransactionStatus.CANCELLED) {
                        tranError = new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, "Transaction was canceled during card not present release.");
                    } else {
                        tranError = new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, "Transaction failed, resulted with:" + tranStatus);
                    }
                    onTransactionFailed(tranError, false);
                }
            }

            @Override
            public void onApiCallFailed() {
                logApiCallFailed();
            }
        });
    }

    /**
     * The create methods call onApiCallStarting themselves, before they issue the request.
     * onApiCallSucceeded and onApiCallFailed come from ApiOperationListener when the response
     * arrives.
     */
    public interface ApiCallsCallback {
        void onApiCallStarting();

        void onApiCallSucceeded(final Payment payment);

        void onApiCallFailed();
    }

    /**
     * Call when all resources are to be released
     */
    public void destroy() {
        // Afterwards getContext and getMainHandler return null, so this instance cannot run
        // another session. destroyManagers also drops the static reference, so the next getManager
        // builds a new one.
        context = null;
        mainHandler = null;
    }

    /**
     * Marks the card-present and card-end points in the log collector even when the step is not
     * forwarded. A step reaches the delegate unless the card phase was cancelled. A cancel that
     * came during the refresh does not block it.
     */
    protected final void reportTransactionProgress(TransactionProgressStep progressStep) {
        if (progressStep == TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_PRESENTATION) {
            if (logCollector != null) {
                logCollector.markCardPresent();
            }
        } else if (
                progressStep == TransactionProgressStep.PROCESSING_CARD_TRANSACTION_SUCCESS ||
                        progressStep == TransactionProgressStep.PROCESSING_CARD_TRANSACTION_FAILURE
                ) {
            if (logCollector != null) {
                logCollector.markCardTransactionEnd();
            }
        }

        if (!cancelTransaction || canceledWhenRefreshingPayment) {
            delegate.onTransactionProgress(transactionId, progressStep);
        }
    }
    /**
     * Runs once the server payment exists. The reader result comes back through
     * onTransactionSucceeded or onTransactionFailed, which notify the delegate and end the
     * session.
     */
    protected abstract void doChargePaymentAmount(final Payment payment, final AcquiringTransactionParams transactionParams);

    protected abstract void doCardPresentTopUp(final Payment payment, final AcquiringTransactionParams transactionParams);

    protected abstract void doCardPresentRefund(final Payment payment, final AcquiringTransactionParams transactionParams);

    protected abstract void doCardPresentCapture(final Payment payment, final AcquiringTransactionParams transactionParams);

    /**
     * The device may be null when no reader was picked, which is logged as the simulator.
     */
    protected abstract void connectToReader(final CardReaderParameters cardReaderDevice, boolean usedForSubMerchant);

    /**
     * Called here only when the charge path's API call fails, since only that path connects before
     * the server responds.
     */
    protected abstract void disconnectFromReader();

    /**
     * Reports SUCCESS, then sets cardTransactionSuccess so a later cancel takes the refresh
     * branch. With fetchPayment, the payment is fetched again first, and the delegate learns
     * whether that fetch worked. Without it, the delegate gets true at once.
     */
    protected void onTransactionSucceeded(boolean fetchPayment) {
        out("AcquiringManager onTransactionSucceeded");

        reportTransactionProgress(TransactionProgressStep.PROCESSING_CARD_TRANSACTION_SUCCESS);
        cardTransactionSuccess = true;
        if (fetchPayment) {
            logCardTransactionDuration("DURATION_PAYMENT_REFRESHING");
            // currentPayment must be non-null when fetchPayment is true, because its id is read
            // here without a check.
            refreshACPayment(currentPayment.getId(), new RefreshACPaymentCallback() {
                @Override
                public void callback(boolean fetchPaymentCompleted) {
                    logCardTransactionEnd();
                    // False unless cancelTransaction already reported success during the refresh.
                    // In that case this callback only closes the timer.
                    if (!canceledWhenRefreshingPayment) {
                        collectTransactionLog(true);
                        delegate.onTransactionSucceeded(transactionId, fetchPaymentCompleted);
                        endTransactionSession();
                    }
                }
            }, null);
        } else {
            logCardTransactionEnd();
            collectTransactionLog(true);
            delegate.onTransactionSucceeded(transactionId, true);
            endTransactionSession();
        }
    }

    /**
     * Turns errors raised during signature collection into SIGNATURE_ERROR. It then records the
     * failure and, when a payment exists and fetchPayment is set, fetches that payment again
     * before telling the delegate. Otherwise it reports at once.
     */
    protected void onTransactionFailed(final TransactionError tranError, boolean fetchPayment) {
        out("AcquiringManager onTransactionFailed: " + tranError.getError() + "/" + tranError.getMessage());

        TransactionError error = tranError;
        if (isSignatureBeingCollected) {
            out("AcquiringManager error happened during signature collection, therefore transforming it into signature error.");
            // Keeps the original message and changes only the error type, so the delegate still
            // sees what went wrong.
            error = new TransactionError(TransactionError.Error.SIGNATURE_ERROR, tranError.getMessage());
        }

        reportTransactionProgress(TransactionProgressStep.PROCESSING_CARD_TRANSACTION_FAILURE);
        cardTransactionSuccess = false;
        // A failed payment creation leaves currentPayment null, so the failure is reported
        // straight away, with no refresh.
        if (currentPayment != null && fetchPayment) {
            logCardTransactionDuration("DURATION_REFRESH_PAYMENT");
            // The converted error goes to the delegate, but the refresh gets the original
            // tranError. Example: a decline during signature is reported as SIGNATURE_ERROR, yet a
            // payment still PROCESSING is marked DECLINED locally, not VOIDED.
            final TransactionError reportedError = error;
            refreshACPayment(currentPayment.getId(), new RefreshACPaymentCallback() {
                @Override
                public void callback(boolean success) {
                    logCardTransactionEnd();
                    if (!canceledWhenRefreshingPayment) {
                        // Logs the first transaction's response code and its reason text before
                        // the log is collected, so the entry is in the dump.
                        dumpPaymentData(currentPayment);
                        collectTransactionLog(false);
                        delegate.onTransactionFailed(transactionId, reportedError);
                        endTransactionSession();
                    }
                }
            }, tranError);
        } else {
            logCardTransactionEnd();
            collectTransactionLog(false);
            delegate.onTransactionFailed(transactionId, error);
            endTransactionSession();
        }
    }

    /**
     * Keeps an immutable copy for verification and for the subclass hook, and uploads the
     * original. After a successful upload the signature is accepted outright when verification is
     * skipped or done on the terminal. Otherwise the delegate is asked to verify it. A failed
     * upload counts as a collection failure.
     */
    public void signatureCollectionSucceeded(Bitmap signature) {
        out("signature collection succeeded, uploading signature bitmap.");
        // Bitmap.copy with isMutable false makes an immutable copy in the same config, so later
        // changes to the caller's bitmap do not change what is verified.
        this.signature = signature.copy(signature.getConfig(), false);
        uploadSignature(signature, new SignatureUploadCallback() {

            @Override
            public void uploadCompleted(boolean success) {
                out("signature upload completed, success = " + success);

                if (success) {
                    if (skipSignatureVerification) {
                        signatureVerificationCompleted(true);
                    } else if (verifySignatureOnTerminal()) {
                        markSignatureCollectionSucceeded();
                    } else {
                        requestSignatureVerification(false);
                    }
                } else {
                    markSignatureCollectionFailed(false);
                }
            }
        });
    }

    /**
     * Reported with declinedByMerchant false, which tells a customer-side failure apart from a
     * merchant rejecting the signature.
     */
    public void signatureCollectionFailed() {
        markSignatureCollectionFailed(false);
    }

    /**
     * Treated as success without an upload, so signature may still be null when
     * doOnCustomerSignatureCollected runs.
     */
    public void signatureCollectionIgnored() {
        out("Signature collection is ignored.");
        markSignatureCollectionSucceeded();
    }

    /**
     * An invalid signature is the only case that passes declinedByMerchant true to the subclass.
     */
    public void signatureVerificationCompleted(final boolean isValid) {
        out("Signature validation is done. Signature valid = " + isValid);

        if (isValid) {
            markSignatureCollectionSucceeded();
        } else {
            markSignatureCollectionFailed(true);
        }
    }

    protected void requestCustomerSignature() {
        // The flag is set before anything else, so any failure from this point on is reported as a
        // signature error.
        isSignatureBeingCollected = true;
        reportTransactionProgress(TransactionProgressStep.PROCESSING_WAITING_SIGNATURE_COLLECTION);
        delegate.onCustomerSignatureRequired(transactionId);
    }

    /**
     * Fetches an existing signature image, stores it in signature and asks the delegate to verify
     * it. A failed fetch counts as a failed collection, not as a failed transaction.
     */
    protected void requestSignatureVerificationFromUrl(final String signatureUrl) {
        out("Fetching signature for verification from " + signatureUrl);
        reportTransactionProgress(TransactionProgressStep.PROCESSING_WAITING_SIGNATURE_VERIFICATION);
        api.fetchPaymentSignatureBitmap(signatureUrl, new ApiResponseListener<Bitmap>() {
            @Override
            public void onSuccess(Bitmap value) {
                out("Signature successfully fetched.");
                signature = value;
                requestSignatureVerification(false);
            }

            @Override
            public void onFailure(APIError apiError) {
                out("Signature fetch failed (marking as if whole collection failed). Error = " + apiError.getMessage());
                markSignatureCollectionFailed(false);
            }
        });
    }

    /**
     * The onTerminal flag goes to the delegate unchanged, together with the stored bitmap.
     */
    protected void requestSignatureVerification(final boolean onTerminal) {
        reportTransactionProgress(TransactionProgressStep.PROCESSING_WAITING_SIGNATURE_VERIFICATION);
        delegate.onSignatureVerificationRequired(transactionId, signature, onTerminal);
    }

    /**
     * Clears the signature flag and reports PROCESSING before calling the subclass hook, so later
     * errors keep their own type.
     */
    private void markSignatureCollectionSucceeded() {
        isSignatureBeingCollected = false;
        reportTransactionProgress(TransactionProgressStep.PROCESSING);
        out("marking signature collection succeeded");
        doOnCustomerSignatureCollected(signature);
    }

    /**
     * Same order as the success case, so an error raised in doOnCustomerSignatureFailedToCollect
     * is not turned into SIGNATURE_ERROR.
     */
    private void markSignatureCollectionFailed(boolean declinedByMerchant) {
        isSignatureBeingCollected = false;
        reportTransactionProgress(TransactionProgressStep.PROCESSING);
        out("marking signature collection failed");
        doOnCustomerSignatureFailedToCollect(declinedByMerchant);
    }

    protected abstract void doOnCustomerSignatureCollected(final Bitmap signature);

    protected abstract void doOnCustomerSignatureFailedToCollect(boolean declinedByMerchant);

    /**
     * Encodes the bitmap as PNG and uploads it against the current payment, which must be
     * non-null. On success the server's returned payment replaces currentPayment, so later steps
     * see the signature attached.
     */
    private void uploadSignature(final Bitmap signature, final SignatureUploadCallback callback) {
        reportTransactionProgress(TransactionProgressStep.PROCESSING);
        out("Converting bitmap to stream.");
        byte[] byteArray = Utils.bitmapToByteArray(signature, Bitmap.CompressFormat.PNG);
        // The id is read before the async call, so the log lines name the payment that was
        // uploaded to even if currentPayment changes in between.
        final String paymentId = currentPayment.getId();

        out("Uploading signature bitmap for payment:" + paymentId);
        api.sendSignatureForPayment(paymentId, byteArray, new ApiResponseListener<Payment>() {

            @Override
            public void onFailure(APIError error) {
                out("Signature failed to be uploaded: " + error.getMessage());
                callback.uploadCompleted(false);
            }

            @Override
            public void onSuccess(Payment payment) {
                out("Signature uploaded with success for payment " + paymentId);
                currentPayment = payment;
                callback.uploadCompleted(true);
            }
        });
    }

    /**
     * Refund, top-up and release return true. Every other type returns false and needs terminal or
     * delegate verification.
     */
    private boolean shouldSkipSignatureVerification(TransactionParameters.TransactionType tt) {
        switch (tt) {
            case REFUND:
            case TOP_UP:
            case RELEASE:
                return true;
            default:
                return false;
        }
    }

    public void setDelegate(AcquiringManagerDelegate delegate) {
        this.delegate = delegate;
    }

    public Context getContext() {
        return context;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Refuses to start while a session is open and returns false without changing any state.
     * Otherwise it resets the per-transaction flags and sets up a log collector: its own, with
     * basic stats and the "creditCard" short code, or the one the caller passed in.
     */
    public boolean beginTransactionSession(final String _transactionId, final LogCollector externalLogCollector) {
        if (isTransactionSessionStarted) {
            out("Transaction has already started, can not run 2 card transactions at the same time.");
            return false;
        }
        transactionId = _transactionId;
        isTransactionSessionStarted = true;
        cancelTransaction = false;
        isSignatureBeingCollected = false;

        if (externalLogCollector == null) {
            logCollector = new LogCollector(getContext(), user.getId(), api);
            logCollector.logBasicStat(getContext());
            logCollector.setLogShortCode("creditCard");
            useExternalLogCollector = false;
        } else {
            logCollector = externalLogCollector;
            useExternalLogCollector = true;
        }

        // Back to the card-phase state, so cancelTransaction takes the first branch until a reader
        // result arrives.
        cardTransactionSuccess = null;
        canceledWhenRefreshingPayment = false;
        logCollector.markTransactionStart();
        out("Begin transaction session.");
        out("SDK version: " + getVersionName());
        out("Terminal driver version: " + getTerminalSdkVersionName());
        logCollector.addStat("platform_sdk_version", getVersionName());
        logCollector.addStat("terminal_sdk", getTerminalSdkVersionName());

        return true;
    }

    protected abstract void cleanup();

    /**
     * Releases both beep players, lets the subclass clean up, then resets the session flags and
     * ids. cleanup runs before the ids are cleared, so it can still read transactionId.
     * cardTransactionSuccess and currentPayment are left as they are until the next session.
     */
    public void endTransactionSession() {
        if (mediaPlayerSuccess != null) {
            // reset before release returns each player to its idle state before its resources are
            // freed; the field is then set to null so soundBeep sees no player.
            mediaPlayerSuccess.reset();
            mediaPlayerSuccess.release();
            mediaPlayerSuccess = null;
        }
        if (mediaPlayerError != null) {
            mediaPlayerError.reset();
            mediaPlayerError.release();
            mediaPlayerError = null;
        }
        cleanup();
        isTransactionSessionStarted = false;
        cancelTransaction = false;
        isSignatureBeingCollected = false;
        orderId = null;
        transactionId = null;
        signature = null;
    }

    /**
     * Every message gets the logTag prefix; String.format prints "null" while no subclass has set
     * it. Messages also go into the log collector while one exists, so lines logged between
     * sessions reach only the Logger.
     */
    public void out(String message) {
        String logMessage = String.format("%s%s", logTag, message);
        Logger.d(Log.INFO, logMessage);
        addApplicationLogEntry(logMessage);
    }

    /**
     * Attaches the terminal log and the result stat, and dumps only a collector this manager
     * created, keyed by payment id (or null) and orderId. Setting the field to null makes a second
     * call do nothing, so the log of one session is collected only once.
     */
    private void collectTransactionLog(boolean success) {
        if (logCollector != null) {
            logCollector.setTerminalLogData(getTerminalLog());
            logCollector.addStat("transaction_result", success ? "success" : "error");
            if (!useExternalLogCollector) {
                out("End transaction session - dumping log.");
                logCollector.collectLogs(context, currentPayment != null ? currentPayment.getId() : null, orderId);
            }
            logCollector = null;
        }
    }

    private void addApplicationLogEntry(final String message) {
        if (logCollector != null) {
            logCollector.addEntry(message);
        }
    }

    /**
     * The orderId here is separate from the one in the transaction parameters. It keys the log
     * dump and is cleared at session end, so it must be set before the result is reported.
     */
    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public Payment getCurrentPayment() {
        return currentPayment;
    }

    /**
     * Calls onApiCallStarting before issuing the request. With a paymentId it fetches that payment
     * and creates nothing. Otherwise it builds a new Payment from the parameters;
     * amount.toString() is called without a check, so a new charge needs an amount.
     */
    private void createACPayment(final AcquiringTransactionParams transactionParams, final ApiCallsCallback callback) {
        callback.onApiCallStarting();
        if (transactionParams.paymentId != null) {
            // payment id is given, fetch the existing payment instead of creating one
            out("skipping AC payment creation - fetching " + transactionParams.paymentId + " instead...");
            // The returned request is stored so that cancelTransaction can mark it dropped. The
            // listener is named after the transaction type for the log lines.
            acPaymentCreationRequest = api.fetchPayment(transactionParams.paymentId,
                    new ApiOperationListener(callback, transactionParams.transactionType.toString()));
        } else {
            // create AC payment object
            out("amount: " + (transactionParams.amount != null ? transactionParams.amount.toString() : "-"));
            out("partner id: " + (transactionParams.partnerId != null ? transactionParams.partnerId : "-"));
            out("external id: " + (transactionParams.externalId != null ? transactionParams.externalId : "-"));
            out("notes: " + (transactionParams.notes != null ? transactionParams.notes : "-"));
            out("orderId: " + (transactionParams.orderId != null ? transactionParams.orderId : "-"));
            out("creating AC payment...");
            final Payment payment = new Payment();
            payment.setAmount(transactionParams.amount.toString());
            payment.setPaymentTypeId(transactionParams.paymentType.getId());
            payment.setRegisterId(transactionParams.registerId);
            payment.setPartnerId(transactionParams.partnerId);
            payment.setPaymentCallbackUrl(transactionParams.callbackUrl);
            payment.setExternalId(transactionParams.externalId);
            payment.setNotes(transactionParams.notes);
            payment.setGeo(transactionParams.location);
            // The sale type set by setTransactionParams. For example, ACCOUNT_VERIFICATION sends
            // ACCOUNT_VERIFICATION and AUTHORIZATION sends AUTHORIZATION.
            payment.setTransactionType(transactionParams.saleType);
            payment.setOrderId(transactionParams.orderId);

            acPaymentCreationRequest = api.createPayment(
                    payment,
                    new ApiOperationListener(callback, transactionParams.transactionType.toString()));
        }
    }

    /**
     * The amount may be null here; it is logged as "-" and passed to the server as null.
     */
    private void createACTopUp(final AcquiringTransactionParams transactionParams, final ApiCallsCallback callback) {
        out("amount: " + (transactionParams.amount != null ? transactionParams.amount.toString() : "-"));
        callback.onApiCallStarting();
        out("creating AC top up payment... ");

        acPaymentCreationRequest = api.topUpPayment(transactionParams.originalPaymentId,
                transactionParams.amount,
                transactionParams.preferredMethod,
                new ApiOperationListener(callback, transactionParams.transactionType.toString()));
    }

    private void createACRefund(final AcquiringTransactionParams transactionParams, final ApiCallsCallback callback) {
        callback.onApiCallStarting();
        out("creating AC refund payment...");

        acPaymentCreationRequest = api.refundPayment(transactionParams.originalPaymentId,
                transactionParams.amount,
                transactionParams.preferredMethod,
                transactionParams.reason,
                new ApiOperationListener(callback, transactionParams.transactionType.toString()));
    }

    private void createACCapture(final AcquiringTransactionParams transactionParams, final ApiCallsCallback callback) {
        callback.onApiCallStarting();
        out("creating AC capture payment...");

        acPaymentCreationRequest = api.capturePayment(transactionParams.originalPaymentId,
                transactionParams.amount,
                transactionParams.preferredMethod,
                new ApiOperationListener(callback, transactionParams.transactionType.toString()));
    }

    /**
     * The listener is named "void" rather than after the transaction type, so log lines say void
     * for a RELEASE.
     */
    private void voidACPayment(final AcquiringTransactionParams transactionParams, final ApiCallsCallback callback) {
        callback.onApiCallStarting();
        out("creating AC void payment...");

        acPaymentCreationRequest = api.voidPayment(transactionParams.originalPaymentId,
                transactionParams.reason,
                new ApiOperationListener(callback, "void"));
    }

    private interface RefreshACPaymentCallback {
        void callback(boolean success);
    }

    /**
     * Fetches the payment and replaces currentPayment. A payment still PROCESSING is given a final
     * status in the local copy only. No error gives APPROVED. TRANSACTION_CANCELLED gives
     * CANCELLED. Both decline errors give DECLINED. Any other error gives VOIDED. The callback
     * gets true on a successful fetch; on failure it gets false and currentPayment is left as it
     * was.
     */
    private void refreshACPayment(final String paymentId, final RefreshACPaymentCallback callback, final TransactionError tranError) {
        // The request is not stored in acPaymentCreationRequest, so a cancel during the refresh
        // works through canceledWhenRefreshingPayment instead.
        api.fetchPayment(paymentId, new ApiResponseListener<Payment>() {
            @Override
            public void onSuccess(final Payment value) {
                currentPayment = value;
                if (currentPayment.getStatus() == Sale.TransactionStatus.PROCESSING) {
                    out("Payment " + currentPayment.getId() + " is still in processing state, making it into: " + (tranError == null ? "approved" : tranError.getError()));
                    Logger.e(Log.INFO, "Payment " + currentPayment.getId() + " is still in processing state, making it into: " + (tranError == null ? "approved" : tranError.getError()));

                    if (tranError == null) {
                        currentPayment.setStatus(Sale.TransactionStatus.APPROVED);
                    } else {
                        switch (tranError.getError()) {
                            case TRANSACTION_CANCELLED:
                                currentPayment.setStatus(Sale.TransactionStatus.CANCELLED);
                                break;

                            case TRANSACTION_DECLINED:
                            case TRANSACTION_DECLINED_KEEP_CARD:
                                currentPayment.setStatus(Sale.TransactionStatus.DECLINED);
                                break;

                            default:
                                currentPayment.setStatus(Sale.TransactionStatus.VOIDED);
                                break;
                        }
                    }
                }

                callback.callback(true);
            }

            @Override
            public void onFailure(APIError apiError) {
                out("AM failed to refresh payment.");
                callback.callback(false);
            }
        });
    }

    /**
     * Does nothing for a null payment or an empty transaction list. Otherwise it logs only the
     * first transaction's response code with its text from getReason.
     */
    private void dumpPaymentData(final Payment payment) {
        if (payment != null) {
            List<Transaction> transactions = payment.getTransactions();
            if (transactions != null && transactions.size() > 0) {
                Transaction tran = transactions.get(0);
                String code = tran.getResponseCode();
                out("Response code: " + code + " (" + getReason(code) + ")");
            }
        }
    }

    /**
     * One listener type serves all five server requests. Each response first checks
     * acPaymentCreationRequest. A null there means the transaction was cancelled while the request
     * was pending.
     */
    private class ApiOperationListener implements ApiResponseListener<Payment> {
        private ApiCallsCallback callback;
        private String name;

        ApiOperationListener(final ApiCallsCallback callback, final String name) {
            this.callback = callback;
            this.name = name;
        }

        @Override
        public void onSuccess(Payment value) {
            out("AC (" + name + ") payment created successfully: " + value.getId());
            // A cancelled request whose payment is still PROCESSING is failed as
            // TRANSACTION_CANCELLED. If the payment has already reached a final status, for
            // example APPROVED, the cancel is ignored and the success path runs.
            if (acPaymentCreationRequest == null && value.getTransactionStatus() == Sale.TransactionStatus.PROCESSING) {
                out("However, the transaction was cancelled.");
                // onApiCallFailed runs first, so on the charge path the reader disconnects before
                // the failure ends the session.
                callback.onApiCallFailed();
                onTransactionFailed(new TransactionError(TransactionError.Error.TRANSACTION_CANCELLED, "Transaction cancelled"), true);
                return;
            }

            // Cleared before the success hook, so a cancel from here on takes the
            // cardTransactionSuccess branches, not the dropped-request path.
            acPaymentCreationRequest = null;
            callback.onApiCallSucceeded(value);
        }

        @Override
        public void onFailure(APIError apiError) {
            out("AM failed to create (" + name + ") payment. " + (apiError != null ? apiError : ""));
            TransactionError.Error errorType;
            String errorMessage = "";
            // Once cancelled, the error is always TRANSACTION_CANCELLED with a fixed message,
            // whatever the server said.
            if (acPaymentCreationRequest == null) {
                out("Regardless, the transaction was cancelled.");
                errorType = TransactionError.Error.TRANSACTION_CANCELLED;
                errorMessage = "Transaction cancelled";
            } else {
                acPaymentCreationRequest = null;
                // A connection error gives NETWORK_ERROR. Any other failure gives
                // PAYMENT_GATEWAY_ERROR, including a null apiError, whose message is then left
                // empty.
                errorType = apiError != null && apiError.isConnectionError() ?
                        TransactionError.Error.NETWORK_ERROR :
                        TransactionError.Error.PAYMENT_GATEWAY_ERROR;
                if (apiError != null) {
                    errorMessage = apiError.getMessage();
                }
            }

            callback.onApiCallFailed();
            // fetchPayment is false because no payment came back to refresh.
            onTransactionFailed(new TransactionError(errorType, errorMessage), false);
        }
    }

    /**
     * Default text placed in the log collector by collectTransactionLog; subclasses override it to
     * attach their reader's log.
     */
    protected String getTerminalLog() {
        return "Terminal log unavailable.";
    }

    /**
     * When true, an uploaded signature is accepted without asking the delegate to verify it.
     */
    public abstract boolean verifySignatureOnTerminal();

    /**
     * Logged and recorded as the terminal_sdk stat at each session start.
     */
    protected abstract String getTerminalSdkVersionName();

    private interface SignatureUploadCallback {
        void uploadCompleted(boolean success);
    }

    /**
     * Logged at session start and recorded as the platform_sdk_version stat.
     */
    public static String getVersionName() {
        return "3.4.2";
    }

    /**
     * Marks the start of payment creation in the collector, sends the STARTED progress event and
     * opens CARD_TIMER with its first segment.
     */
    private void logApiCallStarted(final AcquiringTransactionParams transactionParams) {
        if (logCollector != null) {
            logCollector.markPaymentCreationStart();
        }
        logProgressEvent(EVENT_TRANSACTION_CREATION_STARTED);
        logCardTransactionStart("DURATION_PAYMENT_CREATION", transactionParams);
    }

    /**
     * Starts the reader-connecting segment, because the card phase follows a successful server
     * call.
     */
    private void logApiCallSucceeded() {
        if (logCollector != null) {
            logCollector.markPaymentCreationEnd();
        }
        logProgressEvent(EVENT_TRANSACTION_CREATION_COMPLETED);
        logCardTransactionDuration("DURATION_CARD_READER_CONNECTING");
    }

    /**
     * Closes CARD_TIMER, because no card phase follows a failed server call.
     */
    private void logApiCallFailed() {
        if (logCollector != null) {
            logCollector.markPaymentCreationEnd();
        }
        logProgressEvent(EVENT_TRANSACTION_CREATION_FAILED);
        logCardTransactionEnd();
    }

    /**
     * As used here, there is a single timed event, CARD_TIMER, split into named segments by
     * startDuration and closed by endTimedEvent.
     */
    public interface EventLogger {
        void logEvent(String eventName, Map<String, String> parameters);

        void startTimedEvent(String eventName, String timedEventName, Map<String, String> parameters);

        void startDuration(String timedEventName, String durationName);

        void endTimedEvent(String timedEventName);
    }

    /**
     * Plays the success or error beep and stops any playback already running on that player. It
     * logs an error instead when the player could not be built. On completion the player rewinds
     * to position 0.
     */
    void soundBeep(boolean isSuccess) {
        MediaPlayer mediaPlayer = isSuccess ? mediaPlayerSuccess : mediaPlayerError;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // raise the volume to maximum if it is below half, so the beep is audible
            AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // Integer division. With a maximum of 15 the threshold is 7: a volume of 6 is
                // raised to 15, while 7 stays as it is. The flag 0 changes the volume without
                // showing any system volume UI.
                if (currentVolume < maxVolume / 2) {
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
                }
            }

            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.seekTo(0);
                }
            });
        } else {
            Logger.e(Log.INFO, "Failed to play beep sound.");
        }
    }

    /**
     * Maps a response code to readable text for the log. Two-digit and four-digit codes are both
     * matched exactly, and null or any unknown code gives "-".
     */
    private String getReason(String code) {
        if (code != null) {
            if (code.equals("01")) {
                return "Refer to card issuer";
            } else if (code.equals("03")) {
                return "Invalid merchant";
            } else if (code.equals("36")) {
                return "Restricted card";
            } else if (code.equals("41")) {
                return "Lost card";
            } else if (code.equals("43")) {
                return "Stolen card, pick-up";
            } else if (code.equals("51")) {
                return "Insufficient funds";
            } else if (code.equals("54")) {
                return "Expired card";
            } else if (code.equals("55")) {
                return "Incorrect PIN";
            } else if (code.equals("56")) {
                return "No card record";
            } else if (code.equals("57")) {
                return "Transaction not permitted";
            } else if (code.equals("61")) {
                return "Exceeds withdrawal";
            } else if (code.equals("62")) {
                return "Restricted card";
            } else if (code.equals("65")) {
                return "Exceeds withdrawal frequency limit";
            } else if (code.equals("75")) {
                return "Allowable number of PIN tries exceeded";
            } else if (code.equals("91")) {
                return "Issuer or switch is inoperative";
            } else if (code.equals("92")) {
                return "Financial institution or intermediate network facility cannot be found for routing";
            } else if (code.equals("96")) {
                return "System malfunction";
            } else if (code.equals("0100")) {
                return "Acquirer declined";
            } else if (code.equals("0300")) {
                return "Invalid merchant";
            } else if (code.equals("0500")) {
                return "Card declined";
            } else if (code.equals("1700")) {
                return "Cancellation";
            } else if (code.equals("2000")) {
                return "System malfunction: Host down";
            } else if (code.equals("2001")) {
                return "System malfunction: Host timeout";
            } else if (code.equals("2002")) {
                return "System malfunction: Invalid message";
            } else if (code.equals("2003")) {
                return "System malfunction: Internal error";
            } else if (code.equals("2004")) {
                return "System malfunction: Invalid message from acquirer";
            } else if (code.equals("2005")) {
                return "System malfunction: Authentication failed";
            } else if (code.equals("2006")) {
                return "System malfunction: Delayed job error";
            } else if (code.equals("2007")) {
                return "System malfunction: Voided by job";
            } else if (code.equals("3000")) {
                return "Invalid card";
            } else if (code.equals("3300")) {
                return "Expired card";
            } else if (code.equals("5500")) {
                return "Incorrect PIN";
            } else if (code.equals("6100")) {
                return "Exceeds limit";
            } else if (code.equals("6500")) {
                return "Fall forward";
            } else if (code.equals("9999")) {
                return "Use ICC";
            }
        }
        return "-";
    }

    /**
     * A mutable bag of values for one transaction. The start methods may write amount back, for
     * example the top-up fallback, before passing it on to subclass hooks.
     */
    static class AcquiringTransactionParams {
        TransactionParameters.TransactionType transactionType;
        Sale.TransactionType saleType;
        BigDecimal amount;
        CardReaderParameters cardReaderDevice;
        String callbackUrl;
        int installmentsCount = 0;
        Currency currency;
        CardEntryMode cardEntryMode;
        GratuityMode gratuityMode;
        String registerId;
        String partnerId;
        String externalId;
        PaymentType paymentType;
        String notes;
        Geo location;
        String paymentId;
        String originalPaymentId;
        String reason;
        ProcessingMethod preferredMethod;
        String orderId;
        boolean useSubMerchant;

        /**
         * Currency and card payment type always come from the merchant, not from the transaction
         * parameters; paymentType supplies the paymentTypeId on new payments.
         */
        AcquiringTransactionParams(final CardReaderParameters cardReaderDevice, final Merchant merchant) {
            this.cardReaderDevice = cardReaderDevice;
            this.currency = merchant.getCurrency();
            this.paymentType = merchant.getCardPaymentType();
        }

        /**
         * Maps the public transaction type to a sale type and then copies the other fields. TOP_UP
         * maps to AUTHORIZATION and RELEASE to REFUND. An unsupported type throws before any other
         * field is copied.
         */
        void setTransactionParams(final TransactionParameters transactionParams) {
            transactionType = transactionParams.getTransactionType();
            switch (transactionType) {
                case CHARGE:
                    saleType = Sale.TransactionType.PURCHASE;
                    break;

                case REFUND:
                    saleType = Sale.TransactionType.REFUND;
                    break;

                case AUTHORIZATION:
                    saleType = Sale.TransactionType.AUTHORIZATION;
                    break;

                case TOP_UP:
                    saleType = Sale.TransactionType.AUTHORIZATION;
                    break;

                case CAPTURE:
                    saleType = Sale.TransactionType.CAPTURE;
                    break;

                case RELEASE:
                    saleType = Sale.TransactionType.REFUND;
                    break;

                case ACCOUNT_VERIFICATION:
                    saleType = Sale.TransactionType.ACCOUNT_VERIFICATION;
                    break;

                default:
                    throw new IllegalArgumentException("Transaction type " + transactionType + " is not supported.");
            }

            // May be null. The create methods and the top-up and refund fallbacks each deal with a
            // missing amount in their own way.
            amount = transactionParams.getAmount();
            callbackUrl = transactionParams.getCallbackUrl();
            installmentsCount = transactionParams.getInstallmentsCount();
            cardEntryMode = transactionParams.getCardEntryMode();
            gratuityMode = transactionParams.getGratuityMode();
            registerId = transactionParams.getRegisterId();
            partnerId = transactionParams.getPartnerId();
            externalId = transactionParams.getExternalId();
            notes = transactionParams.getNotes();
            location = transactionParams.getLocation();
            paymentId = transactionParams.getPaymentId();
            originalPaymentId = transactionParams.getOriginalPaymentId();
            reason = transactionParams.getReason();
            preferredMethod = transactionParams.getProcessingMethod();
            orderId = transactionParams.getOrderId();
            useSubMerchant = transactionParams.isUseSubMerchant();
        }
    }
}
