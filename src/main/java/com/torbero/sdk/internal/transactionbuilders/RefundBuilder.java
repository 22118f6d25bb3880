/*
 * Collects the settings for a refund of an earlier payment and turns them into REFUND parameters
 * through TransactionParamsInternal. The amount, currency and original payment id are fixed in the
 * constructor. A reason, processing method, location, callback, partner id and sub-merchant flag
 * can be added by chained setters.
 */
package com.torbero.sdk.internal.transactionbuilders;

import com.torbero.sdk.ProcessingMethod;
import com.torbero.sdk.TransactionParameters;
import com.torbero.sdk.internal.model.Geo;

import java.math.BigDecimal;

public final class RefundBuilder {
    BigDecimal amount;

    String currencyCode;

    String callbackUrl;

    String partnerId;

    Geo location;

    String originalPaymentId;

    String reason;

    /**
     * Null unless setProcessingMethod is called; the REFUND parameters keep that null.
     */
    ProcessingMethod preferredMethod;

    boolean useSubMerchant;

    public RefundBuilder(BigDecimal amount, String currencyCode, String originalPaymentId) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.originalPaymentId = originalPaymentId;
        this.useSubMerchant = false;
    }

    public RefundBuilder setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    public RefundBuilder setPartnerId(String partnerId) {
        this.partnerId = partnerId;
        return this;
    }

    /**
     * Converts the public Geo into the internal model Geo; a null geo clears the location.
     */
    public RefundBuilder setLocation(final com.torbero.sdk.Geo geo) {
        this.location = geo == null ? null : new Geo(geo.getLatitude(), geo.getLongitude());
        return this;
    }

    public RefundBuilder setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public RefundBuilder setProcessingMethod(ProcessingMethod processingMethod) {
        this.preferredMethod = processingMethod;
        return this;
    }

    public RefundBuilder onSubMerchant() {
        this.useSubMerchant = true;
        return this;
    }

    /**
     * The result has Standard card entry and no register id, external id or notes.
     */
    public TransactionParameters build(){
        return new TransactionParamsInternal(this);
    }
}
