/*
 * Like ApiResponseListener, but success also carries the next page cursor.
 */
package com.torbero.sdk.internal.api;

public interface ApiResponsePageListener<T> {

    void onSuccess(T response, String nextPageCursor);
    void onFailure(APIError error);

}
