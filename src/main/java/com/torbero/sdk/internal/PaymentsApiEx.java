/*
 * Drives card transactions for an app. After initialize stores the api, merchant and user,
 * startTransaction validates the request, obtains an AcquiringManager, maps a fresh UUID
 * transaction id to it and starts the transaction. The manager reports back through the
 * AcquiringManagerDelegate callbacks. Each callback is relayed to the app's TransactionListener on
 * the looper thread that built this object, and the success and failure callbacks drop the id from
 * the map. Signature results from the app reach the same manager by transaction id. The class also
 * builds VaultActivity intents and fetches payments through the private API.
 */
package com.torbero.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.Customer;
import com.torbero.sdk.PaymentsApi;
import com.torbero.sdk.R;
import com.torbero.sdk.SubMerchantInfo;
import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionListener;
import com.torbero.sdk.TransactionParameters;
import com.torbero.sdk.TransactionProgressStep;
import com.torbero.sdk.exception.TransactionInitializationException;
import com.torbero.sdk.internal.acquirer.AcquiringManager;
import com.torbero.sdk.internal.acquirer.AcquiringManagerDelegate;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.api.APIError;
import com.torbero.sdk.internal.api.ApiResponseListener;
import com.torbero.sdk.internal.model.Merchant;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.Sale;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.provider.LogContract;
import com.torbero.sdk.internal.utils.LogCollector;
import com.torbero.sdk.internal.utils.Logger;
import com.torbero.sdk.internal.utils.SyncUtils;
import com.torbero.sdk.internal.utils.Utils;
import com.torbero.sdk.vault.VaultActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;

public final class PaymentsApiEx implements AcquiringManagerDelegate {
    /**
     * Maps each id returned by startTransaction to its manager. Entries are removed once success
     * or failure has been relayed, so lookups for finished or unknown ids return null.
     */
    private final HashMap<String, AcquiringManager> acquiringManagers;
    /**
     * Bound to the looper of the constructing thread. notifyListener and
     * checkTransactionPrerequisites compare against it to keep listener calls and transaction
     * starts on that thread.
     */
    private final Handler currentThreadHandler;
    private final Context context;
    private TransactionListener transactionListener;
    private ACPrivateAPI api;
    private AcquiringManager.EventLogger eventsLogger;
    private Merchant currentMerchant;
    private User currentUser;

    /**
     * The log content authority and the sync account are set up first. The no-argument Handler
     * constructor requires the calling thread to have a Looper, and that thread becomes the one
     * every later listener notification runs on.
     */
    public PaymentsApiEx(final Context context) {
        this.acquiringManagers = new HashMap<>();
        this.context = context;
        LogContract.setContentAuthority(context.getResources().getString(R.string.log_account_type),
                context.getResources().getString(R.string.log_content_authority));
        SyncUtils.CreateSyncAccount(context);
        currentThreadHandler = new Handler();
    }

    /**
     * Creates an API client for this context carrying the given access token, then applies the
     * same merchant and user logic as the three-argument overload.
     */
    public void initialize(final Merchant merchant, final User user, String accessToken) {
        ACPrivateAPI api = ACPrivateAPI.create(context);
        api.setAccessToken(accessToken);
        initialize(api, merchant, user);
    }

    /**
     * The acquiring managers are static, shared by every instance. A first initialization, or a
     * switch to a different merchant id, discards them so the next transaction builds them with
     * this api, user, listener and that merchant's acquirer settings; re-initializing the same
     * merchant keeps them.
     */
    public void initialize(final ACPrivateAPI api, final Merchant merchant, final User user) {
        // The merchant must be non-null because its id is read below. The api is replaced on every
        // call, even when the merchant id is unchanged.
        this.api = api;
        // Deleting old merchant to be able to retrieve current acquirer settings and update acquiring manager
        if (currentMerchant == null || !currentMerchant.getId().equals(merchant.getId())) {
            AcquiringManager.destroyManagers();
        }
        currentMerchant = merchant;
        // Inject gson directly to the AC. It's essential for the deserialization of a payment response
        if (currentMerchant.getGson() == null) {
            currentMerchant.setGson(api.getGson());
        }
        currentUser = user;
    }

    public void setEventsLogger(AcquiringManager.EventLogger logger) {
        eventsLogger = logger;
    }

    /**
     * Returns null once the transaction has finished and its entry was removed, as well as for
     * unknown ids.
     */
    public Payment getPayment(final String transactionId) {
        final AcquiringManager acquiringManager = getAcquiringManager(transactionId);
        return (acquiringManager != null) ? acquiringManager.getCurrentPayment() : null;
    }

