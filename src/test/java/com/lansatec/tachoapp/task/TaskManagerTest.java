/*
 * Checks TaskManager's per-queue runner: ordered execution, retry delays after failures, dropping
 * fatal failures, task listeners, queue clearing, and submits that race the runner. All work goes
 * to ManualScheduler, which runs nothing until runAll, so each test decides when queued work runs
 * and can read the delays requested. racingManager brings in a second thread at a chosen point of
 * queue 1's runner.
 */
package com.lansatec.tachoapp.task;

import com.lansatec.tachoapp.task.common.Task;
import com.lansatec.tachoapp.task.common.TaskResult;
import com.lansatec.tachoapp.task.manager.ExecutorSelector;
import com.lansatec.tachoapp.task.manager.TaskManager;
import com.lansatec.tachoapp.task.modifier.FatalModifier;
import com.lansatec.tachoapp.task.modifier.NoopModifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TaskManagerTest {

    /**
     * Keeps what is scheduled, with its delay, until runAll runs it on the test's thread.
     */
    private static class ManualScheduler extends ScheduledThreadPoolExecutor {
        /**
         * The delay of every schedule call, in call order; execute adds no entry.
         */
        final List<Long> delays = new ArrayList<>();
        final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

        ManualScheduler() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            delays.add(delay);
            pending.add(command);
            return null;
        }

        @Override
        public void execute(Runnable command) {
            pending.add(command);
        }

        /**
         * Also runs commands that the commands it runs queue up, so it returns only when the whole
         * chain stops scheduling.
         */
        void runAll() {
            while (!pending.isEmpty()) {
                pending.poll().run();
            }
        }
    }

    /**
     * Fails non-fatally `failures` times, then succeeds; logs what happens under its name.
     */
    private static class CountingTask extends Task {
        private final String name;
        private final List<String> log;
        private int failures;

        CountingTask(String name, int queueId, ResultModifier modifier, int failures, List<String> log) {
            super(queueId, modifier);
            this.name = name;
            this.failures = failures;
            this.log = log;
        }

        @Override
        protected TaskResult execute() {
            log.add(name);
            // Post-decrement: with failures set to 10, runs one to ten fail and the eleventh
            // succeeds.
            return failures-- > 0 ? TaskResult.failure(7, "busy") : TaskResult.success();
        }
    }

    private final ManualScheduler scheduler = new ManualScheduler();
    /**
     * The same scheduler serves as delay scheduler and executor, so every piece of work lands in
     * pending.
     */
    private final TaskManager taskManager = new TaskManager(scheduler, new ExecutorSelector(scheduler));
    private final List<String> log = new ArrayList<>();
    private Thread racer;

    /**
     * A task manager whose runner for queue 1, on reaching `point` (a log message or "schedule"),
     * has another thread submit `late`, and waits until that submit is done or held up.
     */
    private TaskManager racingManager(String point, Task late) {
        return new TaskManager(scheduler, new ExecutorSelector(scheduler)) {
            {
                // Replaces queue 1's runner during construction, before any submit, so the hooks
                // below are the ones used.
                queueRunners.put(1, new QueueRunner(1) {
                    @Override
                    protected void scheduleNextRun(long delay) {
                        race("schedule");
                        super.scheduleNextRun(delay);
                    }

                    @Override
                    protected String formatMessage(String format, Object... args) {
                        // The format string itself is matched against point, so a log message is
                        // named by its format.
                        race(format);
                        return super.formatMessage(format, args);
                    }

                    private void race(String at) {
                        // Fires only once: racer stays set for the rest of the test unless it is
                        // reset.
                        if (racer == null && at.equals(point)) {
                            racer = new Thread(() -> submit(late));
                            racer.start();
                            // Spinning until the submitter blocks on a monitor or finishes ensures
                            // its submit has reached the manager before the runner goes on.
                            while (racer.isAlive() && racer.getState() != Thread.State.BLOCKED) {
                                Thread.onSpinWait();
                            }
                        }
                    }
                });
            }
        };
    }

    @Test
    void retriesWithGrowingDelayAndKeepsOrder() {
        CountingTask first = new CountingTask("first", 1, new NoopModifier(), 10, log);
        List<TaskResult> results = new ArrayList<>();
        first.addListener(new Task.AbstractListener() {
            @Override
            public void onResult(TaskResult taskResult) {
                results.add(taskResult);
            }
        });
        taskManager.submit(first);
        // The second task waits behind the first on the same queue. The runner is already
        // scheduled, so this submit adds no delay entry.
        taskManager.submit(new CountingTask("second", 1, new NoopModifier(), 0, log));
        scheduler.runAll();

        assertEquals(List.of("first", "first", "first", "first", "first", "first", "first", "first", "first", "first",
                "first", "second"), log);
        // Trace: 0 for the first submit, 15 after each of failures one to nine, 30 after the
        // tenth, 0 to start second, and 0 once more after second finishes.
        assertEquals(List.of(0L, 15L, 15L, 15L, 15L, 15L, 15L, 15L, 15L, 15L, 30L, 0L, 0L), scheduler.delays);
        // A listener added before submit hears the first run only.
        assertEquals(1, results.size());
    }

    @Test
    void dropsFatalFailuresAndCallsTaskListeners() {
        List<String> started = new ArrayList<>();
        TaskManager.Listener listener = new TaskManager.AbstractListener() {
            @Override
            public void onBeforeStart(Task task) {
                // The cast holds because the listener was added for CountingTask only.
                started.add(((CountingTask) task).name);
            }
        };
        taskManager.addTaskListener(CountingTask.class, listener);

        // FatalModifier makes the first failure fatal, so this task runs once despite the five
        // failures set, and is then dropped.
        taskManager.submit(new CountingTask("fatal", 1, new FatalModifier(), 5, log));
        taskManager.submit(new CountingTask("next", 1, new NoopModifier(), 0, log));
        scheduler.runAll();
        // Listeners are registered by task class. Once this one is removed, "unheard" still runs
        // but is not reported.
        taskManager.removeTaskListener(CountingTask.class, listener);
        taskManager.submit(new CountingTask("unheard", 1, new NoopModifier(), 0, log));
        scheduler.runAll();

        assertEquals(List.of("fatal", "next", "unheard"), log);
        assertEquals(List.of("fatal", "next"), started);
    }

    @Test
    void clearsQueues() {
        taskManager.submit(new CountingTask("kept", 0, new NoopModifier(), 0, log));
        taskManager.submit(new CountingTask("cleared", 1, new NoopModifier(), 0, log));
        taskManager.submit(new CountingTask("cleared too", 2, new NoopModifier(), 0, log));
        // Clearing drops tasks not yet run; only queue 0 is spared.
        taskManager.clearAllQueuesExcept(new int[]{0});
        scheduler.runAll();
        assertEquals(List.of("kept"), log);

        taskManager.submit(new CountingTask("cleared", 3, new NoopModifier(), 0, log));
        taskManager.submit(new CountingTask("kept too", 4, new NoopModifier(), 0, log));
        // Clears queue 3 alone; queue 4 is untouched.
        taskManager.clearQueues(3);
        scheduler.runAll();
        assertEquals(List.of("kept", "kept too"), log);
    }

    @Test
    void aTaskSubmittedAfterAClearRunsWhileTheClearedTaskIsStillRunning() {
        taskManager.submit(new CountingTask("cleared while running", 1, new NoopModifier(), 0, log) {
            @Override
            protected TaskResult execute() {
                // As a lost connection does: clear, then the reconnect submits anew.
                taskManager.clearAllQueuesExcept(new int[0]);
                taskManager.submit(new CountingTask("after clear", 1, new NoopModifier(), 0, log));
                return super.execute();
            }
        });
        scheduler.runAll();
        // The cleared task still finishes, and the task submitted after the clear runs rather than
        // being lost.
        assertEquals(List.of("cleared while running", "after clear"), log);
    }

    @Test
    void aSubmitRacingTheRunnerStartsOneChainAndIsNotStranded() throws Exception {
        // Two submits to an idle queue at once.
        TaskManager manager = racingManager("schedule", new CountingTask("second", 1, new NoopModifier(), 0, log));
        manager.submit(new CountingTask("first", 1, new NoopModifier(), 0, log));
        racer.join();
        // Two submits but only one scheduled run, so a single chain serves the queue.
        assertEquals(List.of(0L), scheduler.delays);
        scheduler.runAll();
        assertEquals(List.of("first", "second"), log);

        // A submit just as the runner finds its queue empty and stops.
        racer = null;
        manager = racingManager("done.", new CountingTask("late", 1, new NoopModifier(), 0, log));
        manager.submit(new CountingTask("early", 1, new NoopModifier(), 0, log));
        // This runAll runs "early" and reaches the point. The racer's submit may leave new work,
        // which the second runAll picks up after join.
        scheduler.runAll();
        racer.join();
        scheduler.runAll();
        assertEquals(List.of("first", "second", "early", "late"), log);
    }
}
