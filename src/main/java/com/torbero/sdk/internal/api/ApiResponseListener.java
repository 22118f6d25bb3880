/*
 * Callback pair receiving either a parsed result or an APIError.
 */
package com.torbero.sdk.internal.api;

public interface ApiResponseListener<T> {

    void onSuccess(T response);
    void onFailure(APIError error);

}
