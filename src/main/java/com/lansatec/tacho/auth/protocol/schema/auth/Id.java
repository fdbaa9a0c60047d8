/*
 * Holds version information for the protocol: two required strings and an optional hostname as
 * Wire protobuf fields, plus a cardsById map that has no proto tag. Apart from cardsById,
 * instances are immutable. Callers either use a public constructor directly or fill a Builder and
 * call build. build rejects a missing required field before the private constructor copies the
 * builder's values and unknown fields. equals and hashCode compare only the three tagged fields.
 */
package com.lansatec.tacho.auth.protocol.schema.auth;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import java.util.Map;

/** container for version info */
public final class Id extends Message {

  private static final long serialVersionUID = 0L;

  /**
   * No constructor and no call to build applies the DEFAULT_ constants, so an unset hostname stays
   * null.
   */
  public static final String DEFAULT_APPVERSION = "";
  public static final String DEFAULT_PROTOCOLVERSION = "";
  public static final String DEFAULT_HOSTNAME = "";

  @ProtoField(tag = 1, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String appVersion;

  @ProtoField(tag = 2, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String protocolVersion;

  @ProtoField(tag = 3, type = Message.Datatype.STRING)
  public final String hostname;

  /**
   * This map is mutable, untagged and left out of equals and hashCode. Two Ids that differ only in
   * this map compare equal and share a hash.
   */
  public Map<String, String> cardsById;

  public Id(String appVersion, String protocolVersion, String hostname) {
    this.appVersion = appVersion;
    this.protocolVersion = protocolVersion;
    this.hostname = hostname;
  }

  public Id(String appVersion, String protocolVersion, String hostname, Map<String, String> cardsById) {
    this.appVersion = appVersion;
    this.protocolVersion = protocolVersion;
    this.hostname = hostname;
    this.cardsById = cardsById;
  }

  private Id(Builder builder) {
    this(builder.appVersion, builder.protocolVersion, builder.hostname, builder.cardsById);
    // Carries the builder's unknown fields over to the new message so they are kept with it.
    setBuilder(builder);

  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof Id)) return false;
    Id o = (Id) other;
    return equals(appVersion, o.appVersion)
        && equals(protocolVersion, o.protocolVersion)
        && equals(hostname, o.hostname);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    // The hash is cached in the inherited hashCode field, where zero means not yet computed. An Id
    // whose three tagged fields are all null hashes to 0 and is recomputed on every call.
    if (result == 0) {
      result = appVersion != null ? appVersion.hashCode() : 0;
      result = result * 37 + (protocolVersion != null ? protocolVersion.hashCode() : 0);
      result = result * 37 + (hostname != null ? hostname.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<Id> {

    public String appVersion;
    public String protocolVersion;
    public String hostname;
    public Map<String, String> cardsById;

    public Builder() {
    }

    public Builder(Id message) {
      super(message);
      if (message == null) return;
      this.appVersion = message.appVersion;
      this.protocolVersion = message.protocolVersion;
      this.hostname = message.hostname;
      this.cardsById = message.cardsById;
    }

    public Builder appVersion(String appVersion) {
      this.appVersion = appVersion;
      return this;
    }

    public Builder protocolVersion(String protocolVersion) {
      this.protocolVersion = protocolVersion;
      return this;
    }

    public Builder hostname(String hostname) {
      this.hostname = hostname;
      return this;
    }

    public Builder cardsById(Map<String, String> cardsById) {
      this.cardsById = cardsById;
      return this;
    }

    @Override
    public Id build() {
      // Fails with an exception if appVersion or protocolVersion is still null; hostname and
      // cardsById may be left unset.
      checkRequiredFields();
      return new Id(this);
    }
  }
}
