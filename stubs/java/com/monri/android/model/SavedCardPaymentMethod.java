/*
 * Stand-in for the Monri Android SDK's com.monri.android.model.SavedCardPaymentMethod: the card a
 * payment was made with, as the payment result describes it.
 */
package com.monri.android.model;

public final class SavedCardPaymentMethod {
   private final String type;
   private final Data data;

   public SavedCardPaymentMethod(String type, Data data) {
      this.type = type;
      this.data = data;
   }

   public String getType() {
      return type;
   }

   public Data getData() {
      return data;
   }

   public static final class Data {
      private final String brand;
      private final String masked;

      public Data(String brand, String masked) {
         this.brand = brand;
         this.masked = masked;
      }

      public String getBrand() {
         return brand;
      }

      /** The card number with all but the first six and the last four digits hidden. */
      public String getMasked() {
         return masked;
      }
   }
}