    /**
     * The prerequisite checks run before any manager is obtained, so a
     * TransactionInitializationException adds no map entry and reports no progress. STARTING is
     * reported before the session begins. When beginTransactionSession returns false, the method
     * returns null, although the id is already in the map and STARTING has already been sent for
     * it.
     */
    public String startTransaction(final TransactionParameters transactionParams, final CardReaderParameters cardReader, final LogCollector externalLogCollector)
            throws TransactionInitializationException {
        checkTransactionPrerequisites(transactionParams);
        AcquiringManager activeManager = AcquiringManager.getManager(context, currentMerchant, cardReader, api, currentUser, this);

        // A random UUID per call keeps ids distinct from earlier transactions still in the map.
        String transactionId = UUID.randomUUID().toString();
        acquiringManagers.put(transactionId, activeManager);
        onTransactionProgress(transactionId, TransactionProgressStep.STARTING);

        // If setEventsLogger was never called, the manager's setEventsLogger is not invoked at
        // all.
        if (eventsLogger != null)
            activeManager.setEventsLogger(eventsLogger);

        if (activeManager.beginTransactionSession(transactionId, externalLogCollector)) {
            activeManager.startTransaction(cardReader, currentMerchant, transactionParams);
            return transactionId;
        }
        return null;
    }

    public void cancelTransaction(final String transactionId) {
        final AcquiringManager acquiringManager = getAcquiringManager(transactionId);
        // If transaction hasn't been started, it always will return null.
        // Otherwise always will return non-null.
        if (acquiringManager != null) {
            // ACQM exists while the transaction exists.
            acquiringManager.out("Application calls cancel transaction.");
            acquiringManager.cancelTransaction();
        }
    }

    /**
     * Both overloads store sub-merchant data statically in AcquiringManager.
     * checkTransactionPrerequisites later requires AcquiringManager.subMerchantAccountId to be
     * non-null when a transaction asks to use a sub-merchant.
     */
    public void setUpSubMerchant(final SubMerchantInfo subMerchantInfo) {
        AcquiringManager.setUpSubMerchant(subMerchantInfo);
    }

    public void setUpSubMerchant(final String accountId) {
        AcquiringManager.setUpSubMerchant(accountId);
    }

    /**
     * Static, so managers can be discarded without an instance of this class.
     */
    public static void destroyAcquiringManagers() {
        AcquiringManager.destroyManagers();
    }

    /**
     * The four signature methods share one pattern: they look up the manager by transaction id and
     * forward the app's result. When the id is unknown or its transaction already ended, they log
     * an error and return.
     */
    public void signatureCollectionSucceeded(final String transactionID, final Bitmap signature) {
        final AcquiringManager acquiringManager = getAcquiringManager(transactionID);
        if (acquiringManager == null) {
            Logger.e(4, "acquiringManager is null, ignoring signatureCollectionSucceeded");
            return;
        }
        acquiringManager.signatureCollectionSucceeded(signature);
    }

    public void signatureCollectionFailed(final String transactionID) {
        final AcquiringManager acquiringManager = getAcquiringManager(transactionID);
        if (acquiringManager == null) {
            Logger.e(4, "acquiringManager is null, ignoring signatureCollectionFailed");
            return;
        }
        acquiringManager.signatureCollectionFailed();
    }

    public void signatureCollectionIgnored(final String transactionID) {
        final AcquiringManager acquiringManager = getAcquiringManager(transactionID);
        if (acquiringManager == null) {
            Logger.e(4, "acquiringManager is null, ignoring signatureCollectionIgnored");
            return;
        }
        acquiringManager.signatureCollectionIgnored();
    }

    public void signatureVerificationCompleted(final String transactionID, final boolean verifiedSuccessfully) {
        final AcquiringManager acquiringManager = getAcquiringManager(transactionID);
        if (acquiringManager == null) {
            Logger.e(4, "acquiringManager is null, ignoring signatureVerificationCompleted");
            return;
        }
        acquiringManager.signatureVerificationCompleted(verifiedSuccessfully);
    }

    public void setTransactionListener(final TransactionListener transactionListener) {
        this.transactionListener = transactionListener;
    }

    /**
     * Every delegate callback goes through notifyListener. The listener field is read inside the
     * runnable, so a posted runnable delivers to whichever listener is set when it actually runs,
     * or to none if it was cleared.
     */
    @Override
    public void onTransactionProgress(final String transactionID, final TransactionProgressStep progressStep) {
        notifyListener(new Runnable() {
            @Override
            public void run() {
                if (transactionListener != null) {
                    transactionListener.onTransactionProgress(transactionID, progressStep);
                }
            }
        });
    }

    @Override
    public void onTransactionSucceeded(final String transactionID, final boolean isPaymentRefreshed) {
        notifyListener(new Runnable() {
            @Override
            public void run() {
                if (transactionListener != null) {
                    transactionListener.onTransactionSucceeded(transactionID, isPaymentRefreshed);
                }
                // The entry is removed only after the listener returns, so getPayment and
                // getAcquiringManagerType still find the manager while onTransactionSucceeded runs
                // and return null afterwards.
                acquiringManagers.remove(transactionID);
            }
        });
    }

