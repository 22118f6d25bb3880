/*
 * Holds one card payment record and answers the shared Sale queries about it, so sale-handling
 * code can treat it like other sales. Amounts are kept as decimal strings and parsed into
 * BigDecimal on each call, and status, transaction type and verification method are kept as
 * strings that go through their enum helpers on every get and set. exportPayment turns the record
 * into the public com.torbero.sdk.Payment object for a caller-supplied currency. The Parcel
 * constructor and writeToParcel carry the record between Android components and must read and
 * write fields in the same order.
 */
package com.torbero.sdk.internal.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class Payment implements Sale, Parcelable {

    /**
     * Removes every '.' from the amount string without padding or rounding, e.g. "12.50" becomes
     * "1250"; the digits returned are exactly those left in the stored string.
     */
    public String getAmountInFiveByFivePaymentGatewayFormat() {
        return amount.replace(String.valueOf('.'), "");
    }

    @Override
    public String getAmount() {
        return amount;
    }

    public Payment setAmount(String amount) {
        this.amount = amount;
        return this;
    }

    public String getPaymentTypeId() {
        return paymentTypeId;
    }

    public Payment setPaymentTypeId(String paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
        return this;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public Calendar getCreatedAtCalendar() {
        // A missing timestamp yields null instead of a calendar, so callers must check before use.
        if (createdAt == null) {
            return null;
        }
        // A new calendar in the default time zone is built on each call, so changing it does not
        // touch createdAt.
        Calendar c = Calendar.getInstance();
        c.setTime(createdAt);
        return c;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Calendar getUpdatedAtCalendar() {
        if (updatedAt == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(updatedAt);
        return c;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * The status string is converted on every call, so setStatus and this getter are the only
     * places the enum and its stored form meet.
     */
    public TransactionStatus getStatus() {
        return TransactionStatus.fromString(status);
    }

    public void setStatus(final TransactionStatus status) {
        this.status = TransactionStatus.toString(status);
    }

    @Override
    public TransactionType getTransactionType() {
        return TransactionType.fromString(transactionType);
    }

    public void setTransactionType(final TransactionType transactionType) {
        this.transactionType = TransactionType.toString(transactionType);
    }

    @Override
    public String getId() {
        return id;
    }

    public Payment setId(String id) {
        this.id = id;
        return this;
    }

    /**
     * Creates and stores an empty list on first access, so items added to the returned list are
     * kept and the static code helpers below never see null.
     */
    public List<Transaction> getTransactions() {
        if (transactions == null) {
            transactions = new ArrayList<>();
        }
        return transactions;
    }

    public Payment setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
        return this;
    }

    public String getRegisterId() {
        return registerId;
    }

    public void setRegisterId(String registerId) {
        this.registerId = registerId;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public void setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
    }

    @Override
    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    /**
     * Creates and stores an empty Signature when none is set, so this getter, and therefore
     * writeToParcel and exportPayment, never see null.
     */
    @Override
    public Signature getSignature() {
        if (signature == null) {
            signature = new Signature();
        }
        return signature;
    }

    public void setSignature(Signature signature) {
        this.signature = signature;
    }

    /**
     * The merchant argument is ignored; the receipt number is the stored rrn.
     */
    @Override
    public String getReceiptNumber(Merchant merchant) {
        return rrn;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    @Override
    public String getReceiptUrl() {
        return receiptUrl;
    }

    public void setReceiptUrl(String receiptUrl) {
        this.receiptUrl = receiptUrl;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Geo getGeo() {
        return geo;
    }

    public void setGeo(Geo geo) {
        this.geo = geo;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    /**
     * Unlike getTransactions, a missing list gives a new empty list that is not stored, so items
     * added to it are lost.
     */
    public List<PmsRequestData> getPmsRequestsData() {
        return pmsRequestsData != null ? pmsRequestsData : new ArrayList<PmsRequestData>();
    }

    public void setDccInfo(DCCInfo dccInfo) {
        this.dccInfo = dccInfo;
    }

    public DCCInfo getDccInfo() {
        return dccInfo != null ? dccInfo : null;
    }

    @Override
    public String toString() {
        return getId() + " " + getAmount();
    }

    /**
     * Reads only the first transaction; returns null when the payment is null or has no
     * transactions.
     */
    public static String getProcessingCode(Payment p) {
        return p != null && p.getTransactions() != null && !p.getTransactions().isEmpty() ?
          p.getTransactions().get(0).getProcessingCode() : null;
    }

    /**
     * Same rule as getProcessingCode: the first transaction's approval code, or null.
     */
    public static String getAuthorizationCode(Payment p) {
        return p != null && p.getTransactions() != null && !p.getTransactions().isEmpty()
          ? p.getTransactions().get(0).getApprovalCode() : null;
    }

    @Override
    public TransactionStatus getTransactionStatus() {
        return getStatus();
    }

    /**
     * This type always answers as an online sale with index 0 and is never a copy of a refunded
     * sale.
     */
    @Override
    public boolean isOffline() {
        return false;
    }

    /**
     * Reports originalPaymentId as the related id, while getRelatedSale below returns null, so
     * callers get the id but never the object.
     */
    @Override
    public String getRelatedSaleId() {
        return getOriginalPaymentId();
    }

    /**
     * Parses amount on each call; the string must be a valid decimal, or the BigDecimal
     * constructor throws.
     */
    @Override
    public BigDecimal getTotal() {
        return new BigDecimal(getAmount());
    }

    @Override
    public long getIndex() {
        return 0;
    }

    /**
     * A payment counts as fully loaded once a receipt URL is present, whatever else is set.
     */
    @Override
    public boolean isFullyLoaded() {
        return receiptUrl != null;
    }

    @Override
    public boolean isCopyOfRefundedSale() {
        return false;
    }

    @Override
    public SaleType getType() {
        return SaleType.PAYMENT;
    }

    @Override
    public AuthorizationType getAuthorizationType() {
        return getCustomerVerificationMethod();
    }

    @Override
    public boolean isFiscalizable(final Merchant merchant) {
        return false;
    }

    /**
     * Resolves the stored id through the merchant's payment types; merchant must not be null.
     */
    @Override
    public PaymentType getPaymentType(Merchant merchant) {
        return merchant.getPaymentTypeForId(getPaymentTypeId());
    }

    @Override
    public String getPaymentTypeCode(Merchant merchant) {
        PaymentType pt = merchant.getPaymentTypeForId(getPaymentTypeId());
        return pt == null ? null : pt.getCode();
    }

    /**
     * A null or empty code returns false before any lookup; otherwise the type found for this
     * payment must exist and its code must match exactly.
     */
    @Override
    public boolean isPaymentType(Merchant merchant, String paymentTypeCode) {
        if (TextUtils.isEmpty(paymentTypeCode)) {
            return false;
        } else {
            PaymentType pt = merchant.getPaymentTypeForId(getPaymentTypeId());
            return pt != null && pt.getCode().equals(paymentTypeCode);
        }
    }

    @Override
    public boolean shouldOpenCashDrawer(Merchant merchant) {
        PaymentType pt = merchant.getPaymentTypeForId(getPaymentTypeId());
        return pt != null && pt.shouldOpenCashDrawer();
    }

    /**
     * Returns a new empty list on each call, so changes to it are not kept.
     */
    @Override
    public List<PriceModification> getPriceModifications() {
        return new ArrayList<>();
    }

    @Override
    public Customer getCustomer() {
        return customer;
    }

    @Override
    public FiscalizationInfo getFiscalizationInfo() {
        return null;
    }

    public String getPaymentCallbackUrl() {
        return paymentCallbackUrl;
    }

    public void setPaymentCallbackUrl(String paymentCallbackUrl) {
        this.paymentCallbackUrl = paymentCallbackUrl;
    }

    @Override
    public String getPriceBookLabel() {
        return null;
    }

    @Override
    public String getRevenueCenterId() {
        return null;
    }

    @Override
    public String getExternalId() {
        return externalId;
    }

    @Override
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    @Override
    public String getNotes() {
        return notes;
    }

    @Override
    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * A null stored value maps to null, which exportPayment turns into AuthorizationType.NONE.
     */
    public AuthorizationType getCustomerVerificationMethod() {
        return cvm != null ? AuthorizationType.fromString(cvm) : null;
    }

    public void setCustomerVerificationMethod(final AuthorizationType cvm) {
        if (cvm != null) {
            this.cvm = AuthorizationType.toString(cvm);
        } else {
            this.cvm = null;
        }
    }

    public String getEntryMode() {
        return entryMode;
    }

    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    @Override
    public Payment getRelatedSale() {
        return null;
    }

    public String getOriginalPaymentId() {
        return originalPaymentId;
    }

    public void setOriginalPaymentId(final String originalPaymentId) {
        this.originalPaymentId = originalPaymentId;
    }

    @Override
    public boolean isApproved() {
        return getStatus() == TransactionStatus.APPROVED;
    }

    /**
     * True when nothing is left to refund on a non-zero payment: amount "10.00" with refundable
     * "0.00" gives true, and amount "0" gives false. compareTo ignores scale, so "0" and "0.00"
     * both count as zero; both strings must parse.
     */
    @Override
    public boolean isRefunded() {
        return getDecimalRefundableAmount().compareTo(new BigDecimal(0)) == 0 && getTotal().compareTo(new BigDecimal(0)) != 0;
    }

    /**
     * Captured means the capturable amount compares equal to zero, e.g. "0.00"; the string must
     * parse.
     */
    public boolean isCaptured() {
        return getDecimalCapturableAmount().compareTo(new BigDecimal(0)) == 0;
    }

    public BigDecimal getDecimalAmount() {
        return new BigDecimal(amount);
    }

    public String getRefundableAmount() {
        return refundableAmount;
    }

    public void setRefundableAmount(final String amount) {
        refundableAmount = amount;
    }

    public void setCapturableAmount(final String amount) {
        capturableAmount = amount;
    }

    public void setTopupableAmount(final String amount) {
        topupableAmount = amount;
    }

    public String getCapturableAmount() {
        return capturableAmount;
    }

    public String getTopupableAmount() {
        return topupableAmount;
    }

    /**
     * These three parse their string on each call and throw when it is null or not numeric.
     */
    public BigDecimal getDecimalRefundableAmount() {
        return new BigDecimal(refundableAmount);
    }

    public BigDecimal getDecimalCapturableAmount() {
        return new BigDecimal(capturableAmount);
    }

    public BigDecimal getDecimalTopupableAmount() {
        return new BigDecimal(topupableAmount);
    }

    public boolean isTopupable() {
        return isTopupable(getDecimalTopupableAmount());
    }

    /**
     * Strictly positive only: "0.01" gives true, while "0" or a negative value gives false.
     * BigDecimal.compareTo returns -1, 0 or 1, so the equality test holds.
     */
    public static boolean isRefundable(BigDecimal refundableAmount) {
        return refundableAmount.compareTo(new BigDecimal(0)) == 1;
    }

    public static boolean isCapturable(BigDecimal capturableAmount) {
        return capturableAmount.compareTo(new BigDecimal(0)) == 1;
    }

    public static boolean isTopupable(BigDecimal topupableAmount) {
        return topupableAmount.compareTo(new BigDecimal(0)) == 1;
    }

    public String getCardScheme() {
        return cardScheme;
    }

    public void setCardScheme(final String cardScheme) {
        this.cardScheme = cardScheme;
    }

    /**
     * A missing count reads as 0.
     */
    public int getInstallmentCount() {
        return installmentCount == null ? 0 : installmentCount;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(final String roomNumber) {
        this.roomNumber = roomNumber;
    }

    @Override
    public BigDecimal getGratuity() {
        return gratuity;
    }

    public void setGratuity(BigDecimal gratuity) {
        this.gratuity = gratuity;
    }

    /**
     * The subtotal is stored in netAmount; the two names refer to the same value.
     */
    public BigDecimal getSubtotal() {
        return netAmount;
    }

    public void setSubtotal(BigDecimal subtotal) {
        netAmount = subtotal;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    private String paymentTypeId;
    private String id;
    private String registerId;
    private String invoiceId;
    private String amount;
    private String rrn;
    private String tid;
    private String mid;
    private String receiptUrl;
    private Date createdAt;
    private Date updatedAt;
    private Signature signature;
    private CardInfo cardInfo;
    private String status;
    private String transactionType;
    private String userId;
    private Geo geo;
    private String partnerId;
    private String paymentCallbackUrl;
    private String externalId;
    private String cvm;
    private String entryMode;
    private String notes;
    private Customer customer;
    private String cardScheme;
    private String orderId;

    /**
     * Gson maps this list from the JSON key pmsRequests, not from the field name.
     */
    @SerializedName("pmsRequests")
    private List<PmsRequestData> pmsRequestsData;
    private DCCInfo dccInfo;

    private List<Transaction> transactions;
    private String originalPaymentId;

    private String refundableAmount;
    private String capturableAmount;

    private String topupableAmount;
    private Integer installmentCount;
    private String roomNumber;
    private BigDecimal gratuity;
    private BigDecimal netAmount;

    /**
     * A new payment starts as PROCESSING, stored as its string form, until a status is set.
     */
    public Payment() {
        setStatus(TransactionStatus.PROCESSING);
    }

    /**
     * Builds a new public payment from this record; the currency comes only from the argument.
     * Throws IllegalArgumentException for unlisted transaction types or statuses, and fails if
     * amount, refundableAmount or capturableAmount do not parse.
     */
    public com.torbero.sdk.Payment exportPayment(final String currency) {

        com.torbero.sdk.Payment outPayment = new com.torbero.sdk.Payment();

        outPayment.setId(getId());
        // The amount string is parsed here, so an unparseable amount stops the export before any
        // mapping.
        outPayment.setAmount(new BigDecimal(getAmount()));
        outPayment.setCurrency(currency);
        outPayment.setRrn(rrn);
        outPayment.setMid(getMid());
        outPayment.setTid(getTid());
        outPayment.setExternalId(getExternalId());
        outPayment.setReceiptUrl(getReceiptUrl());

        // Map Sale fields to Payment fields
        switch (getTransactionType()) {
            // Only these six types are exported; any other value reaches default and throws, so a
            // new TransactionType needs a case here.
            case AUTHORIZATION:
                outPayment.setType(com.torbero.sdk.Payment.Type.AUTHORIZATION);
                break;
            case CAPTURE:
                outPayment.setType(com.torbero.sdk.Payment.Type.CAPTURE);
                break;
            case PURCHASE:
                outPayment.setType(com.torbero.sdk.Payment.Type.PURCHASE);
                break;
            case REFUND:
                outPayment.setType(com.torbero.sdk.Payment.Type.REFUND);
                break;
            case ACCOUNT_VERIFICATION:
                outPayment.setType(com.torbero.sdk.Payment.Type.ACCOUNT_VERIFICATION);
                break;
            case VAULT:
                outPayment.setType(com.torbero.sdk.Payment.Type.VAULT);
                break;
            default:
                throw new IllegalArgumentException("Transaction type " + getTransactionType() + " not supported.");
        }

        // Statuses not listed here reach default and throw, so the export fails instead of
        // guessing a status.
        switch (getTransactionStatus()) {
            case UNPROCESSABLE:
                outPayment.setStatus(com.torbero.sdk.Payment.Status.UNPROCESSABLE);
                break;
            case PROCESSING:
                outPayment.setStatus(com.torbero.sdk.Payment.Status.PROCESSING);
                break;
            case APPROVED:
                outPayment.setStatus(com.torbero.sdk.Payment.Status.APPROVED);
                break;
            case DECLINED:
                outPayment.setStatus(com.torbero.sdk.Payment.Status.DECLINED);
                break;
            case NOT_VALID:
                outPayment.setStatus(com.torbero.sdk.Payment.Status.NOT_VALID);
                break;
            case VOIDED:
                outPayment.setStatus(com.torbero.sdk.Payment.Status.VOIDED);
                break;
            case CANCELLED:
                outPayment.setStatus(com.torbero.sdk.Payment.Status.CANCELLED);
                break;
            default:
                throw new IllegalArgumentException("Transaction status " + getTransactionStatus() + " not supported.");
        }

        AuthorizationType cvm = getAuthorizationType();
        // A missing verification method is exported as NONE, the same as NO_CVM and any unlisted
        // value.
        if (cvm == null) {
            outPayment.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.NONE);
        } else {
            switch (cvm) {
                case PIN:
                    outPayment.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.PIN);
                    break;
                case SIGNATURE:
                    outPayment.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.SIGNATURE);
                    break;
                // The internal ON_DEVICE name maps to DEVICE in the public enum.
                case ON_DEVICE:
                    outPayment.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.DEVICE);
                    break;
                case NO_CVM:
                    outPayment.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.NONE);
                    break;
                default:
                    outPayment.setAuthorizationType(com.torbero.sdk.Payment.AuthorizationType.NONE);
                    break;
            }
        }

        // Both codes come from the first transaction only and are null when there are none.
        outPayment.setProcessingCode(getProcessingCode(this));
        outPayment.setAuthorizationCode(getAuthorizationCode(this));
        outPayment.setPaymentCallbackUrl(getPaymentCallbackUrl());

        // Map card fields
        CardInfo cardInfo = getCardInfo();
        // Card fields are copied only when card info is set; otherwise they stay at whatever the
        // new public object starts with.
        if (cardInfo != null) {
            outPayment.setCardholderName(cardInfo.getCardholderName());
            outPayment.setCardDigits(cardInfo.getDigits());
            outPayment.setCardType(CardInfo.CardType.toString(cardInfo.getType()));
            outPayment.setCardTypeName(cardInfo.getTypeName());
        }

        Geo geo = getGeo();
        if (geo != null) {
            outPayment.setGeo(geo.exportGeo());
        }

        DCCInfo dccInfo = getDccInfo();
        if (dccInfo != null) {
            // The same DCCInfo object is passed on, so both payments refer to one instance.
            outPayment.setDccInfo(dccInfo);
        }

        outPayment.setCreatedAt(getCreatedAt());
        // Both amounts go through the parsing getters, so null refundable or capturable strings
        // make the export throw here.
        outPayment.setRefundableAmount(getDecimalRefundableAmount());
        outPayment.setCapturableAmount(getDecimalCapturableAmount());
        outPayment.setGratuity(getGratuity());
        outPayment.setSubtotal(getSubtotal());
        // Each customer field is null when no customer is attached; these are assigned directly
        // instead of through setters.
        outPayment.customerId = getCustomer() != null ? getCustomer().getId() : null;
        outPayment.customerName = getCustomer() != null ? getCustomer().getCustomerLabel() : null;
        outPayment.customerEmail = getCustomer() != null ? getCustomer().getEmail() : null;
        outPayment.customerUpdatedAt = getCustomer() != null ? getCustomer().getUpdatedAt() : null;
        // getSignature never returns null, so the check always passes and the URL is whatever the
        // signature holds, possibly null.
        outPayment.setSignatureUrl(getSignature() != null ? getSignature().getFileUrl() : null);

        return outPayment;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a field added to one must be
     * added at the same position in the other. externalId appears twice in both sequences, and the
     * second read overwrites the first with the same value.
     */
    protected Payment(Parcel in) {
        setId(in.readString());
        setAmount(in.readString());
        setMid(in.readString());
        setTid(in.readString());
        setPaymentTypeId(in.readString());
        setRegisterId(in.readString());
        setInvoiceId(in.readString());
        setRrn(in.readString());
        status = in.readString();
        transactionType = in.readString();
        // A fresh list is set first because readList appends into the list it is given.
        setTransactions(new ArrayList<Transaction>());
        in.readList(getTransactions(), Transaction.class.getClassLoader());
        setCardInfo((CardInfo) in.readParcelable(CardInfo.class.getClassLoader()));
        setSignature((Signature) in.readParcelable(Signature.class.getClassLoader()));
        setReceiptUrl(in.readString());
        setUserId(in.readString());
        setGeo((Geo) in.readParcelable(Geo.class.getClassLoader()));
        setPartnerId(in.readString());
        setPaymentCallbackUrl(in.readString());
        setExternalId(in.readString());
        cvm = in.readString();
        setEntryMode(in.readString());
        originalPaymentId = in.readString();
        refundableAmount = in.readString();
        capturableAmount = in.readString();
        topupableAmount = in.readString();
        externalId = in.readString();
        notes = in.readString();
        customer = in.readParcelable(Customer.class.getClassLoader());
        cardScheme = in.readString();
        // The count travels as a string so that null survives the round trip; a non-null value is
        // parsed back with Integer.valueOf.
        String t = in.readString();
        installmentCount = t == null ? null : Integer.valueOf(t);
        roomNumber = in.readString();
        pmsRequestsData = new ArrayList<>();
        in.readList(pmsRequestsData, PmsRequestData.class.getClassLoader());
        setDccInfo((DCCInfo) in.readParcelable(DCCInfo.class.getClassLoader()));
        // A null or empty string restores a null gratuity; anything else is parsed as a decimal.
        String g = in.readString();
        gratuity = TextUtils.isEmpty(g) ? null : new BigDecimal(g);
        String n = in.readString();
        netAmount = TextUtils.isEmpty(n) ? null : new BigDecimal(n);
        orderId = in.readString();
        // Dates are sent as Serializable values; the casts match the Date objects written by
        // writeToParcel.
        setCreatedAt((Date) in.readSerializable());
        setUpdatedAt((Date) in.readSerializable());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses getters for some fields; getTransactions and getSignature store an empty list or
        // Signature on this object as a side effect when they were unset.
        dest.writeString(getId());
        dest.writeString(getAmount());
        dest.writeString(getMid());
        dest.writeString(getTid());
        dest.writeString(getPaymentTypeId());
        dest.writeString(getRegisterId());
        dest.writeString(getInvoiceId());
        dest.writeString(rrn);
        dest.writeString(status);
        dest.writeString(transactionType);
        dest.writeList(getTransactions());
        dest.writeParcelable(cardInfo, 0);
        dest.writeParcelable(getSignature(), 0);
        dest.writeString(getReceiptUrl());
        dest.writeString(getUserId());
        dest.writeParcelable(getGeo(), 0);
        dest.writeString(getPartnerId());
        dest.writeString(getPaymentCallbackUrl());
        dest.writeString(getExternalId());
        dest.writeString(cvm);
        dest.writeString(getEntryMode());
        dest.writeString(originalPaymentId);
        dest.writeString(refundableAmount);
        dest.writeString(capturableAmount);
        dest.writeString(topupableAmount);
        dest.writeString(externalId);
        dest.writeString(notes);
        dest.writeParcelable(customer, 0);
        dest.writeString(cardScheme);
        // Numbers are written as strings so a null value is kept distinct from zero.
        dest.writeString(installmentCount == null ? null : installmentCount.toString());
        dest.writeString(roomNumber);
        dest.writeList(pmsRequestsData);
        dest.writeParcelable(dccInfo, 0);
        // BigDecimal values go out through toString and are parsed back by the Parcel constructor.
        dest.writeString(gratuity == null ? null : gratuity.toString());
        dest.writeString(netAmount == null ? null : netAmount.toString());
        dest.writeString(orderId);
        dest.writeSerializable(getCreatedAt());
        dest.writeSerializable(getUpdatedAt());
    }

    /**
     * Android looks up this static CREATOR to rebuild payments from a Parcel; it delegates to the
     * Parcel constructor.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    /**
     * Returns 0, reporting no file descriptors among the flattened contents.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
