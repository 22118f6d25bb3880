package com.torbero.sdk;

/**
 * Representation of a merchant.
 * Use this data as a reference to the authenticated merchant.
 *
 */
public class Merchant {
  private String id;
  private String name;
  private String taxNumber;
  private String currencyCode;
  private String currencySymbol;
  private String address;
  private String postalCode;
  private String city;
  private String country;
  private String shopUrl;

  /**
   * Returns the unique identifier for this merchant.
   *
   */
  public String getId() {
    return id;
  }

  /**
   * Returns the merchant's human-readable name.
   *
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the merchant's taxpayer ID, if any.
   *
   */
  public String getTaxNumber() {
    return taxNumber;
  }

  /**
   * Return the ISO 4217 currency code of the merchant's local currency, e.g. "EUR", "USD"
   *
   */
  public String getCurrencyCode() {
    return currencyCode;
  }

  /**
   * Gets the merchant's local currency symbol, e.g. "€", "$"
   *
   */
  public String getCurrencySymbol() {
    return currencySymbol;
  }
  
  /**
   * Address of the merchant.
   */
  public String getAddress() {
  	return address;
  }
  
  /**
   * Postal code of the merchant.
   */
  public String getPostalCode() {
  	return postalCode;
  }
  
  /**
   * City where the merchant's business is located.
   */
  public String getCity() {
  	return city;
  }
  
  /**
   * Country where the merchant's business is located.
   */
  public String getCountry() {
  	return country;
  }
  
  /**
   * URL of the merchant's shop.
   */
  public String getShopUrl() {
  	return shopUrl;
  }

  /**
   * Copies the internal merchant's values once, so later changes to that object are not reflected
   * here. Its currency must be non-null, otherwise getCode() throws.
   */
  Merchant(com.torbero.sdk.internal.model.Merchant merchantInternal) {
    this.id = merchantInternal.getId();
    this.name = merchantInternal.getName();
    this.taxNumber = merchantInternal.getTaxNumber();
    // Only the ISO code is kept from the currency object.
    this.currencyCode = merchantInternal.getCurrency().getCode();
    this.currencySymbol = merchantInternal.getCurrencySymbol();
    this.address = merchantInternal.getAddress();
    this.postalCode = merchantInternal.getPostalCode();
    this.city = merchantInternal.getCity();
    this.country = merchantInternal.getCountry();
    this.shopUrl = merchantInternal.getShopUrl();
  }
}
