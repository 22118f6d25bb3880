/*
 * Integration tests for the reader client library, run against the Reader from the stubs package
 * over plain TCP, TLS and Bluetooth links created by ClientFactory. The ask helper sends one
 * command, asserts that it went out, and returns the next response, failing with the command's
 * text if none arrives. The tests then check response status, body values and state the Reader
 * exposes, such as its display and printed items. Each test has a 60-second timeout, so a read
 * that hangs fails the test instead of blocking the suite.
 */
package com.dallemex.mpi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dallemex.mpi.command.*;
import com.dallemex.mpi.error.DeviceNotFound;
import com.dallemex.mpi.response.Response;
import com.dallemex.mpi.tlv.TLV;
import com.dallemex.mpi.utils.DateBCD;
import com.welnovo.cammeo.BackendRunner;

import java.net.ServerSocket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.reader.Reader;

@RunWith(BackendRunner.class)
public class ClientTest {

    /**
     * Expects one response per command; an unsolicited event that arrives first would be returned
     * in its place.
     */
    static Response ask(Client client, Command command) {
        assertTrue(client.sendCommand(command));
        Response response = client.receiveResponse();
        assertNotNull(command.toString(), response);
        return response;
    }

    @Test(timeout = 60000)
    public void tcpClientSendsEveryCommandAndReadsItsAnswer() throws Exception {
        Reader reader = new Reader(0x01);
        // listen(false) opens a plain port, and the null KeyStore gives a client without TLS; the
        // TLS test uses listen(true) and a trust store instead.
        Client client = ClientFactory.getClient("127.0.0.1", reader.listen(false), DeviceType.MPI, (KeyStore) null);
        assertTrue(client.connect());

        // A file streamed whole, patched past 0x7FFF (24-bit offsets) and read back; 255 bytes come chained.
        byte[] file = new byte[0x8010];
        // Seed 1 makes the content repeatable; the first two bytes and the eight bytes at offset
        // 18 are then overwritten, so the print check later reports the file as an 8x8 bitmap.
        new Random(1).nextBytes(file);
        System.arraycopy(new byte[]{'B', 'M'}, 0, file, 0, 2);
        System.arraycopy(new byte[]{8, 0, 0, 0, 8, 0, 0, 0}, 0, file, 18, 8);
        assertTrue(ask(client, new SelectFile(SelectFile.SelectMode.TRUNCATE, "logo.bmp".getBytes())).isOK());
        TLV stream = new TLV(0xE0);
        stream.addChild(new TLV(0xDFA301, new byte[3]));
        // The second child's value, 00 80 10, equals the file length 0x8010; the reply to the
        // stream carries the MD5 of what the reader stored.
        stream.addChild(new TLV(0xDFA302, new byte[]{0, (byte) 0x80, 0x10}));
        stream.addChild(new TLV(0xDFA303, new byte[]{100}));
        assertTrue(client.sendCommand(new StreamBinary(StreamBinary.ResponseMode.STATUS_MD5SUM, stream.toByteArray())));
        // The raw file bytes follow the command on the same connection instead of travelling as a
        // command body.
        assertTrue(client.sendBytes(file));
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(file),
                client.receiveResponse().getBody().getChildByTag(0xDFA304).getValue());
        // Overwrites bytes 0x8001 to 0x8003, so reading four bytes from 0x8000 returns the
        // unchanged byte at 0x8000 followed by x, y and z.
        assertTrue(ask(client, new UpdateBinary(0x8001, "xyz".getBytes())).isOK());
        assertArrayEquals(new byte[]{file[0x8000], 'x', 'y', 'z'}, ask(client, new ReadBinary(0x8000, (byte) 4)).getBodyRaw());
        // receiveResponse joins the chained parts into one body, which must equal the first 255
        // bytes of the file.
        assertArrayEquals(Arrays.copyOf(file, 255), ask(client, new ReadBinary(0, (byte) 0xFF)).getBodyRaw());
        // The size comes as 4 bytes.
        assertEquals(0x8010, ask(client, new SelectFile(SelectFile.SelectMode.APPEND, "logo.bmp".getBytes()))
                .getBody().getChildByTag(0x80).getValueAsInt());

