/*
 * Carries one apdu, as raw bytes, addressed to the card named by cardId. Both fields are required
 * protobuf fields, so Builder.build refuses to produce an instance missing either. Equality and
 * the cached hash combine the card id and the byte content.
 */
package com.lansatec.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import okio.ByteString;

public final class ApduRequest extends Message {

  private static final long serialVersionUID = 0L;

  public static final String DEFAULT_CARDID = "";

  /**
   * ByteString.EMPTY is the zero-length byte string; neither the constructor nor build puts it in
   * place of a null apdu.
   */
  public static final ByteString DEFAULT_APDU = ByteString.EMPTY;

  @ProtoField(tag = 1, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String cardId;

  /**
   * okio ByteString is immutable, so the bytes held through this reference cannot change after
   * construction.
   */
  @ProtoField(tag = 2, type = Message.Datatype.BYTES, label = Message.Label.REQUIRED)
  public final ByteString apdu;

  public ApduRequest(String cardId, ByteString apdu) {
    this.cardId = cardId;
    this.apdu = apdu;
  }

  private ApduRequest(Builder builder) {
    this(builder.cardId, builder.apdu);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof ApduRequest)) return false;
    ApduRequest o = (ApduRequest) other;
    return equals(cardId, o.cardId)
        && equals(apdu, o.apdu);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      result = cardId != null ? cardId.hashCode() : 0;
      // ByteString hashes by content, so two requests carrying equal bytes for the same card get
      // equal hashes.
      result = result * 37 + (apdu != null ? apdu.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<ApduRequest> {

    public String cardId;
    public ByteString apdu;

    public Builder() {
    }

    public Builder(ApduRequest message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.apdu = message.apdu;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder apdu(ByteString apdu) {
      this.apdu = apdu;
      return this;
    }

    @Override
    public ApduRequest build() {
      checkRequiredFields();
      return new ApduRequest(this);
    }
  }
}
