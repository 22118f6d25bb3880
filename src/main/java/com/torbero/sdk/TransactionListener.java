/*
 * Callbacks through which a transaction reports to the app, each keyed by its reference id:
 * progress steps, success with whether it was fully authorized, failure with an error, and
 * signature capture or signature-image verification requests.
 */
package com.torbero.sdk;

import android.graphics.Bitmap;

public interface TransactionListener {

    void onTransactionProgress(final String referenceId, final TransactionProgressStep progressStep);

    void onTransactionSucceeded(final String referenceId, final boolean isFullyAuthorized);

    void onTransactionFailed(final String referenceId, final TransactionError error);

    void onSignatureRequired(final String referenceId);

    void onSignatureVerificationRequired(final String referenceId, final Bitmap signatureImage,
                                         final boolean signatureVerificationPossible);

}
