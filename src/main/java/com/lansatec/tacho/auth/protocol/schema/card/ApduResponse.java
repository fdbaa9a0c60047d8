/*
 * Carries a card's reply: the card id, a required uint32 status and optional bytes. Builder.build
 * checks only cardId and status, so a response without apdu bytes is accepted and keeps apdu null.
 * All three fields take part in equals and the cached hash.
 */
package com.lansatec.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

public final class ApduResponse extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_CARDID = "";
  public static final Integer DEFAULT_STATUS = 0;

  public static final ByteString DEFAULT_APDU = ByteString.EMPTY;

  @ProtoField(tag = 1, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String cardId;

  /**
   * This is a signed Integer, so a status above 2147483647 on the wire appears negative here.
   */
  @ProtoField(tag = 2, type = Message.Datatype.UINT32, label = Message.Label.REQUIRED)
  public final Integer status;

  /**
   * This field is optional. The null-safe comparison in equals treats two responses that both lack
   * bytes as equal on this field.
   */
  @ProtoField(tag = 3, type = Message.Datatype.BYTES)
  public final ByteString apdu;

  public ApduResponse(String cardId, Integer status, ByteString apdu) {
    this.cardId = cardId;
    this.status = status;
    this.apdu = apdu;
  }

  private ApduResponse(Builder builder) {
    this(builder.cardId, builder.status, builder.apdu);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ApduResponse)) return false;
    ApduResponse o = (ApduResponse) other;
    return equals(cardId, o.cardId)
        && equals(status, o.status)
        && equals(apdu, o.apdu);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    // Example: cardId hash h, status 0 and apdu null give (h * 37 + 0) * 37 + 0 = h * 1369.
    if (result == 0) {
      result = cardId != null ? cardId.hashCode() : 0;
      result = result * 37 + (status != null ? status.hashCode() : 0);
      result = result * 37 + (apdu != null ? apdu.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<ApduResponse> {

    public String cardId;
    public Integer status;
    public ByteString apdu;

    public Builder() {
    }

    public Builder(ApduResponse message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.status = message.status;
      this.apdu = message.apdu;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder status(Integer status) {
      this.status = status;
      return this;
    }

    public Builder apdu(ByteString apdu) {
      this.apdu = apdu;
      return this;
    }

    @Override
    public ApduResponse build() {
      // Throws when cardId or status is missing; apdu is not checked.
      checkRequiredFields();
      return new ApduResponse(this);
    }
  }
}
