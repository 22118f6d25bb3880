/*
 * Java handle to a Go-side record of version, architecture, OS and commit strings, linked through
 * go.Seq by an integer refnum. Constructors wrap or allocate that refnum and register it with
 * Seq.trackGoRef. Every property is read and written natively, and value equality, hashing and
 * toString all go through those getters.
 */
package garsatia;

import go.Seq;

import java.util.Arrays;

// VersionInfo contains SDK version and platform/architecture for the built SDK artefacts.
public final class VersionInfo implements Seq.Proxy {
    static { Garsatia.touch(); }
    
    private final int refnum;
    
    /**
     * Adds a Go-side reference and returns the refnum unchanged.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing refnum; the public constructor below allocates one via __New first.
     */
    VersionInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public VersionInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof VersionInfo)) {
            return false;
        }
        VersionInfo that = (VersionInfo)o;
        // Two wrappers are equal when all four strings match, with null matching only null,
        // regardless of refnum.
        String thisVersion = this.getVersion();
        String thatVersion = that.getVersion();
        if (thisVersion == null) {
            if (thatVersion != null)
                return false;
        } else if (!thisVersion.equals(thatVersion))
            return false;
        String thisArchitecture = this.getArchitecture();
        String thatArchitecture = that.getArchitecture();
        if (thisArchitecture == null) {
            if (thatArchitecture != null)
                return false;
        } else if (!thisArchitecture.equals(thatArchitecture))
            return false;
        String thisOS = this.getOS();
        String thatOS = that.getOS();
        if (thisOS == null) {
            if (thatOS != null)
                return false;
        } else if (!thisOS.equals(thatOS))
            return false;
        String thisCommit = this.getCommit();
        String thatCommit = that.getCommit();
        if (thisCommit == null) {
            if (thatCommit != null)
                return false;
        } else if (!thisCommit.equals(thatCommit))
            return false;
        return true;
    }
    
    @Override
    public int hashCode() {
        // Uses the same four properties as equals in a fixed order, so equal records hash alike.
        return Arrays.hashCode(new Object[] {getVersion(), getArchitecture(), getOS(), getCommit()});
    }
    
    @Override
    public String toString() {
        // Output takes the form VersionInfo{Version:v,Architecture:a,OS:o,Commit:c,} with a comma
        // after every entry, including the last; a null property prints as null.
        StringBuilder b = new StringBuilder();
        b.append("VersionInfo").append("{");
        b.append("Version:").append(getVersion()).append(",");
        b.append("Architecture:").append(getArchitecture()).append(",");
        b.append("OS:").append(getOS()).append(",");
        b.append("Commit:").append(getCommit()).append(",");
        return b.append("}").toString();
    }
    
    /**
     * Native accessors backed by the Go object; nothing is cached in Java.
     */
    public final native String getArchitecture();
    public final native void setArchitecture(String v);
    
    public final native String getCommit();
    public final native void setCommit(String v);
    
    public final native String getOS();
    public final native void setOS(String v);
    
    public final native String getVersion();
    public final native void setVersion(String v);
    
}
