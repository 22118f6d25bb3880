/*
 * Collects the settings for a charge and turns them into CHARGE parameters through
 * TransactionParamsInternal. This is the only builder with installments, gratuity and order id,
 * and build copies all three unchanged. Defaults are 0 installments, Standard card entry,
 * GratuityMode.OFF and no sub-merchant. It is also the only builder here not declared final.
 */
package com.torbero.sdk.internal.transactionbuilders;

import com.torbero.sdk.CardEntryMode;
import com.torbero.sdk.GratuityMode;
import com.torbero.sdk.TransactionParameters;
import com.torbero.sdk.internal.model.Geo;

import java.math.BigDecimal;

public class ChargeBuilder {
    BigDecimal amount;

    String currencyCode;

    String callbackUrl;

    /**
     * Stored exactly as given; no range check is made here, so 0 or a negative count passes
     * through to the parameters.
     */
    int installmentsCount;

    CardEntryMode cardEntryMode;

    GratuityMode gratuityMode;

    String registerId;

    String partnerId;

    String externalId;

    String notes;

    Geo location;

    String orderId;

    boolean useSubMerchant;

    /**
     * Amount and currency are stored as passed, and null is not rejected.
     */
    public ChargeBuilder(BigDecimal amount, String currencyCode) {
        this.installmentsCount = 0;
        this.cardEntryMode = CardEntryMode.Standard;
        this.gratuityMode = GratuityMode.OFF;

        this.amount = amount;
        this.currencyCode = currencyCode;
        this.useSubMerchant = false;
    }

    public ChargeBuilder setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    public ChargeBuilder setPartnerId(String partnerId) {
        this.partnerId = partnerId;
        return this;
    }

    public ChargeBuilder setExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }

    public ChargeBuilder setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    /**
     * Converts the public Geo into the internal model Geo; a null geo clears the location.
     */
    public ChargeBuilder setLocation(final com.torbero.sdk.Geo geo) {
        this.location = geo == null ? null : new Geo(geo.getLatitude(), geo.getLongitude());
        return this;
    }

    public ChargeBuilder setRegisterId(String registerId) {
        this.registerId = registerId;
        return this;
    }

    public ChargeBuilder setInstallmentsCount(int installmentsCount) {
        this.installmentsCount = installmentsCount;
        return this;
    }

    public ChargeBuilder setCardEntryMode(CardEntryMode cardEntryMode) {
        this.cardEntryMode = cardEntryMode;
        return this;
    }

    public ChargeBuilder setGratuityMode(GratuityMode gratuityMode) {
        this.gratuityMode = gratuityMode;
        return this;
    }

    public ChargeBuilder setOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public ChargeBuilder onSubMerchant() {
        this.useSubMerchant = true;
        return this;
    }

    /**
     * The result always uses CARD_PRESENT as its processing method, whatever the other fields
     * hold.
     */
    public TransactionParameters build(){
        return new TransactionParamsInternal(this);
    }
}
