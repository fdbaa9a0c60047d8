/*
 * Keeps one TCP connection to the server and shares it between requests and server pushes. connect
 * opens the socket, starts a reader on the executor and submits the handshake task; only the
 * handshake's success sets connected and notifies listeners. The reader decodes each frame with
 * RawPacketCodec, then ProtobufPacketCodec. It passes a GenericResponse to the request waiting on
 * that packet ID and dispatches every packet to the listeners of its type. The socket field marks
 * the current connection, and stale readers or handshake results compare against it before acting.
 * Each disconnect clears every task queue except the handshake's and schedules the next connect.
 */
package com.lansatec.tachoapp.io;

import com.lansatec.tacho.auth.protocol.schema.auth.Id;
import com.lansatec.tacho.auth.protocol.schema.base.GenericResponse;
import com.lansatec.tachoapp.Constants;
import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.TachoApp;
import com.lansatec.tachoapp.io.codec.ProtobufPacketCodec;
import com.lansatec.tachoapp.io.codec.RawPacketCodec;
import com.lansatec.tachoapp.io.packet.Packet;
import com.lansatec.tachoapp.io.source.SocketSourceFactory;
import com.lansatec.tachoapp.task.TaskFactory;
import com.lansatec.tachoapp.task.common.Task;
import com.lansatec.tachoapp.task.common.TaskResult;
import com.lansatec.tachoapp.task.manager.TaskManager;
import com.lansatec.tachoapp.util.CountDownLatchFactory;
import com.lansatec.tachoapp.util.LocalMachine;
import com.squareup.wire.Message;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Connects, introduces the app with an Id packet as a handshake task, and counts as connected once
 * the server accepts it. Any failure closes the socket and connects again after
 * Constants.SECONDS_TRY_RECONNECT seconds.
 */
public class HandshakeServerConnection implements ServerConnection {

    private static final Logger logger = ServiceLocator.logger();

    private final SocketSourceFactory socketSourceFactory;
    private final ScheduledExecutorService executor;
    private final CountDownLatchFactory countDownLatchFactory;
    private final RawPacketCodec rawPacketCodec;
    private final ProtobufPacketCodec protobufPacketCodec;
    private final TaskManager taskManager;
    private final TaskFactory taskFactory;
    private final LocalMachine localMachine;

    private final List<ConnectionListener> connectionListeners = new ArrayList<>();
    private final Map<Byte, List<PacketListener>> packetListeners = new HashMap<>();
    /**
     * Keyed by the outgoing packet id. request adds and removes its own entry, and the reader
     * thread fills it in.
     */
    private final Map<Integer, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Reset to 0 on every connect, so the handshake Id is the first request on a connection and
     * gets id 1.
     */
    private final AtomicInteger lastPacketId = new AtomicInteger();

    /**
     * Guarded by this; null while there is no connection.
     */
    private Socket socket;
    /**
     * Volatile because the handshake callback and disconnect write it while request callers on
     * other threads read it.
     */
    private volatile boolean connected = false;

    public HandshakeServerConnection(SocketSourceFactory socketSourceFactory, ScheduledExecutorService executor,
                                     CountDownLatchFactory countDownLatchFactory, RawPacketCodec rawPacketCodec,
                                     ProtobufPacketCodec protobufPacketCodec, TaskManager taskManager,
                                     TaskFactory taskFactory, LocalMachine localMachine) {
        this.socketSourceFactory = socketSourceFactory;
        this.executor = executor;
        this.countDownLatchFactory = countDownLatchFactory;
        this.rawPacketCodec = rawPacketCodec;
        this.protobufPacketCodec = protobufPacketCodec;
        this.taskManager = taskManager;
        this.taskFactory = taskFactory;
        this.localMachine = localMachine;
    }

    @Override
    public void start() {
        // Returns at once; later connects are scheduled by disconnect.
        executor.execute(this::connect);
    }

    @Override
    public void addConnectionListener(ConnectionListener l) {
        synchronized (connectionListeners) {
            connectionListeners.add(l);
        }
    }

    @Override
    public void addPacketTypeListener(byte type, PacketListener l) {
        synchronized (packetListeners) {
            // A type can have several listeners; each gets its own executor job per packet.
            packetListeners.computeIfAbsent(type, t -> new ArrayList<>()).add(l);
        }
    }

