/*
 * Volley retry policy with a 30-second timeout and no retries; the backoff multiplier has no
 * effect without retries.
 */
package com.torbero.sdk.internal.api.volley;

import com.android.volley.DefaultRetryPolicy;

public class ACRetryPolicy extends DefaultRetryPolicy {
    public ACRetryPolicy() {
        super(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

}
