/*
 * Builds the diagnostic log of one transaction in memory and stores it as a single row for upload.
 * Callers add device details with logBasicStat, key/value stats, and timestamped lines. Start
 * marks record a time, and the matching end mark turns the elapsed milliseconds into a stat.
 * collectLogs then adds the total duration, writes the stats, lines and terminal log through the
 * content resolver, and asks for a sync. Stats keep the order they were first added in, and a
 * repeated key overwrites its value in place.
 */
package com.torbero.sdk.internal.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import com.torbero.sdk.internal.api.ACPrivateAPI;
import com.torbero.sdk.internal.provider.LogContract;
import com.torbero.sdk.internal.sync.SyncAdapter;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Gathers the log of one card transaction: stats (key/value), timed marks and log lines, plus the
 * terminal's own log. collectLogs stores it as one LogContract row and asks for a sync, which
 * uploads it for the user.
 */
public class LogCollector {
    /**
     * Time stamp of each log line. Shared by several threads, so formatting is synchronized.
     */
    public static final DateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US) {
        // Only this overload is synchronized, which is enough because DateFormat.format(Date),
        // used by addEntry, delegates to it; threads formatting at the same time do not interleave
        // on the shared calendar.
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }
    };

    private final String userId;

    private final ACPrivateAPI api;

    /**
     * A LinkedHashMap, so stats print in the order they were first added; adding a key again, such
     * as cancelled, replaces the value without moving it.
     */
    private final Map<String, String> stats = new LinkedHashMap<>();

    /**
     * Each line is "timestamp: message" followed by a newline.
     */
    private final StringBuilder entries = new StringBuilder();

    private String terminalLog;

    private String logShortCode;

    /**
     * The start fields stay zero until their mark method runs, and addDuration skips any stat
     * whose start is still zero.
     */
    private long transactionStart;

    private long cardPresentStart;

    private long paymentCreationStart;

    public LogCollector(final Context context, final String userId, final ACPrivateAPI api) {
        this.userId = userId;
        this.api = api;
    }

    /**
     * Writes the device, os_version and app_version stats; if the version name cannot be read, the
     * app version is logged as "0".
     */
    public void logBasicStat(final Context context) {
        addStat("device", Build.MANUFACTURER + " " + Build.MODEL);
        addStat("os_version", Build.VERSION.RELEASE);
        addStat("app_version", Utils.getAppVersionName(context, "0"));
    }

    /**
     * The payment type code the log is filed under.
     */
    public void setLogShortCode(final String shortCode) {
        logShortCode = shortCode;
    }

    /**
     * Synchronized with getApplicationLog, so the map is never iterated while another thread adds
     * to it.
     */
    public synchronized void addStat(final String key, final String value) {
        stats.put(key, value);
    }

    public synchronized void addEntry(final String message) {
        entries.append(LOG_DATE_FORMAT.format(new Date())).append(": ").append(message).append('\n');
    }

    public void setTerminalLogData(final String terminalLogData) {
        terminalLog = terminalLogData;
    }

    public void markTransactionStart() {
        transactionStart = System.currentTimeMillis();
    }

    public void markTransactionCancel() {
        addStat("cancelled", "true");
        addEntry("Transaction cancelled.");
    }

    public void markCardPresent() {
        cardPresentStart = System.currentTimeMillis();
    }

    /**
     * If markCardPresent was never called, no card_duration_ms stat is added.
     */
    public void markCardTransactionEnd() {
        addDuration("card_duration_ms", cardPresentStart);
    }

    public void markPaymentCreationStart() {
        paymentCreationStart = System.currentTimeMillis();
    }

    public void markPaymentCreationEnd() {
        addDuration("payment_creation_duration_ms", paymentCreationStart);
    }

    /**
     * Stores the log for upload and triggers a sync.
     */
    public void collectLogs(final Context context, final String paymentId, final String orderId) {
        // Added before the log text is built, so the total appears among the stats; a second
        // collectLogs call overwrites it with the longer value.
        addDuration("transaction_duration_ms", transactionStart);
        ContentValues values = new ContentValues();
        values.put(LogContract.LogEntry.COLUMN_USER_ID, userId);
        values.put(LogContract.LogEntry.COLUMN_PAYMENT_ID, paymentId);
        values.put(LogContract.LogEntry.COLUMN_ORDER_ID, orderId);
        values.put(LogContract.LogEntry.COLUMN_APP_LOG, getApplicationLog());
        values.put(LogContract.LogEntry.COLUMN_TERMINAL_LOG, terminalLog);
        values.put(LogContract.LogEntry.COLUMN_PAYMENT_TYPE, logShortCode);
        values.put(LogContract.LogEntry.COLUMN_CREATED_AT, Utils.serializeDateTimeToApiFormat(new Date()));
        // The row is inserted on the calling thread before the sync is requested.
        context.getContentResolver().insert(LogContract.LogEntry.getContentUri(), values);

        // The sync adapter gets the user and API through static setters, so the most recent
        // collectLogs call decides which user and API the next sync uses.
        SyncAdapter.setAPI(api);
        SyncAdapter.setUserId(userId);
        SyncUtils.TriggerRefresh();
    }

    private synchronized String getApplicationLog() {
        StringBuilder log = new StringBuilder();
        for (Map.Entry<String, String> stat : stats.entrySet()) {
            log.append(stat.getKey()).append(": ").append(stat.getValue()).append('\n');
        }
        // The stats come first, then a blank line, then the entries; for example "cancelled:
        // true", a blank line, then "<timestamp>: Transaction cancelled.".
        return log.append('\n').append(entries).toString();
    }

    private void addDuration(final String key, final long start) {
        // Elapsed time is wall-clock milliseconds: a start of 1000 and a current time of 1250
        // store "250".
        if (start > 0) {
            addStat(key, Long.toString(System.currentTimeMillis() - start));
        }
    }
}
