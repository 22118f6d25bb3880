package com.dallemex.mpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.dallemex.mpi.packet.Packet;
import com.dallemex.mpi.utils.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class MiuraITPTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void getLogReadsTheWholeFileInChunksIntoTheTerminalLog() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        // Robolectric hands every RFCOMM socket request the same socket.
        ShadowBluetoothSocket socket = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID()));

        StringBuilder log = new StringBuilder();
        while (log.length() < 600) {
            log.append("event ").append(log.length()).append('\n');
        }
        final byte[] file = log.toString().getBytes();
        final List<Integer> reads = Collections.synchronizedList(new ArrayList<Integer>());
        final DataInputStream fromItp = new DataInputStream(socket.getOutputStreamSink());
        final OutputStream toItp = socket.getInputStreamFeeder();

        Thread device = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        byte[] header = new byte[3];
                        fromItp.readFully(header);
                        byte[] apdu = new byte[(header[2] & 0xFF) + 1];
                        fromItp.readFully(apdu);
                        byte[] body = new byte[0];
                        if (apdu[1] == (byte) 0xA4) {
                            body = ClientTest.bytes(0x6F, 0x05, 0x80, 0x03, 0, file.length >> 8, file.length);
                        } else if (apdu[1] == (byte) 0xB0) {
                            int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
                            reads.add(offset);
                            body = Arrays.copyOfRange(file, offset, Math.min(file.length, offset + (apdu[4] & 0xFF)));
                        }
                        byte[] inf = Arrays.copyOf(body, body.length + 2);
                        inf[body.length] = (byte) 0x90;
                        toItp.write(ClientTest.frame(Packet.getNadForDeviceType(DeviceType.ITP), 0x00, inf));
                        toItp.flush();
                    }
                } catch (IOException e) {
                    // The ITP hung up.
                }
            }
        });
        device.start();

        Logger.clearTerminalLog();
        MiuraITP itp = new MiuraITP(ADDRESS);
        // Keeps the link up after the first task so the log can be fetched over it.
        itp.startBarcodeScanner();
        long end = System.currentTimeMillis() + 10000;
        while (!Logger.getTerminalLog().contains("Barcode scanner accepts the command: true")) {
            assertTrue("no bridge", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        itp.doGetLog();

        String lastChunk = new String(file, 504, file.length - 504);
        while (!Logger.getTerminalLog().contains(lastChunk)) {
            assertTrue("log not read to its end", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(0, 252, 504), reads);
        for (int offset : new int[]{0, 252}) {
            assertTrue(Logger.getTerminalLog().contains(new String(file, offset, 252)));
        }
        itp.stopBarcodeScanner();
    }
}