    @Override
    public void onTransactionFailed(final String transactionID, final TransactionError error) {
        notifyListener(new Runnable() {
            @Override
            public void run() {
                if (transactionListener != null) {
                    transactionListener.onTransactionFailed(transactionID, error);
                }
                // Same ordering as success: the manager is still reachable by id during
                // onTransactionFailed.
                acquiringManagers.remove(transactionID);
            }
        });
    }

    @Override
    public void onCustomerSignatureRequired(final String transactionID) {
        notifyListener(new Runnable() {
            @Override
            public void run() {
                if (transactionListener != null) {
                    transactionListener.onSignatureRequired(transactionID);
                }
            }
        });
    }

    @Override
    public void onSignatureVerificationRequired(final String transactionID, final Bitmap signature, final boolean verifyOnTerminal) {
        notifyListener(new Runnable() {
            @Override
            public void run() {
                if (transactionListener != null) {
                    transactionListener.onSignatureVerificationRequired(transactionID, signature, verifyOnTerminal);
                }
            }
        });
    }

    /**
     * A vault request passes no amount, so createVaultingIntent writes the default amount "1".
     */
    public Intent getVaultIntent(final Context context, final Customer customer, final String serverCallbackUrl, final String externalId, final String partnerId) {
        return createVaultingIntent(context, customer, externalId, serverCallbackUrl, null, Sale.TransactionType.VAULT, partnerId);
    }

    public Intent getChargeIntent(final Context context, final BigDecimal amount, final Customer customer, final String serverCallbackUrl, final String externalId, final String partnerId) {
        return createVaultingIntent(context, customer, externalId, serverCallbackUrl, amount, Sale.TransactionType.PURCHASE, partnerId);
    }

    public Intent getAuthorizationIntent(final Context context, final BigDecimal amount, final Customer customer, final String serverCallbackUrl, final String externalId, final String partnerId) {
        return createVaultingIntent(context, customer, externalId, serverCallbackUrl, amount, Sale.TransactionType.AUTHORIZATION, partnerId);
    }

    /**
     * The customer is validated first, so an IllegalArgumentException is thrown before any
     * merchant or api data is read. initialize must have run, because currentMerchant and api are
     * dereferenced.
     */
    private Intent createVaultingIntent(final Context context, final Customer customer, final String externalId, final String serverCallbackUrl, final BigDecimal amount,
                                        final Sale.TransactionType transactionType, final String partnerId) {
        checkCustomer(customer);

        final Intent intent = new Intent(context, VaultActivity.class);
        // BigDecimal.toString keeps the scale, e.g. 12.50 becomes "12.50", and a value such as
        // 1E+3 stays in scientific notation as "1E+3".
        intent.putExtra(SDKConstants.EXTRA_VAULT_AMOUNT, amount == null ? "1" : amount.toString());
        intent.putExtra(SDKConstants.EXTRA_VAULT_REGISTER_ID, currentMerchant.getOnlineRegisterId());
        intent.putExtra(SDKConstants.EXTRA_VAULT_PAYMENT_TYPE_ID, currentMerchant.getCardPaymentType().getId());
        intent.putExtra(SDKConstants.EXTRA_VAULT_PARTNER_ID, partnerId);
        intent.putExtra(SDKConstants.EXTRA_VAULT_TRANSACTION_TYPE, Sale.TransactionType.toString(transactionType));
        intent.putExtra(SDKConstants.EXTRA_VAULT_CALLBACK_URL, serverCallbackUrl);
        intent.putExtra(SDKConstants.EXTRA_VAULT_EXTERNAL_ID, externalId);
        intent.putExtra(SDKConstants.EXTRA_VAULT_CUSTOMER, customer);
        // The credentials are read when the intent is built, so a later token change on the api
        // does not reach an intent that was already created.
        intent.putExtra(SDKConstants.EXTRA_VAULT_ACCESS_TOKEN, api.getAccessToken());
        intent.putExtra(SDKConstants.EXTRA_VAULT_API_KEY, api.getApiKey());
        return intent;
    }

    /**
     * On the handler's thread the action runs inline, before this method returns. From any other
     * thread it logs an error and posts the action to that looper, so the listener runs on the
     * constructing thread asynchronously, after the caller has returned.
     */
    private void notifyListener(final Runnable notifyAction) {
        if (currentThreadHandler.getLooper() != Looper.myLooper()) {
            Logger.e(4, "Notifying listener called on different thread.");
            currentThreadHandler.post(notifyAction);
        } else {
            notifyAction.run();
        }
    }

