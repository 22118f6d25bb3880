/*
 * Stand-in for the Monri Android SDK's com.monri.android.model.PaymentMethodParams: how a payment
 * is paid (here always "card") and that method's data.
 */
package com.monri.android.model;

import java.util.Map;

public final class PaymentMethodParams {
   private final String type;
   private final Map<String, String> data;

   public PaymentMethodParams(String type, Map<String, String> data) {
      this.type = type;
      this.data = data;
   }

   public String getType() {
      return type;
   }

   public Map<String, String> getData() {
      return data;
   }
}
