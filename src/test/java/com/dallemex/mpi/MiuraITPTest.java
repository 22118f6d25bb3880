/*
 * Drives MiuraITP against a stubs Reader reached through a ReaderLink Bluetooth socket, then
 * checks what the reader recorded and what the driver's listeners reported. Each test opens a
 * ReaderLink for a device address and builds the driver with itp(). That listener appends
 * "printed" or the error type's name to the shared results list. The test then issues printer,
 * scanner, drawer or log commands and polls with await until the asynchronous answers arrive. The
 * results list and the reader are instance fields that every test in this class shares.
 */
package com.dallemex.mpi;

import static com.dallemex.mpi.ReaderLink.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dallemex.mpi.utils.Logger;
import com.welnovo.cammeo.BackendRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.reader.Reader;

@RunWith(BackendRunner.class)
public class MiuraITPTest {

    private final Reader reader = new Reader(0x02);
    /**
     * Synchronized because the listener callbacks may append from the driver's threads while the
     * test thread polls size() and compares contents.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    private MiuraITP itp(String address) throws Exception {
        MiuraITP itp = new MiuraITP(address);
        itp.setPrintListener(new MiuraITP.PrintListener() {
            @Override
            public void onPrintSucceeded() {
                results.add("printed");
            }

            @Override
            public void onPrintFailed(MiuraITP.PrinterErrorType errorType, String message) {
                // Stores the enum constant's name, such as OUT_OF_PAPER or CONNECTION_FAILED, so
                // tests can compare results as plain strings.
                results.add(errorType.name());
            }
        });
        return itp;
    }

    @Test(timeout = 60000)
    public void printsTextAndBitmapAndOpensTheDrawer() throws Exception {
        try (ReaderLink link = new ReaderLink("00:11:22:33:44:01", reader)) {
            MiuraITP itp = itp("00:11:22:33:44:01");
            itp.printText("Ride 42\nTotal 12.50 EUR");
            // The bitmap is sent only after the text's answer is in, so the two results cannot
            // arrive out of order.
            await("text printed", () -> results.size() == 1);
            itp.printBitmap(Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888));
            await("bitmap printed", () -> results.size() == 2);
            // Uploaded, printed and fed out by two empty lines before the print counts as done.
            assertEquals(Arrays.asList("Ride 42\nTotal 12.50 EUR", "[receipt.bmp 64x16]", "", ""), reader.printed());

            // The next print gets its own answer, not one of the paper feeds'.
            reader.setPaper(false);
            // With paper reported missing, this print is expected to fail with OUT_OF_PAPER. The
            // drawer command is issued after it.
            itp.printText("Thank you");
            itp.openDrawer();
            await("drawer open", reader::drawerOpen);
            // The assertion relies on the failed print's answer being in by the time the drawer
            // opens, giving three results in issue order.
            assertEquals(Arrays.asList("printed", "printed", "OUT_OF_PAPER"), results);
        }
    }

    @Test(timeout = 60000)
    public void scannedBarcodesReachTheListener() throws Exception {
        try (ReaderLink link = new ReaderLink("00:11:22:33:44:02", reader)) {
            MiuraITP itp = itp("00:11:22:33:44:02");
            final List<String> codes = Collections.synchronizedList(new ArrayList<String>());
            itp.setBarcodeScannerListener(codes::add);
            itp.startBarcodeScanner();
            // Retries the first scan until the reader accepts it. scan() turns an IOException into
            // false, so a refused or failing scan just repeats the poll.
            await("scanner on", () -> scan("4006381333900"));
            // Fifteen more codes whose suffixes run from 11 to 25, for 16 in all. For i = 1 the
            // code ends in 11, which is why codes.get(1) is checked against 4006381333911.
            for (int i = 1; i < 16; i++) {
                assertTrue(scan("40063813339" + (10 + i)));
            }
            await("codes", () -> codes.size() == 16);
            assertEquals("4006381333911", codes.get(1));

            itp.stopBarcodeScanner();
            // After stopping, scans are polled until the reader refuses one.
            await("scanner off", () -> !scan("4006381333999"));
        }
    }

    @Test(timeout = 60000)
    public void deviceLogIsReadToItsEndAndAPrintFollows() throws Exception {
        try (ReaderLink link = new ReaderLink("00:11:22:33:44:05", reader)) {
            MiuraITP itp = itp("00:11:22:33:44:05");
            // Twenty-four drawer commands grow the reader's log so it spans several reads.
            for (int i = 0; i < 24; i++) {
                itp.openDrawer(); // each command the reader takes is a line of its log
            }
            // Cleared so the containment checks below only see log text gathered after this point.
            Logger.clearTerminalLog();
            // The log file is longer than one read, and its size comes as 4 bytes.
            itp.doGetLog();
            itp.printText("After the log");
            await("printed", () -> results.size() == 1);
            final byte[] log = reader.file("itp.log");
            // More than 504 bytes means the loop below checks at least three slices.
            assertTrue(log.length > 2 * 252);
            // Each 252-byte slice must appear verbatim in the terminal log; Math.min shortens the
            // last one. For example, a 600-byte log is checked as 0-251, 252-503 and 504-599.
            for (int offset = 0; offset < log.length; offset += 252) {
                assertTrue(Logger.getTerminalLog().contains(new String(log, offset, Math.min(252, log.length - offset))));
            }
            // Only the text print reaches printed(); the drawer commands and the log read add
            // nothing to it.
            assertEquals(Arrays.asList("After the log"), reader.printed());
        }
    }

    @Test(timeout = 60000)
    public void cancelledPrintDropsTheLinkAndTheNextPrintRuns() throws Exception {
        try (ReaderLink link = new ReaderLink("00:11:22:33:44:03", reader)) {
            MiuraITP itp = itp("00:11:22:33:44:03");
            StringBuilder receipt = new StringBuilder("Receipt");
            for (int i = 0; i < 60; i++) {
                receipt.append("\n.");
            }
            final String longReceipt = receipt.toString();
            itp.printText(longReceipt);
            // cancelPrint is sent only once the reader has recorded the long text, so the cancel
            // meets a print already under way.
            await("printing", () -> reader.printed().contains(longReceipt));
            itp.cancelPrint();
            itp.printText("Next");
            await("next printed", () -> results.size() == 1);
            Thread.sleep(500); // an answer to the cancelled print would be in by now
            assertEquals(Arrays.asList(longReceipt, "Next"), reader.printed());
            // A single "printed" shows that the cancelled print produced no callback and that
            // Next's answer was not taken for it.
            assertEquals(Arrays.asList("printed"), results);
        }
    }

    @Test(timeout = 60000)
    public void printerSwitchedOffFailsToConnectAndPrintsOnceBackOn() throws Exception {
        // Declared outside the try so the driver outlives the first link.
        MiuraITP itp;
        try (ReaderLink link = new ReaderLink("00:11:22:33:44:04", reader)) {
            // The driver is created while the device is bonded. The link then closes, so the
            // device is gone when "Off" is printed.
            itp = itp("00:11:22:33:44:04");
        }
        itp.printText("Off");
        await("connect failed", () -> results.size() == 1);
        try (ReaderLink link = new ReaderLink("00:11:22:33:44:04", reader)) {
            itp.printText("On");
            await("printed", () -> results.size() == 2);
        }
        assertEquals(Arrays.asList("CONNECTION_FAILED", "printed"), results);
        // "Off" never reached the reader.
        assertEquals(Arrays.asList("On"), reader.printed());
    }

    /**
     * BooleanSupplier cannot throw the checked IOException from reader.scan, so a failure here
     * counts as a refused scan.
     */
    private boolean scan(String code) {
        try {
            return reader.scan(code);
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
