package com.dallemex.mpi;

import com.dallemex.mpi.command.Command;
import com.dallemex.mpi.comms.Connector;
import com.dallemex.mpi.error.NotConnectedException;
import com.dallemex.mpi.packet.Packet;
import com.dallemex.mpi.packet.RequestPacket;
import com.dallemex.mpi.packet.ResponsePacket;
import com.dallemex.mpi.response.Response;
import com.dallemex.mpi.response.ResponseFactory;
import com.dallemex.mpi.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Formatter;
import java.util.Locale;

/**
 * The Miura client: an interface for two-way communication with a Miura device.
 * <p>
 * The {@link Client} class should be instantiated through
 * {@link ClientFactory#getClient}. This returns an instance of the client (or <code>null</code>,
 * if no client could be instantiated for any reason, e.g., there is no Bluetooth
 * adapter on the Android system).
 * </p>
 * <p>
 * Once the {@link Client} is instantiated, perform the following sequence of operations:
 * </p>
 * <ol>
 * <li>Open the communication connection to the device by calling
 * {@link Client#connect()}.</li>
 * <li>Possibly send a Command to the Miura device
 * with {@link Client#sendCommand(Command)} or binary files using
 * {@link Client#sendStream(File)}.</li>
 * <li>Possibly receive data back from the Miura device by calling
 * {@link Client#receiveResponse()}.</li>
 * <li>Possibly alternate sending and receiving messages to/from the Miura device.</li>
 * <li>When no more messages are needed, close the communication
 * connection by calling {@link Client#disconnect()}.</li>
 * </ol>
 */
public class Client {
    /**
     * Lifecycle of a client: DISCONNECTED until connect() starts, CONNECTING during the retry
     * loop, RUNNING once connected, DISCONNECTING while disconnect() runs, then DISCONNECTED
     * again.
     */
    private enum State {
        STATE_CONNECTING, STATE_RUNNING, STATE_DISCONNECTING,
        STATE_DISCONNECTED
    }

    /**
     * Connection timeout between attempt to connect to a target, in ms.
     */
    private static final int CONNECT_RETRY_TIMEOUT = 100;

    /**
     * When true, receivePacketBytes() logs each header byte (nad, pcb, len) as it arrives.
     * Bluetooth clients get true from the factory, TCP clients false.
     */
    private boolean logMessaging;

    /** Object responsible for actual communication on target (e.g., Bluetooth, TCP, etc.). */
    private Connector connector;

    /**
     * Selects the expected node address for incoming packets and is passed into every request and
     * response packet.
     */
    private DeviceType deviceType;

    /** Current state of this instance. */
    private volatile State state;

    /**
     * {@link Client}s are normally created using the
     * factories (cf.: {@link ClientFactory#getClient}).
     *
     * @param connector the connector to use for actual connection.
     * @param deviceType the type of the Miura device.
     * @param logMessaging whether to log the received packet header bytes.
     */
    public Client(final Connector connector, final DeviceType deviceType, boolean logMessaging) {
        this.connector = connector;
        this.deviceType = deviceType;
        this.state = State.STATE_DISCONNECTED;
        this.logMessaging = logMessaging;
    }

    /**
     * Connects to the target and switches the state to
     * {@link State#STATE_RUNNING}. Multiple attempts may be made, if
     * {@link Connector#maxConnectAttempts()} allows multiple attempts.
     *
     * @return <code>true</code> when the connection was successful,
     * <code>false</code> otherwise.
     */
    public synchronized boolean connect() {
        // The connector's own state is checked rather than the state field, so an existing link is
        // reused and the field is just set to RUNNING.
        boolean connected = isConnected();

        if (!connected) {
            state = State.STATE_CONNECTING;

            // A maxConnectAttempts() of zero or less skips the loop, leaving the state CONNECTING
            // and returning false.
            for (int attempt = 1; attempt <= connector.maxConnectAttempts(); attempt++) {
                // The state is volatile, so a disconnect() called from another thread ends the
                // retries before the next attempt.
                if (isDisconnecting() || isDisconnected()) {
                    break;
                }

                logD("Connection attempt #" + attempt);

                try {
                    logV("Connecting...");
                    connector.connect();
                    connected = true;
                    state = State.STATE_RUNNING;
                    logD("Connected.");
                } catch (IOException e) {
                    Logger.ex(0, toString() + ": Failed to connect, disconnecting", e);

                    // The connector is torn down after each failure so the next attempt starts
                    // from a closed connector.
                    try {
                        connector.disconnect();
                    } catch (IOException e1) {
                        Logger.ex(0, toString() + ": Failed to disconnect after failed to connect", e1);
                    }
                }

                if (connected) {
                    logD("Breaking the connect loop: connected.");
                    break;
                } else {
                    // Checked again after the failure so a concurrent disconnect() stops the loop
                    // without the retry sleep.
                    if (isDisconnecting() || isDisconnected()) {
                        logD("Breaking the connect loop: disconnected.");
                        break;
                    } else {
                        Logger.i(0, String.format(Locale.US, "%s: Attempt failed. Retrying in %d ms...", this, CONNECT_RETRY_TIMEOUT));
                        try {
                            // An interrupt is only logged; the loop keeps going, so interrupting
                            // the thread does not stop the retries.
                            Thread.sleep(CONNECT_RETRY_TIMEOUT);
                        } catch (InterruptedException e) {
                            Logger.e(0, e.toString());
                        }
                        Logger.i(0, "Sleep done");
                    }
                }
            }
        } else {
            logD("Already connected.");
            state = State.STATE_RUNNING;
        }

        logD("Exiting connect function with connected = " + connected);
        return connected;
    }

