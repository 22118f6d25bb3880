/*
 * Sends messages from two sources, MPI and ITP, to Android logcat and to an in-memory, timestamped
 * session transcript. Each level method compares its own level with a per-source threshold row:
 * one column gates logcat, another gates the transcript. The transcript only records after
 * clearTerminalLog has created its buffer. Before that, appends are dropped and getTerminalLog
 * returns an empty string.
 */
package com.dallemex.mpi.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {

    public static final int TAG_MPI = 0;
    public static final int TAG_ITP = 1;
    private static final String SCREEN_TAG = "AC-";

    private static final int VERBOSE = 1;
    private static final int ERROR = 5;
    private static final int DEBUG = 2;
    private static final int INFO = 3;
    private static final int WARNING = 4;
    private static final int NONE = 6;

    /**
     * Column indexes into each outputLevels row. Columns 0 and 2 are never read.
     */
    private static final int mScreenIndex = 1;
    private static final int terminalIndex = 3;

    private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");


    // keeps the current session terminal transcription.
    private static StringBuffer terminalLog;

    /**
     * Rows are indexed by source constant. With these values, logcat needs ERROR (5), so only e
     * and ex reach it. The transcript needs DEBUG (2), so d, i, w and e reach it but v (1) does
     * not.
     */
    private static final int[][] outputLevels = new int[][]{
            {VERBOSE,ERROR, DEBUG, DEBUG}, // MPI
            {VERBOSE,ERROR, DEBUG, DEBUG}, // ITP
    };


    /**
     * Source must be 0 or 1, or the row lookup throws ArrayIndexOutOfBoundsException. Null
     * messages are dropped silently.
     */
    public static void e(int source, String s) {
        if (s == null) return;
        if (ERROR >= outputLevels[source][mScreenIndex])
            Log.e(getTag(SCREEN_TAG, source), s);
        if (ERROR >= outputLevels[source][terminalIndex])
            logInTerminalLog(s);
    }

    public static void ex(int source, String s, Throwable e) {
        if ((s == null) || (e == null))
            return;
        if (ERROR >= outputLevels[source][mScreenIndex]) {
            Log.e(getTag(SCREEN_TAG, source), s);
            e.printStackTrace();
        }
        // The transcript entry is gated at WARNING level. It holds the message plus the
        // throwable's message, while the stack trace goes only to standard error.
        if (WARNING >= outputLevels[source][terminalIndex])
            logInTerminalLog(s + ": " + e.getMessage());
    }

    public static void w(int source, String s) {
        if (s == null)
            return;
        if (WARNING >= outputLevels[source][mScreenIndex])
            Log.w(getTag(SCREEN_TAG, source), s);
        if (WARNING >= outputLevels[source][terminalIndex])
            logInTerminalLog(s);
    }

    public static void i(int source, String s) {
        if (s == null)
            return;
        if (INFO >= outputLevels[source][mScreenIndex])
            Log.i(getTag(SCREEN_TAG, source), s);
        if (INFO >= outputLevels[source][terminalIndex])
            logInTerminalLog(s);
    }

    public static void d(int source, String s) {
        if (s == null) return;
        if (DEBUG >= outputLevels[source][mScreenIndex])
            Log.d(getTag(SCREEN_TAG, source), s);
        if (DEBUG >= outputLevels[source][terminalIndex])
            logInTerminalLog(s);
    }

    public static void v(int source, String s) {
        if (s == null) return;
        if (VERBOSE >= outputLevels[source][mScreenIndex])
            Log.v(getTag(SCREEN_TAG, source), s);
        if (VERBOSE >= outputLevels[source][terminalIndex])
            logInTerminalLog(s);
    }

    /**
     * Returns a string with the format Class: name byte1 byte2 ... byten in Hex characters
     */
    public static String getBytesString(String className, String name, byte[] bytes) {
        StringBuilder sb = new StringBuilder(className + ": " + name);

        SystemUtils.appendHexValues(sb, bytes, " ");

        return sb.toString();
    }

    public static String getTerminalLog () {
        if (terminalLog != null)
        return terminalLog.toString();

        terminalLog = null;
        return "";
    }

    /**
     * Starts a new empty transcript and discards the old one. This must run before anything can be
     * recorded.
     */
    public static void clearTerminalLog () {
        terminalLog = new StringBuffer();
    }

    /**
     * For example, TAG_MPI yields "AC-MPI".
     */
    private static String getTag(String tagData, int source) {
        switch (source) {
            case TAG_MPI:
                return tagData + "MPI";
            case TAG_ITP:
                return tagData + "ITP";
        }
        return tagData + "?";
    }
    /**
     * Synchronized so one entry's timestamp and text are appended together, and the shared
     * SimpleDateFormat is used by one thread at a time. Each entry reads "HH:mm:ss.SSS message"
     * followed by a newline.
     */
    private static synchronized void logInTerminalLog(String s) {
        if (terminalLog != null) {
            terminalLog.append(sdf.format(new Date()));
            terminalLog.append(String.format(" %s\n", s));
        }
    }
}
