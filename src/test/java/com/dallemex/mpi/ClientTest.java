package com.dallemex.mpi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dallemex.mpi.command.SystemLog;
import com.dallemex.mpi.comms.TCPConnector;
import com.dallemex.mpi.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientTest {

    /** NAD PCB LEN INF LRC, the LRC being the XOR of all bytes before it. */
    static byte[] frame(int nad, int pcb, byte[] inf) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(nad);
        out.write(pcb);
        out.write(inf.length);
        out.write(inf, 0, inf.length);
        int lrc = nad ^ pcb ^ inf.length;
        for (byte b : inf) {
            lrc ^= b;
        }
        out.write(lrc);
        return out.toByteArray();
    }

    static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test(timeout = 20000)
    public void commandGoesOutFramedAndChainedAndUnsolicitedResponsesComeBack() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Client client = new Client(new TCPConnector("127.0.0.1", server.getLocalPort()), DeviceType.MPI, false);
            assertTrue(client.connect());

            try (Socket device = server.accept()) {
                assertTrue(client.sendCommand(new SystemLog(SystemLog.Action.ARCHIVE_LOG)));
                byte[] request = new byte[8];
                new DataInputStream(device.getInputStream()).readFully(request);
                assertArrayEquals(bytes(0x01, 0x00, 0x04, 0xD0, 0xE1, 0x00, 0x00, 0x34), request);

                OutputStream out = device.getOutputStream();
                // A stray byte first, then 6F{80 = 500} + 9000 split over a chain, then an
                // unsolicited E1 event.
                out.write(0x7E);
                out.write(frame(0x01, 0x01, bytes(0x6F, 0x05, 0x80, 0x03)));
                out.write(frame(0x01, 0x00, bytes(0x00, 0x01, 0xF4, 0x90, 0x00)));
                out.write(frame(0x01, 0x40, bytes(0xE1, 0x03, 0xC3, 0x01, 0x01, 0x90, 0x00)));
                out.flush();

                Response chained = client.receiveResponse();
                assertTrue(chained.isOK());
                assertTrue(chained.isSolicited());
                assertEquals(500, chained.getBody().getChildByTag(0x80).getValueAsInt());

                Response event = client.receiveResponse();
                assertFalse(event.isSolicited());
                assertEquals(0xE1, event.getBody().getTag());
            }

            // The device hung up: the read ends instead of spinning, and the link reads as down.
            assertNull(client.receiveResponse());
            assertFalse(client.isConnected());
        }
    }
}
