/*
 * Java handle to an SDK configuration object held on the Go side through go.Seq. Every property
 * getter and setter is native, so the Java object stores only an integer reference number.
 * Construction either wraps an existing refnum or allocates a new one via __New, and both paths
 * register the object with Seq.trackGoRef. equals, hashCode and toString read all seven properties
 * through the native getters, so each call crosses into native code once per property.
 */
package garsatia;

import go.Seq;

import java.util.Arrays;

// SdkConfig contains configuration for a new SDK instance.
public final class SdkConfig implements Seq.Proxy {
    static { Garsatia.touch(); }
    
    /**
     * Reference number naming the Go-side object; it is final, so it stays fixed for the lifetime
     * of this wrapper.
     */
    private final int refnum;
    
    /**
     * Bumps the Go-side reference count for this object and returns the same refnum, so the value
     * can be handed across the boundary while this wrapper keeps its own tracked reference.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Package-private wrapper for a refnum that already exists; it allocates nothing and only
     * starts tracking.
     */
    SdkConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Allocates a fresh Go-side config through __New, then tracks it exactly as the
     * package-private constructor does.
     */
    public SdkConfig() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    @Override
    public boolean equals(Object o) {
        // Comparison is by the values of the seven properties, not by refnum, so two wrappers of
        // different Go objects with the same settings are equal.
        if (o == null || !(o instanceof SdkConfig)) {
            return false;
        }
        SdkConfig that = (SdkConfig)o;
        String thisGatewayURL = this.getGatewayURL();
        String thatGatewayURL = that.getGatewayURL();
        // Each property follows the same null-safe rule: two nulls match, null against non-null
        // fails, otherwise String.equals decides, and the first mismatch returns false.
        if (thisGatewayURL == null) {
            if (thatGatewayURL != null)
                return false;
        } else if (!thisGatewayURL.equals(thatGatewayURL))
            return false;
        String thisAPIKey = this.getAPIKey();
        String thatAPIKey = that.getAPIKey();
        if (thisAPIKey == null) {
            if (thatAPIKey != null)
                return false;
        } else if (!thisAPIKey.equals(thatAPIKey))
            return false;
        String thisUsername = this.getUsername();
        String thatUsername = that.getUsername();
        if (thisUsername == null) {
            if (thatUsername != null)
                return false;
        } else if (!thisUsername.equals(thatUsername))
            return false;
        String thisPassword = this.getPassword();
        String thatPassword = that.getPassword();
        if (thisPassword == null) {
            if (thatPassword != null)
                return false;
        } else if (!thisPassword.equals(thatPassword))
            return false;
        FileSystem thisStorage = this.getStorage();
        FileSystem thatStorage = that.getStorage();
        // Storage is a FileSystem rather than a String, so this test relies on that type's own
        // equals.
        if (thisStorage == null) {
            if (thatStorage != null)
                return false;
        } else if (!thisStorage.equals(thatStorage))
            return false;
        String thisFileSystemRoot = this.getFileSystemRoot();
        String thatFileSystemRoot = that.getFileSystemRoot();
        if (thisFileSystemRoot == null) {
            if (thatFileSystemRoot != null)
                return false;
        } else if (!thisFileSystemRoot.equals(thatFileSystemRoot))
            return false;
        String thisLocale = this.getLocale();
        String thatLocale = that.getLocale();
        if (thisLocale == null) {
            if (thatLocale != null)
                return false;
        } else if (!thisLocale.equals(thatLocale))
            return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same seven properties that equals compares, in a fixed order, so equal
        // configs get equal hash codes; Arrays.hashCode maps null elements to 0.
        return Arrays.hashCode(new Object[] {getGatewayURL(), getAPIKey(), getUsername(), getPassword(), getStorage(), getFileSystemRoot(), getLocale()});
    }
    
    @Override
    public String toString() {
        // Each property is appended in order as Name:value followed by a comma, so a null property
        // prints as null and the text ends with ",}", for example
        // SdkConfig{GatewayURL:null,...,Locale:null,}.
        StringBuilder b = new StringBuilder();
        b.append("SdkConfig").append("{");
        b.append("GatewayURL:").append(getGatewayURL()).append(",");
        b.append("APIKey:").append(getAPIKey()).append(",");
        b.append("Username:").append(getUsername()).append(",");
        b.append("Password:").append(getPassword()).append(",");
        b.append("Storage:").append(getStorage()).append(",");
        b.append("FileSystemRoot:").append(getFileSystemRoot()).append(",");
        b.append("Locale:").append(getLocale()).append(",");
        return b.append("}").toString();
    }
    
    /**
     * Accessors read or write the Go-side object directly; no property value is held in a Java
     * field.
     */
    public final native String getAPIKey();
    public final native void setAPIKey(String v);
    
    public final native String getFileSystemRoot();
    public final native void setFileSystemRoot(String v);
    
    public final native String getGatewayURL();
    public final native void setGatewayURL(String v);
    
    public final native String getLocale();
    public final native void setLocale(String v);
    
    public final native String getPassword();
    public final native void setPassword(String v);
    
    public final native FileSystem getStorage();
    public final native void setStorage(FileSystem v);
    
    public final native String getUsername();
    public final native void setUsername(String v);
    
}
