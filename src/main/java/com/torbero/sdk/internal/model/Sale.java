/*
 * Defines what every sale exposes, plus enums for its status, type and verification method, with
 * helpers that turn them into and out of the API's strings. Several getters take a Merchant
 * argument, so callers must have the merchant at hand to ask about payment type, receipt number,
 * fiscalization or the cash drawer.
 */
package com.torbero.sdk.internal.model;

import com.torbero.sdk.internal.utils.Logger;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A sale as the API knows it. The enum values travel as their lower-case names, e.g. "approved"
 * or "account_verification"; fromString reads them ignoring case and gives null for an unknown
 * or null name.
 */
public interface Sale {

    enum TransactionStatus {
        UNPROCESSABLE,
        PROCESSING,
        APPROVED,
        DECLINED,
        NOT_VALID,
        VOIDED,
        CANCELLED;

        /**
         * Maps null to null and otherwise lower-cases with Locale.US so the result does not depend
         * on the device language, e.g. NOT_VALID becomes "not_valid".
         */
        public static String toString(TransactionStatus status) {
            return status == null ? null : status.name().toLowerCase(Locale.US);
        }

        /**
         * Upper-cases with Locale.US before valueOf; a null status throws inside the try, so it is
         * logged just like an unknown name.
         */
        public static TransactionStatus fromString(String status) {
            try {
                return TransactionStatus.valueOf(status.toUpperCase(Locale.US));
            } catch (Exception e) {
                Logger.ex(0, "Unknown transaction status: " + status, e);
                return null;
            }
        }
    }

    enum TransactionType {
        PURCHASE,
        AUTHORIZATION,
        CAPTURE,
        REFUND,
        ACCOUNT_VERIFICATION,
        VAULT;

        public static String toString(TransactionType type) {
            return type == null ? null : type.name().toLowerCase(Locale.US);
        }

        /**
         * Follows the same scheme as TransactionStatus.fromString, e.g. both "refund" and "Refund"
         * give REFUND.
         */
        public static TransactionType fromString(String type) {
            try {
                return TransactionType.valueOf(type.toUpperCase(Locale.US));
            } catch (Exception e) {
                Logger.ex(0, "Unknown transaction type: " + type, e);
                return null;
            }
        }
    }

    /**
     * Unlike the other enums here, this one has no string helpers and only one value.
     */
    enum SaleType {
        PAYMENT
    }

    /**
     * How the cardholder was verified.
     */
    enum AuthorizationType {
        PIN,
        SIGNATURE,
        ON_DEVICE,
        NO_CVM;

        public static String toString(AuthorizationType type) {
            return type == null ? null : type.name().toLowerCase(Locale.US);
        }

        /**
         * "no_cvm" reads as NO_CVM, while an empty string fails valueOf and gives null.
         */
        public static AuthorizationType fromString(String type) {
            try {
                return AuthorizationType.valueOf(type.toUpperCase(Locale.US));
            } catch (Exception e) {
                Logger.ex(0, "Unknown authorization type: " + type, e);
                return null;
            }
        }
    }

    String getId();

    String getAmount();

    BigDecimal getTotal();

    BigDecimal getGratuity();

    Date getCreatedAt();

    Calendar getCreatedAtCalendar();

    SaleType getType();

    TransactionType getTransactionType();

    TransactionStatus getTransactionStatus();

    AuthorizationType getAuthorizationType();

    CardInfo getCardInfo();

    Signature getSignature();

    Customer getCustomer();

    String getReceiptNumber(Merchant merchant);

    String getReceiptUrl();

    String getUserId();

    long getIndex();

    boolean isOffline();

    boolean isFullyLoaded();

    boolean isApproved();

    boolean isRefunded();

    boolean isCopyOfRefundedSale();

    String getRelatedSaleId();

    Sale getRelatedSale();

    boolean isFiscalizable(Merchant merchant);

    FiscalizationInfo getFiscalizationInfo();

    PaymentType getPaymentType(Merchant merchant);

    String getPaymentTypeCode(Merchant merchant);

    boolean isPaymentType(Merchant merchant, String paymentTypeCode);

    boolean shouldOpenCashDrawer(Merchant merchant);

    List<PriceModification> getPriceModifications();

    String getPriceBookLabel();

    String getRevenueCenterId();

    String getExternalId();

    /**
     * setExternalId and setNotes are the only setters here, so these two fields are the only ones
     * callers can change through this interface.
     */
    void setExternalId(String externalId);

    String getNotes();

    void setNotes(String notes);
}