    private AcquiringManager getAcquiringManager(final String transactionId) {
        return acquiringManagers.get(transactionId);
    }

    /**
     * The sub-merchant check runs first, even before the initialization check. Account
     * verification and release skip the currency check. Every other type must use the merchant's
     * currency.
     */
    private void checkTransactionPrerequisites(TransactionParameters transactionParams) throws TransactionInitializationException {
        if (transactionParams.isUseSubMerchant() && AcquiringManager.subMerchantAccountId == null) {
            throw new TransactionInitializationException(TransactionInitializationException.Type.SUB_MERCHANT_NOT_SET,
                    "Transaction starts using sub-merchant, but no sub-merchant is set beforehand.");
        }

        if (transactionParams.getTransactionType() == TransactionParameters.TransactionType.ACCOUNT_VERIFICATION
                || transactionParams.getTransactionType() == TransactionParameters.TransactionType.RELEASE) {
            checkTransactionPrerequisites();
        } else {
            checkTransactionPrerequisites(transactionParams.getCurrencyCode());
        }
    }

    private void checkTransactionPrerequisites() throws TransactionInitializationException {
        if (currentMerchant == null) {
            throw new TransactionInitializationException(TransactionInitializationException.Type.API_NOT_INITIALIZED,
                    "AC Payment API is not initialized.");
        }
        // Uses the same thread test as notifyListener, but here a mismatch throws instead of
        // posting the work to the right thread.
        if (currentThreadHandler.getLooper() != Looper.myLooper()) {
            throw new TransactionInitializationException(TransactionInitializationException.Type.ILLEGAL_THREAD,
                    "Transaction action must be executed on the same thread, where the whole object is constructed on.");
        }
    }

    private void checkTransactionPrerequisites(final String currencyCode) throws TransactionInitializationException {
        checkTransactionPrerequisites();
        // The comparison ignores case, e.g. "eur" passes for a merchant whose currency code is
        // "EUR". A null currency code throws NullPointerException here.
        if (!currencyCode.equalsIgnoreCase(currentMerchant.getCurrency().getCode())) {
            throw new TransactionInitializationException(TransactionInitializationException.Type.UNSUPPORTED_CURRENCY,
                    "Currency code " + currencyCode + " is not supported by merchant.");
        }
    }

    /**
     * Utils.isValidString must accept all seven fields. After that, the country must be exactly
     * two characters long, e.g. "DE" passes and "DEU" fails. Length is the only check made on the
     * country value itself.
     */
    private void checkCustomer(final Customer customer) throws IllegalArgumentException {
        if (customer == null) {
            throw new IllegalArgumentException("Customer can not be null.");
        }
        if (!Utils.isValidString(customer.getFullName())
                || !Utils.isValidString(customer.getEmail())
                || !Utils.isValidString(customer.getPhone())
                || !Utils.isValidString(customer.getAddress())
                || !Utils.isValidString(customer.getCity())
                || !Utils.isValidString(customer.getPostalCode())
                || !Utils.isValidString(customer.getCountry())) {
            throw new IllegalArgumentException("All fields for the customer must be set.");
        }
        if (customer.getCountry().length() != 2) {
            throw new IllegalArgumentException("For country, please use ISO_3166-1_alpha-2 code");
        }
    }

    public static String getSdkVersionName() {
        return AcquiringManager.getVersionName();
    }

    public Merchant getCurrentMerchant() {
        return currentMerchant;
    }

    /**
     * Throws NullPointerException if initialize has not supplied a user.
     */
    public String getCurrentUserId() {
        return currentUser.getId();
    }

    public AcquiringManager.Type getAcquiringManagerType(final String transactionId) {
        final AcquiringManager acquiringManager = getAcquiringManager(transactionId);
        return acquiringManager != null ? acquiringManager.getAcquiringManagerType() : null;
    }

    /**
     * On success the payment is exported with the merchant's currency code as it is when the
     * response arrives, not when the fetch was requested.
     */
    public void fetchPayment(final String paymentId, final PaymentsApi.PaymentFetchListener listener) {
        api.fetchPayment(paymentId, new ApiResponseListener<Payment>() {
            @Override
            public void onSuccess(Payment responseObject) {
                listener.onFetchSucceeded(responseObject.exportPayment(currentMerchant.getCurrency().getCode()));
            }

            @Override
            public void onFailure(APIError error) {
                PaymentsApi.FetchErrorType errorType = error.isConnectionError() ? PaymentsApi.FetchErrorType.CONNECTION_ERROR : PaymentsApi.FetchErrorType.API_ERROR;
                // Connection errors carry no HTTP response, so -1 is reported in place of a status
                // code.
                int statusCode = error.isConnectionError() ? -1 : error.getHttpStatusCode();
                listener.onFetchFailed(errorType, statusCode, error.getMessage());
            }
        });
    }
}
