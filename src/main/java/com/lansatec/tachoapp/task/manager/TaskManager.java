package com.lansatec.tachoapp.task.manager;

import com.lansatec.tachoapp.ServiceLocator;
import com.lansatec.tachoapp.task.common.Task;
import com.lansatec.tachoapp.task.common.TaskError;
import com.lansatec.tachoapp.task.common.TaskResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * Runs tasks in first-in, first-out queues keyed by id. Each queue serves one task at a time and
 * only moves on once the current task succeeds or fails fatally.
 */
public class TaskManager {
    private static final Logger logger = ServiceLocator.logger();

    /**
     * Retry delay in seconds. It grows by this step every NEXT_CALL_FACTOR tries (see
     * calculateNextCallDelay) and is also used after an unexpected error in a run.
     */
    public static final int NEXT_CALL_DELAY = 15;
    public static final int NEXT_CALL_FACTOR = 10;

    public static interface Listener {
        /**
         * Called before each task starts executing
         * @param task
         * Task to be executed.
         */
        public void onBeforeStart(Task task);
    }

    /**
     * Listener with an empty default implementation, so that subclasses
     * only need to override the methods they are interested in.
     */
    public static abstract class AbstractListener implements Listener {
        @Override
        public void onBeforeStart(Task task) {

        }
    }

    protected final ScheduledExecutorService executor;
    protected final ExecutorSelector executorSelector;
    /**
     * Guarded by synchronizing on the map itself. Runners are created lazily, and nothing here
     * removes them.
     */
    protected final Map<Integer, QueueRunner> queueRunners = new HashMap<>();
    /**
     * Keyed by the task's exact class. Lookup uses task.getClass(), so a listener registered for a
     * superclass is not called for subclass tasks.
     */
    protected final Map<Class, List<Listener>> taskListeners = new HashMap<>();

    public TaskManager(ScheduledExecutorService executor, ExecutorSelector executorSelector) {
        this.executor = executor;
        this.executorSelector = executorSelector;
    }

    /**
     * Submit task to the corresponding queue.
     * @param task
     * Task to be executed.
     */
    public void submit(Task task) {
        submit(task, task.getQueueId());
    }

    /**
     * Submit task to the queue.
     * @param task
     * Task to be executed.
     * @param queueId
     * Identifier of the queue.
     */
    public void submit(Task task, int queueId) {
        getQueueRunner(queueId).submit(task);
        logger.debug("Task [{}] added to queue.", task.getClass().getSimpleName());
    }

    /**
     * Clears queues.
     * @param queueIds
     * Queue ids. If no queue ids supplied, method does nothing.
     */
    public void clearQueues(int... queueIds) {
        // An id without a runner is skipped rather than given a new runner.
        synchronized (queueRunners) {
            for (int queueId : queueIds) {
                QueueRunner runner = queueRunners.get(queueId);
                if (runner != null) {
                    runner.clearQueue();
                }
            }
        }
    }

    /**
     * Clears all active queues except given ones.
     * @param queueIds
     * Queue ids. If no queue ids supplied, will clear all queues.
     */
    public void clearAllQueuesExcept(int[] queueIds) {
        synchronized (queueRunners) {
            for (Iterator<Map.Entry<Integer, QueueRunner>> iterator =
                         queueRunners.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Integer, QueueRunner> entry = iterator.next();
                // A null array makes ArrayUtils.contains return false, so every queue is cleared,
                // the same as with an empty array.
                if (!ArrayUtils.contains(queueIds, entry.getKey())) {
                    entry.getValue().clearQueue();
                }
            }
        }
    }

    /**
     * Add task listener. Task listeners are listeners that are called by task manager
     * for every task being executed. Such listener is useful when you need to perform
     * common actions for all tasks.
     * @param clazz
     * Class of task.
     * @param l
     * Listener.
     */
    public void addTaskListener(Class clazz, TaskManager.Listener l) {
        synchronized (taskListeners) {
            List<Listener> listeners = taskListeners.get(clazz);
            if (listeners == null) {
                listeners = new ArrayList<>();
                taskListeners.put(clazz, listeners);
            }
            listeners.add(l);
        }
    }

    /**
     * Remove task listener. No action is taken if such listener is not found.
     * @param clazz
     * Class of task.
     * @param l
     * Listener.
     */
    public void removeTaskListener(Class clazz, TaskManager.Listener l) {
        synchronized (taskListeners) {
            List<Listener> listeners = taskListeners.get(clazz);
            if (listeners != null) {
                listeners.remove(l);
            }
        }
    }

