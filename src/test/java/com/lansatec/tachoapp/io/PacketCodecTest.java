/*
 * Checks the frame codecs and the checksum calculators they use. Packets are encoded by the
 * protobuf codec and then the raw codec, and decoded in the reverse order.
 */
package com.lansatec.tachoapp.io;

import com.lansatec.tacho.auth.protocol.schema.base.GenericResponse;
import com.lansatec.tachoapp.io.checksum.ChecksumCalculator;
import com.lansatec.tachoapp.io.checksum.Crc16KermitChecksumCalculatorFactory;
import com.lansatec.tachoapp.io.checksum.DigestChecksumCalculator;
import com.lansatec.tachoapp.io.codec.ProtobufPacketCodec;
import com.lansatec.tachoapp.io.codec.RawPacketCodec;
import com.lansatec.tachoapp.io.packet.Packet;
import com.squareup.wire.Wire;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PacketCodecTest {

    /**
     * Upper case, so formatHex output compares equal to the upper-case FRAME literal.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    // GenericResponse(packetId 3, result 0) as packet 3: length, type, id, payload, CRC-16/KERMIT.
    private static final String FRAME = "0009010000000308031000" + "8A12";

    private final RawPacketCodec rawCodec = new RawPacketCodec(new Crc16KermitChecksumCalculatorFactory());
    private final ProtobufPacketCodec protobufCodec = new ProtobufPacketCodec(new Wire());

    @Test
    void checksumsGiveHex() throws Exception {
        ChecksumCalculator crc = new Crc16KermitChecksumCalculatorFactory().create();
        crc.update("1234".getBytes(StandardCharsets.US_ASCII));
        // reset must discard the "1234" fed in before it, or the result would not be the standard
        // CRC-16/KERMIT check value for "123456789".
        crc.reset();
        crc.update("123456789".getBytes(StandardCharsets.US_ASCII));
        assertEquals("2189", crc.getResult());

        ChecksumCalculator md5 = new DigestChecksumCalculator(MessageDigest.getInstance("MD5"));
        md5.update("abc".getBytes(StandardCharsets.US_ASCII));
        // The MD5 of "abc" comes back as 32 upper-case hex digits.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", md5.getResult());
    }

    @Test
    void encodesAndDecodesFrames() throws Exception {
        Packet packet = new Packet(Packet.GENERIC_RESPONSE, 3, new GenericResponse(3, 0));
        assertEquals(FRAME, HEX.formatHex(rawCodec.encode(protobufCodec.encode(packet))));

        // Reads one frame from the stream, then turns its raw payload bytes back into a
        // GenericResponse.
        Packet decoded = protobufCodec.decode(rawCodec.decode(stream(FRAME)));
        assertEquals(Packet.GENERIC_RESPONSE, decoded.getType());
        assertEquals(3, decoded.getId());
        assertEquals(new GenericResponse(3, 0), decoded.getPayload());
    }

    @Test
    void skipsFrameWithBadChecksumAndRejectsUnknownType() throws Exception {
        // Only the checksum of the first frame is altered, so its length still lets the codec step
        // past it to the intact second frame.
        DataInputStream in = stream(FRAME.replace("8A12", "8A13") + FRAME);
        // A checksum mismatch gives null rather than an exception, and the bad frame's bytes are
        // consumed.
        assertNull(rawCodec.decode(in));
        // The raw codec alone leaves the payload as the frame's undecoded bytes.
        assertArrayEquals(HEX.parseHex("08031000"), (byte[]) rawCodec.decode(in).getPayload());
        // Once both frames are consumed, the empty stream ends in EOFException.
        assertThrows(EOFException.class, () -> rawCodec.decode(in));

        // Type 99 has no payload message in the protobuf codec, so decoding fails with
        // IOException.
        assertThrows(IOException.class, () -> protobufCodec.decode(new Packet((byte) 99, 1, new byte[0])));
    }

    private static DataInputStream stream(String hex) {
        return new DataInputStream(new ByteArrayInputStream(HEX.parseHex(hex)));
    }
}
