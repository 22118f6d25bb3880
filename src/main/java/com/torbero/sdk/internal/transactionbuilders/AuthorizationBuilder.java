/*
 * Collects the settings for an authorization one setter at a time and hands them to
 * TransactionParamsInternal, which copies them into an AUTHORIZATION parameter object.
 * cardEntryMode starts as Standard and useSubMerchant starts as false. The built parameters always
 * use CARD_PRESENT with no installments or gratuity.
 */
package com.torbero.sdk.internal.transactionbuilders;

import com.torbero.sdk.CardEntryMode;
import com.torbero.sdk.TransactionParameters;
import com.torbero.sdk.internal.model.Geo;

import java.math.BigDecimal;

public final class AuthorizationBuilder {
    /**
     * Fields are package-private so TransactionParamsInternal can read them directly in build.
     */
    BigDecimal amount;

    String currencyCode;

    String callbackUrl;

    String partnerId;

    String externalId;

    String notes;

    Geo location;

    String registerId;

    CardEntryMode cardEntryMode;

    boolean useSubMerchant;

    public AuthorizationBuilder(BigDecimal amount, String currencyCode) {
        this.cardEntryMode = CardEntryMode.Standard;

        this.amount = amount;
        this.currencyCode = currencyCode;
        this.useSubMerchant = false;
    }

    public AuthorizationBuilder setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    public AuthorizationBuilder setPartnerId(String partnerId) {
        this.partnerId = partnerId;
        return this;
    }

    public AuthorizationBuilder setExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }

    public AuthorizationBuilder setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    /**
     * Converts the public Geo into the internal model Geo; a null geo clears any location set
     * earlier.
     */
    public AuthorizationBuilder setLocation(final com.torbero.sdk.Geo geo) {
        this.location = geo == null ? null : new Geo(geo.getLatitude(), geo.getLongitude());
        return this;
    }

    public AuthorizationBuilder setRegisterId(String registerId) {
        this.registerId = registerId;
        return this;
    }

    public AuthorizationBuilder setCardEntryMode(CardEntryMode cardEntryMode) {
        this.cardEntryMode = cardEntryMode;
        return this;
    }

    /**
     * There is no way to turn this back off once it is called on a builder.
     */
    public AuthorizationBuilder onSubMerchant() {
        this.useSubMerchant = true;
        return this;
    }

    /**
     * Field values are copied into a new object on each call, so later setter calls do not change
     * parameters that were already built.
     */
    public TransactionParameters build(){
        return new TransactionParamsInternal(this);
    }
}
