/*
 * Uploads stored debug-log rows for one user to a server and removes each row once the server
 * accepts it. setUserId and setAPI fill two static fields that every instance shares, and both
 * must be set before the system calls onPerformSync, or the sync stops at once. onPerformSync
 * queries the log provider for the user's rows and builds one request per row with the uploader.
 * It runs each request synchronously over a Volley network and deletes the row by its id when the
 * reply is 201.
 */
package com.torbero.sdk.internal.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.net.Uri;
import android.os.Bundle;

import com.torbero.sdk.internal.api.APIError;
import com.torbero.sdk.internal.api.DebugUploader;
import com.torbero.sdk.internal.provider.LogContract;
import com.torbero.sdk.internal.utils.Logger;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;

/**
 * Define a sync adapter for the app.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Builds one upload request per log row; shared by every instance through setAPI, and
     * onPerformSync returns early while it is null.
     */
    private static DebugUploader api;

    public static final String TAG = "SyncAdapter";

    /**
     * Columns read from the log provider; their order fixes the COLUMN_ indices below, so adding
     * or moving a column here means renumbering those constants.
     */
    private static final String[] PROJECTION = new String[]{
        "_id",
        "payment_id",
        "order_id",
        "app_log",
        "terminal_log",
        "print_log",
        "payment_type",
        "created_at"
    };

    /**
     * Positions into PROJECTION; for example COLUMN_TERMINAL_LOG is 4, which reads "terminal_log".
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_PAYMENT_ID = 1;
    public static final int COLUMN_ORDER_ID = 2;
    public static final int COLUMN_APPLICATION_LOG = 3;
    public static final int COLUMN_TERMINAL_LOG = 4;

    public static final int COLUMN_PRINT_LOG = 5;

    public static final int COLUMN_PAYMENT_TYPE = 6;
    public static final int COLUMN_CREATED_AT = 7;

    private final ContentResolver contentResolver;
    /**
     * Rows are uploaded only when their user_id matches this value; it is static, so it applies to
     * all instances.
     */
    private static String userId;

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        /*
         * If your app uses a content resolver, get an instance of it
         * from the incoming Context
         */
        contentResolver = context.getContentResolver();
    }

    /**
     * Set up the sync adapter, also passing whether parallel syncs are allowed.
     */
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        /*
         * If your app uses a content resolver, get an instance of it
         * from the incoming Context
         */
        contentResolver = context.getContentResolver();
    }

    /**
     * Stores the user whose logs later syncs upload; passing null makes onPerformSync return
     * without querying.
     */
    public static void setUserId(final String userId) {
        SyncAdapter.userId = userId;
    }

    public static void setAPI(final DebugUploader value) {
        api = value;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        // Both statics are required: the user id is the query filter and the uploader builds every
        // request.
        if (userId == null || api == null) {
            Logger.e(2, "Aborting log sync. No current user/api for: " + authority);
            return;
        }

        Logger.i(2, "Beginning log sync.");
        // Volley network over HttpURLConnection; performRequest blocks, so each upload runs in
        // turn on the sync thread rather than through a request queue.
        Network network = new BasicNetwork(new HurlStack());

        Uri uri = LogContract.LogEntry.getContentUri().buildUpon().build();
        // LIKE comparison, so a % or _ inside the user id acts as a wildcard.
        final String where = "user_id like ?";
        final String[] whereArgs = new String[]{userId};

        Cursor cursor = contentResolver.query(uri, PROJECTION, where, whereArgs, null);
        // With no rows, the cursor is closed and the method returns without logging the completion
        // message.
        if(cursor == null || cursor.getCount() == 0) {
            Logger.w(2, "No cursor or no log files to sync.");
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        String id;
        String paymentId;
        String orderId;
        String applicationLog;
        String isoLog;
        String printLog;
        String paymentType;
        String createdAt;

        try {
            while (cursor.moveToNext()) {
                // The integer row id is kept as a string so it can later be appended as a path
                // segment that addresses only this row.
                id = Integer.toString(cursor.getInt(COLUMN_ID));

                paymentId = cursor.getString(COLUMN_PAYMENT_ID);
                orderId = cursor.getString(COLUMN_ORDER_ID);

                applicationLog = cursor.getString(COLUMN_APPLICATION_LOG);
                isoLog = cursor.getString(COLUMN_TERMINAL_LOG);
                printLog = cursor.getString(COLUMN_PRINT_LOG);
                paymentType = cursor.getString(COLUMN_PAYMENT_TYPE);
                createdAt = cursor.getString(COLUMN_CREATED_AT);

                Logger.d(2, "Log next request: id=" + id + " paymentId=" + paymentId + " orderId=" + orderId + " createdAt: " + createdAt);

                // Each row's stored values become one request; the other columns are passed
                // straight through as read, nulls included.
                Request request = api.createDebugLogRequest(paymentId, orderId, applicationLog, isoLog, printLog, paymentType, createdAt);

                try {
                    NetworkResponse response = network.performRequest(request);

                    // Only 201 counts as uploaded, so only then is the row deleted through its id
                    // URI; any other status leaves the row for a later sync.
                    if (response.statusCode == 201) {
                        Logger.d(2, "Log request got 201");
                        Uri entryUri = LogContract.LogEntry.getContentUri().buildUpon().appendPath(id).build();
                        int rowsDeleted = contentResolver.delete(entryUri, null, null);
                        Logger.d(2, rowsDeleted + " log entries deleted.");
                    } else {
                        Logger.w(2, "Log request got. " + response.statusCode);
                    }
                } catch (VolleyError volleyError) {
                    // Volley's BasicNetwork reports non-2xx replies by throwing, so failed uploads
                    // mostly land here; each row has its own handler, so a failure only skips that
                    // row and the loop goes on.
                    Logger.e(2, "Error when syncing log: " + (new APIError(volleyError, null)).getMessage());
                } catch (Exception e) {
                    Logger.ex(2, "Exception when syncing log: ", e);
                }
            }
        } catch(IllegalStateException | SQLiteBlobTooBigException ex) {
            // Reading the cursor failed, for example because a log is too large for the cursor
            // window. Every row for this user is then deleted, including rows not yet uploaded,
            // which also removes the oversized row that a later query would hit again.
            Logger.ex(2, "Too much data in log: ", ex);
            int rowsDeleted = contentResolver.delete(uri, where, whereArgs);
            Logger.e(2, "Deleted " + rowsDeleted + " rows from log.");
        }
        cursor.close();

        Logger.i(2, "Log sync completed.");
    }
}
