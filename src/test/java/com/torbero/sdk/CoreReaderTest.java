/*
 * Runs card-present transactions through a Till against a stubs Reader reached over TCP, Bluetooth
 * or USB. ShadowGarsatia decides which card the engine sees. Each test builds CardReaderParameters
 * for the transport and primes a card with presentCard before the run. It then checks the outcome
 * string, the recorded progress steps and the resulting payment on the Till. A charge with no
 * presentCard call before it, like the second run in the first test, is expected to be declined.
 */
package com.torbero.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.torbero.sdk.exception.TransactionInitializationException;

import com.welnovo.cammeo.BackendRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import standin.garsatia.ShadowGarsatia;
import standin.garsatia.ShadowUsbReaderConnection;
import stubs.platform.Platform;
import stubs.reader.Reader;

/** Card-present payments on the Core path: CoreAcquiringManager, the garsatia engine stand-in and the reader stand-in. */
@RunWith(BackendRunner.class)
public class CoreReaderTest {
    /**
     * The well-known Bluetooth Serial Port Profile UUID. The paired device advertises it and the
     * socket is opened on it.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    @Test
    public void chargeOverTcpIsApprovedForThePresentedCardAndDeclinedWithoutOne() throws Exception {
        Reader device = new Reader(0x01);
        // listen(false) supplies the port the reader accepts on, and that port becomes the TCP
        // parameter.
        CardReaderParameters reader = CardReaderParameters.Builder.tcp("localhost", device.listen(false)).setName("Miura 1").build();
        Till till = new Till(Platform.CORE_USER, Platform.CORE_PASSWORD);

        ShadowGarsatia.presentCard("4111111111111111", false);
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.charge(new BigDecimal("12.50"), "BAM").build(), reader));
        // The steps are compared only from the card prompt onward, because the steps before it are
        // not fixed by this test.
        assertEquals("[PROCESSING_WAITING_FOR_CARD_PRESENTATION, PROCESSING, PROCESSING_FINISHING_UP, PROCESSING_WAITING_FOR_CARD_REMOVAL, "
                + "PROCESSING_CARD_TRANSACTION_SUCCESS]", till.steps.subList(till.steps.indexOf("PROCESSING_WAITING_FOR_CARD_PRESENTATION"), till.steps.size()).toString());
        assertEquals(Payment.Status.APPROVED, till.payment.getStatus());
        // The card digits are the last four of the presented number.
        assertEquals("1111", till.payment.getCardDigits());

        assertEquals("TRANSACTION_DECLINED", till.run(TransactionParameters.Builder.charge(new BigDecimal("3.00"), "BAM").build(), reader));
    }

    @Test
    public void authorizationOverBluetooth() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:A0:96:12:34:56");
        // The device needs the serial-port UUID and a bonded state to be found among the bonded
        // devices the adapter lists.
        shadowOf(paired).setUuids(new ParcelUuid[] {new ParcelUuid(SERIAL_PORT)});
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
        BluetoothSocket socket = paired.createRfcommSocketToServiceRecord(SERIAL_PORT);
        // The socket is created and served before the run, so the driver's connect to the bonded
        // address reaches this Reader.
        new Reader(0x01).serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        Till till = new Till(Platform.CORE_USER, Platform.CORE_PASSWORD);

        ShadowGarsatia.presentCard("4111111111111111", false);
        CardReaderParameters reader = CardReaderParameters.Builder.bluetooth().setAddress("00:A0:96:12:34:56").setName("Miura BT").build();
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.authorize(new BigDecimal("40.00"), "BAM").build(), reader));
        assertEquals(Payment.Type.AUTHORIZATION, till.payment.getType());
    }

    @Test
    public void keyedAccountVerificationOverUsbAndAReaderNoLongerPluggedIn() throws Exception {
        // Two USB devices are made, but only the first gets a Reader behind it, so the second run
        // must fail to connect.
        UsbDevice plugged = usbReader("/dev/bus/usb/001/002"), unplugged = usbReader("/dev/bus/usb/001/003");
        ShadowUsbReaderConnection.plugIn(plugged, new Reader(0x01));
        Till till = new Till(Platform.CORE_USER, Platform.CORE_PASSWORD);

        ShadowGarsatia.presentCard("4111111111111111", false);
        // With manual entry, the steps are expected to include a card-data prompt and
        // PROCESSING_FINISHED rather than the card-presentation sequence.
        TransactionParameters verify = TransactionParameters.Builder.verify().setCardEntryMode(CardEntryMode.ManualEntry).build();
        assertEquals("SUCCEEDED true", till.run(verify, CardReaderParameters.Builder.usb(plugged).build()));
        assertTrue(till.steps.toString(), till.steps.containsAll(Arrays.asList("PROCESSING_WAITING_FOR_CARD_DATA", "PROCESSING_FINISHED")));
        assertEquals(Payment.Type.ACCOUNT_VERIFICATION, till.payment.getType());

        assertEquals("CARD_READER_FAILED_TO_CONNECT", till.run(verify, CardReaderParameters.Builder.usb(unplugged).build()));
    }

    /** A reader on USB: one CDC data interface with a bulk endpoint each way. */
    private static UsbDevice usbReader(String name) {
        // The interface has the CDC data class, one bulk IN endpoint at 0x81 (bit 7 set means
        // device-to-host) and one bulk OUT endpoint at 0x01.
        UsbInterface data = new UsbInterface(0, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 0);
        configuration.setInterfaces(new Parcelable[] {data});
        // The IUsbSerialReader stub answers getSerial with the same serial string passed to the
        // builder.
        return new UsbDevice.Builder(name, 0x2B81, 0x0010, 0, 0, 0, "Miura", "M010", "1.0",
                new UsbConfiguration[] {configuration}, "STAND-IN-0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "STAND-IN-0001";
                    }
                });
    }

    @Test
    public void signatureIsCollectedAndVerifiedRejectedFailedOrIgnored() throws Exception {
        CardReaderParameters reader = CardReaderParameters.Builder.tcp("localhost", new Reader(0x01).listen(false)).build();
        Till till = new Till(Platform.CORE_USER, Platform.CORE_PASSWORD);
        TransactionParameters charge = TransactionParameters.Builder.charge(new BigDecimal("80.00"), "BAM").build();

        // The first round collects a signature and approves it; later rounds swap these handlers
        // to take the other paths.
        till.onSignature = ref -> till.payments.signatureCollectionSucceeded(ref, Till.signature());
        till.onVerification = ref -> till.payments.signatureVerificationCompleted(ref, true);
        ShadowGarsatia.presentCard("5555555555554444", true);
        assertEquals("SUCCEEDED true", till.run(charge, reader));
        // Both signature steps must have been recorded during the run.
        assertTrue(till.steps.toString(), till.steps.containsAll(Arrays.asList("signature required", "verify signature 40x20")));
        // The stored signature is expected at a URL ending in the payment id with a .png suffix.
        assertTrue(till.payment.getSignatureUrl().endsWith("/signatures/" + till.payment.getId() + ".png"));

        till.onVerification = ref -> till.payments.signatureVerificationCompleted(ref, false);
        ShadowGarsatia.presentCard("5555555555554444", true);
        // A rejected signature ends the transaction as TRANSACTION_VOID.
        assertEquals("TRANSACTION_VOID", till.run(charge, reader));

        till.onSignature = ref -> till.payments.signatureCollectionFailed(ref);
        ShadowGarsatia.presentCard("5555555555554444", true);
        // A failed collection ends it as SIGNATURE_ERROR.
        assertEquals("SIGNATURE_ERROR", till.run(charge, reader));

        till.onSignature = ref -> till.payments.signatureCollectionIgnored(ref);
        ShadowGarsatia.presentCard("5555555555554444", true);
        // An ignored signature still succeeds, but no verification step may follow.
        assertEquals("SUCCEEDED true", till.run(charge, reader));
        assertFalse(till.steps.toString(), till.steps.contains("verify signature 40x20"));
    }

    @Test
    public void cancelWhileTheReaderWaitsForTheCard() throws Exception {
        CardReaderParameters reader = CardReaderParameters.Builder.tcp("localhost", new Reader(0x01).listen(false)).build();
        Till till = new Till(Platform.CORE_USER, Platform.CORE_PASSWORD);
        // start returns the transaction ref without waiting for the outcome, unlike run, so the
        // cancel can be sent mid-transaction.
        String ref = till.start(TransactionParameters.Builder.charge(new BigDecimal("9.90"), "BAM").build(), reader);
        Till.await("the card prompt", () -> till.steps.contains("PROCESSING_WAITING_FOR_CARD_PRESENTATION"));
        // The cancel is sent only after the card prompt step is seen, so it lands while the reader
        // waits for a card.
        till.payments.cancelTransaction(ref);
        Till.await("the result", () -> till.result != null);
        assertEquals("TRANSACTION_CANCELLED", till.result);
        assertEquals(Payment.Status.CANCELLED, till.payment.getStatus());
    }

    @Test
    public void subMerchantIsRegisteredWithTheEngineBeforeItsPayment() throws Exception {
        CardReaderParameters reader = CardReaderParameters.Builder.tcp("localhost", new Reader(0x01).listen(false)).build();
        Till till = new Till(Platform.CORE_USER, Platform.CORE_PASSWORD);
        try {
            // start must throw SUB_MERCHANT_NOT_SET while no sub-merchant has been set up; fail()
            // runs only if it returns.
            till.start(TransactionParameters.Builder.charge(new BigDecimal("5.00"), "BAM").onSubMerchant().build(), reader);
            fail("started on a sub-merchant that was never set up");
        } catch (TransactionInitializationException e) {
            assertEquals(TransactionInitializationException.Type.SUB_MERCHANT_NOT_SET, e.getType());
        }
        till.payments.setUpSubMerchant(new SubMerchantInfo("acct-77", "Kiosk 7", "Titova 2", "Sarajevo", "71000"));
        ShadowGarsatia.presentCard("4111111111111111", false);
        assertEquals("SUCCEEDED true", till.run(TransactionParameters.Builder.charge(new BigDecimal("5.00"), "BAM").onSubMerchant().build(), reader));
        // The engine must hold the sub-merchant under its account id with the name given at setup.
        assertEquals("Kiosk 7", ShadowGarsatia.registeredSubmerchant("acct-77").getName());
    }
}
