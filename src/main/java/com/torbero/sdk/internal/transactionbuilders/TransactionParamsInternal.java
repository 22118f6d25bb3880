/*
 * Holds the finished parameters of one transaction behind the TransactionParameters interface.
 * There is one package-private constructor per builder, and each sets transactionType and copies
 * only that builder's fields. Every other field gets a fixed value: 0 installments,
 * GratuityMode.OFF, Standard card entry, null ids and text, or a fixed processing method. All
 * fields are final except registerId and partnerId, which updateInternalData can overwrite after
 * construction. paymentId is null in every constructor shown.
 */
package com.torbero.sdk.internal.transactionbuilders;

import com.torbero.sdk.CardEntryMode;
import com.torbero.sdk.GratuityMode;
import com.torbero.sdk.ProcessingMethod;
import com.torbero.sdk.TransactionParameters;
import com.torbero.sdk.internal.model.Geo;

import java.math.BigDecimal;

public final class TransactionParamsInternal implements TransactionParameters{
    private final TransactionParameters.TransactionType transactionType;

    private final BigDecimal amount;

    private final String currencyCode;

    private final String callbackUrl;

    private final int installmentsCount;

    private final CardEntryMode cardEntryMode;

    private final GratuityMode gratuityMode;

    /**
     * Left non-final only so that updateInternalData can replace it after the object is built.
     */
    private String registerId;

    private String partnerId;

    private final String externalId;

    private final String notes;

    private final Geo location;

    /**
     * Every constructor sets this to null, so getPaymentId returns null for every object built
     * here.
     */
    private final String paymentId;

    private final String originalPaymentId;

    private final ProcessingMethod preferredMethod;

    private final String orderId;

    private final String reason;

    private final boolean useSubMerchant;

    /**
     * AUTHORIZATION takes amount, currency, card entry mode and the descriptive fields from the
     * builder; it has no original payment, installments or gratuity, and it is fixed to
     * CARD_PRESENT.
     */
    TransactionParamsInternal(AuthorizationBuilder authorizationBuilder) {
        this.transactionType = TransactionType.AUTHORIZATION;
        this.amount = authorizationBuilder.amount;
        this.currencyCode = authorizationBuilder.currencyCode;
        this.callbackUrl = authorizationBuilder.callbackUrl;
        this.installmentsCount = 0;
        this.cardEntryMode = authorizationBuilder.cardEntryMode;
        this.gratuityMode = GratuityMode.OFF;
        this.registerId = authorizationBuilder.registerId;
        this.partnerId = authorizationBuilder.partnerId;
        this.externalId = authorizationBuilder.externalId;
        this.notes = authorizationBuilder.notes;
        this.location = authorizationBuilder.location;
        this.paymentId = null;
        this.originalPaymentId = null;
        this.reason = null;
        this.preferredMethod = ProcessingMethod.CARD_PRESENT;
        this.orderId = null;
        this.useSubMerchant = authorizationBuilder.useSubMerchant;
    }

    /**
     * CAPTURE refers to an earlier payment through originalPaymentId and uses the builder's
     * method, which is null if none was set; it forces Standard card entry and has no register id,
     * external id or notes.
     */
    TransactionParamsInternal(CaptureBuilder captureBuilder) {
        this.transactionType = TransactionType.CAPTURE;
        this.amount = captureBuilder.amount;
        this.currencyCode = captureBuilder.currencyCode;
        this.callbackUrl = captureBuilder.callbackUrl;
        this.installmentsCount = 0;
        this.cardEntryMode = CardEntryMode.Standard;
        this.gratuityMode = GratuityMode.OFF;
        this.registerId = null;
        this.partnerId = captureBuilder.partnerId;
        this.externalId = null;
        this.notes = null;
        this.location = captureBuilder.location;
        this.paymentId = null;
        this.originalPaymentId = captureBuilder.originalPaymentId;
        this.reason = null;
        this.preferredMethod = captureBuilder.preferredMethod;
        this.orderId = null;
        this.useSubMerchant = captureBuilder.useSubMerchant;
    }

