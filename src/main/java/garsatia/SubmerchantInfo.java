/*
 * Java handle to a sub-merchant record held on the Go side via go.Seq, carrying account ID, name,
 * city, postal code and address. The wrapper holds only a refnum; construction wraps or allocates
 * one and registers it with Seq.trackGoRef. All field access goes through native getters and
 * setters, which equals, hashCode and toString also use.
 */
package garsatia;

import go.Seq;

import java.util.Arrays;

/**
 * Implements Seq.Proxy so the binding layer can obtain its refnum through incRefnum.
 */
public final class SubmerchantInfo implements Seq.Proxy {
    static { Garsatia.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        // Adds a Go-side reference before returning the unchanged refnum.
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing refnum without allocating a new record.
     */
    SubmerchantInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Allocates a new Go-side record via __New, then tracks it.
     */
    public SubmerchantInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof SubmerchantInfo)) {
            return false;
        }
        SubmerchantInfo that = (SubmerchantInfo)o;
        // Fields are compared in the order AccountID, Name, City, PostalCode, Address,
        // null-safely: two nulls match, null against a value fails, and the first difference
        // returns false.
        String thisAccountID = this.getAccountID();
        String thatAccountID = that.getAccountID();
        if (thisAccountID == null) {
            if (thatAccountID != null)
                return false;
        } else if (!thisAccountID.equals(thatAccountID))
            return false;
        String thisName = this.getName();
        String thatName = that.getName();
        if (thisName == null) {
            if (thatName != null)
                return false;
        } else if (!thisName.equals(thatName))
            return false;
        String thisCity = this.getCity();
        String thatCity = that.getCity();
        if (thisCity == null) {
            if (thatCity != null)
                return false;
        } else if (!thisCity.equals(thatCity))
            return false;
        String thisPostalCode = this.getPostalCode();
        String thatPostalCode = that.getPostalCode();
        if (thisPostalCode == null) {
            if (thatPostalCode != null)
                return false;
        } else if (!thisPostalCode.equals(thatPostalCode))
            return false;
        String thisAddress = this.getAddress();
        String thatAddress = that.getAddress();
        if (thisAddress == null) {
            if (thatAddress != null)
                return false;
        } else if (!thisAddress.equals(thatAddress))
            return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        // Hashes the five fields that equals checks, so equal records share a hash code.
        return Arrays.hashCode(new Object[] {getAccountID(), getName(), getCity(), getPostalCode(), getAddress()});
    }
    
    @Override
    public String toString() {
        // Example: with AccountID returning a and every other getter returning null, this yields
        // SubmerchantInfo{AccountID:a,Name:null,City:null,PostalCode:null,Address:null,}.
        StringBuilder b = new StringBuilder();
        b.append("SubmerchantInfo").append("{");
        b.append("AccountID:").append(getAccountID()).append(",");
        b.append("Name:").append(getName()).append(",");
        b.append("City:").append(getCity()).append(",");
        b.append("PostalCode:").append(getPostalCode()).append(",");
        b.append("Address:").append(getAddress()).append(",");
        return b.append("}").toString();
    }
    
    /**
     * Native accessors; no field values live in the Java object itself.
     */
    public final native String getAccountID();
    public final native void setAccountID(String v);
    
    public final native String getAddress();
    public final native void setAddress(String v);
    
    public final native String getCity();
    public final native void setCity(String v);
    
    public final native String getName();
    public final native void setName(String v);
    
    public final native String getPostalCode();
    public final native void setPostalCode(String v);
    
}
