/*
 * Factory for a Volley request built from debug-log fields; implementers decide its content.
 */
package com.torbero.sdk.internal.api;

import com.android.volley.Request;

public interface DebugUploader {

    Request<?> createDebugLogRequest(String commaSeparatedEmail, String deviceId, String deviceInfo, String debugOut, String logFilter, String filename, String description);

}
