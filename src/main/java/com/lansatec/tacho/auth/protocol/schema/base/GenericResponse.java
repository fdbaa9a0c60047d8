/*
 * Wraps a reply as two required uint32 protobuf fields, a packet id and a result code. It is built
 * either directly or through Builder, whose build rejects either field left null. Equality and the
 * cached hash cover both fields.
 */
package com.lansatec.tacho.auth.protocol.schema.base;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

/** common response wrapper */
public final class GenericResponse extends Message {

  private static final long serialVersionUID = 0L;

  public static final Integer DEFAULT_PACKETID = 0;
  public static final Integer DEFAULT_RESULT = 0;

  /**
   * uint32 is held in a signed Integer, so a wire value of 4294967295 reads back as -1.
   */
  @ProtoField(tag = 1, type = Message.Datatype.UINT32, label = Message.Label.REQUIRED)
  public final Integer packetId;

  @ProtoField(tag = 2, type = Message.Datatype.UINT32, label = Message.Label.REQUIRED)
  public final Integer result;

  public GenericResponse(Integer packetId, Integer result) {
    this.packetId = packetId;
    this.result = result;
  }

  private GenericResponse(Builder builder) {
    this(builder.packetId, builder.result);
    setBuilder(builder);
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) return true;
    if (!(other instanceof GenericResponse)) return false;
    GenericResponse o = (GenericResponse) other;
    return equals(packetId, o.packetId)
        && equals(result, o.result);
  }

  @Override
  public int hashCode() {
    // The local variable result shadows the field of the same name, which is why the field is read
    // as this.result below.
    int result = hashCode;
    if (result == 0) {
      result = packetId != null ? packetId.hashCode() : 0;
      // With packetId 1 and result 0 the hash is 1 * 37 + 0 = 37.
      result = result * 37 + (this.result != null ? this.result.hashCode() : 0);
      hashCode = result;
    }
    return result;
  }

  public static final class Builder extends Message.Builder<GenericResponse> {

    public Integer packetId;
    public Integer result;

    public Builder() {
    }

    public Builder(GenericResponse message) {
      super(message);
      if (message == null) return;
      this.packetId = message.packetId;
      this.result = message.result;
    }

    public Builder packetId(Integer packetId) {
      this.packetId = packetId;
      return this;
    }

    public Builder result(Integer result) {
      this.result = result;
      return this;
    }

    @Override
    public GenericResponse build() {
      // Fails if packetId or result was never set.
      checkRequiredFields();
      return new GenericResponse(this);
    }
  }
}
