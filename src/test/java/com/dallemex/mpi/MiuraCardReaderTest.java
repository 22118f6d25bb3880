/*
 * End-to-end payment tests in which a MiuraCardReader joins a Reader stub to a Gateway stub and
 * charges an amount. The listener's callbacks are recorded as strings in events. Each test
 * arranges an approval on the gateway, starts a charge, and waits with await for the expected
 * events. It then checks the event order, the reader's display and the outcome the gateway stored
 * for the payment id. events is a synchronized list because callbacks arrive on the card reader's
 * threads while the test thread polls it.
 */
package com.dallemex.mpi;

import static com.dallemex.mpi.ReaderLink.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welnovo.cammeo.BackendRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.reader.Gateway;
import stubs.reader.Reader;

@RunWith(BackendRunner.class)
public class MiuraCardReaderTest {

    private final Reader reader = new Reader(0x01);
    private final Gateway gateway = new Gateway();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private MiuraCardReader cardReader;

    /** Bridges the reader to the gateway and charges; onSignature answers a signature request. */
    private void charge(long amount, String paymentId, boolean tls, final Runnable onSignature) throws Exception {
        // Each charge builds a new MiuraCardReader on a fresh reader port; when tls is true, the
        // gateway listens with TLS and the reader is given ReaderLink's trust store.
        cardReader = new MiuraCardReader("127.0.0.1", reader.listen(false), false);
        cardReader.setPaymentGatewayConnection("127.0.0.1", gateway.listen(tls), tls ? ReaderLink.trustStore() : null,
                "en", "driver-7", "secret");
        cardReader.connect();
        pay(amount, paymentId, onSignature);
    }

    private void pay(long amount, String paymentId, final Runnable onSignature) {
        // Amounts are in minor units with currency 978, so 7500 shows on the reader as "75.00
        // 978".
        cardReader.chargeAmount(amount, 978, paymentId, null, 1, MiuraCardReader.TransactionType.CHARGE, 0,
                MiuraCardReader.GratuityMode.NO_TIP, new MiuraCardReader.CardReaderListener() {
                    @Override
                    public void onError(String error) {
                        events.add("error " + error);
                    }

                    @Override
                    public void onComplete(String result) {
                        events.add("complete " + result);
                    }

                    @Override
                    public void onProgress(String message) {
                        events.add("progress " + message);
                    }

                    @Override
                    public void onSignatureRequired() {
                        events.add("signature");
                        // onSignature may be null, and a test that passes null expects no
                        // signature request; a request would then throw a NullPointerException on
                        // the callback's thread.
                        onSignature.run();
                    }

                    @Override
                    public void onBeep(boolean success) {
                        events.add("beep " + success);
                    }
                });
    }

    @Test(timeout = 60000)
    public void approvedChargeOverTcpTakesASignatureBeepsAndSucceeds() throws Exception {
        gateway.approve(7500, 978, "4111111111111111");
        charge(7500, "ride-1", false, () -> cardReader.onCustomerSignatureCollected(MiuraCardReader.SignatureCollectionResult.COLLECTED));
        // Waits for exactly four events; each callback adds one.
        await("outcome", () -> events.size() == 4);
        assertEquals(Arrays.asList("progress SEE_CONSUMER_DEVICE", "signature", "beep true", "complete SUCCESS"), events);
        assertEquals("75.00 978", reader.display());
        assertEquals("SUCCESS", gateway.outcome("ride-1"));
        // The gateway keeps the user name given to setPaymentGatewayConnection in the stored
        // transaction under its own tag.
        assertEquals("driver-7", new String(gateway.transaction("ride-1").get(0xDFACAC06)));
        assertTrue(cardReader.getTerminalLog().contains("Custom packet detected: ProvideTransactionData"));
    }

    @Test(timeout = 60000)
    public void nextPaymentOnTheSameReaderWaitsForItsOwnCharge() throws Exception {
        gateway.approve(2500, 978, "4111111111111111");
        charge(2500, "ride-4", false, null);
        await("first outcome", () -> events.contains("complete SUCCESS"));
        gateway.approve(2000, 978, "4111111111111111");
        cardReader.connect();
        Thread.sleep(1500);   // reader and gateway linked well before the app charges
        pay(2000, "ride-5", null);
        // Waits on the gateway instead of events, because events still holds the first charge's
        // entries.
        await("second outcome", () -> gateway.outcome("ride-5") != null);
        assertEquals("SUCCESS", gateway.outcome("ride-5"));
        assertEquals("20.00 978", reader.display());
    }

    @Test(timeout = 60000)
    public void chargeOverTlsIsDeclinedUnlessApproved() throws Exception {
        charge(1250, "ride-2", true, null);
        await("outcome", () -> events.size() == 3);
        // No approval was arranged, so the gateway declines: the events are a failure beep and
        // then NOT_AUTHORIZED, with no signature step.
        assertEquals(Arrays.asList("progress SEE_CONSUMER_DEVICE", "beep false", "error NOT_AUTHORIZED"), events);
        assertEquals("NOT_AUTHORIZED", gateway.outcome("ride-2"));
    }

    @Test(timeout = 60000)
    public void cancelledPaymentEndsCancelledAndIsVoid() throws Exception {
        gateway.approve(9900, 978, "4111111111111111");
        // Cancelling from inside the signature callback ends the charge with TRANSACTION_CANCELLED
        // and no beep.
        charge(9900, "ride-3", false, () -> cardReader.cancelPayment());
        await("outcome", () -> events.size() == 3);
        assertEquals(Arrays.asList("progress SEE_CONSUMER_DEVICE", "signature", "error TRANSACTION_CANCELLED"), events);
        // The void is awaited on its own, because the gateway may record it after the error has
        // reached the listener.
        await("void", () -> gateway.outcome("ride-3") != null);
        assertEquals("TRANSACTION_VOID", gateway.outcome("ride-3"));
    }
}
