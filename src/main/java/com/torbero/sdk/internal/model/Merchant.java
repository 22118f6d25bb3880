/*
 * Holds one merchant's account data as received from the server and answers the app's questions
 * about what that merchant may do. Answers come from four sources: plain fields, the lowercase
 * feature-name list, the country code, and the clientMetadata JSON string, which is parsed again
 * on every metadata-based call using the transient Gson instance set through setGson. The resolved
 * locale and the amount view config are computed lazily and cached in transient fields.
 * updateDataFromServer copies fresh server data in and clears both caches so they are rebuilt on
 * next use. registerGsonMerchantTypeAdapters must be applied to the GsonBuilder that parses
 * merchants, so that the lowercase enum values in the JSON read and write correctly.
 */
package com.torbero.sdk.internal.model;

import android.text.TextUtils;
import android.util.Pair;

import com.torbero.sdk.internal.utils.AmountViewConfig;
import com.torbero.sdk.internal.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Merchant {

    /**
     * Two-letter country codes matched against the country field. Most flag methods use
     * equalsIgnoreCase, so "fr" and "FR" both count as France. getCurrentLocale, the
     * default-locale map and getListOfApplicableCardTypes use exact equals, so there only the
     * uppercase form matches.
     */
    public static final String COUNTRY_CODE_SWITZERLAND = "CH";
    public static final String COUNTRY_CODE_GERMANY = "DE";
    public static final String COUNTRY_CODE_INDONESIA = "ID";
    public static final String COUNTRY_CODE_MALAYSIA = "MY";
    public static final String COUNTRY_CODE_UNITED_KINGDOM = "GB";
    public static final String COUNTRY_CODE_SPAIN = "ES";
    public static final String COUNTRY_CODE_FRANCE = "FR";
    public static final String COUNTRY_CODE_POLAND = "PL";
    public static final String COUNTRY_CODE_SLOVENIA = "SI";
    public static final String COUNTRY_CODE_CROATIA = "HR";
    public static final String COUNTRY_CODE_SINGAPORE = "SG";
    public static final String COUNTRY_CODE_THAILAND = "TH";
    public static final String COUNTRY_CODE_BELGIUM = "BE";

    /**
     * Map that maps default locale for a given country code.
     */
    private static final Map<String, String> DEFAULT_LOCALES_PER_COUNTRY;

    static {
        // Keys are country codes and values are in Locale.toString() form (language_COUNTRY).
        // getCurrentLocale uses this map only when no available locale matches both the merchant
        // language and the country. A value only takes effect if the device offers a locale whose
        // toString() is exactly that string.
        Map<String, String> aMap = new HashMap<>();
        aMap.put(COUNTRY_CODE_UNITED_KINGDOM, "en_GB");
        aMap.put(COUNTRY_CODE_FRANCE, "fr_FR");
        aMap.put(COUNTRY_CODE_CROATIA, "hr_HR");
        aMap.put(COUNTRY_CODE_SLOVENIA, "sl_SI");
        aMap.put(COUNTRY_CODE_GERMANY, "de_DE");
        aMap.put(COUNTRY_CODE_SWITZERLAND, "de_CH");
        aMap.put(COUNTRY_CODE_SPAIN, "es_ES");
        aMap.put(COUNTRY_CODE_POLAND, "pl_PL");
        aMap.put("JP", "ja_JP");
        DEFAULT_LOCALES_PER_COUNTRY = Collections.unmodifiableMap(aMap);
    }

    /**
     * Map that maps a locale to a fallback locale. For example ca_ES falls back to es_ES.
     */
    private static final Map<String, String> LANGUAGE_LOCALE_FALLBACKS;

    static {
        // Consulted after a locale has been picked. The chosen locale's toString() is looked up
        // once and, if an available locale matches the value, that locale replaces it. The lookup
        // does not chain, so a value that is itself a key is not followed further.
        Map<String, String> aMap = new HashMap<>();
        // ca_ES always falls back to es_ES.
        aMap.put("ca_ES", "es_ES");
        LANGUAGE_LOCALE_FALLBACKS = Collections.unmodifiableMap(aMap);
    }

    // Features that can be enabled for this merchant. They are matched against the list of feature names.
    public enum FeatureName {
        PROMOTIONS_TEMPLATE,
        RESTRICT_CASHIER,
        APPLICATION_AUTO_LOCK,
        COURSES,
        VERBOSE_LOGGING,
        CORRECTION_INVOICES,
        REVENUE_CENTERS,
        REVENUE_CENTERS_PER_ITEMS,
        RES_DIARY_INTEGRATION,
        OUTLET_TABLES,
        OUTLET_LAYOUTS,
        WEB_ORDERING,
        PRICE_BOOK_REVENUE_CENTERS,
        USE_PRINTER_LOG,
        SHOW_PRINT_DIALOG,
        CLICK_AND_COLLECT,
        REQUIRED_PRODUCT_TYPES,
        USE_TIMECARDS,
        GRID_HOME_AFTER_PAYMENT;

        /**
         * Produces the lowercase form stored in featureNames, for example OUTLET_TABLES becomes
         * "outlet_tables". supportsFeature looks up exactly this string with a case-sensitive
         * contains, so the server list must use the same lowercase spelling.
         */
        public static String toString(FeatureName featureName) {
            return featureName.name().toLowerCase(Locale.US);
        }

        /**
         * Upper-cases with Locale.US so parsing does not depend on the device locale, for example
         * the Turkish dotless i. Null or unknown input is caught, logged, and yields null, so
         * callers must handle a null result.
         */
        public static FeatureName fromString(String featureName) {
            FeatureName result = null;
            try {
                // Parse the value
                result = FeatureName.valueOf(featureName.toUpperCase(Locale.US));
            } catch (Exception e) {
                // Error parsing
                Logger.ex(0, "Using unknown feature name: " + featureName, e);
            }
            return result;
        }

    }

    // Class used for defining Merchant's status
    public enum Status {
        /**
         * The status field is a raw string. isActive, isUnsupportedCountry and hasStatus compare
         * it case-insensitively against these names, so "active" and "ACTIVE" both mean ACTIVE.
         */
        UNSUPPORTED_COUNTRY,
        INCOMPLETE_SIGN_UP,
        PENDING_REVIEW,
        ACTIVE,
        INACTIVE
    }

    /**
     * Read and written as lowercase strings ("simple", "full") by the adapters in
     * registerGsonMerchantTypeAdapters.
     */
    public enum RegisterMode {
        SIMPLE,
        FULL
    }

    /**
     * getUserUnlockPolicy treats a missing value as ALLOW_ALL. The JSON adapters map lowercase
     * names such as "always_password" to these constants.
     */
    public enum UserUnlockPolicy {
        ALLOW_ALL,
        ALWAYS_PASSWORD,
        @Deprecated ADMIN_PASSWORD
    }

    /**
     * Enum which holds possible values for fulfillment option for merchant.
     */
    public enum FulfillmentMode {
        NO_FULFILLMENT,
        QUICK_FULFILLMENT,
        NORMAL_FULFILLMENT;

        public static String toString(FulfillmentMode fulfillmentMode) {
            return fulfillmentMode.name().toLowerCase(Locale.US);
        }

        /**
         * Null or unrecognised input is caught, logged, and mapped to NO_FULFILLMENT, so a
         * merchant without a fulfillment value behaves as having none.
         */
        public static FulfillmentMode fromString(String fulfillmentMode) {
            FulfillmentMode result;
            try {
                // Parse the value
                result = FulfillmentMode.valueOf(fulfillmentMode.toUpperCase(Locale.US));
            } catch (Exception e) {
                // Error parsing
                Logger.ex(0, "Unknown merchant fulfillment mode: " + fulfillmentMode, e);
                result = FulfillmentMode.NO_FULFILLMENT;
            }
            return result;
        }

    }

    public enum MerchantType {
        GENERIC,
        RESTAURANT,
        RETAIL;

        /**
         * Calls name() on the argument, so a null value throws here. setMerchantType therefore
         * cannot clear the field.
         */
        public static String toString(MerchantType merchantType) {
            return merchantType.name().toLowerCase(Locale.US);
        }

        /**
         * Null or unrecognised input, for example "cafe", is caught, logged, and mapped to
         * GENERIC. getMerchantType never returns null.
         */
        public static MerchantType fromString(String merchantType) {
            MerchantType result;
            try {
                // Parse the value
                result = MerchantType.valueOf(merchantType.toUpperCase(Locale.US));
            } catch (Exception e) {
                // Error parsing
                Logger.ex(0, "Unknown merchant type: " + merchantType, e);
                result = MerchantType.GENERIC;
            }
            return result;
        }
    }

    /**
     * Holds a current overridden language-default locale.
     * This is transient, so it is not serialized.
     */
    private transient String languageLocaleOverride = null;


    /**
     * Identity used by updateDataFromServer to accept an update, and the prefix of the template
     * file names. toString takes its first six characters and getFdmCertificateNumber its first
     * five, so shorter ids make those methods throw.
     */
    protected String id;
    protected Currency currency;
    protected String country;
    protected String name;
    private String countryCode;
    private String address;
    private String postalCode;
    private String city;
    private RegisterMode registerMode;
    private List<PaymentType> paymentTypes;
    private boolean vatRegistered;
    private String phone;
    /**
     * Kept as the raw server string rather than a Status. The status helpers lowercase it before
     * comparing.
     */
    private String status;
    private Date createdAt;
    private Date updatedAt;
    private String salesTaxId;
    private String surchargeTaxId;

    private String timezone;
    /**
     * Seconds after local midnight at which a workday begins. For example, 19800 is 05:30:00.
     * getCurrentWorkdayStart splits it into hour, minute and second.
     */
    private int workdayStart;
    private boolean testMode;
    private String taxNumber;
    private boolean installmentsEnabled;
    private boolean preauthorizationEnabled;
    private boolean accountVerificationEnabled;
    private UserUnlockPolicy userUnlockPolicy;
    private boolean keyedInEnabled;
    private boolean motoEnabled;
    private boolean giftAidEnabled;
    private boolean auditLogEnabled;
    private boolean coreSdkEnabled;
    /**
     * Lowercase FeatureName strings. Null means no feature is enabled.
     */
    private List<String> featureNames;
    /**
     * Stored as a string and parsed on every getMerchantType call. Missing or unknown values read
     * as GENERIC.
     */
    private String merchantType;
    private PmsConfiguration pmsConfiguration;
    private boolean interactionTerminalEnabled;
    /**
     * Stored as a string and parsed on each getFulfillmentMode call. Missing or unknown values
     * read as NO_FULFILLMENT.
     */
    private String fulfillmentMode;
    private String onlineOutletId;
    private String onlineRegisterId;
    private String internalRankingNumber;
    private String naceCode;
    private List<Course> courses;
    private int maxInstallmentCount;
    /**
     * Not serialized. Must be supplied through setGson before metadata-based flags are meaningful.
     * While it is null, getClientMetadata catches the resulting exception and returns an empty
     * map, so every flag reads as if absent.
     */
    private transient Gson gson;
    /**
     * This is the preferred language set on the server side for this merchant.
     */
    private String language;
    /**
     * Cache for getCurrentLocale. A null result is not cached, so the search repeats on each call
     * until a locale is found.
     */
    private transient Locale currentLocale;
    /**
     * Cache for getDefaultAmountViewConfig. It is built from currency, so updateDataFromServer
     * resets it when the currency may have changed.
     */
    private transient AmountViewConfig cachedAmountViewConfig;
    private List<Acquirer> acquirers;
    private String shopUrl;
    private boolean compVoidNotesMandatory;
    private boolean orderCoversEnabled;
    private boolean orderRoomNumberEnabled;
    private String companyRegistrationNumber;
    private String vatRegisteredDisclaimer;
    /**
     * JSON object text with string values, such as {"trainingMode":"true"}. Nothing keeps a parsed
     * copy: each metadata getter parses it again.
     */
    private String clientMetadata; //JSONObject - Map<String,String>

    /*
        Getters and setters.
     */

    /**
     * Copies the server data of the given merchant into this one if both have the same id.
     */
    public void updateDataFromServer(Merchant newMerchant) {
        // Requires a non-null id on this instance. A merchant with a different id is ignored apart
        // from an error log. Lists, courses and the PMS configuration are taken by reference, so
        // this instance then shares them with newMerchant. registerMode, createdAt, gson and
        // languageLocaleOverride are not copied.
        if (getId().equals(newMerchant.getId())) {
            setName(newMerchant.getName());
            setTaxNumber(newMerchant.getTaxNumber());
            setCurrency(newMerchant.getCurrency());
            setAddress(newMerchant.getAddress());
            postalCode = newMerchant.postalCode;
            setCity(newMerchant.getCity());
            setCountry(newMerchant.getCountry());
            setCountryCode(newMerchant.getCountryCode());
            setPhone(newMerchant.getPhone());
            setPaymentTypes(newMerchant.getPaymentTypes());
            setAcquirers(newMerchant.getAcquirers());
            setUpdatedAt(newMerchant.getUpdatedAt());
            setStatus(newMerchant.getStatus());
            setVatRegistered(newMerchant.isVatRegistered());
            setWorkdayStart(newMerchant.getWorkdayStart());
            setTestMode(newMerchant.isTestMode());
            setInstallmentsEnabled(newMerchant.isInstallmentsEnabled());
            setPreauthorizationEnabled(newMerchant.isPreauthorizationEnabled());
            setAccountVerificationEnabled(newMerchant.isAccountVerificationEnabled());
            setUserUnlockPolicy(newMerchant.getUserUnlockPolicy());
            setOnlineOutletId(newMerchant.getOnlineOutletId());
            setOnlineRegisterId(newMerchant.getOnlineRegisterId());
            setKeyedInEnabled(newMerchant.isKeyedInEnabled());
            setMotoEnabled(newMerchant.isMotoEnabled());
            giftAidEnabled = newMerchant.giftAidEnabled;
            featureNames = newMerchant.featureNames;
            merchantType = newMerchant.merchantType;
            pmsConfiguration = newMerchant.pmsConfiguration;
            shopUrl = newMerchant.shopUrl;
            interactionTerminalEnabled = newMerchant.interactionTerminalEnabled;
            fulfillmentMode = newMerchant.fulfillmentMode;
            language = newMerchant.language;
            auditLogEnabled = newMerchant.auditLogEnabled;
            coreSdkEnabled = newMerchant.coreSdkEnabled;
            internalRankingNumber = newMerchant.internalRankingNumber;
            naceCode = newMerchant.naceCode;
            maxInstallmentCount = newMerchant.maxInstallmentCount;
            courses = newMerchant.courses;
            clientMetadata = newMerchant.clientMetadata;
            salesTaxId = newMerchant.salesTaxId;
            surchargeTaxId = newMerchant.surchargeTaxId;
            compVoidNotesMandatory = newMerchant.compVoidNotesMandatory;
            orderCoversEnabled = newMerchant.orderCoversEnabled;
            orderRoomNumberEnabled = newMerchant.orderRoomNumberEnabled;
            companyRegistrationNumber = newMerchant.companyRegistrationNumber;
            timezone = newMerchant.timezone;
            vatRegisteredDisclaimer = newMerchant.vatRegisteredDisclaimer;

            /**
             * Clear these values so that they are re-created next time they are used.
             */
            currentLocale = null;
            cachedAmountViewConfig = null;
            Logger.d(0, "Merchant has been updated.");
        } else {
            Logger.e(0, "Trying to update wrong merchant.");
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public List<PaymentType> getPaymentTypes() {
        return paymentTypes;
    }

    public void setPaymentTypes(List<PaymentType> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }

    /**
     * Linear scan that returns the first payment type whose id equals the argument, or null.
     * paymentTypes must not be null, because the loop dereferences it.
     */
    public PaymentType getPaymentTypeForId(String id) {
        PaymentType result = null;
        for (PaymentType paymentType : paymentTypes) {
            if (paymentType.getId().equals(id)) {
                result = paymentType;
                break;
            }
        }
        return result;
    }

    public PaymentType getCashPaymentType() {
        return getPaymentTypeForCode("cash");
    }

    public PaymentType getCardPaymentType() {
        return getPaymentTypeForCode("creditCard");
    }

    public PaymentType getRoomChargePaymentType() {
        return getPaymentTypeForCode("roomCharge");
    }

    public PaymentType getExternalCardPaymentType() {
        return getPaymentTypeForCode("creditCardExternalTerminal");
    }

    public PaymentType getResDiaryDepositPaymentType() {
        return getPaymentTypeForCode("deposit");
    }

    /**
     * Shared by the named getters above. The code comparison is case-sensitive and the first match
     * wins, so "Cash" does not match "cash". If nothing matches, the result is null.
     */
    private PaymentType getPaymentTypeForCode(String paymentTypeCode) {
        PaymentType result = null;
        for (PaymentType paymentType : paymentTypes) {
            if (paymentType.getCode().equals(paymentTypeCode)) {
                result = paymentType;
                break;
            }
        }
        return result;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    /**
     * A null registerMode counts as not full, because the comparison is made on the constant.
     */
    public boolean isInFullMode() {
        return RegisterMode.FULL.equals(registerMode);
    }

    public RegisterMode getRegisterMode() {
        return registerMode;
    }

    public void setRegisterMode(RegisterMode registerMode) {
        this.registerMode = registerMode;
    }

    public boolean isVatRegistered() {
        return vatRegistered;
    }

    public void setVatRegistered(boolean vatRegistered) {
        this.vatRegistered = vatRegistered;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSalesTaxId() {
        return salesTaxId;
    }

    public String getSurchargeTaxId() {
        return surchargeTaxId;
    }

    public List<Acquirer> getAcquirers() {
        return acquirers;
    }

    public void setAcquirers(List<Acquirer> acquirers) {
        this.acquirers = acquirers;
    }

    /**
     * Case-insensitive match against "active". A null status returns false instead of throwing.
     */
    public boolean isActive() {
        return status != null && status.toLowerCase(Locale.US).equals(Status.ACTIVE.name().toLowerCase(Locale.US));
    }

    /** Returns calendar of start of current workday */
    public Calendar getCurrentWorkdayStart() {
        // Uses Calendar.getInstance(), so "now" is taken in the device's default time zone and
        // locale.
        return getCurrentWorkdayStart(Calendar.getInstance());
    }

    /** Returns calendar of start of current workday */
    public Calendar getCurrentWorkdayStart(Calendar now) {
        Calendar result = (Calendar) now.clone();
        // Worked split for 19800: 19800 / 3600 = 5 hours, 19800 % 3600 = 1800, and 1800 / 60 = 30
        // minutes, leaving 0 seconds.
        int workdayStartHour = workdayStart / 3600;
        int workdayStartMinute = (workdayStart % 3600) / 60;
        int workdayStartSecond = (workdayStart % 3600) % 60;
        result.set(Calendar.HOUR_OF_DAY, workdayStartHour);
        result.set(Calendar.MINUTE, workdayStartMinute);
        result.set(Calendar.SECOND, workdayStartSecond);
        // A null or empty timezone skips the zone change, so the start time is read in now's zone.
        // getTimezone falls back to GMT for an ID TimeZone cannot recognise.
        if(!TextUtils.isEmpty(timezone)){
            result.setTimeZone(getTimezone());
        }

        // Converting to epoch milliseconds fixes the instant of the merchant's workday start. It
        // is then viewed through a clone of now, so the fields are in the caller's zone.
        long toLocalTimeInMs = result.getTime().getTime();
        Calendar localWorkdayStartDate = (Calendar) now.clone();
        localWorkdayStartDate.setTimeInMillis(toLocalTimeInMs);
        // Restores the year, month and day of month of now after that zone shift. The time of day
        // is kept, so the result is the merchant's workday start expressed in the caller's zone on
        // the caller's date.
        localWorkdayStartDate.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)); // keep the date of now

        // Check if workday start has arrived today
        if (now.before(localWorkdayStartDate)) {
            // If it hasn't, workday starts yesterday
            localWorkdayStartDate.add(Calendar.DATE, -1);
        }

        // The strict before() check means a now exactly equal to the start counts as today's
        // workday.
        return localWorkdayStartDate;
    }

    public int getWorkdayStart() {
        return workdayStart;
    }

    public void setWorkdayStart(int workdayStart) {
        this.workdayStart = workdayStart;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Replaces a missing policy with ALLOW_ALL and stores it. After this call the field is no
     * longer null, so a later serialization writes allow_all.
     */
    public UserUnlockPolicy getUserUnlockPolicy() {
        if (userUnlockPolicy == null) {
            userUnlockPolicy = UserUnlockPolicy.ALLOW_ALL;
        }
        return userUnlockPolicy;
    }

    public void setUserUnlockPolicy(UserUnlockPolicy userUnlockPolicy) {
        this.userUnlockPolicy = userUnlockPolicy;
    }

    public final boolean isInstallmentsEnabled() {
        return installmentsEnabled;
    }

    public final void setInstallmentsEnabled(final boolean installmentsEnabled) {
        this.installmentsEnabled = installmentsEnabled;
    }

    public final boolean isPreauthorizationEnabled() {
        return preauthorizationEnabled;
    }

    public final void setPreauthorizationEnabled(final boolean preauthorizationEnabled) {
        this.preauthorizationEnabled = preauthorizationEnabled;
    }

    public final boolean isAccountVerificationEnabled() {
        return accountVerificationEnabled;
    }

    public final void setAccountVerificationEnabled(final boolean accountVerificationEnabled) {
        this.accountVerificationEnabled = accountVerificationEnabled;
    }

    public final boolean isKeyedInEnabled() {
        return keyedInEnabled;
    }

    public final void setKeyedInEnabled(final boolean keyedInEnabled) {
        this.keyedInEnabled = keyedInEnabled;
    }

    public final boolean isMotoEnabled() {
        return motoEnabled;
    }

    public final void setMotoEnabled(final boolean motoEnabled) {
        this.motoEnabled = motoEnabled;
    }

    public final boolean isGiftAidEnabled() {
        return giftAidEnabled;
    }

    public final void setGiftAidEnabled(final boolean giftAidEnabled) {
        this.giftAidEnabled = giftAidEnabled;
    }

    public final boolean isAuditLogEnabled() {
        return auditLogEnabled;
    }

    public final void setAuditLogEnabled(final boolean auditLogEnabled) {
        this.auditLogEnabled = auditLogEnabled;
    }

    public boolean isCoreSdkEnabled() {
        return coreSdkEnabled;
    }

    public String getInternalRankingNumber() {
        return internalRankingNumber;
    }

    public void setInternalRankingNumber(String internalRankingNumber) {
        this.internalRankingNumber = internalRankingNumber;
    }

    public String getNaceCode() {
        return naceCode;
    }

    public void setNaceCode(String naceCode) {
        this.naceCode = naceCode;
    }

    public int getMaxInstallmentCount() {
        return maxInstallmentCount;
    }

    public void setMaxInstallmentCount(int maxInstallmentCount) {
        this.maxInstallmentCount = maxInstallmentCount;
    }

    public final String getOnlineOutletId() {
        return onlineOutletId;
    }

    public void setOnlineOutletId(final String onlineOutletId) {
        this.onlineOutletId = onlineOutletId;
    }

    public final String getOnlineRegisterId() {
        return onlineRegisterId;
    }

    public final void setOnlineRegisterId(final String onlineRegisterId) {
        this.onlineRegisterId = onlineRegisterId;
    }

    /**
     * Parsed on every call rather than cached. A missing value ends up as GENERIC through the
     * catch in fromString.
     */
    public MerchantType getMerchantType() {
        return MerchantType.fromString(merchantType);
    }

    public void setMerchantType(final MerchantType merchantType) {
        this.merchantType = MerchantType.toString(merchantType);
    }

    public void setFeatureNames(List<String> featureNames) {
        this.featureNames = featureNames;
    }

    public boolean isInteractionTerminalEnabled() {
        return interactionTerminalEnabled;
    }

    /**
     * Returns whether the merchant has the ResDiary integration feature enabled.
     */
    public boolean isUseBookings() {
        return supportsFeature(FeatureName.RES_DIARY_INTEGRATION);
    }

    public boolean isUseTableList() {
        return supportsFeature(FeatureName.OUTLET_TABLES);
    }

    public boolean isUseTablePlan() {
        return supportsFeature(FeatureName.OUTLET_LAYOUTS);
    }

    public boolean isUsingRevenueCenterPriceBook() {
        return supportsFeature(FeatureName.PRICE_BOOK_REVENUE_CENTERS);
    }

    /**
     * Returns whether the merchant has the web ordering feature enabled.
     */
    public boolean isUseOrderAtTable() {
        return supportsFeature(FeatureName.WEB_ORDERING);
    }

    /**
     * Requires the COURSES feature and at least one configured course. An enabled feature with a
     * null or empty course list returns false.
     */
    public boolean isUseCourses() {
        return supportsFeature(FeatureName.COURSES) && getCourses() != null && getCourses().size() > 0;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public PmsConfiguration.PmsType getPMSType() {
        // Without a PMS configuration the merchant reports NO_PMS, not null.
        return pmsConfiguration != null ? pmsConfiguration.getPmsType() : PmsConfiguration.PmsType.NO_PMS;
    }

    /**
     * Expects connection info in host:port form, for example "pms-host:4000" gives ("pms-host",
     * 4000). Parts after a second colon are ignored. A missing port throws
     * ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException. Without
     * a PMS configuration the result is null.
     */
    public Pair<String, Integer> getPMSServerAddress() {
        if (pmsConfiguration != null) {
            String connectionInfo = pmsConfiguration.getConnectionInfo();
            String[] split = connectionInfo.split(":");
            String ip = split[0];
            int port = Integer.valueOf(split[1]);
            return new Pair<>(ip, port);
        }
        return null;
    }

    public PmsConfiguration getPmsConfiguration() {
        return pmsConfiguration;
    }

    public boolean isUnsupportedCountry() {
        return status != null && status.toLowerCase(Locale.US).equals(
            Status.UNSUPPORTED_COUNTRY.name().toLowerCase(Locale.US)
        );
    }

    /**
     * A null whichStatus returns false. status itself must be non-null, because it is lowercased
     * without a check.
     */
    public boolean hasStatus(Status whichStatus) {
        return whichStatus != null && whichStatus.name().toLowerCase(Locale.US).equals(status.toLowerCase(Locale.US));
    }

    public List<Course> getCourses() { return courses; }

    public void setCourses(final List<Course> courses) { this.courses = courses; }

    /**
     * Null-safe on both the course list and the id, returning null in those cases. It returns the
     * first course whose id equals courseId.
     */
    public Course getCourse(final String courseId) {
        if (courses == null || courseId == null) {
            return null;
        }
        for (final Course course : courses) {
            if (courseId.equals(course.getId())) {
                return course;
            }
        }
        return null;
    }

    public boolean acquirerSupportedByMerchant(Acquirer.Type acquirerType) {
        return acquirerForType(acquirerType) != null;
    }

    /**
     * Returns the first acquirer of the requested type, or null when there are no acquirers or
     * none match. acquirerSupportedByMerchant is just a null check on this result.
     */
    public Acquirer acquirerForType(Acquirer.Type acquirerType) {
        Acquirer result = null;
        if (getAcquirers() != null) {
            for (Acquirer acquirer : getAcquirers()) {
                if (acquirer.isAcquirerType(acquirerType)) {
                    result = acquirer;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Uses the first character of the currency's decimal mark, for example "." gives '.'. It falls
     * back to ',' when the currency or its mark is null.
     */
    public char getDecimalSeparator() {
        return (currency != null && currency.getDecimalMark() != null) ? currency.getDecimalMark().charAt(0) : ',';
    }

    /**
     * Returns an empty string rather than null when the currency or its symbol is missing, so
     * callers can concatenate it directly.
     */
    public String getCurrencySymbol() {
        return (currency != null && currency.getSymbol() != null) ? currency.getSymbol() : "";
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    /**
     * Resolves the merchant locale in stages and stops at the first stage that finds one. First,
     * an available locale matching both country and language. Next, the default locale for the
     * country from DEFAULT_LOCALES_PER_COUNTRY. Last, the first available locale for the country.
     * A fallback or override is then applied once. Example: country "ES", language "ca" picks
     * ca_ES if available, and the fallback map then turns it into es_ES. country must be non-null,
     * because it is dereferenced.
     */
    public Locale getCurrentLocale() {
        if (currentLocale == null) {

            Locale[] availableLocales = Locale.getAvailableLocales();
            if (availableLocales != null && availableLocales.length > 0) {

                // Make sure we get the locale for the right country and language
                if (!TextUtils.isEmpty(language)) {
                    for (Locale locale : availableLocales) {
                        if (country.equals(locale.getCountry())
                                && locale.getLanguage().equals(new Locale(language).getLanguage())) {
                            Logger.d(0, "Set locale from language and country: " + locale.toString());
                            currentLocale = locale;
                            break;
                        }
                    }
                }

                // Get default locale for the country
                if (currentLocale == null && DEFAULT_LOCALES_PER_COUNTRY.containsKey(country)) {
                    String defaultLocaleString = DEFAULT_LOCALES_PER_COUNTRY.get(country);
                    for (Locale locale : availableLocales) {
                        // Compared on toString(), for example "de_CH" for Switzerland. A locale
                        // carrying a variant or script has a longer string and will not match.
                        if (defaultLocaleString.equals(locale.toString())) {
                            Logger.d(0, "Set locale from map of default locales: " + locale.toString());
                            currentLocale = locale;
                            break;
                        }
                    }
                }

                // Just a locale for the country
                if (currentLocale == null) {
                    for (Locale locale : availableLocales) {
                        if (country.equals(locale.getCountry())) {
                            Logger.d(0, "Set locale as first locale for the country: " + locale.toString());
                            currentLocale = locale;
                            break;
                        }
                    }
                }
            }

            Map<String, String> languageLocaleMap;
            // The override is used only when a locale was found, an override was stored, and the
            // metadata flag allowLanguageOverride is "true". A copy of the fallbacks is made so
            // the shared unmodifiable map is never changed. Putting the override under the current
            // locale's key replaces any built-in fallback for that key, for example ca_ES then
            // maps to the override instead of es_ES.
            if (currentLocale != null && languageLocaleOverride != null && isUseLanguageOverride()) {
                languageLocaleMap = new HashMap<>(LANGUAGE_LOCALE_FALLBACKS);
                languageLocaleMap.put(currentLocale.toString(), languageLocaleOverride);
            } else {
                languageLocaleMap = LANGUAGE_LOCALE_FALLBACKS;
            }

            // If the fallback or override string matches no available locale, the earlier choice
            // is kept without a log entry.
            if (currentLocale != null && languageLocaleMap.containsKey(currentLocale.toString())) {
                String fallbackLocaleString = languageLocaleMap.get(currentLocale.toString());
                for (Locale locale : availableLocales) {
                    if (fallbackLocaleString.equals(locale.toString())) {
                        Logger.d(0, "Fallback locale " + currentLocale + " to " + locale);
                        currentLocale = locale;
                        break;
                    }
                }
            }

            // A null result is not stored, so the whole search reruns on the next call.
            if (currentLocale == null) {
                Logger.e(0, "Locale not found for merchant country: " + country);
            }
        }

        return currentLocale;
    }


    /**
     * Sets a locale that replaces the merchant locale when the language override is allowed.
     *
     * @param languageLocaleOverride Locale which will override the merchant locale.
     */
    public void putLanguageLocaleOverride(String languageLocaleOverride) {
        // Read only while getCurrentLocale is computing a locale. Once a locale is cached, setting
        // an override has no effect until updateDataFromServer clears the cache.
        this.languageLocaleOverride = languageLocaleOverride;
    }

    public Gson getGson() {
        return gson;
    }

    public void setGson(final Gson gson) {
        this.gson = gson;
    }

    /**
     * If possible, avoid using this method and use getDefaultAmountViewConfig() instead.
     * We don't want to create multiple default amount view configs most of the time.
     */
    public AmountViewConfig getNewDefaultAmountViewConfig() {
        // Requires a non-null currency with a non-null thousands separator, since its first
        // character is read. decimalFractionDigitCount is the currency exponent, for example 2 for
        // amounts in cents.
        AmountViewConfig amountViewConfig = new AmountViewConfig();
        amountViewConfig.decimalFractionDigitCount = currency.getExponent();
        amountViewConfig.integerFractionDigitCount = 10; // by default we want to allow enough integer digits and not restrict this
        amountViewConfig.thousandsSeparator = '.';
        amountViewConfig.thousandsSeparator = getCurrency().getThousandsSeparator().charAt(0);
        amountViewConfig.decimalSeparator = getDecimalSeparator();
        amountViewConfig.currencySymbol = getCurrencySymbol();
        amountViewConfig.format = getCurrency().getFormat();
        return amountViewConfig;
    }

    /**
     * @return AmountViewConfig with default currency setting.
     * used for amounts that are the base for currency.
     */
    public AmountViewConfig getDefaultAmountViewConfig() {
        // The cached object is shared by every caller until updateDataFromServer clears it. A
        // change made to it by one caller is seen by all.
        if (cachedAmountViewConfig == null) {
            cachedAmountViewConfig = getNewDefaultAmountViewConfig();
        }
        return cachedAmountViewConfig;
    }

    /**
     * The id prefix keeps template files of different merchants apart in the same directory.
     */
    public String getReceiptTemplateFileName() {
        return id + "_receipt_template.html";
    }

    public String getPromotionsTemplateFileName() {
        return id + "_promotions_template.html";
    }

    @Override
    public String toString() {
        // Takes the first six characters of id, for example id "abcdef123" with name "Cafe" gives
        // "abcdef_Cafe". A null id or one shorter than six characters throws.
        return this.id.substring(0, 6) + "_" + this.name;
    }

    /**
     * Flattens the terminal name components of every acquirer in list order, keeping duplicates.
     * acquirers must be non-null here, unlike in acquirerForType.
     */
    public List<String> getSupportedTerminalNames() {
        List<String> supportedTerminalNames = new ArrayList<>();
        for (Acquirer acquirer : getAcquirers()) {
            supportedTerminalNames.addAll(Arrays.asList(acquirer.getTerminalNameComponents()));
        }
        return supportedTerminalNames;
    }

    /**
     * Case-sensitive lookup of the lowercase feature name. A null list means no feature is
     * enabled.
     */
    public boolean supportsFeature(FeatureName featureName) {
        return featureNames != null && featureNames.contains(FeatureName.toString(featureName));
    }

    public boolean supportsWiFiReaders() {
        return acquirerSupportedByMerchant(Acquirer.Type.TORBERO);
    }

    public boolean isSupportForRemoteTerminalsEnabled() {
        // Opt-in metadata flag: only the value "true", in any letter case, enables it. An absent
        // key, another value, or unparsable metadata all read as disabled.
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("useRemoteTerminals"));
    }

    public boolean hasClientIntegrationWithPMS() {
        return pmsConfiguration != null && pmsConfiguration.getPmsType() != PmsConfiguration.PmsType.NO_PMS;
    }

    public String getAllowedNetworkName() {
        return pmsConfiguration != null ? pmsConfiguration.getAllowedNetworks() : null;
    }

    public FulfillmentMode getFulfillmentMode() {
        return FulfillmentMode.fromString(fulfillmentMode);
    }

    public boolean isOrderFulfillmentActive(boolean isFulfillmentScreenEnabledForDevice) {
        // QUICK_FULFILLMENT is active on every device. NORMAL_FULFILLMENT is active only when the
        // caller says the device has the fulfillment screen enabled. The mode string is parsed up
        // to twice per call.
        return getFulfillmentMode() == FulfillmentMode.QUICK_FULFILLMENT || (getFulfillmentMode() == FulfillmentMode.NORMAL_FULFILLMENT && isFulfillmentScreenEnabledForDevice);
    }

    /**
     * The usingOldWebshop key is read here. The value "true" or "both", in any case, enables the
     * old webshop.
     */
    public boolean isUsingOldWebshop() {
        final String usingOldWebshopVal = getClientMetadata(gson).get("usingOldWebshop");
        return Boolean.TRUE.toString().equalsIgnoreCase(usingOldWebshopVal) || "both".equalsIgnoreCase(usingOldWebshopVal);
    }

    /**
     * Reads the same usingOldWebshop key as isUsingOldWebshop. Absent or "false" gives new only,
     * "true" gives old only, and "both" makes both methods return true.
     */
    public boolean isUsingNewWebshop() {
        final String usingNewWebshopVal = getClientMetadata(gson).get("usingOldWebshop");
        return !Boolean.TRUE.toString().equalsIgnoreCase(usingNewWebshopVal) || "both".equalsIgnoreCase(usingNewWebshopVal);
    }

    /**
     * Opt-out metadata flag: enabled unless the value is "false" in any letter case, so a missing
     * key or broken metadata leaves it on.
     */
    public boolean isUsingPreparationTime() {
        return !Boolean.FALSE.toString().equalsIgnoreCase(getClientMetadata(gson).get("usingPreparationTime"));
    }

    // =============================================================================================
    //                                           COUNTRY && management flags
    // =============================================================================================

    public String getFdmCertificateNumber(String deviceSerial, int regNum) {
        // Example: deviceSerial "SER", an id starting "abc12" and regNum 7 give "SER" + "ABC12" +
        // "07" = "SERABC1207". %02d pads to two digits, and a regNum above 99 produces three. id
        // needs at least five characters.
        return String.format(Locale.US, "%s%s%02d", deviceSerial, id.substring(0, 5).toUpperCase(), regNum);
    }

    /**
     * All three conditions must hold: the country is not France, the noOfflineMode metadata flag
     * is not "true", and the caller does not allow open orders. Like the country checks below,
     * this requires a non-null country.
     */
    public boolean isOfflineModeAllowed(boolean isOpenOrdersAllowed) {
        return !country.equalsIgnoreCase(COUNTRY_CODE_FRANCE)
                && !Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("noOfflineMode"))
                && !isOpenOrdersAllowed;
    }

    public boolean isUploadOrderBeforePrinting() {
        return country.equalsIgnoreCase(COUNTRY_CODE_FRANCE);
    }

    public boolean isAskForPrintingReason() {
        return country.equalsIgnoreCase(COUNTRY_CODE_FRANCE);
    }

    public boolean isRefundReasonRequired() {
        return country.equalsIgnoreCase(COUNTRY_CODE_FRANCE);
    }

    public boolean isRefundPrintingNotAllowed() {
        return country.equalsIgnoreCase(COUNTRY_CODE_FRANCE);
    }

    public boolean isTrackInvoicePrintLog() {
        // Tracked for France or Slovenia, case-insensitively.
        return country.equalsIgnoreCase(COUNTRY_CODE_FRANCE) || country.equalsIgnoreCase(COUNTRY_CODE_SLOVENIA);
    }

    public boolean isTrackOrderPrintLog() {
        // True for France, or whenever the booking integration feature is on, regardless of
        // country.
        return country.equalsIgnoreCase(COUNTRY_CODE_FRANCE) || isUseBookings();
    }

    /**
     * Proof is wanted for France, Switzerland, Spain, or when the paymentProof metadata flag is
     * "true". It is never wanted for a payment made out of network, whatever the other conditions.
     */
    public boolean usePaymentProof(final boolean paymentOutOfNetwork) {
        return (country.equalsIgnoreCase(COUNTRY_CODE_FRANCE) || country.equalsIgnoreCase(COUNTRY_CODE_SWITZERLAND) || country.equalsIgnoreCase(COUNTRY_CODE_SPAIN) || Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("paymentProof")))
                && !paymentOutOfNetwork;
    }

    /**
     * Germany always gets the receipt. Other countries get it only through the bewirtungsbeleg
     * metadata flag.
     */
    public boolean useHospitalityReceipt() {
        return country.equalsIgnoreCase(COUNTRY_CODE_GERMANY) || Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("bewirtungsbeleg"));
    }

    public boolean isUseFiscalPrinters() {
        return country.equalsIgnoreCase(COUNTRY_CODE_POLAND);
    }

    public boolean isUseFiscalInfoUpload() {
        return country.equalsIgnoreCase(COUNTRY_CODE_POLAND);
    }

    public boolean isRefundsNonFiscalizable() {
        return country.equalsIgnoreCase(COUNTRY_CODE_POLAND);
    }

    /**
     * Combines a country rule with an opt-out flag. Poland and Belgium never allow it. Elsewhere
     * it is allowed unless splitBillFiscalCombination is "false".
     */
    public boolean isAllowSplitBillFiscalCombinations() {
        // not for Poland or Belgium
        return !country.equalsIgnoreCase(COUNTRY_CODE_POLAND) && !country.equalsIgnoreCase(COUNTRY_CODE_BELGIUM)
                && !Boolean.FALSE.toString().equalsIgnoreCase(getClientMetadata(gson).get("splitBillFiscalCombination"));
    }

    public boolean isUseFdm() {
        return country.equalsIgnoreCase(COUNTRY_CODE_BELGIUM);
    }

    public boolean isCreateInvoiceOnClockIn() {
        return country.equalsIgnoreCase(COUNTRY_CODE_BELGIUM);
    }

    public boolean isOrderSummaryFiscalized() {
        return country.equalsIgnoreCase(COUNTRY_CODE_BELGIUM);
    }

    public boolean isOneVatMustAlwaysBeSelected() {
        return country.equalsIgnoreCase(COUNTRY_CODE_BELGIUM);
    }

    public boolean isTrainingMode() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("trainingMode"));
    }

    /**
     * Only for Malaysia, Thailand and Singapore. No metadata flag can turn it on.
     */
    public boolean isUseRoundingToCurrencyNominator() {
        return country.equalsIgnoreCase(COUNTRY_CODE_MALAYSIA) || country.equalsIgnoreCase(COUNTRY_CODE_THAILAND) || country.equalsIgnoreCase(COUNTRY_CODE_SINGAPORE);
    }


    /**
     * Malaysia always uses it. Other countries use it only when useExtendedHTNGAuth is "true".
     */
    public boolean isUseExtendedHTNGAuth() {
        return country.equalsIgnoreCase(COUNTRY_CODE_MALAYSIA) || Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("useExtendedHTNGAuth"));

    }

    /**
     * On for Indonesia, Malaysia, Thailand and Singapore, or anywhere the printTenderedAmount flag
     * is "true".
     */
    public boolean isPrintTenderedAmount() {
        return (country.equalsIgnoreCase(COUNTRY_CODE_INDONESIA) || country.equalsIgnoreCase(COUNTRY_CODE_MALAYSIA) || country.equalsIgnoreCase(COUNTRY_CODE_THAILAND) ||
                country.equalsIgnoreCase(COUNTRY_CODE_SINGAPORE) ||
                Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("printTenderedAmount")));
    }

    public boolean isPrinterUseShortTimeout() {
        return !Boolean.FALSE.toString().equalsIgnoreCase(getClientMetadata(gson).get("useShortTimeout"));
    }

    /**
     * Either the metadata flag or the USE_PRINTER_LOG feature is enough to enable it.
     */
    public boolean isPrinterUseLog() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("usePrinterLog"))
                || supportsFeature(FeatureName.USE_PRINTER_LOG);
    }

    public boolean isSplitOrderIntoCourses() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("splitOrderIntoCourses"));
    }

    public boolean isPrintProgressDialog() {
        // Either the metadata flag or the SHOW_PRINT_DIALOG feature is enough to enable it.
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("printProgressDialog"))
                || supportsFeature(FeatureName.SHOW_PRINT_DIALOG);
    }

    public boolean useShakeForBugCollecting() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("shakeBugCollection"));
    }

    public boolean isPrintExtendedDrawerReport() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("printExtendedDrawerReport"));
    }

    public boolean useStarPrinterDeviceUnified() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("starPrinterDeviceUnified"));
    }

    public boolean isInitializePosnetPrinters() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("initializePosnetPrinter"));
    }

    public boolean isUseDummyFdm() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("useDummyFdm"));
    }

    /**
     * Returns the metadata value as an int. It returns -1 when the key is absent or not a plain
     * integer, for example "480" gives 480 and "8h" gives -1.
     */
    public int getMaxClockInDuration() {
        String maxClockInDuration = getClientMetadata(gson).get("maxClockInDuration");
        if (maxClockInDuration == null) {
            return -1;
        }
        try {
            return Integer.parseInt(maxClockInDuration);
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isUseRCSelectorOnNewCart() {
        // return true unless metadata state it's false
        return !Boolean.FALSE.toString().equalsIgnoreCase(getClientMetadata(gson).get("rcSelectorOnNewOrder"));
    }

    public boolean isUseExtendedTips() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("useExtendedTips"));
    }

    public boolean isDccEnabled() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("dccEnabled"));
    }

    public boolean isAllowDiscardSplitBillOrders() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("allowDiscardSplitBillOrders"));
    }

    public boolean isUseTimeCards() {
        return supportsFeature(FeatureName.USE_TIMECARDS);
    }

    public boolean isAllowPrinterSelection() {
        return !Boolean.FALSE.toString().equalsIgnoreCase(getClientMetadata(gson).get("allowPrinterSelection"));
    }

    /**
     * @return the list of payment types for which the amend of fiscal invoice is allowed
     */
    public List<PaymentType> getAmendFiscalInvoicePaymentTypes() {
        // Reads a comma-separated list of payment type codes, such as "cash, cheque". When the
        // flag is missing or empty, Poland defaults to the external terminal code, and France and
        // Germany to a longer fixed list. Other countries get no defaults. Each code is trimmed
        // and compared case-sensitively. The result follows the order of the merchant's payment
        // types, not the order in the metadata. A code listed twice adds its payment type twice.
        List<PaymentType> paymentTypes = new ArrayList<>();

        String metadata = getClientMetadata(gson).get("allowFiscalInvoiceAmend");
        if (metadata == null) {
            metadata = "";
        }

        if (TextUtils.isEmpty(metadata)) {
            if (country.equalsIgnoreCase(COUNTRY_CODE_POLAND)) {
                metadata = "creditCardExternalTerminal";
            } else if (country.equalsIgnoreCase(COUNTRY_CODE_FRANCE)
                    || country.equalsIgnoreCase(COUNTRY_CODE_GERMANY)) {
                metadata = "cash,creditCardExternalTerminal,preBilling,wireTransfer,cheque,voucher,custom";
            }
        }

        String[] paymentTypeCodes = metadata.split(",");
        // this.paymentTypes is the merchant field. The local variable with the same name is the
        // result list being filled.
        for (PaymentType paymentType : this.paymentTypes) {
            for (String code : paymentTypeCodes) {
                if (code.trim().equals(paymentType.getCode())) {
                    paymentTypes.add(paymentType);
                }
            }
        }

        return paymentTypes;
    }

    /**
     * Without the useCardTypes flag, a country-based default list is built. The base list has nine
     * schemes. Indonesia and Malaysia drop Maestro, Discover and V Pay, leaving six. Germany adds
     * Giropay for ten. Indonesia also adds BCA and debit card for eight. With the flag, each
     * comma-separated, trimmed entry is converted through CardType.fromString in the given order.
     * getCountry must be non-null and is compared case-sensitively.
     */
    public List<CardInfo.CardType> getListOfApplicableCardTypes() {
        List<CardInfo.CardType> paymentTypes = new ArrayList<>();

        String metadata = getClientMetadata(gson).get("useCardTypes");
        if (metadata == null) {
            boolean isGermany = getCountry().equals(COUNTRY_CODE_GERMANY);
            boolean isIndonesia = getCountry().equals(COUNTRY_CODE_INDONESIA);
            boolean isMalaysia = getCountry().equals(COUNTRY_CODE_MALAYSIA);

            paymentTypes.add(CardInfo.CardType.VISA);
            paymentTypes.add(CardInfo.CardType.MASTERCARD);
            if (!isIndonesia && !isMalaysia) {
                paymentTypes.add(CardInfo.CardType.MAESTRO);
            }
            paymentTypes.add(CardInfo.CardType.AMEX);
            paymentTypes.add(CardInfo.CardType.DINERS);
            if (!isIndonesia && !isMalaysia) {
                paymentTypes.add(CardInfo.CardType.DISCOVER);
            }
            paymentTypes.add(CardInfo.CardType.JCB);
            paymentTypes.add(CardInfo.CardType.UNIONPAY);
            if (!isIndonesia && !isMalaysia) {
                paymentTypes.add(CardInfo.CardType.V_PAY);
            }

            if (isGermany) {
                paymentTypes.add(CardInfo.CardType.GIROPAY);
            }

            if (isIndonesia) {
                paymentTypes.add(CardInfo.CardType.BCA);
                paymentTypes.add(CardInfo.CardType.DEBIT_CARD);
            }
        } else {
            String[] paymentTypeCodes = metadata.split(",");
            for (String paymentType : paymentTypeCodes) {
                paymentTypes.add(CardInfo.CardType.fromString(paymentType.trim()));
            }
        }

        return paymentTypes;
    }

    /**
     * The forceFromUrl metadata value as given, or null when the key is absent.
     */
    public String getUpdateUrl() {
        return getClientMetadata(gson).get("forceFromUrl");
    }

    public boolean isUpdateFromAdmin() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("updateFromAdmin"));
    }

    public boolean noDiscountsOnOrders() {
        return country.equalsIgnoreCase(COUNTRY_CODE_POLAND);
    }

    public boolean noAbsoluteDiscounts() {
        return country.equalsIgnoreCase(COUNTRY_CODE_POLAND);
    }

    public boolean isProductSnooze() {
        return supportsFeature(FeatureName.WEB_ORDERING);
    }

    /**
     * Editing is disabled by the REQUIRED_PRODUCT_TYPES feature or by the country being Poland or
     * France.
     */
    public boolean isProductEditDisabled() {
        return supportsFeature(FeatureName.REQUIRED_PRODUCT_TYPES) || country.equalsIgnoreCase(COUNTRY_CODE_POLAND) || country.equalsIgnoreCase(COUNTRY_CODE_FRANCE);
    }

    public boolean isUsePmsSimulator() {
        // The metadata flag is read but never takes effect
        Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("pmsSimulator"));
        return false;
    }

    public boolean isNoOrderSync() {
        // The metadata flag is read but never takes effect
        Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("noOrderSync"));
        return false;
    }

    public boolean isDebugServerLog() {
        // The metadata flag is read but never takes effect
        Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("useDebugLog"));
        return false;
    }

    public boolean isUseProxyTest() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("useProxyTest"));
    }

    /**
     * The proxy metadata value wins when present. A fixed fallback is used only when that value is
     * null or empty and the useProxyTest flag is "true". Otherwise the result may be null or
     * empty.
     */
    public String getProxy() {
        String proxy = getClientMetadata(gson).get("proxy");
        if (TextUtils.isEmpty(proxy) && isUseProxyTest()) {
            proxy = "172.19.8.35:3129";
        }
        return proxy;
    }

    public String getProxyPac() {
        return getClientMetadata(gson).get("proxyPac");
    }

    public boolean isUseFullVerboseLog() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("fullVerboseLog"));
    }

    public boolean isLogSyncRequests() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("logSyncRequests"));
    }

    /**
     * Either the extraDebugLog or the usePrintLogDetails flag enables it. The metadata may be
     * parsed twice.
     */
    public boolean isUsePrintLogDetails() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("extraDebugLog"))
                || Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("usePrintLogDetails"));
    }

    /**
     * Whether the metadata allows overriding the merchant locale with the language locale override.
     * Disabled if the flag is not present in metadata or when false/empty.
     */
    public boolean isUseLanguageOverride() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("allowLanguageOverride"));
    }

    public boolean noSplitBillRefresh() {
        // The metadata flag is read but never takes effect
        Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("noSplitBillRefresh"));
        return false;
    }

    public boolean isUseReceivedOrdersWidget() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("useReceivedOrdersWidget"));
    }

    public boolean isUseTaskQueueTimeouts() {
        return Boolean.TRUE.toString().equalsIgnoreCase(getClientMetadata(gson).get("useTaskQueueTimeouts"));
    }

    /**
     * Exact, case-sensitive comparison with the merchant name. No flag or feature is involved.
     */
    public boolean isShowDragDropHelpers() {
        return "demo.merchant".equals(name);
    }

    public boolean isCompVoidNoteMandatory() {
        return compVoidNotesMandatory;
    }

    public boolean isOrderCoversEnabled() {
        // Covers are also enabled whenever the booking integration feature is on, even if the
        // server field is false.
        return orderCoversEnabled || isUseBookings();
    }

    public boolean isOrderRoomNumberEnabled() {
        return orderRoomNumberEnabled;
    }

    public String getCompanyRegistrationNumber() {
        return companyRegistrationNumber;
    }

    public String getVatRegisteredDisclaimer() {
        return vatRegisteredDisclaimer;
    }

    public void setTimeZone(String timeZone) {
        this.timezone = timeZone;
    }

    /**
     * Builds a new TimeZone from the stored ID on every call. An unrecognised ID yields GMT.
     */
    public TimeZone getTimezone(){
        return TimeZone.getTimeZone(timezone);
    }

    public boolean isPrintStaffBreakdown() {
        return country.equalsIgnoreCase(COUNTRY_CODE_GERMANY);
    }

    /**
     * Parses the metadata JSON into a string map on every call. A null gson, null or malformed
     * JSON, or a value that is not a string-compatible JSON value are all caught or return null,
     * and then an empty map is used. One bad entry therefore makes every metadata flag read as
     * absent. The returned map is fresh each time, so changes to it are not stored.
     */
    private Map<String, String> getClientMetadata(Gson gson) {
        // Deserialize clientMetadata field into a generic map with string keys and values
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        Map<String, String> clientMetadataMap = null;
        try {
            clientMetadataMap = gson.fromJson(clientMetadata, type);
        } catch (Exception e) {
            Logger.ex(0, "Error parsing metadata", e);
        }
        if (clientMetadataMap == null) {
            clientMetadataMap = new HashMap<>();
        }
        return clientMetadataMap;
    }

    /**
     * generates the number to be shown on receipt on the regular format is outletMarking-registerIndex-invIndex
     * HRK uses invIndex outletMarking registerIndex
     */
    public String createReceiptNumber(final String outletMarking, final int regIndex, final long invIndex) {
        // Croatia puts the invoice index first. With outletMarking "A1", regIndex 2 and invIndex
        // 57, Croatia gives "57-A1-2" and every other country gives "A1-2-57". The country is
        // compared case-insensitively.
        int registerIndex = regIndex;
        if (country.equalsIgnoreCase(COUNTRY_CODE_CROATIA)) {
            return invIndex + "-" + outletMarking + "-" + registerIndex; // invoice index
        } else {
            return outletMarking + "-" + registerIndex + "-" + invIndex;
        }
    }

    public boolean isCardSchemaFor3rdPartyPosEnabled() {
        return true;
    }

    public boolean isUseVirtualRegisters() { return false; }


    /**
     * Apply this to the builder before create(). Each enum gets a deserializer, which accepts any
     * letter case ("full" and "FULL" both give FULL), and a serializer, which writes the lowercase
     * name. Gson combines the separately registered directions. A value that is not a constant
     * name makes valueOf throw, and parsing of that merchant fails.
     */
    public static void registerGsonMerchantTypeAdapters(final GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(RegisterMode.class, new JsonDeserializer<RegisterMode>() {
            @Override
            public RegisterMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                JsonParseException {
                // Upper-cases with Locale.US before valueOf, so the read does not depend on the
                // device locale.
                return RegisterMode.valueOf(json.getAsString().toUpperCase(Locale.US));
            }
        });
        gsonBuilder.registerTypeAdapter(RegisterMode.class, new JsonSerializer<RegisterMode>() {
            @Override
            public JsonElement serialize(final RegisterMode src, final Type typeOfSrc, final JsonSerializationContext context) {
                // Writes the lowercase name, so a value read back through the deserializer above
                // gives the same constant.
                return src == null ? null : new JsonPrimitive(src.name().toLowerCase(Locale.US));
            }
        });
        gsonBuilder.registerTypeAdapter(UserUnlockPolicy.class, new JsonDeserializer<UserUnlockPolicy>() {
            @Override
            public UserUnlockPolicy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws
                JsonParseException {
                return UserUnlockPolicy.valueOf(json.getAsString().toUpperCase(Locale.US));
            }
        });
        gsonBuilder.registerTypeAdapter(UserUnlockPolicy.class, new JsonSerializer<UserUnlockPolicy>() {
            @Override
            public JsonElement serialize(final UserUnlockPolicy src, final Type typeOfSrc, final JsonSerializationContext context) {
                return src == null ? null : new JsonPrimitive(src.name().toLowerCase(Locale.US));
            }
        });
    }

}