    /**
     * Disconnects from the target and switches the state to
     * {@link State#STATE_DISCONNECTED}, unless disconnecting was earlier initiated.
     */
    public void disconnect() {
        logD("Disconnect called (previous state=" + state + ")...");
        // A second call while another disconnect is running, or after it finishes, does nothing.
        // This method is not synchronized, so it can run during connect() and stop its retry loop.
        if (!isDisconnected() && !isDisconnecting()) {
            logD("Disconnecting...");
            state = State.STATE_DISCONNECTING;
            if (connector != null) {
                try {
                    logD("Disconnecting on " + connector + "...");
                    connector.disconnect();
                    // The state ends DISCONNECTED whether or not the connector threw, so the
                    // client can always be connected again.
                    state = State.STATE_DISCONNECTED;
                    logD("Disconnected.");
                } catch (IOException e) {
                    logD("Exception when disconnecting:" + e.getMessage());
                    Logger.e(0, e.toString());
                    // Still consider to be disconnected, although exception occured.
                    state = State.STATE_DISCONNECTED;
                }
            } else {
                logD("Already disconnected.");
                state = State.STATE_DISCONNECTED;
            }
        } else {
            logD("Disconnecting already started, skipping it.");
        }
    }

    /**
     * @return <code>true</code>, if the instance is disconnecting, <code>false</code>
     * otherwise.
     */
    public boolean isDisconnecting() {
        return state == State.STATE_DISCONNECTING;
    }

    /**
     * @return <code>true</code>, if the instance is disconnected, <code>false</code>
     * otherwise.
     */
    public boolean isDisconnected() {
        return state == State.STATE_DISCONNECTED;
    }

    /**
     * @return <code>true</code>, if the instance is running, <code>false</code>
     * otherwise.
     */
    public boolean isRunning() {
        return state == State.STATE_RUNNING;
    }

    /**
     * @return <code>true</code>, if the underlying connection with the Miura device
     * has been established (or established again), <code>false</code> otherwise.
     */
    public boolean isConnected() {
        // This reflects the connector's link, which can differ from the state field, for example
        // while the state is still CONNECTING.
        return connector.isConnected();
    }

    /**
     * Emits a verbose log.
     */
    private void logV(final String message) {
        Logger.v(0, toString() + ": " + message);
    }

    /**
     * Emits a debug log.
     */
    private void logD(final String message) {
        Logger.d(0, toString() + ": " + message);
    }

    /**
     * Sends a command to the target. See {@link Command} for possible commands.
     *
     * @param command the command to be sent.
     * @return <code>true</code>, if all the data specified was sent successfully.
     */
    public boolean sendCommand(Command command) {
        logD("Sending command: " + command);
        return sendBytes(new RequestPacket(deviceType, command).toByteArray());
    }

    /**
     * Sends the file as a stream. Only one file is allowed for transmission at
     * once.
     *
     * @param file The file to be sent.
     * @return <code>true</code>, if all the data specified was sent successfully.
     */
    public boolean sendStream(File file) {
        boolean sent = false;

        try {
            // Files of 2 GiB or more do not fit this int cast. A single read() call may return
            // fewer bytes than asked for, and its return value is ignored.
            int fileLength = (int) file.length();
            byte[] fileBytes = new byte[fileLength];
            InputStream fileInputStream = new FileInputStream(file);
            fileInputStream.read(fileBytes, 0, fileLength);
            fileInputStream.close();
            sent = sendBytes(fileBytes);
        } catch (FileNotFoundException e) {
            Logger.e(0, e.toString());
        } catch (IOException e) {
            Logger.e(0, e.toString());
        }

        return sent;
    }

