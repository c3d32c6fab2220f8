/*
 * Immutable value holder for a connection's settings: address, port, id, flow, security, server
 * name, public key, short id, fingerprint and a DNS list. Equality, hash and text form each cover
 * all ten fields in the same order.
 */
package app.ui;

import java.util.List;

public final class VlessSettings {
   public final String address;
   public final int port;
   public final String id;
   public final String flow;
   public final String security;
   public final String serverName;
   public final String publicKey;
   public final String shortId;
   public final String fingerprint;
   public final List dns;

   /**
    * The list is stored as given, so later changes to the caller's list show up here and change
    * equals and hashCode.
    */
   public VlessSettings(String address, int port, String id, String flow, String security, String serverName, String publicKey, String shortId, String fingerprint, List dns) {
      this.address = address;
      this.port = port;
      this.id = id;
      this.flow = flow;
      this.security = security;
      this.serverName = serverName;
      this.publicKey = publicKey;
      this.shortId = shortId;
      this.fingerprint = fingerprint;
      this.dns = dns;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) return true;
      if (!(other instanceof VlessSettings)) return false;
      VlessSettings that = (VlessSettings) other;
      // Each String field and dns is dereferenced on this side, so they must be non-null. dns uses
      // List.equals, so the same entries in a different order are not equal.
      return this.address.equals(that.address)
            && this.port == that.port
            && this.id.equals(that.id)
            && this.flow.equals(that.flow)
            && this.security.equals(that.security)
            && this.serverName.equals(that.serverName)
            && this.publicKey.equals(that.publicKey)
            && this.shortId.equals(that.shortId)
            && this.fingerprint.equals(that.fingerprint)
            && this.dns.equals(that.dns);
   }

   @Override
   public final int hashCode() {
      // Fields are combined in the same order that equals checks them, with Integer.hashCode(port)
      // equal to port itself. Equal instances therefore always hash alike.
      return (((((((((address.hashCode() * 31 + Integer.hashCode(this.port)) * 31 + id.hashCode()) * 31 + flow.hashCode()) * 31 + security.hashCode()) * 31 + serverName.hashCode()) * 31 + publicKey.hashCode()) * 31 + shortId.hashCode()) * 31 + fingerprint.hashCode()) * 31 + dns.hashCode());
   }

   @Override
   public final String toString() {
      // Every field is printed in full, including id and publicKey.
      return "VlessSettings(address=" + this.address + ", port=" + this.port + ", id=" + this.id + ", flow=" + this.flow + ", security=" + this.security + ", serverName=" + this.serverName + ", publicKey=" + this.publicKey + ", shortId=" + this.shortId + ", fingerprint=" + this.fingerprint + ", dns=" + this.dns + ")";
   }
}
