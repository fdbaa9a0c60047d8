/*
 * Request message with four required strings: card id, client id, description and slot number.
 * Builder.build refuses to create it unless all four are set. The private constructor then copies
 * them and the builder's unknown fields. Equality and the cached hash cover all four fields in tag
 * order.
 */
package com.lansatec.tacho.auth.protocol.schema.card;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

public final class RegisterRequest extends Message {

  private static final long serialVersionUID = 0L;

  /**
   * Default constants exist for the first three fields only, and neither the constructors nor
   * build applies any of them.
   */
  public static final String DEFAULT_CARDID = "";
  public static final String DEFAULT_CLIENTID = "";
  public static final String DEFAULT_DESCRIPTION = "";

  @ProtoField(tag = 1, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String cardId;

  @ProtoField(tag = 2, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String clientId;

  @ProtoField(tag = 3, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String description;

  /**
   * Required string in tag 4; the slot number is kept as text, not as a number.
   */
  @ProtoField(tag = 4, type = Message.Datatype.STRING, label = Message.Label.REQUIRED)
  public final String slotNumber;

  /**
   * The public constructor skips the required-field check, so it can create an instance with null
   * fields that build would reject.
   */
  public RegisterRequest(String cardId, String clientId, String description, String slotNumber) {
    this.cardId = cardId;
    this.clientId = clientId;
    this.description = description;
    this.slotNumber = slotNumber;
  }

  private RegisterRequest(Builder builder) {
    this(builder.cardId, builder.clientId, builder.description, builder.slotNumber);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof RegisterRequest)) return false;
    RegisterRequest o = (RegisterRequest) other;
    return equals(cardId, o.cardId)
        && equals(clientId, o.clientId)
        && equals(description, o.description)
        && equals(slotNumber, o.slotNumber);
  }

  @Override
  public int hashCode() {
    int result = hashCode;
    if (result == 0) {
      // Each step multiplies by 37 and adds the next field's hash. The four hashes h1..h4 give
      // ((h1 * 37 + h2) * 37 + h3) * 37 + h4, and int overflow wraps silently.
      result = cardId != null ? cardId.hashCode() : 0;
      result = result * 37 + (clientId != null ? clientId.hashCode() : 0);
      result = result * 37 + (description != null ? description.hashCode() : 0);
      result = result * 37 + (slotNumber != null ? slotNumber.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<RegisterRequest> {

    public String cardId;
    public String clientId;
    public String description;
    public String slotNumber;

    public Builder() {
    }

    public Builder(RegisterRequest message) {
      super(message);
      if (message == null) return;
      this.cardId = message.cardId;
      this.clientId = message.clientId;
      this.description = message.description;
      this.slotNumber = message.slotNumber;
    }

    public Builder cardId(String cardId) {
      this.cardId = cardId;
      return this;
    }

    public Builder clientId(String clientId) {
      this.clientId = clientId;
      return this;
    }

    public Builder description(String description) {
      this.description = description;
      return this;
    }

    public Builder slotNumber(String slotNumber) {
      this.slotNumber = slotNumber;
      return this;
    }

    @Override
    public RegisterRequest build() {
      // All four fields are required, so an unset description or slotNumber also fails here.
      checkRequiredFields();
      return new RegisterRequest(this);
    }
  }
}
