/*
 * Shared logging for card reader connections: each message goes to Logger at level 4, as error or
 * debug, and, when a terminal log buffer was supplied, is also appended there with a timestamp, an
 * "[app]" marker and the connection type tag. byteToHex renders bytes as space-separated two-digit
 * hex.
 */
package com.torbero.sdk.internal;

import com.torbero.sdk.internal.utils.LogCollector;
import com.torbero.sdk.internal.utils.Logger;

import java.util.Date;
import java.util.Formatter;

class BaseConnection {

    private final StringBuffer terminalLog;
    private final String connectionType;

    BaseConnection(final StringBuffer terminalLog, final String connectionType) {
        this.terminalLog = terminalLog;
        this.connectionType = connectionType;
    }

    void outE(final String message) {
        out(true, message);
    }

    void out(final String message) {
        out(false, message);
    }

    void out(final boolean isError, final String message) {
        if(isError) {
            Logger.e(4, message);
        } else {
            Logger.d(4, message);
        }

        if(terminalLog != null) {
            terminalLog.append(LogCollector.LOG_DATE_FORMAT.format(new Date()));
            terminalLog.append(": [app]: ");
            terminalLog.append(connectionType);
            terminalLog.append(": ");
            terminalLog.append(message);
            terminalLog.append("\n");
        }
    }

    /**
     * Stops after cnt bytes or at the end of the array, whichever comes first; e.g. {0x0A, 0xFF}
     * with cnt 5 gives "0a ff " with a trailing space.
     */
    String byteToHex(final byte[] ar, int cnt) {
        Formatter formatter = new Formatter();
        int count = 0;
        for (byte b : ar) {
            formatter.format("%02x ", b);
            count++;
            if (count >= cnt) {
                break;
            }
        }
        String ret = formatter.toString();
        formatter.close();
        return ret;
    }

}
