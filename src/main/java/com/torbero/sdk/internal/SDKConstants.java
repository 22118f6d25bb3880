/*
 * Compile-time constants shared across the SDK: API date formats, card reader display names, time
 * units, update-check result codes, VaultActivity intent extra keys, amount limits, template file
 * names and multipart settings. As interface fields they are all implicitly public static final.
 */
package com.torbero.sdk.internal;

public interface SDKConstants {
    // Date formats
    String API_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * 'T' and 'Z' are quoted literals, so SimpleDateFormat does not switch to UTC because of the
     * 'Z'. The formatter must be given the UTC time zone separately for the output to be in UTC.
     */
    String API_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // Card Reader String
    String CARD_READER_NAME_SPM2 = "SPm2";
    String CARD_READER_NAME_AGENT_CASH = "TorbeRo";
    String CARD_READER_NAME_MIURA = "Miura";
    String CARD_READER_NAME_BIZZON = "Bizzon";
    String CARD_READER_NAME_WIFI_AGENT_CASH = "WiFi: TorbeRo";
    String CARD_READER_NAME_POSMATE = "PosMate";
    String CARD_READER_NAME_MOCK = "Mock";
    String CARD_READER_NAME_FLOE = "Floe Terminal";

    // SDK info
    String SDK_PACKAGE_ID = "com.torbero.sdk";

    // Time constants
    int MILIS_IN_SECOND = 1000;
    int SECONDS_IN_MINUTE = 60;
    int SECONDS_IN_HOUR = 3600;

    // App update checking results
    int TERMINAL_UPDATE_NOT_NEEDED_OR_AVAILABLE = 0;

    // Terminal update checking results.
    int TERMINAL_UPDATE_NOT_NEEDED = 0;
    int TERMINAL_UPDATE_RECOMMENDED = 1;
    int TERMINAL_UPDATE_REQUIRED = 2;
    /**
     * TERMINAL_UPDATE_SUCCESSFULL and TERMINAL_UPDATE_RECOMMENDED both equal 1, so a value means
     * something only within the result set it came from.
     */
    int TERMINAL_UPDATE_SUCCESSFULL = 1;

    char API_COMPLIANT_DECIMAL_SEPARATOR = '.';
    String EXTRA_VAULT_AMOUNT = "com.torbero.sdk.extra.EXTRA_VAULT_AMOUNT";
    String EXTRA_VAULT_TRANSACTION_TYPE = "com.torbero.sdk.extra.EXTRA_VAULT_TRANSACTION_TYPE";
    String EXTRA_VAULT_CALLBACK_URL = "com.torbero.sdk.extra.EXTRA_VAULT_CALLBACK_URL";
    /**
     * The last segment of this key is EXTRA_PARTNER_ID, without the VAULT part its siblings have,
     * so code that reads it must use this constant rather than a name built from the pattern.
     */
    String EXTRA_VAULT_PARTNER_ID = "com.torbero.sdk.extra.EXTRA_PARTNER_ID";
    String EXTRA_VAULT_EXTERNAL_ID = "com.torbero.sdk.extra.EXTRA_VAULT_EXTERNAL_ID";
    String EXTRA_VAULT_CUSTOMER = "com.torbero.sdk.extra.EXTRA_VAULT_CUSTOMER";
    String EXTRA_VAULT_REGISTER_ID = "com.torbero.sdk.extra.EXTRA_VAULT_REGISTER_ID";
    String EXTRA_VAULT_PAYMENT_TYPE_ID = "com.torbero.sdk.extra.EXTRA_VAULT_PAYMENT_TYPE_ID";
    String EXTRA_VAULT_API_KEY = "com.torbero.sdk.extra.EXTRA_VAULT_API_KEY";
    String EXTRA_VAULT_ACCESS_TOKEN = "com.torbero.sdk.extra.EXTRA_VAULT_ACCESS_TOKEN";

    char CHAR_ZERO = '0';
    int AMOUNT_INTEGER_PART_MAX_DIGIT_COUNT = 10;

    String PROMOTIONS_TEMPLATE_FILENAME = "promotions_template.html";
    String RECEIPT_TEMPLATE_FILENAME = "receipt_template.html";
    String MULTIPART_BOUNDARY = "---E19zNvXGzXaLvS5C";
    String UTF8 = "UTF-8";
}
