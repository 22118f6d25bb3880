package com.torbero.sdk;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.welnovo.cammeo.Screens;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The payments SDK as a till uses it: built and signed in on the main thread, one transaction at a
 * time, its TransactionListener's calls written down. The main looper is run while waiting.
 */
final class Till implements TransactionListener {
    final PaymentsSdk sdk = new PaymentsSdk(RuntimeEnvironment.getApplication());
    final PaymentsApi payments = sdk.getPaymentsApi();
    /** Progress steps and signature requests, in order. */
    final List<String> steps = new ArrayList<>();
    /** The transaction's result, e.g. "SUCCEEDED true" or "TRANSACTION_DECLINED". */
    String result;
    /** The payment as the SDK held it when the result came. */
    Payment payment;
    /** What the till does when the SDK asks for a signature, or to verify one. */
    Consumer<String> onSignature, onVerification;

    Till(String user, String password) throws InterruptedException {
        // The listener is registered before sign-in, so it is in place for the first transaction.
        payments.setTransactionListener(this);
        final String[] init = new String[1];
        sdk.initialize(user, password, new PaymentsSdk.InitializationListener() {
            @Override
            public void onInitializationSucceeded() {
                init[0] = "ok";
            }

            @Override
            public void onInitializationFailed(PaymentsSdk.InitializationError error, String message) {
                init[0] = error + " " + message;
            }
        });
        await("sign-in", () -> init[0] != null);
        // On failure the message shows the InitializationError and its text.
        assertEquals("ok", init[0]);
    }

    /** Starts a transaction and waits for its result. */
    String run(TransactionParameters parameters, CardReaderParameters reader) throws Exception {
        // start clears the previous result, so this waits for this transaction's own callback.
        start(parameters, reader);
        await("the transaction's result", () -> result != null);
        return result;
    }

    String start(TransactionParameters parameters, CardReaderParameters reader) throws Exception {
        // steps and payment also cover only the current transaction.
        steps.clear();
        result = null;
        payment = null;
        return payments.startTransaction(parameters, reader);
    }

    /** Runs the main looper until the condition holds, for up to 30 s of real time. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        Screens.until(what, condition);
    }

    /**
     * A blank 40x20 bitmap is enough to stand for collected signature data.
     */
    static Bitmap signature() {
        return Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onTransactionProgress(String referenceId, TransactionProgressStep progressStep) {
        steps.add(progressStep.name());
    }

    @Override
    public void onTransactionSucceeded(String referenceId, boolean isFullyAuthorized) {
        // On both success and failure, the payment is read from the SDK at the moment the result
        // comes.
        payment = payments.getPayment(referenceId);
        result = "SUCCEEDED " + isFullyAuthorized;
    }

    @Override
    public void onTransactionFailed(String referenceId, TransactionError error) {
        payment = payments.getPayment(referenceId);
        result = error.getError().name();
    }

    @Override
    public void onSignatureRequired(String referenceId) {
        steps.add("signature required");
        // Throws a NullPointerException if the test left onSignature unset.
        onSignature.accept(referenceId);
    }

    @Override
    public void onSignatureVerificationRequired(String referenceId, Bitmap signatureImage, boolean signatureVerificationPossible) {
        // The image size is recorded, e.g. "verify signature 120x40", so tests can check which
        // bitmap was passed.
        steps.add("verify signature " + signatureImage.getWidth() + "x" + signatureImage.getHeight());
        onVerification.accept(referenceId);
    }
}