        Calendar set = Calendar.getInstance();
        // clear zeroes the milliseconds along with every other field, so the time set is exact to
        // the second.
        set.clear();
        set.set(2031, Calendar.MAY, 17, 8, 9, 10);
        assertTrue(ask(client, new SystemClock(set)).isOK());
        TLV clock = ask(client, new SystemClock()).getBody();
        // Drift is the reader's reported time minus the time set; 0 to 2000 ms allows for the time
        // between the two commands, and a negative value would mean the clock went backwards.
        long drift = DateBCD.unpackDateTime(clock.getChildByTag(0x9A).getValue(), clock.getChildByTag(0x9F21).getValue())
                .getTimeInMillis() - set.getTimeInMillis();
        assertTrue("clock off by " + drift, drift >= 0 && drift <= 2000);

        assertTrue(ask(client, new DisplayText("Fare 12.50")).isOK());
        assertEquals("Fare 12.50", reader.display());
        assertTrue(ask(client, new DisplayImage((byte) 0, (byte) 0, "logo.bmp".getBytes())).isOK());
        assertTrue(ask(client, new UpdateBootLogo("logo.bmp")).isOK());
        // Configuring a boot image from a file that was never written must be rejected.
        assertTrue(ask(client, new ConfigureImage(ConfigureImage.ImageName.BOOT, "none.bmp")).isError());
        assertTrue(ask(client, new PrintText("Receipt".getBytes())).isOK());
        assertTrue(ask(client, new PrintBitmap("logo.bmp".getBytes())).isOK());
        // The reader records text as its string and a bitmap as its name and size, in the order
        // they were printed.
        assertEquals(Arrays.asList("Receipt", "[logo.bmp 8x8]"), reader.printed());
        assertTrue(ask(client, new CashDrawer(CashDrawer.Action.OPEN_DRAWER)).isOK());
        assertEquals(1, ask(client, new CashDrawer(CashDrawer.Action.STATUS_QUERY)).getBodyRaw()[0]);

        assertTrue(ask(client, new BarCodeScannerStatus(BarCodeScannerStatus.Action.ENABLE_BARCODE_REPORTING)).isOK());
        assertTrue(reader.scan("4006381333931"));
        // The scan arrives while barcode reporting is on, so it is read directly with
        // receiveResponse because no command is waiting for an answer.
        Response event = client.receiveResponse();
        assertFalse(event.isSolicited());
        assertEquals("4006381333931", event.getBody().getChildByTag(0xDFAB01).getValueAsString());

        assertEquals("STAND-IN-0001", ask(client, new ResetDevice(ResetDevice.ResetType.HARD)).getBody().getChildByTag(0x9F1E).getValueAsString());
        for (Command status : new Command[]{new GetConfiguration(), new CardStatus(CardStatus.CardStatusOption.ALL),
                new KeyboardStatus((byte) 1), new BatteryStatus(BatteryStatus.SleepMode.NO), new PeripheralStatus(),
                new SystemLog(SystemLog.Action.ARCHIVE_LOG), new SystemLog(SystemLog.Action.REMOVE_LOG),
                new ResetDevice(ResetDevice.ResetType.CLEAR_FILES)}) {
            // Each status or maintenance command only needs an OK, and the command's text labels
            // any failure.
            assertTrue(status.toString(), ask(client, status).isOK());
        }
        // CLEAR_FILES, the last command in the loop above, removed logo.bmp, so opening it for
        // append now fails.
        assertTrue(ask(client, new SelectFile(SelectFile.SelectMode.APPEND, "logo.bmp".getBytes())).isError());
        // No card slot, PIN pad or P2PE keys on the stand-in.
        for (Command none : new Command[]{new StartTransaction(new byte[]{1}), new ContinueTransaction(new byte[]{1}),
                new OnlinePIN(new byte[]{1}), new GetNumericData((byte) 0, (byte) 0, new byte[]{1}),
                new GetSecurePAN(new byte[4]), new P2PEStatus(), new P2PEInitialize(), new P2PEInject()}) {
            assertTrue(none.toString(), ask(client, none).isError());
        }

