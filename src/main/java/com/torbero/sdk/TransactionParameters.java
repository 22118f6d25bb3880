/*
 * Describes a payment transaction as a read-only set of values: amount, currency, type,
 * identifiers, gratuity, location, card entry and processing options, plus one mutator that stores
 * a transaction id and a signature. Instances come from the nested Builder, whose static factories
 * fix the kind of transaction and return a type-specific builder seeded with the arguments that
 * kind requires.
 */
package com.torbero.sdk;

import com.torbero.sdk.internal.model.Geo;
import com.torbero.sdk.internal.transactionbuilders.AuthorizationBuilder;
import com.torbero.sdk.internal.transactionbuilders.CaptureBuilder;
import com.torbero.sdk.internal.transactionbuilders.ChargeBuilder;
import com.torbero.sdk.internal.transactionbuilders.RefundBuilder;
import com.torbero.sdk.internal.transactionbuilders.ReleaseBuilder;
import com.torbero.sdk.internal.transactionbuilders.TopUpAuthorizationBuilder;
import com.torbero.sdk.internal.transactionbuilders.VerifyBuilder;

import java.math.BigDecimal;

/**
 * This interface stores parameters for a transaction.
 */
public interface TransactionParameters {

    /**
     * Kind of operation a parameter set describes, read back through getTransactionType.
     */
    enum TransactionType {
        CHARGE,
        REFUND,
        AUTHORIZATION,
        TOP_UP,
        RELEASE,
        CAPTURE,
        ACCOUNT_VERIFICATION
    }

    /**
     * Entry point for building parameters: each factory takes only what its operation needs, so
     * release needs just a payment id and verify needs nothing at all.
     */
    class Builder {

        public static ChargeBuilder charge(final BigDecimal amount, final String currencyCode) {
            return new ChargeBuilder(amount, currencyCode);
        }

        /**
         * Refunds, top-ups and captures take the paymentID of an earlier transaction in addition
         * to amount and currency.
         */
        public static RefundBuilder refund(final BigDecimal amount,
                                    final String currencyCode,
                                    final String paymentID) {
            return new RefundBuilder(amount, currencyCode, paymentID);
        }

        public static AuthorizationBuilder authorize(
                final BigDecimal amount, final String currencyCode) {
            return new AuthorizationBuilder(amount, currencyCode);
        }

        public static TopUpAuthorizationBuilder topUpAuthorization(final BigDecimal amount,
                                                final String currencyCode,
                                                final String paymentID) {
            return new TopUpAuthorizationBuilder(amount, currencyCode, paymentID);
        }

        public static CaptureBuilder capture(final BigDecimal amount,
                                             final String currencyCode,
                                             final String paymentID) {
            return new CaptureBuilder(amount, currencyCode, paymentID);
        }

        public static ReleaseBuilder release(final String paymentID) {
            return new ReleaseBuilder(paymentID);
        }

        public static VerifyBuilder verify() {
            return new VerifyBuilder();
        }
    }

    /**
     * Merchant routing values: partner and register ids, and whether the transaction goes through
     * a sub-merchant.
     */
    String getPartnerId();
    String getRegisterId();
    boolean isUseSubMerchant();

    BigDecimal getAmount();
    String getCurrencyCode();
    TransactionType getTransactionType();
    String getExternalId();
    String getOrderId();
    String getPaymentId();
    String getOriginalPaymentId();
    GratuityMode getGratuityMode();
    String getNotes();
    Geo getLocation();
    CardEntryMode getCardEntryMode();
    ProcessingMethod getProcessingMethod();
    String getCallbackUrl();
    int getInstallmentsCount();
    String getReason();

    /**
     * The only mutator here: records a transaction id and a signature alongside the
     * builder-supplied values.
     */
    void updateInternalData(final String trxId, final String signature);

}
