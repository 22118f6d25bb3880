/*
 * Stand-in for the Go side of garsatia's struct types (PaymentData, SdkConfig, SubmerchantInfo,
 * VersionInfo, ExecutionResult), whose fields live in the native engine libgojni.so, which can't be
 * had. Robolectric shadows of their native members keep each value the Java side sets, as the Go
 * struct would (gomobile hands a Java null string back as "").
 */
package standin.garsatia;

import garsatia.ExecutionResult;
import garsatia.FileSystem;
import garsatia.PaymentData;
import garsatia.SdkConfig;
import garsatia.SubmerchantInfo;
import garsatia.VersionInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each shadow keeps its values in its own Fields map, keyed by the Go field name, so a getter
 * returns what the matching setter last stored. When nothing was set, it returns the Go zero
 * value: an empty string, 0, false, or null for Storage. The __New of all five types draws numbers
 * from one shared counter.
 */
public final class Structs {

    /**
     * Every __New across the five shadows takes the next number from this counter, so numbers
     * start at 1, are unique across types, and are never reused.
     */
    private static final AtomicInteger refnums = new AtomicInteger(1);

    private Structs() {
    }

    /** Field store of one Go struct. */
    public static class Fields {
        private final Map<String, Object> values = new HashMap<>();

        synchronized void put(String name, Object value) {
            values.put(name, value);
        }

        synchronized String s(String name) {
            Object v = values.get(name);
            return v == null ? "" : (String) v;
        }

        synchronized long l(String name) {
            Object v = values.get(name);
            return v == null ? 0 : (Long) v;
        }

        synchronized boolean b(String name) {
            return Boolean.TRUE.equals(values.get(name));
        }

        synchronized Object o(String name) {
            return values.get(name);
        }
    }

    @Implements(PaymentData.class)
    public static class ShadowPaymentData extends Fields {
        @Implementation protected static int __New() { return refnums.getAndIncrement(); }
        @Implementation protected long getAmount() { return l("Amount"); }
        @Implementation protected void setAmount(long v) { put("Amount", v); }
        @Implementation protected long getCurrency() { return l("Currency"); }
        @Implementation protected void setCurrency(long v) { put("Currency", v); }
        @Implementation protected boolean getDccEnabled() { return b("DccEnabled"); }
        @Implementation protected void setDccEnabled(boolean v) { put("DccEnabled", v); }
        @Implementation protected long getEntryMode() { return l("EntryMode"); }
        @Implementation protected void setEntryMode(long v) { put("EntryMode", v); }
        @Implementation protected boolean getForceConfigCheck() { return b("ForceConfigCheck"); }
        @Implementation protected void setForceConfigCheck(boolean v) { put("ForceConfigCheck", v); }
        @Implementation protected String getInfoTag() { return s("InfoTag"); }
        @Implementation protected void setInfoTag(String v) { put("InfoTag", v); }
        @Implementation protected long getInstallmentCount() { return l("InstallmentCount"); }
        @Implementation protected void setInstallmentCount(long v) { put("InstallmentCount", v); }
        @Implementation protected boolean getKeepAlive() { return b("KeepAlive"); }
        @Implementation protected void setKeepAlive(boolean v) { put("KeepAlive", v); }
        @Implementation protected String getOriginalTransactionID() { return s("OriginalTransactionID"); }
        @Implementation protected void setOriginalTransactionID(String v) { put("OriginalTransactionID", v); }
        @Implementation protected String getPaymentID() { return s("PaymentID"); }
        @Implementation protected void setPaymentID(String v) { put("PaymentID", v); }
        @Implementation protected String getPgCallbackURL() { return s("PgCallbackURL"); }
        @Implementation protected void setPgCallbackURL(String v) { put("PgCallbackURL", v); }
        @Implementation protected boolean getSaveTerminalLog() { return b("SaveTerminalLog"); }
        @Implementation protected void setSaveTerminalLog(boolean v) { put("SaveTerminalLog", v); }
        @Implementation protected String getSubmerchantID() { return s("SubmerchantID"); }
        @Implementation protected void setSubmerchantID(String v) { put("SubmerchantID", v); }
        @Implementation protected long getTippingMode() { return l("TippingMode"); }
        @Implementation protected void setTippingMode(long v) { put("TippingMode", v); }
        @Implementation protected long getTransactionType() { return l("TransactionType"); }
        @Implementation protected void setTransactionType(long v) { put("TransactionType", v); }
    }

