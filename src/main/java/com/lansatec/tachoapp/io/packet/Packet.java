package com.lansatec.tachoapp.io.packet;

/**
 * One packet of the server protocol. The payload is the frame's bytes as RawPacketCodec reads
 * them, and the schema message once ProtobufPacketCodec has decoded them.
 */
public class Packet {

    public static final byte GENERIC_RESPONSE = 1;
    public static final byte ID = 10;
    public static final byte REGISTER_REQUEST = 30;
    public static final byte UNREGISTER_REQUEST = 31;
    public static final byte ATR_REQUEST = 32;
    public static final byte ATR_RESPONSE = 33;
    public static final byte APDU_REQUEST = 34;
    public static final byte APDU_RESPONSE = 35;
    public static final byte CARD_STATUS = 38;

    private final byte type;
    private final int id;
    private final Object payload;

    public Packet(byte type, int id, Object payload) {
        this.type = type;
        this.id = id;
        this.payload = payload;
    }

    public byte getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public Object getPayload() {
        return payload;
    }
}
