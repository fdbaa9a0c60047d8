/*
 * Pairs a card id with a uint32 status code, both required. It is built directly or through
 * Builder, whose build rejects a missing field. Unlike the other card messages it declares no
 * DEFAULT_ constants.
 */
package com.lansatec.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class CardStatus extends Message {

  private static final long serialVersionUID = 0L;

  @ProtoField(tag = 1, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String cardId;

  /**
   * A signed Integer holds this unsigned value, so 4294967295 on the wire reads as -1.
   */
  @ProtoField(tag = 2, type = Message.Datatype.UINT32, label = Message.Label.REQUIRED)
  public final Integer status;

  public CardStatus(String cardId, Integer status) {
    this.cardId = cardId;
    this.status = status;
  }

  private CardStatus(Builder builder) {
    this(builder.cardId, builder.status);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof CardStatus)) return false;
    CardStatus o = (CardStatus) other;
    return equals(cardId, o.cardId)
        && equals(status, o.status);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      // With cardId null and status 5 the hash is 0 * 37 + 5 = 5.
      result = cardId != null ? cardId.hashCode() : 0;
      result = result * 37 + (status != null ? status.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<CardStatus> {

    public String cardId;
    public Integer status;

    public Builder() {
    }

    /**
     * Copies both fields so a received status can be changed and rebuilt; a null message gives an
     * empty builder.
     */
    public Builder(CardStatus message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.status = message.status;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder status(Integer status) {
      this.status = status;
      return this;
    }

    @Override
    public CardStatus build() {
      checkRequiredFields();
      return new CardStatus(this);
    }
  }
}
