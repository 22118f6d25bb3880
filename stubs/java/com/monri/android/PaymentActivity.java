/*
 * Part of the stand-in for the Monri Android SDK: the payment service's screen that
 * Monri.confirmPayment opens. It shows nothing; it decides the payment at once and returns the
 * result. A payment is approved only when a test has called Monri.approveNextPayment, the
 * merchant's authenticity token is given and the card passes the card checks. The order number
 * is the payment session's id. An approved card payment carries the card brand (from the
 * number's prefix), the masked number and, if asked for, a pan token (a SHA-256 of the number,
 * so the same card always gets the same token).
 */
package com.monri.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.monri.android.model.Card;

import java.security.MessageDigest;
import java.util.Map;

public class PaymentActivity extends Activity {
   static final String EXTRA_AUTHENTICITY_TOKEN = "authenticity_token";
   static final String EXTRA_PAYMENT_ID = "payment_id";
   static final String EXTRA_PAYMENT_METHOD = "payment_method";
   static final String EXTRA_TRANSACTION = "transaction";
   static final String RESULT_STATUS = "status";
   static final String RESULT_ORDER_NUMBER = "order_number";
   static final String RESULT_AMOUNT = "amount";
   static final String RESULT_CURRENCY = "currency";
   static final String RESULT_PAN_TOKEN = "pan_token";
   static final String RESULT_BRAND = "brand";
   static final String RESULT_MASKED = "masked";

   @Override
   @SuppressWarnings("unchecked")
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Map<String, String> card = (Map<String, String>) getIntent().getSerializableExtra(EXTRA_PAYMENT_METHOD);
      String pan = card.get("pan");
      String expiry = card.get("expiration_date");
      boolean valid = getIntent().getStringExtra(EXTRA_AUTHENTICITY_TOKEN) != null && pan != null && expiry != null && expiry.matches("\\d{4}")
            && new Card(pan, Integer.parseInt(expiry.substring(2)), 2000 + Integer.parseInt(expiry.substring(0, 2)), card.get("cvv")).validateCard();
      Monri.Approval approval = Monri.takeApproval();

      Intent result = new Intent().putExtra(RESULT_ORDER_NUMBER, getIntent().getStringExtra(EXTRA_PAYMENT_ID));
      if (approval != null && valid) {
         result.putExtra(RESULT_STATUS, "approved")
               .putExtra(RESULT_AMOUNT, approval.amount)
               .putExtra(RESULT_CURRENCY, approval.currency)
               .putExtra(RESULT_BRAND, brand(pan))
               .putExtra(RESULT_MASKED, pan.substring(0, 6) + pan.substring(6, pan.length() - 4).replaceAll(".", "*") + pan.substring(pan.length() - 4));
         if (Boolean.parseBoolean(card.get("tokenize_pan")))
            result.putExtra(RESULT_PAN_TOKEN, sha256(pan));
      } else {
         result.putExtra(RESULT_STATUS, "declined");
      }
      setResult(RESULT_OK, result);
      finish();
   }

   static String brand(String pan) {
      int two = Integer.parseInt(pan.substring(0, 2)), four = Integer.parseInt(pan.substring(0, 4));
      if (pan.startsWith("4"))
         return "visa";
      if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720))
         return "master";
      if (two == 34 || two == 37)
         return "amex";
      if (two == 36 || two == 38 || two == 39 || (four >= 3000 && four <= 3059))
         return "diners";
      if (four == 6011 || two == 65 || (four >= 6440 && four <= 6499))
         return "discover";
      if (two == 50 || (two >= 56 && two <= 69))
         return "maestro";
      return "unknown";
   }

   private static String sha256(String text) {
      try {
         StringBuilder hex = new StringBuilder();
         for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")))
            hex.append(String.format("%02x", b));
         return hex.toString();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }
}
