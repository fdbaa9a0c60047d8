package com.lansatec.tachoapp.task;

import com.lansatec.tacho.auth.protocol.schema.auth.Id;
import com.lansatec.tacho.auth.protocol.schema.base.GenericResponse;
import com.lansatec.tachoapp.io.ServerConnection;
import com.lansatec.tachoapp.io.packet.Packet;
import com.lansatec.tachoapp.task.common.Task;
import com.lansatec.tachoapp.task.common.TaskResult;
import com.lansatec.tachoapp.task.modifier.FatalModifier;
import com.lansatec.tachoapp.task.modifier.NoopModifier;
import com.squareup.wire.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the tasks that send requests to the server. A request is done when the server's
 * GenericResponse accepts it (result 0); one that gets no answer in time fails non-fatally, so
 * TaskManager retries it, and one that the server refuses fails fatally.
 */
public class TaskFactory {

    public static final int HANDSHAKE_QUEUE_ID = 0;
    public static final int ERROR_NO_ANSWER = 1;
    public static final int ERROR_REFUSED = 2;

    private final Map<String, Integer> queueIdsByCardId = new HashMap<>();

    /**
     * Any failure of the handshake is fatal, because the connection connects again itself.
     */
    public Task createHandshakeTask(ServerConnection connection, Id id) {
        return new RequestTask(HANDSHAKE_QUEUE_ID, new FatalModifier(), connection, Packet.ID, id);
    }

    /**
     * The requests about one card share a queue, so they keep their order.
     */
    public Task createCardRequestTask(ServerConnection connection, String cardId, byte type, Message payload) {
        return new RequestTask(queueIdFor(cardId), new NoopModifier(), connection, type, payload);
    }

    private synchronized int queueIdFor(String cardId) {
        return queueIdsByCardId.computeIfAbsent(cardId, id -> queueIdsByCardId.size() + 1);
    }

    private static class RequestTask extends Task {

        private final ServerConnection connection;
        private final byte type;
        private final Message payload;

        RequestTask(int queueId, ResultModifier resultModifier, ServerConnection connection, byte type, Message payload) {
            super(queueId, resultModifier);
            this.connection = connection;
            this.type = type;
            this.payload = payload;
        }

        @Override
        protected TaskResult execute() throws Exception {
            GenericResponse response = connection.request(type, payload);

            if (response == null) {
                return TaskResult.failure(ERROR_NO_ANSWER, "No answer from the server.");
            } else if (response.result != 0) {
                return TaskResult.fatalFailure(ERROR_REFUSED, String.format("Refused with result [%s].", response.result));
            }
            return TaskResult.success();
        }
    }
}
