/*
 * Stand-in for the Monri Android SDK's com.monri.android.model.Card: a card as entered, checked
 * before it is sent (Luhn check digit, expiry not past, 3-4 digit CVV).
 */
package com.monri.android.model;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class Card {
   private final String number;
   private final int expMonth;
   private final int expYear;
   private final String cvc;
   private boolean tokenizePan;

   /** expYear is the full year, e.g. 2031. Spaces in the number are dropped. */
   public Card(String number, int expMonth, int expYear, String cvc) {
      this.number = number == null ? "" : number.replace(" ", "");
      this.expMonth = expMonth;
      this.expYear = expYear;
      this.cvc = cvc == null ? "" : cvc;
   }

   public boolean validateCard() {
      return validateNumber() && validateExpiryDate() && cvc.matches("\\d{3,4}");
   }

   private boolean validateNumber() {
      if (!number.matches("\\d{12,19}"))
         return false;
      int sum = 0;
      for (int i = 0; i < number.length(); i++) {
         int digit = number.charAt(number.length() - 1 - i) - '0';
         if (i % 2 == 1) {
            digit *= 2;
            if (digit > 9)
               digit -= 9;
         }
         sum += digit;
      }
      return sum % 10 == 0;
   }

   /** A card is valid to the end of its expiry month. */
   private boolean validateExpiryDate() {
      if (expMonth < 1 || expMonth > 12)
         return false;
      Calendar now = Calendar.getInstance();
      int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
      return expYear > year || (expYear == year && expMonth >= month);
   }

   public Card setTokenizePan(boolean tokenizePan) {
      this.tokenizePan = tokenizePan;
      return this;
   }

   public PaymentMethodParams toPaymentMethodParams() {
      Map<String, String> data = new HashMap<String, String>();
      data.put("pan", number);
      data.put("expiration_date", String.format("%02d%02d", expYear % 100, expMonth));
      data.put("cvv", cvc);
      data.put("tokenize_pan", String.valueOf(tokenizePan));
      return new PaymentMethodParams("card", data);
   }
}
