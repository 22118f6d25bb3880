package com.torbero.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.torbero.sdk.exception.TransactionInitializationException;
import com.torbero.sdk.internal.PaymentsApiEx;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.model.User;

import java.math.BigDecimal;

/**
 * Public payment facade. Most calls delegate to PaymentsApiEx, and currency and the partner and
 * register IDs are kept here.
 */
public class PaymentsApi {
  private String currency;
  private String registerId;
  private String partnerId;

  private final PaymentsApiEx acPaymentAPI;

  private boolean isInitialized;

  /**
   * The API is unusable until initialize runs, and isInitialized stays false until then.
   */
  public PaymentsApi(final Context context) {
    acPaymentAPI = new PaymentsApiEx(context);
    isInitialized = false;
  }

  /**
   * Delegates first, then records the currency. If delegation throws, isInitialized stays false.
   */
  void initialize(final ACPrivateAPI api, final com.torbero.sdk.internal.model.Merchant merchant, final User user) {
    acPaymentAPI.initialize(api, merchant, user);
    // getPayment depends on this value, so before initialize it passes a null currency to
    // exportPayment.
    this.currency = merchant.getCurrency().getCode();
    isInitialized = true;
  }

  boolean isInitialized() {
    return isInitialized;
  }

  /**
   * Sets the partner id passed along with transactions and intents.
   *
   * @param partnerId
   */
  void setPartnerId(String partnerId) {
    this.partnerId = partnerId;
  }

  /**
   * Sets the register id passed along with transactions.
   * @param registerId
   */
  void setRegisterId(String registerId) {
    this.registerId = registerId;
  }

  /**
   * Retrieves a record of a payment transaction.
   *
   * @param transactionId The transaction ID of the {@link Payment}.
   * @return A Payment object for the transaction, or null if none is found.
   */
  public Payment getPayment(final String transactionId) {
    // Looks up by transaction ID and returns null when nothing is found. fetchPayment instead
    // looks up by payment ID and reports through a listener.
    com.torbero.sdk.internal.model.Payment payment = acPaymentAPI.getPayment(transactionId);
    return payment == null ? null : payment.exportPayment(currency);
  }

  /**
   * Retrieves a record of a payment transaction.
   *
   * @param paymentId ID of the {@link Payment} to fetch.
   * @param listener {@link PaymentFetchListener} to receive the callback on.
   * @see #getPayment(String) to get payments by transactionId.
   */
  public void fetchPayment(final String paymentId, final PaymentFetchListener listener) {
    acPaymentAPI.fetchPayment(paymentId, listener);
  }

  /**
   * Prepares and starts a transaction.
   *
   * @param transactionParams
   * 		An object representing the parameters of the transaction.
   * @param cardReaderParams
   *		Card reader
   * @return the transaction ID.
   */
  public String startTransaction(final TransactionParameters transactionParams, final CardReaderParameters cardReaderParams)
      throws TransactionInitializationException {
    // Writes the current register and partner IDs into the caller's params. Set both IDs before
    // starting, because later changes do not reach a transaction that has already started.
    transactionParams.updateInternalData(registerId, partnerId);
    return acPaymentAPI.startTransaction(transactionParams, cardReaderParams, null);
  }

  /**
   * Sets up a transaction processing as a sub merchant for the partner implementation.
   */
  public void setUpSubMerchant(final SubMerchantInfo subMerchantInfo){
    acPaymentAPI.setUpSubMerchant(subMerchantInfo);
  }

  /**
   * Sets up a transaction processing as a sub merchant for the partner implementation,
   * given an acquiring account ID that has already been created.
   */
  public void setUpSubMerchant(final String accountID) {
    acPaymentAPI.setUpSubMerchant(accountID);
  }

  /**
   * Returns an intent for saving a payment method.
   */
  public Intent getVaultIntent(final Context context,
                               final Customer customer,
                               final String serverCallbackUrl,
                               final String reference) {
    // partnerId is read when the intent is built, so set it before calling this. The same applies
    // to the charge and authorization intents.
    return acPaymentAPI.getVaultIntent(context,
            customer,
            serverCallbackUrl,
            reference,
            partnerId);
  }

