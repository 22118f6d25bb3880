/*
 * Collects the settings for releasing an earlier payment and turns them into RELEASE parameters
 * through TransactionParamsInternal. The builder has no amount or currency. The built object
 * therefore has an amount of BigDecimal.ZERO, a null currency and CARD_NOT_PRESENT as its method.
 */
package com.torbero.sdk.internal.transactionbuilders;

import com.torbero.sdk.TransactionParameters;
import com.torbero.sdk.internal.model.Geo;

 public final class ReleaseBuilder {
    String callbackUrl;

    String partnerId;

    String notes;

    Geo location;

    String originalPaymentId;

    String reason;

    boolean useSubMerchant;

    /**
     * Only the original payment id is required; every other field stays null or false until its
     * setter runs.
     */
    public ReleaseBuilder(String originalPaymentId) {
        this.originalPaymentId = originalPaymentId;
        this.useSubMerchant = false;
    }

    public ReleaseBuilder setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    public ReleaseBuilder setPartnerId(String partnerId) {
        this.partnerId = partnerId;
        return this;
    }

    public ReleaseBuilder setNotes(String notes) {
        this.notes = notes;
        return this;
    }

    /**
     * Converts the public Geo into the internal model Geo; a null geo clears the location.
     */
    public ReleaseBuilder setLocation(final com.torbero.sdk.Geo geo) {
        this.location = geo == null ? null : new Geo(geo.getLatitude(), geo.getLongitude());
        return this;
    }

    public ReleaseBuilder setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public ReleaseBuilder onSubMerchant() {
        this.useSubMerchant = true;
        return this;
    }

    public TransactionParameters build(){
        return new TransactionParamsInternal(this);
    }
}
