/*
 * Base request that gives every subclass the 30-second no-retry policy and turns off Volley's
 * response cache.
 */
package com.torbero.sdk.internal.api.volley;

import com.android.volley.Request;
import com.android.volley.Response;

public abstract class ACRetryPolicyRequest<T> extends Request<T> {

    public ACRetryPolicyRequest(int method, String url, Response.ErrorListener listener) {
        super(method, url, listener);
        setRetryPolicy(new ACRetryPolicy());
        setShouldCache(false);
    }

}