    /**
     * Receives a {@link com.dallemex.mpi.response.Response} from the target.
     *
     * @return the {@link com.dallemex.mpi.response.Response} from the target (or <code>null</code>,
     * if no response was received).
     */
    public Response receiveResponse() {
        Response response = null;
        ResponsePacket responsePacket;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Chained packets are joined in order into one buffer, and only the last packet decides
        // whether the loop ends.
        do {
            responsePacket = receivePacket();
            if (responsePacket != null) {
                logD(String.format("Packet valid: %b, chained: %b", responsePacket.isValid(), responsePacket.isChained()));
                if (!responsePacket.isValid()) {
                    Logger.w(0, String.format("%s: The packet is invalid, hence returning null...", this));
                    // One invalid or missing packet throws away the whole chain, so the caller
                    // gets null, never a partial response.
                    baos = null;
                    break;
                }
                try {
                    baos.write(responsePacket.getInformation());
                } catch (IOException e) {
                    Logger.w(0, e.getMessage());
                }
            } else {
                Logger.i(0, String.format("%s: Response packet is null, hence returning null.", this));
                baos = null;
                break;
            }
        }
        while ((responsePacket != null) && responsePacket.isChained());

        if (baos != null) {
            // Whether the response is solicited comes from the last packet of the chain.
            response = ResponseFactory.parse(baos.toByteArray(), responsePacket.isSolicited());
            logD(String.format("Response solicited: %b, OK: %b", response.isSolicited(), response.isOK()));
        }
        return response;
    }

    /**
     * Sends bytes to the target.
     *
     * @param bytes the bytes to be sent.
     * @return <code>true</code>, if all the data specified was sent successfully.
     */
    public boolean sendBytes(byte[] bytes) {
        logD("Sending bytes...");
        boolean connected = isConnected();
        if (connected) {
            try {
                connector.send(bytes);
                logD("Bytes sent: " + bytes.length);
                return true;
            } catch (IOException e) {
                Logger.e(0, e.toString());
            } catch (NotConnectedException e) {
                Logger.e(0, e.toString());
            }
        } else {
            Logger.w(0, String.format("%s: %s", this, "Cannot send, not connected to a terminal."));
        }
        return false;
    }

    /**
     * Receives a packet from the target.
     *
     * @return the packet received from the target, or <code>null</code> if nothing was received.
     */
    private ResponsePacket receivePacket() {
        byte[] responseBytes = receivePacketBytes();
        return responseBytes != null ? new ResponsePacket(deviceType, responseBytes) : null;
    }

    /**
     * Receives bytes from the target.
     *
     * @return bytes received from the target.
     */
    public byte[] receivePacketBytes() {
        logD("Receiving bytes...");
        boolean connected = isConnected();
        byte[] receivedBytes = null;
        if (connected) {
            try {
                // Any byte that is not a valid NAD, or any header whose PCB or length is invalid,
                // is thrown away and scanning starts over at the next byte. This lets the reader
                // resync with the packet framing. The loop ends only with a full packet or an
                // exception.
                while (true) {
                    int nad = connector.receive();
                    if (logMessaging) {
                        logD(String.format("nad=%02X", nad));
                    }
                    if (isNadValueValid(deviceType, (byte)nad)) {
                        int pcb = connector.receive();
                        if (logMessaging) {
                            logD(String.format("pcb=%02X", pcb));
                        }
                        if (ResponsePacket.isPcbValueValid((byte)pcb)) {
                            int len = connector.receive();
                            if (logMessaging) {
                                logD("len=" + len);
                            }
                            if (ResponsePacket.isLenValueValid(len)) {
                                byte[] information;
                                // One byte more than len is read after the length field, holding
                                // the trailing byte after the information field. For example, len
                                // 5 means 6 more bytes and a whole packet of 9 bytes.
                                int numberOfBytesToReceive = len + 1;
                                information = connector.receive(numberOfBytesToReceive);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream(numberOfBytesToReceive + 3);
                                baos.write(nad);
                                baos.write(pcb);
                                baos.write(len);
                                baos.write(information);
                                receivedBytes = baos.toByteArray();
                                logD("Bytes received: " + receivedBytes.length);
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Logger.e(0, e.toString());
            } catch (NotConnectedException e) {
                Logger.e(0, e.toString());
            }
        } else {
            Logger.w(0, String.format("%s: %s", this, "Cannot receive, not connected to a terminal."));
        }
        return receivedBytes;
    }

    /**
     * Used as the prefix of every log line, so the thread name and connector type show which
     * client logged it.
     */
    public String toString() {
        Formatter formatter = new Formatter();
        formatter.format("%s (%s)", Thread.currentThread().getName(), connector.getClass().getSimpleName());
        return formatter.toString();
    }

    /**
     * Receives the given number of bytes from the target.
     */
    public byte[] receiveChunk(final int size) {
        // Unlike the other receive methods, this does not check isConnected() first; a failure is
        // only logged and returns null.
        logD(String.format("Receiving %d bytes...", size));

        try {
            return connector.receive(size);
        } catch (IOException e) {
            Logger.e(0, e.toString());
        } catch (NotConnectedException e) {
            Logger.e(0, e.toString());
        }

        return null;
    }

    private boolean isNadValueValid(final DeviceType deviceType, final byte nadValue) {
        return (Packet.getNadForDeviceType(deviceType) == nadValue)
                || (deviceType == DeviceType.MPI && nadValue == 0x11);
    }
}
