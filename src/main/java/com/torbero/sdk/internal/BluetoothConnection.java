/*
 * Implements the garsatia Connection contract over a Bluetooth RFCOMM socket to a card reader that
 * is already bonded with the device. open must succeed before read or write, because both return
 * -99 while their stream is null; close clears the streams, so later reads and writes also return
 * -99. open, close, read and write return -99 on errors instead of throwing, and every message is
 * logged through BaseConnection under the "bt" tag.
 */
package com.torbero.sdk.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import garsatia.BufferWriter;
import garsatia.Connection;

import com.torbero.sdk.CardReaderParameters;
import com.torbero.sdk.internal.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.UUID;

final class BluetoothConnection extends BaseConnection implements Connection {

    /**
     * Capacity of the single receive buffer that every read call reuses.
     */
    private static final int READ_BUFFER_SIZE = 1024;

    private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothSocket cardReaderSocket = null;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private final ByteBuffer byteBuffer = ByteBuffer.allocate(READ_BUFFER_SIZE);
    private final CardReaderParameters cardReader;

    BluetoothConnection(final CardReaderParameters cardReader,
                        final StringBuffer terminalLog) {
        super(terminalLog, "bt");
        this.cardReader = cardReader;
    }

    /**
     * Finds the reader by matching its configured address against the bonded devices, then
     * connects using the first service UUID that device reports. Returns 0 only when the socket
     * reports itself connected afterwards; otherwise it returns -99, including when no bonded
     * device matches.
     */
    @Override
    public long open() {
        out("open");
        boolean foundDevice = false;
        BluetoothDevice remoteDevice = null;
        long ret;

        Set<BluetoothDevice> bluetoothDevices = mBluetoothAdapter.getBondedDevices();

        for (BluetoothDevice tempDevice : bluetoothDevices) {
            if (cardReader.getAddress().equals(tempDevice.getAddress())) {
                if (tempDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    remoteDevice = tempDevice;
                    foundDevice = true;
                    out("device found");
                    break;
                }
            }
        }

        if (foundDevice) {

            UUID my_UUID = remoteDevice.getUuids()[0].getUuid();
            try {
                cardReaderSocket = remoteDevice.createRfcommSocketToServiceRecord(my_UUID);
                out("connecting on 1");
                cardReaderSocket.connect();
                out("connected on 1");
                inputStream = cardReaderSocket.getInputStream();
                outputStream = cardReaderSocket.getOutputStream();
                // isConnected is checked after connect, so a socket that returned without a live
                // link still yields -99.
                ret = cardReaderSocket.isConnected() ? 0 : -99;
                out("connected on 1 retVal = " + ret);
                return ret;
            } catch (IOException e) {
                String msg = String.format("Exception while connecting to bluetooth card reader: %s. Will try to connect again.", e.getMessage());
                Logger.e(4, msg);
                out("error connecting: " + msg);
            }

            // Second attempt: create the socket through reflection
            try {
                Class clazz = remoteDevice.getClass();
                Class[] paramTypes = new Class[]{UUID.class};

                Method m = clazz.getMethod("createRfcommSocketToServiceRecord", paramTypes);
                cardReaderSocket = (BluetoothSocket) m.invoke(remoteDevice, my_UUID);
                out("connecting on 2");
                cardReaderSocket.connect();
                out("connected on 2");
                inputStream = cardReaderSocket.getInputStream();
                outputStream = cardReaderSocket.getOutputStream();
                ret = cardReaderSocket.isConnected() ? 0 : -99;
                return ret;
            } catch (Exception e) {
                outE("Exception on 2, while connecting to bluetooth card reader: " + e.getMessage());
                return -99;
            }
        } else {
            out("error device not found when opening. total bonded count = " + bluetoothDevices);
        }
        return -99;
    }

    /**
     * Closes the socket and clears both streams, so read and write return -99 afterwards. Returns
     * -99 when open never created a socket or when closing throws; the socket field itself stays
     * set.
     */
    @Override
    public long close() {
        out("close");
        try {
            if (cardReaderSocket != null) {
                cardReaderSocket.close();
                inputStream = null;
                outputStream = null;
                out("closed ok");
                return 0;
            } else {
                out("cardReaderSocket == null");
                return -99;
            }
        } catch (IOException e) {
            outE("Exception while closing bluetooth connection to card reader: " + e.getMessage());
            return -99;
        }
    }

    /**
     * Reads up to cnt bytes into the shared buffer's backing array and passes the count actually
     * read, l, to the writer before returning it; e.g. with cnt 64 and 20 bytes delivered, 20
     * bytes are written and 20 is returned.
     */
    @Override
    public long read(BufferWriter bufferWriter, long cnt) {
        try {
            if (inputStream != null) {
                ((Buffer) byteBuffer).clear();
                long l = inputStream.read(byteBuffer.array(), 0, (int) cnt);
                bufferWriter.write(byteBuffer.array(), l);
                return l;
            } else {
                return -99;
            }
        } catch (IOException e) {
            outE("Exception during card reader read operation: " + e.getMessage());
            return -99;
        }
    }

    @Override
    public String id() {
        return cardReader.getName();
    }

    @Override
    public String type() {
        return "bluetooth";
    }

    /**
     * Writes the first cnt bytes in one call and reports cnt as written; returns -99 when the
     * connection is not open or the stream throws.
     */
    @Override
    public long write(byte[] currentByteBuffer, long cnt) {
        try {
            if(outputStream != null) {
                outputStream.write(currentByteBuffer, 0, (int) cnt);
                return cnt;
            } else {
                return -99;
            }
        } catch (IOException e) {
            outE("Exception during card reader write operation: " + e.getMessage());
            return -99;
        }
    }

}