    /**
     * CHARGE is the only case that takes installments, gratuity mode and order id from its
     * builder; for example, a ChargeBuilder left at its defaults gives 0 installments and
     * GratuityMode.OFF here.
     */
    TransactionParamsInternal(ChargeBuilder sale) {
        this.transactionType = TransactionType.CHARGE;
        this.amount = sale.amount;
        this.currencyCode = sale.currencyCode;
        this.callbackUrl = sale.callbackUrl;
        this.installmentsCount = sale.installmentsCount;
        this.cardEntryMode = sale.cardEntryMode;
        this.gratuityMode = sale.gratuityMode;
        this.registerId = sale.registerId;
        this.partnerId = sale.partnerId;
        this.externalId = sale.externalId;
        this.notes = sale.notes;
        this.location = sale.location;
        this.paymentId = null;
        this.originalPaymentId = null;
        this.reason = null;
        this.preferredMethod = ProcessingMethod.CARD_PRESENT;
        this.orderId = sale.orderId;
        this.useSubMerchant = sale.useSubMerchant;
    }

    /**
     * REFUND is like CAPTURE, but it also carries the builder's reason.
     */
    TransactionParamsInternal(RefundBuilder refundBuilder) {
        this.transactionType = TransactionType.REFUND;
        this.amount = refundBuilder.amount;
        this.currencyCode = refundBuilder.currencyCode;
        this.callbackUrl = refundBuilder.callbackUrl;
        this.installmentsCount = 0;
        this.cardEntryMode = CardEntryMode.Standard;
        this.gratuityMode = GratuityMode.OFF;
        this.registerId = null;
        this.partnerId = refundBuilder.partnerId;
        this.externalId = null;
        this.notes = null;
        this.location = refundBuilder.location;
        this.paymentId = null;
        this.originalPaymentId = refundBuilder.originalPaymentId;
        this.reason = refundBuilder.reason;
        this.preferredMethod = refundBuilder.preferredMethod;
        this.orderId = null;
        this.useSubMerchant = refundBuilder.useSubMerchant;
    }

    /**
     * RELEASE has no amount in its builder, so the amount becomes BigDecimal.ZERO, the currency
     * becomes null and the method becomes CARD_NOT_PRESENT; notes and reason come from the
     * builder.
     */
    TransactionParamsInternal(ReleaseBuilder releaseBuilder) {
        this.transactionType = TransactionType.RELEASE;
        this.amount = BigDecimal.ZERO;
        this.currencyCode = null;
        this.callbackUrl = releaseBuilder.callbackUrl;
        this.installmentsCount = 0;
        this.cardEntryMode = CardEntryMode.Standard;
        this.gratuityMode = GratuityMode.OFF;
        this.registerId = null;
        this.partnerId = releaseBuilder.partnerId;
        this.externalId = null;
        this.notes = releaseBuilder.notes;
        this.location = releaseBuilder.location;
        this.paymentId = null;
        this.originalPaymentId = releaseBuilder.originalPaymentId;
        this.reason = releaseBuilder.reason;
        this.preferredMethod = ProcessingMethod.CARD_NOT_PRESENT;
        this.orderId = null;
        this.useSubMerchant = releaseBuilder.useSubMerchant;
    }

