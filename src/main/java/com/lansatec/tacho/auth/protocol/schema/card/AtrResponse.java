/*
 * Reply message carrying a card id, a required uint32 status and an optional atr byte string. It
 * matches ApduResponse field for field. Builder.build checks only cardId and status, and equals
 * and the cached hash combine all three fields in tag order.
 */
package com.lansatec.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

public final class AtrResponse extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_CARDID = "";
  public static final Integer DEFAULT_STATUS = 0;

  /**
   * These are zero-length default bytes, not applied automatically, so an unset atr remains null.
   */
  public static final ByteString DEFAULT_ATR = ByteString.EMPTY;

  @ProtoField(tag = 1, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String cardId;

  @ProtoField(tag = 2, type = Message.Datatype.UINT32, label = Message.Label.REQUIRED)
  public final Integer status;

  /**
   * This field is optional and stays null when unset. okio ByteString is immutable, so holding the
   * reference keeps the value fixed.
   */
  @ProtoField(tag = 3, type = Message.Datatype.BYTES)
  public final ByteString atr;

  public AtrResponse(String cardId, Integer status, ByteString atr) {
    this.cardId = cardId;
    this.status = status;
    this.atr = atr;
  }

  private AtrResponse(Builder builder) {
    this(builder.cardId, builder.status, builder.atr);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof AtrResponse)) return false;
    AtrResponse o = (AtrResponse) other;
    return equals(cardId, o.cardId)
        && equals(status, o.status)
        && equals(atr, o.atr);
  }

  @Override
  public int hashCode() {
    // The inherited hashCode field caches the result. A computed value of 0 looks the same as not
    // yet computed, so it is recomputed each time.
    int result = hashCode;
    if (result == 0) {
      result = cardId != null ? cardId.hashCode() : 0;
      result = result * 37 + (status != null ? status.hashCode() : 0);
      result = result * 37 + (atr != null ? atr.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<AtrResponse> {

    public String cardId;
    public Integer status;
    public ByteString atr;

    public Builder() {
    }

    public Builder(AtrResponse message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.status = message.status;
      this.atr = message.atr;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder status(Integer status) {
      this.status = status;
      return this;
    }

    public Builder atr(ByteString atr) {
      this.atr = atr;
      return this;
    }

    @Override
    public AtrResponse build() {
      // Throws if cardId or status is null.
      checkRequiredFields();
      return new AtrResponse(this);
    }
  }
}
