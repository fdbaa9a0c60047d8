package com.lansatec.tachoapp.io;

import com.lansatec.tacho.auth.protocol.schema.base.GenericResponse;
import com.lansatec.tachoapp.io.packet.Packet;
import com.squareup.wire.Message;

import java.io.IOException;

/**
 * The one connection to the server (shared/PROTOCOL.md).
 */
public interface ServerConnection {

    void start();

    void addConnectionListener(ConnectionListener l);

    /**
     * The listener hears every packet of the type that the server sends.
     */
    void addPacketTypeListener(byte type, PacketListener l);

    /**
     * Sends a packet that answers one of the server's, with that packet's id.
     */
    void send(Packet packet) throws IOException;

    /**
     * Sends a packet of its own and waits for the server's GenericResponse to it. Returns null
     * when none comes in time; throws when there is no connection to send it on.
     */
    GenericResponse request(byte type, Message payload) throws Exception;

    interface ConnectionListener {
        void onConnectionStatusChange(boolean connected);
    }

    abstract class AbstractConnectionListener implements ConnectionListener {
        @Override
        public void onConnectionStatusChange(boolean connected) {
        }
    }

    interface PacketListener {
        void onPacketReceived(Packet packet);
    }
}
