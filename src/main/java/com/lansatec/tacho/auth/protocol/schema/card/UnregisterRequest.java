/*
 * Request message naming a card id and a client id, both required. Builder.build rejects a message
 * with either one missing, while the public constructor accepts them unchecked. equals and the
 * cached hash combine the two strings.
 */
package com.lansatec.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class UnregisterRequest extends Message {

  private static final long serialVersionUID = 0L;

  /**
   * Neither the constructors nor build applies these defaults, so unset fields remain null.
   */
  public static final String DEFAULT_CARDID = "";
  public static final String DEFAULT_CLIENTID = "";

  @ProtoField(tag = 1, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String cardId;

  @ProtoField(tag = 2, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String clientId;

  public UnregisterRequest(String cardId, String clientId) {
    this.cardId = cardId;
    this.clientId = clientId;
  }

  private UnregisterRequest(Builder builder) {
    this(builder.cardId, builder.clientId);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof UnregisterRequest)) return false;
    UnregisterRequest o = (UnregisterRequest) other;
    return equals(cardId, o.cardId)
        && equals(clientId, o.clientId);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = cardId != null ? cardId.hashCode() : 0;
      // With both ids null the hash is 0, which the cache treats as not computed, so it is
      // recomputed on each call.
      result = result * 37 + (clientId != null ? clientId.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<UnregisterRequest> {

    public String cardId;
    public String clientId;

    public Builder() {
    }

    /**
     * A null message gives an empty builder. Otherwise both ids are copied, so one can be replaced
     * before rebuilding.
     */
    public Builder(UnregisterRequest message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.clientId = message.clientId;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder clientId(String clientId) {
      this.clientId = clientId;
      return this;
    }

    @Override
    public UnregisterRequest build() {
      // Throws unless both cardId and clientId are set.
      checkRequiredFields();
      return new UnregisterRequest(this);
    }
  }
}
