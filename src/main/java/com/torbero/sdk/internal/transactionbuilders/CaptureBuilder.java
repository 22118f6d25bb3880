/*
 * Collects the settings for a capture against an earlier payment and turns them into CAPTURE
 * parameters through TransactionParamsInternal. The amount, currency and original payment id come
 * from the constructor and the rest come from chained setters. preferredMethod stays null unless
 * setProcessingMethod is called.
 */
package com.torbero.sdk.internal.transactionbuilders;

import com.torbero.sdk.ProcessingMethod;
import com.torbero.sdk.TransactionParameters;
import com.torbero.sdk.internal.model.Geo;

import java.math.BigDecimal;

public final class CaptureBuilder {
    BigDecimal amount;

    String currencyCode;

    String callbackUrl;

    String partnerId;

    String originalPaymentId;

    Geo location;

    /**
     * Null by default; the built parameters carry it as is.
     */
    ProcessingMethod preferredMethod;

    boolean useSubMerchant;

    public CaptureBuilder(BigDecimal amount, String currencyCode, String originalPaymentId) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.originalPaymentId = originalPaymentId;
        this.useSubMerchant = false;
    }

    public CaptureBuilder setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
        return this;
    }

    public CaptureBuilder setPartnerId(String partnerId) {
        this.partnerId = partnerId;
        return this;
    }

    /**
     * Converts the public Geo into the internal model Geo; a null geo clears the location.
     */
    public CaptureBuilder setLocation(final com.torbero.sdk.Geo geo) {
        this.location = geo == null ? null : new Geo(geo.getLatitude(), geo.getLongitude());
        return this;
    }

    public CaptureBuilder setProcessingMethod(ProcessingMethod processingMethod) {
        this.preferredMethod = processingMethod;
        return this;
    }

    public CaptureBuilder onSubMerchant() {
        this.useSubMerchant = true;
        return this;
    }

    /**
     * Card entry mode becomes Standard, and register id, external id and notes become null in the
     * result.
     */
    public TransactionParameters build(){
        return new TransactionParamsInternal(this);
    }
}
