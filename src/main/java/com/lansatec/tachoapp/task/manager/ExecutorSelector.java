package com.lansatec.tachoapp.task.manager;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Responsible for selecting executors for given queues.
 * Should be used only internally by {@link TaskManager}.
 */
public class ExecutorSelector {
    protected final ScheduledExecutorService genericExecutor;

    public ExecutorSelector(ScheduledExecutorService genericExecutor) {
        this.genericExecutor = genericExecutor;
    }

    /**
     * Select executor for given task queue.
     * @param queueId
     * Task queue identifier.
     * @return
     * Chosen executor.
     */
    public ScheduledExecutorService selectForTaskQueue(int queueId){
        // Every queue id shares the one generic executor; a subclass can override this to send
        // particular queues to other executors.
        return genericExecutor;
    }
}
