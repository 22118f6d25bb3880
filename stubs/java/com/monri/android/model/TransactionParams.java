/*
 * Stand-in for the Monri Android SDK's com.monri.android.model.TransactionParams: the key/value
 * data sent with a payment, including the customer's details.
 */
package com.monri.android.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TransactionParams {
   private final Map<String, String> data = new LinkedHashMap<String, String>();

   private TransactionParams() {}

   public static TransactionParams create() {
      return new TransactionParams();
   }

   public TransactionParams set(String key, String value) {
      data.put(key, value);
      return this;
   }

   public TransactionParams set(CustomerParams customerParams) {
      data.putAll(customerParams.data);
      return this;
   }

   public Map<String, String> getData() {
      return data;
   }
}
