/*
 * Exercises the log ContentProvider through Robolectric's ContentResolver. setUp sets the
 * authority from string resources, and this must happen before any content URI is built. One test
 * inserts rows for two users and deletes them by id and by selection; the other stores a row
 * through LogCollector.collectLogs and checks it column by column, together with the sync request
 * it raises on the log account.
 */
package com.torbero.sdk.internal.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.torbero.sdk.R;
import com.torbero.sdk.internal.accounts.GenericAccountService;
import com.torbero.sdk.internal.provider.LogContract.LogEntry;
import com.torbero.sdk.internal.utils.LogCollector;
import com.torbero.sdk.internal.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class LogProviderTest {
    // The columns and selection SyncAdapter uses.
    private static final String[] PROJECTION = {"_id", "payment_id", "order_id", "app_log", "terminal_log",
            "print_log", "payment_type", "created_at"};
    /**
     * With no wildcard in the argument, "like" matches the exact user id.
     */
    private static final String WHERE = "user_id like ?";

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        LogContract.setContentAuthority(context.getString(R.string.log_account_type),
                context.getString(R.string.log_content_authority));
    }

    @Test
    public void insertQueryAndDeleteById() {
        // The returned Uri ends with the new row's id, which is later appended to the content URI
        // to delete that one row.
        Uri first = resolver.insert(LogEntry.getContentUri(), row("u-1", "p-1"));
        resolver.insert(LogEntry.getContentUri(), row("u-1", "p-2"));
        resolver.insert(LogEntry.getContentUri(), row("u-2", "p-3"));
        assertNotNull(first);

        assertEquals(2, count("u-1"));
        String firstId = first.getLastPathSegment();
        // Deleting through the id URI removes only p-1, leaving p-2 as the single u-1 row.
        assertEquals(1, resolver.delete(LogEntry.getContentUri().buildUpon().appendPath(firstId).build(), null, null));

        try (Cursor cursor = resolver.query(LogEntry.getContentUri(), PROJECTION, WHERE, new String[]{"u-1"}, null)) {
            assertTrue(cursor.moveToNext());
            // Column 1 is payment_id, following the order of PROJECTION.
            assertEquals("p-2", cursor.getString(1));
            assertEquals(1, cursor.getCount());
        }
        // Deleting by selection removes the only u-2 row.
        assertEquals(1, resolver.delete(LogEntry.getContentUri(), WHERE, new String[]{"u-2"}));
        assertEquals(0, count("u-2"));
    }

    @Test
    public void collectLogsStoresOneRowAndRequestsSync() {
        LogCollector collector = new LogCollector(context, "u-9", null);
        collector.setLogShortCode("creditCard");
        collector.markTransactionStart();
        collector.addStat("tran_type", "charge");
        collector.addEntry("Card inserted.");
        collector.setTerminalLogData("terminal says hi");
        // A single collectLogs call writes one row holding the stats, entries and terminal data
        // gathered above.
        collector.collectLogs(context, "pay-9", "ord-9");

        try (Cursor cursor = resolver.query(LogEntry.getContentUri(), PROJECTION, WHERE, new String[]{"u-9"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToNext();
            assertEquals("pay-9", cursor.getString(1));
            assertEquals("ord-9", cursor.getString(2));
            // Column 3, app_log, holds the stats as "name: value" along with the entries.
            assertTrue(cursor.getString(3).contains("tran_type: charge"));
            assertTrue(cursor.getString(3).contains("Card inserted."));
            assertEquals("terminal says hi", cursor.getString(4));
            assertEquals("creditCard", cursor.getString(6));
            // created_at is stored in a form the API date parser accepts.
            assertNotNull(Utils.parseApiDateTimeString(cursor.getString(7)));
        }
        Account account = GenericAccountService.GetAccount(LogContract.getServiceAccountType());
        // Exactly one sync request is counted for the log account and authority.
        assertEquals(1, ShadowContentResolver.getStatus(account, LogContract.getContentAuthority()).syncRequests);
    }

    private int count(String userId) {
        // The cursor is closed by try-with-resources after the count is read.
        try (Cursor cursor = resolver.query(LogEntry.getContentUri(), PROJECTION, WHERE, new String[]{userId}, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Only the user and payment ids are set, which is all the insert needs here.
     */
    private static ContentValues row(String userId, String paymentId) {
        ContentValues values = new ContentValues();
        values.put(LogEntry.COLUMN_USER_ID, userId);
        values.put(LogEntry.COLUMN_PAYMENT_ID, paymentId);
        return values;
    }
}
