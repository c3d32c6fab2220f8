/*
 * Java proxy for a native parameter object identified by an integer reference number; each getter
 * and setter is a native call on that object. One constructor wraps an existing reference and the
 * other allocates a new one through __New; both register the proxy with Seq.trackGoRef. equals,
 * hashCode and toString read all eleven fields through the getters, so their results reflect the
 * current native values.
 */
package com.talvenia.engine;

import go.Seq;

import java.util.Arrays;

public final class Params implements Seq.Proxy
{
    static {
        // Forces Engine's static initializer to run before any native method here is called.
        Engine.touch();
    }
    
    /**
     * This number is the only link to the native object and never changes.
     */
    private final int refnum;
    
    /**
     * The native side records one more reference to this object, and the same number comes back.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps a native object that already exists under refnum rather than allocating one.
     */
    public Params(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * Allocates a new native object and takes its reference number.
     */
    public Params() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getAddress();
    public final native void setAddress(String v); 
    
    public final native long getPort();
    public final native void setPort(long v);
    
    public final native String getID();
    public final native void setID(String v); 
    
    public final native String getSNI();
    public final native void setSNI(String v); 
    
    public final native String getPBK();
    public final native void setPBK(String v); 
    
    public final native String getSID();
    public final native void setSID(String v); 
    
    public final native String getFP();
    public final native void setFP(String v); 
    
    public final native String getMode();
    public final native void setMode(String v); 
    
    public final native boolean getBlockAds();
    public final native void setBlockAds(boolean v);
    
    public final native long getIfIndex();
    public final native void setIfIndex(long v);
    
    public final native String getInterface();
    public final native void setInterface(String v); 
    
    /**
     * Values are read live, so two proxies that are equal now can differ after a setter call on
     * either one.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Params)) {
            return false;
        }
        Params that = (Params)o;
        boolean eq = true;
        eq = eq && java.util.Objects.equals(this.getAddress(), that.getAddress());
        eq = eq && this.getPort() == that.getPort();
        eq = eq && java.util.Objects.equals(this.getID(), that.getID());
        eq = eq && java.util.Objects.equals(this.getSNI(), that.getSNI());
        eq = eq && java.util.Objects.equals(this.getPBK(), that.getPBK());
        eq = eq && java.util.Objects.equals(this.getSID(), that.getSID());
        eq = eq && java.util.Objects.equals(this.getFP(), that.getFP());
        eq = eq && java.util.Objects.equals(this.getMode(), that.getMode());
        eq = eq && this.getBlockAds() == that.getBlockAds();
        eq = eq && this.getIfIndex() == that.getIfIndex();
        eq = eq && java.util.Objects.equals(this.getInterface(), that.getInterface());
        return eq;
    }
    
    /**
     * The hash uses the same eleven fields as equals, so it changes after any setter; a mutated
     * instance is no longer found under its old hash.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{getAddress(), getPort(), getID(), getSNI(), getPBK(), getSID(), getFP(), getMode(), getBlockAds(), getIfIndex(), getInterface()});
    }
    
    /**
     * The format is, for example, "Params{Address:a,Port:443,...,Interface:b,}", with a trailing
     * comma before the closing brace. Every field is printed.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Params").append("{");
        b.append("Address:").append(getAddress()).append(",");
        b.append("Port:").append(getPort()).append(",");
        b.append("ID:").append(getID()).append(",");
        b.append("SNI:").append(getSNI()).append(",");
        b.append("PBK:").append(getPBK()).append(",");
        b.append("SID:").append(getSID()).append(",");
        b.append("FP:").append(getFP()).append(",");
        b.append("Mode:").append(getMode()).append(",");
        b.append("BlockAds:").append(getBlockAds()).append(",");
        b.append("IfIndex:").append(getIfIndex()).append(",");
        b.append("Interface:").append(getInterface()).append(",");
        return b.append("}").toString();
    }
    
}