  /**
   * Returns an intent for a charge.
   */
  public Intent getChargeIntent(final Context context,
                                final BigDecimal amount,
                                final Customer customer,
                                final String serverCallbackUrl,
                                final String reference) {
    return acPaymentAPI.getChargeIntent(context,
            amount,
            customer,
            serverCallbackUrl,
            reference,
            partnerId);
  }

  /**
   * Returns an intent for an authorization.
   */
  public Intent getAuthorizationIntent(final Context context,
                                       final BigDecimal amount,
                                       final Customer customer,
                                       final String serverCallbackUrl,
                                       final String reference) {
    return acPaymentAPI.getAuthorizationIntent(context,
            amount,
            customer,
            serverCallbackUrl,
            reference,
            partnerId);
  }

  /**
   * Cancels an ongoing transaction.
   *
   * @param transactionId ID of the transaction to cancel.
   */
  public void cancelTransaction(final String transactionId) {
    acPaymentAPI.cancelTransaction(transactionId);
  }

  /**
   * Destroys the acquiring managers.
   */
  public static void shutDown() {
    // Static and process-wide: this affects every PaymentsApi instance, not just this one.
    PaymentsApiEx.destroyAcquiringManagers();
  }

  /**
   * Call this when the signature was collected.
   *
   * @param signatureBitmap The bitmap value of the signature.
   *
   * @see #signatureCollectionFailed(String)
   * @see #signatureVerificationCompleted(String, boolean)
   * @see #signatureCollectionIgnored(String)
   */
  public void signatureCollectionSucceeded(final String transactionId,
                                           final Bitmap signatureBitmap) {
    // Signature outcomes are reported per transaction ID. Call one of the four signature methods
    // for the transaction that requested a signature.
    acPaymentAPI.signatureCollectionSucceeded(transactionId, signatureBitmap);
  }

  /**
   * Call this if the signature collection failed.
   *
   * @see #signatureCollectionSucceeded(String, Bitmap)
   * @see #signatureVerificationCompleted(String, boolean)
   * @see #signatureCollectionIgnored(String)
   */
  public void signatureCollectionFailed(final String transactionId) {
    acPaymentAPI.signatureCollectionFailed(transactionId);
  }

  /**
   * Call this when the signature verification has completed.
   *
   * @see #signatureCollectionFailed(String)
   * @see #signatureCollectionSucceeded(String, Bitmap)
   * @see #signatureCollectionIgnored(String)
   */
  public void signatureVerificationCompleted(final String transactionId,
                                             final boolean passed) {
    acPaymentAPI.signatureVerificationCompleted(transactionId, passed);
  }

  /**
   * Call this when a signature collection and/or verification on the merchant-side is intentionally ignored.
   *
   * @see #signatureCollectionSucceeded(String, Bitmap)
   * @see #signatureCollectionFailed(String)
   * @see #signatureVerificationCompleted(String, boolean)
   */
  public void signatureCollectionIgnored(final String transactionId) {
    acPaymentAPI.signatureCollectionIgnored(transactionId);
  }

  /**
   * Sets a listener that receives transaction callbacks.
   * @param transactionListener
   */
  public void setTransactionListener(final TransactionListener transactionListener){
    // Registers the listener on the delegate; each call replaces the previously set listener only
    // if the delegate keeps a single one.
    acPaymentAPI.setTransactionListener(transactionListener);
  }

  /**
   * Get a wrapped merchant from the internal merchant object.
   * @return Merchant object.
   */
  Merchant getMerchant() {
    // Builds a new snapshot each call, so compare merchants by their fields, not by reference.
    return new Merchant(acPaymentAPI.getCurrentMerchant());
  }

  // Fetch payment error types.
  public enum FetchErrorType {
    CONNECTION_ERROR,
    API_ERROR
  }

  /**
   * Receives exactly the result of one fetchPayment call, as either a failure with its type and
   * code or the fetched payment.
   */
  public interface PaymentFetchListener {
    // Payment fetch failed, with associated type and code.
    void onFetchFailed(final FetchErrorType errorType, final int code, final String error);

    // Payment is successfully fetched.
    void onFetchSucceeded(final Payment payment);
  }
}
