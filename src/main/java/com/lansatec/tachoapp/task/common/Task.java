package com.lansatec.tachoapp.task.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit of work that TaskManager runs in the queue of getQueueId(). Each begin() is one run: it
 * reports to the listeners added since the previous run, and its result passes through the
 * task's modifier before they hear it.
 */
public abstract class Task {

    public interface Listener {
        void onStart();

        void onResult(TaskResult taskResult);
    }

    public static abstract class AbstractListener implements Listener {
        @Override
        public void onStart() {
        }

        @Override
        public void onResult(TaskResult taskResult) {
        }
    }

    public interface ResultModifier {
        TaskResult modify(TaskResult taskResult);
    }

    private final int queueId;
    private final ResultModifier resultModifier;
    private final List<Listener> listeners = new ArrayList<>();

    protected Task(int queueId, ResultModifier resultModifier) {
        this.queueId = queueId;
        this.resultModifier = resultModifier;
    }

    public int getQueueId() {
        return queueId;
    }

    public void addListener(Listener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public void begin() {
        List<Listener> runListeners;
        synchronized (listeners) {
            runListeners = new ArrayList<>(listeners);
            listeners.clear();
        }

        runListeners.forEach(Listener::onStart);

        TaskResult result;
        try {
            result = execute();
        } catch (Exception e) {
            result = TaskResult.failure(0, e.toString());
        }

        TaskResult modified = resultModifier.modify(result);
        runListeners.forEach(l -> l.onResult(modified));
    }

    protected abstract TaskResult execute() throws Exception;
}
