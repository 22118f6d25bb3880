/*
 * Simulates a card reader without hardware. A charge takes the fractional part of the payment
 * total and uses it to choose a scripted list of progress steps. A new background thread posts
 * these steps one by one to the main handler and waits after each, so the client sees progress
 * arrive over several seconds. A fraction of .90 gives a declined flow, .91 a flow with a
 * signature request, .99 a long flow through reader-update states, and any other fraction the
 * default successful flow. Refunds, captures and top-ups fail at once with GENERAL_ERROR, and
 * connecting only checks that the mock model was chosen.
 */
package com.torbero.sdk.internal.acquirer;

import android.content.Context;
import android.graphics.Bitmap;

import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.TransactionError;
import com.torbero.sdk.TransactionProgressStep;
import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.model.Payment;
import com.torbero.sdk.internal.model.User;
import com.torbero.sdk.internal.utils.Logger;
import com.torbero.sdk.internal.utils.Utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MockAcquiringManager extends AcquiringManager {

    public MockAcquiringManager(final Context context, final ACPrivateAPI api, final User user) {
        super(context, api, user);
        this.logTag = "[MOCK] ";
        this.acquiringManagerType = Type.MOCK;
    }

    @Override
    protected void doChargePaymentAmount(final Payment payment, final AcquiringTransactionParams transactionParams) {
        // transactionParams are ignored; only the payment total decides the flow.
        charge(payment);
    }

    @Override
    protected void doCardPresentRefund(Payment payment, AcquiringTransactionParams transactionParams) {
        String failureMessage = "Card present refunds are not supported.";
        out(failureMessage);
        // Fails immediately, before any reader step is simulated; capture and top-up below behave
        // the same way.
        onTransactionFailed(new TransactionError(TransactionError.Error.GENERAL_ERROR, failureMessage), true);
    }

    @Override
    protected void doCardPresentCapture(Payment payment, AcquiringTransactionParams transactionParams) {
        String failureMessage = "Card present capture transactions are not supported.";
        out(failureMessage);
        onTransactionFailed(new TransactionError(TransactionError.Error.GENERAL_ERROR, failureMessage), true);
    }

    @Override
    protected void doCardPresentTopUp(Payment payment, AcquiringTransactionParams transactionParams) {
        String failureMessage = "Card present top up transactions are not supported.";
        out(failureMessage);
        onTransactionFailed(new TransactionError(TransactionError.Error.GENERAL_ERROR, failureMessage), true);
    }

    @Override
    protected void connectToReader(CardReaderParameters cardReaderDevice, final boolean useSubMerchant) {
        // Both checks only log; nothing is stored, so a later charge still runs its scripted flow.
        if (cardReaderDevice == null) {
            Logger.e(4, "MockAcquiringManager: cardReaderDevice is null.");
            out("selected cardReaderDevice is null");
        } else if (cardReaderDevice.getModel() != CardReaderParameters.Model.MOCK) {
            String errorMsg = "MockAcquiringManager should be called only in combination with mock card reader and not with: " +
                    cardReaderDevice.getModel() + " device " + cardReaderDevice.getName() + " of connection type: " +
                    cardReaderDevice.getConnectionType();
            Logger.e(4, errorMsg);
            out(errorMsg);
        }
    }

    @Override
    protected void disconnectFromReader() {
        // No connection is held, so there is nothing to release.
        out("Disconnecting from mock reader.");
    }

    private void charge(final Payment payment) {
        // the fractional part of the total selects the mock transaction flow
        BigDecimal decimalAmount = payment.getTotal().remainder(BigDecimal.ONE);
        // A fresh controller, and so a fresh flow map, is built for every charge. The map lookup
        // uses BigDecimal.equals, which counts scale: 12.90 gives 0.90 and picks the decline flow,
        // but 12.9 gives 0.9 and runs the default flow.
        new MockTransactionController().startTransaction(decimalAmount);
    }

    @Override
    protected void doOnCustomerSignatureCollected(Bitmap signature) {
    }

    @Override
    protected void doOnCustomerSignatureFailedToCollect(boolean merchantDeclined) {
    }

    @Override
    public void cancelTransaction() {
    }

    @Override
    protected String getTerminalSdkVersionName() {
        return "Mock 1.0.0";
    }

    @Override
    protected void cleanup() {
        // nothing is needed to be done here for mock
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

    /**
     * One scripted step: the progress step to act on, and how many milliseconds to wait after
     * posting it.
     */
    private class MockTransactionStep {
        private TransactionProgressStep transactionProgressStep;
        private int delay;

        private MockTransactionStep(TransactionProgressStep transactionProgressStep, int delay) {
            this.transactionProgressStep = transactionProgressStep;
            this.delay = delay;
        }
    }

    private class MockTransactionController {
        /**
         * Keyed by fractional amount, with only the three keys put in the constructor.
         */
        private Map<BigDecimal, List<MockTransactionStep>> transactionFlowsMap = new HashMap<>();
        /**
         * Five steps one second apart that end in success, which is posted about four seconds
         * after the start.
         */
        private List<MockTransactionStep> defaultTransactionFlow = Arrays.asList(
                new MockTransactionStep(TransactionProgressStep.STARTING, 1000),
                new MockTransactionStep(TransactionProgressStep.CONNECTING_TO_READER, 1000),
                new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_PRESENTATION, 1000),
                new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_PIN, 1000),
                new MockTransactionStep(TransactionProgressStep.PROCESSING_CARD_TRANSACTION_SUCCESS, 1000));

        private MockTransactionController() {
            final List<MockTransactionStep> failedTransactionFlow = Arrays.asList(
                    new MockTransactionStep(TransactionProgressStep.STARTING, 1_000),
                    new MockTransactionStep(TransactionProgressStep.CONNECTING_TO_READER, 1_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_PRESENTATION, 1_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_PIN, 1_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_CARD_TRANSACTION_FAILURE, 1_000));
            // Same timing as the default flow, but the last step is a decline with
            // TRANSACTION_DECLINED.
            transactionFlowsMap.put(new BigDecimal("0.90"), failedTransactionFlow);

            final List<MockTransactionStep> successTransactionFlowWithSignatureCollection = Arrays.asList(
                    new MockTransactionStep(TransactionProgressStep.STARTING, 1_000),
                    new MockTransactionStep(TransactionProgressStep.CONNECTING_TO_READER, 1_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING, 1_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_PRESENTATION, 1_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_SIGNATURE_COLLECTION, 1_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_SIGNATURE_VERIFICATION, 1_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_CARD_TRANSACTION_SUCCESS, 1_000));
            // Only the SIGNATURE_VERIFICATION step asks for the customer's signature; the
            // SIGNATURE_COLLECTION step before it is just reported as progress, and success
            // follows one second later.
            transactionFlowsMap.put(new BigDecimal("0.91"), successTransactionFlowWithSignatureCollection);

            final List<MockTransactionStep> firmwareUpdateAndSuccessTransaction = Arrays.asList(
                    new MockTransactionStep(TransactionProgressStep.STARTING, 2_000),
                    new MockTransactionStep(TransactionProgressStep.CONNECTING_TO_READER, 2_000),
                    new MockTransactionStep(TransactionProgressStep.CONNECTING_TO_READER_UPDATING, 2_000),
                    new MockTransactionStep(TransactionProgressStep.CONNECTING_TO_READER_WAITING_FOR_READER, 2_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING, 2_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_PRESENTATION, 2_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_PIN, 2_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_TERMINAL_ACTION, 2_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_DATA, 2_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_GRATUITY, 2_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_DCC_SELECTION, 2_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_SEE_CONSUMER_DEVICE, 2_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_WAITING_FOR_CARD_REMOVAL, 2_000),
                    new MockTransactionStep(TransactionProgressStep.PROCESSING_CARD_TRANSACTION_SUCCESS, 2_000));
            // Fourteen steps two seconds apart, so success is posted about 26 seconds after the
            // start and the thread ends about 2 seconds after that.
            transactionFlowsMap.put(new BigDecimal("0.99"), firmwareUpdateAndSuccessTransaction);
        }

        private List<MockTransactionStep> getTransactionFlow(BigDecimal decimalAmount) {
            List<MockTransactionStep> flow = transactionFlowsMap.get(decimalAmount);
            // Any fraction without an entry, including zero, gets the default successful flow.
            return flow == null ? defaultTransactionFlow : flow;
        }

        private void startTransaction(final BigDecimal decimalAmount) {
            // The per-step sleeps run on this new thread, so the caller and the main handler are
            // never blocked while the flow plays out.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<MockTransactionStep> transactionFlow = getTransactionFlow(decimalAmount);
                    // Steps run in list order, and each step's delay passes before the next one is
                    // posted.
                    for(final MockTransactionStep transactionStep : transactionFlow) {
                        executeTransactionStep(transactionStep);
                    }
                }
            }).start();
        }

        private void executeTransactionStep(final MockTransactionStep mockTransactionStep) {
            // Posting from a single thread in sequence keeps the steps in order on the main
            // handler.
            getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    final TransactionProgressStep transactionProgressStep = mockTransactionStep.transactionProgressStep;
                    switch (transactionProgressStep) {
                        case PROCESSING_CARD_TRANSACTION_SUCCESS:
                            // Success and failure end the flow only because they are the last
                            // entries in their lists; the loop itself never stops early.
                            onTransactionSucceeded(false);
                            break;
                        case PROCESSING_CARD_TRANSACTION_FAILURE:
                            // The decline carries no message text.
                            onTransactionFailed(new TransactionError(TransactionError.Error.TRANSACTION_DECLINED, null), false);
                            break;
                        case PROCESSING_WAITING_SIGNATURE_VERIFICATION:
                            // The verification step asks the base class to collect the customer's
                            // signature instead of reporting it as progress.
                            requestCustomerSignature();
                            break;
                        default:
                            reportTransactionProgress(transactionProgressStep);
                            break;
                    }
                }
            });
            // The sleep comes after the post, so the first step shows at once and the thread also
            // waits out the last step's delay before it ends.
            Utils.threadSleepNoInterrupt(mockTransactionStep.delay);
        }
    }

}
