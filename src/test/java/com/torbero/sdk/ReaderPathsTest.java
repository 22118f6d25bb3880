/*
 * Runs whole card transactions through Till against the backend that BackendRunner provides,
 * checking the result string Till builds from each TransactionListener call, the progress steps it
 * recorded and the payment the SDK held. Each test builds its own Till, which signs in on
 * construction, and every run clears the previous steps, result and payment, so each assertion
 * sees only the latest transaction. Ids read from till.payment right after a sale or authorization
 * feed the later follow-ups, so the order of runs within a test matters. fetch waits on the main
 * looper for a payment lookup.
 */
package com.torbero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnovo.cammeo.BackendRunner;

import com.torbero.smartterminal.FloeTerminalProxy;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.util.Arrays;

import standin.garsatia.ShadowGarsatia;
import stubs.platform.Platform;
import stubs.reader.Gateway;
import stubs.reader.Reader;

/** Card transactions without a reader, on the mock reader, and on a Miura reader bridged to the payment gateway. */
@RunWith(BackendRunner.class)
public class ReaderPathsTest {

    @Test
    public void withoutAReaderOnlyCardNotPresentFollowUpsGoThrough() throws Exception {
        CardReaderParameters reader = CardReaderParameters.Builder.tcp("localhost", new Reader(0x01).listen(false)).build();
        Till till = new Till(Platform.CORE_USER, Platform.CORE_PASSWORD);
        // A charge with a null reader fails with CARD_READER_FAILED_TO_CONNECT, while the
        // follow-ups below succeed with null.
        assertEquals("CARD_READER_FAILED_TO_CONNECT", till.run(TransactionParameters.Builder.charge(new BigDecimal("20.00"), "BAM").build(), null));

        // Each run on the reader is preceded by its own presentCard call; the reader-less
        // follow-ups have none.
        ShadowGarsatia.presentCard("4111111111111111", false);
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.charge(new BigDecimal("20.00"), "BAM").build(), reader));
        String sale = till.payment.getId();
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.refund(new BigDecimal("5.00"), "BAM", sale).build(), null));
        assertEquals(Payment.Type.REFUND, till.payment.getType());
        // With 5.00 already refunded from the 20.00 sale, 15.00 is left, so 15.01 is rejected by
        // the gateway.
        assertEquals("PAYMENT_GATEWAY_ERROR", till.run(TransactionParameters.Builder.refund(new BigDecimal("15.01"), "BAM", sale).build(), null));
        ShadowGarsatia.presentCard("4111111111111111", false);
        // Exactly the 15.00 left goes through here, sent card-present on the reader.
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.refund(new BigDecimal("15.00"), "BAM", sale)
                .setProcessingMethod(ProcessingMethod.CARD_PRESENT).build(), reader));
        assertEquals(Payment.Status.APPROVED, till.payment.getStatus());
        // 20.00 - 5.00 - 15.00 = 0.00; the scale of two matters because BigDecimal.equals also
        // compares scale.
        assertEquals(new BigDecimal("0.00"), fetch(till, sale).getRefundableAmount());

        ShadowGarsatia.presentCard("4111111111111111", false);
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.authorize(new BigDecimal("50.00"), "BAM").build(), reader));
        String authorization = till.payment.getId();
        // The top-up's own id is kept, because release acts on it rather than on the
        // authorization.
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.topUpAuthorization(new BigDecimal("10.00"), "BAM", authorization).build(), null));
        String topUp = till.payment.getId();
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.capture(new BigDecimal("50.00"), "BAM", authorization).build(), null));
        assertEquals(Payment.Type.CAPTURE, till.payment.getType());
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.release(topUp).build(), null));
        assertEquals(Payment.Status.VOIDED, till.payment.getStatus());
    }

    @Test
    public void mockReaderPlaysTheFlowTheAmountsCentsPick() throws Exception {
        CardReaderParameters mock = CardReaderParameters.Builder.mockTerminal().build();
        Till till = new Till(Platform.MERCHANT_USER, Platform.MERCHANT_PASSWORD);
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.charge(new BigDecimal("12.35"), "BAM").build(), mock));
        // containsAll ignores order and other steps; the step list is the failure message.
        assertTrue(till.steps.toString(), till.steps.containsAll(Arrays.asList("PROCESSING_WAITING_FOR_CARD_PRESENTATION", "PROCESSING_WAITING_FOR_PIN")));
        // The same mock reader declines once only the cents change, from 12.35 to 12.90.
        assertEquals("TRANSACTION_DECLINED", till.run(TransactionParameters.Builder.charge(new BigDecimal("12.90"), "BAM").build(), mock));
    }

    @Test
    public void smartTerminalChargeWithTheSignatureItTook() throws Exception {
        CardReaderParameters floe = CardReaderParameters.Builder.remoteTerminal("localhost").setModel(CardReaderParameters.Model.FLOE_TERMINAL).build();
        Till till = new Till(Platform.MERCHANT_USER, Platform.MERCHANT_PASSWORD);
        // Must be set before a run that asks for verification, because Till calls accept on it
        // without a null check.
        till.onVerification = ref -> till.payments.signatureVerificationCompleted(ref, true);

        // Only the first charge is preceded by approveNext; the second one, with none, is asserted
        // to be declined.
        FloeTerminalProxy.approveNext("5555555555554444", true);
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.charge(new BigDecimal("25.00"), "BAM").build(), floe));
        String sale = till.payment.getId();
        // The "verify signature 120x40" entry comes from Till's format, using the width and height
        // of the Bitmap the SDK passed over.
        assertTrue(till.steps.toString(), till.steps.containsAll(Arrays.asList("PROCESSING_WAITING_FOR_CARD_PRESENTATION",
                "PROCESSING_WAITING_SIGNATURE_VERIFICATION", "verify signature 120x40", "PROCESSING_FINISHING_UP")));
        assertTrue(sale, sale.startsWith("pay-"));
        // The terminal's approval reached the platform, so the charge can be refunded without a reader.
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.refund(new BigDecimal("5.00"), "BAM", sale).build(), null));
        // 25.00 charged minus 5.00 refunded leaves 20.00.
        assertEquals(new BigDecimal("20.00"), fetch(till, sale).getRefundableAmount());

        assertEquals("TRANSACTION_DECLINED", till.run(TransactionParameters.Builder.charge(new BigDecimal("25.00"), "BAM").build(), floe));
    }

    /**
     * Uses a one-element array so the anonymous listener can hand the payment back, and turns any
     * fetch failure into an AssertionError.
     */
    private static Payment fetch(Till till, String paymentId) throws InterruptedException {
        Payment[] fetched = new Payment[1];
        till.payments.fetchPayment(paymentId, new PaymentsApi.PaymentFetchListener() {
            @Override
            public void onFetchFailed(PaymentsApi.FetchErrorType errorType, int code, String error) {
                throw new AssertionError(errorType + " " + code + " " + error);
            }

            @Override
            public void onFetchSucceeded(Payment payment) {
                fetched[0] = payment;
            }
        });
        Till.await("the payment", () -> fetched[0] != null);
        return fetched[0];
    }

    @Test
    public void miuraReaderChargeGoesThroughThePaymentGateway() throws Exception {
        Gateway gateway = new Gateway();
        gateway.listen(InetAddress.getByName("pg.gateway.example"), 80, true);
        try {
            CardReaderParameters reader = CardReaderParameters.Builder.tcp("localhost", new Reader(0x01).listen(false)).build();
            Till till = new Till(Platform.MERCHANT_USER, Platform.MERCHANT_PASSWORD);
            // Both handlers are set because this flow reports a signature request; the signature
            // is the blank 40x20 bitmap from Till.signature.
            till.onSignature = ref -> till.payments.signatureCollectionSucceeded(ref, Till.signature());
            till.onVerification = ref -> till.payments.signatureVerificationCompleted(ref, true);

            // Only this charge is primed through approve; the 3.00 charge at the end is asserted
            // to be declined.
            gateway.approve(8000, 977, "4111111111111111");
            assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.charge(new BigDecimal("80.00"), "BAM").build(), reader));
            assertTrue(till.steps.toString(), till.steps.containsAll(Arrays.asList("PROCESSING_WAITING_SEE_CONSUMER_DEVICE", "signature required")));
            assertEquals("SUCCESS", gateway.outcome(till.payment.getId()));
            // The value stored under that tag in the gateway's transaction is compared as text
            // decoded with the default charset.
            assertEquals("cammeo-acq", new String(gateway.transaction(till.payment.getId()).get(0xDFACAC06)));
            // The gateway's approval reached the platform, so the charge can be refunded without a reader.
            String sale = till.payment.getId();
            // A full 80.00 refund of the 80.00 sale with no reader.
            assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.refund(new BigDecimal("80.00"), "BAM", sale).build(), null));
            assertEquals(Payment.Type.REFUND, till.payment.getType());

            assertEquals("TRANSACTION_DECLINED", till.run(TransactionParameters.Builder.charge(new BigDecimal("3.00"), "BAM").build(), reader));
        } finally {
            gateway.close();
        }
    }
}
