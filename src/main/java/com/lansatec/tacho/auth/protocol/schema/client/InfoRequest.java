/*
 * Wire protobuf message holding a required username (tag 1) and a required password (tag 2) as
 * strings. Instances are immutable and are built either through the public constructor or through
 * the nested Builder. The Builder can copy an existing request and validates the fields in
 * build(). equals and hashCode cover both fields and treat null as a value.
 */
package com.lansatec.tacho.auth.protocol.schema.client;

import com.squareup.wire.Message;
import com.squareup.wire.ProtoField;

import static com.squareup.wire.Message.Datatype.STRING;
import static com.squareup.wire.Message.Label.REQUIRED;

public final class InfoRequest extends Message {

	private static final long serialVersionUID = 0L;

	public static final String DEFAULT_USERNAME = "";
	public static final String DEFAULT_PASSWORD = "";

	@ProtoField(tag = 1, type = STRING, label = REQUIRED)
	public final String username;

	@ProtoField(tag = 2, type = STRING, label = REQUIRED)
	public final String password;

	public InfoRequest(String username, String password) {
		this.username = username;
		this.password = password;
	}

	private InfoRequest(Builder builder) {
		this(builder.username, builder.password);
		setBuilder(builder);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof InfoRequest)) return false;
		InfoRequest other = (InfoRequest) o;
		return equals(username, other.username)
				&& equals(password, other.password);
	}

	@Override
	public int hashCode() {
		int result = hashCode;
		if (result == 0) {
			// The result is cached in the inherited hashCode field, and a real hash of 0 is
			// recomputed on every call. For example, "a" and "b" give 97*37 + 98 = 3687.
			result = username != null ? username.hashCode() : 0;
			result = result * 37 + (password != null ? password.hashCode() : 0);
			hashCode = result;
		}
		return result;
	}

	public static final class Builder extends Message.Builder<InfoRequest> {

		public String username;
		public String password;

		public Builder() {
		}

		public Builder(InfoRequest message) {
			super(message);
			if (message == null) return;
			this.username = message.username;
			this.password = message.password;
		}

		public Builder username(String username) {
			this.username = username;
			return this;
		}

		public Builder password(String password) {
			this.password = password;
			return this;
		}

		@Override
		public InfoRequest build() {
			// Both fields are REQUIRED, so a builder missing either one is rejected here. The
			// public constructor accepts nulls unchecked.
			checkRequiredFields();
			return new InfoRequest(this);
		}
	}
}
