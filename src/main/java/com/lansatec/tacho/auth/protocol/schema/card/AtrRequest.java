/*
 * Request message naming a card by cardId with an optional free-text hint. Builder collects the
 * two strings, and build requires only cardId. Both fields feed equals and the cached hash, so
 * requests that differ only in hint are distinct.
 */
package com.lansatec.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class AtrRequest extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_CARDID = "";
  public static final String DEFAULT_HINT = "";

  @ProtoField(tag = 1, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String cardId;

  /**
   * This field is optional and stays null when unset, since DEFAULT_HINT is not applied here.
   */
  @ProtoField(tag = 2, type = Message.Datatype.STRING)
  public final String hint;

  public AtrRequest(String cardId, String hint) {
    this.cardId = cardId;
    this.hint = hint;
  }

  private AtrRequest(Builder builder) {
    this(builder.cardId, builder.hint);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AtrRequest)) return false;
    AtrRequest o = (AtrRequest) other;
    return equals(cardId, o.cardId)
        && equals(hint, o.hint);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = cardId != null ? cardId.hashCode() : 0;
      // A null hint contributes 0, so the hash is then the cardId hash times 37.
      result = result * 37 + (hint != null ? hint.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<AtrRequest> {

    public String cardId;
    public String hint;

    public Builder() {
    }

    /**
     * Copying from null leaves both fields null, so build would then fail on cardId.
     */
    public Builder(AtrRequest message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.hint = message.hint;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder hint(String hint) {
      this.hint = hint;
      return this;
    }

    @Override
    public AtrRequest build() {
      // Rejects a builder without cardId; hint may stay null.
      checkRequiredFields();
      return new AtrRequest(this);
    }
  }
}
