/*
 * Converts between packets holding raw payload bytes and packets holding the Wire message of their
 * type. A fixed table maps each packet type to its message class, and the type and id pass through
 * unchanged. HandshakeServerConnection decodes with it after RawPacketCodec when reading, and
 * encodes before RawPacketCodec when sending.
 */
package com.lansatec.tachoapp.io.codec;

import com.lansatec.tacho.auth.protocol.schema.auth.Id;
import com.lansatec.tacho.auth.protocol.schema.base.GenericResponse;
import com.lansatec.tacho.auth.protocol.schema.card.ApduRequest;
import com.lansatec.tacho.auth.protocol.schema.card.ApduResponse;
import com.lansatec.tacho.auth.protocol.schema.card.AtrRequest;
import com.lansatec.tacho.auth.protocol.schema.card.AtrResponse;
import com.lansatec.tacho.auth.protocol.schema.card.CardStatus;
import com.lansatec.tacho.auth.protocol.schema.card.RegisterRequest;
import com.lansatec.tacho.auth.protocol.schema.card.UnregisterRequest;
import com.lansatec.tachoapp.io.packet.Packet;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.IOException;
import java.util.Map;

/**
 * Turns a packet's payload bytes into the schema message of its type, and back.
 */
public class ProtobufPacketCodec {

    /**
     * A received packet of a type missing from this table makes decode throw, and the reader skips
     * it. A new Packet type needs an entry here to be received.
     */
    private static final Map<Byte, Class<? extends Message>> MESSAGES_BY_TYPE = Map.of(
            Packet.GENERIC_RESPONSE, GenericResponse.class,
            Packet.ID, Id.class,
            Packet.REGISTER_REQUEST, RegisterRequest.class,
            Packet.UNREGISTER_REQUEST, UnregisterRequest.class,
            Packet.ATR_REQUEST, AtrRequest.class,
            Packet.ATR_RESPONSE, AtrResponse.class,
            Packet.APDU_REQUEST, ApduRequest.class,
            Packet.APDU_RESPONSE, ApduResponse.class,
            Packet.CARD_STATUS, CardStatus.class
    );

    private final Wire wire;

    public ProtobufPacketCodec(Wire wire) {
        this.wire = wire;
    }

    /**
     * Throws IOException for a type outside the table or a payload that does not parse.
     */
    public Packet decode(Packet packet) throws IOException {
        Class<? extends Message> clazz = MESSAGES_BY_TYPE.get(packet.getType());

        if (clazz == null) {
            throw new IOException(String.format("Unknown packet type [%s].", packet.getType()));
        }
        // The payload must still be byte[] here, as RawPacketCodec leaves it.
        return new Packet(packet.getType(), packet.getId(), wire.parseFrom((byte[]) packet.getPayload(), clazz));
    }

    public Packet encode(Packet packet) {
        // The table is not consulted, so any Message payload is serialized; a payload that is not
        // a Message fails with ClassCastException.
        return new Packet(packet.getType(), packet.getId(), ((Message) packet.getPayload()).toByteArray());
    }
}
