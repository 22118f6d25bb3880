package com.torbero.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welnovo.cammeo.BackendRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.garsatia.ShadowGarsatia;
import stubs.platform.Platform;
import stubs.reader.Reader;

/** Reader updates through TerminalApi: CoreTerminalManager and the garsatia engine stand-in, with the reader stand-in. */
@RunWith(BackendRunner.class)
public class TerminalApiTest {
    /**
     * The same name is used for the offer, the file looked up on the device and the log text.
     */
    private static final String FIRMWARE = "M010-MPI-V1-1.tar";

    /** Progress and result of one update, as the TerminalUpdateListener got them. */
    private static final class Update implements TerminalUpdateListener {
        final List<String> progress = new ArrayList<>();
        String result;
        Runnable onDownload = () -> { };

        @Override
        public void onUpdateProgress(TerminalUpdateProgressStep step, long current, long total) {
            // Entries read "STEP current/total", such as "FILE_DOWNLOAD_STARTED 750/3000".
            progress.add(step + " " + current + "/" + total);
            // Only the first download report, at 0/0, runs the hook; the later ones at 750, 1500
            // and so on do not.
            if (step == TerminalUpdateProgressStep.FILE_DOWNLOAD_STARTED && current == 0) {
                onDownload.run();
            }
        }

        @Override
        public void onUpdateFinished(TerminalUpdateResult updateResult, String message) {
            // A null message leaves just the result name, e.g. "UPDATE_SUCCESSFUL".
            result = updateResult + (message == null ? "" : " " + message);
        }
    }

    private static String check(TerminalApi terminal, CardReaderParameters reader) throws InterruptedException {
        String[] result = new String[1];
        // Only the result's name is kept; the message is ignored.
        terminal.doTerminalUpdateCheck(reader, (checked, message) -> result[0] = checked.name());
        Till.await("the update check", () -> result[0] != null);
        return result[0];
    }

    private static byte[] firmware() {
        byte[] file = new byte[3000];
        // The fixed seed makes every call return the same 3000 bytes, so a fresh call can be
        // compared with the installed file.
        new Random(7).nextBytes(file);
        return file;
    }

    @Test
    public void updateIsCheckedInstalledAndLogged() throws Exception {
        Reader device = new Reader(0x01);
        CardReaderParameters reader = CardReaderParameters.Builder.tcp("localhost", device.listen(false)).build();
        TerminalApi terminal = new Till(Platform.CORE_USER, Platform.CORE_PASSWORD).sdk.getTerminalApi();

        ShadowGarsatia.offerUpdate(null, null, false);
        assertEquals("UPDATE_NOT_NEEDED", check(terminal, reader));
        ShadowGarsatia.offerUpdate(FIRMWARE, firmware(), true);
        assertEquals("UPDATE_REQUIRED", check(terminal, reader));
        assertTrue(terminal.getLog(reader), terminal.getLog(reader).contains("Update " + FIRMWARE + " is not installed"));

        Update update = new Update();
        terminal.doTerminalUpdate(reader, update);
        Till.await("the update", () -> update.result != null);
        assertEquals("UPDATE_SUCCESSFUL", update.result);
        // The 3000-byte file is reported after a 0/0 start, in four steps of 750 up to 3000/3000;
        // the later steps report 0/0.
        assertEquals("[FILE_DOWNLOAD_STARTED 0/0, FILE_DOWNLOAD_STARTED 750/3000, FILE_DOWNLOAD_STARTED 1500/3000, "
                + "FILE_DOWNLOAD_STARTED 2250/3000, FILE_DOWNLOAD_STARTED 3000/3000, FILE_COPYING_STARTED 0/0, "
                + "FIRMWARE_UPDATE_STARTED 0/0, FIRMWARE_UPDATE_FINISHED 0/0]", update.progress.toString());
        assertArrayEquals(firmware(), device.file(FIRMWARE));
        assertTrue(terminal.getLog(reader), terminal.getLog(reader).contains("Reader STAND-IN-0001 restarted with " + FIRMWARE));
        assertEquals("UPDATE_NOT_NEEDED", check(terminal, reader));
    }

    @Test
    public void updateCancelledWhileDownloadingAndManagersWithoutScripts() throws Exception {
        Reader device = new Reader(0x01);
        CardReaderParameters reader = CardReaderParameters.Builder.tcp("localhost", device.listen(false)).build();
        TerminalApi terminal = new Till(Platform.CORE_USER, Platform.CORE_PASSWORD).sdk.getTerminalApi();
        ShadowGarsatia.offerUpdate(FIRMWARE, firmware(), false);

        Update update = new Update();
        // The update is cancelled from inside its own first download report.
        update.onDownload = () -> terminal.cancelTerminalUpdate(reader);
        terminal.doTerminalUpdate(reader, update);
        Till.await("the update", () -> update.result != null);
        assertEquals("UPDATE_CANCELLED", update.result);
        assertTrue(update.progress.toString(), update.progress.contains("CANCELLING 0/0"));
        // The cancelled download leaves no file on the device.
        assertNull(device.file(FIRMWARE));

        TerminalApi plain = new Till(Platform.MERCHANT_USER, Platform.MERCHANT_PASSWORD).sdk.getTerminalApi();
        CardReaderParameters floe = CardReaderParameters.Builder.remoteTerminal("localhost").setModel(CardReaderParameters.Model.FLOE_TERMINAL).build();
        // A merchant-user SDK throws UnsupportedOperationException for both reader kinds and
        // writes nothing to their logs.
        for (CardReaderParameters other : new CardReaderParameters[] {reader, floe}) {
            try {
                plain.doTerminalUpdate(other, new Update());
                fail("a terminal update started without the Core SDK");
            } catch (UnsupportedOperationException expected) {
                assertEquals("", plain.getLog(other));
            }
        }
    }
}
