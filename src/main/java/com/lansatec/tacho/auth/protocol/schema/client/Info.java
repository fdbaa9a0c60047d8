/*
 * Wire protobuf message holding a required unsigned 32-bit status (tag 1) and an optional client
 * id string (tag 2). Instances are immutable. The nested Builder sets fields one at a time or
 * copies them from an existing message, and build() checks required fields before the private
 * constructor attaches the builder. equals compares both fields without failing on null.
 */
package com.lansatec.tacho.auth.protocol.schema.client;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Datatype.UINT32;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class Info extends Message {

	private static final long serialVersionUID = 0L;

	public static final Integer DEFAULT_STATUS = 0;
	public static final String DEFAULT_CLIENTID = "";

	@ProtoField(tag = 1, type = UINT32, label = REQUIRED)
	public final Integer status;

	@ProtoField(tag = 2, type = STRING)
	public final String clientId;

	public Info(Integer status, String clientId) {
		this.status = status;
		this.clientId = clientId;
	}

	private Info(Builder builder) {
		this(builder.status, builder.clientId);
		setBuilder(builder);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof Info)) return false;
		Info other = (Info) o;
		return equals(status, other.status)
				&& equals(clientId, other.clientId);
	}

	@Override
	public int hashCode() {
		int result = hashCode;
		if (result == 0) {
			// The inherited hashCode field caches the result, with 0 meaning not yet computed. For
			// example, status 1 and clientId "a" give 1*37 + 97 = 134.
			result = status != null ? status.hashCode() : 0;
			result = result * 37 + (clientId != null ? clientId.hashCode() : 0);
			hashCode = result;
		}
		return result;
	}

	public static final class Builder extends Message.Builder<Info> {

		public Integer status;
		public String clientId;

		public Builder() {
		}

		public Builder(Info message) {
			super(message);
			if (message == null) return;
			this.status = message.status;
			this.clientId = message.clientId;
		}

		public Builder status(Integer status) {
			this.status = status;
			return this;
		}

		public Builder clientId(String clientId) {
			this.clientId = clientId;
			return this;
		}

		@Override
		public Info build() {
			// Only status is REQUIRED, so build() fails when status is unset, while clientId may
			// stay null. The public constructor does not run this check.
			checkRequiredFields();
			return new Info(this);
		}
	}
}
