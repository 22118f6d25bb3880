package com.torbero.sdk;

/**
 * This enum defines the various modes of card entry that the SDK supports.
 */
public enum CardEntryMode {

  /**
   * Standard card reading.
   *
   */
  Standard,

  /**
   * Manual Entry - card data is entered by hand.
   *
   */
  ManualEntry,

  /**
   * Mail Order / Telephone Order - for card-not-present transactions.
   *
   */
  MOTO
}
