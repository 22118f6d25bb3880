/*
 * Stand-in for the Monri Android SDK's com.monri.android.model.ConfirmPaymentParams: the payment
 * session (its client secret), how it is paid and the transaction data.
 */
package com.monri.android.model;

public final class ConfirmPaymentParams {
   private final String paymentId;
   private final PaymentMethodParams paymentMethod;
   private final TransactionParams transaction;

   private ConfirmPaymentParams(String paymentId, PaymentMethodParams paymentMethod, TransactionParams transaction) {
      this.paymentId = paymentId;
      this.paymentMethod = paymentMethod;
      this.transaction = transaction;
   }

   public static ConfirmPaymentParams create(String paymentId, PaymentMethodParams paymentMethod, TransactionParams transaction) {
      return new ConfirmPaymentParams(paymentId, paymentMethod, transaction);
   }

   public String getPaymentId() {
      return paymentId;
   }

   public PaymentMethodParams getPaymentMethod() {
      return paymentMethod;
   }

   public TransactionParams getTransaction() {
      return transaction;
   }
}
