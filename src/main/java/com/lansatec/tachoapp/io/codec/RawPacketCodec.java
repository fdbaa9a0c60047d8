package com.lansatec.tachoapp.io.codec;

import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.io.checksum.ChecksumCalculator;
import com.lansatec.tachoapp.io.checksum.ChecksumCalculatorFactory;
import com.lansatec.tachoapp.io.packet.Packet;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;

/**
 * The frame: 2 bytes length (5 + payload length), 1 byte type, 4 bytes packet id, the payload
 * bytes, and 2 bytes checksum of all bytes before it; big-endian.
 */
public class RawPacketCodec {

    private static final Logger logger = ServiceLocator.logger();

    private final ChecksumCalculatorFactory checksumCalculatorFactory;

    public RawPacketCodec(ChecksumCalculatorFactory checksumCalculatorFactory) {
        this.checksumCalculatorFactory = checksumCalculatorFactory;
    }

    /**
     * The packet's payload must be its bytes.
     */
    public byte[] encode(Packet packet) {
        byte[] payload = (byte[]) packet.getPayload();
        ByteBuffer buffer = ByteBuffer.allocate(9 + payload.length);

        buffer.putShort((short) (5 + payload.length)).put(packet.getType()).putInt(packet.getId()).put(payload);
        buffer.putShort((short) checksum(buffer.array(), buffer.position()));

        return buffer.array();
    }

    /**
     * Reads the next frame. Returns null, after logging, for a frame whose checksum does not
     * match; the end of the stream throws EOFException.
     */
    public Packet decode(DataInputStream in) throws IOException {
        int length = in.readUnsignedShort();
        byte[] frame = new byte[2 + length];

        ByteBuffer.wrap(frame).putShort((short) length);
        in.readFully(frame, 2, length);
        int checksum = in.readUnsignedShort();

        if (checksum != checksum(frame, frame.length)) {
            logger.warn("Skipping packet with invalid checksum [{}].", checksum);
            return null;
        }

        ByteBuffer buffer = ByteBuffer.wrap(frame, 2, length);
        byte type = buffer.get();
        int id = buffer.getInt();

        return new Packet(type, id, Arrays.copyOfRange(frame, 7, frame.length));
    }

    private int checksum(byte[] data, int length) {
        ChecksumCalculator calculator = checksumCalculatorFactory.create();

        calculator.update(Arrays.copyOf(data, length));
        return Integer.parseInt(calculator.getResult(), 16);
    }
}
