/*
 * Gathers the optional inputs of an account verification through chained setters, each returning
 * this, and hands the whole builder to TransactionParamsInternal in build(). The fields stay
 * package-private so that class, being in the same package, can read them directly.
 */
package com.torbero.sdk.internal.transactionbuilders;

import com.torbero.sdk.CardEntryMode;
import com.torbero.sdk.TransactionParameters;
import com.torbero.sdk.internal.model.Geo;

/**
 * Collects account verification inputs. build() maps them to an ACCOUNT_VERIFICATION with zero
 * amount, no currency and CARD_PRESENT processing.
 */
public final class VerifyBuilder {
    String callbackUrl;

    String partnerId;

    String externalId;

    String notes;

    Geo location;

    String registerId;

    CardEntryMode cardEntryMode;

    boolean useSubMerchant;

    /**
     * Defaults are standard card entry and the main merchant rather than a sub-merchant; every
     * other field starts null.
     */
    public VerifyBuilder() {
        this.cardEntryMode = CardEntryMode.Standard;
        this.useSubMerchant = false;
    }

    public VerifyBuilder setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    public VerifyBuilder setPartnerId(String partnerId) {
        this.partnerId = partnerId;
        return this;
    }

    public VerifyBuilder setExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }

    public VerifyBuilder setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    public VerifyBuilder setLocation(final com.torbero.sdk.Geo geo) {
        // Copies the public Geo into the internal model type; passing null clears any location set
        // earlier.
        this.location = geo == null ? null : new Geo(geo.getLatitude(), geo.getLongitude());
        return this;
    }

    public VerifyBuilder setRegisterId(String registerId) {
        this.registerId = registerId;
        return this;
    }

    public VerifyBuilder setCardEntryMode(CardEntryMode cardEntryMode) {
        this.cardEntryMode = cardEntryMode;
        return this;
    }

    /**
     * There is no way to set this back to false on the same builder.
     */
    public VerifyBuilder onSubMerchant() {
        this.useSubMerchant = true;
        return this;
    }

    public TransactionParameters build(){
        return new TransactionParamsInternal(this);
    }
}
