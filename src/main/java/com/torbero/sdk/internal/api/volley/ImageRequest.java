/*
 * Builds a Volley image request and then swaps in a retry policy taken from the shared API
 * constants.
 */
package com.torbero.sdk.internal.api.volley;

import android.graphics.Bitmap;

import com.torbero.sdk.internal.api.ACBaseAPIBase;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

/**
 * Volley's image request with the SDK's image timeout and no retry.
 */
public class ImageRequest extends com.android.volley.toolbox.ImageRequest {

    public ImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                        Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
        // Runs after super, so it replaces the policy Volley's constructor set; the backoff
        // multiplier stays Volley's default.
        setRetryPolicy(new DefaultRetryPolicy(ACBaseAPIBase.API_IMAGE_REQUEST_CONNECTION_TIMEOUT,
                ACBaseAPIBase.MAX_RETRY_COUNT, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
}
