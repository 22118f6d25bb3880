/*
 * Chooses how the core library reaches a card reader. Bluetooth and USB readers get a custom
 * connection implemented in this package, while TCP, remote and unknown types fall back to the
 * library's native provider, which is given a numeric type code and an address string.
 */
package com.torbero.sdk.internal;

import android.content.Context;

import garsatia.Garsatia;

import com.torbero.sdk.CardReaderParameters;

import java.util.Locale;

public final class ConnectionProvider {

    public static garsatia.ConnectionProvider getConnectionProvider(final Context context,
                                                                    final CardReaderParameters cardReader,
                                                                    final StringBuffer terminalLog,
                                                                    final ConnectionCloseListener listener) {

        // Codes are 1 TCP, 2 USB, 3 Bluetooth, 4 remote and 0 otherwise; only 2 and 3 are handled
        // here. The close listener reaches only the USB connection, and the terminal log reaches
        // both custom ones.
        long connectionType = getConnectionType(cardReader);
        if(connectionType == 3) {
            return Garsatia.customConnectionProvider(new BluetoothConnection(cardReader, terminalLog));
        } else if(connectionType == 2) {
            return Garsatia.customConnectionProvider(new UsbConnection(context, cardReader, terminalLog, listener));
        }
        // e.g. a TCP reader at host with port 8080 yields type 1 and "host:8080"; an unknown type
        // yields 0 and a null string.
        return Garsatia.nativeConnectionProvider(getConnectionType(cardReader), getConnectionString(cardReader));
    }

    private static long getConnectionType(final CardReaderParameters cardReader) {
        switch (cardReader.getConnectionType()) {
            case BLUETOOTH:
                return 3;
            case TCP:
                return 1;
            case USB:
                return 2;
            case REMOTE_CONNECTION:
                return 4;
            default:
                return 0;
        }
    }

    private static String getConnectionString(final CardReaderParameters cardReader) {
        String connectionString;
        switch (cardReader.getConnectionType()) {
            case BLUETOOTH:
            case USB:
            case REMOTE_CONNECTION:
                connectionString = cardReader.getAddress();
                break;
            case TCP:
                // Locale.US keeps the port digits ASCII whatever the device locale is.
                connectionString = String.format(Locale.US,"%s:%d", cardReader.getAddress(), cardReader.getPort());
                break;
            default:
                connectionString = null;
        }
        return connectionString;
    }

    /**
     * Handed only to the USB connection.
     */
    public interface ConnectionCloseListener {
        void onConnectionClosed();
    }

}
