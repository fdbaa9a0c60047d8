/*
 * Checks tasks built by TaskFactory against a scripted connection: whether each result is a
 * success, a retryable failure or a fatal one, and which queue each task uses. The fake connection
 * records every payload and hands out one scripted answer per request.
 */
package com.lansatec.tachoapp.task;

import com.lansatec.tacho.auth.protocol.schema.auth.Id;
import com.lansatec.tacho.auth.protocol.schema.base.GenericResponse;
import com.lansatec.tacho.auth.protocol.schema.card.UnregisterRequest;
import com.lansatec.tachoapp.io.ServerConnection;
import com.lansatec.tachoapp.io.packet.Packet;
import com.lansatec.tachoapp.task.common.Task;
import com.lansatec.tachoapp.task.common.TaskResult;
import com.squareup.wire.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TaskFactoryTest {

    /**
     * Answers each request with the next of `answers`; null stands for no answer in time.
     */
    private static class FakeConnection implements ServerConnection {
        /**
         * Every payload passed to request, including requests that then fail.
         */
        final List<Message> sent = new ArrayList<>();
        final List<GenericResponse> answers = new ArrayList<>();

        @Override
        public GenericResponse request(byte type, Message payload) throws Exception {
            sent.add(payload);
            // Once the script runs out, request throws; the test expects this to count as not
            // being connected.
            if (answers.isEmpty()) {
                throw new Exception("Not connected");
            }
            // Takes the oldest answer; a null entry is returned as it is.
            return answers.remove(0);
        }

        @Override
        public void start() {
        }

        @Override
        public void addConnectionListener(ConnectionListener l) {
        }

        @Override
        public void addPacketTypeListener(byte type, PacketListener l) {
        }

        @Override
        public void send(Packet packet) {
        }
    }

    private final TaskFactory taskFactory = new TaskFactory();
    private final FakeConnection connection = new FakeConnection();

    @Test
    void requestIsDoneWhenAcceptedAndRetriedWithoutAnswer() {
        Message request = new UnregisterRequest("card", "client");
        Task task = taskFactory.createCardRequestTask(connection, "card", Packet.UNREGISTER_REQUEST, request);
        // The four runs of the same task meet, in order: null, result 5, result 0, and an empty
        // script that throws.
        connection.answers.add(null);
        connection.answers.add(new GenericResponse(1, 5));
        connection.answers.add(new GenericResponse(1, 0));

        TaskResult noAnswer = run(task);
        TaskResult refused = run(task);
        TaskResult accepted = run(task);
        TaskResult notConnected = run(task);

        // Each begin sends the request again, whatever the previous run's outcome.
        assertEquals(List.of(request, request, request, request), connection.sent);
        // Only a non-zero result from the server is fatal; a missing answer or an exception leaves
        // the task retryable.
        assertFalse(noAnswer.getError().isFatal());
        assertTrue(refused.getError().isFatal());
        assertTrue(accepted.isSuccess());
        assertFalse(notConnected.getError().isFatal());
    }

    @Test
    void handshakeFailureIsFatalAndEachCardHasItsQueue() {
        Task handshake = taskFactory.createHandshakeTask(connection, new Id("1", "2", "host"));
        // Unlike a card request, a handshake with no answer fails fatally.
        connection.answers.add(null);
        assertTrue(run(handshake).getError().isFatal());

        // The payload is null because only the queue id is read. Queues follow the card number,
        // not the packet type.
        int queue = taskFactory.createCardRequestTask(connection, "A", Packet.REGISTER_REQUEST, null).getQueueId();
        assertEquals(queue, taskFactory.createCardRequestTask(connection, "A", Packet.UNREGISTER_REQUEST, null).getQueueId());
        assertNotEquals(queue, taskFactory.createCardRequestTask(connection, "B", Packet.REGISTER_REQUEST, null).getQueueId());
        assertNotEquals(handshake.getQueueId(), queue);
    }

    /**
     * Adds a fresh listener on each run, so each run's results go to its own list. begin must
     * report synchronously here, or results is still empty and get(0) throws.
     */
    private static TaskResult run(Task task) {
        List<TaskResult> results = new ArrayList<>();
        task.addListener(new Task.AbstractListener() {
            @Override
            public void onResult(TaskResult taskResult) {
                results.add(taskResult);
            }
        });
        task.begin();
        return results.get(0);
    }
}
