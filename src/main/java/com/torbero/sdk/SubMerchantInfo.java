/*
 * SubMerchantInfo holds the account id, name and address of a sub-merchant, and all five values
 * are required. The constructor and every setter pass each value through Objects.requireNonNull,
 * which throws NullPointerException with the given message. As a result, no field can be null once
 * the object exists.
 */
package com.torbero.sdk;

import java.util.Objects;

public class SubMerchantInfo {
    private String accountId;
    private String name;
    private String address;
    private String city;
    private String postalCode;

    public SubMerchantInfo(final String accountId, final String name, final String address, final String city, final String postalCode) {
        this.accountId = Objects.requireNonNull(accountId, "sub-merchant accountId can not be null");
        this.name = Objects.requireNonNull(name, "sub-merchant name can not be null");
        this.address = Objects.requireNonNull(address, "sub-merchant address can not be null");
        this.city = Objects.requireNonNull(city, "sub-merchant city can not be null");
        this.postalCode = Objects.requireNonNull(postalCode, "sub-merchant postalCode can not be null");
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = Objects.requireNonNull(accountId, "sub-merchant accountId can not be null");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = Objects.requireNonNull(name, "sub-merchant name can not be null");
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = Objects.requireNonNull(address, "sub-merchant address can not be null");
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = Objects.requireNonNull(city, "sub-merchant city can not be null");
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = Objects.requireNonNull(postalCode, "sub-merchant postalCode can not be null");
    }

    /**
     * Compares all five fields by value. The fields need no null check because they can never be
     * null, but a null other throws NullPointerException. This is a separate method, not an equals
     * override, so hash-based collections still compare these objects by identity.
     */
    public boolean isEqual(final SubMerchantInfo other) {
        return accountId.equals(other.accountId) &&
               name.equals(other.name) &&
               address.equals(other.address) &&
               city.equals(other.city) &&
               postalCode.equals(other.postalCode);
    }
}
