/*
 * Stand-in for the Monri Android SDK's com.monri.android.model.CustomerParams: the card holder's
 * details sent with a transaction.
 */
package com.monri.android.model;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomerParams {
   final Map<String, String> data = new LinkedHashMap<String, String>();

   private CustomerParams put(String key, String value) {
      data.put(key, value);
      return this;
   }

   public CustomerParams setAddress(String address) {
      return put("address", address);
   }

   public CustomerParams setFullName(String fullName) {
      return put("full_name", fullName);
   }

   public CustomerParams setCity(String city) {
      return put("city", city);
   }

   public CustomerParams setZip(String zip) {
      return put("zip_code", zip);
   }

   public CustomerParams setPhone(String phone) {
      return put("phone_number", phone);
   }

   public CustomerParams setCountry(String country) {
      return put("country", country);
   }

   public CustomerParams setEmail(String email) {
      return put("email", email);
   }
}