        // The reader switched off: the read ends instead of spinning, and the link reads as down.
        reader.close();
        assertNull(client.receiveResponse());
        assertFalse(client.isConnected());
    }

    @Test(timeout = 60000)
    public void binaryFileWhoseChunkLooksLikeAnOversizedItemIsReadBackWhole() throws Exception {
        Client client = ClientFactory.getClient("127.0.0.1", new Reader(0x01).listen(false), DeviceType.MPI, (KeyStore) null);
        assertTrue(client.connect());
        // Tag 08 with 42 length bytes, the last four of which overflow into a negative length.
        byte[] chunk = new byte[200];
        Arrays.fill(chunk, (byte) 0xF0);
        // The first six bytes would look like an item to a TLV parser, and the rest is 0xF0
        // filler; the body must come back as raw bytes, unparsed.
        System.arraycopy(new byte[]{0x08, (byte) 0xAA, 0x78, (byte) 0xB3, 0x7F, 0x2A}, 0, chunk, 0, 6);
        assertTrue(ask(client, new SelectFile(SelectFile.SelectMode.TRUNCATE, "data.bin".getBytes())).isOK());
        assertTrue(ask(client, new UpdateBinary(0, chunk)).isOK());
        // 200 cast to a byte is negative (-56), so the length has to be read as unsigned for all
        // 200 bytes to come back.
        Response read = ask(client, new ReadBinary(0, (byte) chunk.length));
        assertTrue(read.isOK());
        assertArrayEquals(chunk, read.getBodyRaw());
    }

    @Test(timeout = 60000)
    public void tlsClientTrustsItsKeyStoreAndTakesAnswersFromNode11() throws Exception {
        Reader reader = new Reader(0x11);
        int port = reader.listen(true);
        // The client gets ReaderLink's trust store for the TLS port opened by listen(true).
        Client client = ClientFactory.getClient("127.0.0.1", port, DeviceType.MPI, ReaderLink.trustStore());
        assertTrue(client.connect());
        assertTrue(ask(client, new DisplayText("Hello")).isOK());
        client.disconnect();
        assertFalse(client.isConnected());

        // An empty PKCS12 store trusts no certificate: connect still returns true, but the first
        // sendCommand fails.
        KeyStore empty = KeyStore.getInstance("PKCS12");
        empty.load(null, null);
        Client untrusting = ClientFactory.getClient("127.0.0.1", port, DeviceType.MPI, empty);
        assertTrue(untrusting.connect());
        assertFalse(untrusting.sendCommand(new DisplayText("Hello")));
    }

    @Test(timeout = 60000)
    public void bluetoothClientReachesABondedReaderOnly() throws Exception {
        // try-with-resources closes the link once the Bluetooth checks are done.
        try (ReaderLink link = new ReaderLink("00:11:22:33:44:10", new Reader(0x02))) {
            Client client = ClientFactory.getClient("00:11:22:33:44:10", DeviceType.ITP);
            assertTrue(client.connect());
            assertTrue(ask(client, new PrintText("Bluetooth".getBytes())).isOK());
            client.disconnect();
            assertFalse(client.isConnected());

            // For an address that is not bonded, the factory returns null, while both constructors
            // throw DeviceNotFound.
            assertNull(ClientFactory.getClient("00:11:22:33:44:99", DeviceType.ITP));
            try {
                new MiuraITP("00:11:22:33:44:99");
                fail("an ITP that isn't bonded");
            } catch (DeviceNotFound expected) {
            }
            try {
                new MiuraCardReader("00:11:22:33:44:99", false);
                fail("a reader that isn't bonded");
            } catch (DeviceNotFound expected) {
            }
        }
        // An empty host also gives null instead of a client.
        assertNull(ClientFactory.getClient("", 1, DeviceType.MPI, (KeyStore) null));
        int closed;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening on it,
        // so connect must return false.
        try (ServerSocket nobody = new ServerSocket(0)) {
            closed = nobody.getLocalPort();
        }
        assertFalse(ClientFactory.getClient("127.0.0.1", closed, DeviceType.MPI, (KeyStore) null).connect());
    }
}
