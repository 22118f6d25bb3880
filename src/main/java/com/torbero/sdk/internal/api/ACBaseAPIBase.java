/*
 * Holds the setup shared by the API clients: the constructor builds an https base Uri ending in
 * the API version path, stores the request queue and Gson instance, and composes a user agent
 * string from the app version and the Android release. Header maps are built by
 * appendDefaultHeaders, which puts the user agent first and then calls the abstract addHeaders so
 * a subclass can add its own entries; getDefaultHeaders runs that on a fresh map. Endpoint path
 * segments, parameter keys, header names and content types are kept as constants for subclasses.
 */
package com.torbero.sdk.internal.api;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.torbero.sdk.internal.utils.Utils;
import com.android.volley.RequestQueue;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public abstract class ACBaseAPIBase {

    // the maximum amount of times to retry a volley request
    public static final int MAX_RETRY_COUNT = 0;
    /**
     * Request timeout in milliseconds, so 30 seconds; the image connection timeout below is 3000
     * ms, one tenth of it.
     */
    public static final int API_TIMEOUT_MS = 30000;
    public static final int API_IMAGE_REQUEST_CONNECTION_TIMEOUT = 3000;

    protected static final String KEY_PREFERRED_METHOD = "preferred_method";

    protected static final String KEY_EMAIL = "email";
    protected static final String KEY_PASSWORD = "password";
    protected static final String KEY_AMOUNT = "amount";
    protected static final String KEY_REASON = "reason";

    /**
     * Added to the base Uri with appendEncodedPath, so its slash stays a path separator and every
     * endpoint sits under both segments.
     */
    protected static final String API_VERSION = "api/v1";
    protected static final String API_CAPTURE = "capture";
    protected static final String API_LOGIN = "login";
    protected static final String API_PAYMENTS = "payments";
    protected static final String API_REFUND = "refund";
    protected static final String API_VOID = "void";
    protected static final String API_TRANSACTION = "transaction";
    protected static final String API_DEBUG_LOGS = "debug/logs";
    protected static final String API_USERS_ME = "users/me";
    protected static final String API_OUTLETS = "outlets";
    protected static final String API_REGISTERS =  "registers";
    protected static final String API_AUTHENTICATION = "authentication";
    protected static final String API_SIGNATURE = "signature";
    protected static final String API_TOP_UP = "topup";

    protected static final String USER_AGENT = "User-Agent";
    protected static final String X_API_KEY = "X-ApiKey";
    protected static final String X_ACCESS_TOKEN = "X-AccessToken";

    public static final String CONTENT_TYPE_JSON = "application/json; charset=UTF-8";
    public static final String CONTENT_TYPE_URLENCODED = "application/x-www-form-urlencoded; charset=UTF-8";
    public static final String CONTENT_TYPE_MULTIPART = "multipart/form-data; boundary=---E19zNvXGzXaLvS5C";

    /**
     * The request queue to use for calls to the endpoints
     */
    protected RequestQueue reqQueue;

    /**
     * The base Uri that all endpoints are based from
     */
    protected Uri baseUri;

    /**
     * The user agent string to use for all requests
     */
    protected String userAgent;

    /**
     * An instance of the Gson library for serializing JSON properties
     */
    protected Gson gson;

    /**
     * Base Uri and user agent are computed once here and reused for every header map this instance
     * builds.
     */
    public ACBaseAPIBase(RequestQueue reqQueue, Context context, Gson gson) {
        baseUri = getBaseUri(context);
        this.reqQueue = reqQueue;
        userAgent = buildUserAgentString(context);
        this.gson = gson;
    }

    private String buildUserAgentString(Context context) {
        // Joins the app version name, looked up with "0" passed as the second argument, with the
        // OS release number after an Android/ prefix.
        return "TillPoint/" + Utils.getAppVersionName(context, "0") + " Android/" + Build.VERSION.RELEASE;
    }

    private Uri getBaseUri(Context context) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        // The authority is set as already encoded, so it is used without escaping.
        builder.encodedAuthority("www.tillpoint.example");
        builder.appendEncodedPath(API_VERSION);
        return builder.build();
    }

    /**
     * A new map on each call, so a caller can add entries without affecting other requests.
     */
    protected Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        return appendDefaultHeaders(headers);
    }

    protected abstract void addHeaders(Map<String, String> headers);

    /**
     * Fills and returns the same map it was given; since the user agent is put before addHeaders,
     * a subclass putting that key replaces it.
     */
    protected Map<String, String> appendDefaultHeaders(Map<String, String> headers)  {

        headers.put(USER_AGENT, userAgent);
        addHeaders(headers);

        return headers;
    }
}
