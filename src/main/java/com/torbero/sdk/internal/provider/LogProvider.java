/*
 * Stores collected transaction logs in one SQLite table and exposes that table through the content
 * uri built by LogContract. query and delete share one path rule: a uri that ends in a row id is
 * narrowed to that row by ANDing an _id test onto the caller's selection and appending the id as
 * the last argument. insert writes to the table whatever path it is given, and update always
 * throws.
 */
package com.torbero.sdk.internal.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import com.torbero.sdk.internal.provider.LogContract.LogEntry;

import java.util.List;

/**
 * SQLite store behind LogContract: LogCollector inserts rows, SyncAdapter reads and deletes them.
 * Paths: logs (all rows, filtered by the selection) and logs/{_id} (one row).
 */
public class LogProvider extends ContentProvider {
    private static final String DATABASE_NAME = "torbero_logs.db";

    private static final int DATABASE_VERSION = 1;

    /**
     * Created in onCreate; the database file itself is opened only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new LogDatabase(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = rowId(uri);
        if (id != null) {
            selection = withId(selection);
            selectionArgs = withId(selectionArgs, id);
        }
        return helper.getReadableDatabase().query(LogEntry.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any uri.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(LogEntry.TABLE_NAME, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(LogEntry.getContentUri(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id = rowId(uri);
        if (id != null) {
            selection = withId(selection);
            selectionArgs = withId(selectionArgs, id);
        }
        return helper.getWritableDatabase().delete(LogEntry.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Log entries are not updated");
    }

    /**
     * The _id of a logs/{_id} uri, null for the whole table; other paths are rejected.
     */
    private static String rowId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // For example, logs gives null and logs/5 gives "5", while logs/5/x or notes/5 throw.
        if (segments.isEmpty() || !LogEntry.TABLE_NAME.equals(segments.get(0)) || segments.size() > 2) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return segments.size() == 2 ? segments.get(1) : null;
    }

    private static String withId(String selection) {
        // The caller's selection is wrapped in parentheses so that, e.g., "a = ? OR b = ?" becomes
        // "(a = ? OR b = ?) AND _id = ?" and the OR cannot escape the id test.
        String byId = BaseColumns._ID + " = ?";
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    private static String[] withId(String[] selectionArgs, String id) {
        // The id goes last because its placeholder is last in the combined selection; e.g. ["u1"]
        // with id 5 becomes ["u1", "5"], and null becomes ["5"].
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, count);
        }
        args[count] = id;
        return args;
    }

    private static final class LogDatabase extends SQLiteOpenHelper {
        LogDatabase(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT stops SQLite from handing the id of a deleted row to a new one, so an
            // id read earlier cannot later point at a different entry.
            db.execSQL("CREATE TABLE " + LogEntry.TABLE_NAME + " ("
                    + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + LogEntry.COLUMN_USER_ID + " TEXT, "
                    + LogEntry.COLUMN_PAYMENT_ID + " TEXT, "
                    + LogEntry.COLUMN_ORDER_ID + " TEXT, "
                    + LogEntry.COLUMN_APP_LOG + " TEXT, "
                    + LogEntry.COLUMN_TERMINAL_LOG + " TEXT, "
                    + LogEntry.COLUMN_PRINT_LOG + " TEXT, "
                    + LogEntry.COLUMN_PAYMENT_TYPE + " TEXT, "
                    + LogEntry.COLUMN_CREATED_AT + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
