package com.torbero.sdk.internal.acquirer;

import android.graphics.Bitmap;

import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionProgressStep;

/**
 * Internal use only.
 *
 */
public interface AcquiringManagerDelegate {

    /**
     * Reports that a transaction has succeeded.
     *
     * @param transactionId receipt identifier of the transaction.
     * @param requestCustomerSignature {@code true} if customer signature is required, {@code false} otherwise.
     */
    void onTransactionSucceeded(final String transactionId, final boolean requestCustomerSignature);

    /**
     * Requests to collect a customer signature.
     *
     * @param transactionId receipt identifier of the transaction.
     */
    void onCustomerSignatureRequired(final String transactionId);

    /**
     * Requests verification of a collected customer signature.
     *
     * @param transactionId receipt identifier of the transaction.
     * @param signature collected signature.
     * @param requestMerchantApproval if {@code true} then merchant's approval is required, {@code false} otherwise.
     */
    void onSignatureVerificationRequired(final String transactionId, final Bitmap signature,
                                         final boolean requestMerchantApproval);

    /**
     * Reports that a transaction has failed.
     *
     * @param transactionId receipt identifier of the transaction.
     * @param error error object.
     */
    void onTransactionFailed(final String transactionId, final TransactionError error);

    /**
     * Notifies the listener about transaction progress.
     *
     * @param transactionId receipt identifier of the transaction.
     * @param transactionProgressStep current progress state.
     */
    void onTransactionProgress(final String transactionId, final TransactionProgressStep transactionProgressStep);
}
