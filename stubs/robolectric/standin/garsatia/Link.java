/*
 * Stand-in for the connection side of garsatia's native engine: the ConnectionProvider objects
 * that Garsatia.customConnectionProvider / nativeConnectionProvider return, and the engine's end
 * of a reader link. A custom provider reads and writes through the Java Connection it was handed
 * (Bluetooth, USB); a native TCP provider opens the socket itself. Either way the engine talks to
 * the reader through com.dallemex.mpi's Client, over the Connector adapter below.
 */
package standin.garsatia;

import com.dallemex.mpi.Client;
import com.dallemex.mpi.DeviceType;
import com.dallemex.mpi.comms.Connector;
import com.dallemex.mpi.comms.TCPConnector;
import com.dallemex.mpi.error.NotConnectedException;

import garsatia.BufferWriter;
import garsatia.Connection;
import garsatia.ConnectionProvider;
import garsatia.Garsatia;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

final class Link {

    private Link() {
    }

    /** What Garsatia's provider functions hand back to Java: how to reach the reader. */
    static final class Provider implements ConnectionProvider {
        final Connection connection;
        final long type;
        final String address;

        Provider(Connection connection, long type, String address) {
            this.connection = connection;
            this.type = type;
            this.address = address;
        }

        @Override
        public String builder() {
            return connection != null ? "custom:" + connection.type() : type + ":" + address;
        }

        /** A client for the reader, not yet connected; null when this provider names no reader. */
        Client client() {
            if (connection != null) {
                return new Client(new ConnectionConnector(connection), DeviceType.MPI, false);
            }
            int colon = address == null ? -1 : address.lastIndexOf(':');
            if (type != Garsatia.CONNECTION_TCP || colon < 0) {
                return null;
            }
            return new Client(new TCPConnector(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), DeviceType.MPI, false);
        }
    }

    /** mpi's Connector over a garsatia Connection: reads go through a BufferWriter, as Go's would. */
    static final class ConnectionConnector implements Connector, BufferWriter {
        private static final int READ_SIZE = 1024;
        private final Connection connection;
        private volatile boolean connected;
        private byte[] buffer = new byte[0];
        private int position;
        private byte[] chunk;

        ConnectionConnector(Connection connection) {
            this.connection = connection;
        }

        @Override
        public void write(byte[] data, long length) {
            chunk = length > 0 ? Arrays.copyOf(data, (int) length) : null;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void setTimeout(float timeout) {
        }

        @Override
        public int maxConnectAttempts() {
            return 1;
        }

        @Override
        public void connect() throws IOException {
            if (connection.open() != Garsatia.CONN_OK) {
                throw new IOException("Cannot open " + connection.type() + " connection " + connection.id());
            }
            connected = true;
        }

        @Override
        public void disconnect() {
            if (connected) {
                connected = false;
                connection.close();
            }
        }

        @Override
        public int send(int byteToSend) throws NotConnectedException, IOException {
            return send(new byte[] {(byte) byteToSend});
        }

        @Override
        public synchronized int send(byte[] bytes) throws NotConnectedException, IOException {
            if (!connected) {
                throw new NotConnectedException();
            }
            if (connection.write(bytes, bytes.length) < 0) {
                connected = false;
                throw new IOException("Write failed on " + connection.type());
            }
            return bytes.length;
        }

        @Override
        public int receive() throws NotConnectedException, IOException {
            return receive(1)[0] & 0xFF;
        }

        @Override
        public byte[] receive(int count) throws NotConnectedException, IOException {
            byte[] out = new byte[count];
            for (int have = 0; have < count; ) {
                if (position == buffer.length) {
                    fill();
                }
                int n = Math.min(count - have, buffer.length - position);
                System.arraycopy(buffer, position, out, have, n);
                position += n;
                have += n;
            }
            return out;
        }

        private void fill() throws NotConnectedException, IOException {
            while (true) {
                if (!connected) {
                    throw new NotConnectedException();
                }
                chunk = null;
                long read = connection.read(this, READ_SIZE);
                if (read < 0) {
                    connected = false;
                    throw new EOFException("Reader link closed (" + read + ")");
                }
                if (read > 0 && chunk != null) {
                    buffer = chunk;
                    position = 0;
                    return;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        }
    }
}