    /**
     * TOP_UP combines the authorization fields with originalPaymentId and the builder's processing
     * method, which may be null.
     */
    TransactionParamsInternal(TopUpAuthorizationBuilder topUpAuthorizationBuilder) {
        this.transactionType = TransactionType.TOP_UP;
        this.amount = topUpAuthorizationBuilder.amount;
        this.currencyCode = topUpAuthorizationBuilder.currencyCode;
        this.callbackUrl = topUpAuthorizationBuilder.callbackUrl;
        this.installmentsCount = 0;
        this.cardEntryMode = topUpAuthorizationBuilder.cardEntryMode;
        this.gratuityMode = GratuityMode.OFF;
        this.registerId = topUpAuthorizationBuilder.registerId;
        this.partnerId = topUpAuthorizationBuilder.partnerId;
        this.externalId = topUpAuthorizationBuilder.externalId;
        this.notes = topUpAuthorizationBuilder.notes;
        this.location = topUpAuthorizationBuilder.location;
        this.paymentId = null;
        this.originalPaymentId = topUpAuthorizationBuilder.originalPaymentId;
        this.reason = null;
        this.preferredMethod = topUpAuthorizationBuilder.preferredMethod;
        this.orderId = null;
        this.useSubMerchant = topUpAuthorizationBuilder.useSubMerchant;
    }

    /**
     * ACCOUNT_VERIFICATION has a zero amount and no currency like RELEASE, but it keeps the card
     * entry mode, register id, external id and notes from the builder and uses CARD_PRESENT.
     */
    TransactionParamsInternal(VerifyBuilder builder) {
        this.transactionType = TransactionType.ACCOUNT_VERIFICATION;
        this.amount = BigDecimal.ZERO;
        this.currencyCode = null;
        this.callbackUrl = builder.callbackUrl;
        this.installmentsCount = 0;
        this.cardEntryMode = builder.cardEntryMode;
        this.gratuityMode = GratuityMode.OFF;
        this.registerId = builder.registerId;
        this.partnerId = builder.partnerId;
        this.externalId = builder.externalId;
        this.notes = builder.notes;
        this.location = builder.location;
        this.paymentId = null;
        this.originalPaymentId = null;
        this.reason = null;
        this.preferredMethod = ProcessingMethod.CARD_PRESENT;
        this.orderId = null;
        this.useSubMerchant = builder.useSubMerchant;
    }

    @Override
    public TransactionType getTransactionType() {
        return transactionType;
    }

    @Override
    public BigDecimal getAmount() {
        // BigDecimal.ZERO for RELEASE and ACCOUNT_VERIFICATION; in the other cases it is the
        // builder's value, which may be null.
        return amount;
    }

    @Override
    public String getCurrencyCode() {
        // Null for RELEASE and ACCOUNT_VERIFICATION.
        return currencyCode;
    }

    @Override
    public String getCallbackUrl() {
        return callbackUrl;
    }

    @Override
    public int getInstallmentsCount() {
        // Non-zero only for CHARGE, and only when its builder was given a non-zero count.
        return installmentsCount;
    }

    @Override
    public CardEntryMode getCardEntryMode() {
        return cardEntryMode;
    }

    @Override
    public GratuityMode getGratuityMode() {
        return gratuityMode;
    }

    @Override
    public String getRegisterId() {
        return registerId;
    }

    @Override
    public String getPartnerId() {
        return partnerId;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public Geo getLocation() {
        return location;
    }

    @Override
    public String getPaymentId() {
        return paymentId;
    }

    @Override
    public String getOriginalPaymentId() {
        return originalPaymentId;
    }

    @Override
    public String getReason() {
        return reason;
    }

    @Override
    public ProcessingMethod getProcessingMethod() {
        // Fixed for AUTHORIZATION, CHARGE, RELEASE and ACCOUNT_VERIFICATION; for CAPTURE, REFUND
        // and TOP_UP it is the builder's choice and can be null.
        return preferredMethod;
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    /**
     * Replaces both values unconditionally, null included, so the values set through the builder
     * are lost after this call.
     */
    @Override
    public void updateInternalData(final String checkRegisterId, final String checkPartnerId){
        this.registerId = checkRegisterId;
        this.partnerId = checkPartnerId;
    }

    @Override
    public boolean isUseSubMerchant() {
        return this.useSubMerchant;
    }
}
