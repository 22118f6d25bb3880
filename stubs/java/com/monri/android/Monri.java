/*
 * Stand-in for the Monri Android SDK's com.monri.android.Monri (com.monri:monri-android is not
 * served by any registry here). Monri is a card payment service; there is no such service here,
 * so confirmPayment opens the stand-in's own payment screen (PaymentActivity) for a result, and
 * that screen declines every payment unless a test has called approveNextPayment first.
 * onPaymentResult turns the screen's result into a PaymentResult for the app's callback.
 */
package com.monri.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.monri.android.model.ConfirmPaymentParams;
import com.monri.android.model.MonriApiOptions;
import com.monri.android.model.PaymentResult;
import com.monri.android.model.SavedCardPaymentMethod;

import java.util.HashMap;

public final class Monri {
   /** Request code of the payment screen; fits the 16 bits androidx FragmentActivity allows. */
   public static final int REQUEST_CODE = 0x4d4f;

   static final class Approval {
      final int amount;
      final String currency;

      Approval(int amount, String currency) {
         this.amount = amount;
         this.currency = currency;
      }
   }

   private static Approval nextApproval;

   private final MonriApiOptions options;

   public Monri(Context context, MonriApiOptions options) {
      this.options = options;
   }

   /**
    * For tests only: the next payment with a valid card is approved, for this amount (in minor
    * units) and currency, which the payment session would hold.
    */
   public static synchronized void approveNextPayment(int amount, String currency) {
      nextApproval = new Approval(amount, currency);
   }

   /** The approval is used up by the payment that takes it. */
   static synchronized Approval takeApproval() {
      Approval approval = nextApproval;
      nextApproval = null;
      return approval;
   }

   public void confirmPayment(Activity activity, ConfirmPaymentParams params) {
      Intent intent = new Intent(activity, PaymentActivity.class)
            .putExtra(PaymentActivity.EXTRA_AUTHENTICITY_TOKEN, options.getAuthenticityToken())
            .putExtra(PaymentActivity.EXTRA_PAYMENT_ID, params.getPaymentId())
            .putExtra(PaymentActivity.EXTRA_PAYMENT_METHOD, new HashMap<String, String>(params.getPaymentMethod().getData()))
            .putExtra(PaymentActivity.EXTRA_TRANSACTION, new HashMap<String, String>(params.getTransaction().getData()));
      activity.startActivityForResult(intent, REQUEST_CODE);
   }

   /**
    * Returns false for results that are not the payment screen's. A screen left without a
    * result (e.g. with Back) reaches the callback as an error.
    */
   public boolean onPaymentResult(int requestCode, Intent data, ResultCallback<PaymentResult> callback) {
      if (requestCode != REQUEST_CODE)
         return false;
      if (data == null || data.getStringExtra(PaymentActivity.RESULT_STATUS) == null) {
         callback.onError(new IllegalStateException("The payment was not completed"));
         return true;
      }
      SavedCardPaymentMethod method = null;
      if (data.hasExtra(PaymentActivity.RESULT_BRAND))
         method = new SavedCardPaymentMethod("card", new SavedCardPaymentMethod.Data(
               data.getStringExtra(PaymentActivity.RESULT_BRAND), data.getStringExtra(PaymentActivity.RESULT_MASKED)));
      callback.onSuccess(new PaymentResult(data.getStringExtra(PaymentActivity.RESULT_STATUS),
            data.getStringExtra(PaymentActivity.RESULT_ORDER_NUMBER),
            data.getIntExtra(PaymentActivity.RESULT_AMOUNT, 0),
            data.getStringExtra(PaymentActivity.RESULT_CURRENCY),
            data.getStringExtra(PaymentActivity.RESULT_PAN_TOKEN), method));
      return true;
   }
}
