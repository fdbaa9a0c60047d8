package com.lansatec.tachoapp.io;

import com.lansatec.tacho.auth.protocol.schema.base.GenericResponse;
import com.lansatec.tachoapp.io.checksum.Crc16KermitChecksumCalculatorFactory;
import com.lansatec.tachoapp.io.codec.ProtobufPacketCodec;
import com.lansatec.tachoapp.io.codec.RawPacketCodec;
import com.lansatec.tachoapp.io.packet.Packet;
import com.squareup.wire.Message;
import com.squareup.wire.Wire;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * The server's side of the protocol on a free local port, for tests: one connection at a time,
 * every packet received queued for the test to take.
 */
public class FakeServer {

    private final ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();
    private final RawPacketCodec rawCodec = new RawPacketCodec(new Crc16KermitChecksumCalculatorFactory());
    private final ProtobufPacketCodec protobufCodec = new ProtobufPacketCodec(new Wire());
    private final AtomicInteger lastPacketId = new AtomicInteger();
    private volatile Socket socket;

    public FakeServer() throws IOException {
        Thread thread = new Thread(this::serve, "fake-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * The next packet of this type that the app sends; packets of other types before it are
     * dropped.
     */
    public Packet next(byte type) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Packet packet;
        do {
            packet = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        } while (packet != null && packet.getType() != type);
        assertNotNull(packet, "No packet of type " + type);
        return packet;
    }

    public void answer(Packet request, int result) throws IOException {
        send(new Packet(Packet.GENERIC_RESPONSE, request.getId(), new GenericResponse(request.getId(), result)));
    }

    /**
     * Sends a packet of the server's own, numbered from 1 on each connection.
     */
    public int send(byte type, Message message) throws IOException {
        int id = lastPacketId.incrementAndGet();
        send(new Packet(type, id, message));
        return id;
    }

    public void send(Packet packet) throws IOException {
        socket.getOutputStream().write(rawCodec.encode(protobufCodec.encode(packet)));
    }

    public void drop() throws IOException {
        socket.close();
    }

    private void serve() {
        while (true) {
            try (Socket s = serverSocket.accept()) {
                lastPacketId.set(0);
                socket = s;
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (true) {
                    received.add(protobufCodec.decode(rawCodec.decode(in)));
                }
            } catch (IOException e) {
                // connection closed; wait for the next one
            }
        }
    }
}