    /**
     * Executes for each task before it starts. Listeners are notified
     * on the task manager's executor.
     * @param task
     * Task to be executed.
     */
    protected void onTaskBeforeStart(final Task task) {
        // Listeners run later on the manager's executor, so task.begin() may already be running
        // when they are called.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The lock is held during the callbacks so the listener list is not changed while
                // it is iterated.
                synchronized (taskListeners) {
                    final List<Listener> listeners = taskListeners.get(task.getClass());
                    if (listeners != null) {
                        for (Listener l : listeners) {
                            l.onBeforeStart(task);
                        }
                    }
                }
            }
        });
    }

    /**
     * Creates a runner on the first use of an id. The lock ensures concurrent submitters get the
     * same runner for an id.
     */
    protected QueueRunner getQueueRunner(Integer queueId) {
        synchronized (queueRunners) {
            QueueRunner runner = queueRunners.get(queueId);
            if (runner == null) {
                runner = new QueueRunner(queueId);
                queueRunners.put(queueId, runner); // Create new runner.
            }
            return runner;
        }
    }

    /**
     * Serves one queue: it peeks at the head, starts it, and removes it only when it finishes
     * without a retry delay. A task being retried therefore stays at the head and holds back those
     * behind it.
     */
    protected class QueueRunner implements Runnable {
        private final Queue<Task> queue = new LinkedList<>();

        private int queueId;
        private String logPrefix;
        private volatile Task task;
        /**
         * Start count for the head task. It is reset when the task leaves the queue or the queue
         * is cleared.
         */
        private long tries = 0;
        private volatile boolean runAgain = false; //If true then queue runner will be run after current task has been served
        /**
         * True from scheduling until a run finds the queue empty with no new submit. submit checks
         * it so that only one run chain exists.
         */
        private volatile boolean isRunning = false;

        public QueueRunner(int queueId) {
            this.queueId = queueId;
            this.logPrefix = String.format("Queue [%s]: ", queueId);
        }

        public boolean isRunning() {
            return isRunning;
        }

        public Task getTask() {
            return task;
        }

        public void clearQueue() {
            synchronized (queue) {
                queue.clear();
                tries = 0;
            }
        }

        @Override
        public void run() {
            // Cleared first, so a submit arriving during this run sets it again and forces one
            // more pass instead of letting the runner stop.
            runAgain = false;
            logger.debug(formatMessage("running."));

            try {
                // Peek, not poll: the task stays queued until onResult decides it is finished,
                // which is what allows retries. The lock keeps a submit from slipping in between
                // finding the queue empty and marking the runner idle.
                synchronized (queue) {
                    task = queue.peek();

                    if (task == null) {
                        logger.debug(formatMessage("no tasks found."));
                        if (!runAgain) {
                            logger.debug(formatMessage("done."));
                            isRunning = false;
                        }
                        else {
                            scheduleNextRun();
                        }
                        return;
                    }
                }

                final Task current = task;

                // Events for task start and execution end.
                final String taskTag = formatTaskInfo(task);
                task.addListener(new Task.AbstractListener() {
                    @Override
                    public void onStart() {
                        logger.debug(formatMessage("task [%s] started.", taskTag));
                        // Counts starts, not failures, so the first retry is calculated with tries
                        // == 1.
                        tries += 1;
                    }

                    @Override
                    public void onResult(TaskResult taskResult) {
                        logger.debug(formatMessage("task [%s] completed with result %s.", taskTag, taskResult));

                        long delay = 0;

                        if (taskResult.isFailure()) {
                            TaskError taskError = taskResult.getError();

                            // Fatal failures keep delay 0 and are dropped like successes; only
                            // non-fatal ones are retried.
                            if (!taskError.isFatal()) {
                                delay = calculateNextCallDelay(tries);
                            }
                        }

                        // A delay of 0 means the task is done: remove it, unless a clear took it out
                        // already, and reset the counter for the next task.
                        if (delay == 0) {
                            synchronized (queue) {
                                if (queue.peek() == current) {
                                    queue.poll();
                                }
                            }
                            tries = 0;
                        }

                        // The next run is scheduled only from this callback, so the queue does not
                        // advance until the task reports a result.
                        scheduleNextRun(delay);
                    }
                });

                // Task execution
                onTaskBeforeStart(task);
                task.begin();
            }
            catch(Exception e) {
                logger.error(formatMessage("unexpected error."), e);
                // The head task stays queued and is tried again in NEXT_CALL_DELAY seconds.
                scheduleNextRun(NEXT_CALL_DELAY);
            }
        }

        public void submit(Task task) {
            synchronized (queue) {
                queue.offer(task);
                // Set after the offer, so a run in progress that already peeked an empty queue
                // schedules itself again.
                runAgain = true;
                // Schedules only when idle; a running chain picks up the new task itself. Checked
                // under the lock, so two submits to an idle queue start one chain.
                if (!isRunning) {
                    scheduleNextRun();
                }
            }
        }

        protected void scheduleNextRun() {
            scheduleNextRun(0);
        }

        protected void scheduleNextRun(long delay) {
            // Marked running before scheduling, so a concurrent submit does not start a second
            // run.
            isRunning = true;
            logger.debug(formatMessage("scheduling to run in [%s] seconds.", delay));
            executorSelector.selectForTaskQueue(queueId).
                    schedule(this, delay, TimeUnit.SECONDS);
        }

        /**
         * With the default constants, tries 1 to 9 give 15 seconds, 10 to 19 give 30, and 20 to 29
         * give 45.
         */
        protected long calculateNextCallDelay(long tries) {
            return (((tries / NEXT_CALL_FACTOR) + 1) * NEXT_CALL_DELAY);
        }

        protected String formatTaskInfo(Task task) {
            return task.getClass().getSimpleName();
        }

        protected String formatMessage(String format, Object... args) {
            return logPrefix + String.format(format, args);
        }
    }
}
