/*
 * Stand-in for the Monri Android SDK's com.monri.android.ResultCallback (com.monri:monri-android
 * is not served by any registry here).
 */
package com.monri.android;

public interface ResultCallback<T> {
   void onSuccess(T result);

   void onError(Throwable throwable);
}