    @Override
    public void send(Packet packet) throws IOException {
        // The socket is only read under this lock. The write locks the socket itself, so two
        // concurrent senders cannot interleave frames, and a socket closed meanwhile makes the
        // write throw IOException.
        Socket s;
        synchronized (this) {
            s = socket;
        }
        if (s == null) {
            throw new IOException("Not connected to the server.");
        }

        // The message is first turned into payload bytes, then framed with length, type, id and
        // checksum.
        byte[] frame = rawPacketCodec.encode(protobufPacketCodec.encode(packet));
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            out.write(frame);
            out.flush();
        }
        logger.debug("Sent packet [{}] of type [{}].", packet.getId(), packet.getType());
    }

    /**
     * Only the handshake's Id may go out before the server has accepted it.
     */
    @Override
    public GenericResponse request(byte type, Message payload) throws Exception {
        if (!connected && type != Packet.ID) {
            throw new IOException("Not connected to the server.");
        }

        int id = lastPacketId.incrementAndGet();
        // Registered before sending so that a response the reader gets before await starts still
        // finds its entry.
        PendingRequest pending = new PendingRequest(countDownLatchFactory.createGateLatch());
        pendingRequests.put(id, pending);
        try {
            send(new Packet(type, id, payload));
            // The return value of await is ignored. If no response arrives within
            // Constants.SECONDS_WAIT_RESPONSE seconds, pending.response is still null and null is
            // returned.
            pending.gate.await(Constants.SECONDS_WAIT_RESPONSE, TimeUnit.SECONDS);
            return pending.response;
        } finally {
            // Ids restart at 1 after a reconnect, so a new request may reuse this id; the
            // two-argument remove deletes only this request's own entry.
            pendingRequests.remove(id, pending);
        }
    }

    private void connect() {
        Socket s;
        try {
            s = socketSourceFactory.create();
        } catch (Exception e) {
            logger.warn("Unable to connect to the server [{}].", e.toString());
            // socket is already null here, so disconnect(null) passes its identity check and
            // schedules the next attempt.
            disconnect(null);
            return;
        }

        synchronized (this) {
            // Published before the reader and handshake start, so both see this socket as the
            // current one.
            socket = s;
        }
        lastPacketId.set(0);
        executor.execute(() -> read(s));

        Task handshake = taskFactory.createHandshakeTask(this, new Id(Constants.VERSION, TachoApp.PROTOCOL_VERSION, localMachine.getHostname()));
        handshake.addListener(new Task.AbstractListener() {
            @Override
            public void onResult(TaskResult taskResult) {
                synchronized (HandshakeServerConnection.this) {
                    // A result from the handshake of an older connection is ignored, so it can
                    // neither mark a newer one connected nor close it.
                    if (socket != s) {
                        return;
                    }
                }
                if (taskResult.isSuccess()) {
                    logger.info("Connected to the server.");
                    connected = true;
                    onConnectionStatusChange(true);
                } else {
                    logger.warn("Handshake failed {}.", taskResult);
                    disconnect(s);
                }
            }
        });
        // The handshake queue is the only one disconnect keeps, so the handshake is not cleared
        // away by a failing connection.
        taskManager.submit(handshake);
    }

    private void read(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));

            while (true) {
                // A null return means a frame with a bad checksum. The whole frame has already
                // been read, so the stream stays in step and the loop goes on.
                Packet raw = rawPacketCodec.decode(in);
                if (raw == null) {
                    continue;
                }

                try {
                    onPacketReceived(protobufPacketCodec.decode(raw));
                } catch (Exception e) {
                    logger.warn("Skipping packet [{}]: {}", raw.getId(), e.toString());
                }
            }
        } catch (Exception e) {
            // Any read error, including the EOFException at the end of the stream, ends this
            // connection's reader.
            logger.warn("Connection to the server lost [{}].", e.toString());
        }
        // Does nothing if another connection has already replaced s.
        disconnect(s);
    }

    private void onPacketReceived(Packet packet) {
        logger.debug("Received packet [{}] of type [{}].", packet.getId(), packet.getType());

        if (packet.getPayload() instanceof GenericResponse) {
            GenericResponse response = (GenericResponse) packet.getPayload();
            // A response whose request has timed out or been removed finds no entry, but it still
            // reaches the type's listeners below.
            PendingRequest pending = pendingRequests.get(response.packetId);
            if (pending != null) {
                // Set before countDown, so the woken waiter reads it.
                pending.response = response;
                pending.gate.countDown();
            }
        }

        // Listeners run on the executor, so a slow card operation does not hold up reading.
        synchronized (packetListeners) {
            for (PacketListener l : packetListeners.getOrDefault(packet.getType(), List.of())) {
                executor.execute(() -> l.onPacketReceived(packet));
            }
        }
    }

    /**
     * Closes the given socket unless another connection has replaced it already, drops the
     * queued requests and connects again later. A null socket stands for a failed connect.
     */
    private void disconnect(Socket s) {
        // The identity check means only the first of the reader and the handshake to fail for a
        // socket closes it and reconnects.
        synchronized (this) {
            if (socket != s) {
                return;
            }
            socket = null;
        }
        connected = false;

        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                logger.warn("Unable to close the connection [{}].", e.toString());
            }
        }

        // Called even when the connection never got past the handshake or the connect failed, so
        // listeners can hear false several times in a row.
        onConnectionStatusChange(false);
        // Requests already waiting in request are not woken; each returns null when its own
        // timeout runs out.
        taskManager.clearAllQueuesExcept(new int[]{TaskFactory.HANDSHAKE_QUEUE_ID});
        executor.schedule(this::connect, Constants.SECONDS_TRY_RECONNECT, TimeUnit.SECONDS);
    }

    private void onConnectionStatusChange(boolean connected) {
        synchronized (connectionListeners) {
            for (ConnectionListener l : connectionListeners) {
                l.onConnectionStatusChange(connected);
            }
        }
    }

    /**
     * Pairs the gate a request waits on with the response the reader fills in.
     */
    private static class PendingRequest {
        private final CountDownLatch gate;
        private volatile GenericResponse response;

        PendingRequest(CountDownLatch gate) {
            this.gate = gate;
        }
    }
}
