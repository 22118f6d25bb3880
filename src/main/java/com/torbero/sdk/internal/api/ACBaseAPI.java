/*
 * Declares an abstract, package-private-constructed API client type that passes its dependencies
 * straight to ACBaseAPIBase.
 */
package com.torbero.sdk.internal.api;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.google.gson.Gson;

public abstract class ACBaseAPI extends ACBaseAPIBase {

    ACBaseAPI (RequestQueue reqQueue, Context context, Gson gson) {
        super(reqQueue, context, gson);
    }

}
