/*
 * Stand-in for the Monri Android SDK's com.monri.android.model.PaymentResult: the outcome of a
 * confirmed payment. Status is "approved" or "declined"; a declined result has no pan token
 * and no payment method.
 */
package com.monri.android.model;

public final class PaymentResult {
   private final String status;
   private final String orderNumber;
   private final int amount;
   private final String currency;
   private final String panToken;
   private final SavedCardPaymentMethod paymentMethod;

   public PaymentResult(String status, String orderNumber, int amount, String currency, String panToken, SavedCardPaymentMethod paymentMethod) {
      this.status = status;
      this.orderNumber = orderNumber;
      this.amount = amount;
      this.currency = currency;
      this.panToken = panToken;
      this.paymentMethod = paymentMethod;
   }

   public String getStatus() {
      return status;
   }

   public String getOrderNumber() {
      return orderNumber;
   }

   /** In the currency's minor unit (cents). */
   public int getAmount() {
      return amount;
   }

   public String getCurrency() {
      return currency;
   }

   public String getPanToken() {
      return panToken;
   }

   public SavedCardPaymentMethod getPaymentMethod() {
      return paymentMethod;
   }
}
