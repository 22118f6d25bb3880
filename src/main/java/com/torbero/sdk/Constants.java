/*
 * Shared string keys for an intent extra and a shared-preferences entry, plus success and failure
 * status values.
 */
package com.torbero.sdk;

public interface Constants {
  String EXTRA_OPERATION_RESULT = "com.torbero.sdk.extra.EXTRA_OPERATION_RESULT";
  String SHARED_PREFERENCES_KEY_CUSTOM_ADDRESS = "custom_address";

  String STATUS_SUCCESS = "SUCCESS";
  String STATUS_FAILURE = "FAILURE";
}
