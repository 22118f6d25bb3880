package com.torbero.sdk.internal.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Names of the transaction log store. The authority and account type come from the app's
 * resources, so that each app bundling the SDK has its own; setContentAuthority must run before
 * any other use.
 */
public final class LogContract {
    private static String contentAuthority;

    private static String serviceAccountType;

    private LogContract() {
    }

    /**
     * Nothing checks or synchronizes this. A second call replaces both values, and before the
     * first call both getters return null.
     */
    public static void setContentAuthority(final String accountType, final String authority) {
        serviceAccountType = accountType;
        contentAuthority = authority;
    }

    public static String getContentAuthority() {
        return contentAuthority;
    }

    public static String getServiceAccountType() {
        return serviceAccountType;
    }

    /**
     * One collected transaction log waiting for upload.
     */
    public static final class LogEntry implements BaseColumns {
        public static final String TABLE_NAME = "logs";
        public static final String COLUMN_USER_ID = "user_id";
        public static final String COLUMN_PAYMENT_ID = "payment_id";
        public static final String COLUMN_ORDER_ID = "order_id";
        public static final String COLUMN_APP_LOG = "app_log";
        public static final String COLUMN_TERMINAL_LOG = "terminal_log";
        public static final String COLUMN_PRINT_LOG = "print_log";
        public static final String COLUMN_PAYMENT_TYPE = "payment_type";
        /**
         * Text in SDKConstants.API_DATETIME_FORMAT.
         */
        public static final String COLUMN_CREATED_AT = "created_at";

        private LogEntry() {
        }

        /**
         * content://{authority}/logs; append an _id to address one row.
         */
        public static Uri getContentUri() {
            return new Uri.Builder().scheme("content").authority(contentAuthority).appendPath(TABLE_NAME).build();
        }
    }
}
