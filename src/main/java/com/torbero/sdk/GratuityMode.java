package com.torbero.sdk;

import com.torbero.sdk.internal.utils.Logger;

import java.util.Locale;

/**
 * This enum defines the various modes of inputting gratuity that the SDK supports.
 */
public enum GratuityMode {
  /**
   * Gratuity disabled.
   */
  OFF,

  /**
   * Gratuity will take the calculation mode that the merchant has set.
   */
  MERCHANT_DEFAULT,

  /**
   * A flat amount of gratuity is added on to the total.
   */
  GRATUITY_AMOUNT,

  /**
   * A percentage gratuity is added on to the total.
   */
  GRATUITY_PERCENTAGE,

  /**
   * The total of the transaction (amount + gratuity) is entered.
   */
  TOTAL_AMOUNT,

  /**
   * A menu of gratuity percentages is offered.
   */
  PERCENTAGE_MENU,

  /**
   * A menu of gratuity percentages or an amount is offered.
   */
  PERCENTAGE_OR_AMOUNT_MENU;

  public static String toString(final GratuityMode gratuityMode) {
    // Locale.US keeps the result independent of the device locale, e.g. PERCENTAGE_MENU becomes
    // "percentage_menu", which fromString maps back. A null argument throws.
    return gratuityMode.name().toLowerCase(Locale.US);
  }

  // Unknown or missing values fall back to OFF.
  public static GratuityMode fromString(final String gratuityMode) {
    try {
      // Matching ignores case. A null argument throws inside the try, so it is logged and also
      // falls back to OFF.
      return GratuityMode.valueOf(gratuityMode.toUpperCase(Locale.US));
    }
    catch (Exception e) {
      Logger.ex(0, "Unknown gratuity mode: " + gratuityMode, e);
      return GratuityMode.OFF;
    }
  }
}