    @Implements(SdkConfig.class)
    public static class ShadowSdkConfig extends Fields {
        @Implementation protected static int __New() { return refnums.getAndIncrement(); }
        @Implementation protected String getAPIKey() { return s("APIKey"); }
        @Implementation protected void setAPIKey(String v) { put("APIKey", v); }
        @Implementation protected String getFileSystemRoot() { return s("FileSystemRoot"); }
        @Implementation protected void setFileSystemRoot(String v) { put("FileSystemRoot", v); }
        @Implementation protected String getGatewayURL() { return s("GatewayURL"); }
        @Implementation protected void setGatewayURL(String v) { put("GatewayURL", v); }
        @Implementation protected String getLocale() { return s("Locale"); }
        @Implementation protected void setLocale(String v) { put("Locale", v); }
        @Implementation protected String getPassword() { return s("Password"); }
        @Implementation protected void setPassword(String v) { put("Password", v); }
        @Implementation protected FileSystem getStorage() { return (FileSystem) o("Storage"); }
        @Implementation protected void setStorage(FileSystem v) { put("Storage", v); }
        @Implementation protected String getUsername() { return s("Username"); }
        @Implementation protected void setUsername(String v) { put("Username", v); }
    }

    @Implements(SubmerchantInfo.class)
    public static class ShadowSubmerchantInfo extends Fields {
        @Implementation protected static int __New() { return refnums.getAndIncrement(); }
        @Implementation protected String getAccountID() { return s("AccountID"); }
        @Implementation protected void setAccountID(String v) { put("AccountID", v); }
        @Implementation protected String getAddress() { return s("Address"); }
        @Implementation protected void setAddress(String v) { put("Address", v); }
        @Implementation protected String getCity() { return s("City"); }
        @Implementation protected void setCity(String v) { put("City", v); }
        @Implementation protected String getName() { return s("Name"); }
        @Implementation protected void setName(String v) { put("Name", v); }
        @Implementation protected String getPostalCode() { return s("PostalCode"); }
        @Implementation protected void setPostalCode(String v) { put("PostalCode", v); }
    }

    @Implements(VersionInfo.class)
    public static class ShadowVersionInfo extends Fields {
        @Implementation protected static int __New() { return refnums.getAndIncrement(); }
        @Implementation protected String getArchitecture() { return s("Architecture"); }
        @Implementation protected void setArchitecture(String v) { put("Architecture", v); }
        @Implementation protected String getCommit() { return s("Commit"); }
        @Implementation protected void setCommit(String v) { put("Commit", v); }
        @Implementation protected String getOS() { return s("OS"); }
        @Implementation protected void setOS(String v) { put("OS", v); }
        @Implementation protected String getVersion() { return s("Version"); }
        @Implementation protected void setVersion(String v) { put("Version", v); }
    }

    @Implements(ExecutionResult.class)
    public static class ShadowExecutionResult extends Fields {
        @Implementation protected static int __New() { return refnums.getAndIncrement(); }
        @Implementation protected long getErrorCode() { return l("ErrorCode"); }
        @Implementation protected void setErrorCode(long v) { put("ErrorCode", v); }
        @Implementation protected String getErrorInfo() { return s("ErrorInfo"); }
        @Implementation protected void setErrorInfo(String v) { put("ErrorInfo", v); }
    }
}
