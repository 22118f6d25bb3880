package com.torbero.sdk.internal.transactionbuilders;

import com.torbero.sdk.CardEntryMode;
import com.torbero.sdk.ProcessingMethod;
import com.torbero.sdk.TransactionParameters;
import com.torbero.sdk.internal.model.Geo;

import java.math.BigDecimal;

/**
 * Collects the settings for a top-up of an earlier authorization and turns them into TOP_UP
 * parameters through TransactionParamsInternal. It takes the authorization fields (external id,
 * notes, register id, card entry mode) plus the original payment id and a processing method.
 * cardEntryMode defaults to Standard and useSubMerchant to false. preferredMethod stays null
 * unless it is set.
 */
public final class TopUpAuthorizationBuilder {
    BigDecimal amount;

    String currencyCode;

    String callbackUrl;

    String partnerId;

    String externalId;

    String notes;

    Geo location;

    String registerId;

    CardEntryMode cardEntryMode;

    /**
     * Identifies the payment being topped up; it is set only by the constructor and has no setter.
     */
    String originalPaymentId;

    /**
     * Unlike AuthorizationBuilder, the method is taken from this field rather than fixed to
     * CARD_PRESENT, so leaving it unset gives null.
     */
    ProcessingMethod preferredMethod;

    boolean useSubMerchant;

    public TopUpAuthorizationBuilder(BigDecimal amount, String currencyCode, String originalPaymentId) {
        this.cardEntryMode = CardEntryMode.Standard;

        this.amount = amount;
        this.currencyCode = currencyCode;
        this.originalPaymentId = originalPaymentId;
        this.useSubMerchant = false;
    }

    public TopUpAuthorizationBuilder setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    public TopUpAuthorizationBuilder setPartnerId(String partnerId) {
        this.partnerId = partnerId;
        return this;
    }

    public TopUpAuthorizationBuilder setExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }

    public TopUpAuthorizationBuilder setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    /**
     * Converts the public Geo into the internal model Geo; a null geo clears the location.
     */
    public TopUpAuthorizationBuilder setLocation(final com.torbero.sdk.Geo geo) {
        this.location = geo == null ? null : new Geo(geo.getLatitude(), geo.getLongitude());
        return this;
    }

    public TopUpAuthorizationBuilder setRegisterId(String registerId) {
        this.registerId = registerId;
        return this;
    }

    public TopUpAuthorizationBuilder setCardEntryMode(CardEntryMode cardEntryMode) {
        this.cardEntryMode = cardEntryMode;
        return this;
    }

    public TopUpAuthorizationBuilder setProcessingMethod(ProcessingMethod processingMethod) {
        this.preferredMethod = processingMethod;
        return this;
    }

    public TopUpAuthorizationBuilder onSubMerchant() {
        this.useSubMerchant = true;
        return this;
    }

    /**
     * Installments are set to 0 and gratuity to OFF in the result, since this builder has neither.
     */
    public TransactionParameters build(){
        return new TransactionParamsInternal(this);
    }
}
